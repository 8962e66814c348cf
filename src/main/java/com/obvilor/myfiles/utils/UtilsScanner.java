/*
 * Builds lists of FileItem entries for a file browser, either through a native recursive search or
 * by listing one directory with java.io.File. A search takes two calls in order: preparedSearch
 * stores the target list and the keyword, and for a case-sensitive type search a set of
 * extensions. searchInNative then passes the raw keyword to the native processDirectory, which
 * reports each hit back through the inner client, and the client filters it and appends it to the
 * list. The search state lives in instance fields that each preparedSearch overwrites. The listing
 * methods read global Utils flags to decide which hidden entries to skip and whether folders are
 * probed for subfolders.
 */
package com.obvilor.myfiles.utils;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obvilor.myfiles.common.FileItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class UtilsScanner {
	private List<FileItem> mList;
	// handle owned by the native scanner library
	private int mNativeContext;
	private HashMap<String, String> Extensions = new HashMap<String, String>();
	private String strKeyWord;
	private String orgKeyWord;

	/**
	 * One client is reused for every search, and it reads mList, strKeyWord and Extensions at
	 * callback time.
	 */
	private MyFileScannerClient mClient = new MyFileScannerClient();

	private class MyFileScannerClient implements ScannerClient {
		@Override
		public void handleFileItemTag(String path, String name,
				String extension, int type, long lastModified, long length) {
			// A null list means the last preparedSearch call was given empty input, so hits are
			// dropped.
			if (mList != null) {
				if(Utils.isSearchByType) {
					if(Utils.isCaseSensitive) {
						if(exteaccept(extension)) {
							// The native time is multiplied by 1000, so 1700000000 becomes
							// 1700000000000; getItemForFile passes File.lastModified() without
							// scaling.
							mList.add(new FileItem(path, name, type, extension.toLowerCase(), 
									MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()),
									false, Utils.getAccess(path), lastModified*1000, length));
						}
					} else {
						// For a type search that is not case-sensitive, every reported hit is
						// added without a Java-side check.
						mList.add(new FileItem(path, name, type, extension.toLowerCase(), 
								MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()),
								false, Utils.getAccess(path), lastModified*1000, length));
					}
				} else {
					if(accept(name)) {
						mList.add(new FileItem(path, name, type, extension.toLowerCase(),
								MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()),
								false, Utils.getAccess(path), lastModified*1000, length));
					}
				}
			}
		}

		@Override
		public void updateFileList() {
		}
	}

	private final native void native_setup();
	
	private native int processDirectory(String path, String keyWord,
			boolean boolMatchExt, ScannerClient client);

	static {
		try {
			// If loading fails, the error is only logged, and the first native call will then
			// throw UnsatisfiedLinkError.
			System.loadLibrary("scanner");
		} catch (UnsatisfiedLinkError e) {
			Log.e("UtilsScanner", "Could not load native library scanner");
		}
	}

	public UtilsScanner() {
		native_setup();
	}

	public void preparedSearch(List<FileItem> list, String keyWord) {
		// Clearing orgKeyWord here makes a later searchInNative do nothing.
		if (list == null || keyWord == null || keyWord.length() <= 0) {
			mList = null;
			orgKeyWord = null;
			strKeyWord = null;
		} else {
			mList = list;
			orgKeyWord = keyWord;
			Extensions.clear();
			if(Utils.isSearchByType && Utils.isCaseSensitive) {
				// "jpg,png" gives the keys "jpg" and "png"; entries are not trimmed, so exteaccept
				// needs an exact, case-matching extension.
				String[] arrExt = keyWord.split(",");
				if(arrExt != null) {
					for(String s : arrExt) {
						Extensions.put(s, s);
					}
				}
			}
			// The lowercased keyword pairs with accept(), which lowercases the name before the
			// contains test.
			strKeyWord = Utils.isCaseSensitive ? keyWord : keyWord.toLowerCase();
		}
	}

	public void searchInNative(String start) {
		Utils.start = System.currentTimeMillis();

		if (orgKeyWord != null && orgKeyWord.length() > 0) {
			processDirectory(start, orgKeyWord, Utils.isSearchByType, mClient);
		}
	}

	private boolean accept(String name) {
		return Utils.isCaseSensitive ? name.contains(strKeyWord) : name.toLowerCase().contains(strKeyWord);
	}
	
	private boolean exteaccept(String s) {
		return Extensions.containsKey(s);
	}

	public boolean hasChildForFile(File f) {
		boolean boolRet = false;
		if (Utils.isShowFolderList) {
			File[] files = f.listFiles();
			if (files != null) {
				for (File lf : files) {
					// With isIgnorePoint false, entries whose names start with "." are skipped.
					// The scan stops at the first visible subdirectory.
					if (Utils.isIgnorePoint
							|| (!lf.getName().startsWith("."))
							&& (!lf.getName().startsWith(".."))) {
						if (lf.isDirectory()) {
							boolRet = true;
							break;
						}
					}
				}
			}
		}
		return boolRet;
	}

	public FileItem getItemForFile(File file) {
		FileItem fi = null;
		// A file that does not exist still passes this check when it is unreadable.
		if (file != null && (file.exists() || !file.canRead())) {
			String path = file.getPath();
			String name = file.getName(); 
			// Names starting with ".." are rejected even when isIgnorePoint is set. A null result
			// means the entry was filtered out.
			if ((Utils.isIgnorePoint
					|| !file.getName().startsWith("."))
					&& !file.getName().startsWith("..")) {
				int type = file.isDirectory() ? Utils.TYPE_FOLDER
						: Utils.TYPE_FILE;

				String extension = "";
				if (type == Utils.TYPE_FILE) {
					// Only files get a lowercased extension; folders keep "".
					extension = Utils.getExtension(path).toLowerCase();
				}

				String mimetype = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension);
				int access = Utils.getAccess(file);
				long lastModified = file.lastModified();
				long length = file.length();

				fi = new FileItem(path, name, type, extension, mimetype,
						hasChildForFile(file), access, lastModified, length);
			}
		}
		return fi;
	}

	public FileItem getFolderItemForFile(File file) {
		FileItem fi = null;
		if (file != null && (file.isDirectory() || !file.canRead())) {
			String path = file.getPath();
			String name = file.getName(); 

			if ((Utils.isIgnorePoint
					|| !file.getName().startsWith("."))
					&& !file.getName().startsWith("..")) {
				int type = Utils.TYPE_FOLDER;

				String extension = "";
				String mimetype = null;
				int access = Utils.getAccess(file);
				long lastModified = file.lastModified();
				long length = file.length();

				fi = new FileItem(path, name, type, extension, mimetype,
						hasChildForFile(file), access, lastModified, length);
			}
		}
		return fi;
	}
	
	public FileItem getFolderItemForPath(String path) {
		return getFolderItemForFile(new File(path));
	}

	public FileItem getItemForPath(String path) {
		return getItemForFile(new File(path));
	}
	
	public void createListItemForPath(List<FileItem> list, String path) {
		if (list != null) {
			File f = new File(path);
			// A path that is not a readable directory leaves the list unchanged.
			if (f.isDirectory() && f.canRead()) {
				String childPath = "";
				File[] files = f.listFiles();
				if(files != null) {
					for(File sf : files) {
						childPath = sf.getPath();
						// A child is added only when Utils.isBlackBox accepts its path and
						// getItemForFile does not filter it out.
						if (Utils.isBlackBox(childPath)) { 
							FileItem item = getItemForFile(sf);
							if (item != null) {
								list.add(item);
							}
						}
					}
				}
			}
		}
	}

}
