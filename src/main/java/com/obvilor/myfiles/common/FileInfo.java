/*
 * Pairs a File with a flag saying whether it is treated as a directory.
 */
package com.obvilor.myfiles.common;

import java.io.File;

public class FileInfo {

	public File file;
	public boolean dir = false;
	
	public FileInfo(File f, boolean isdir) {
		file = f;
		dir = isdir;
	}//ctor
}//class FileInfo
