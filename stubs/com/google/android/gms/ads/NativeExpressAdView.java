package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * SKELETON: to be filled (issue 6).
 */
public class NativeExpressAdView extends View {
	public NativeExpressAdView(Context context) { super(context); }
	public void pause() {}
	public void resume() {}
	public void destroy() {}
}
