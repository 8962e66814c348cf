package com.obvilor.myfiles;

import android.app.Activity;

public class MyFiles extends Activity {
    public static String mLocale = "";
}
