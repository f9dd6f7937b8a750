/*
 * Edits one stored alarm, loaded from TimeDBHelper by the "id" extra and shown as four rows: time,
 * on/off action, weekdays and date. Tapping a row opens a time or date picker, toggles the action,
 * or starts setWeekDay for a result; long-pressing the date row offers to clear it. Every edit
 * changes the shared myAlarm object and that row's map in mData, then posts message 1 to mHandler
 * to redraw. Changes reach the database only through the OK button, which returns mode 1. The
 * delete menu item removes the record and returns mode 0.
 */
package com.wt.BluetoothChat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmSetting extends Activity {

	/**
	 * Row maps behind the adapter, indexed 0 time, 1 action, 2 weekdays, 3 date; handlers address
	 * rows by these fixed positions.
	 */
	private List<Map<String, Object>> mData;
	SimpleAdapter adapter;

	private TimeDBHelper alarm_db;

	/**
	 * Working copy of the alarm. getData sets it, every edit changes it, and OK saves it.
	 */
	private MyAlarm myAlarm;

	/**
	 * Database id of the alarm being edited, taken from the launching intent's extras.
	 */
	int id = 0;
	int row = 0;
	private ListView listview;
	/**
	 * The launching intent, reused as the result intent so the caller gets the id and mode back.
	 */
	Intent mIntent;

	/**
	 * Request code for setWeekDay; REQUEST_SET_NAME is accepted in onActivityResult but does
	 * nothing there.
	 */
	private static final int REQUEST_SET_WEEK = 2;
	private static final int REQUEST_SET_NAME = 4;
	/**
	 * Options-menu item id for deleting the alarm.
	 */
	private static final int DEL_ALARM = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.times_setting);

		// Must be created before getData runs, because getData reads myAlarm from it.
		alarm_db = new TimeDBHelper(this);

		mIntent = getIntent();
		// Assumes the activity was started with extras; a missing bundle fails here.
		Bundle bundle = mIntent.getExtras();
		id = bundle.getInt("id");
		row = bundle.getInt("row");

		mData = getData(id);
		listview = (ListView) findViewById(R.id.weeks);

		adapter = new SimpleAdapter(this, mData, R.layout.alarm_setting,
				new String[] { "itemname", "iteminfo", "itemimg" }, new int[] {
						R.id.alarmSeting_top, R.id.alarmSeting_bottom,
						R.id.alarmSeting_img });

		listview.setAdapter(adapter);
		listview.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Only the date row reacts to a long press.
				switch (position) {

				case 3:
					DeleteDialog();
					break;

				}
				return false;
			}
		});
		listview.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				Calendar c = Calendar.getInstance();

				switch (position) {

				case 0:
					// The current time only seeds the picker. Managed dialogs are built once per
					// id by onCreateDialog, so later openings reuse the first dialog.
					hour = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
					showDialog(ID_TIMEPICKER);
					break;

				case 1:
					String actionString;
					// The action is a 0/1 flag: 0 shows the off label and 1 the on label, and a
					// tap flips it.
					if (myAlarm.action == 0) {
						myAlarm.action = 1;
						actionString = getResources().getText(R.string.scene_device_item_on).toString();
					} else {
						myAlarm.action = 0;
						actionString = getResources().getText(R.string.scene_device_item_off).toString();
					}
					// The row map is taken out and put back at the same index, so the row order
					// stays fixed.
					Map<String, Object> map = mData.get(position);
					mData.remove(position);

					map.put("iteminfo", actionString);

					mData.add(position, map);
					// The redraw goes through mHandler, which sets the adapter again.
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
					break;

				case 2:

					Intent intent = new Intent(AlarmSetting.this,
							setWeekDay.class);
					Bundle bundle = new Bundle();

					// The current bitmask is passed so setWeekDay can show it; the new mask
					// arrives in onActivityResult.
					bundle.putInt("weekday", myAlarm.weekday);
					intent.putExtras(bundle);

					startActivityForResult(intent, REQUEST_SET_WEEK);

					break;
				case 3:
					year = c.get(Calendar.YEAR);
					mon = c.get(Calendar.MONTH);

					day = c.get(Calendar.DAY_OF_MONTH);
					showDialog(ID_DATEPICKER);
					break;

				}
			}
		});

		Button btnok = (Button) findViewById(R.id.weekok);
		Button btncancel = (Button) findViewById(R.id.weekcancel);

		btnok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Mode 1 tells the caller the alarm was updated; the delete path uses mode 0.
				bundle.putInt("mode", 1);
				bundle.putInt("id", id);
				mIntent.putExtras(bundle);

				// Marks the record as changed, then writes the whole working copy to the database.
				myAlarm.changed = 1;
				alarm_db.update(id, myAlarm);

				setResult(Activity.RESULT_OK, mIntent);
				finish();
			}
		});
		btncancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED, mIntent);
				finish();
			}
		});

	}

	private void DeleteDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.alarmsetting_deletedate)
				.setMessage(R.string.alarmsetting_ask)
				.setPositiveButton(R.string.scene_device_list_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Clearing sets date to 0; with a zero day field the date row
								// shows nothing, which matches the empty text set here.
								int position = 3;
								String actionString = "";
								Map<String, Object> map = mData.get(position);

								mData.remove(position);
								myAlarm.date = 0;

								map.put("iteminfo", actionString);

								mData.add(position, map);
								Message msg = new Message();
								msg.what = 1;
								mHandler.sendMessage(msg);

							}
						})
				.setNegativeButton(R.string.scene_device_list_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();

	}

	/**
	 * Seeds for the date picker, with the month 0-based as Calendar and DatePicker use it.
	 */
	private int year;
	private int mon;
	private int day;

	private static final int ID_DATEPICKER = 1;

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Packs the date as year*65536 + month*256 + day, with a 0-based month, so the month
			// reads back as (date/256)%256 and the day as date%256.
			myAlarm.date = year * 0x10000 + monthOfYear * 256 + dayOfMonth;

			int position = 3;
			Map<String, Object> map = mData.get(position);
			mData.remove(position);
			String text;
			int tmon = (myAlarm.date / 256) % 256;
			int tday = myAlarm.date % 256;
			// A zero day field, as left by clearing, shows a blank date; otherwise the month is
			// shown 1-based as MM-DD.
			if (tday == 0 || tmon < 0) {
				text = "";
			} else {
				text = String.format("%02d-%02d", tmon + 1, tday);
			}
			map.put("iteminfo", text);

			mData.add(position, map);
			Message msg = new Message();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
	};

	private int hour;
	private int minute;

	private static final int ID_TIMEPICKER = 0;

	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// Packs the time as hour*256 + minute. For example, 07:30 gives 7*256+30 = 1822, which
			// decodes back to 7 and 30 below.
			myAlarm.time = hourOfDay * 256 + minute;
			int position = 0;
			Map<String, Object> map = mData.get(position);
			mData.remove(position);
			int thour, tmin;
			thour = (myAlarm.time / 256) % 256;
			tmin = myAlarm.time % 256;
			String text = String.format("%02d:%02d", thour, tmin);
			map.put("iteminfo", text);

			mData.add(position, map);
			Message msg = new Message();
			msg.what = 1;
			mHandler.sendMessage(msg);

		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch (id) {
		case ID_TIMEPICKER:
			ret = new TimePickerDialog(this, timeSetListener, hour, minute,
					true);
			break;
		case ID_DATEPICKER:
			ret = new DatePickerDialog(this, dateSetListener, year, mon, day);
			break;
		}
		return ret;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SET_WEEK:

			// A cancelled result leaves myAlarm and the weekday row unchanged.
			if (resultCode == Activity.RESULT_OK) {
				Bundle bl = data.getExtras();
				int weekday = bl.getInt("weekday");
				myAlarm.weekday = weekday;
				int position = 2;

				Map<String, Object> map = mData.get(position);
				mData.remove(position);
				String weekNum = "";

				// Bit 0 is Sunday and bit 6 is Saturday. Names are joined without separators in
				// that order, so mask 65 (1+64) gives the Sunday label followed by the Saturday
				// label.
				if ((weekday & 1) > 0) {
					weekNum += getResources().getText(R.string.alarmsetting_sun).toString();
				}
				if ((weekday & 2) > 0) {

					weekNum += getResources().getText(R.string.alarmsetting_mon).toString();

				}
				if ((weekday & 4) > 0) {

					weekNum += getResources().getText(R.string.alarmsetting_tues).toString();

				}
				if ((weekday & 8) > 0) {

					weekNum += getResources().getText(R.string.alarmsetting_wed).toString();

				}
				if ((weekday & 16) > 0) {

					weekNum += getResources().getText(R.string.alarmsetting_thur).toString();
				}
				if ((weekday & 32) > 0) {

					weekNum += getResources().getText(R.string.alarmsetting_fri).toString();
				}
				if ((weekday & 64) > 0) {
					weekNum += getResources().getText(R.string.alarmsetting_sat).toString();
				}
				map.put("iteminfo", weekNum);
				mData.add(position, map);
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);

			}

			break;
		case REQUEST_SET_NAME:
			break;
		}
	}

	private final Handler mHandler = new Handler() {
		// Setting the adapter again and invalidating the views makes the list redraw the edited
		// maps.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:

				listview.setAdapter(adapter);
				listview.invalidateViews();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Loads myAlarm as a side effect, then builds the four rows from it; the listeners rely on
	 * myAlarm being set here first.
	 */
	private List<Map<String, Object>> getData(int id) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		myAlarm = alarm_db.getValue(id);
		String[] item = {

				getResources().getText(R.string.alarmsetting_time).toString(),
				getResources().getText(R.string.alarmsetting_action).toString(),
				getResources().getText(R.string.alarmsetting_week).toString(),
				getResources().getText(R.string.alarmsetting_date).toString(),
		};

		// The row count and order match item[] and the fixed positions used by the click handlers.
		for (int i = 0; i < 4; i++) {

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("itemname", item[i]);

			String text;

			if (i == 0) {

				int thour, tmin;
				thour = (myAlarm.time / 256) % 256;
				tmin = myAlarm.time % 256;
				text = String.format("%02d:%02d", thour, tmin);

				map.put("iteminfo", text);
			} else if (i == 1) {
				int action = myAlarm.action;
				if (action == 0) {
					text = getResources().getText(R.string.scene_device_item_off).toString();
				} else {
					text = getResources().getText(R.string.scene_device_item_on).toString();
				}

				map.put("iteminfo", text);
			} else if (i == 2) {

				int weekday = myAlarm.weekday;
				String weekNum = "";

				if ((weekday & 1) > 0) {
					weekNum += getResources().getText(R.string.alarmsetting_sun).toString();
				}
				if ((weekday & 2) > 0) {

					weekNum += getResources().getText(R.string.alarmsetting_mon).toString();

				}
				if ((weekday & 4) > 0) {

					weekNum += getResources().getText(R.string.alarmsetting_tues).toString();

				}
				if ((weekday & 8) > 0) {

					weekNum += getResources().getText(R.string.alarmsetting_wed).toString();

				}
				if ((weekday & 16) > 0) {

					weekNum += getResources().getText(R.string.alarmsetting_thur).toString();
				}
				if ((weekday & 32) > 0) {

					weekNum += getResources().getText(R.string.alarmsetting_fri).toString();
				}
				if ((weekday & 64) > 0) {
					weekNum += getResources().getText(R.string.alarmsetting_sat).toString();
				}
				map.put("iteminfo", weekNum);

			} else if (i == 3) {

				int tmon = (myAlarm.date / 256) % 256;
				int tday = myAlarm.date % 256;
				if (tday == 0 || tmon < 0) {
					text = "";
				} else {
					text = String.format("%02d-%02d", tmon + 1, tday);
				}

				map.put("iteminfo", text);

			}
			// Every row shows the same arrow icon.
			map.put("itemimg", R.drawable.arrow_down_float);

			list.add(map);
		}

		return list;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The only menu entry, with id DEL_ALARM.
		menu.add(Menu.NONE, DEL_ALARM, Menu.NONE, getResources().getText(R.string.alarmsetting_delete).toString());

		return true;
	}

	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isMark = true;
		switch (item.getItemId()) {

		case DEL_ALARM:

			// Deletes the record and notifies MySecList with the id, then returns mode 0 so the
			// caller drops the alarm.
			alarm_db.delete(id);
			MySecList.sendDeleAlarmItem(id);
			Bundle bundle = new Bundle();
			bundle.putInt("id", id);
			bundle.putInt("mode", 0);
			mIntent.putExtras(bundle);
			setResult(Activity.RESULT_OK, mIntent);
			finish();

			break;

		default:
			// Returning false leaves items with other ids to normal menu processing.
			isMark = false;
		}

		return isMark;

	}

}
