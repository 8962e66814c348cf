/*
 * Robolectric tests of the MyFiles browser against a real folder at Utils.LONG_SDCARD_PATH. setUp
 * resets the static Utils state and builds a fixed tree: an empty "photos", "music/song.mp3", a
 * 1536-byte notes.txt, b.jpg and app.apk. start records each controller so that tearDown can
 * destroy it. The tests read rows through the ListView adapter with names and click. Settings are
 * written straight into Utils.mSharedPreferences and take effect when a controller is restarted;
 * tests that write them clear them again.
 */
package com.obvilor.myfiles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MyFilesTest {

    /**
     * Static, so destroyStarted must empty it after each test.
     */
    static final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();

    /** Builds and shows an activity as the app starts it; each is destroyed after the test. */
    static <T extends android.app.Activity> ActivityController<T> start(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        started.add(controller);
        return controller;
    }

    @org.junit.After
    public void tearDown() {
        destroyStarted();
    }

    static void destroyStarted() {
        for (ActivityController<?> c : started) {
            // Each activity goes through pause, stop and destroy in lifecycle order, so none is
            // left running into the next test.
            c.pause().stop().destroy();
        }
        started.clear();
    }

    static File top() {
        return new File(Utils.LONG_SDCARD_PATH);
    }

    /** Resets the shared state and leaves an empty top folder. */
    static void resetTop() {
        // External storage is marked mounted before the top folder is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The top folder itself is kept; only its contents are removed, and mkdirs recreates it if
        // it was missing.
        deleteChildren(top());
        top().mkdirs();
        // These Utils fields are static, so values left by an earlier test would otherwise change
        // the listing.
        Utils.mTopsidePath = Utils.mCurPath = Utils.LONG_SDCARD_PATH;
        Utils.mViewStyle = Utils.VALUE_LIST_STYLE;
        Utils.mAscDesSort = Utils.ASC_SORT;
        Utils.mChoiceState = Utils.SINGLE_CHOICE;
        Utils.mPathList.clear();
    }

    static void deleteChildren(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Contents go first, because File.delete fails on a folder that is not empty.
                deleteChildren(f);
                f.delete();
            }
        }
    }

    static File write(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        // The file is filled with zero bytes, so only its length matters to the size shown and to
        // sorting.
        out.write(new byte[size]);
        out.close();
        return f;
    }

    static ListView list(MyFiles activity) {
        return (ListView) activity.findViewById(R.id.file_listview);
    }

    /** The names listed, but for the thumbnail disk cache's "Android" folder. */
    static String names(MyFiles activity) {
        ListView lv = list(activity);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            String name = ((FileItem) lv.getAdapter().getItem(i))._display_name;
            sb.append(name.equals("Android") ? "" : name + " ");
        }
        return sb.toString().trim();
    }

    static void click(MyFiles activity, String name) {
        ListView lv = list(activity);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((FileItem) lv.getAdapter().getItem(i))._display_name.equals(name)) {
                // No row view is passed; position and id are both i.
                lv.performItemClick(null, i, i);
                return;
            }
        }
        fail(name + " not listed");
    }

    @Before
    public void setUp() throws IOException {
        resetTop();
        new File(top(), "photos").mkdirs();
        write(new File(top(), "music"), "song.mp3", 10);
        write(top(), "notes.txt", 1536);
        write(top(), "b.jpg", 20);
        write(top(), "app.apk", 300);
    }

    @Test
    public void startListsTopFolderWithIconNameAndSize() {
        MyFiles activity = start(MyFiles.class).get();
        // Folders come first, then files by name without case. The "Android" cache folder is
        // filtered out by names.
        assertEquals("music photos app.apk b.jpg notes.txt", names(activity));
        ListView lv = list(activity);
        // Position 5 counts the "Android" folder: 0 Android, 1 music, 2 photos, 3 app.apk, 4
        // b.jpg, 5 notes.txt.
        View row = lv.getAdapter().getView(5, null, lv);
        assertEquals("notes.txt", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // 1536 is over 900, so Formatter divides it by 1024 to get 1.5 KB; under 10 it is printed
        // with one decimal.
        assertEquals("1.5 KB", ((TextView) row.findViewById(R.id.size)).getText().toString());
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.icon)).getDrawable());
        assertEquals(top().getName(), ((TextView) activity.findViewById(R.id.folder_name)).getText().toString());
    }

    @Test
    public void browseOpensFoldersGoesUpNoHigherThanTopAndLeavesThroughTheAdScreen() {
        ActivityController<MyFiles> controller = start(MyFiles.class);
        MyFiles activity = controller.get();
        click(activity, "music");
        assertEquals("song.mp3", names(activity));
        assertEquals("music", ((TextView) activity.findViewById(R.id.folder_name)).getText().toString());
        // The first click goes up from music to the top; the second must not leave the top folder.
        activity.findViewById(R.id.folder_up).performClick();
        assertEquals(Utils.LONG_SDCARD_PATH, Utils.mCurPath);
        activity.findViewById(R.id.folder_up).performClick();
        assertEquals(Utils.LONG_SDCARD_PATH, Utils.mCurPath);

        click(activity, "music");
        // Back in a subfolder is expected to go up; back at the top finishes and starts Loading.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Utils.LONG_SDCARD_PATH, Utils.mCurPath);
        assertFalse(activity.isFinishing());
        shadowOf(activity).getNextStartedService();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Loading.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void browseOpensFilesByMimeTypeAndRefusesUnknownOnes() throws IOException {
        // The ".zzz" extension has no MIME type, so opening it is expected to show a toast and
        // start nothing.
        write(top(), "data.zzz", 1);
        MyFiles activity = start(MyFiles.class).get();
        click(activity, "notes.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(new File(top(), "notes.txt").getPath(), view.getData().getPath());
        click(activity, "data.zzz");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.access_can_not_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browseSwitchesToGridAndKeepsTheStyle() {
        MyFiles activity = start(MyFiles.class).get();
        shadowOf(activity).clickMenuItem(R.id.menu_style);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.file_gridview).getVisibility());
        assertEquals(View.GONE, list(activity).getVisibility());
        // Six entries: the five from setUp plus the "Android" folder, which the grid shows.
        assertEquals(6, ((android.widget.GridView) activity.findViewById(R.id.file_gridview)).getAdapter().getCount());
        assertEquals("grid", Utils.mSharedPreferences.getString(Utils.SHARED_KEY_VIEW_STYLE, ""));
        // A fresh start reads the stored "grid" style.
        MyFiles again = start(MyFiles.class).get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.file_gridview).getVisibility());
        Utils.mSharedPreferences.edit().clear().commit();
    }

    @Test
    public void browseOrdersPerSortSettingFoldersFirstAndRefreshKeepsUnchangedRows() throws IOException {
        ActivityController<MyFiles> controller = start(MyFiles.class);
        MyFiles activity = controller.get();
        // Index 3 is app.apk under the default order; after the refresh it is expected at index 4,
        // and the adapter must hand back the same object.
        Object kept = list(activity).getAdapter().getItem(3);
        // With "1" the test expects descending sizes: notes.txt 1536, app.apk 300, b.jpg 20,
        // new.txt 5.
        Utils.mSharedPreferences.edit().putString(Utils.SHARED_KEY_SORT, "size")
                .putString(Utils.SHARED_KEY_ASC_DES_SORT, "1").commit();
        write(top(), "new.txt", 5);
        // This lifecycle round trip is how MyFiles picks up changed settings and rescans the
        // folder.
        controller.pause().stop().restart().start().resume();
        assertEquals("photos music notes.txt app.apk b.jpg new.txt", names(activity));
        assertSame(kept, list(activity).getAdapter().getItem(4));
        Utils.mSharedPreferences.edit().clear().commit();

        // an empty folder shows the files made in it after the refresh
        click(activity, "photos");
        // "photos" was empty when it was opened; the refresh must show the new file.
        write(new File(top(), "photos"), "p.jpg", 5);
        controller.pause().stop().restart().start().resume();
        assertEquals("p.jpg", names(activity));
    }

    @Test
    public void settingsOpenFromTheMenuAndApplyWhenTheWindowComesBack() throws IOException {
        // A name starting with a dot counts as hidden and is not listed by default.
        write(top(), ".hidden", 1);
        ActivityController<MyFiles> controller = start(MyFiles.class);
        MyFiles activity = controller.get();
        assertFalse(names(activity).contains(".hidden"));
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(com.obvilor.myfiles.setting.Settings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Four settings at once: show hidden files, thumbnails for apk only, search by type with
        // case, and run speed "2".
        Utils.mSharedPreferences.edit().putBoolean(Utils.SHARED_KEY_SHOW_HIDDEN_FILES, true)
                .putString(Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST, "apk")
                .putString(Utils.SHARED_KEY_SEARCH_MODE, "type_case")
                .putString(Utils.SHARED_KEY_RUN_SPEED, "2").commit();
        controller.pause().stop().restart().start().resume();
        assertTrue(names(activity).contains(".hidden"));
        assertTrue(Utils.isShowApkThumbs && !Utils.isShowImageThumbs && !Utils.isShowVideoThumbs);
        assertTrue(Utils.isSearchByType && Utils.isCaseSensitive);
        assertEquals(Utils.LSPEED_RUNNING, Utils.mRunSpeed);

        // Root node "/" is expected to move both the top and the current path to the filesystem
        // root, whose listing includes "tmp".
        Utils.mSharedPreferences.edit().putString(Utils.SHARED_KEY_ROOT_NODE, "/").commit();
        controller.pause().stop().restart().start().resume();
        assertEquals("/", Utils.mTopsidePath);
        assertEquals("/", Utils.mCurPath);
        assertTrue(names(activity).contains("tmp"));
        Utils.mSharedPreferences.edit().clear().commit();
    }

    @Test
    public void exitWithClearCacheEmptiesTheCacheAndSearchHistory() throws Exception {
        ActivityController<MyFiles> controller = start(MyFiles.class);
        MyFiles activity = controller.get();
        Utils.mSharedPreferences.edit().putBoolean(Utils.SHARED_KEY_CLEAR_CACHE_ON_EXIT, true).commit();
        // The pause and resume make the activity read the clear-on-exit flag before the back
        // press.
        controller.pause().resume();
        // A file in the app cache dir that exit is expected to delete.
        write(activity.getCacheDir(), "old.bin", 10);
        // A row inserted into the search suggestion provider; exit is expected to leave it with no
        // rows.
        android.net.Uri uri = android.net.Uri.parse(
                "content://com.obvilor.myfiles.provider.SuggestionProvider/suggestions");
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("query", "rep");
        values.put("date", 1L);
        activity.getContentResolver().insert(uri, values);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(0, activity.getCacheDir().list().length);
        android.database.Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        Utils.mSharedPreferences.edit().clear().commit();
    }
}
