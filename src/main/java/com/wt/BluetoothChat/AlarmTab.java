package com.wt.BluetoothChat;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * A device's timers: the alarm list (SetTime), the simple alarm (SimpleAlarm) and the countdown
 * (Countdown), each started with the "deviceid" this screen was given. MySecList sends every alarm
 * still marked changed when it closes.
 */
public class AlarmTab extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int deviceid = getIntent().getIntExtra("deviceid", 0);
		TabHost host = getTabHost();
		MainTab.addTab(host, "settime", R.string.alarmtab_tab1,
				new Intent(this, SetTime.class).putExtra("deviceid", deviceid));
		MainTab.addTab(host, "simplealarm", R.string.alarmtab_tab2,
				new Intent(this, SimpleAlarm.class).putExtra("deviceid", deviceid));
		MainTab.addTab(host, "countdown", R.string.alarmtab_tab3,
				new Intent(this, Countdown.class).putExtra("deviceid", deviceid));
	}
}
