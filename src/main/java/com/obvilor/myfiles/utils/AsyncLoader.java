package com.obvilor.myfiles.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.obvilor.myfiles.common.BitmapCallback;
import com.obvilor.myfiles.common.FileItem;

/**
 * SKELETON: to be filled (issue 5).
 */
public class AsyncLoader {
	public Bitmap loadBitmap(Context context, FileItem item, BitmapCallback callback) { return null; }
	public void diskCacheApkDelete(long id) {}
	public void diskCacheImageDelete(long id) {}
	public void diskCacheVideoDelete(long id) {}
	public void diskCacheSkipDelete(long id) {}
	public void diskCacheFlush() {}
	public void diskCacheRepair() {}
	public void checkSystemCache() {}
	public void diskCacheCleaner() {}
	public void shutdown() {}
}
