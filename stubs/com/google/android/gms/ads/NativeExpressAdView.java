package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Stand-in for the ad SDK, which is not rebuilt here: draws a solid placeholder with the word
 * "Ad" and reports every request as loaded.
 */
public class NativeExpressAdView extends View {

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private AdListener mAdListener = null;

	public NativeExpressAdView(Context context) {
		super(context);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}//NativeExpressAdView.

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}//setAdListener.

	public void loadAd(AdRequest request) {
		if (mAdListener != null) {
			mAdListener.onAdLoaded();
		}//if
	}//loadAd.

	public void pause() {
	}//pause.

	public void resume() {
	}//resume.

	public void destroy() {
		mAdListener = null;
	}//destroy.

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFF1565C0);
		mTextPaint.setTextSize(Math.min(getWidth(), getHeight()) / 4f);
		canvas.drawText("Ad", getWidth() / 2f, (getHeight() - mTextPaint.ascent() - mTextPaint.descent()) / 2f, mTextPaint);
	}//onDraw.

}//class NativeExpressAdView
