package com.obvilor.myfiles.utils;

/**
 * Callback the native scanner uses to report each entry it finds.
 */
public interface ScannerClient {
	//file item tag
	public void handleFileItemTag(String path, String name, String extension, int type, long lastModified, long length);
	
	//update file list
	public void updateFileList();
}
