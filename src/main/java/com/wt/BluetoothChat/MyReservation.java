/*
 * Shows the current group's reservations as a grid of tiles from a reservation database, and lets
 * the user toggle, rename, set up or delete each one. Tapping a tile flips its status and copies
 * that status to every alarm linked to it, sending each alarm through MySecList; it may also send
 * an SMS. A long press opens a menu that starts the rename or time-setting screens, or asks to
 * confirm a delete. Rows live in mData, which getData rebuilds from the database and a Handler
 * message redraws, and the click, menu, result and broadcast paths all end in updataListview.
 * Every read and write is scoped by MySecList.locgroupcode, and horizontal flings on the grid
 * switch the main tab.
 */
package com.wt.BluetoothChat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wt.BluetoothChat.SMS.SMSSend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyReservation extends Activity implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	/**
	 * Rows for the grid, one map per reservation. getView, the click listeners and changeName read
	 * its "id", "name", "status" and "type" entries as Strings and parse them with
	 * Integer.parseInt, so each must hold a decimal string.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Default names for the four reservations seeded by getData, loaded from string resources in
	 * onCreate.
	 */
	String reser_1, reser_2, reser_3, reser_4;
	/**
	 * Dialog titles, messages and button labels, filled from string resources in onCreate before
	 * any listener can use them.
	 */
	String reser_set, reser_changename, reser_del, reser_menu, reser_suredel,
			reser_ok, reser_cancel, reser_exit, reser_sureexit;
	/**
	 * Request codes that onActivityResult uses to tell a rename result from a time-setting result.
	 */
	private static final int REQUEST_CHANGE_NAME = 1;
	private static final int REQUEST_SET = 2;
	String reser_addfail, reser_sucess;
	private dbHelper db;
	private TimeDBHelper alarm_db;
	private ReservationDBHelper reser_db;
	GridView gridview;
	private MyAdapter adapter;
	/**
	 * Fling thresholds for onFling: horizontal travel in pixels and horizontal speed in pixels per
	 * second, both of which must be exceeded.
	 */
	private static final int FLING_MIN_DISTANCE = 80;
	private static final int FLING_MIN_VELOCITY = 150;
	GestureDetector mGestureDetector;
	private MyBroadcastReciver myReceiver;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scene_main);
		reser_addfail = getResources().getText(R.string.reser_addfail)
				.toString();
		reser_sucess = getResources().getText(R.string.reser_sucess).toString();
		reser_1 = getResources().getText(R.string.reser_1).toString();
		reser_2 = getResources().getText(R.string.reser_2).toString();
		reser_3 = getResources().getText(R.string.reser_3).toString();
		reser_4 = getResources().getText(R.string.reser_4).toString();
		reser_set = getResources().getText(R.string.reser_set).toString();
		reser_changename = getResources().getText(R.string.reser_changename)
				.toString();
		reser_del = getResources().getText(R.string.reser_del).toString();
		reser_menu = getResources().getText(R.string.reser_menu).toString();
		reser_suredel = getResources().getText(R.string.reser_suredel)
				.toString();
		reser_ok = getResources().getText(R.string.reser_ok).toString();
		reser_cancel = getResources().getText(R.string.reser_cancel).toString();
		reser_exit = getResources().getText(R.string.reser_exit).toString();
		reser_sureexit = getResources().getText(R.string.reser_sureexit)
				.toString();
		// The helpers are created before getData on the lines below, because getData reads
		// reser_db and may write to it.
		db = new dbHelper(this);
		alarm_db = new TimeDBHelper(this);
		reser_db = new ReservationDBHelper(this);
		Button btn_allon = (Button) findViewById(R.id.scene_main_allon);
		Button btn_alloff = (Button) findViewById(R.id.scene_main_alloff);
		Button newscene = (Button) findViewById(R.id.scene_main_new);
		gridview = (GridView) findViewById(R.id.scene_main_gridview);
		// Mode 0 seeds four default reservations when the current group has none, so an empty
		// group shows four tiles when first opened.
		mData = getData(0);
		adapter = new MyAdapter(this);
		gridview.setAdapter(adapter);

		gridview.setOnItemClickListener(new ItemClickListener());
		gridview.setOnItemLongClickListener(new ItemLongClickListener());
		newscene.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				ReservationClass reser = new ReservationClass();
				reser.groupnumb = MySecList.locgroupcode;
				// A result of 50 or more from addnew is treated as failure and nothing is
				// refreshed; otherwise the grid is reloaded and the change flag is saved through
				// MySecList.
				if (reser_db.addnew(reser) >= 50) {
					Toast.makeText(MyReservation.this, reser_addfail,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MyReservation.this, reser_sucess,
							Toast.LENGTH_SHORT).show();
					updataListview();
					MySecList.isChanged = 1;
					MySecList.saveChange(MySecList.isChanged);
				}
			}
		});
		// 绑定一键on控制事件
		btn_allon.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				// Nothing is written to the database unless the Bluetooth service reports a
				// connection.
				if (MySecList.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
					Toast.makeText(MyReservation.this, R.string.not_connected,
							Toast.LENGTH_SHORT).show();
				} else {
					db.setAllOn(1);
					MySecList.mainSwitchStatus = 1;
					int codewidth = db.GetMaxTimesCodewidth(MySecList.locgroupcode);
					// Five-byte frame: a fixed header, the group code split into high and low
					// bytes, the command byte, and the code width cut to one byte. For group code
					// 300 the two middle bytes are 1 (300/256) and 44 (300%256).
					byte[] message = { (byte) 0xA0,
							(byte) (MySecList.locgroupcode / 256 % 256),
							(byte) (MySecList.locgroupcode % 256), (byte) 0xF5, (byte)codewidth };
					MySecList.sendMessage(message, 5);
				}
			}
		});
		// 绑定一键off控制事件
		btn_alloff.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				if (MySecList.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
					Toast.makeText(MyReservation.this, R.string.not_connected,
							Toast.LENGTH_SHORT).show();
				} else {
					db.setAllOn(0);
					MySecList.mainSwitchStatus = 0;
					int codewidth = db.GetMaxTimesCodewidth(MySecList.locgroupcode);
					// Same frame as the all-on button, differing only in the command byte.
					byte[] message = { (byte) 0xA0,
							(byte) (MySecList.locgroupcode / 256 % 256),
							(byte) (MySecList.locgroupcode % 256), (byte) 0xFA, (byte)codewidth };
					MySecList.sendMessage(message, 5);
				}
			}
		});
		// Both buttons are hidden, so their listeners only run if something makes them visible
		// again.
		btn_allon.setVisibility(View.GONE);
		btn_alloff.setVisibility(View.GONE);
		mGestureDetector = new GestureDetector(this);
		// Grid touches go to the gesture detector through onTouch so that onFling can switch tabs.
		gridview.setOnTouchListener(this);
		gridview.setLongClickable(true);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.abel.action.broadcast");
		// Every broadcast with this action rebuilds the grid data; onDestroy unregisters it.
		myReceiver = new MyBroadcastReciver();
		registerReceiver(myReceiver, intentFilter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}

	/**
	 * Caches the image and text views of one grid tile so getView skips findViewById when a view
	 * is recycled.
	 */
	public final class ViewHolder {
		public ImageView img;
		public TextView title;
	}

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
		 * Reuses convertView when the grid supplies one, then sets the tile image from the row's
		 * type and status and the caption from its name.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.night_item, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.ItemImage);
				holder.title = (TextView) convertView
						.findViewById(R.id.ItemText);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 获取当前item状态
			int index = position;
			String statuString = (String) mData.get(index).get("status");
			int status = Integer.parseInt(statuString);
			// 获取当前item类型
			String typeString = (String) mData.get(index).get("type");
			int type = Integer.parseInt(typeString);
			holder.img.clearAnimation();
			// 根据类型和状态设置图片
			switch (type) {
			case 0:
				if (status == 1) {
					holder.img.setBackgroundResource(R.drawable.yongcan1);
				} else {
					holder.img.setBackgroundResource(R.drawable.yongcan2);
				}
				break;
			case 1:
				if (status == 1) {
					holder.img.setBackgroundResource(R.drawable.huike1);
				} else {
					holder.img.setBackgroundResource(R.drawable.huike2);
				}
				break;
			case 2:
				if (status == 1) {
					holder.img.setBackgroundResource(R.drawable.yingyuan1);
				} else {
					holder.img.setBackgroundResource(R.drawable.yingyuan2);
				}
				break;
			case 3:
				if (status == 1) {
					holder.img.setBackgroundResource(R.drawable.sceneyinyue1);
				} else {
					holder.img.setBackgroundResource(R.drawable.sceneyinyue2);
				}
				break;
			case 4:
				if (status == 1) {
					holder.img.setBackgroundResource(R.drawable.shuimian1);
				} else {
					holder.img.setBackgroundResource(R.drawable.shuimian2);
				}
				break;
			case 5:
				if (status == 1) {
					holder.img.setBackgroundResource(R.drawable.huijia1);
				} else {
					holder.img.setBackgroundResource(R.drawable.huijia2);
				}
				break;
			case 6:
				if (status == 1) {
					holder.img.setBackgroundResource(R.drawable.dianshi1);
				} else {
					holder.img.setBackgroundResource(R.drawable.dianshi2);
				}
				break;
			case 7:
				if (status == 1) {
					holder.img.setBackgroundResource(R.drawable.xinchangjing1);
				} else {
					holder.img.setBackgroundResource(R.drawable.xinchangjing2);
				}
				break;
			default:
				if (status == 1) {
					holder.img.setBackgroundResource(R.drawable.xinchangjing1);
				} else {
					holder.img.setBackgroundResource(R.drawable.xinchangjing2);
				}
				break;
			}

			holder.title.setText((String) mData.get(position).get("name"));

			return convertView;
		}
	}

	/**
	 * Loads the current group's reservations from reser_db. With mode 0 and an empty result, it
	 * inserts four reservations named from the reser_1 to reser_4 resources with types 0 to 3,
	 * then reads the group again. Mode 1, used for refreshes, never seeds, so a group emptied by
	 * deletion stays empty until getData(0) runs again in onCreate.
	 */
	private List<Map<String, Object>> getData(int mode) {
		List<Map<String, Object>> list = reser_db
				.getAllInGroup(MySecList.locgroupcode);
		if (mode == 0) {
			if (list.size() < 1) {
				// The literal names are replaced at once by the resource strings below.
				String[] nameArray = { "预约一", "预约二", "预约三", "预约四" }; 
				nameArray[0] = reser_1;
				nameArray[1] = reser_2;
				nameArray[2] = reser_3;
				nameArray[3] = reser_4;
				for (int i = 0; i < 4; i++) {
					ReservationClass reser = new ReservationClass();
					reser.name = nameArray[i];
					reser.groupnumb = MySecList.locgroupcode;
					reser.type = i;
					reser_db.addnew(reser);
				}
				list = reser_db.getAllInGroup(MySecList.locgroupcode);
			}
		}
		return list;
	}

	/**
	 * Asks for confirmation, then deletes reservation id i from the current group and every alarm
	 * linked to it. Each alarm is reported to MySecList before it is removed locally; the grid is
	 * then reloaded and the change flag saved. Cancel does nothing.
	 */
	private void DeleteDialog(final int i) {
		new AlertDialog.Builder(this)
				.setTitle(reser_del)
				.setMessage(reser_suredel)
				.setPositiveButton(reser_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						reser_db.getValue(MySecList.locgroupcode, i);
						reser_db.delete(MySecList.locgroupcode, i);
						List<MyAlarm> list = alarm_db.getAllInReser(i);
						for (int j = 0; j < list.size(); j++) {
							MyAlarm item = list.get(j);
							MySecList.sendDeleAlarmItem(item.id);
							alarm_db.delete(item.id);
						}
						updataListview();
						MySecList.isChanged = 1;
						MySecList.saveChange(MySecList.isChanged);
					}
				})
				.setNegativeButton(reser_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Splits a comma-separated list into integers by cutting off one segment before each comma.
	 * "3,5,7" gives [3, 5, 7], a trailing comma as in "3,5," gives [3, 5], and null or "" gives an
	 * empty list. Every segment must parse as an int, or Integer.parseInt throws
	 * NumberFormatException.
	 */
	public static List<Integer> GetListFromString(String strlist) {
		List<Integer> numIntegerson = new ArrayList<Integer>();
		if ((strlist == null) || strlist.equals(""))
			return numIntegerson;
		while (strlist.indexOf(",") != -1) {
			String numStr = strlist.substring(0, strlist.indexOf(","));
			strlist = strlist.substring(strlist.indexOf(",") + 1);
			numIntegerson.add(Integer.parseInt(numStr));
		}
		if ((strlist != null) && !strlist.equals(""))
			numIntegerson.add(Integer.parseInt(strlist));
		return numIntegerson;
	}

	/**
	 * Flips a reservation: a current status of 0 becomes 1 and any other value becomes 0. The new
	 * status is stored on the reservation and copied to each of its alarms; each alarm is updated
	 * in alarm_db and then sent through MySecList.SendAlarmData.
	 */
	private void SetReservation(final int Resernum, int status) {
		List<MyAlarm> list = alarm_db.getAllInReser(Resernum);
		int mystatus = 0;
		if (status == 0) {
			mystatus = 1;
		}

		ReservationClass myreser = reser_db.getValue(MySecList.locgroupcode,
				Resernum);
		myreser.status = mystatus;
		reser_db.update(MySecList.locgroupcode, Resernum, myreser);
		if (list.size() >= 1) {
			MyAlarm mAlarm;
			for (int i = 0; i < list.size(); i++) {
				mAlarm = list.get(i);
				mAlarm.status = mystatus;
				alarm_db.update(mAlarm.id, mAlarm);
				MySecList.SendAlarmData(mAlarm, db);
			}
		}

	}

	/**
	 * Same toggle as SetReservation, but the database helpers are passed in so it can run without
	 * this activity. Returns 1 when the reservation had alarms and -1 when it had none, though the
	 * reservation's own status is updated in both cases.
	 */
	public static int SetReservationOnOff(final int Resernum, int status,
			TimeDBHelper myalarm_db, ReservationDBHelper myreser_db,
			dbHelper mydb) {
		List<MyAlarm> list = myalarm_db.getAllInReser(Resernum);
		int mystatus = 0;
		if (status == 0) {
			mystatus = 1;
		}

		ReservationClass myreser = myreser_db.getValue(MySecList.locgroupcode,
				Resernum);
		myreser.status = mystatus;
		myreser_db.update(MySecList.locgroupcode, Resernum, myreser);
		if (list.size() >= 1) {
			MyAlarm mAlarm;
			for (int i = 0; i < list.size(); i++) {
				mAlarm = list.get(i);
				mAlarm.status = mystatus;
				myalarm_db.update(mAlarm.id, mAlarm);
				MySecList.SendAlarmData(mAlarm, mydb);
			}
			return 1;
		} else {
			return -1;
		}

	}

	/**
	 * Reloads mData in refresh mode, pauses the calling thread for 100 ms, then posts a message so
	 * the handler redraws the grid. The adapter reads mData through the activity field, so it sees
	 * the new list.
	 */
	private void updataListview() {
		mData.clear();
		mData = getData(1);
		SystemClock.sleep(100);
		// 创建新消息通知主线程更新
		Message message = new Message();
		// 更新主线程
		message.what = 1;
		// 发送消息通知
		mHandler.sendMessage(message);
	}

	/**
	 * Runs on the thread that created the activity. Message what 1 tells the adapter its data
	 * changed and forces every visible tile to redraw; other values are ignored.
	 */
	private final Handler mHandler = new Handler() {
		// 重写handleMessage方法,根据msg中what的值判断是否执行后续操作
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged(); // 刷新GridView
				gridview.invalidateViews();
				break;
			default:
				break;
			}
		}
	};

	// 事件处理函数，当一个AcitivityA打开另一个ActivityB后，B关闭时会调用此函数
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CHANGE_NAME:
			if (resultCode == RESULT_OK) {
				String newname = data.getExtras().getString("name");
				int _id = data.getExtras().getInt("id");
				int type = data.getExtras().getInt("type");
				ReservationClass reser = reser_db.getValue(
						MySecList.locgroupcode, _id);
				if (reser != null) {
					String oldname = reser.name;
					// Names are stored with at most six characters, so "LivingRoom" is saved as
					// "Living".
					if (newname.length() >= 6) {
						reser.name = newname.substring(0, 6);
					} else {
						reser.name = newname;
					}
					reser.type = type;
					reser_db.update(MySecList.locgroupcode, _id, reser);
					updataListview();
					// Compares with the stored, cut name.
					if (!oldname.equals(reser.name)) {
						MySecList.isChanged = 1;
						MySecList.saveChange(MySecList.isChanged);
					}
				}
			}
			break;
		case REQUEST_SET:
			if (resultCode == RESULT_OK) {
				// No record is written for this request; only the grid is reloaded.
				updataListview();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the rename screen for the tile at myposition, passing its current name, id and type.
	 * The result comes back to onActivityResult under REQUEST_CHANGE_NAME.
	 */
	public void changeName(int myposition) {
		String name = (String) mData.get(myposition).get("name");
		String id = (String) mData.get(myposition).get("id");
		int i = Integer.parseInt(id);
		String typeString = (String) mData.get(myposition).get("type");
		int type = Integer.parseInt(typeString);
		Intent intent = new Intent(MyReservation.this, SceneChangeName.class);
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putInt("id", i);
		bundle.putInt("type", type);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CHANGE_NAME);
	}

	/**
	 * Opens the time-setting screen with the tile's name, and its id under the key "reserid". The
	 * result returns under REQUEST_SET.
	 */
	public void SetSwitchStatus(int myposition) {
		String name = (String) mData.get(myposition).get("name");
		String id = (String) mData.get(myposition).get("id");
		int reserid = Integer.parseInt(id);
		Intent intent = new Intent(MyReservation.this,
				SetReservationTime.class);
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putInt("reserid", reserid);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_SET);
	}

	// 重写返回键处理
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Returning true consumes the back key, so the activity only finishes if the dialog is
		// confirmed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 弹出对话框
			new AlertDialog.Builder(MyReservation.this)
					.setTitle(reser_exit)
					.setMessage(reser_sureexit)
					.setNegativeButton(
							reser_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(reser_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									System.gc();
									finish();
								}
							}).show();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	// GridView长按事件
	class ItemLongClickListener implements
			AdapterView.OnItemLongClickListener {
		/**
		 * Shows a three-item menu whose index picks the action: 0 opens time setting, 1 opens
		 * renaming, 2 asks to delete. The id is read at press time for the delete path, and
		 * returning true consumes the long press so no item click follows.
		 */
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				final int position, long arg3) {
			String idString = (String) mData.get(position).get("id");
			final int id = Integer.parseInt(idString);
			String[] name = { "设置", "改名", "删除" };
			name[0] = reser_set;
			name[1] = reser_changename;
			name[2] = reser_del;
			AlertDialog dialog = new AlertDialog.Builder(MyReservation.this)
					.setIcon(android.R.drawable.btn_star).setTitle(reser_menu)
					.setItems(name, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								SetSwitchStatus(position);
								break;
							case 1:
								changeName(position);
								break;
							case 2:
								DeleteDialog(id);
								break;
							default:
								break;
							}
						}
					}).create();
			dialog.show();
			return true;
		}

	}

	class ItemClickListener implements
			AdapterView.OnItemClickListener {
		/**
		 * Toggles the tapped reservation, reloads the grid and, when MySecList.enableSms is 1,
		 * texts the server number. status is the value before the toggle, so a tile that was 1 is
		 * turned off and gets the countdown_off suffix. For reservation 3 the message is the
		 * sms_reser text, then 3, then the suffix.
		 */
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			String resernumbString = (String) mData.get(position).get("id");
			int resernum = Integer.parseInt(resernumbString);
			String statusString = (String) mData.get(position).get("status");
			int status = Integer.parseInt(statusString);
			SetReservation(resernum, status);
			updataListview();
			if (status == 1) {
				String smsmessage = getResources().getString(
						R.string.sms_reser)
						+ resernum
						+ (getResources().getString(R.string.countdown_off));
				if (MySecList.enableSms == 1) {
					try {
						SMSSend mySend = new SMSSend(MyReservation.this);
						mySend.sendSMS(null, MySecList.serverPhonenum,
								smsmessage);
						Toast.makeText(
								getApplicationContext(),
								(MyReservation.this
										.getResources()
										.getText(R.string.sms_sucess))
										.toString(), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						// An exception from building or sending the SMS only shows a failure
						// toast; the toggle has already been saved.
						Toast.makeText(getApplicationContext(), R.string.sms_fail,
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				String smsmessage = getResources().getString(
						R.string.sms_reser)
						+ resernum
						+ (getResources().getString(R.string.countdown_open));
				if (MySecList.enableSms == 1) {
					try {
						SMSSend mySend = new SMSSend(MyReservation.this);
						mySend.sendSMS(null, MySecList.serverPhonenum,
								smsmessage);
						Toast.makeText(
								getApplicationContext(),
								(MyReservation.this
										.getResources()
										.getText(R.string.sms_sucess))
										.toString(), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), R.string.sms_fail,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Checked by onFling before switching tabs; while it is true, flings are ignored.
	 */
	boolean isactioning = false;

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A leftward fling, where start x minus end x is over 80 px and horizontal speed is over
		// 150 px/s, selects tab 1. For example, e1 at x 300 and e2 at x 200 gives 100 px and
		// qualifies. A rightward fling that meets the same thresholds selects tab 0.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			if (!isactioning) {
				MainTab.tabHost.setCurrentTab(1);
			}
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			if (!isactioning) {
				MainTab.tabHost.setCurrentTab(0);
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch on the grid is fed to the detector, and its return value tells the grid
		// whether the touch was consumed. Because onDown returns false, a press is not claimed
		// here.
		return mGestureDetector.onTouchEvent(event);
	}

	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.abel.action.broadcast")) { // 动作检测
				updataListview();
			}
		}
	}
}
