/*
 * Lists the alarms stored for one device, lets the user add, edit, toggle or delete them, and
 * pushes each change to the device over the shared Bluetooth chat service. getData turns database
 * rows into the display maps held in mData, and MyAdapter reads mData directly from the outer
 * activity. Every change therefore reassigns mData and posts message 1 to mHandler, which redraws
 * the list. Edits go to AlarmSetting with request code 1 and come back through onActivityResult.
 * Adding, deleting, editing and toggling are blocked with a toast unless the chat service state is
 * STATE_CONNECTED.
 */
package com.wt.BluetoothChat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetTime extends Activity {

	private static final int ADD_ALARM = Menu.FIRST;
	private static final int ADD_CLEAR = Menu.FIRST + 1;

	private ListView listview;
	/**
	 * Display rows built by getData; each map holds "id" as a String, "status" as 0 or 1,
	 * formatted "time", "weekday" and "action" texts, and the raw "deviceid" and "resernumb".
	 */
	private List<Map<String, Object>> mData;

	Intent mIntent;

	/**
	 * Taken from the launching intent's "deviceid" extra; 0 selects the main-device tip text and
	 * is also the filter passed to getAllInDevice.
	 */
	int deviceid;

	private TimeDBHelper alarm_db;
	private dbHelper db;

	/**
	 * Resolved once in onCreate; getData stores one of these in "action", and getView compares
	 * against the "on" text to choose the on or off drawable.
	 */
	private String scene_device_item_on;
	private String scene_device_item_off;

	/**
	 * Message 1 only forces the list to redraw from the current mData; callers must assign mData
	 * before posting it, or the old rows are redrawn.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				listview.invalidateViews();
				break;
			default:
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_time);

		scene_device_item_on = getResources().getText(
				R.string.scene_device_item_on).toString();
		scene_device_item_off = getResources().getText(
				R.string.scene_device_item_off).toString();

		TextView mytextView = (TextView) findViewById(R.id.settime_tip);
		alarm_db = new TimeDBHelper(this);
		db = new dbHelper(this);

		mIntent = getIntent();
		// getExtras() must not be null here, so the launching intent has to carry a "deviceid"
		// extra or onCreate throws.
		deviceid = mIntent.getExtras().getInt("deviceid");

		listview = (ListView) findViewById(R.id.times); 
		// mData must be filled before the adapter is attached, because getCount reads mData.size()
		// directly.
		mData = getData();
		MyAdapter adapter = new MyAdapter(this);

		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {// 点击事件的响应

				// The list position is also the index into mData; the row id was
				// stored as a String, so it is parsed back to an int for the extras.
				String _id = (String) mData.get(position).get("id"); // 取出该条数据的rowid
				int id = Integer.parseInt(_id);

				// 设置页面的单击事件
				Intent intent = new Intent(SetTime.this, AlarmSetting.class);
				Bundle bundle = new Bundle();

				bundle.putInt("id", id);
				bundle.putInt("row", position);
				intent.putExtras(bundle);

				// Request code 1 is the only one onActivityResult handles, where the edited alarm
				// is reloaded and sent.
				SetTime.this.startActivityForResult(intent, 1);
			}

		});

		listview.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {// 点击事件的响应

				String _id = (String) mData.get(position).get("id"); // 取出该条数据的rowid
				int id = Integer.parseInt(_id);

				DeleteDialog(id);// 删除对话框

				// Returning true consumes the long press, so the short-click handler does not also
				// open the editor.
				return true;
			}
		});

		String text = "";
		if (deviceid != 0) {
			String tipString = getResources().getText(
					R.string.countdown_tipnor1).toString();
			// Device name and id both come from db.getValue with MySecList.locgroupcode; the
			// lookup runs twice, once per field.
			text = tipString
					+ db.getValue(MySecList.locgroupcode, deviceid).name
					+ "  ID:"
					+ db.getValue(MySecList.locgroupcode, deviceid).id;
		} else {
			text = getResources().getText(R.string.countdown_tipmain1)
					.toString();
		}
		mytextView.setText(text);
	}

	private void DeleteDialog(final int id) {
		String reser_del = getResources().getText(R.string.reser_del)
				.toString();
		String reser_suredel = getResources()
				.getText(R.string.reser_suredel).toString();
		String reser_ok = getResources().getText(R.string.reser_ok)
				.toString();
		String reser_cancel = getResources()
				.getText(R.string.reser_cancel).toString();

		new AlertDialog.Builder(this)
				.setTitle(reser_del)
				.setMessage(reser_suredel)
				.setPositiveButton(reser_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (MySecList.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
									Toast.makeText(SetTime.this,
											R.string.not_connected,
											Toast.LENGTH_SHORT).show();
									return;
								}

								// The local row is deleted first, the device is told next, and
								// only then is mData rebuilt so the deleted row drops out of the
								// list.
								alarm_db.delete(id);
								MySecList.sendDeleAlarmItem(id);
								mData = getData();
								Message message = new Message();
								message.what = 1;
								mHandler.sendMessage(message);
							}
						})
				.setNegativeButton(reser_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// 发送设置时间

				if (MySecList.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
					Toast.makeText(this, R.string.not_connected,
							Toast.LENGTH_SHORT).show();
				} else {
					// Only the id is read from the result; the full alarm is reloaded from
					// alarm_db further down.
					int id = data.getExtras().getInt("id");

					mData.clear();

					mData = getData();
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);

					MyAlarm alarm = alarm_db.getValue(id);
					// If the alarm was not found it is not sent; the list has already been
					// refreshed above.
					if (alarm == null)
						return;
					// changed == 1 marks an alarm whose edits have not yet reached the device;
					// after sending, the flag is reset and saved so the same edit is not sent
					// again.
					if (alarm.changed == 1) {
						MySecList.SendAlarmData(alarm, db);
						alarm.changed = 0;
						alarm_db.update(alarm.id, alarm);
					}
				}
			}
			break;
		}
	}

	private List<Map<String, Object>> getData() {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		List<MyAlarm> alarm_list = alarm_db.getAllInDevice(deviceid);
		for (int i = 0; i < alarm_list.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			MyAlarm myAlarm = alarm_list.get(i);

			// Rows with status above 1, or with resernumb from 0 to 100, are left out; new alarms
			// from the menu use 255, so they always pass this filter.
			if (myAlarm.status > 1 || (myAlarm.resernumb >= 0 && myAlarm.resernumb <= 100))
				continue;

			map.put("id", "" + myAlarm.id);
			map.put("name", myAlarm.name);
			map.put("deviceid", myAlarm.deviceid);
			map.put("resernumb", myAlarm.resernumb);

			if (myAlarm.status == 0) {
				map.put("status", 0);
			} else {
				map.put("status", 1);
			}

			// time
			int hour = myAlarm.time / 256;
			hour = hour % 256;
			int min = myAlarm.time % 256;

			String tempString = String.format("%02d:%02d", hour, min);
			map.put("time", tempString);

			// date is unpacked the same way, and the high byte is shown plus one: 773 gives 773 /
			// 256 = 3 and 773 % 256 = 5, shown as "04-05".
			hour = myAlarm.date / 256;
			hour = hour % 256;
			min = myAlarm.date % 256;
			tempString = String.format("%02d-%02d", hour + 1, min);

			map.put("date", tempString);

			int week = myAlarm.weekday;

			// a set date is shown instead of the weekdays
			if (min > 0 && hour >= 0)
				map.put("weekday", tempString);
			else {
				tempString = "";

				// weekday is a bitmask with bit 0 for the alarmsetting_sun text up to bit 6 for
				// alarmsetting_sat; names are joined in that order with no separator, so 62 (bits
				// 1 to 5) gives the Monday to Friday texts run together.
				if ((week & (1 << 0)) > 0)
					tempString += getResources()
							.getText(R.string.alarmsetting_sun).toString();

				if ((week & (1 << 1)) > 0)
					tempString += getResources()
							.getText(R.string.alarmsetting_mon).toString();

				if ((week & (1 << 2)) > 0)
					tempString += getResources()
							.getText(R.string.alarmsetting_tues).toString();

				if ((week & (1 << 3)) > 0)
					tempString += getResources()
							.getText(R.string.alarmsetting_wed).toString();

				if ((week & (1 << 4)) > 0)
					tempString += getResources()
							.getText(R.string.alarmsetting_thur).toString();

				if ((week & (1 << 5)) > 0)
					tempString += getResources()
							.getText(R.string.alarmsetting_fri).toString();

				if ((week & (1 << 6)) > 0)
					tempString += getResources()
							.getText(R.string.alarmsetting_sat).toString();

				map.put("weekday", tempString);
			}

			// Only action 1 counts as on; every other value is shown with the off text.
			if (myAlarm.action == 1)
				map.put("action", scene_device_item_on);
			else
				map.put("action", scene_device_item_off);

			list.add(map);
		}

		return list;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ADD_ALARM, 0, getResources().getText(R.string.settime_addalarm).toString());
		return true;
	}

	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ADD_ALARM:
			if (MySecList.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
				Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT)
						.show();
			} else {

				MyAlarm alarm = new MyAlarm();
				alarm.resernumb = 255;
				alarm.deviceid = deviceid;

				// An id of 80 or more is treated as a full store: a toast is shown and the alarm
				// is neither sent nor refreshed.
				int id = alarm_db.addnew(alarm);
				if (id >= 80) {// addnew fail
					Toast.makeText(this,
							getResources().getText(R.string.countdown_full).toString(),
							Toast.LENGTH_SHORT).show();
					break;
				}
				// The device is sent the new alarm right away, then changed is cleared and saved
				// so onActivityResult will not send it again.
				MySecList.SendAlarmData(alarm, db);
				alarm.changed = 0;
				alarm_db.update(alarm.id, alarm);

				// This blocks the UI thread for 100 ms before the list is reloaded.
				SystemClock.sleep(100);
				
				mData = getData();
				Message message = new Message();
				message.what = 1;
				mHandler.sendMessage(message);
			}
			break;
		default:
			break;
		}
		// The result is false even after the add item has been handled.
		return false;
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * Reads the outer mData at call time, so a reassigned list is picked up on the next redraw
		 * without a new adapter.
		 */
		public int getCount() {
			return mData.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Row views are reused: the child views are looked up once and kept in a ViewHolder
			// tag, and later binds read them back from the tag.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mytimeslist, null);
				holder.action = (TextView) convertView
						.findViewById(R.id.alarm_tex_action);

				holder.status = (CheckBox) convertView
						.findViewById(R.id.checkBox_alarm);

				holder.time = (TextView) convertView
						.findViewById(R.id.alarm_tex_top);
				holder.weekday = (TextView) convertView
						.findViewById(R.id.alarm_tex_center);
				holder.name = (TextView) convertView
						.findViewById(R.id.alarm_tex_bottom);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 设置状态
			if ((Integer) mData.get(position).get("status") == 0) {
				holder.status.setChecked(false);
			} else {
				holder.status.setChecked(true);
			}

			holder.time.setText((String) mData.get(position).get("time"));
			holder.weekday.setText((String) mData.get(position).get("weekday"));

			// 预约
			int reserid = (Integer) mData.get(position).get("resernumb");
			if (reserid >= 0 && reserid <= 100)
				holder.name
						.setText(mData.get(position).get("id")
								+ getResources()
										.getText(R.string.settime_reseralarm)
										.toString());
			else
				holder.name.setText((String) mData.get(position).get("id") );

			if (mData.get(position).get("action")
					.equals(scene_device_item_on)) {
				holder.action.setBackgroundResource(R.drawable.on);
			} else
				holder.action.setBackgroundResource(R.drawable.off);

			final int index = position;
			final CheckBox check = holder.status;
			// A new listener is set on every bind so a reused row acts on its current position
			// rather than the one it was first made for.
			holder.status.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Not connected: the click is undone and nothing is sent or saved.
					if (MySecList.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
						Toast.makeText(SetTime.this, R.string.not_connected,
								Toast.LENGTH_SHORT).show();
						check.setChecked(!check.isChecked());
						return;
					}
					String _id = (String) mData.get(index).get("id"); // 取出该条数据的rowid
					int id = Integer.parseInt(_id);

					// The alarm is reloaded from the database, its status set from the new
					// checkbox state, sent to the device, saved with changed cleared, and then the
					// list is rebuilt.
					MyAlarm alarm = alarm_db.getValue(id);

					if (check.isChecked())
						alarm.status = 1;
					else
						alarm.status = 0;

					MySecList.SendAlarmData(alarm, db);
					alarm.changed = 0;
					alarm_db.update(alarm.id, alarm);

					mData = getData();
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
				}
			});

			return convertView;
		}
	}

	/**
	 * Caches one row's child views so getView need not call findViewById on every bind.
	 */
	public final class ViewHolder {
		public TextView action;
		public TextView time;
		public TextView weekday;
		public TextView name;
		public CheckBox status;
	}
}
