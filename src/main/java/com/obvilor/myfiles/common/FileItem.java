/*
 * Describes one file-system entry for display: path, name, type, extension, MIME type, child flag,
 * access, modification time and size. Folders start in the TYPE_FOLDER_CLOSED state and every
 * other type starts in INVAL. setState changes the state only for folders, so non-folders keep
 * INVAL.
 */
package com.obvilor.myfiles.common;

import com.obvilor.myfiles.utils.Utils;

public class FileItem extends BaseItem {

	public String _path;
	public String _display_name;
	public int type;
	public String extension;
	public String mimetype;
	public boolean haschild;
	public int access =0;
	public int state;
	public long lastModified;
	public long size;
	
	public FileItem(long id, String path, String name, int ty, String ext, String mime, boolean has, int acc, long lastmod, long size) {
		_id = id;
		_path = path;
		_display_name = name;
		type = ty;
		state = (type == Utils.TYPE_FOLDER)? Utils.TYPE_FOLDER_CLOSED : INVAL;
		extension = ext;
		mimetype = mime;
		haschild = has;
		access = acc;
		lastModified = lastmod;
		this.size = size;
	}//ctor.
	
	/**
	 * Leaves _id at the BaseItem default INVAL, because the implicit super() call sets it and
	 * nothing here overwrites it.
	 */
	public FileItem(String path, String name, int ty, String ext, String mime, boolean has, int acc, long lastmod, long size) {
		_path = path;
		_display_name = name;
		type = ty;
		state = (type == Utils.TYPE_FOLDER)? Utils.TYPE_FOLDER_CLOSED : INVAL;
		extension = ext;
		mimetype = mime;
		haschild = has;
		access = acc;
		lastModified = lastmod;
		this.size = size;
	}//ctor
	
	public void setState(int nstate) {
		if (type == Utils.TYPE_FOLDER) {
			state = nstate;
		}//if
	}//setState.
	
}//class FileItem
