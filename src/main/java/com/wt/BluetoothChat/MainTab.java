package com.wt.BluetoothChat;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The launcher: three tabs, devices (MySecList), scenes (Scene) and reservations (MyReservation),
 * at the positions that their onFling handlers name.
 */
public class MainTab extends TabActivity {
	public static TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabHost = getTabHost();
		addTab(tabHost, "devices", R.string.maintab_tab1, new Intent(this, MySecList.class));
		addTab(tabHost, "scenes", R.string.maintab_tab2, new Intent(this, Scene.class));
		addTab(tabHost, "reservations", R.string.maintab_tab3, new Intent(this, MyReservation.class));
	}

	static void addTab(TabHost host, String tag, int label, Intent content) {
		host.addTab(host.newTabSpec(tag)
				.setIndicator(host.getContext().getString(label))
				.setContent(content));
	}
}
