/*
 * Robolectric tests of the Loading ad screen and the SecurityService that loads its ad. Each test
 * starts from cleared preferences and cleared static ad fields. It may load an ad through
 * runService, then opens Loading with an optional "click" extra. It then advances the paused main
 * looper with idle to check when the screen finishes. Countdown timing is set through the int
 * preferences "max_close", "min_close" and "cd_interval", written by setInts.
 */
package com.obvilor.myfiles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.obvilor.myfiles.service.SecurityService;
import com.obvilor.myfiles.utils.Utils;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

	private Context context;

	@Before
	public void setUp() {
		// Otherwise each animation frame moves the clock, and Loading's fade-ins would run the
		// countdown out during setup.
		ShadowChoreographer.setPaused(true);
		context = RuntimeEnvironment.getApplication();
		// The shared preferences are cleared, so countdown values written by one test never reach
		// the next.
		Utils.mSharedPreferences = context.getSharedPreferences(Utils.SHARED_NAME, 0);
		Utils.mSharedPreferences.edit().clear().commit();
		// These SecurityService fields are static and outlive each test, so they are reset by
		// hand.
		SecurityService.mNativeExpressAdView = null;
		SecurityService.mNativeLoaded = false;
		SecurityService.mNativeClickState = 0;
	}

	private SecurityService runService(Intent intent) {
		// Runs onCreate and onStartCommand with flags 0 and start id 1, then idle(0) runs whatever
		// the service posted to the main looper.
		SecurityService service = Robolectric.buildService(SecurityService.class, intent).create().startCommand(0, 1).get();
		idle(0);
		return service;
	}

	private SecurityService loadAd() {
		return runService(new Intent(context, SecurityService.class));
	}

	private Loading open(String click) {
		Intent intent = new Intent(context, Loading.class);
		if (click != null) {
			intent.putExtra("click", click);
		}
		return Robolectric.buildActivity(Loading.class, intent).setup().get();
	}

	/** idleFor moves the clock before running tasks, so steps keep each posted tick on time. */
	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idle();
		// Steps of 10 ms, so a count that is not a multiple of 10 rounds up: idle(250) runs 25
		// steps, idle(60) runs 6.
		for (long t = 0; t < millis; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private void setInts(String... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			Utils.mSharedPreferences.edit().putInt(keyValues[i], Integer.parseInt(keyValues[i + 1])).commit();
		}
	}

	private void back(Loading loading) {
		assertTrue(loading.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void loadedAdCountsDownAndClosesByItself() {
		// Two intervals of 100 ms: the screen is expected to stay open at 250 ms and to have
		// finished by 350 ms.
		setInts("max_close", "2", "cd_interval", "100");
		loadAd();
		Loading loading = open(null);
		assertFalse(loading.isFinishing());
		assertEquals(1, SecurityService.mNativeClickState);
		idle(250);
		assertFalse(loading.isFinishing());
		idle(100);
		assertTrue(loading.isFinishing());
	}

	@Test
	public void skipClosesAtOnce() {
		loadAd();
		Loading loading = open(null);
		View area = loading.findViewById(R.id.ads_action);
		// A measure spec of 0 is UNSPECIFIED, so the view takes its natural width.
		area.measure(0, 0); // the skip area fits whole between its place and the right edge
		assertTrue(((AbsoluteLayout.LayoutParams) area.getLayoutParams()).x + area.getMeasuredWidth()
				<= Resources.getSystem().getDisplayMetrics().widthPixels);
		loading.findViewById(R.id.ads_skip).performClick();
		assertTrue(loading.isFinishing());
	}

	@Test
	public void backClosesAfterClickAtOnce() {
		loadAd();
		Loading loading = open("click");
		assertEquals(2, SecurityService.mNativeClickState);
		back(loading);
		assertTrue(loading.isFinishing());
	}

	@Test
	public void backInCancelModeWaitsForMinTime() {
		// In "cancel" mode the first back is ignored, and a back after 200 ms, min_close times
		// cd_interval, closes the screen.
		setInts("max_close", "5", "min_close", "2", "cd_interval", "100");
		loadAd();
		Loading loading = open("cancel");
		back(loading);
		assertFalse(loading.isFinishing());
		idle(200);
		back(loading);
		assertTrue(loading.isFinishing());
	}

	@Test
	public void withoutAdFinishesAtOnce() {
		// No ad was loaded, because setUp cleared mNativeLoaded.
		assertTrue(open(null).isFinishing());
	}

	@Test
	public void destroyAsksServiceForNewAd() {
		loadAd();
		// Destroying the screen is expected to drop the static ad and start the service with "ads"
		// set to "reload".
		Robolectric.buildActivity(Loading.class, new Intent(context, Loading.class)).setup().destroy();
		assertNull(SecurityService.mNativeExpressAdView);
		assertFalse(SecurityService.mNativeLoaded);

		Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("reload", reload.getStringExtra("ads"));
		runService(reload);
		assertTrue(SecurityService.mNativeLoaded);
		assertNotNull(SecurityService.mNativeExpressAdView);
	}

	@Test
	public void remoteActionsChangeCountdown() {
		HashMap<String, String> actions = new HashMap<String, String>();
		actions.put("max_close", "1");
		actions.put("cd_interval", "50");
		actions.put("label", "new");
		HashMap<String, HashMap<String, String>> infos = new HashMap<String, HashMap<String, String>>();
		infos.put("x", actions);
		// The map's inner values are expected to be stored in preferences. The new countdown of 1
		// × 50 ms leaves the screen open at 60 ms and finished by 110 ms.
		loadAd().callbackActions(infos);
		assertEquals("new", Utils.mSharedPreferences.getString("label", null));

		Loading loading = open(null);
		idle(60);
		assertFalse(loading.isFinishing());
		idle(50);
		assertTrue(loading.isFinishing());
	}
}
