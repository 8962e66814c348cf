/*
 * Exercises the shared Utils.mAsyncLoader thumbnail loader against real files in a fresh folder:
 * list rows show the loader's bitmaps and disk cache files appear, deleting through UtilsService
 * removes both the file and its cache entry, an undecodable file gets an empty "skip" marker and
 * is not retried, and the path hash that names cache files is pinned. Results arrive
 * asynchronously, so every check first polls through idleUntil.
 */
package com.obvilor.myfiles.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvilor.myfiles.R;
import com.obvilor.myfiles.adapter.FileListAdapter;
import com.obvilor.myfiles.common.BitmapCallback;
import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.common.PathItem;
import com.obvilor.myfiles.service.UtilsService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncLoaderTest {

	private Activity mActivity;
	/**
	 * Unique per test, named from System.nanoTime(), so files from earlier tests never collide.
	 */
	private File mFolder;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Static flags, so they stay switched on for later tests in the same process.
		Utils.isShowImageThumbs = true;
		Utils.isShowApkThumbs = true;
		mFolder = new File(Utils.LONG_SDCARD_PATH, "t" + System.nanoTime());
		mFolder.mkdirs();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}//setUp.

	@Test
	public void listRowsShowThumbnailsAndCacheThem() throws Exception {
		File jpg = writeJpeg(new File(mFolder, "photo.jpg"));
		File apk = new File(mFolder, "app.apk");
		// Copies an archive from the build output, so the folder holds one image and one apk.
		Files.copy(new File("target/myfiles.ap_").toPath(), apk.toPath());
		final ListView listView = new ListView(mActivity);
		final FileListAdapter adapter = new FileListAdapter(mActivity, listView);
		Utils.mUtilsScanner.createListItemForPath(adapter.getList(), mFolder.getPath());
		// Exactly two entries shows only the two new files were listed.
		assertEquals(2, adapter.getList().size());
		listView.setAdapter(adapter);
		mActivity.setContentView(listView);

		idleUntil(() -> rowsShowLoadedBitmaps(listView, adapter), 10000);
		// Asserted again because idleUntil returns on timeout without failing.
		assertTrue(rowsShowLoadedBitmaps(listView, adapter));
		assertTrue(cacheFile("image", jpg).length() > 0);
		assertTrue(cacheFile("apk", apk).length() > 0);
	}//listRowsShowThumbnailsAndCacheThem.

	@Test
	public void deletingImageThroughServiceDropsItsCacheEntry() throws Exception {
		final File jpg = writeJpeg(new File(mFolder, "gone.jpg"));
		FileItem item = Utils.mUtilsScanner.getItemForFile(jpg);
		Utils.mAsyncLoader.loadBitmap(mActivity, item, (path, bitmap) -> { });
		idleUntil(() -> cacheFile("image", jpg).exists(), 10000);
		// A non-null result here shows the loader holds the bitmap before the deletion.
		assertNotNull(Utils.mAsyncLoader.loadBitmap(mActivity, item, null));

		Utils.mPathList.clear();
		// Clearing first leaves this file as the only entry in the shared static path list.
		Utils.mPathList.add(new PathItem(jpg.getPath()));
		Utils.mCCDOperation = 2;
		Robolectric.buildService(UtilsService.class, new Intent().putExtra("perform", true)).create().startCommand(0, 1);
		// Waits for both the static running flag to drop and the file to vanish.
		idleUntil(() -> !UtilsService.isRunning && !jpg.exists(), 10000);

		assertFalse(jpg.exists());
		assertFalse(cacheFile("image", jpg).exists());
		// After deletion the loader no longer returns a bitmap for the item.
		assertNull(Utils.mAsyncLoader.loadBitmap(mActivity, item, null));
	}//deletingImageThroughServiceDropsItsCacheEntry.

	@Test
	public void fileWithoutThumbnailIsMarkedAndNotLoadedAgain() throws Exception {
		final File bad = new File(mFolder, "broken.jpg");
		Files.write(bad.toPath(), "not a jpeg".getBytes());
		FileItem item = Utils.mUtilsScanner.getItemForFile(bad);
		final List<Bitmap> loaded = new ArrayList<Bitmap>();
		BitmapCallback callback = (path, bitmap) -> loaded.add(bitmap);

		// Nothing is cached yet, so the first call returns null.
		assertNull(Utils.mAsyncLoader.loadBitmap(mActivity, item, callback));
		idleUntil(() -> cacheFile("skip", bad).exists(), 10000);
		// Zero length: the marker's existence alone records the failure.
		assertEquals(0, cacheFile("skip", bad).length());

		// Now decodable, but the marker keeps it from being tried again.
		writeJpeg(bad);
		assertNull(Utils.mAsyncLoader.loadBitmap(mActivity, item, callback));
		// The condition never holds, so this just runs the looper for about 300 ms, giving any
		// stray load time to reach the callback.
		idleUntil(() -> false, 300);
		assertTrue(loaded.isEmpty());
		assertFalse(cacheFile("image", bad).exists());
	}//fileWithoutThumbnailIsMarkedAndNotLoadedAgain.

	@Test
	public void crc64IsPinned() {
		assertEquals(0L, Utils.Crc64Long(""));
		// Cache file names are this hash, so changing the function would make lookups miss files
		// already on disk.
		assertEquals(7655634654295078036L, Utils.Crc64Long("/sdcard/DCIM/photo.jpg"));
	}//crc64IsPinned.

	private static boolean rowsShowLoadedBitmaps(ListView listView, FileListAdapter adapter) {
		// Until every row is laid out, return false so the caller keeps polling.
		if (listView.getChildCount() != adapter.getCount()) {
			return false;
		}

		for (int i = 0; i < listView.getChildCount(); i++) {
			Drawable drawable = ((ImageView) listView.getChildAt(i).findViewById(R.id.icon)).getDrawable();
			Bitmap held = Utils.mAsyncLoader.loadBitmap(listView.getContext(), adapter.getList().get(i), null);

			// Identity check: the row must show the very Bitmap instance the loader returns.
			if (held == null || !(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() != held) {
				return false;
			}
		}

		return true;
	}//rowsShowLoadedBitmaps.

	private static File cacheFile(String folder, File file) {
		// The name is the decimal form of the long hash of the full path, so it can be negative.
		return new File(Utils.getDiskCachePath(folder), String.valueOf(Utils.Crc64Long(file.getPath())));
	}//cacheFile.

	private static File writeJpeg(File file) throws Exception {
		// FileOutputStream truncates, so this also overwrites an existing file, as the skip-marker
		// test needs.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);

		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		return file;
	}//writeJpeg.

	/**
	 * Runs the main looper, fake clock included, while worker threads make progress.
	 */
	private static void idleUntil(Callable<Boolean> done, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;

		while (!done.call() && System.currentTimeMillis() < end) {
			// idleFor advances the fake clock and runs due tasks, while the sleep gives real
			// worker threads real time; both are needed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}

		// Runs tasks posted after the last check, even when the deadline passed.
		shadowOf(Looper.getMainLooper()).idle();
	}//idleUntil.

}//class AsyncLoaderTest
