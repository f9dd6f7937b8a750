/*
 * Screen that creates one alarm for the device passed in the "deviceid" extra, at a time taken
 * from a 24-hour TimePicker and with an on or off action taken from a radio button. The picker's
 * hour and minute are copied into lochour and locminute at start-up and updated by its change
 * listener, and the OK handler packs them into the stored alarm. OK stores the alarm with status 1
 * through TimeDBHelper.addnew and finishes with RESULT_OK; Cancel finishes with RESULT_CANCELED.
 * Nothing here sends the alarm to the device.
 */
package com.wt.BluetoothChat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

public class SimpleAlarm extends Activity {

	private TimePicker timePicker;

	/**
	 * Kept in step with the picker; set from its current value in onCreate so OK works even if the
	 * time is never changed.
	 */
	private long lochour = 0;
	private long locminute = 0;

	int deviceid;
	Intent mIntent;

	private TimeDBHelper alarm_db;
	private dbHelper db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.simple_alarm);

		alarm_db = new TimeDBHelper(this);
		db = new dbHelper(this);

		mIntent = getIntent();
		// Like SetTime, this requires a "deviceid" extra; with no extras getExtras() returns null
		// and onCreate throws.
		deviceid = mIntent.getExtras().getInt("deviceid");

		final RadioButton smp_on = (RadioButton) findViewById(R.id.smp_radio0);

		TextView mytextView = (TextView) findViewById(R.id.smp_textView1);
		String text = "";

		if (deviceid != 0) {
			String tipString = getResources().getText(R.string.countdown_tipnor1).toString();
			text = tipString + db.getValue(MySecList.locgroupcode, deviceid).name
					+ "  ID:" + db.getValue(MySecList.locgroupcode, deviceid).id;
		} else {
			text = getResources().getText(R.string.countdown_tipmain1).toString();
		}

		mytextView.setText(text);

		Button btn_ok = (Button) findViewById(R.id.simplealarmok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyAlarm alarm = new MyAlarm();
				alarm.deviceid = deviceid;
				// Packs hour into the high byte and minute into the low byte, the layout SetTime
				// decodes: 7:30 becomes 7 * 256 + 30 = 1822.
				alarm.time = (int) (lochour * 256 + locminute);

				if (smp_on.isChecked()) {
					alarm.action = 1;
				} else {
					alarm.action = 0;
				}

				// Status 1 makes the alarm show as enabled, with its checkbox checked, in
				// SetTime's list.
				alarm.status = 1;
				int id = alarm_db.addnew(alarm);
				// An id of 80 or more means the store is full; a toast is shown, and the activity
				// still finishes with RESULT_OK.
				if (id >= 80) {
					Toast.makeText(SimpleAlarm.this,
							getResources().getText(R.string.countdown_full).toString(),
							Toast.LENGTH_SHORT).show();
				}

				setResult(Activity.RESULT_OK, mIntent);
				finish();
			}
		});

		Button btn_cancel = (Button) findViewById(R.id.simplealarmcancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED, mIntent);
				finish();
			}
		});

		timePicker = (TimePicker) findViewById(R.id.timePicker1);
		// 24-hour view makes getCurrentHour and the listener's hourOfDay range from 0 to 23,
		// matching the byte packing above.
		timePicker.setIs24HourView(true);

		lochour = timePicker.getCurrentHour();
		locminute = timePicker.getCurrentMinute();

		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

				lochour = hourOfDay;
				locminute = minute;
			}
		});
	}

}
