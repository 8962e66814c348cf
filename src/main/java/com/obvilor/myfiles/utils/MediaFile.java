package com.obvilor.myfiles.utils;

import android.webkit.MimeTypeMap;

/**
 * Tells media kinds apart by the MIME type of a path's extension.
 */
public class MediaFile {

	private static boolean isMimeTypeOf(String path, String kind) {
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				Utils.getExtension(new java.io.File(path).getName()));
		return mimetype != null && mimetype.startsWith(kind);
	}//isMimeTypeOf.

	public static boolean isImageFileType(String path) {
		return isMimeTypeOf(path, "image/");
	}//isImageFileType.

	public static boolean isAudioFileType(String path) {
		return isMimeTypeOf(path, "audio/");
	}//isAudioFileType.

	public static boolean isVideoFileType(String path) {
		return isMimeTypeOf(path, "video/");
	}//isVideoFileType.

}//class MediaFile
