/*
 * Base adapter that holds the FileItem rows shared by the file list, grid and search adapters,
 * plus the path-keyed mListMap that the directory adapters fill while refreshing. Lookups by path
 * scan mList from the start and return the first match, or -1 or null when there is none. The hook
 * methods return null, 0 or nothing here, so a subclass that does not override them gets those
 * results.
 */
package com.obvilor.myfiles.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obvilor.myfiles.common.FileItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListAdapter extends BaseAdapter {
	
protected final String TAG = getClass().getSimpleName();
	
	protected List<FileItem> mList;
	/**
	 * Path-to-item index used only between prepareChecking and startChecking in the subclasses.
	 */
	protected HashMap<String, FileItem> mListMap;
	
	public ListAdapter() {
		
		super();
		mList = new ArrayList<FileItem>();
		mListMap = new HashMap<String, FileItem>();
	}
	
	public boolean add(FileItem item) {

		return item != null ? mList.add(item) : false;
	}

	/**
	 * A non-empty list is kept by reference, so later changes through either reference show in
	 * both; null or empty only clears the current list.
	 */
	public void setList(List<FileItem> list) {

		if (list != null && list.size() != 0) {
			this.mList = list;
		} else {
			mList.clear();
		}
	}

	public List<FileItem> getList() {
		return mList;
	}

	public FileItem remove(int position) {

		return position > -1 && position < mList.size() ? mList
				.remove(position) : null;
	}

	public boolean remove(String path) {

		int position = getPositionForPath(path);

		// Removes only the first item with that path; a null or unknown path returns false.
		return position != -1 ? remove(position) != null : false;
	}

	public int getPositionForPath(String path) {
		
		int find = -1;

		if (path != null) {
		
			int len = mList.size();

			for (int i = 0; i < len; i++) {

				FileItem item = mList.get(i);
				
				// Every non-null item must have a non-null _path, or equals throws.
				if (item != null && item._path.equals(path)) {

					find = i;
					break;
				}
			}
		}

		return find;
	}

	public FileItem getItemForPath(String path) {

		int position = getPositionForPath(path);

		// The bounds check always holds after a match, so a found path returns its item and an
		// unknown one returns null.
		return position > -1 && position < mList.size() ? mList.get(position)
				: null;
	}

	/**
	 * Also empties the refresh index, so a following startChecking on the empty list rebuilds from
	 * disk.
	 */
	public void clear() {
	
		mList.clear();
		mListMap.clear();
	}

	@Override
	public boolean isEmpty() {

		return mList.isEmpty();
	}

	@Override
	public int getCount() {

		return mList.size();
	}

	@Override
	public Object getItem(int position) {

		return position > -1 && position < mList.size() ? mList.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {

		// Positions outside the list give -1; otherwise the item's own _id.
		return position > -1 && position < mList.size() ? mList.get(position)._id
				: -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// subclasses override this method
		return null;
	}
	
	// get folder items of the list
	public synchronized List<FileItem> getFolderList() {

		return null;
	}
	
	// sort list
	public void sortList() {

	}

	// checking
	public void prepareChecking() {

	}

	public void startChecking() {

	}
	
	/**
	 * count of readable items
	 */
	public int getCanReadCount() {

		return 0;
	}
	
}
