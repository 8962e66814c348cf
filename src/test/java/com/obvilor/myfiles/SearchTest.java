/*
 * Tests SearchResultActivity against a searchtest folder under the sdcard path that holds visible
 * files plus hidden ones. Each test opens the results window with an ACTION_SEARCH intent, waits
 * until the title is filled, and reads the list back as paths relative to that folder. Name or
 * type mode and case sensitivity come from static Utils flags, which tearDown resets along with
 * UtilsService.isRunning. Besides matching, the tests cover a query made during a media scan,
 * closing the window mid-search, the saved recent suggestion, and what clicks and long-clicks on a
 * result do.
 */
package com.obvilor.myfiles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.service.UtilsService;
import com.obvilor.myfiles.utils.Utils;
import com.obvilor.myfiles.utils.UtilsScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private File dir;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Marked as mounted so the app treats external storage as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Utils.mTopsidePath = Utils.LONG_SDCARD_PATH;
		Utils.mViewStyle = Utils.VALUE_LIST_STYLE;
		dir = new File(Utils.LONG_SDCARD_PATH, "searchtest");
		// mkdirs on .cache also creates the searchtest folder itself.
		new File(dir, ".cache").mkdirs();
		// Hidden entries must never be listed.
		for (String name : new String[] {"report.txt", "REPORT.pdf", "notes.txt", "a.jpg", "b.png",
				".report.txt", ".cache/report.png"}) {
			new File(dir, name).createNewFile();
		}//for
	}//setUp.

	@After
	public void tearDown() {
		MyFilesTest.destroyStarted();
		UtilsService.isRunning = false;
		Utils.isSearchByType = false;
		Utils.isCaseSensitive = false;
	}//tearDown.

	/** Opens the results window for a query, as the search box does; it is closed after the test. */
	private SearchResultActivity open(String query) {
		// setup() takes the activity through create, start and resume. Registering the controller
		// in MyFilesTest.started lets destroyStarted close it in tearDown.
		ActivityController<SearchResultActivity> controller = Robolectric.buildActivity(SearchResultActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).setup();
		MyFilesTest.started.add(controller);
		return controller.get();
	}//open.

	/** Waits until the title shows the count, which it does once the worker's result is in. */
	private void awaitResult(SearchResultActivity activity) throws Exception {
		TextView title = (TextView) activity.findViewById(R.id.search_result_title);
		// Up to 500 rounds of 20 ms, about 10 s. An empty title means the result is not in yet.
		for (int i = 0; i < 500 && title.getText().length() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}//for
		assertTrue("search did not finish", title.getText().length() > 0);
		// The list is read again after each search, so names() and position() always see the
		// latest window.
		list = (ListView) activity.findViewById(R.id.search_listview);
	}//awaitResult.

	private SearchResultActivity search(String query, boolean byType, boolean caseSensitive) throws Exception {
		Utils.isSearchByType = byType;
		Utils.isCaseSensitive = caseSensitive;
		SearchResultActivity activity = open(query);
		// Advances the looper clock so posts delayed by up to 300 ms run before polling starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		awaitResult(activity);
		return activity;
	}//search.

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FileItem f = (FileItem) list.getAdapter().getItem(i);
			// Keeps only entries under the test folder and strips its prefix, e.g.
			// ".../searchtest/report.txt" becomes "report.txt". Files elsewhere on the sdcard do
			// not affect the results.
			if (f._path.startsWith(dir.getPath() + "/")) {
				names.add(f._path.substring(dir.getPath().length() + 1));
			}//if
		}//for
		Collections.sort(names);
		return names;
	}//names.

	private int position(String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((FileItem) list.getAdapter().getItem(i))._path.equals(new File(dir, name).getPath())) {
				return i;
			}//if
		}//for
		throw new AssertionError(name + " not listed");
	}//position.

	@Test
	public void searchesByNameTypeAndCase_nativeAndJavaWalk() throws Exception {
		for (boolean running : new boolean[] {false, true}) {
			// Each query runs with isRunning off and then on, and must give the same results both
			// ways.
			UtilsService.isRunning = running;
			search("rep", false, false);
			// "rep" in name mode ignores case, so it finds report.txt and REPORT.pdf but not the
			// hidden .report.txt or anything in .cache. Sorting puts uppercase first.
			assertEquals("walk " + running, Arrays.asList("REPORT.pdf", "report.txt"), names());
			search("jpg,png", true, false);
			assertEquals("walk " + running, Arrays.asList("a.jpg", "b.png"), names());
			// With case sensitivity on, "rep" no longer matches REPORT.pdf.
			search("rep", false, true);
			assertEquals("walk " + running, Arrays.asList("report.txt"), names());
		}//for
	}//searchesByNameTypeAndCase_nativeAndJavaWalk.

	@Test
	public void queryDuringAMediaScanSearchesWhenTheScanEnds() throws Exception {
		// The query is opened while a scan is flagged. Clearing the flag and calling
		// callbackScannerFinished must start the pending search.
		Utils.isScanning = true;
		SearchResultActivity activity = open("rep");
		Utils.isScanning = false;
		Utils.callbackScannerFinished();
		awaitResult(activity);
		// The dialog shown last must be closed once the results are in.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("REPORT.pdf", "report.txt"), names());
	}//queryDuringAMediaScanSearchesWhenTheScanEnds.

	@Test
	public void closingDuringASearchLeavesTheSearchThreadQuiet() throws Exception {
		// entered signals that the worker has reached searchInNative. release keeps it there until
		// after the window is destroyed.
		CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
		Thread[] worker = new Thread[1];
		Throwable[] crash = new Throwable[1];
		UtilsScanner scanner = Utils.mUtilsScanner;
		// The search holds until the window is closed.
		Utils.mUtilsScanner = new UtilsScanner() {
			@Override
			public void searchInNative(String start) {
				worker[0] = Thread.currentThread();
				entered.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}//try
			}//searchInNative.
		};
		// Catches anything the worker thread throws once it resumes after the window is gone.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			open("rep");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			assertTrue(entered.await(10, TimeUnit.SECONDS));
			MyFilesTest.destroyStarted();
			release.countDown();
			// Bounded wait so a stuck worker cannot hang the test.
			worker[0].join(10000);
		} finally {
			// Restored in finally so later tests get the real scanner and the default handler.
			Utils.mUtilsScanner = scanner;
			Thread.setDefaultUncaughtExceptionHandler(null);
		}//try
		assertNull(crash[0]);
	}//closingDuringASearchLeavesTheSearchThreadQuiet.

	@Test
	public void savesQueryAsRecentSuggestion() throws Exception {
		SearchResultActivity activity = search("rep", false, false);
		// Asks the app's suggestion provider for recent queries matching "rep".
		Uri uri = Uri.parse("content://com.obvilor.myfiles.provider.SuggestionProvider/search_suggest_query");
		int count = 0;
		// Saved on a thread of its own.
		for (int i = 0; i < 100 && count == 0; i++, Thread.sleep(20)) {
			Cursor c = activity.getContentResolver().query(uri, null, null, new String[] {"rep"}, null);
			if ((count = c.getCount()) > 0 && c.moveToFirst()) {
				assertEquals("rep", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
			}//if
			c.close();
		}//for
		// Exactly one row: the query is stored once.
		assertEquals(1, count);
	}//savesQueryAsRecentSuggestion.

	private void longClickThenChoose(int item) {
		// Always works on a.jpg. In the control dialog, item 0 sends the file and item 1 shows its
		// details.
		int pos = position("a.jpg");
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		AlertDialog control = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(control.isShowing());
		((ListView) shadowOf(control).getView()).performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}//longClickThenChoose.

	@Test
	public void longClickSendsOrShowsDetails() throws Exception {
		SearchResultActivity activity = search("jpg,png", true, false);
		Uri uri = Uri.fromFile(new File(dir, "a.jpg"));
		longClickThenChoose(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		// The type comes from the .jpg extension, and the file travels as a file URI in
		// EXTRA_STREAM.
		assertEquals("image/jpeg", intent.getType());
		assertEquals(uri, intent.getParcelableExtra(Intent.EXTRA_STREAM));

		longClickThenChoose(1);
		AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(details.isShowing());
		assertEquals("a.jpg", shadowOf(details).getTitle().toString());
		assertTrue(shadowOf(details).getMessage().toString().contains(uri.getPath()));
	}//longClickSendsOrShowsDetails.

	@Test
	public void clickOpensResultByMimeType_unreadableGivesToast() throws Exception {
		SearchResultActivity activity = search("rep", false, false);
		int pos = position("report.txt");
		list.performItemClick(null, pos, pos);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals(Uri.fromFile(new File(dir, "report.txt")), intent.getData());

		// Root reads any file here, so the item is marked unreadable.
		((FileItem) list.getAdapter().getItem(pos)).access = Utils.ACCESS_NOTHING;
		// The unreadable mark must block both the open and the long-click menu with the same
		// toast.
		String msg = activity.getString(R.string.access_can_not_read);
		list.performItemClick(null, pos, pos);
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
		// No activity may be started for the unreadable item.
		assertNull(shadowOf(activity).getNextStartedActivity());
		ShadowToast.reset();
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
	}//clickOpensResultByMimeType_unreadableGivesToast.

}//class SearchTest
