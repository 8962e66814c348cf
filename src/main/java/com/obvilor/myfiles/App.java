/*
 * Sets up the Firebase client with the application context at startup and fills a shared static
 * list with the names of three activity classes.
 */
package com.obvilor.myfiles;

import android.app.Activity;
import android.app.Application;

import com.firebase.client.Firebase;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {

    public static Activity mCurActivity = null;
    /**
     * Filled in onCreate, which runs once per process start.
     */
    public static final List<String> mComponentNameList = new ArrayList<String>();

    @Override
    public void onCreate() {
        super.onCreate();

        Firebase.setAndroidContext(this);
        mComponentNameList.add("com.obvilor.myfiles.MyFiles");
        mComponentNameList.add("com.obvilor.myfiles.SearchResultActivity");
        mComponentNameList.add("com.obvilor.myfiles.setting.Settings");
    }
}
