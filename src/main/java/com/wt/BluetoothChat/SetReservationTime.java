/*
 * Shows the alarms stored for one reservation, whose id comes from the "reserid" intent extra, and
 * lets the user add, edit, switch on or off, and delete them. getData reads the alarms from
 * TimeDBHelper and turns each one into a map of display strings. MyAdapter and the click listeners
 * read rows from that shared mData list by position. Each change is written to the database and
 * sent through MySecList, then mData is rebuilt and an ADD_ALARM message to mHandler redraws the
 * list. Add, edit, switching on or off and delete first require MySecList.mChatService.getState()
 * to be STATE_CONNECTED, and show a not-connected toast otherwise.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetReservationTime extends Activity {
	private ListView listview;
	/**
	 * One map per visible alarm, in list order, with string values except "status" (Integer) and
	 * "deviceid". It is replaced, never edited in place, so it must be rebuilt after every
	 * database change before the views are redrawn.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * ADD_ALARM is both the options-menu item id and the handler message code that triggers a list
	 * redraw; ADD_CLEAR does nothing in either place.
	 */
	private static final int ADD_ALARM = Menu.FIRST;   // add alarm
	private static final int ADD_CLEAR = Menu.FIRST+1;   // clear alarm
	private String scene_device_item_on
		, scene_device_item_off
		, isr_maindevice
		;
	private TimeDBHelper alarm_db;
	private dbHelper db;
	Intent mIntent;
	/**
	 * Device picked in the showDevice dialog: -1 means nothing picked yet, 0 means the main
	 * device, any other value is a device id from the current group; newMyAlarm reads it.
	 */
	int devidinAlarm = -1;
	/**
	 * Reservation whose alarms are listed; it also becomes resernumb of every alarm created here.
	 */
	int reserid;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_time);

		scene_device_item_on = getResources().getText(R.string.scene_device_item_on).toString();
		scene_device_item_off = getResources().getText(R.string.scene_device_item_off).toString();
		isr_maindevice = getResources().getText(R.string.isr_maindevice).toString();

		TextView mytextView = (TextView)findViewById(R.id.settime_tip);
		alarm_db = new TimeDBHelper(this);
		db = new dbHelper(this);

		mIntent = this.getIntent();
		// The starting intent must carry the "reserid" extra, because getData filters by it.
		reserid = mIntent.getExtras().getInt("reserid");
		
		listview = (ListView)findViewById(R.id.times);
		// Filled before the adapter is attached, since getCount reads mData.
		mData = getData();
		MyAdapter adapter = new MyAdapter(this);
		listview.setAdapter(adapter);
		
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Row positions match mData indexes; ids are stored as strings, so they are parsed
				// back to int.
				String _id = (String) mData.get(position).get("id");
				int alarmId = Integer.parseInt(_id);
				Intent mIntent = new Intent(SetReservationTime.this, ReserAlarmSetting.class);
				Bundle mBundle = new Bundle();	 
				mBundle.putInt("id", alarmId);
				mBundle.putInt("row", position);
				mIntent.putExtras(mBundle);
				// Request code 1 is the one onActivityResult handles; the editor must return the
				// alarm "id" in its result extras.
				startActivityForResult(mIntent, 1);
			}
        });

        // 在列表中长按时以弹窗方式提示用户是否要删除该项
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			// 当在列表中长按时
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				String _id = (String) mData.get(position).get("id");
				int alarmId = Integer.parseInt(_id);

				// Returning true consumes the long press, so the normal item click does not also
				// open the editor.
				DeleteDialog(alarmId);
				
				return true;
			}
        });
        
        
        // remind to set alarm
        mytextView.setText(null);
	}

	/**
	 * dialog with user to check whether to delete this time alarm
	 * 以弹窗方式提示用户是否要删除该定时/闹钟
	 * 
	 * @param alarmId
	 *            : alarm id
	 */
	private void DeleteDialog(final int alarmId) {
		final String reser_del = getResources().getText(R.string.reser_del).toString();
		final String reser_suredel = getResources().getText(R.string.reser_suredel).toString();
		final String reser_ok = getResources().getText(R.string.reser_ok).toString();
		final String reser_cancel = getResources().getText(R.string.reser_cancel).toString();

		new AlertDialog.Builder(SetReservationTime.this).setTitle(reser_del).setMessage(reser_suredel)
		.setPositiveButton(reser_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
					int whichButton) {
						if (MySecList.mChatService.getState() != BluetoothChatService.STATE_CONNECTED){
							Toast.makeText(SetReservationTime.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
						} else {
							// The row is removed locally before the device is told to delete the
							// same id; then the list is rebuilt and redrawn.
							alarm_db.delete(alarmId);
							MySecList.sendDeleAlarmItem(alarmId);

							mData = getData();
							Message msg = new Message();
							msg.what = ADD_ALARM;
							mHandler.sendMessage(msg);
						}
				}
		}).setNegativeButton(reser_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
					int whichButton) {
						return;
					}
		}).show();

	}	
	
	
	/**
	 * override 用于从其它LIST返回主视窗时
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode)
		{
		case 1:
			if(resultCode == RESULT_OK){
				if (MySecList.mChatService.getState() != BluetoothChatService.STATE_CONNECTED){
					Toast.makeText(SetReservationTime.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
				} else {
					// The alarm is re-read from the database, so the edits saved by the editor are
					// what gets sent.
					int changedid = data.getExtras().getInt("id");
					MyAlarm changedalarm = alarm_db.getValue(changedid);
					if (changedalarm != null){
						// Only alarms flagged changed == 1 are resent; the flag is then reset to 0
						// and saved so a later return without edits sends nothing.
						if (changedalarm.changed == 1) {
							
							MySecList.SendAlarmData(changedalarm, db);
							
							changedalarm.changed = 0;
							alarm_db.update(changedalarm.id, changedalarm);
						}
					}
					
					// The list is rebuilt even when nothing was sent, so edits made while
					// connected always show up.
					mData = getData();
                	Message msg = new Message();
                	msg.what = ADD_ALARM;
                	mHandler.sendMessage(msg);
				}
            }
			break;
		}
	}
	
    /**
     * Builds the display rows for this reservation's alarms, keeping only those with status at
     * most 1; status 0 stays 0 and any other kept value becomes 1.
     */
    private List<Map<String, Object>> getData() {
		int nowdevid;
		int nowalarm_inter;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<MyAlarm> allalarms = alarm_db.getAllInReser(reserid);

		for (int i = 0; i < allalarms.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			MyAlarm nowalarm = allalarms.get(i);
			
			if ((nowalarm.status <= 1) && ((nowalarm.resernumb >= 0) || (nowalarm.resernumb <= 100))){
				map.put("Devid", nowalarm.id + "");
				map.put("id", nowalarm.id + "");
				map.put("name", nowalarm.name);
				map.put("deviceid", nowalarm.deviceid);

				
				nowdevid = nowalarm.deviceid;
				String tempString;
				// Device 0 is labelled as the main device; any other id takes its name from
				// dbHelper for group MySecList.locgroupcode, e.g. device 5 named Lamp gives " Lamp
				// 5".
				if (nowdevid == 0){
					tempString = " " + isr_maindevice + " 0";
				} else {
					tempString = " " + db.getValue(MySecList.locgroupcode, nowdevid).name + " " + nowdevid;
				}
				map.put("info", tempString);

				
				if (nowalarm.status == 0){
					map.put("status", 0);
				} else {
					map.put("status", 1);
				}

				int i_hour, i_min;
				int i_mon, i_day, i_weekday;

				nowalarm_inter = nowalarm.time;
				// The time packs the hour in the second byte and the minute in the low byte: 2590
				// (0x0A1E) gives 10 and 30, shown as "10:30".
				i_hour = nowalarm_inter/256 % 256;
				i_min = nowalarm_inter % 256;
				tempString = String.format("%02d:%02d", i_hour, i_min);
				
				map.put("time", tempString);

				nowalarm_inter = nowalarm.date;
				// The date packs a zero-based month in the second byte and the day in the low
				// byte: 773 (0x0305) gives month 3 and day 5, shown as "04-05".
				i_mon = nowalarm_inter/256 % 256;
				i_day = nowalarm_inter % 256;
				tempString = String.format("%02d-%02d", i_mon + 1, i_day);
				map.put("date", tempString);

				i_weekday = nowalarm.weekday;
				// a set date is shown instead of the weekdays
				if ((i_day > 0) && (i_mon >= 0)) {
					map.put("weekday", tempString);
				}
				else {
					tempString = "";
					// Bit 0 is Sunday through bit 6 Saturday; the labels are joined in that order,
					// so 0x41 gives the Sunday label then the Saturday label, and 0 gives an empty
					// string.
					if ((i_weekday & 0x01) > 0) {
						tempString += getResources().getText(R.string.alarmsetting_sun).toString();
					}
					if ((i_weekday & 0x02) > 0){
						tempString += getResources().getText(R.string.alarmsetting_mon).toString();
					}
					if ((i_weekday & 0x04) > 0){
						tempString += getResources().getText(R.string.alarmsetting_tues).toString();
					}
					if ((i_weekday & 0x08) > 0){
						tempString += getResources().getText(R.string.alarmsetting_wed).toString();
					}
					if ((i_weekday & 0x10) > 0){
						tempString += getResources().getText(R.string.alarmsetting_thur).toString();
					}
					if ((i_weekday & 0x20) > 0){
						tempString += getResources().getText(R.string.alarmsetting_fri).toString();
					}
					if ((i_weekday & 0x40) > 0){
						tempString += getResources().getText(R.string.alarmsetting_sat).toString();
					}

					map.put("weekday", tempString);
				}
				
				// Action 1 is on and anything else is off; getView compares this string to pick
				// the on or off drawable.
				if (nowalarm.action == 1) {
					map.put("action", scene_device_item_on);
				}
				else
					map.put("action", scene_device_item_off);
				list.add(map);
			}
		}
		
		return list;
	}

	/**
	 * Shows a single-choice dialog with the main device at index 0 and the group's devices, as "id
	 * title", at indexes 1 to n; OK creates an alarm only if a device was picked.
	 */
	private void showDevice(int isr_type) {
        String reser_ok = getResources().getText(R.string.reser_ok).toString();
        String reser_cancel = getResources().getText(R.string.reser_cancel).toString();
        String maintab_tab1 = getResources().getText(R.string.maintab_tab1).toString();
        String reser_nochose = getResources().getText(R.string.reser_nochose).toString();

		List<Map<String, Object>> listin = db.getAllInGroup(MySecList.locgroupcode);

		// Cleared so that pressing OK without a selection shows the reser_nochose toast instead of
		// reusing an older choice.
		devidinAlarm = -1;
        
        final String[] deviceNames = new String[listin.size() + 1];
        int selectedIndex = -1, devid;
        deviceNames[0] = 0 + " " + isr_maindevice;
        for (int i = 0; i < listin.size(); i++){
        	String tempname = (String) listin.get(i).get("id");
        	devid = Integer.parseInt(tempname);
        	deviceNames[i + 1] = tempname + " " + listin.get(i).get("title");
        	
        	if (isr_type == devid){
        		selectedIndex = i;
        	}
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(maintab_tab1)
        .setPositiveButton(reser_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (devidinAlarm == -1) {
							Toast.makeText(SetReservationTime.this, reser_nochose, Toast.LENGTH_SHORT).show();
						} else {
							newMyAlarm();
						}
					}
        }).setNegativeButton(reser_cancel, null)
        .setSingleChoiceItems(deviceNames, selectedIndex,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the main device; the other indexes are shifted by one into
						// listin.
						if (which == 0) {
							devidinAlarm = 0;
						} else {
							String tempname = (String) listin.get(which - 1).get("id");
		                	devidinAlarm = Integer.parseInt(tempname);
						}
					}

				}).show();

	}
    
    public void newMyAlarm(  ){
    	MyAlarm newalarm = new MyAlarm();
		newalarm.deviceid = devidinAlarm;
		newalarm.resernumb = reserid;
		// An id of 80 or more is treated as a full table: a toast is shown and nothing is sent.
		int newid = alarm_db.addnew(newalarm);
		if ((newid >= 80)){
			Toast.makeText(SetReservationTime.this, getResources().getText(R.string.countdown_full).toString(), Toast.LENGTH_SHORT).show();
		}	else {
			// The new alarm is sent to the device first, then saved with changed = 0 so it is not
			// resent later.
			MySecList.SendAlarmData(newalarm, db);
			newalarm.changed = 0;
			alarm_db.update(newalarm.id, newalarm);
        	mData = getData();
        	Message msg = new Message();
        	msg.what = ADD_ALARM;
        	mHandler.sendMessage(msg);
		}
    }
    
	// 消息处理
    private final Handler mHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ADD_ALARM:
            	// Redraws the rows from the current mData, which the callers have already
            	// replaced.
            	listview.invalidateViews();
            	break;
            case ADD_CLEAR:
            	break;
            }
    	}
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The only menu entry; its id routes to the ADD_ALARM case in onOptionsItemSelected.
    	menu.add(0, ADD_ALARM, 0, getResources().getText(R.string.settime_addalarm).toString());
    	return true;
    }

    @Override
    public void openOptionsMenu() {
    	super.openOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()){
    	case ADD_ALARM:
            if (MySecList.mChatService.getState() != BluetoothChatService.STATE_CONNECTED){
            	Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            } else {
        		// The selection is reset and showDevice gets -1, so no device is preselected in
        		// the dialog.
        		devidinAlarm = -1;
        		showDevice(-1);

            }
    		break;
    	case ADD_CLEAR:
    		break;
    	}
    	return false;
    }

    /**
     * Holds a row's child views, stored as the row's tag so recycled rows skip findViewById.
     */
    public final class ViewHolder {
    	public TextView time;
    	public TextView name;
    	public TextView weekday;
    	public TextView action;
    	public CheckBox status;
    }
    
	/**
	 * Reads the outer mData field on every call, so replacing mData is enough for it to show new
	 * rows; getItem and getItemId are unused because the listeners index mData themselves.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * 使用map有了初级的cache功能， 自动调用
		 *
		 * @param position
		 * @param convertView
		 * @param parent
		 * @return
		 */
		public View getView(final int position, View convertView,ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated only when there is no recycled view to reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mytimeslist, null);

				holder.action = (TextView) convertView.findViewById(R.id.alarm_tex_action);
				holder.status=(CheckBox)convertView.findViewById(R.id.checkBox_alarm);
				holder.time = (TextView)convertView.findViewById(R.id.alarm_tex_top);
				holder.weekday = (TextView)convertView.findViewById(R.id.alarm_tex_center);
				holder.name = (TextView)convertView.findViewById(R.id.alarm_tex_bottom);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (((Integer) mData.get(position).get("status")) == 0) {
				holder.status.setChecked(false);
			} else {
				holder.status.setChecked(true);
			}
			
			holder.time.setText((String) mData.get(position).get("time"));
			holder.weekday.setText((String) mData.get(position).get("weekday"));
			// Shows the alarm id followed by the info string, e.g. "7" and " Lamp 5" give "7  Lamp
			// 5".
			holder.name.setText(mData.get(position).get("id") + " " + mData.get(position).get("info"));
			
			if (mData.get(position).get("action").equals(scene_device_item_on)) {
				holder.action.setBackgroundResource(R.drawable.on);
			} else {
				holder.action.setBackgroundResource(R.drawable.off);
			}

			int index = position;
			final CheckBox check = holder.status;
			// The listener is set on every bind because a recycled checkbox still holds the
			// previous row's listener and index.
			holder.status.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// Not connected: the click is undone and nothing is sent or saved.
					if (MySecList.mChatService.getState() != BluetoothChatService.STATE_CONNECTED){
						Toast.makeText(SetReservationTime.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
						check.setChecked(!check.isChecked());
						return;
					}
					String _id = (String) mData.get(index).get("id");
					int alarmId = Integer.parseInt(_id);
					MyAlarm tempalarm = alarm_db.getValue(alarmId);

					// By the time onClick runs the checkbox has already toggled, so isChecked is
					// the new state to store and send.
					if (check.isChecked())
						tempalarm.status = 1; else
						tempalarm.status = 0;

					MySecList.SendAlarmData(tempalarm, db);
					tempalarm.changed = 0;
					alarm_db.update(tempalarm.id, tempalarm);

					mData = getData();
					Message msg = new Message();
					msg.what = ADD_ALARM;
					mHandler.sendMessage(msg);
				}
				
			});
			
			return convertView;
		}

	}
}
