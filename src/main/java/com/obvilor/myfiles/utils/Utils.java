/*
 * Central static holder for a file manager's shared state and helpers. It defines the integer
 * codes for results, operations and dialogs, the preference keys, and the mutable fields that
 * components read and write directly for browsing, paste and search. Several listener lists are
 * filled by the set/remove methods and fired by the matching callback methods. Other helpers map
 * paths to MediaStore ids and mime types to icons, measure storage and file access, hash strings
 * with a table-driven CRC64, and open store pages. Methods that touch shared lists or the loader
 * do nothing while UtilsService.isRunning is true, so a running background operation keeps its
 * state.
 */
package com.obvilor.myfiles.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;

import com.obvilor.myfiles.R;
import com.obvilor.myfiles.analytics.EasyTracker;
import com.obvilor.myfiles.common.BitmapCallback;
import com.obvilor.myfiles.common.DetailsItem;
import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.common.MoveItem;
import com.obvilor.myfiles.common.PathItem;
import com.obvilor.myfiles.provider.SuggestionProvider;
import com.obvilor.myfiles.service.UtilsService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Utils {
	/*
	 * Default Configuration
	 */
	public static final int MYFILES_DEFAULT_RATE = 2;

	/**
	 * Run-speed levels, ordered from high (0) to low (2); mRunSpeed starts at -1 until one of them
	 * is assigned.
	 */
	public static final int HSPEED_RUNNING = 0;
	public static final int MSPEED_RUNNING = 1;
	public static final int LSPEED_RUNNING = 2;

	/* Access */
	public static final int ACCESS_NOTHING    = 0;
	/**
	 * The access values are bit flags, so read (1) OR write (2) gives ACCESS_READ_WRITE (3);
	 * getAccess builds its result this way and getAccessName switches on it.
	 */
	public static final int ACCESS_READ_ONLY  = 1;
	public static final int ACCESS_WRITE_ONLY = 2;
	public static final int ACCESS_READ_WRITE = 3;

	/**
	 * Status and message codes handed to the callback methods as their "what" argument; several
	 * share a value (for example FAILURE and CREATE_FILE are both 0), so a code is only meaningful
	 * within the call that sends it.
	 */
	public static final int COPY_EXCEPTION = 13;

	public static final int CREATE_FOLDER = 1;
	public static final int CREATE_FILE = 0;
	public static final int EXCEPTION = 3;
	public static final int FAILURE = 0;
	public static final int INVALID = -1;

	public static final int MOVE_SUCCESS = 18;
	public static final int MULTIPLE_CHOICE = 2;
	public static final int NOT_ENOUGH_ACCESS = 12;
	public static final int NOT_ENOUGH_SPACE= 11;
	public static final int SINGLE_CHOICE = 1;
	public static final int TYPE_FILE = 1;
	public static final int TYPE_FOLDER = 2;
	public static final int TYPE_FOLDER_CLOSED = 4;
	public static final int TYPE_FOLDER_OPENED = 3;
	public static final int UPDATE_COPY_PROGRESS_PERCENTAGE = 23;
	public static final int UPDATE_DELETE_PROGRESS_PERCENTAGE = 24;
	public static final int UPDATE_MOVE_PROGRESS_PERCENTAGE = 25;
	public static final int OPERATION_MOVE = 0;
	public static final int OPERATION_COPY = 1;
	public static final int OPERATION_DELETE = 2;
	public static final int OPERATION_RENAME = 3;
	public static final int OPERATION_SEND = 4;
	public static final int MAX_PROGRESS = 100;

	public static final int SHOW_MERGE = 1;
	public static final int SHOW_REPLACE = 2;
	public static final int SHOW_SKIP_CANCEL_DIALOG = 21;
	public static final int SKIP = 4;
	public static final int SUCCESS = 1;
	/*
	 * CRC64 多项式及初始值
	 */
	private static final long POLY64REV = 0x95ac9329ac4bc9b5L;
	/**
	 * Crc64Long starts from all ones for any non-empty string; a null or empty string returns 0
	 * without touching the table.
	 */
	private static final long INITIALCRC = 0xffffffffffffffffL;
	/*
	 * Default Value
	 */
	public static final String VALUE_THUMBS_DEFAULT = "apk|image|video";
	/**
	 * Separator between the thumbnail kinds in VALUE_THUMBS_DEFAULT.
	 */
	public static final String VALUE_THUMB_SEPARATOR = "|";
	public static final String VALUE_GRID_STYLE = "grid";
	public static final String VALUE_LIST_STYLE = "list";
	public static final String VALUE_SORT_NAME = "name";
	public static final String VALUE_SORT_MODIFIED = "modified";
	public static final String VALUE_SORT_SIZE = "size";
	public static final String VALUE_SORT_TYPE = "type";

	/**
	 * Read once when the class loads; the fields below that are copied from it keep that value
	 * even if storage state changes later.
	 */
	public static final String LONG_SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
	public static final String VALUE_SDCARD_NODE = LONG_SDCARD_PATH;
	public static final String VALUE_ROOT_NODE = "/";
	public static final String VALUE_SEARCH_SEPARATOR = ",";

	public static final String VALUE_SEARCH_MODE = "";

	public static final boolean VALUE_DEFAULT_SHOW_HIDDEN_FILES = false, VALUE_DEFAULT_DEBUG = false;
	public static final String SHARED_NAME = "myfiles_settings";
	public static final String SHARED_KEY_SHOW_THUMBNAIL_LIST = "myfiles_show_thumb_list";
	public static final String SHARED_KEY_SHOW_HIDDEN_FILES = "myfiles_show_hidden_files";
	public static final String SHARED_KEY_ROOT_NODE = "myfiles_root_node";
	public static final String SHARED_KEY_VIEW_STYLE = "myfiles_view_style";
	public static final String SHARED_KEY_SORT = "myfiles_sort";
	public static final String SHARED_KEY_ASC_DES_SORT = "myfiles_asc_des_sort";
	public static final String SHARED_KEY_DEBUG_MODE = "myfiles_debug_mode";
	public static final String SHARED_KEY_SEARCH_MODE = "myfiles_search_mode";
	public static final String SHARED_KEY_RUN_SPEED = "myfiles_run_speed";
	public static final String SHARED_KEY_SERVICE_LOAD_TIME = "service_load_time";
	public static final String SHARED_KEY_CLICK_AD_LEVEL = "click_adlevel";
	public static final String SHARED_KEY_APP_OPEN_TIME = "app_open_time";
	public static final String SHARED_KEY_APP_OPEN_COUNT = "app_open_count";
	public static final String SHARED_KEY_EXIT_FILES = "exit_files";
	public static final String SHARED_KEY_FIRST_OPEN = "first_open";
	public static final String SHARED_KEY_SHOW_AD_STATE = "showad_state";
	public static final String SHARED_KEY_SHOW_FOLDER_LIST = "myfiles_show_folder_list";

	public static final String SHARED_KEY_CLEAR_CACHE_ON_EXIT = "myfiles_clear_cache";

	public static final String SHARED_KEY_SORT_STYLE = "myfiles_sort_style";
	public static final String SHARED_KEY_MYFILES_RATE = "myfiles_rate";
	public static final String SHARED_KEY_RECOMMEND_URI = "recommend_uri";
	public static final String SHARED_KEY_RECOMMEND_STATE = "recommend_state";
	public static final String SHARED_KEY_RECOMMEND_OPENED = "recommend_opened";
	public static final String SHARED_KEY_CLICK_SHOW_STATE = "click_show_state";
	/*
	 * native ad
	 */

	public static final String SHARED_KEY_AD_FIRST = "ad_first";
	public static final String SHARED_KEY_AD_CLOSE = "ad_close";
	public static final String SHARED_KEY_AD_START = "ad_start2";
	public static final String SHARED_KEY_AD_AUTO_DELAY = "ad_delay";
	public static final String SHARED_KEY_ADUNIT_ID = "adunit_id3";
	public static final String SHARED_KEY_NATIVE_ADUNIT_ID = "anative_id3";
	public static final String SHARED_KEY_SERVICE_ADUNIT_ID = "service_id";
	public static final String SHARED_KEY_SERVICE_REFRESH = "refresh_time";
	public static final String SHARED_KEY_AUTO_RUN = "auto_run";

	public static final String SHARED_KEY_CLICK_POP = "click_pop_2";
	public static final String SHARED_KEY_ACTION_TIME = "action_time";
	public static final String SHARED_KEY_APP_OPEN_INTE = "app_open_inte";
	public static final String SHARED_KEY_WAIT_TIME = "wait_time";
	public static final String SHARED_KEY_NATIVE_SERVICE_CLICK_DELAY = "click_delay";
	public static final String SHARED_KEY_NATIVE_SERVICE_CD_INTERVAL = "cd_interval";
	public static final String SHARED_KEY_NATIVE_SERVICE_START_INTERVAL = "start_interval";
	public static final String SHARED_KEY_NATIVE_SERVICE_SHOW_TIME = "ns_show_time";
	public static final String SHARED_KEY_SERVICE_VALD = "timeout_03_vald";
	public static final String SHARED_KEY_TIME_OUT_01 = "timeout_01";
	public static final String SHARED_KEY_TIME_OUT_02 = "timeout_02";
	public static final String SHARED_KEY_TIME_OUT_03 = "timeout_03";
	public static final String SHARED_KEY_DELAY_MAX_CLOSE = "max_close";
	public static final String SHARED_KEY_DELAY_MIN_CLOSE = "min_close";
	public static final String SHARED_KEY_SYSTEM_EXIT = "system_exit";
	public static final String SHARED_KEY_USER_CANCEL = "user_cancel";
	public static final String SHARED_KEY_ADCK_CRT = "adck_crt";
	/*
	 * For merge dialog
	 */
	public static final int SHOW_MERGE_DIALOG = 19;
	public static final int SHOW_REPLACE_DIALOG = 20;
	public final static int SHOW_NO = 0;
	/*
	 * For details dialog
	 */
	public static final int UPDATE_DETAILS_DIALOG = 22;
	public static final int OPERATION_DETAILS = 5;
	public static final int OPERATION_REPLACE = 6;
	public static final int ASC_SORT = 0;
	public static final int DES_SORT = 1;
	public static final int MIXED_SORT = 0;
	public static final int FOLDER_AT_TOP = 1;

	public static final int TYPE_CONTROL_PASTE = 5;		/* Control in Paste Menu */
	public static final int TYPE_CONTROL_SELECT = 6;	/* Control in Select Menu */

	public static final long DELAY_MILLIS_1 = 100;
	public static final long DELAY_MILLIS_2 = 250;
	public static final String TAG = "Utils";
	public static final String mCachePath = "com.obvilor.myfiles";
	/**
	 * Internal cache folder built from the package string, giving
	 * "/data/data/com.obvilor.myfiles/cache/".
	 */
	public static final String mSystemCachePath = "/data/data/" + mCachePath + "/cache/";
	public static final String mCacheRootNode = Environment.getExternalStorageDirectory() + "/Android/data/";
	/**
	 * External cache folder, "<external storage>/Android/data/com.obvilor.myfiles/cache/";
	 * getDiskCachePath appends a sub-folder name to it.
	 */
	public static final String mDiskCachePath = mCacheRootNode + mCachePath + "/cache/";

	public static final String ROOT_PATH = "/";
	public static final String DATA_PATH = "/data/app";
	public static final String SYSTEM_PATH = "/system/app";
	/**
	 * Shared by all callers and not set here, so any reader must run after whatever assigns it.
	 */
	public static SharedPreferences mSharedPreferences;
	/**
	 * Screen and drag sizes hold -1 until measured elsewhere, so a negative value means "not known
	 * yet".
	 */
	public static int ScreenWidth = -1;
	public static int ScreenHeight = -1;

	public static int DragMaxWidth = -1;			/* 设置最大拖动距离	*/
	public static int mTreeListPosition = -1;		/* 目录树的当前位置	*/
	public static int mController = -1;
	/**
	 * Holds one of the OPERATION_* codes, or -1 when no operation is in progress; clearListCache
	 * resets it to -1.
	 */
	public static int mCCDOperation = -1;			/* Current Copy/Delete/Details/Rename Operation */

	public static int mDeleteLength = -1;
	public static int mChoiceState = SINGLE_CHOICE;

	public static int mDragScrollX = 0;
	public static int mFileListScrollState = 0;

	public static int mSearchListScrollState = 0;
	/*
	 * 设置最大的滚动距离
	 */
	public static int mMaxHorizontalScroll = -1;
	public static int mRunSpeed = -1;
	public static int mSortStyle = 1;
	public static int mAscDesSort = ASC_SORT;
	public static String mViewStyle = VALUE_LIST_STYLE;

	/**
	 * mTopsidePath, mCurPath and mDestPath all start at the same path when the class loads, but
	 * each is its own field, so assigning one later does not change the others.
	 */
	public static String mTopsidePath = LONG_SDCARD_PATH;
	public static String mCurPath = mTopsidePath;

	public static String mDestPath = mCurPath;
	public static boolean DEBUG = VALUE_DEFAULT_DEBUG;
	public static boolean isScanning = false;
	public static boolean mWindowIsTop = false, isIgnorePoint = false;
	public static boolean isSearchByType = false;		/* 按类型搜索还是路径搜索	*/
	public static boolean isCaseSensitive = false;		/* 区分大小写的状态	*/
	public static boolean isShowFolderList = false;
	public static boolean isShowApkThumbs = false;
	public static boolean isShowImageThumbs = false;
	public static boolean isShowVideoThumbs = false;
	public static boolean isRootPermission = false;	/* 保存是否获取系统权限 */
	public static boolean isClearCacheOnExit = false;
	public static long start;		/* for test */
	/**
	 * Single loader instance behind getBitmapThumbnail, reload and shutdown; those methods check
	 * it for null before use.
	 */
	public static AsyncLoader mAsyncLoader = new AsyncLoader();
	public static UtilsScanner mUtilsScanner = new UtilsScanner();

	/**
	 * 核心变量存储点
	 */
	public static DetailsItem mDetailsItem = new DetailsItem();
	/**
	 * These lists are cleared together by clearListCache, and only when the service is not
	 * running.
	 */
	public static List<PathItem> mPathList = new ArrayList<PathItem>();
	public static List<PathItem> mRecorder = new ArrayList<PathItem>();
	public static List<MoveItem> mMoveList = new ArrayList<MoveItem>();
	public static List<MoveItem> mMoveListTemp = new ArrayList<MoveItem>();
	/**
	 * Keyed by path, with an int array per entry whose layout is set by the code that writes it.
	 */
	public static HashMap<String, int[]> mHistory = new HashMap<String, int[]>();
	public static HashMap<String, Drawable> mDrawables = new HashMap<String, Drawable>();
	public static HashMap<String, Integer> mPermission = new HashMap<String, Integer>();
	/*
	 * 黑盒，保存正在运行线程的目标地址
	 */
	public static HashMap<String, String> mDestPathList = new HashMap<String, String>();
	/**
	 * Maps a media file path to its MediaStore _id; it is filled by getThumbsList and read by
	 * getIdByPath.
	 */
	private static HashMap<String, Long> mThumbsList = new HashMap<String, Long>();
	/**
	 * The listener registries are plain ArrayLists; add and remove keep duplicates and nulls, and
	 * the callback methods skip null entries.
	 */
	private static ArrayList<OnReportListener> mReportList = new ArrayList<OnReportListener>();
	private static ArrayList<OnUpdateListener> mUpdateList = new ArrayList<OnUpdateListener>();
	private static ArrayList<OnPreparedListener> mPreparedList = new ArrayList<OnPreparedListener>();
	private static ArrayList<OnCompletionListener> mCompletionList = new ArrayList<OnCompletionListener>();
	private static ArrayList<OnScannerStartedListener> mScannerStartedList = new ArrayList<OnScannerStartedListener>();
	private static ArrayList<OnScannerFinishedListener> mScannerFinishedList = new ArrayList<OnScannerFinishedListener>();
	private static final String[] THUMBNAIL_PROJECTION_IMAGE = {
			MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA
	};
	private static final String[] THUMBNAIL_PROJECTION_VIDEO = {
			MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA
	};
	/**
	 * Column positions in the two projections above: _id first, file path second.
	 */
	private static final int THUMBNAIL_ID_INDEX = 0;
	private static final int THUMBNAIL_DATA_INDEX = 1;
	/**
	 * Only one media-scan listener is kept at a time, and setting a new one replaces the old one.
	 */
	private static OnMediaScanListener mOnMediaScanListener = null;
	/**
	 * Records whether CRCTable has been filled, so the table is built on the first Crc64Long call
	 * with real input and reused after that.
	 */
	private static boolean init = false;

	/**
	 * One entry per byte value 0..255, filled lazily by Crc64Long.
	 */
	private static long[] CRCTable = new long[256];		/* CRC64 查找表	*/

	/**
	 * Resets the paste and selection state (path lists, move lists, operation code, choice mode
	 * and the busy-destination map), but only when UtilsService is not running, so a running
	 * service keeps the lists it may be working from.
	 */
	public static void clearListCache() {
		if (!UtilsService.isRunning) {
			mPathList.clear();
			mRecorder.clear();
			mCCDOperation = -1;
			mChoiceState = SINGLE_CHOICE;
			mMoveList.clear();
			mMoveListTemp.clear();
			mDestPathList.clear();
		}
	}

	/*
	 * 清除系统缓存
	 */
	public static void clearSystemCache(Context context) {
		// Deletes everything inside the app cache directory but keeps the directory itself; a null
		// listing (for example, an I/O error) leaves nothing to delete.
		File[] subfiles = context.getCacheDir().listFiles();

		if (subfiles != null) {
			int length = subfiles.length;

			for (int i = 0; i < length; i++) {
				deleteAll(subfiles[i]);
			}
		}
	}

	/**
	 * 删除指定文件或目录及其下所有文件
	 *
	 * @param file
	 */
	private static void deleteAll(File file) {
		// Recurses depth-first, so the children go before their parent, because File.delete
		// removes a directory only when it is empty.
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();

				if (files != null) {
					for (File child : files) {
						deleteAll(child);
					}
				}
			}

			file.delete();
		}
	}

	/*
	 * 清除SearchRecentSuggestions的搜索历史记录
	 */
	public static void clearSearchHistory(Context context) {
		// The authority string has to match the one SuggestionProvider registers, or clearHistory
		// works on a different provider.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, "com.obvilor.myfiles.provider.SuggestionProvider", SuggestionProvider.MODE);

		suggestions.clearHistory();
	}


	/*
	 * 服务未运行时返回true；服务运行中时，path在黑盒中返回false
	 */
	public static boolean isBlackBox(String path) {
		// While the service runs, a path that is a key in mDestPathList is a destination in use
		// and gives false; any other path gives true. When the service is idle, every path gives
		// true.
		if (UtilsService.isRunning) {
			return !mDestPathList.containsKey(path);
		} else {
			return true;
		}
	}

	public static void reload() {
		// Both reload and shutdown skip the loader while the service runs, so caches a running
		// operation may still use stay in place.
		if (mAsyncLoader != null && !UtilsService.isRunning) {
			mAsyncLoader.diskCacheRepair();
			mAsyncLoader.checkSystemCache();
		}
	}

	public static void shutdown() {
		if (mAsyncLoader != null && !UtilsService.isRunning) {
			mAsyncLoader.shutdown();
			mAsyncLoader.diskCacheCleaner();
		}
	}

	/**
	 * 获取目录下所有非隐藏文件的路径
	 *
	 * @param parent
	 * @param list
	 */
	public static void getChildrenList(File parent, ArrayList<String> list) {
		// Appends the path of every non-hidden file under parent, recursing into subdirectories.
		// Directories are walked whether hidden or not, and only files are tested for being
		// hidden, so a visible file inside a hidden folder is still added.
		if (parent != null && parent.exists()) {
			if (parent.isDirectory()) {
				File[] files = parent.listFiles();

				// An empty or unreadable directory adds nothing and ends that branch.
				if (files != null && files.length > 0) {
					for (File file : files) {
						getChildrenList(file, list);
					}
				} else {
					return;
				}
			} else if (!parent.isHidden()) {
				list.add(parent.getPath());
			}
		}
	}

	/**
	 * 获取所有的ImageThumbs和VideoThumbs，和对应的path做一一映射
	 */
	public static final void getThumbsList(Context context) {
		// Cleared first, so a failed or interrupted query leaves a partial map rather than stale
		// entries.
		mThumbsList.clear();
		ContentResolver cr = context.getContentResolver();
		Uri uriImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Uri uriVideo = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		/*
		 * 查询出现异常时直接忽略
		 */
		try {
			Cursor cursorImages = cr.query(uriImages, THUMBNAIL_PROJECTION_IMAGE, null, null, null);

			if (cursorImages != null && cursorImages.moveToFirst()) {
				do {
					// Thread.interrupted also clears the interrupt flag, so the video query below
					// still runs after an interrupted image loop.
					if (Thread.interrupted()) {
						break;
					}

					// Keyed by the DATA path, so a later row with the same path replaces the
					// earlier id.
					mThumbsList.put(cursorImages.getString(THUMBNAIL_DATA_INDEX), cursorImages.getLong(THUMBNAIL_ID_INDEX));
				} while (cursorImages.moveToNext());
			}
			if (cursorImages != null) {
				cursorImages.close();
			}

			// Video rows go into the same map after the images, so a path found in both ends up
			// with its video id.
			Cursor cursorVideo = cr.query(uriVideo, THUMBNAIL_PROJECTION_VIDEO, null, null, null);

			if (cursorVideo != null && cursorVideo.moveToFirst()) {
				do {
					if (Thread.interrupted()) {
						break;
					}

					mThumbsList.put(cursorVideo.getString(THUMBNAIL_DATA_INDEX), cursorVideo.getLong(THUMBNAIL_ID_INDEX));
				} while (cursorVideo.moveToNext());
			}
			if (cursorVideo != null) {
				cursorVideo.close();
			}
		} catch (Exception e) {
			/*
			 * DO Nothing
			 */
		}
	}

	/**
	 * 通过path获取_id
	 *
	 * @param path
	 * @return
	 */
	public static long getIdByPath(String path) {
		// Returns INVALID (-1) for any path not loaded by the last getThumbsList call.
		return mThumbsList.containsKey(path) ? mThumbsList.get(path) : INVALID;
	}

	/**
	 * 获取Bitmap，通过FileList中的数据
	 *
	 * @param item
	 * @return
	 */
	public static Bitmap getBitmapThumbnail(Context context, FileItem item, BitmapCallback callback) {
		// Passes the callback through to the loader, which decides whether the bitmap comes back
		// now or later; when there is no loader the result is null.
		return (mAsyncLoader != null) ? mAsyncLoader.loadBitmap(context, item, callback) : null;
	}

	/**
	 * 获取Drawable，通过FileList，也就是此时已经保存了实际值。
	 *
	 * @param item
	 * @return
	 */
	public static Drawable getDrawableThumbnail(Context context, FileItem item) {
		Drawable drawable = null;
		Bitmap thumbnail = null;

		// && binds tighter than ||, so this reads as: apk with apk thumbs on, OR (mimetype known
		// AND (image with image thumbs on OR video with video thumbs on)). item.extension must be
		// non-null, since equals is called on it.
		if ((isShowApkThumbs && item.extension.equals("apk"))
				|| item.mimetype != null
				&& ((isShowImageThumbs && item.mimetype.startsWith("image")) || (isShowVideoThumbs && item.mimetype
						.startsWith("video")))) {
			// A null callback is passed here, so only a bitmap the loader can return at once is
			// used; otherwise the method returns null.
			thumbnail = getBitmapThumbnail(context, item, null);
		}

		if (thumbnail != null) {
			drawable = new BitmapDrawable(thumbnail);
		}

		return drawable;
	}

	/**
	 * 获取能打开该mimeType的应用图标
	 *
	 * @param mimeType
	 * @return
	 */
	public static Drawable getDrawableFromMimeType(Context context, String mimeType) {
		Drawable draw = null;

		// Results are cached per mime type; a type with no matching app is not cached, so it is
		// queried again on the next call.
		if (mDrawables.containsKey(mimeType)) {
			draw = mDrawables.get(mimeType);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);

			// A file URI with an empty path, used only so the query matches activities by scheme
			// and type.
			intent.setDataAndType(Uri.fromParts("file", "", null), mimeType);

			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			if (list.size() > 0) {
				// When several apps match, the icon comes from the last entry in the list.
				draw = list.get(list.size() - 1).activityInfo.loadIcon(pm);
				mDrawables.put(mimeType, draw);
			}
		}

		return draw;
	}

	/**
	 * 获取图片的Drawable id
	 *
	 * @param mimeType
	 * @return
	 */
	public static int getResourcesFromMimeType(String mimeType) {
		// A null type gets the generic thumbnail, while an unknown non-null type falls through to
		// INVALID (-1).
		if (mimeType == null) {
			return R.drawable.ic_vnote_thumb;
		} else if (mimeType.equals("application/vnd.android.package-archive")) {
			/*
			 * APK
			 */
			return android.R.drawable.sym_def_app_icon;
		} else if (mimeType.equals("application/msword")
				|| mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
			return R.drawable.ic_doc_thumb;
		} else if (mimeType.equals("application/vnd.ms-excel")
				|| mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
			return R.drawable.ic_xls_thumb;
		} else if (mimeType.equals("application/vnd.ms-powerpoint")
				|| mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
			return R.drawable.ic_ppt_thumb;
		} else if (mimeType.equals("application/pdf")) {
			return R.drawable.ic_pdf_thumb;
		} else if (mimeType.equals("text/x-java")) {
			return R.drawable.ic_java_thumb;
		} else if (mimeType.equals("text/html")) {
			return R.drawable.ic_html_thumb;
		} else if (mimeType.equals("text/x-vcard")) {
			return R.drawable.ic_vcard_thumb;
		} else if (mimeType.startsWith("audio") || mimeType.equals("application/ogg")) {
			return R.drawable.ic_music_thumb;
		} else if (mimeType.startsWith("image")) {
			return R.drawable.ic_images_thumb;
		} else if (mimeType.equals("video/mp4")) {
			return R.drawable.ic_mp4_thumb;
		} else if (mimeType.startsWith("video")) {
			return R.drawable.ic_video_thumb;
		} else if (mimeType.startsWith("text")) {
			return R.drawable.ic_txt_thumb;
		} else {
			return INVALID;
		}
	}

	/**
	 * 判断在外置SDCARD是否可用
	 *
	 * @return
	 */
	public static boolean isExternalStorageMounted() {
		// Mounted here means read-write; a read-only mount state does not count.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取path目录下的总容量
	 *
	 * @param path
	 * @return
	 */
	public static long getTotalSpace(String path) {
		long totalSpace = 0;

		/*
		 * 如果是root目录 or sdcard可用的情况下,通过StatFs计算
		 */
		try {
			// StatFs is consulted only when the top path is "/" or external storage is mounted;
			// otherwise the result stays 0.
			if (mTopsidePath.equals(VALUE_ROOT_NODE) || Utils.isExternalStorageMounted()) {
				StatFs stat = new StatFs(path);

				if (stat != null) {
					// The block values are stored in long locals before multiplying, so the
					// product is computed in long: 1,000,000 blocks × 4096 bytes = 4,096,000,000
					// bytes, which would not fit in an int.
					long blockCount = stat.getBlockCount();
					long blocksize = stat.getBlockSize();

					totalSpace = blockCount * blocksize;
				}
			}
		} catch (Exception e) {
			// StatFs throws on a path it cannot stat, so any such failure reports 0 bytes.
			totalSpace = 0;
		}

		return totalSpace;
	}

	/**
	 * 获取path目录下的可用容量
	 *
	 * @param path
	 * @return
	 */
	public static long getAvailableSpace(String path) {
		long availableSpace = 0;

		try {
			// Same gating as getTotalSpace, but it uses free blocks available to the app, so the
			// result is never larger than the total for the same path.
			if (mTopsidePath.equals(VALUE_ROOT_NODE) || Utils.isExternalStorageMounted()) {
				StatFs stat = new StatFs(path);

				if (stat != null) {
					long availableBlocks = stat.getAvailableBlocks();
					long blockSize = stat.getBlockSize();

					// For example, 250,000 available blocks × 4096 bytes = 1,024,000,000 bytes.
					availableSpace = availableBlocks * blockSize;
				}
			}
		} catch (Exception e) {
			availableSpace = 0;
		}

		return availableSpace;
	}

	public static void callbackPrepared(int what) {
		// The size is read once before the loop, so a listener added during dispatch is not called
		// in this pass; the other callback methods work the same way.
		int length = mPreparedList.size();

		for (int i = 0; i < length; ++i) {
			OnPreparedListener listener = mPreparedList.get(i);

			if (listener != null) {
				listener.onPrepared(what);
			}
		}
	}

	public static void callbackUpdate(int what) {
		int length = mUpdateList.size();

		for (int i = 0; i < length; ++i) {
			OnUpdateListener listener = mUpdateList.get(i);

			if (listener != null) {
				listener.onUpdate(what);
			}
		}
	}

	public static void callbackCompletion(int what) {
		int length = mCompletionList.size();

		for (int i = 0; i < length; ++i) {
			OnCompletionListener listener = mCompletionList.get(i);

			if (listener != null) {
				listener.onCompletion(what);
			}
		}
	}

	public static void callbackReport(int what, int arg, Object object) {
		int length = mReportList.size();

		for (int i = 0; i < length; ++i) {
			OnReportListener listener = mReportList.get(i);

			if (listener != null) {
				listener.onReport(what, arg, object);
			}
		}
	}

	public static void callbackScannerStarted() {
		int length = mScannerStartedList.size();

		// Records the scan start time in the public start field before any listener runs.
		start = System.currentTimeMillis();		/* For Test */

		for (int i = 0; i < length; ++i) {
			OnScannerStartedListener listener = mScannerStartedList.get(i);

			if (listener != null) {
				listener.onScannerStarted();
			}
		}
	}

	public static void callbackScannerFinished() {
		int length = mScannerFinishedList.size();

		for (int i = 0; i < length; ++i) {
			OnScannerFinishedListener listener = mScannerFinishedList.get(i);

			if (listener != null) {
				listener.onScannerFinished();
			}
		}
	}

	/*
	 * 访问不安全，需要synchronized
	 */
	public static void setOnPreparedListener(OnPreparedListener listener) {
		mPreparedList.add(listener);
	}

	public static void removePreparedListener(OnPreparedListener listener) {
		mPreparedList.remove(listener);
	}

	public static void setOnCompletionListener(OnCompletionListener listener) {
		mCompletionList.add(listener);
	}

	public static void removeCompletionListener(OnCompletionListener listener) {
		mCompletionList.remove(listener);
	}

	public static void setOnUpdateListener(OnUpdateListener listener) {
		mUpdateList.add(listener);
	}

	public static void removeUpdateListener(OnUpdateListener listener) {
		mUpdateList.remove(listener);
	}

	public static void setOnMediaScanListener(OnMediaScanListener listener) {
		// Stores a single listener; startScanMedia and stopScanMedia do nothing while it is null.
		mOnMediaScanListener = listener;
	}

	public static void removeMediaScanListener(OnMediaScanListener listener) {
		// Clears the listener no matter which one is passed in.
		mOnMediaScanListener = null;
	}

	public static void stopScanMedia() {
		if (mOnMediaScanListener != null) {
			mOnMediaScanListener.onMediaScanStop();
		}
	}

	public static void startScanMedia() {
		if (mOnMediaScanListener != null) {
			mOnMediaScanListener.onMediaScanStart();
		}
	}

	public static void setOnReportListener(OnReportListener listener) {
		mReportList.add(listener);
	}

	public static void removeReportListener(OnReportListener listener) {
		mReportList.remove(listener);
	}

	public static void setOnScannerStartedListener(OnScannerStartedListener listener) {
		mScannerStartedList.add(listener);
	}

	public static void removeScannerStartedListener(OnScannerStartedListener listener) {
		mScannerStartedList.remove(listener);
	}

	public static void setOnScannerFinishedListener(OnScannerFinishedListener listener) {
		mScannerFinishedList.add(listener);
	}

	public static void removeScannerFinishedListener(OnScannerFinishedListener listener) {
		mScannerFinishedList.remove(listener);
	}

	/**
	 * 通过不同文件的Access不同，配置不同的Permission
	 *
	 * @param path
	 * @return
	 */
	public static int getAccess(String path) {
		return getAccess(new File(path));
	}

	/**
	 * 通过不同文件的Access不同，配置不同的Permission
	 *
	 * @param file
	 * @return
	 */
	public static int getAccess(File file) {
		// Starts from ACCESS_NOTHING (0), which is also the result for a null or missing file,
		// then ORs in bits: a readable and writable file gives 1 | 2 = 3.
		int access = ACCESS_NOTHING;

		if (file != null && file.exists()) {
			if (file.canRead()) {
				access |= ACCESS_READ_ONLY;
			}

			if (file.canWrite()) {
				access |= ACCESS_WRITE_ONLY;
			}
		}

		return access;
	}

	/*
	 * 通过不同的Access获取不同的AccessName
	 */
	public static String getAccessName(Context context, int access) {
		String name;

		// Any value outside 1..3, including 0, falls to the default and gets the "nothing" label.
		switch (access) {
			case ACCESS_READ_ONLY:
				name = context.getResources().getString(R.string.access_read_only);
				break;

			case ACCESS_WRITE_ONLY:
				name = context.getResources().getString(R.string.access_write_only);
				break;

			case ACCESS_READ_WRITE:
				name = context.getResources().getString(R.string.access_read_and_write);
				break;

			default:
				name = context.getResources().getString(R.string.access_nothing);
				break;
		}

		return name;
	}

	/**
	 * 获取文件的后缀名(小写)
	 *
	 * @param string
	 * @return
	 */
	public static String getExtension(String string) {
		String extension = "";
		// Only a dot after position 0 counts, so "photo.JPG" gives "jpg", "a.tar.gz" gives "gz",
		// while ".nomedia" and "readme" both give "".
		int p = string.lastIndexOf(".");

		if (p > 0) {
			extension = string.substring(p + 1);
		}

		return extension.toLowerCase();
	}

	/**
	 * 获取文件的后缀名
	 *
	 * @param string
	 * @return
	 */
	public static String getNormalExtension(String string) {
		// Same dot rule as getExtension, but the case is kept, so "photo.JPG" gives "JPG".
		String extension = "";
		int p = string.lastIndexOf(".");

		if (p > 0) {
			extension = string.substring(p + 1);
		}

		return extension;
	}

	/*
	 * 获取DiskCache的一级目录
	 */
	public static final String getDiskCachePath(String subFolderName) {
		// For example, "thumbs" gives the disk cache root followed by "thumbs/"; the trailing
		// slash lets callers append a file name directly.
		return mDiskCachePath + subFolderName + "/";
	}

	/*
	 * 获取SystemCache的一级目录
	 */
	public static final String getSystemCachePath(String subFolderName) {
		return mSystemCachePath + subFolderName + "/";
	}

	/**
	 * Table-driven reflected CRC64 of a string's characters. Each step indexes the table with the
	 * low byte of (crc XOR char) and XORs the entry with crc shifted right 8 bits. Only the low 8
	 * bits of each char reach the index.
	 */
	public static final long Crc64Long(String string) {
		long crc = 0;

		if (string != null && string.length() != 0) {
			crc = INITIALCRC;

			// Each table entry i is i run through eight shift steps, XORing the polynomial
			// whenever the bit shifted out is 1; for i = 0 no bit is ever set, so CRCTable[0]
			// stays 0.
			if (!init) {
				for (int i = 0; i < 256; ++i) {
					long part = i;

					for (int j = 0; j < 8; ++j) {
						int value = (int) part & 1;

						if (value != 0) {
							part = (part >> 1) ^ POLY64REV;
						} else {
							part = part >> 1;
						}
					}

					CRCTable[i] = part;
				}

				init = true;
			}

			int length = string.length();

			for (int k = 0; k < length; ++k) {
				int c = string.charAt(k);

				// Casting crc to int keeps its low 32 bits, and & 0xff then selects a table index
				// 0..255.
				crc = CRCTable[((int) crc ^ c) & 0xff] ^ (crc >> 8);
			}
		}

		return crc;
	}

	/**
	 * Each interface below is registered through its set... method and fired by the matching
	 * callback... method, which passes its int code straight through as the argument.
	 */
	public interface OnCompletionListener {
		public abstract void onCompletion(int percentage);
	}

	public interface OnMediaScanListener {
		public abstract void onMediaScanStart();
		public abstract void onMediaScanStop();
	}

	public interface OnPreparedListener {
		public abstract void onPrepared(int percentage);
	}

	public interface OnReportListener {
		public abstract void onReport(int type, int percentage, Object object);
	}

	public interface OnScannerFinishedListener {
		public abstract void onScannerFinished();
	}

	public interface OnScannerStartedListener {
		public abstract void onScannerStarted();
	}

	public interface OnUpdateListener {
		public abstract void onUpdate(int percentage);
	}

	/*
	 * 打开指定app id页面
	 */
	public static void openAppRating(Context context, String runString, String from) {
		try {
			// First tries the store app's market: URI; startActivity throws when nothing can
			// handle it, which leads to the web URL fallback.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + runString));

			context.startActivity(intent);
			EasyTracker.getInstance().sendEvent("native_info", "open_play", from + "_" + runString, 1L);
		} catch (Exception e) {
			EasyTracker.getInstance().sendEvent("native_info", "open_exception", "play_" + runString, 1L);

			try {
				// The web fallback has its own try, so a failure here is only tracked and never
				// thrown to the caller.
				Intent web_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + runString));

				context.startActivity(web_intent);
				EasyTracker.getInstance().sendEvent("native_info", "open_web", from + "_" + runString, 1L);
			} catch (Exception e1) {
				EasyTracker.getInstance().sendEvent("native_info", "open_exception", "web_" + runString, 1L);
			}
		}
	}

	/*
	 * 在Google Play中打开指定pub的应用列表页面
	 */
	public static void openAppList(Context context, String packName) {
		try {
			// Searches the store by publisher name with the "pub:" query, and falls back to the
			// web search page the same way openAppRating does.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + packName));

			context.startActivity(intent);
			EasyTracker.getInstance().sendEvent("native_info", "open_playlist", packName, 1L);
		} catch (Exception e) {
			EasyTracker.getInstance().sendEvent("native_info", "open_exception", "playlist_" + packName, 1L);

			try {
				Intent web_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:" + packName));

				context.startActivity(web_intent);
				EasyTracker.getInstance().sendEvent("native_info", "open_weblist", packName, 1L);
			} catch (Exception e1) {
				EasyTracker.getInstance().sendEvent("native_info", "open_exception", "weblist_" + packName, 1L);
			}
		}
	}
}
