package com.obvilor.myfiles.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obvilor.myfiles.MyFiles;
import com.obvilor.myfiles.analytics.EasyTracker;
import com.obvilor.myfiles.firebase.FBFirebaseWrapper;
import com.obvilor.myfiles.firebase.IFBFirebaseCallback;
import com.obvilor.myfiles.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Preloads the native ad that Loading shows, and stores the remote actions in the shared
 * preferences. The first start loads an ad, and "ads"="reload" loads a new one.
 */
public class SecurityService extends Service implements IFBFirebaseCallback {
	public static NativeExpressAdView mNativeExpressAdView = null;
	public static boolean mNativeLoaded = false;
	public static int mNativeClickState = 0;

	private FBFirebaseWrapper mFBFirebaseWrapper = null;

	@Override
	public void onCreate() {
		super.onCreate();

		mFBFirebaseWrapper = new FBFirebaseWrapper();
		mFBFirebaseWrapper.setCallback(this);
		mFBFirebaseWrapper.getActionInfo();
	}//onCreate.

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean reload = (intent != null) && "reload".equals(intent.getStringExtra("ads"));

		if ((mNativeExpressAdView == null) || reload) {
			loadNativeAd();
		}//if

		return START_NOT_STICKY;
	}//onStartCommand.

	/**
	 * Replaces the shared ad view with a new one and asks it for an ad.
	 */
	private void loadNativeAd() {
		mNativeLoaded = false;
		mNativeExpressAdView = new NativeExpressAdView(this);
		mNativeExpressAdView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				mNativeLoaded = true;
				EasyTracker.getInstance().sendEvent("native_admob", "native_service_loaded", MyFiles.mLocale, 1L);
			}//onAdLoaded.

			@Override
			public void onAdFailedToLoad(int errorCode) {
				EasyTracker.getInstance().sendEvent("native_admob", "native_service_failed_" + errorCode, MyFiles.mLocale, 1L);
			}//onAdFailedToLoad.

		});
		mNativeExpressAdView.loadAd(new AdRequest.Builder().build());
	}//loadNativeAd.

	/**
	 * Stores each value under its own key: as an int where it parses as one, else as a string.
	 */
	@Override
	public void callbackActions(HashMap<String, HashMap<String, String>> infos) {
		SharedPreferences prefs = Utils.mSharedPreferences;
		if (prefs == null) {
			prefs = getSharedPreferences(Utils.SHARED_NAME, MODE_WORLD_READABLE);
		}//if

		SharedPreferences.Editor editor = prefs.edit();
		for (HashMap<String, String> map : infos.values()) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				try {
					editor.putInt(entry.getKey(), Integer.parseInt(entry.getValue()));
				} catch (NumberFormatException e) {
					editor.putString(entry.getKey(), entry.getValue());
				}//try
			}//for
		}//for
		editor.apply();
	}//callbackActions.

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}//onBind.

}//class SecurityService
