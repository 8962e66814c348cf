package com.obvilor.myfiles.setting;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.obvilor.myfiles.R;
import com.obvilor.myfiles.custom.MultiChoice;
import com.obvilor.myfiles.utils.Utils;

/**
 * Edits the "myfiles_settings" preferences; MyFiles reads and applies them when it comes back.
 */
public class Settings extends PreferenceActivity {

	public static final String KEY_RATE = "myfiles_rate_app";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager manager = getPreferenceManager();
		manager.setSharedPreferencesName(Utils.SHARED_NAME);
		manager.setSharedPreferencesMode(MODE_WORLD_READABLE);
		addPreferencesFromResource(R.xml.settings);

		MultiChoice thumbs = (MultiChoice) findPreference(Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST);
		thumbs.setCheckedEntries(manager.getSharedPreferences().getString(
				Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST, Utils.VALUE_THUMBS_DEFAULT));

		// No array resource holds the direction, so its title and entries are built here.
		ListPreference ascDes = (ListPreference) findPreference(Utils.SHARED_KEY_ASC_DES_SORT);
		String asc = getString(R.string.settings_sort_asc);
		String des = getString(R.string.settings_sort_des);
		ascDes.setTitle(asc + " / " + des);
		ascDes.setDialogTitle(R.string.settings_sort_title);
		ascDes.setEntries(new CharSequence[] {asc, des});
		ascDes.setEntryValues(new CharSequence[] {
				String.valueOf(Utils.ASC_SORT), String.valueOf(Utils.DES_SORT)});

		// The external storage path is known only at run time.
		ListPreference root = (ListPreference) findPreference(Utils.SHARED_KEY_ROOT_NODE);
		root.setEntryValues(new CharSequence[] {Utils.VALUE_ROOT_NODE, Utils.VALUE_SDCARD_NODE});
		if (root.getValue() == null) {
			root.setValue(Utils.VALUE_SDCARD_NODE);
		}//if
	}//onCreate.

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		if (KEY_RATE.equals(preference.getKey())) {
			Utils.openAppRating(this, getPackageName(), "settings");
			return true;
		}//if
		return super.onPreferenceTreeClick(screen, preference);
	}//onPreferenceTreeClick.

}//class Settings
