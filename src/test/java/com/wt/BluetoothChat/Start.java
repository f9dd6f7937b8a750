/*
 * Starts the app on Robolectric and prints what each screen shows, instead of asserting. MainTab
 * is built first. Then each of its three tab specs is selected, and the activity named by the
 * spec's content intent is built with that intent. The first tab is the switch list: the Phone
 * helper answers its device picker and waits for the init toast before the other tabs are built.
 * Afterwards the switch rows, with their on/off state, and the names in both grids are printed.
 */
package com.wt.BluetoothChat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wt.stub.SmsInbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on Robolectric as the phone does (README: the start command): MainTab launches,
 * each tab's activity is started from its tab spec, as the phone's tab host would, the switch box
 * (stubs/) is picked in the device picker, and what each screen shows is printed. Named so that
 * the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void phone() throws Exception {
		Phone phone = new Phone();
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		// Reads the tab host from the static MainTab.tabHost that setup filled.
		TabHost host = MainTab.tabHost;
		Activity[] tabs = new Activity[3];
		for (int i = 0; i < 3; i++) {
			host.setCurrentTab(i);
			TabHost.TabSpec spec = shadowOf(host).getCurrentTabSpec();
			Intent content = shadowOf(spec).getContentAsIntent();
			System.out.println("tab " + i + ": " + shadowOf(spec).getIndicatorLabel() + " ("
					+ content.getComponent().getShortClassName() + ")");
			// Builds the activity class named in the spec's intent; asSubclass fails fast if that
			// class is not an Activity.
			tabs[i] = Robolectric.buildActivity(Class.forName(content.getComponent().getClassName())
					.asSubclass(Activity.class), content).setup().get();
			if (i == 0) {
				// Gives the Phone the list activity so that pick can answer the picker with the
				// box device.
				phone.list = (MySecList) tabs[0];
				System.out.println("device picker: " + phone.boxDevice.getName() + " "
						+ phone.boxDevice.getAddress());
				phone.pick(shadowOf(phone.list).getNextStartedActivityForResult());
				// Waits for the init-success toast so the link is up before the other tabs start.
				phone.waitForToast(R.string.seclist_initsuccess);
			}
		}
		host.setCurrentTab(0);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		// Each row is built from the adapter, and the toggle's checked state is printed as on or
		// off.
		ListView devices = (ListView) tabs[0].findViewById(R.id.main_switchs);
		System.out.println(main.getString(R.string.maintab_tab1) + ":");
		for (int i = 0; i < devices.getAdapter().getCount(); i++) {
			View row = devices.getAdapter().getView(i, null, devices);
			System.out.println("  " + text(row, R.id.title) + " [" + text(row, R.id.info) + "] "
					+ (((ToggleButton) row.findViewById(R.id.toggle_Button)).isChecked() ? "on" : "off"));
		}
		printGrid(main.getString(R.string.maintab_tab2), tabs[1]);
		printGrid(main.getString(R.string.maintab_tab3), tabs[2]);
		phone.close();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Prints the tab label followed by every cell name of that tab's grid on one line.
	 */
	private static void printGrid(String label, Activity tab) {
		GridView grid = (GridView) tab.findViewById(R.id.scene_main_gridview);
		Adapter cells = grid.getAdapter();
		StringBuilder names = new StringBuilder(label + ":");
		for (int i = 0; i < cells.getCount(); i++)
			names.append("  ").append(text(cells.getView(i, null, grid), R.id.ItemText));
		System.out.println(names);
	}
}
