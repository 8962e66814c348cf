package com.obvilor.myfiles.utils;

import com.obvilor.myfiles.common.FileItem;

import java.util.Comparator;

/**
 * Orders file items by "name", "modified", "size" or "type"; folders come first while
 * Utils.mSortStyle is FOLDER_AT_TOP, and the order is reversed when Utils.mAscDesSort is DES_SORT.
 */
public class FileItemSorter implements Comparator<FileItem> {

	private final String mSort;

	public FileItemSorter(String sort) {
		mSort = sort;
	}//ctor

	@Override
	public int compare(FileItem a, FileItem b) {
		if (Utils.mSortStyle == Utils.FOLDER_AT_TOP && a.type != b.type) {
			return a.type == Utils.TYPE_FOLDER ? -1 : (b.type == Utils.TYPE_FOLDER ? 1 : 0);
		}//if

		int res = 0;
		if (Utils.VALUE_SORT_MODIFIED.equals(mSort)) {
			res = Long.compare(a.lastModified, b.lastModified);
		} else if (Utils.VALUE_SORT_SIZE.equals(mSort)) {
			res = Long.compare(a.size, b.size);
		} else if (Utils.VALUE_SORT_TYPE.equals(mSort)) {
			res = String.valueOf(a.extension).compareToIgnoreCase(String.valueOf(b.extension));
		}//if
		if (res == 0) {
			res = String.valueOf(a._display_name).compareToIgnoreCase(String.valueOf(b._display_name));
		}//if

		return Utils.mAscDesSort == Utils.DES_SORT ? -res : res;
	}//compare.

}//class FileItemSorter
