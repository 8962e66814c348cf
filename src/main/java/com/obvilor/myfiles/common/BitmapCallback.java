/*
 * Callback that receives a loaded Bitmap along with the id it was requested under.
 */
package com.obvilor.myfiles.common;

import android.graphics.Bitmap;

public interface BitmapCallback {

	public void bitmapLoaded(final String id, Bitmap result);
	
}//class BitmapCallback
