/*
 * Feeds a ListView with the files of the current directory, one row per item with icon, name, size
 * and a checkbox. The refresh runs in two calls: prepareChecking indexes mList by path, and
 * startChecking lists Utils.mCurPath again, keeping items whose lastModified and size are
 * unchanged. Thumbnails arrive through a callback that finds the row's icon by its path tag. The
 * checkbox shows only in multiple-choice mode and is checked when the item's path is in
 * Utils.mPathList.
 */
package com.obvilor.myfiles.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvilor.myfiles.R;
import com.obvilor.myfiles.common.BitmapCallback;
import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.utils.FileItemSorter;
import com.obvilor.myfiles.utils.Formatter;
import com.obvilor.myfiles.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListAdapter extends ListAdapter {

	private Context mContext;
	/**
	 * The view searched by tag when a thumbnail arrives; a null view means late bitmaps are not
	 * shown.
	 */
	private ListView mListView;

	public FileListAdapter(Context context, ListView listview) {
		super();
		this.mContext = context;
		this.mListView = listview;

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
		if (!mList.isEmpty()) {

			// Reads the sort key each time, so a changed "myfiles_sort" preference applies on the
			// next call; an empty list skips the read.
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
	 * Fills mListMap with every non-null item keyed by _path; for a duplicate path the later item
	 * wins.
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

		// An empty index with a non-empty list skips this whole block, so a rebuild needs a prior
		// prepareChecking unless mList is empty.
		if (!mListMap.isEmpty() || mList.isEmpty()) {
			// clear origin list
			mList.clear();

			String curPath = Utils.mCurPath;

			File[] files = new File(curPath).listFiles();

			if (files != null) {
				
				synchronized (mListMap) {
					
					for (File file : files) {

						// Example: a file whose lastModified differs from the indexed item by any
						// amount is treated as changed and rescanned.
						FileItem item = mListMap.get(file.getPath());
						
						// check the item is exists in origin map
						if (item == null 
								|| item.lastModified != file.lastModified()
								|| item.size != file.length()) {
							
							String filePath = file.getPath();
							
							mListMap.remove(filePath);
							
							// padding item of file not exists in origin map
							if (Utils.isBlackBox(file.getPath())) {

								// add returns false for null, so a file the scanner gives no item
								// for is left out.
								add(Utils.mUtilsScanner.getItemForFile(file));
							}

						} else {

							mList.add(item);
						}
						

					}

				}

			}

			// Empties the index after each rebuild so stale items are not reused by a later call.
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
	 * The returned bitmap is the one available at once, or null; a later one is delivered to
	 * bitmapLoaded.
	 */
	private Bitmap asyncGetBitmap(FileItem item, ImageView imageView) {
		// new call back
		BitmapCallback bitmapCallback = new BitmapCallback() {

			@Override
			public void bitmapLoaded(String path, Bitmap bitmap) {
				if (mListView != null) {

					// Looks the row up by path tag because the ListView recycles rows; a row now
					// showing another file carries another tag and is not touched.
					ImageView imageView = (ImageView) mListView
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

		// Thumbnails are asked for only for apk files or image and video MIME types whose show
		// flag is on; everything else uses an icon for its MIME type.
		if ((Utils.isShowApkThumbs && item.extension
				.equals("apk"))
				|| (item.mimetype != null && ((Utils.isShowImageThumbs && item.mimetype
						.startsWith("image")) || (Utils.isShowVideoThumbs && item.mimetype
						.startsWith("video"))))) {

			// Utils.INVALID marks an id not yet known; it is resolved once and stored on the item.
			if (item._id == Utils.INVALID) {

				item._id = Utils.getIdByPath(item._path);

			}

			// call async getBitmap, when over ui will changed in callback
			bitmap = asyncGetBitmap(item, imageView);
		}

		// Tries a resource for the MIME type, then a drawable, then ic_vnote_thumb as the last
		// default.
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

			FileListViewHolder listViewHolder;
			
			if (convertView == null) {
				
				LayoutInflater inflator = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflator.inflate(R.layout.list_file_row_item,
						null);

				listViewHolder = new FileListViewHolder();

				listViewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				listViewHolder.name = (TextView) convertView.findViewById(R.id.name);
				listViewHolder.size = (TextView) convertView.findViewById(R.id.size);
				listViewHolder.check = (CheckBox) convertView.findViewById(R.id.check);
				
				convertView.setTag(listViewHolder);

			} else {

				listViewHolder = (FileListViewHolder) convertView.getTag();
			
			}

			FileItem item = mList.get(position);

			if (item != null) {

				if (item._display_name != null) {
					
					listViewHolder.name.setText(item._display_name);
				}

				// The path tag goes on before any thumbnail request so the callback can match this
				// icon; on a recycled row it replaces the previous file's path.
				listViewHolder.icon.setTag(item._path);

				if (item.type == Utils.TYPE_FOLDER) {
					
					listViewHolder.icon.setImageResource(R.drawable.folder);
					// Clearing the size matters because a recycled row may still show a file's
					// size.
					listViewHolder.size.setText("");
				
				} else {

					// get can read bitmap thumbnail
					loadBitmapThumbnail(item, listViewHolder.icon);
					
					// item.size is passed as-is to the app's Formatter for a short size text.
					listViewHolder.size.setText(Formatter.formatShortFileSize(mContext, item.size));
				}


				// In any other choice state the checkbox keeps the visibility the recycled row
				// had.
				switch (Utils.mChoiceState) {

				case Utils.SINGLE_CHOICE:

					// GONE also removes the checkbox's space from the row layout.
					listViewHolder.check.setVisibility(View.GONE);
					
					
					break;

				case Utils.MULTIPLE_CHOICE:

					listViewHolder.check.setVisibility(View.VISIBLE);
					
					if (item.access == Utils.ACCESS_READ_WRITE || item.access == Utils.ACCESS_READ_ONLY) {
						
						listViewHolder.check.setEnabled(true);
						listViewHolder.check.setChecked(checkChoicePath(item._path));
					
					} else {
						
						// Unreadable items still show whether they are chosen, but the disabled
						// checkbox cannot be toggled from the row.
						listViewHolder.check.setEnabled(false);
						listViewHolder.check.setChecked(checkChoicePath(item._path));
					}

					break;
				}

			}

			view = convertView;
		}

		return view;
	}

	/**
	 * check file for multiple choice
	 */
	private boolean checkChoicePath(String spath) {

		boolean chk = false;

		int len = Utils.mPathList.size();

		for (int i = 0; i < len; i++) {

			if (Utils.mPathList.get(i).getPath().equals(spath)) {

				chk = true;
				break;
			}
		}

		return chk;
	}
	
	/**
	 * Holds the row's child views so recycled rows skip findViewById.
	 */
	class FileListViewHolder {
		
		public ImageView icon;
		public TextView name;
		public TextView size;
		public CheckBox check;
	}

}
