/*
 * Feeds a GridView with the files of the current directory, held in the inherited mList, and draws
 * each cell as an icon and a name. A refresh takes two calls in order: prepareChecking indexes
 * mList by path into mListMap, then startChecking lists Utils.mCurPath again, keeps unchanged
 * items from that index and rescans the rest. Thumbnails come from Utils.getBitmapThumbnail, and a
 * bitmap that arrives late finds its cell again through the path stored as the icon's tag. In
 * multiple-choice mode, readable items whose path is in Utils.mPathList are drawn at half alpha
 * with red text.
 */
package com.obvilor.myfiles.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.obvilor.myfiles.utils.FileItemSorter;
import com.obvilor.myfiles.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileGridAdapter extends ListAdapter {

	private Context mContext;
	/**
	 * Searched by tag when a thumbnail arrives; when null, late bitmaps are not shown.
	 */
	private GridView mGridView;

	public FileGridAdapter(Context context, GridView gridview) {
		super();
		this.mContext = context;
		this.mGridView = gridview;
	}

	@Override
	public synchronized List<FileItem> getFolderList() {
		List<FileItem> list = new ArrayList<FileItem>();

		int len = mList.size();
		
		for (int i = 0; i < len; i++) {
			
			FileItem item = mList.get(i);
			
			// type 2 is a folder
			if (item != null && item.type == Utils.TYPE_FOLDER) {
				
				list.add(item);
			}
		}

		return list;
	}
	
	@Override
	public void sortList() {
		// The sort key is the "myfiles_sort" preference, "name" when unset, and FileItemSorter
		// decides what it means. Collections.sort is stable, so items that compare equal keep
		// their order.
		if (!mList.isEmpty()) {

			String sort = Utils.mSharedPreferences.getString(
					"myfiles_sort", "name");

			FileItemSorter fileItemSorter = new FileItemSorter(sort);

			Collections.sort(mList, fileItemSorter);

		}
	}

	@Override
	public void prepareChecking() {
		// convert list to map
		listToMap();

	}

	/**
	 * Indexes mList by _path so mapToList can find old items by path; null items are skipped, and
	 * if two items share a path the later one wins.
	 */
	private void listToMap() {
		mListMap.clear();

		synchronized (mListMap) {

			int len = mList.size();
			
			for (int i = 0; i < len; i++) {
				
				FileItem item = mList.get(i);

				if (item != null) {

					mListMap.put(item._path, item);

				}
			}

		}

	}

	@Override
	public void startChecking() {
		// clear origin list and convert map to list
		mapToList();

	}

	/**
	 * Rebuilds mList from the directory listing. A file keeps its old item only when both
	 * lastModified and size match. Otherwise it is rescanned, and only if Utils.isBlackBox accepts
	 * the path. An empty map leaves a non-empty mList as it is, and a null listing leaves it
	 * empty. The result follows listFiles order, not the sort order.
	 */
	private void mapToList() {

		// Example: after startChecking has cleared the map, a second call with 5 items in mList
		// skips the rebuild, so each prepareChecking allows one rebuild unless the list is empty.
		if (!mListMap.isEmpty() || mList.isEmpty()) {
			// clear origin list
			mList.clear();

			String curPath = Utils.mCurPath;

			File[] files = new File(curPath).listFiles();

			if (files != null) {

				synchronized (mListMap) {
				
					for (File file : files) {

						// Example: an item indexed with size 1024 whose file now has length 2048
						// fails the size test and is rebuilt by the scanner.
						FileItem item = mListMap.get(file.getPath());
						
						// check the item is exists in origin map
						if (item == null 
								|| item.lastModified != file.lastModified()
								|| item.size != file.length()) {
							
							String filePath = file.getPath();
							
							mListMap.remove(filePath);
							
							// padding item of file not exists in origin map
							if (Utils.isBlackBox(file.getPath())) {

								// add ignores null, so a file the scanner returns no item for
								// drops out of the list.
								add(Utils.mUtilsScanner.getItemForFile(file));
							}

						} else {

							mList.add(item);
						}
						

					}

				}

			}

			// Clearing the index makes the next startChecking without a new prepareChecking take
			// the empty-map case.
			mListMap.clear();

		}
	}
	
	@Override
	public int getCanReadCount() {

		int canReadCount = 0;

		int len = mList.size();

		for (int i = 0; i < len; i++) {

			FileItem item = mList.get(i);

			if (item != null
					&& (item.access == Utils.ACCESS_READ_WRITE
					|| item.access == Utils.ACCESS_READ_ONLY)) {

				canReadCount++;

			}

		}

		return canReadCount;

	}

	/**
	 * Returns what Utils.getBitmapThumbnail gives at once, null meaning not ready; a bitmap that
	 * comes later reaches the view only through the callback.
	 */
	private Bitmap asyncGetBitmap(FileItem item, ImageView imageView) {
		// new call back
		BitmapCallback bitmapCallback = new BitmapCallback() {

			@Override
			public void bitmapLoaded(String path, Bitmap bitmap) {
				if (mGridView != null) {

					// The view is found by path tag rather than held, because the grid recycles
					// cells and only a cell still tagged with this path shows this file.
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

		// Only apk files, and image or video MIME types, ask for a thumbnail, each behind its own
		// Utils show flag; e.g. a video with isShowVideoThumbs false goes straight to the MIME
		// icon. item.extension must not be null here.
		if ((Utils.isShowApkThumbs && item.extension
				.equals("apk"))
				|| (item.mimetype != null && ((Utils.isShowImageThumbs && item.mimetype
						.startsWith("image")) || (Utils.isShowVideoThumbs && item.mimetype
						.startsWith("video"))))) {

			// The id is looked up from the path once and stored on the item, so later redraws skip
			// the lookup.
			if (item._id == Utils.INVALID) {

				item._id = Utils.getIdByPath(item._path);

			}

			// call async getBitmap, when over ui will changed in callback
			bitmap = asyncGetBitmap(item, imageView);
		}

		// Fallback order is a resource id for the MIME type, then a drawable for it, then
		// ic_vnote_thumb; this icon stays until the callback replaces it.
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

				// A null display name leaves whatever text the recycled cell showed before.
				if (item._display_name != null) {
					
					gridViewHolder.name.setText(item._display_name);
				}

				// The tag is set before the thumbnail request so the callback can find this icon;
				// it also overwrites a recycled cell's old path, so a late bitmap for the old file
				// no longer matches.
				gridViewHolder.icon.setTag(item._path);

				if (item.type == Utils.TYPE_FOLDER) {

					gridViewHolder.icon.setImageResource(R.drawable.folder);

				} else {
					
					// get can read bitmap thumbnail 
					loadBitmapThumbnail(item, gridViewHolder.icon);
				}
				

				// Any other choice state leaves alpha and text color as the recycled cell had
				// them.
				switch (Utils.mChoiceState) {

				case Utils.SINGLE_CHOICE:

					gridViewHolder.icon.setAlpha(255);
					gridViewHolder.name
							.setTextColor(Color.BLACK);

					break;

				case Utils.MULTIPLE_CHOICE:

					if (item.access == Utils.ACCESS_READ_WRITE || item.access == Utils.ACCESS_READ_ONLY) {

						if (checkChoicePath(item._path)) {

							gridViewHolder.icon.setAlpha(128);
							gridViewHolder.name
									.setTextColor(Color.RED);
						
						} else {

							gridViewHolder.icon.setAlpha(255);
							gridViewHolder.name
									.setTextColor(Color.BLACK);

						}

					} else {
						// unreadable item keeps the normal look
						gridViewHolder.icon.setAlpha(255);
						gridViewHolder.name
								.setTextColor(Color.BLACK);

					}

					break;
				}

			}

			view = convertView;
		}

		return view;
	}

	/**
	 * Compares each entry's getPath() with spath as exact strings, so the cost per drawn cell
	 * grows with the number of chosen paths.
	 */
	private boolean checkChoicePath(String spath) {

		boolean chk = false;

		int len = Utils.mPathList.size();

		for (int i = 0; i < len; i++) {

			if (Utils.mPathList.get(i).getPath()
					.equals(spath)) {

				chk = true;
				break;
			}
		}

		return chk;
	}

	/**
	 * Caches the cell's child views so getView skips findViewById on recycled cells.
	 */
	class FileGridViewHolder {
		
		public ImageView icon;
		public TextView name;
	}

}
