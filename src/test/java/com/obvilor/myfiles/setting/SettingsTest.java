/*
 * Tests the Settings preference screen against the app's shared preferences file. start builds and
 * resumes the screen. click finds a preference's row by identity in the list adapter and clicks
 * it, and assertValues compares a ListPreference's entry values in order. The tests cover the full
 * set of preferences with their stored starting values, the thumbnail-kinds dialog saving its
 * checks as a "|"-joined string, and the rate item.
 */
package com.obvilor.myfiles.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obvilor.myfiles.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static SharedPreferences prefs() {
		// The same file the screen writes to, so tests can seed values before start and read back
		// what clicks stored.
		return RuntimeEnvironment.getApplication().getSharedPreferences(Utils.SHARED_NAME, Context.MODE_PRIVATE);
	}//prefs.

	private static Settings start() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Idling runs any work posted while the screen was built.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}//start.

	private static void click(Settings settings, Preference preference) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Compared by identity because the adapter holds the preference objects themselves. A
			// preference not in the list fails with its key.
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}//if
		}//for
		fail(preference.getKey() + " not listed");
	}//click.

	private static void assertValues(Settings settings, String key, String... values) {
		ListPreference p = (ListPreference) settings.findPreference(key);
		assertEquals(key, Arrays.asList(values), Arrays.asList(p.getEntryValues()));
	}//assertValues.

	@Test
	public void buildsEveryPreferenceOnTheSharedSettings() {
		Settings settings = start();
		assertValues(settings, Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST, "apk", "image", "video");
		assertTrue(settings.findPreference(Utils.SHARED_KEY_SHOW_HIDDEN_FILES) instanceof CheckBoxPreference);
		assertTrue(settings.findPreference(Utils.SHARED_KEY_CLEAR_CACHE_ON_EXIT) instanceof CheckBoxPreference);
		assertValues(settings, Utils.SHARED_KEY_SORT, "name", "modified", "size", "type");
		assertValues(settings, Utils.SHARED_KEY_ASC_DES_SORT, "0", "1");
		// Two root choices: the filesystem root and the sdcard path.
		assertValues(settings, Utils.SHARED_KEY_ROOT_NODE, "/", Utils.LONG_SDCARD_PATH);
		assertValues(settings, Utils.SHARED_KEY_SEARCH_MODE, "name", "name_case", "type", "type_case");
		assertValues(settings, Utils.SHARED_KEY_RUN_SPEED, "0", "1", "2");
		// Defaults are stored on first open.
		assertEquals(Utils.VALUE_SDCARD_NODE, prefs().getString(Utils.SHARED_KEY_ROOT_NODE, null));
		assertEquals("0", prefs().getString(Utils.SHARED_KEY_ASC_DES_SORT, null));
		assertEquals("apk|image|video", prefs().getString(Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST, null));
	}//buildsEveryPreferenceOnTheSharedSettings.

	@Test
	public void thumbnailDialogShowsStoredKindsCheckedAndSavesClicks() {
		// Seeded before start, so the dialog opens from the stored value. Items run apk, image,
		// video, so 0 and 2 are checked and 1 is not.
		prefs().edit().putString(Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST, "apk|video").commit();
		Settings settings = start();
		click(settings, settings.findPreference(Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST));
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertTrue(list.isItemChecked(0));
		assertFalse(list.isItemChecked(1));
		assertTrue(list.isItemChecked(2));

		// Each click is saved at once. Checking image gives "apk|image|video", then unchecking apk
		// gives "image|video", and the kinds keep the item order.
		list.performItemClick(null, 1, 1);
		assertEquals("apk|image|video", prefs().getString(Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST, null));
		list.performItemClick(null, 0, 0);
		assertEquals("image|video", prefs().getString(Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST, null));
	}//thumbnailDialogShowsStoredKindsCheckedAndSavesClicks.

	@Test
	public void rateItemOpensTheStorePage() {
		Settings settings = start();
		// The rate item starts a VIEW intent on the store's details page for the app's package.
		click(settings, settings.findPreference(Settings.KEY_RATE));
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=com.obvilor.myfiles"), intent.getData());
	}//rateItemOpensTheStorePage.

}//class SettingsTest
