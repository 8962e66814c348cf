package com.obvilor.myfiles.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;

import com.obvilor.myfiles.common.BitmapCallback;
import com.obvilor.myfiles.common.FileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads apk, image and video thumbnails on worker threads. Results are kept in memory and on disk
 * under one folder per kind, each file named by Utils.Crc64Long of the item's path; an item that
 * gives no bitmap gets an empty file under "skip" and is not tried again.
 */
public class AsyncLoader {

	private static final String[] FOLDERS = { "apk", "image", "video", "skip" };
	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;
	private static final int THUMB_SIZE = 96;

	private final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}//sizeOf.
	};
	// names of the items a worker is loading, so repeated getView calls start no second worker
	private final Set<String> mLoading = Collections.synchronizedSet(new HashSet<String>());
	private ExecutorService mExecutor;

	/**
	 * Returns the bitmap held in memory or on disk, else null. On a miss with a callback, a worker
	 * loads it and posts bitmapLoaded(path, bitmap) to the main thread.
	 */
	public Bitmap loadBitmap(Context context, final FileItem item, final BitmapCallback callback) {
		final String kind = getKind(item);

		if (kind == null) {
			return null;
		}

		final String name = String.valueOf(Utils.Crc64Long(item._path));
		Bitmap bitmap = mMemoryCache.get(name);

		if (bitmap != null || new File(getCachePath("skip"), name).exists()) {
			return bitmap;
		}

		File file = new File(getCachePath(kind), name);

		if (file.exists()) {
			bitmap = decodeFile(file, null);

			if (bitmap != null) {
				mMemoryCache.put(name, bitmap);
				return bitmap;
			}
		}

		if (callback != null && mLoading.add(name)) {
			final Context appContext = context.getApplicationContext();

			getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap result = createBitmap(appContext, item, kind);

					// The memory copy comes first, so a reader never decodes a half-written file.
					if (result != null) {
						mMemoryCache.put(name, result);
					}

					writeCache(result, kind, name);
					mLoading.remove(name);

					if (result != null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								callback.bitmapLoaded(item._path, result);
							}//run.
						});
					}
				}//run.
			});
		}

		return null;
	}//loadBitmap.

	private static String getKind(FileItem item) {
		if ("apk".equals(item.extension)) {
			return "apk";
		} else if (item.mimetype != null && item.mimetype.startsWith("image")) {
			return "image";
		} else if (item.mimetype != null && item.mimetype.startsWith("video")) {
			return "video";
		}

		return null;
	}//getKind.

	/**
	 * The disk cache while external storage is mounted, else the system cache.
	 */
	private static String getCachePath(String folder) {
		return Utils.isExternalStorageMounted() ? Utils.getDiskCachePath(folder) : Utils.getSystemCachePath(folder);
	}//getCachePath.

	private synchronized ExecutorService getExecutor() {
		if (mExecutor == null) {
			mExecutor = Executors.newFixedThreadPool(2);
		}

		return mExecutor;
	}//getExecutor.

	private static Bitmap createBitmap(Context context, FileItem item, String kind) {
		Bitmap bitmap = null;

		try {
			if (kind.equals("apk")) {
				PackageManager pm = context.getPackageManager();
				PackageInfo info = pm.getPackageArchiveInfo(item._path, 0);

				if (info != null && info.applicationInfo != null) {
					ApplicationInfo appInfo = info.applicationInfo;

					// Without these the icon would be looked up in an installed package.
					appInfo.sourceDir = item._path;
					appInfo.publicSourceDir = item._path;
					bitmap = drawableToBitmap(appInfo.loadIcon(pm));
				}
			} else if (kind.equals("image")) {
				if (item._id != -1) {
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), item._id,
							MediaStore.Images.Thumbnails.MINI_KIND, null);
				}

				if (bitmap == null) {
					bitmap = decodeSampled(item._path);
				}
			} else {
				if (item._id != -1) {
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), item._id,
							MediaStore.Video.Thumbnails.MINI_KIND, null);
				}

				if (bitmap == null) {
					bitmap = ThumbnailUtils.createVideoThumbnail(item._path, MediaStore.Video.Thumbnails.MINI_KIND);
				}
			}
		} catch (Exception e) {
			// A file the platform cannot read counts as giving no bitmap.
			bitmap = null;
		}

		return bitmap;
	}//createBitmap.

	private static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : THUMB_SIZE;
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : THUMB_SIZE;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		return bitmap;
	}//drawableToBitmap.

	/**
	 * Decodes the bounds first, then halves the size while both sides stay at least THUMB_SIZE.
	 */
	private static Bitmap decodeSampled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		decodeFile(new File(path), options);

		int sample = 1;

		while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;

		return decodeFile(new File(path), options);
	}//decodeSampled.

	/**
	 * BitmapFactory.decodeFile on a stream closed here.
	 */
	private static Bitmap decodeFile(File file, BitmapFactory.Options options) {
		try (FileInputStream in = new FileInputStream(file)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}//decodeFile.

	/**
	 * Writes the bitmap under its kind's folder, or an empty marker under "skip" when it is null.
	 */
	private static void writeCache(Bitmap bitmap, String kind, String name) {
		File dir = new File(getCachePath(bitmap != null ? kind : "skip"));

		dir.mkdirs();

		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			if (bitmap != null) {
				// apk icons keep their transparency
				bitmap.compress(kind.equals("apk") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out);
			}
		} catch (Exception e) {
			// The cache is optional: a failed write only means a later reload.
		}
	}//writeCache.

	private void deleteEntry(String folder, long id) {
		String name = String.valueOf(id);

		mMemoryCache.remove(name);
		new File(getCachePath(folder), name).delete();
	}//deleteEntry.

	public void diskCacheApkDelete(long id) {
		deleteEntry("apk", id);
	}//diskCacheApkDelete.

	public void diskCacheImageDelete(long id) {
		deleteEntry("image", id);
	}//diskCacheImageDelete.

	public void diskCacheVideoDelete(long id) {
		deleteEntry("video", id);
	}//diskCacheVideoDelete.

	public void diskCacheSkipDelete(long id) {
		deleteEntry("skip", id);
	}//diskCacheSkipDelete.

	/**
	 * Workers write each entry as soon as it is loaded, so nothing is left pending here.
	 */
	public void diskCacheFlush() {
	}//diskCacheFlush.

	public void diskCacheRepair() {
		for (String folder : FOLDERS) {
			new File(Utils.getDiskCachePath(folder)).mkdirs();
		}
	}//diskCacheRepair.

	public void checkSystemCache() {
		for (String folder : FOLDERS) {
			new File(Utils.getSystemCachePath(folder)).mkdirs();
		}
	}//checkSystemCache.

	/**
	 * Deletes the oldest cache files until the folders together hold at most DISK_CACHE_SIZE.
	 */
	public void diskCacheCleaner() {
		List<File> files = new ArrayList<File>();
		long total = 0;

		for (String folder : FOLDERS) {
			File[] list = new File(getCachePath(folder)).listFiles();

			if (list != null) {
				for (File file : list) {
					files.add(file);
					total += file.length();
				}
			}
		}

		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}//compare.
		});

		for (int i = 0; i < files.size() && total > DISK_CACHE_SIZE; i++) {
			total -= files.get(i).length();
			files.get(i).delete();
		}
	}//diskCacheCleaner.

	/**
	 * Stops the workers; the next loadBitmap starts new ones.
	 */
	public synchronized void shutdown() {
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}

		// loads dropped from the queue must be allowed to start again
		mLoading.clear();
	}//shutdown.

}//class AsyncLoader
