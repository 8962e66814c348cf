package com.obvilor.myfiles.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.ads.NativeExpressAdView;

/**
 * SKELETON: to be filled (issue 6).
 */
public class SecurityService extends Service {
	public static NativeExpressAdView mNativeExpressAdView = null;
	public static boolean mNativeLoaded = false;
	public static int mNativeClickState = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
