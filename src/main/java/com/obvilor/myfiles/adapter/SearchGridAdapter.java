/*
 * Shows search results in a GridView as cells with an icon and a name. The results come in through
 * the inherited setList or add; this adapter adds no sorting, refresh or choice state. Thumbnails
 * for apk, image and video files load through Utils.getBitmapThumbnail, and a late bitmap finds
 * its cell by the path stored as the icon's tag.
 */
package com.obvilor.myfiles.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvilor.myfiles.R;
import com.obvilor.myfiles.common.BitmapCallback;
import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.utils.Utils;

public class SearchGridAdapter extends ListAdapter {

	private Context mContext;
	/**
	 * The view searched by tag when a thumbnail arrives; when null, late bitmaps are not shown.
	 */
	private GridView mGridView;
	
	public SearchGridAdapter(Context context, GridView gridview) {
		super();
		this.mContext = context;
		this.mGridView = gridview;
	}

	/**
	 * Gives back the bitmap available at once or null; a later one reaches the grid only through
	 * bitmapLoaded.
	 */
	private Bitmap asyncGetBitmap(FileItem item, ImageView imageView) {
		// new call back
		BitmapCallback bitmapCallback = new BitmapCallback() {

			@Override
			public void bitmapLoaded(String path, Bitmap bitmap) {
				if (mGridView != null) {

					// Finding the cell by tag, not by holding a view, keeps a recycled cell that
					// now shows another file from getting this bitmap.
					ImageView imageView = (ImageView) mGridView
							.findViewWithTag(path);

					if (imageView != null && bitmap != null) {

						imageView.setImageBitmap(bitmap);

					}
				}

			}

		};

		return Utils.getBitmapThumbnail(mContext, item, bitmapCallback);

	}
	
	private void loadBitmapThumbnail(FileItem item, ImageView imageView) {

		Bitmap bitmap = null;

		// A thumbnail is asked for only when the matching Utils show flag is on for apk files or
		// image and video MIME types; item.extension must not be null.
		if ((Utils.isShowApkThumbs && item.extension
				.equals("apk"))
				|| (item.mimetype != null && ((Utils.isShowImageThumbs && item.mimetype
						.startsWith("image")) || (Utils.isShowVideoThumbs && item.mimetype
						.startsWith("video"))))) {

			// The id is looked up from the path only while it is Utils.INVALID, then stored on the
			// item.
			if (item._id == Utils.INVALID) {

				item._id = Utils.getIdByPath(item._path);

			}

			// call async getBitmap, when over ui will changed in callback
			bitmap = asyncGetBitmap(item, imageView);
		}

		// With no bitmap yet, the cell shows a MIME resource, a MIME drawable or ic_vnote_thumb,
		// in that order.
		if (bitmap == null) {

			int resId = Utils
					.getResourcesFromMimeType(item.mimetype);
			
			if (resId != Utils.INVALID) {
				
				imageView.setImageResource(resId);
			
			} else {
				
				Drawable drawable = Utils.getDrawableFromMimeType(
						mContext, item.mimetype);
				
				if (drawable != null) {
					
					imageView.setImageDrawable(drawable);
				
				} else {
					
					imageView.setImageResource(R.drawable.ic_vnote_thumb);
				}

			}

		} else {
			
			imageView.setImageBitmap(bitmap);
		}

	}

	/**
	 * Positions outside mList give null; a recycled cell reuses the FileGridViewHolder stored in
	 * its tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;

		if (position >= 0 && position < mList.size()) {

			FileGridViewHolder gridViewHolder;

			if (convertView == null) {

				LayoutInflater inflator = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflator.inflate(R.layout.grid_file_item,
						null);

				gridViewHolder = new FileGridViewHolder();

				gridViewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				gridViewHolder.name = (TextView) convertView.findViewById(R.id.name);
				
				convertView.setTag(gridViewHolder);

			} else {

				gridViewHolder = (FileGridViewHolder) convertView.getTag();
			}

			FileItem item = mList.get(position);

			if (item != null) {

				// A null display name leaves the recycled cell's old text in place.
				if (item._display_name != null) {
					
					gridViewHolder.name.setText(item._display_name);
				}
				
				// type 2 is a folder
				if (item.type == Utils.TYPE_FOLDER) {

					gridViewHolder.icon.setImageResource(R.drawable.folder);
					// A recycled row drops the path tag of the file it showed, so a late thumbnail
					// cannot find it.
					gridViewHolder.icon.setTag(null);

				} else {
					
					// Must be set before loadBitmapThumbnail so the callback can find this icon by
					// path.
					gridViewHolder.icon.setTag(item._path);
					
					// get can read bitmap thumbnail 
					loadBitmapThumbnail(item, gridViewHolder.icon);
					
				}
				
			}

			view = convertView;
		}

		return view;
	}
	
	/**
	 * Caches the cell's icon and name views between redraws.
	 */
	class FileGridViewHolder {
		
		public ImageView icon;
		public TextView name;
	}

}
