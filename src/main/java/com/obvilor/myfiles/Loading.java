/*
 * Shows a preloaded native ad, held in static fields of SecurityService, as a full-screen page
 * with a seconds countdown and a skip button whose timings come from shared preferences. onCreate
 * reads the intent's "click" extra to pick a mode (isAutoClose 0 normal, 1 for "click", 2 for
 * "cancel"), attaches the ad view and starts the countdown by sending mHandler message 1.
 * refreshTime then reschedules itself every interval until the count runs out, and finishes the
 * page in mode 0. When no loaded ad is present the activity finishes at once. onDestroy destroys
 * the shared ad view, resets its click state and asks SecurityService to reload.
 */
package com.obvilor.myfiles;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvilor.myfiles.analytics.EasyTracker;
import com.obvilor.myfiles.service.SecurityService;
import com.obvilor.myfiles.utils.Utils;

public class Loading extends Activity {

    /**
     * Seconds left on the countdown, replaced from the "max_close" preference in onCreate; it
     * drops to -1 once the count ends.
     */
    private int mAdsTime = 3;
    /**
     * Ticks before the skip button may show, from "min_close" with default 0.
     */
    private int mAdsMinTime = 0;

    private TextView mTextView = null;
    private Button mSkipButton = null;

    /**
     * Message 1 is one countdown tick; it is sent, delayed and removed by what = 1 throughout, so
     * every site must change together.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    refreshTime("auto", isAutoClose);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Tick length in milliseconds, from "cd_interval".
     */
    private int mCDInterval = 1000;
    /**
     * 0 lets the countdown finish the page at its end; 1 and 2 only hide the label then, leaving
     * closing to skip or back.
     */
    private int isAutoClose = 0;
    /**
     * 0 no countdown, 1 countdown running, 2 click_delay set and waiting for the first onStart, 3
     * ticks run only while started.
     */
    private int delayCloseState = 0;

    /**
     * Lowers the minimum time, reveals the label and, once the minimum is over, the skip button,
     * then either shows the new count and queues the next tick or, if mAdsTime was already 0,
     * hides the label and finishes when autoClose is 0. Example: max_close 3 and cd_interval 1000
     * show 2s, 1s, 0s, then finish about four seconds after start.
     */
    private void refreshTime(String action, int autoClose) {

        if (mAdsMinTime > 0) {
            mAdsMinTime --;
        }

        if (mTextView != null) {
            mTextView.setVisibility(View.VISIBLE);
        }

        if ((mAdsMinTime <= 0) && (mSkipButton != null)) {
            mSkipButton.setVisibility(View.VISIBLE);
        }

        if (mAdsTime > 0) {
            -- mAdsTime;
            if (mTextView != null) {
                mTextView.setText(String.valueOf(mAdsTime) + "s");
            }
            mHandler.sendEmptyMessageDelayed(1, mCDInterval);
        } else {
            // Going below zero sends any later tick down this branch again instead of counting.
            -- mAdsTime;
            mTextView.setVisibility(View.INVISIBLE);
            if (autoClose == 0) {
                EasyTracker.getInstance().sendEvent("native_admob", "native_service_" + action, MyFiles.mLocale, 1L);
                Loading.this.finish();
            }
        }
    }

    /**
     * Close transition of the theme's window animation style, replayed in finish().
     */
    protected int activityCloseEnterAnimation;
    protected int activityCloseExitAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The current orientation is locked; Configuration's values are not screen orientations.
        setRequestedOrientation(getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.loading);

        // Reads the theme's windowAnimationStyle resource, then that style's two close animations;
        // a missing value gives 0.
        TypedArray ta = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        int resId = ta.getResourceId(0, 0);
        ta.recycle();

        ta = getTheme().obtainStyledAttributes(resId, new int[]{android.R.attr.activityCloseEnterAnimation,
                android.R.attr.activityCloseExitAnimation});
        activityCloseEnterAnimation = ta.getResourceId(0, 0);
        activityCloseExitAnimation = ta.getResourceId(1, 0);
        ta.recycle();

        // Defaults: a 3-second countdown, no minimum, 1000 ms interval.
        mAdsTime = Utils.mSharedPreferences.getInt("max_close", 3);
        mAdsMinTime = Utils.mSharedPreferences.getInt("min_close", 0);
        mCDInterval = Utils.mSharedPreferences.getInt("cd_interval", 1000);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String click= bundle.getString("click");

