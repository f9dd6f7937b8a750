/*
 * Edits one stored alarm, loaded by the id in the starting intent, through a five-row list:
 * device, time, action, weekdays and date. Tapping a row opens a picker, a dialog, a toggle or the
 * week screen. Each change writes into the shared myAlarm, replaces that row's map in mData, then
 * posts message 1 so the handler rebinds the adapter. OK marks the alarm changed, saves it and
 * returns mode 1; the options menu deletes it and returns mode 0, both with the id. Rows are
 * addressed by fixed positions 0 to 4, so getData's order must match every handler.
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
import android.view.Window;
import android.widget.AdapterView;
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

public class ReserAlarmSetting extends Activity {

	/**
	 * The alarm being edited, loaded in getData and changed in place until OK writes it back;
	 * Cancel leaves the stored copy as it was.
	 */
	private MyAlarm myAlarm;
	private ListView listview;
	/**
	 * Backing list of exactly five row maps with keys itemname, iteminfo and itemimg; handlers
	 * index it directly by row position.
	 */
	private List<Map<String, Object>> mData;
	SimpleAdapter adapter;

	private TimeDBHelper alarm_db;
	private dbHelper db;

	private String scene_device_item_on;
	private String scene_device_item_off;
	private String isr_maindevice;

	private static final int ID_TIMEPICKER = 0;
	/**
	 * Initial values for the time picker, set to the current clock just before the dialog is
	 * shown.
	 */
	private int hour;
	private int minute;

	private static final int ID_DATEPICKER = 1;
	private int year;
	private int mon;
	private int day;
	
	/**
	 * Database key of the alarm being edited, taken from the starting intent's extras.
	 */
	int id = 0;
	int row = 0;
	Intent mIntent;
	
	private final static int DEL_ALARM = Menu.FIRST;
	
	/**
	 * Device choice pending in the device dialog; -1 means nothing is chosen or preselected yet.
	 */
	private int devidinAlarm = 0;

	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker timePicker, int hourIn,
				int minuteIn) {
			// Packs hour into the high byte and minute into the low byte: 14:05 becomes 14*256+5 =
			// 3589, and the lines below decode it back to "14:05".
			myAlarm.time = hourIn * 256 + minuteIn;

			// Removing and re-adding at the same index replaces the row's text while keeping row
			// order.
			Map<String, Object> map = mData.get(1);
			mData.remove(1);

			String info;
			int thour = myAlarm.time / 256%256;
			int tmin = myAlarm.time % 256;

			info = String.format("%02d:%02d", thour, tmin);

			map.put("iteminfo", info);
			mData.add(1, map);

			Message m = new Message();
			m.what = 1;
			// Message 1 makes mHandler rebind the adapter so the list shows the new text.
			mHandler.sendMessage(m); // 将Message对象发送出去

		}
	};

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int yearIn,
				int monthOfYear, int dayIn) {

			// Packs year above bit 16, the zero-based month in the next byte and the day in the
			// low byte; month index 2 with day 9 gives low bits 2*256+9 = 521, shown as "03-09".
			myAlarm.date = yearIn * 65536 + (monthOfYear * 256) + (dayIn);

			Map<String, Object> map = mData.get(4);
			mData.remove(4);

			String info = "";
			int tmon = myAlarm.date / 256%256;
			int tday = myAlarm.date % 256;
			// A day of 0 means no date is set, which is what DeleteDialog stores, so the row stays
			// blank.
			if (tday != 0 && tmon >= 0) {
				info = String.format("%02d-%02d", tmon + 1, tday);
			}
			map.put("iteminfo", info);
			mData.add(4, map);

			Message m = new Message();
			m.what = 1;
			mHandler.sendMessage(m); // 将Message对象发送出去

		}
	};

	/**
	 * Only message 1 does anything: it reattaches the adapter and redraws the rows. All other
	 * codes are ignored.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				listview.setAdapter(adapter);
				listview.invalidateViews();
				break;
			}
			default:
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.times_setting);

		scene_device_item_on = getResources().getText(R.string.scene_device_item_on).toString();
		scene_device_item_off = getResources().getText(R.string.scene_device_item_off).toString();
		isr_maindevice = getResources().getText(R.string.isr_maindevice).toString();

		alarm_db = new TimeDBHelper(this);
		db = new dbHelper(this);

		mIntent = this.getIntent();
		Bundle extras = mIntent.getExtras();

		// The starting intent must carry extras; without them getExtras returns null and this line
		// throws.
		id = extras.getInt("id");
		row = extras.getInt("row");

		// getData also loads myAlarm, so it has to run before any listener below can read or
		// change the alarm.
		mData = getData(id);
		listview = (ListView) findViewById(R.id.weeks);
		adapter = new SimpleAdapter(this, mData, R.layout.alarm_setting,
				new String[] { "itemname", "iteminfo", "itemimg" }, new int[] {R.id.alarmSeting_top, R.id.alarmSeting_bottom, R.id.alarmSeting_img });
		listview.setAdapter(adapter);
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the date row reacts to a long press, offering to clear the date.
				// Returning false lets the normal click handling run as well.
				switch (position) {	
				case 4: // Date
				{
					DeleteDialog();
					break;
				}
				}

				return false;
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String info;
				// Pickers open at the current time and date, not at the stored value.
				Calendar c = Calendar.getInstance();
				switch (position) {
				case 0: { // Device
					showDevice(myAlarm.deviceid);
					break;
				}
				case 1: { // Time
					hour = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
					// showDialog builds the dialog through onCreateDialog only the first time for
					// each id; later calls reuse that dialog.
					showDialog(ID_TIMEPICKER);
					break;
				}
				case 2: { // on/off
					// Toggles between 0 (off) and 1 (on); any nonzero stored value counts as on
					// and switches to 0.
					if (myAlarm.action == 0) {
						myAlarm.action = 1;
						info = scene_device_item_on;					
					} else {
						myAlarm.action = 0;
						info = scene_device_item_off;					
					}
					Map<String, Object> map = mData.get(position);
					mData.remove(position);
					map.put("iteminfo", info);
					mData.add(position, map);

					Message m = new Message();
					m.what = 1;
					mHandler.sendMessage(m); // 将Message对象发送出去
					break;
				}
				case 3: // Week
				{
					// The week screen gets the current bitmask, and its result comes back through
					// onActivityResult under REQUEST_SET_WEEK.
					Intent intent = new Intent(ReserAlarmSetting.this,
							setWeekDay.class);
					Bundle bundle = new Bundle();
					bundle.putInt("weekday", myAlarm.weekday);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_SET_WEEK);
					break;
				}
				case 4: { // Date
					year = c.get(Calendar.YEAR);
					mon = c.get(Calendar.MONTH);
					day = c.get(Calendar.DAY_OF_MONTH);
					showDialog(ID_DATEPICKER);
					break;
				}
				}
			}

		});
		
		Button btnok = (Button) findViewById(R.id.weekok);
		Button btncancel = (Button) findViewById(R.id.weekcancel);

		btnok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("mode", 1);
				bundle.putInt("id", id);
				mIntent.putExtras(bundle);
				// The alarm is marked as changed before it is written back to the database. The
				// caller is returned the intent it started this screen with, carrying mode and id.
				myAlarm.changed = 1;
				// The alarm is written back under the same id it was loaded with.
				alarm_db.update(id, myAlarm);
				ReserAlarmSetting.this.setResult(RESULT_OK, mIntent);
				finish();
			}
		});
		btncancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is saved, so edits held in myAlarm are dropped when the screen closes.
				ReserAlarmSetting.this.setResult(RESULT_CANCELED, mIntent);
				finish();
			}
		});

		
	}

	/**
	 * Builds the choice list with index 0 for the main device (id 0) and index i+1 for group entry
	 * i. Each entry's "id" must be a numeric string, or parseInt throws.
	 */
	private void showDevice(int selecteddevid){
		String info;
		List<Map<String, Object>> listin = db.getAllInGroup(MySecList.locgroupcode);
		String[] deviceNames = new String[listin.size() + 1];
		// It stays -1, meaning nothing is preselected, when the current device is not in the list.
		int selectedIndex = -1;
		// The main device is always offered first, even when the group list is empty.
		deviceNames[0] = "0 " + isr_maindevice;
		for (int i = 0; i < listin.size(); i++) {
			info = (String) listin.get(i).get("id");
			int toid = Integer.parseInt(info);
			deviceNames[i+1]  =info + " " + listin.get(i).get("title");
			if (selecteddevid == toid){
				selectedIndex = i+1;
			}
		}
		// OK without a new pick keeps the preselected device; -1 means nothing is preselected.
		devidinAlarm = (selectedIndex > 0) ? selecteddevid : -1;

		String title = getResources().getText(R.string.maintab_tab1).toString();
		String str_ok = getResources().getText(R.string.reser_ok).toString();
		String str_cancel = getResources().getText(R.string.reser_cancel).toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setPositiveButton(str_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int position) {
				// devidinAlarm holds this dialog's radio choice, or the preselected device.
				if (devidinAlarm < 0) devidinAlarm = 0;
				myAlarm.deviceid = devidinAlarm;

				String info;
				Map<String, Object> map = mData.get(0);
				mData.remove(0);
				// Device 0 has no table entry, so it is labelled with the main-device text instead
				// of being looked up.
				if (devidinAlarm==0) info = 0 + " " + isr_maindevice + " ";
				else info = myAlarm.deviceid + " " + db.getValue(MySecList.locgroupcode,myAlarm.deviceid).name;
				map.put("iteminfo", info);
				mData.add(0, map);

				Message m = new Message();
				m.what = 1;
				mHandler.sendMessage(m); // 将Message对象发送出去
			}
		}).setNegativeButton(str_cancel, null).setSingleChoiceItems(deviceNames, selectedIndex,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				// Maps the radio position back to a device id: 0 is the main device, and any other
				// position is offset by one into listin.
				if (position == 0) {
					devidinAlarm = 0;
				} else {
					String idStr = (String) listin.get(position - 1).get("id");
					devidinAlarm = Integer.parseInt(idStr);
				}
			}
		}).show();

	}

	/**
	 * Asks before clearing the alarm's date; Cancel leaves both the date and the row untouched.
	 */
	private void DeleteDialog() {		
		String delreser_title = getResources().getText(R.string.reser_del).toString();
		String info_delete = getResources().getText(R.string.reser_suredel).toString();
		String str_ok = getResources().getText(R.string.reser_ok).toString();
		String str_cancel = getResources().getText(R.string.reser_cancel).toString();
		new AlertDialog.Builder(this)
		.setTitle(delreser_title)
		.setMessage(info_delete)
		
		.setPositiveButton(str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String info = "";
				// Confirming clears the date value and blanks the text of row 4, the date row.
				Map<String, Object> map = mData.get(4);
				mData.remove(4);
				myAlarm.date = 0;
				map.put("iteminfo", info);
				mData.add(4, map);

				Message m = new Message();
				m.what = 1;
				mHandler.sendMessage(m); // 将Message对象发送出去
			}

		}).setNegativeButton(str_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	// Dialog创建回调
	protected Dialog onCreateDialog(int id) {
		// Unknown ids return null, so no dialog is shown for them.
		Dialog dialog = null;
		switch (id) {
		case ID_TIMEPICKER:// 时间选择Dialog
			dialog = new TimePickerDialog(this, timeSetListener, hour, minute, true); // 第五个参数是是否使用24小时制
			break;
		case ID_DATEPICKER:// 日期选择Dialog
			// Month is zero-based, as Calendar.MONTH returns it and DatePickerDialog expects it.
			dialog = new DatePickerDialog(this, dateSetListener, year, mon, day);
			break;
		}
		return dialog;

	}

	/**
	 * Request code matched in onActivityResult; only the week screen is started for a result here.
	 */
	private static final int REQUEST_SET_WEEK = 2;
	private  static final int REQUEST_SET_NAME = 4;

	/**
	 * A canceled or unmatched result leaves the weekday mask and its row unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		switch (requestCode) {
		case REQUEST_SET_WEEK: {
			if (resultCode == Activity.RESULT_OK) {
				int week = data.getExtras().getInt("weekday");
				myAlarm.weekday = week;
				String info = "";
				Map<String, Object> map = mData.get(3);
				mData.remove(3);

				// Bit 0 is Sunday through bit 6 Saturday; mask 34 (bits 1 and 5) gives the Monday
				// text followed by the Friday text, with no separator between them.
				if ((week & 1) > 0) {
					info +=getResources().getText(R.string.alarmsetting_sun).toString();
				}
				if ((week & 2) > 0) {					
					info +=getResources().getText(R.string.alarmsetting_mon).toString();
				}
				if ((week & 4) > 0) {				
					info +=getResources().getText(R.string.alarmsetting_tues).toString();
				}
				if ((week & 8) > 0) {				
					info +=getResources().getText(R.string.alarmsetting_wed).toString();
				}
				if ((week & 16) > 0) {
					info +=getResources().getText(R.string.alarmsetting_thur).toString();
				}
				if ((week & 32) > 0) {				
					info +=getResources().getText(R.string.alarmsetting_fri).toString();
				}
				if ((week & 64) > 0) {				
					info +=getResources().getText(R.string.alarmsetting_sat).toString();
				}

				map.put("iteminfo", info);
				mData.add(3, map);

				Message m = new Message();
				m.what = 1;
				mHandler.sendMessage(m); // 将Message对象发送出去

			}
			break;
		}

		default:
			break;
		}
	}


	/**
	 * Loads the alarm into myAlarm and builds the five rows in the order the click handlers
	 * expect. Each row pairs a resource label with text decoded from the alarm's packed fields.
	 */
	private List<Map<String, Object>> getData(int id) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		myAlarm = alarm_db.getValue(id);
		
		String info;
		String[] item = { "设备", "时间", "动作", "星期", "日期" };
		// Resource strings replace the array's literal labels, so the shown names follow the
		// device locale.
		item[0] = getResources().getText(R.string.reseralarm_dev).toString();
		item[1] = getResources().getText(R.string.reseralarm_time).toString();
		item[2] = getResources().getText(R.string.reseralarm_actoin).toString();
		item[3] = getResources().getText(R.string.reseralarm_week).toString();
		item[4] = getResources().getText(R.string.reseralarm_date).toString();

		for (int i = 0; i < 5; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("itemname", item[i]);

			if (i == 0) {
				// Other device ids are looked up by name in the location group; device 0 uses the
				// main-device label.
				if (myAlarm.deviceid == 0) info = myAlarm.deviceid + " " + isr_maindevice;
				else info = myAlarm.deviceid + " " + db.getValue(MySecList.locgroupcode,myAlarm.deviceid).name;
				map.put("iteminfo", info);
			}
			if (i == 1) { // Time
				// Same byte decoding as onTimeSet, so stored and freshly picked times display
				// alike.
				int thour = myAlarm.time / 256 % 256;
				int tmin = myAlarm.time % 256;

				info = String.format("%02d:%02d", thour, tmin);
				map.put("iteminfo", info);
			} else if (i == 2) {
				int action = myAlarm.action;
				if (action == 0)
					info = scene_device_item_off;
				else 
					info = scene_device_item_on;
				map.put("iteminfo", info);
			} else if (i == 3) {
				info = "";
				int week = myAlarm.weekday;
				if ((week & 1) > 0) {
					info +=getResources().getText(R.string.alarmsetting_sun).toString();
				}
				if ((week & 2) > 0) { 
					info +=getResources().getText(R.string.alarmsetting_mon).toString();		
				}
				if ((week & 4) > 0) {
					info +=getResources().getText(R.string.alarmsetting_tues).toString();		
				}
				if ((week & 8) > 0) {
					info +=getResources().getText(R.string.alarmsetting_wed).toString();		
				}
				if ((week & 16) > 0) {
					info +=getResources().getText(R.string.alarmsetting_thur).toString();		
				}
				if ((week & 32) > 0) {
					info +=getResources().getText(R.string.alarmsetting_fri).toString();
				}
				if ((week & 64) > 0) {
					info +=getResources().getText(R.string.alarmsetting_sat).toString();		
				}

				map.put("iteminfo", info);
			} else if (i == 4) { // Date
				info = "";
				// Only month and day are shown; the year bits above them are ignored for display.
				int tmon = myAlarm.date / 256 % 256;
				int tday = myAlarm.date % 256;
				if (tday != 0 && tmon >= 0) {
					info = String.format("%02d-%02d", tmon + 1, tday);
				} 
				map.put("iteminfo", info);
			}

			// Every row gets the same arrow icon.
			map.put("itemimg", R.drawable.arrow_down_float);
			list.add(map);
		}
		 
		return list;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		String delreser = getResources().getText(R.string.reseralarm_alarmcancel).toString();
		// A single menu entry, which deletes the whole alarm.
		menu.add(Menu.NONE, DEL_ALARM, 0, delreser);
		return true;
	}
	
	   @Override
	    public void openOptionsMenu() {
	        super.openOptionsMenu();
	    }
	   
 	   @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean result = true;

	        switch (item.getItemId()) {
	        case DEL_ALARM:
	        	
	            // Deletes the row, notifies MySecList through its static method, then returns mode
	            // 0 so the caller can tell deletion from a save.
	            alarm_db.delete(id);
	            MySecList.sendDeleAlarmItem(id);
             	Bundle bundle = new Bundle();
             	bundle.putInt("id", id);
             	bundle.putInt("mode", 0);
            	mIntent.putExtras(bundle);
            	this.setResult(RESULT_OK, mIntent);
            	finish();
	            break;

	        default:
	            result = false;
	            break;
	        }

	        return result;
	    }
}
