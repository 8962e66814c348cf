/*
 * Pairs a source and a destination for a move, wrapping each in a FileInfo. The String and File
 * constructors mark both sides as non-directories, and show is zero unless it is passed in.
 */
package com.obvilor.myfiles.common;

import java.io.File;

public class MoveItem {

	public FileInfo sinfo;
	public FileInfo dinfo;
	public int show;
	
	public MoveItem(String src, String dst) {
		sinfo = new FileInfo(new File(src), false);
		dinfo = new FileInfo(new File(dst), false);
		show = 0;
	}//ctor
	
	public MoveItem(File src, File dst) {
		sinfo = new FileInfo(src, false);
		dinfo = new FileInfo(dst, false);
		show = 0;
	}//ctor

	public MoveItem(FileInfo src, FileInfo dst) {
		sinfo = src;
		dinfo = dst;
		show = 0;
	}//ctor

	public MoveItem(File src, File dst, int sh) {
		sinfo = new FileInfo(src, false);
		dinfo = new FileInfo(dst, false);
		show = sh;
	}//ctor
	
}//class MoveItem
