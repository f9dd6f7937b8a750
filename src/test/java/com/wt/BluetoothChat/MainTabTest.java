/*
 * Builds MainTab under Robolectric, starts each of its three tab activities from the intent in
 * that tab's spec, and checks that horizontal flings on each tab's main view move the static tab
 * host to a neighbouring tab, wrapping at the ends. A second test checks that AlarmTab passes its
 * deviceid extra into each of its three tab intents. startTab reads MainTab.tabHost, so a MainTab
 * must be built before it is called.
 */
package com.wt.BluetoothChat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

	/** Starts each tab's activity from its spec, as the phone's tab host does. */
	static Activity startTab(int index, String label, Class<?> screen) {
		// Static host set up by the built MainTab; setting the current tab first makes
		// getCurrentTabSpec return the spec at index.
		TabHost host = MainTab.tabHost;
		host.setCurrentTab(index);
		TabHost.TabSpec spec = shadowOf(host).getCurrentTabSpec();
		assertEquals(label, shadowOf(spec).getIndicatorLabel());
		Intent intent = shadowOf(spec).getContentAsIntent();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Building from the spec's own intent keeps its component and extras, so the screen starts
		// as the tab host would start it.
		return (Activity) Robolectric.buildActivity(screen.asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** A horizontal swipe of 200 px in 100 ms across the view. */
	static void fling(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Five events share downTime t: one down, then four moves 25 ms apart, each covering a
		// quarter of the distance (300 to 100 gives x = 250, 200, 150, 100), then an up at t + 100
		// on toX.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 25 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4, 100, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void startShowsThreeTabsAndEachFlingMovesToItsTab() {
		// Creating a Phone resets MySecList's statics and pairs the box with Bluetooth on, before
		// any tab activity starts.
		Phone phone = new Phone();
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		Activity devices = startTab(0, main.getString(R.string.maintab_tab1), MySecList.class);
		phone.list = (MySecList) devices;
		Activity scenes = startTab(1, main.getString(R.string.maintab_tab2), Scene.class);
		Activity reservations = startTab(2, main.getString(R.string.maintab_tab3),
				MyReservation.class);

		View switches = devices.findViewById(R.id.main_switchs);
		// The target follows the tab the view belongs to, not the host's current tab: a leftward
		// swipe on tab 0 expects (0 − 1) mod 3 = 2, and a rightward one expects 0 + 1 = 1.
		fling(switches, 300, 100);
		assertEquals(2, MainTab.tabHost.getCurrentTab());
		fling(switches, 100, 300);
		assertEquals(1, MainTab.tabHost.getCurrentTab());

		View sceneGrid = scenes.findViewById(R.id.scene_main_gridview);
		fling(sceneGrid, 300, 100);
		assertEquals(0, MainTab.tabHost.getCurrentTab());
		fling(sceneGrid, 100, 300);
		assertEquals(2, MainTab.tabHost.getCurrentTab());

		View reservationGrid = reservations.findViewById(R.id.scene_main_gridview);
		fling(reservationGrid, 300, 100);
		assertEquals(1, MainTab.tabHost.getCurrentTab());
		fling(reservationGrid, 100, 300);
		assertEquals(0, MainTab.tabHost.getCurrentTab());
		// A slow drag is no fling.
		long t = SystemClock.uptimeMillis();
		// Down and up 5000 ms apart with no moves between them; the host must stay on tab 0, where
		// the last fling left it.
		reservationGrid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		reservationGrid.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(0, MainTab.tabHost.getCurrentTab());
	}

	@Test
	public void alarmTabGivesEachOfItsTabsTheDeviceId() {
		Intent intent = new Intent().putExtra("deviceid", 7);
		AlarmTab alarms = Robolectric.buildActivity(AlarmTab.class, intent).setup().get();
		TabHost host = alarms.getTabHost();
		String[] tags = { "settime", "simplealarm", "countdown" };
		Class<?>[] screens = { SetTime.class, SimpleAlarm.class, Countdown.class };
		int[] labels = { R.string.alarmtab_tab1, R.string.alarmtab_tab2, R.string.alarmtab_tab3 };
		for (int i = 0; i < 3; i++) {
			host.setCurrentTab(i);
			TabHost.TabSpec spec = shadowOf(host).getCurrentTabSpec();
			assertEquals(tags[i], spec.getTag());
			assertEquals(alarms.getString(labels[i]), shadowOf(spec).getIndicatorLabel());
			Intent content = shadowOf(spec).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
			// getIntExtra falls back to 0 here, so a tab intent without the extra fails against
			// the 7 given to AlarmTab.
			assertEquals(7, content.getIntExtra("deviceid", 0));
		}
	}
}
