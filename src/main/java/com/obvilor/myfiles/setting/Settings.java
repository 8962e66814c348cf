package com.obvilor.myfiles.setting;

import android.preference.PreferenceActivity;

/**
 * SKELETON: to be filled (issue 4).
 */
public class Settings extends PreferenceActivity {
}