            // Mode 1 zeroes both counters so skip is available at once and no countdown is shown.
            if ("click".equals(click)) {
                isAutoClose = 1;
                mAdsTime = 0;
                mAdsMinTime = 0;
            } else if ("cancel".equals(click)) {
                isAutoClose = 2;
            }
        }

        mTextView = (TextView) findViewById(R.id.ads_cd);
        mTextView.setTextColor(Color.GRAY);
        mTextView.setText(String.valueOf(mAdsTime) + "s");

        if (isAutoClose == 1) {
            mTextView.setVisibility(View.INVISIBLE);
        } else {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(1000);
            mTextView.setAnimation(animation);
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.ads_action);
        // The cast requires the layout's parent to be an AbsoluteLayout, otherwise it throws
        // ClassCastException.
        AbsoluteLayout.LayoutParams params =
                (AbsoluteLayout.LayoutParams)layout.getLayoutParams();
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

        // Places the countdown and skip group 58 dp left of the right screen edge and 35 dp from
        // the top; on a 1080-pixel-wide screen at density 3 that is x = 906, y = 105.
        int width = dm.widthPixels - (int)(58 * dm.density);
        int height = (int)(35 * dm.density);

        params.x = width;
        params.y = height;

        layout.setLayoutParams(params);

        mSkipButton = (Button) findViewById(R.id.ads_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                skipAd();
            }

        });

        // With a minimum time in modes 0 and 2, refreshTime reveals the button after mAdsMinTime
        // ticks.
        if ((isAutoClose == 1) || (mAdsMinTime <= 0)) {
            mSkipButton.setVisibility(View.VISIBLE);
        } else {
            mSkipButton.setVisibility(View.INVISIBLE);
        }

        if (mAdsMinTime <= 0) {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(1000);
            mSkipButton.setAnimation(animation);
        }

        delayCloseState = 0;

        LinearLayout layoutAd = (LinearLayout) findViewById(R.id.root_ads);
        // Reset before the check so a missing ad leaves the click state at 0.
        SecurityService.mNativeClickState = 0;

        // Clearing mNativeLoaded lets a load be shown only once; another Loading opened without a
        // fresh load finishes at once.
        if ((SecurityService.mNativeExpressAdView != null) && (SecurityService.mNativeLoaded == true)) {

            EasyTracker.getInstance().sendEvent("native_admob", "native_service_show", MyFiles.mLocale, 1L);

            SecurityService.mNativeLoaded = false;

            layoutAd.addView(SecurityService.mNativeExpressAdView);

            AnimationSet animationSet = new AnimationSet(true);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(50);
            animationSet.addAnimation(alphaAnimation);
            // Each child fades in while sliding down from one own height above its place over 50
            // ms, started with half-duration staggering.
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            translateAnimation.setDuration(50);
            animationSet.addAnimation(translateAnimation);
            LayoutAnimationController animationController = new LayoutAnimationController(animationSet, 0.5f);
            layoutAd.setLayoutAnimation(animationController);

            // Click state 2 in mode 1, otherwise 1; onDestroy sets it back to 0.
            SecurityService.mNativeClickState = (isAutoClose == 1 ? 2 : 1);

            if (isAutoClose != 1) {
                // With click_delay 1 the countdown still starts here, but state 2 lets onStart
                // switch it to pausing while hidden.
                if (Utils.mSharedPreferences.getInt("click_delay", 0) == 1) {
                    delayCloseState = 2;
                } else {
                    delayCloseState = 1;
                }
                mHandler.sendEmptyMessageDelayed(1, mCDInterval);
            }

        } else {
            finish();
        }

    }

    @Override
    protected void onStart() {

        // The first onStart after onCreate only moves state 2 to 3; each later restart resumes the
        // countdown 500 ms after returning, since onStop removed pending ticks.
        if (delayCloseState == 2) {
            delayCloseState = 3;
        } else if (delayCloseState == 3) {
            mHandler.sendEmptyMessageDelayed(1, 500);
        }

        super.onStart();
    }

    @Override
    protected void onStop() {

        // In state 3 the countdown freezes while the page is not visible; in states 0 and 1 ticks
        // keep running in the background.
        if (delayCloseState == 3) {
            mHandler.removeMessages(1);
        }

        super.onStop();
    }

    /**
     * Cancels pending ticks and forces the countdown's end branch with autoClose 0, so it finishes
     * the page in every mode and logs a "native_service_skip" event.
     */
    private void skipAd() {

        mAdsTime = 0;
        mHandler.removeMessages(1);

        mSkipButton.setVisibility(View.INVISIBLE);
        mTextView.setVisibility(View.INVISIBLE);

        refreshTime("skip", 0);
    }

    @Override
    protected void onPause() {
        // Forwards the pause and resume lifecycle to the shared ad view.
        if (SecurityService.mNativeExpressAdView != null) {
            SecurityService.mNativeExpressAdView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (SecurityService.mNativeExpressAdView != null) {
            SecurityService.mNativeExpressAdView.resume();
        }

        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in every mode; it closes the page only in mode 1, or in mode 2 once the
        // minimum time is over, and does nothing in mode 0.
        boolean ret = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if ((isAutoClose == 1) || ((isAutoClose == 2) && (mAdsMinTime <= 0))) {
                    skipAd();
                }
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }

    @Override
    protected void onDestroy() {
        // Clearing and nulling the handler keeps queued ticks from running on the destroyed
        // activity.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // Destroys and clears the shared ad so the next show needs a new load, which the reload
        // request below asks SecurityService to make.
        if (SecurityService.mNativeExpressAdView != null) {
            SecurityService.mNativeExpressAdView.destroy();
            SecurityService.mNativeExpressAdView = null;
        }

        SecurityService.mNativeClickState = 0;

        // A failure to start the service is only logged as an analytics event.
        try {
            Intent intent = new Intent(this, SecurityService.class);
            intent.putExtra("ads", "reload");
            startService(intent);
        } catch (Exception e) {
            EasyTracker.getInstance().sendEvent("native_admob", "native_service_destroy_reload_exception", MyFiles.mLocale, 1L);
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Replaces the system close transition with the theme's close animations read in onCreate;
        // overridePendingTransition must follow super.finish() to apply.
        super.finish();

        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }

}
