/*
 * Runs the main control screen for a Bluetooth-linked set of switches. It lists the main device
 * and the stored switches of the current group, and turns taps, menu picks and dialog choices into
 * binary commands. Every outgoing command goes through sendMessage, which frames the bytes and
 * escapes them. Incoming bytes go from mHandler to ProcessDataCommand, which cuts them into
 * frames; ProcessCommand then unescapes and checks each frame, and ProcessData applies the reply
 * to the switch, alarm and scene databases and refreshes the list. Much of the state is static
 * (the chat service, locgroupcode, mainSwitchStatus, the wait flag and the last command sent), so
 * the static helpers and other screens share it. locgroupcode must be set from a chosen device
 * address before any group-scoped lookup gives useful rows.
 */
package com.wt.BluetoothChat;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wt.BluetoothChat.SMS.SMSDBObserver;
import com.wt.BluetoothChat.SMS.SMSSend;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the list's touch listener, so a horizontal fling changes the tab. Every other
 * gesture callback returns false, which lets ordinary clicks and long clicks still reach the list.
 */
public class MySecList extends Activity implements View.OnTouchListener,
		GestureDetector.OnGestureListener {
	private static final String TAG = "BluetoothChat";
	private static final boolean D = true;
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so each must
	 * stay distinct from REQUEST_CONNECT_DEVICE (1) and REQUEST_CHANGE_NAME (3) declared below.
	 */
	private static final int REQUEST_SET_TIME = 4;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_SET_PASSWORD = 5;
	private static final int REQUEST_VOICECONTRL = 6;
	private static final int REQUEST_SMS_SETTING = 7;

	/**
	 * What-codes for mHandler. They are public so code outside this class can post with the same
	 * values. Values 6 to 9 are also posted from within this class: list refresh, click-lock
	 * release, the pairing follow-up and the location-control refresh.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int UPDATA_LIST = 6;
	public static final int MESSAGE_TIMER = 7;
	public static final int MESSAGE_AUTOPAIR = 8;
	public static final int MESSAGE_LOCCONTRL = 9;

	/**
	 * Codes for the main device, id 0, which has no database row. 0xf0 is 240 and 0xf is 15, the
	 * same values getData puts as strings into row 0.
	 */
	public static final int MAIN_ON_CODE = 0xf0;
	public static final int MAIN_OFF_CODE = 0xf;

	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_CHANGE_NAME = 3;

	/**
	 * Loaded in onCreate. The static saveChange dereferences it, so calling saveChange before
	 * onCreate has run would throw.
	 */
	private static SharedPreferences sharedata;

	private String mConnectedDeviceName = null;
	private TextView mTitle;

	/**
	 * Static so that the static send helpers (sendMessage, SwitchOnOff, DevOnOff) and other
	 * screens use the same adapter and connection as this activity.
	 */
	static BluetoothAdapter mBluetoothAdapter = null;
	public static BluetoothChatService mChatService = null;

	/**
	 * Buffer for the frame ProcessDataCommand is currently assembling. The length counts the bytes
	 * stored so far; it is reset to 1 at each 0x7e and to 0 after each 0x7a.
	 */
	byte[] port_data_conmand = new byte[256];
	int port_data_conmand_length = 0;

	// 手势变量
	private static final int FLING_MIN_DISTANCE = 80;
	/**
	 * A fling changes the tab only if it travels more than FLING_MIN_DISTANCE (80 px) along x and
	 * its x speed is above 150 px/s.
	 */
	private static final int FLING_MIN_VELOCITY = 150;
	GestureDetector mGestureDetector;

	private StringBuffer mOutStringBuffer;
	/**
	 * sendMessage sets this after each send. ProcessData clears it when a 0xb4, 0xb5 or 0xb6 reply
	 * arrives. While it stays set, the next sendMessage waits up to 20 × 40 ms and then clears it
	 * itself.
	 */
	static boolean waitingback = false;
	BluetoothDevice device;

	/**
	 * The last six hex digits of the chosen device address, with the colons removed. It stays
	 * empty until a device is picked; getData and the new-switch menu item check for empty to tell
	 * whether a group exists yet.
	 */
	public static String addr = "";
	/**
	 * The numeric value of addr, e.g. "5B2E89" gives 0x5B2E89 = 5975689. It keys every dbHelper
	 * lookup. Only its low 16 bits go into the all-on and all-off commands.
	 */
	public static int locgroupcode = 0;
	/**
	 * On/off state of the main device (row 0), which lives only here and never in the database.
	 * getData copies it into row 0's "status".
	 */
	public static int mainSwitchStatus = 0;
	/**
	 * Code width from the last learned-code report (0xb5). Switches created from the menu start
	 * with this width; it is 36 before any learning has happened.
	 */
	public static int lastcodewidth = 36;
	/**
	 * Set to 1 whenever switches are added, deleted or renamed, and stored through saveChange.
	 */
	static int isChanged = 0;
	static int devliston = 0;

	/**
	 * The SMS fallback settings. When Bluetooth is not connected and enableSms is 1, the toggle
	 * handler texts serverPhonenum instead of sending a frame.
	 */
	public static String serverPhonenum = "";
	public static int enableSms = 0;

	/**
	 * 0 until the first pairing request has been handled. It is stored in preferences, so
	 * PairingRequest sets the PIN and starts the follow-up prompt only once.
	 */
	private int is1stTime = 0;

	private Cursor myCursor;
	private List<Map<String, Object>> mData;
	private ListView listview;
	private MyAdapter adapter;
	private TimeDBHelper alarm_db;
	private dbHelper db;
	private SceneDBHelper scene_db;
	private TimeThread timethread;
	/**
	 * A click lock. Each guarded handler sets it and starts a TimeThread, which clears it about
	 * 800 ms later through MESSAGE_TIMER. Clicks that arrive in between are ignored.
	 */
	private boolean actioning = false;

	private int _id;
	private SMSDBObserver smsobserver;
	private PairingRequest myBroadCastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);

		// Preferences are read before any view or Bluetooth setup, so the SMS fallback and the
		// first-pairing flag are valid for every later handler.
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		is1stTime = sharedata.getInt("is1stTime", 0);
		isChanged = sharedata.getInt("isChanged", 0);
		serverPhonenum = sharedata.getString("serverPhonenum", "");
		enableSms = sharedata.getInt("enableSms", 0);

		// Watches the SMS content URI and all its descendants. The observer gets mHandler, so
		// anything it posts is handled on this screen's UI thread.
		smsobserver = new SMSDBObserver(mHandler, this);
		getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsobserver);

		// 配对监听广播
		myBroadCastReceiver = new PairingRequest();
		// Both pairing actions are routed to PairingRequest, which reacts only while is1stTime is
		// still 0.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		registerReceiver(myBroadCastReceiver, filter);
		filter.addAction("android.bluetooth.device.action.PAIRING_CANCEL");
		registerReceiver(myBroadCastReceiver, filter);

		// 打开数据库
		db = new dbHelper(this);

		//取数据库库存时间按时任务的表
		alarm_db = new TimeDBHelper(this);

		//每次开启都清空该表
		alarm_db.ClearAll();

		// scene_db is used here only when a switch is deleted, to remove that switch from every
		// scene in the group.
		scene_db = new SceneDBHelper(this);

		// Get local Bluetooth adapter蓝牙初始化
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this,
					(getResources().getText(R.string.seclist_nouse)).toString(),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// If Bluetooth is already on, the device picker opens at once with type 0. Otherwise
		// onStart asks for Bluetooth to be enabled, and the REQUEST_ENABLE_BT result opens the
		// picker.
		if (mBluetoothAdapter.isEnabled() && (devliston == 0)) {
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", 0);
			serverIntent.putExtras(bundle);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		}

		listview = (ListView) findViewById(R.id.main_switchs);

		// Mode 0 also clears the found flags in both databases, so only devices reported again
		// (0xb1 or 0xb5) in this session show the found icon.
		mData = getData(0);
		adapter = new MyAdapter(this);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// A plain row tap only starts the 800 ms lock. Toggling, renaming and timers are
				// handled by the row's own buttons in getView.
				if (actioning == false) {
					actioning = true;
					timethread = new TimeThread();
					timethread.start();
				}
			}
		});
		// 长按弹出学习/删除选项
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (actioning == false) {
					actioning = true;
					timethread = new TimeThread();
					timethread.start();

					// The id comes from the row map as a string. Row 0 is always the main device,
					// which can be neither learned nor deleted, so it gets a toast instead of the
					// option dialog.
					String id = (String) mData.get(position).get("id");
					int myid = Integer.parseInt(id);
					if (position == 0) {
						Toast.makeText(
								getApplicationContext(),
								(getResources()
										.getText(R.string.seclist_nodel))
										.toString(), Toast.LENGTH_SHORT)
								.show();
					} else {
						OptionDialog(myid);
					}
				}
				return true;
			}
		});
		// 全开
		Button btn_allon = (Button) findViewById(R.id.main_allon);
		// 全关闭
		Button btn_alloff = (Button) findViewById(R.id.main_alloff);
		// 语音遥控
		ImageButton btn_voicecontrl = (ImageButton) findViewById(R.id.voicecontrl);

		btn_allon.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (actioning == false) {
					actioning = true;
					timethread = new TimeThread();
					timethread.start();
					if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
						Toast.makeText(MySecList.this, R.string.not_connected,
								Toast.LENGTH_SHORT).show();
					} else {
						// Release strings such as "4.4.2" are cut to three characters ("4.4") so
						// Float.valueOf can parse them. The result decides whether db.setAllOn is
						// called.
						String version = Build.VERSION.RELEASE;
						if (version.length() > 3)
							version = version.substring(0, 3);

						Log.d("11", version);
						if (Float.valueOf(version) >= 2.2) {
							db.setAllOn(1);
						}
						mainSwitchStatus = 1;
						// Frame layout: 0xa0, the low 16 bits of locgroupcode big-endian, 0xf5 for
						// all on, then the code width db returns for the group. For group 0x5B2E89
						// this gives a0 2e 89 f5 and the width.
						int codewidth = db.GetMaxTimesCodewidth(locgroupcode);
						byte message[] = new byte[5];
						message[0] = (byte) 0xa0;
						message[1] = (byte) ((locgroupcode / 256) % 256);
						message[2] = (byte) (locgroupcode % 256);
						message[3] = (byte) 0xf5;
						message[4] = (byte) codewidth;
						sendMessage(message, 5);
						updataListview();
					}
				}
			}
		});

		btn_alloff.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (actioning == false) {
					actioning = true;
					timethread = new TimeThread();
					timethread.start();
					if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
						Toast.makeText(MySecList.this, R.string.not_connected,
								Toast.LENGTH_SHORT).show();
					} else {
						String version = Build.VERSION.RELEASE;
						if (version.length() > 3)
							version = version.substring(0, 3);

						Log.d("11", version);
						if (Float.valueOf(version) > 2.2) {
							db.setAllOn(0);
						}

						// Same frame as all on, but mainSwitchStatus becomes 0 and the fourth byte
						// is 0xfa.
						mainSwitchStatus = 0;
						int codewidth = db.GetMaxTimesCodewidth(locgroupcode);
						byte message[] = new byte[5];
						message[0] = (byte) 0xa0;
						message[1] = (byte) ((locgroupcode / 256) % 256);
						message[2] = (byte) (locgroupcode % 256);
						message[3] = (byte) 0xfa;
						message[4] = (byte) codewidth;
						sendMessage(message, 5);
						updataListview();
					}
				}
			}
		});

		btn_voicecontrl.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// When this screen returns, REQUEST_VOICECONTRL only refreshes the list, since the
				// voice screen may have changed switch states.
				Intent mIntent = new Intent(MySecList.this,
						IsrDemoActivity.class);
				Bundle bundle = new Bundle();

				mIntent.putExtras(bundle);
				startActivityForResult(mIntent, REQUEST_VOICECONTRL);
			}
		});

		// The detector receives this activity as listener. The list forwards every touch to it in
		// onTouch, and only onFling acts on them.
		mGestureDetector = new GestureDetector(this);
		listview.setOnTouchListener(this);
		listview.setLongClickable(true);
	}

	/**
	 * Stores the flag under "isChanged" in the same "data" preferences that onCreate reads back
	 * into isChanged.
	 */
	static void saveChange(int change) {
		SharedPreferences.Editor sharedata = MySecList.sharedata.edit();
		sharedata.putInt("isChanged", change);
		sharedata.commit();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (D)
			Log.e(TAG, "++ ON START ++");

		// If BT is not on, request that it be enabled.
		// 打开蓝牙
		if (!mBluetoothAdapter.isEnabled()) {
			// Bluetooth off: the chat service is created only after the enable request returns
			// RESULT_OK in onActivityResult.
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the chat session
		} else if (mChatService == null) {
			// Created only once and kept in a static field. It receives mHandler, so whatever it
			// posts is handled on the UI thread by handleMessage.
			mChatService = new BluetoothChatService(this, mHandler);
			mOutStringBuffer = new StringBuffer("");
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if (D)
			Log.e(TAG, "+ ON RESUME +");
		if (mChatService != null) {
			// Only a service in STATE_NONE is started. This is where listening begins after the
			// service has been created in onStart or onActivityResult.
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
				mChatService.start();
			}
		}
	}

	/**
	 * Sends an update broadcast with a fixed action and an "updata" extra. It is used after the
	 * SMS settings screen returns and after MESSAGE_LOCCONTRL refreshes the list.
	 */
	public static void SendBroadcast(Context ctx) {
		Intent intent = new Intent();
		intent.setAction("cn.abel.action.broadcast");
		intent.putExtra("updata", "updata");
		ctx.sendBroadcast(intent);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String reser_ok = getResources().getText(R.string.reser_ok).toString();
		String reser_cancel = getResources().getText(R.string.reser_cancel)
				.toString();
		String reser_exit = getResources().getText(R.string.reser_exit)
				.toString();
		String reser_sureexit = getResources()
				.getText(R.string.reser_sureexit).toString();

		// Back does not leave directly. It shows a confirm dialog, and only its positive button
		// finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(MySecList.this)
					.setTitle(reser_exit)
					.setMessage(reser_sureexit)
					.setNegativeButton(reser_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(reser_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// This only finishes the activity. onDestroy then stops the
									// chat service and ends the process.
									System.gc();
									finish();
								}
							}).show();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate.
		unregisterReceiver(myBroadCastReceiver);

		// Stop the Bluetooth chat services
		if (mChatService != null)
			mChatService.stop();
		// Ends the whole process, so static state such as mChatService, locgroupcode, waitingback
		// and lastMsg starts fresh on the next launch.
		System.exit(0);
	}

	/**
	 * i is a switch id within locgroupcode, not a list position. The positive button leads to
	 * learning and the negative button to deletion.
	 */
	private void OptionDialog(final int i) {
		String seclist_oper = getResources().getText(R.string.seclist_oper)
				.toString();
		String seclist_choseoper = getResources()
				.getText(R.string.seclist_choseoper).toString();
		String seclist_study = getResources().getText(R.string.seclist_study)
				.toString();
		String seclist_del = getResources().getText(R.string.seclist_del)
				.toString();

		new AlertDialog.Builder(MySecList.this)
				.setTitle(seclist_oper)
				.setMessage(seclist_choseoper)
				.setPositiveButton(seclist_study,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								StudyDialog(i);
							}
						})
				.setNegativeButton(seclist_del,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								DeleteDialog(i);
							}
						}).show();
	}

	/**
	 * The literal choice texts are replaced by string resources right after they are set, so only
	 * the resources are ever shown.
	 */
	private void StudyDialog(final int i) {
		final String[] choices = new String[2];
		choices[0] = "开功能学习";
		choices[1] = "关功能学习";

		choices[0] = getResources().getText(R.string.seclist_onstudy)
				.toString();

		choices[1] = getResources().getText(R.string.seclist_offstudy)
				.toString();
		String seclist_study = getResources().getText(R.string.seclist_study)
				.toString();
		String reser_ok = getResources().getText(R.string.reser_ok).toString();

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.btn_star)
				.setTitle(seclist_study)
				.setItems(choices, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Learn command: 0xa9, the switch id, then 1 to learn the on code or 0 to
						// learn the off code. ProcessData treats a later 0xb5 as the learned code
						// and a 0xb4 0xa9 as completion.
						byte[] studycode = new byte[3];
						studycode[0] = (byte) 0xa9;
						studycode[1] = (byte) i;
						switch (which) {
						case 0:
							Toast.makeText(
									MySecList.this,
									(MySecList.this
											.getResources()
											.getText(R.string.seclist_onstudying))
											.toString(), Toast.LENGTH_LONG)
									.show();
							studycode[2] = 1;
							break;
						case 1:
							Toast.makeText(
									MySecList.this,
									(MySecList.this
											.getResources()
											.getText(R.string.seclist_offstudying))
											.toString(), Toast.LENGTH_LONG)
									.show();
							studycode[2] = 0;
							break;
						}

						sendMessage(studycode, 3);
						try {
							// Sets the private mShowing field, declared in the dialog's
							// superclass, to false and then calls dismiss; the aim is to keep the
							// list open so both codes can be learned in one visit. Any reflection
							// failure is swallowed.
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");

							field.setAccessible(true);

							// 设置mShowing值，欺骗android系统

							field.set(dialog, false);
							dialog.dismiss();
						} catch (Exception e) {
						}
					}
				})
				.setPositiveButton(reser_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// OK sends the switch's current on code, off code and width to the
								// device with 0xa2. It then sets mShowing back to true so that
								// dismiss closes the dialog.
								ZsSwitch mySwich = db.getValue(locgroupcode, i);
								SendSwitchData(mySwich, 1);
								try {

									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");

									field.setAccessible(true);

									// 设置mShowing值，欺骗android系统

									field.set(dialog, true);
									dialog.dismiss();
								} catch (Exception e) {
								}

							}
						}).create();

		dialog.show();
	}

	private void DeleteDialog(final int i) {
		String reser_del = getResources().getText(R.string.reser_del)
				.toString();
		String reser_suredel = getResources().getText(R.string.reser_suredel)
				.toString();
		String reser_ok = getResources().getText(R.string.reser_ok).toString();
		String reser_cancel = getResources().getText(R.string.reser_cancel)
				.toString();

		new AlertDialog.Builder(MySecList.this)
				.setTitle(reser_del)
				.setMessage(reser_suredel)
				.setPositiveButton(reser_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The switch must be read before db.delete, because SendSwitchData
								// needs its id. The zeroed 0xa2, the scene cleanup and the alarm
								// deletes all run before the row itself is removed.
								ZsSwitch mySwich = db.getValue(locgroupcode, i);
								SendSwitchData(mySwich, 0);
								scene_db.DeleAllNumSwitichAllInGroup(
										locgroupcode, i);
								DeleteAlarmInDevice(i);
								db.delete(locgroupcode, i);
								updataListview();
								isChanged = 1;
								saveChange(isChanged);
							}
						})
				.setNegativeButton(reser_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	// 删除该设备相应的时间设置
	private void DeleteAlarmInDevice(int devicenumb) {
		// Each alarm of the device gets its own delete frame before the database rows are removed.
		// Each send may wait for the previous reply, so many alarms take correspondingly long.
		List<MyAlarm> alarm_list = alarm_db.getAllInDevice(devicenumb);
		int count = alarm_list.size();
		MyAlarm myAlarm;
		for (int i = 0; i < count; i++) {
			myAlarm = alarm_list.get(i);
			sendDeleAlarmItem(myAlarm.id); // 通知硬件删除相应时间控制设置
		}
		alarm_db.DeleItemInDevice(devicenumb); // 在数据库中将这些数据都删除了
		updataListview();
	}

	// 0xa2(开码，关码，码宽)
	private void SendSwitchData(ZsSwitch mySwitch, int mode) {
		// Layout: 0xa2, id, on code as 3 big-endian bytes, off code as 3 bytes, then width. For
		// example, on code 0x123456 becomes 12 34 56. Only the low 24 bits of each code are sent.
		byte[] switchdata = new byte[9];
		switchdata[0] = (byte) 0xa2;
		switchdata[1] = (byte) mySwitch.id;
		if (mode == 1) {
			int mycode = mySwitch.oncode;
			switchdata[2] = (byte) ((mycode / 65536) % 256);
			switchdata[3] = (byte) ((mycode / 256) % 256);
			switchdata[4] = (byte) (mycode % 256);
			mycode = mySwitch.offcode;
			switchdata[5] = (byte) ((mycode / 65536) % 256);
			switchdata[6] = (byte) ((mycode / 256) % 256);
			switchdata[7] = (byte) (mycode % 256);
			switchdata[8] = (byte) mySwitch.codewidth;
		} else {
			// Mode 0 sends zero codes and zero width for the id, which DeleteDialog uses to clear
			// the slot on the device.
			switchdata[2] = 0;
			switchdata[3] = 0;
			switchdata[4] = 0;
			switchdata[5] = 0;
			switchdata[6] = 0;
			switchdata[7] = 0;
			switchdata[8] = 0;
		}
		sendMessage(switchdata, 9);
	}

	// 0xa3 定时设置
	public static void SendAlarmData(MyAlarm myAlarm, dbHelper mydb) {
		// 15-byte alarm frame. It is static so alarm screens can call it with their own dbHelper;
		// the switch is looked up in the current locgroupcode.
		byte[] comand = new byte[15];
		comand[0] = (byte) 0xa3;
		comand[1] = (byte) myAlarm.id;
		comand[2] = (byte) myAlarm.deviceid;
		int code;
		if (myAlarm.action == 1) {
			// Device id 0 is the main device: it uses the fixed main codes and width 0 instead of
			// a database row.
			if (myAlarm.deviceid == 0)
				code = MAIN_ON_CODE;
			else
				code = mydb.getValue(locgroupcode, myAlarm.deviceid).oncode;
		} else {
			if (myAlarm.deviceid == 0)
				code = MAIN_OFF_CODE;
			else
				code = mydb.getValue(locgroupcode, myAlarm.deviceid).offcode;
		}
		comand[3] = (byte) ((code / 65536) % 256);
		comand[4] = (byte) ((code / 256) % 256);
		comand[5] = (byte) (code % 256);
		if (myAlarm.deviceid == 0)
			comand[6] = 0;
		else
			comand[6] = (byte) mydb.getValue(locgroupcode, myAlarm.deviceid).codewidth;
		// Flag byte: bit 3 countdown, bit 2 action, bit 1 status, bit 0 left clear. For example
		// countdown 1, action 1, status 1 gives 8 + 4 + 2 = 14. ProcessData decodes 0xb2 reports
		// with the same bits.
		comand[7] = (byte) (myAlarm.countdown * 8 + myAlarm.action * 4 + myAlarm.status * 2);
		comand[8] = 0;
		comand[9] = (byte) myAlarm.resernumb;
		// The high date byte is sent plus one, and ProcessData subtracts one when reading 0xb2.
		// Date 5 goes out as 01 05 and reads back as (1 − 1) × 256 + 5 = 5.
		comand[10] = (byte) (((myAlarm.date / 256) % 256) + 1);
		comand[11] = (byte) (myAlarm.date % 256);
		comand[12] = (byte) myAlarm.weekday;
		comand[13] = (byte) ((myAlarm.time / 256) % 256);
		comand[14] = (byte) (myAlarm.time % 256);
		sendMessage(comand, 15);
	}

	// 将所有没有发送到底层的定时任务重新发送一次
	public void SendAlarmDataList() {
		// Pushes every alarm still flagged changed = 1 and then clears the flag in the database,
		// so each pending alarm is sent once per call.
		List<MyAlarm> alarm_list = alarm_db.getAllChanged(1);
		int count = alarm_list.size();
		MyAlarm myAlarm;
		for (int i = 0; i < count; i++) {
			myAlarm = alarm_list.get(i);
			SendAlarmData(myAlarm, db);
			myAlarm.changed = 0;
			alarm_db.update(myAlarm.id, myAlarm);
		}
	}

	// 0xa3 删除定时
	public static void sendDeleAlarmItem(int id) {
		// Only the command byte, the alarm id and the flag byte are set; every other byte stays 0.
		// Flag 1 is bit 0, the same bit ProcessData reads as "delete" in a 0xb2 report.
		byte[] message = new byte[15];
		message[0] = (byte) 0xa3;
		message[1] = (byte) id;
		message[7] = 1;
		sendMessage(message, 15);
	}

	/**
	 * The last command passed to sendMessage. It holds the caller's own array, not a copy. A 0xb6
	 * reply resends it, and the 0xb4 0xa1 handling inspects it.
	 */
	static byte lastMsg[];
	static int lastLen;

	/**
	 * Frames and sends one command. Callers pass the raw payload; the framing, escaping and
	 * checksum are all added here. It returns early without writing if the service is not
	 * connected or len is not positive.
	 */
	public static void sendMessage(byte message[], int len) {
		int i;
		int cnt = 0;

		lastMsg = message;
		lastLen = len;

		Log.d("tag", "0");
		// Busy-waits for the previous reply in 40 ms steps. After 20 tries, about 800 ms, the flag
		// is cleared by force so sending always goes on.
		while (waitingback == true) {
			cnt++;
			if (cnt >= 20)
				waitingback = false;
			SystemClock.sleep(40);
		}
		// The flag is set before the connection check, so a command dropped for lack of a
		// connection still makes the next call wait for a reply or the 800 ms limit.
		waitingback = true;
		Log.d("tag", "1");
		if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED
				|| (len <= 0)) {
			return;
		}
		// Each escaped byte takes two slots. A frame needs at most 1 + 4 + 2·len + 4 bytes, which
		// fits in 512 for len up to 251.
		byte[] send = new byte[512];

		int sum = 0;
		send[0] = 0x7e;
		int j = 1;

		// 数据长度转义
		byte high, low;
		// 数据数量
		high = (byte) ((len / 256) % 256);
		low = (byte) (len % 256);
		// The bytes 0x7e, 0x7a and 0x70 never go out raw. Each is sent as 0x70 followed by its low
		// nibble: 0x7e becomes 70 0e, 0x7a becomes 70 0a, 0x70 becomes 70 00. ProcessCommand
		// rebuilds the byte by adding the pair. This keeps 0x7e and 0x7a free to mark frame starts
		// and ends.
		if ((high == 0x7e) || (high == 0x7a) || (high == 0x70)) {
			send[j] = 0x70;
			high = (byte) (high & 0xf);
			send[j + 1] = high;
			j = j + 2;
		} else {
			send[j] = high;
			j++;
		}
		if ((low == 0x7e) || (low == 0x7a) || (low == 0x70)) {
			send[j] = 0x70;
			low = (byte) (low & 0xf);
			send[j + 1] = low;
			j = j + 2;
		} else {
			send[j] = low;
			j++;
		}
		// The checksum is the plain sum of unsigned payload bytes, taken before escaping and sent
		// as two bytes. Payload a1 12 34 56 24 sums to 353 = 0x161, sent as 01 61.
		for (i = 0; i < len; i++) {
			sum += byteToUnsigned(message[i]);
			if ((message[i] == 0x7e) || (message[i] == 0x7a)
					|| (message[i] == 0x70)) {
				send[j] = 0x70;
				send[j + 1] = (byte) (message[i] & 0xf);
				j = j + 2;
			} else {
				send[j] = message[i];
				j++;
			}
		}
		// 校验和转义
		high = (byte) ((sum / 256) % 256);
		low = (byte) (sum % 256);
		if ((high == 0x7e) || (high == 0x7a) || (high == 0x70)) {
			send[j] = 0x70;
			high = (byte) (high & 0xf);
			send[j + 1] = high;
			j = j + 2;
		} else {
			send[j] = high;
			j++;
		}
		if ((low == 0x7e) || (low == 0x7a) || (low == 0x70)) {
			send[j] = 0x70;
			low = (byte) (low & 0xf);
			send[j + 1] = low;
			j = j + 2;
		} else {
			send[j] = low;
			j++;
		}
		// Only the j bytes actually filled are copied into the array passed to write.
		byte[] sendmsg = new byte[j];
		for (i = 0; i < j; i++) {
			sendmsg[i] = send[i];
		}

		// The end marker goes out as a separate write. For payload a7 the full frame is 7e 00 01
		// a7 00 a7, followed by 7a.
		mChatService.write(sendmsg);
		byte[] endcode = new byte[1];
		endcode[0] = 0x7a;
		mChatService.write(endcode);
	}

	private void ensureDiscoverable() {
		if (D)
			Log.d(TAG, "ensure discoverable");
		// Asks the system for 300 seconds of discoverability, but only when the adapter is not
		// already connectable and discoverable.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	/**
	 * Each case pairs with one request code started in this class. Several cases use data without
	 * checking resultCode, so they run even when the child was cancelled.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(
						getApplicationContext(),
						(getResources().getText(R.string.seclist_conecting))
								.toString(), Toast.LENGTH_SHORT).show();

				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				addr = address.substring(address.length() - 8); // 蓝牙MAC地址取后8个字符（含两个“:”），例如5B:2E:89----》5B2E89
				addr = addr.substring(0, 2) + addr.substring(3, 5)
						+ addr.substring(6); // 截取字符
				// Parsed as hex, so "5B2E89" gives 5975689. Every later database lookup and group
				// command uses this value.
				locgroupcode = Integer.parseInt(addr, 16); // 十六进制字符串转为数值
				Toast.makeText(
						MySecList.this,
						(getResources().getText(R.string.seclist_curterm))
								.toString() + addr, Toast.LENGTH_SHORT).show();
				// Get the BLuetoothDevice object
				device = mBluetoothAdapter.getRemoteDevice(address);

				// Attempt to connect to the device
				mChatService.connect(device);
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session
				mChatService = new BluetoothChatService(this, mHandler);
				mOutStringBuffer = new StringBuffer("");

				if (devliston != 1) {
					Intent serverIntent = new Intent(this,
							DeviceListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 0);
					serverIntent.putExtras(bundle);
					startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				}

			} else {
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case REQUEST_CHANGE_NAME:
			if (resultCode == Activity.RESULT_OK) {
				String newname;
				int _id;
				int type;
				ZsSwitch mySwitch;
				// "id" is the switch id and "type" the icon type chosen on the rename screen;
				// changeName sends the current values there.
				newname = data.getExtras().getString("name");
				_id = data.getExtras().getInt("id");
				type = data.getExtras().getInt("type");
				mySwitch = db.getValue(locgroupcode, _id);
				if (mySwitch != null) {
					String oldname = mySwitch.name;
					// Six spaces are appended and the result cut to six characters, so stored
					// names always have length 6. "Lamp" becomes "Lamp  ".
					newname += "      ";
					if (newname.length() >= 6)
						mySwitch.name = newname.substring(0, 6);
					else
						mySwitch.name = newname;
					mySwitch.type = type;
					db.update(locgroupcode, _id, mySwitch);
					updataListview();
					if (oldname.equals(mySwitch.name) == false) {
						isChanged = 1;
						saveChange(isChanged);
					}
				}
			}
			break;

		case REQUEST_SET_TIME:
			// Any alarms still flagged changed after the alarm screen are pushed whatever its
			// result code, since SendAlarmDataList only picks flagged rows.
			SendAlarmDataList();
			break;

		case REQUEST_SET_PASSWORD:
			if (resultCode == Activity.RESULT_OK) {
				String newpassword = data.getExtras().getString("password");
				// Only four-character passwords are sent. The frame is 0xa8 followed by the first
				// four bytes of the default-charset encoding; four ASCII digits give exactly four
				// bytes.
				if (newpassword.length() == 4) {
					byte[] psw = newpassword.getBytes();
					byte[] command = new byte[5];
					command[0] = (byte) 0xa8;
					command[1] = psw[0];
					command[2] = psw[1];
					command[3] = psw[2];
					command[4] = psw[3];
					sendMessage(command, 5);
					// The check comes after sendMessage, which already returned without writing if
					// not connected, so the toast only reports that outcome.
					if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
						Toast.makeText(MySecList.this, R.string.not_connected,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case REQUEST_VOICECONTRL:
			updataListview();
			break;
		case REQUEST_SMS_SETTING:
			// Mode 1 rebuilds the rows without clearing found flags. The broadcast then tells
			// other listeners that data may have changed.
			mData = getData(1);
			updataListview();
			SendBroadcast(this);
			break;
		}
	}

	// 一键开关
	public static void SwitchOnOff(int myid, int mode, dbHelper mydb) {
		ZsSwitch mySwitch = new ZsSwitch();
		int codewidth = 0;
		// Id 0 takes the fixed main codes with width 0 and keeps its state in mainSwitchStatus
		// instead of the database.
		if (myid != 0) {
			mySwitch = mydb.getValue(locgroupcode, myid);
			codewidth = mySwitch.codewidth;
		} else {
			mySwitch.oncode = MAIN_ON_CODE;
			mySwitch.offcode = MAIN_OFF_CODE;
		}
		// 开关操作
		int i;
		if (mode == 1) {
			byte command[] = new byte[5];
			command[0] = (byte) 0xa1;
			i = mySwitch.oncode;
			// The code is split big-endian into three bytes: 0x5B2E8A becomes 5b 2e 8a. Any bits
			// above 24 are dropped.
			command[1] = (byte) ((i / 256 / 256) % 256);
			command[2] = (byte) ((i / 256) % 256);
			command[3] = (byte) (i % 256);
			command[4] = (byte) codewidth;
			MySecList.sendMessage(command, 5);
			mySwitch.status = 1;
			if (myid != 0) {
				mydb.update(locgroupcode, myid, mySwitch);
			} else
				mainSwitchStatus = mySwitch.status;
		} else {
			byte command[] = new byte[5];
			command[0] = (byte) 0xa1;
			i = mySwitch.offcode;
			command[1] = (byte) ((i / 256 / 256) % 256);
			command[2] = (byte) ((i / 256) % 256);
			command[3] = (byte) (i % 256);
			command[4] = (byte) codewidth;
			sendMessage(command, 5);
			mySwitch.status = 0;
			if (myid != 0) {
				mydb.update(locgroupcode, myid, mySwitch);
			} else
				mainSwitchStatus = mySwitch.status;
		}
	}

	// 最外面一栏的数据参数都在这里设置的，包括id，status等
	private List<Map<String, Object>> getData(int mode) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		if (mode == 0) {
			db.setAllFound(0);
			alarm_db.setAllFound(0);
		}

		// Without a chosen device only the main device row is returned.
		if (addr.equals("") == false)
			list = db.getAllInGroup(locgroupcode);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", "0");
		map.put("title", getResources().getText(R.string.isr_maindevice)
				.toString());
		map.put("info", "0");
		map.put("img", -1);
		map.put("status", mainSwitchStatus);
		map.put("timed", 0);
		map.put("type", 0);
		// "isfound" picks the lit or dim main-device icon in getView: lit as soon as a device
		// address is known.
		if (addr.equals(""))
			map.put("isfound", 0);
		else
			map.put("isfound", 1);

		// The string forms of MAIN_ON_CODE (0xf0 = 240) and MAIN_OFF_CODE (0xf = 15).
		map.put("oncode", "240");
		map.put("offcode", "15");
		map.put("codewidth", "0");
		map.put("groupnumb", 0);
		// Putting the main row at index 0 is what lets the handlers treat position 0 as the main
		// device.
		list.add(0, map);
		return list;
	}

	// 打开设备的定时设置页面
	public void SetTime(int myposition) {
		String id = (String) mData.get(myposition).get("id");
		int i = Integer.parseInt(id);
		Intent intent = new Intent(this, AlarmTab.class);
		Bundle bundle = new Bundle();
		bundle.putInt("deviceid", i);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_SET_TIME);
	}

	public void changeName(int myposition) {
		String name, id;
		int type;

		name = (String) mData.get(myposition).get("title");
		id = (String) mData.get(myposition).get("id");
		int i = Integer.parseInt(id);
		// The row's "img" value doubles as the device type. The rename screen returns a possibly
		// changed type, which REQUEST_CHANGE_NAME stores.
		type = (Integer) mData.get(myposition).get("img");
		Intent intent = new Intent(this, changeName.class);
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putInt("id", i);
		bundle.putInt("type", type);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CHANGE_NAME);
	}

	// 一键开关
	public static boolean DevOnOff(dbHelper mydb, int myid, boolean mode) {
		ZsSwitch mySwitch = new ZsSwitch();
		int codewidth = 0;
		if (myid != 0) {
			mySwitch = mydb.getValue(locgroupcode, myid);
			codewidth = mySwitch.codewidth;
		} else {
			mySwitch.oncode = MAIN_ON_CODE;
			mySwitch.offcode = MAIN_OFF_CODE;
		}
		// 开关操作
		int i;
		if (mode == true) {
			if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
				return false;
			}
			byte command[] = new byte[5];
			command[0] = (byte) 0xa1;
			i = mySwitch.oncode;
			command[1] = (byte) ((i / 256 / 256) % 256);
			command[2] = (byte) ((i / 256) % 256);
			command[3] = (byte) (i % 256);
			command[4] = (byte) codewidth;
			MySecList.sendMessage(command, 5);
			mySwitch.status = 1;
			if (myid != 0) {
				mydb.update(locgroupcode, myid, mySwitch);
			} else
				mainSwitchStatus = mySwitch.status;
		} else {
			if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
				return false;
			}
			byte command[] = new byte[5];
			command[0] = (byte) 0xa1;
			i = mySwitch.offcode;
			command[1] = (byte) ((i / 256 / 256) % 256);
			command[2] = (byte) ((i / 256) % 256);
			command[3] = (byte) (i % 256);
			command[4] = (byte) codewidth;
			sendMessage(command, 5);
			mySwitch.status = 0;
			if (myid != 0) {
				mydb.update(locgroupcode, myid, mySwitch);
			} else
				mainSwitchStatus = mySwitch.status;
		}
		return true;
	}

	/**
	 * Handles one payload whose checksum has already been verified. message[0] is the reply type.
	 * Every case checks the length before reading its fields, and unknown types are ignored.
	 */
	private void ProcessData(byte message[]) {
		if (message.length == 0)
			return;
		switch (message[0]) {
		case (byte) 0xb1:
			// Device report: id (1 to 49), on code and off code as 24-bit big-endian values, then
			// width. Ids 0 and above 49 are ignored, matching the limit of 49 switches the menu
			// can create.
			if (message.length >= 9) {
				int i = byteToUnsigned(message[1]);
				if (i != 0 && i <= 49) {
					int oncode = byteToUnsigned(message[2]) * 65536
							+ byteToUnsigned(message[3]) * 256
							+ byteToUnsigned(message[4]);
					int offcode = byteToUnsigned(message[5]) * 65536
							+ byteToUnsigned(message[6]) * 256
							+ byteToUnsigned(message[7]);
					int codewidth = byteToUnsigned(message[8]);
					ZsSwitch mySwich = db.getValue(locgroupcode, i);
					if (mySwich != null) {
						mySwich.isfound = 1;
						mySwich.id = i;
						mySwich.oncode = oncode;
						mySwich.offcode = offcode;
						mySwich.codewidth = codewidth;
						mySwich.groupnumb = locgroupcode;
						// Deleting and re-inserting keeps the old name and type, because mySwich
						// was read from the row before the new codes were applied.
						db.delete(locgroupcode, i);
						db.insert(mySwich);
					} else {
						mySwich = new ZsSwitch();
						mySwich.isfound = 1;
						mySwich.id = i;
						mySwich.oncode = oncode;
						mySwich.offcode = offcode;
						mySwich.codewidth = codewidth;
						mySwich.groupnumb = locgroupcode;
						db.insert(mySwich);
					}
				}
			}
			break;
		case (byte) 0xb4:
			// Acknowledgement. Every 0xb4 releases sendMessage's wait, and message[1] names the
			// command being acknowledged.
			if (message.length >= 2) {
				waitingback = false;
				if (message[1] == (byte) 0xa1) {
					// The list is refreshed after an on/off acknowledgement unless lastMsg matches
					// this exact group-wide pattern with width 0x36.
					if ((lastMsg != null) && (lastMsg.length >= 5)
							&& (lastMsg[0] == (byte) 0xa1)
							&& (lastMsg[1] == (byte) ((locgroupcode / 256) % 256))
							&& (lastMsg[2] == (byte) (locgroupcode % 256))
							&& ((lastMsg[3] == (byte) 0xf5) || (lastMsg[3] == (byte) 0xfa))
							&& (lastMsg[4] == 0x36)) {

					} else
						updataListview();
				} else if (message[1] == (byte) 0xa0) {
					updataListview();
					// All on and all off share 0xa0; the last frame's fourth byte tells them apart.
					Toast.makeText(
							this,
							(getResources()
									.getText(((lastMsg != null) && (lastMsg.length >= 4)
											&& (lastMsg[3] == (byte) 0xfa)) ? R.string.seclist_alloffsuccess
											: R.string.seclist_allonsuccess))
									.toString(), Toast.LENGTH_SHORT).show();
				} else if (message[1] == (byte) 0xa2) {
					Toast.makeText(
							this,
							(getResources()
									.getText(R.string.seclist_switchsuccess))
									.toString(), Toast.LENGTH_SHORT).show();
				} else if (message[1] == (byte) 0xa3) {
					Toast.makeText(
							this,
							(getResources()
									.getText(R.string.seclist_alarmsuccess))
									.toString(), Toast.LENGTH_SHORT).show();
				} else if (message[1] == (byte) 0xa4) {
					Toast.makeText(
							this,
							(getResources()
									.getText(R.string.seclist_initsuccess))
									.toString(), Toast.LENGTH_SHORT).show();
				} else if (message[1] == (byte) 0xa5) {
					// After connecting, the device-name handler sends 0xa5 (time). Its
					// acknowledgement sends 0xa7, and the 0xa7 acknowledgement sends 0xa4. The
					// 0xa4 acknowledgement shows the init-success toast.
					byte[] msg = new byte[1];
					msg[0] = (byte) 0xa7;
					sendMessage(msg, 1);
					if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
						Toast.makeText(MySecList.this, R.string.not_connected,
								Toast.LENGTH_SHORT).show();
					}
				} else if (message[1] == (byte) 0xa6) {
					Toast.makeText(
							this,
							(getResources()
									.getText(R.string.seclist_timesuccess))
									.toString(), Toast.LENGTH_SHORT).show();
				} else if (message[1] == (byte) 0xa7) {
					closeOptionsMenu();
					byte[] msg = new byte[1];
					msg[0] = (byte) 0xa4;
					sendMessage(msg, 1);
					updataListview();
					if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
						Toast.makeText(MySecList.this, R.string.not_connected,
								Toast.LENGTH_SHORT).show();
					}
				} else if (message[1] == (byte) 0xa8) {
					Toast.makeText(
							this,
							(getResources().getText(
									R.string.seclist_changepswsuccess))
									.toString(), Toast.LENGTH_LONG).show();

				} else if (message[1] == (byte) 0xa9) {// 学习功能完成指令
					Toast.makeText(this,
							getResources()
									.getString(R.string.seclist_studyfinish),
							Toast.LENGTH_SHORT).show();
				}
			}

			break;
		case (byte) 0xb5:
			// Learned-code report: id, action (0 = off, otherwise on), width, then a 24-bit code.
			// A switch not yet in the database is created.
			if (message.length >= 7) {
				waitingback = false;
				int i = byteToUnsigned(message[1]);
				int action = byteToUnsigned(message[2]);
				int codewidth = byteToUnsigned(message[3]);
				int mycode = byteToUnsigned(message[4]) * 65536
						+ byteToUnsigned(message[5]) * 256
						+ byteToUnsigned(message[6]);
				Log.i("tag", "" + mycode + " " + codewidth);
				ZsSwitch mySwich = db.getValue(locgroupcode, i);
				if (mySwich == null) {
					mySwich = new ZsSwitch();
					mySwich.type = 0;
				}
				mySwich.groupnumb = locgroupcode;
				mySwich.id = i;
				mySwich.isfound = 1;
				mySwich.codewidth = codewidth;

				// Only the code for the learned direction is replaced. setCodeInDevice is called
				// with the same direction for the device's alarms in alarm_db.
				if (action == 0) {
					mySwich.offcode = mycode;
					alarm_db.setCodeInDevice(i, 0);
				} else {
					mySwich.oncode = mycode;
					alarm_db.setCodeInDevice(i, 1);
				}

				// Stored so the next switch created from the menu uses the width just learned.
				lastcodewidth = codewidth;
				Toast.makeText(
						this,
						this.getResources()
								.getText(R.string.seclist_studysuccess)
								.toString(), Toast.LENGTH_SHORT).show();
				db.insert(mySwich);
				// Alarms that were waiting for this code are sent now, so pending timers reach the
				// device with the new code.
				SendAlarmDataList(); // 向硬件发送定时设置信息
				updataListview();
			}
			break;
		case (byte) 0xb6:
			// Resend request. The wait is cleared first so that resending lastMsg does not block
			// for the full timeout.
			waitingback = false;
			sendMessage(lastMsg, lastLen);
			if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
				Toast.makeText(MySecList.this, R.string.not_connected,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case (byte) 0xb3: {
			// Layout: three count bytes, a two-byte year, then month, day, weekday, hour, minute
			// and second.
			if (message.length >= 12) {
				int disum;
				Time time = new Time();
				disum = byteToUnsigned(message[1]) * 65536
						+ byteToUnsigned(message[2]) * 256
						+ byteToUnsigned(message[3]);
				time.year = byteToUnsigned(message[4]) * 256
						+ byteToUnsigned(message[5]);
				time.month = byteToUnsigned(message[6]);
				time.monthDay = byteToUnsigned(message[7]);
				time.weekDay = byteToUnsigned(message[8]);
				time.hour = byteToUnsigned(message[9]);
				time.minute = byteToUnsigned(message[10]);
				time.second = byteToUnsigned(message[11]);
			}
			break;
		}
		case (byte) 0xb2:
			// Alarm report with the same layout SendAlarmData sends. Bit 0 of byte 7 means delete,
			// and the stored alarm with that id is removed if present.
			if (message.length >= 15) {
				MyAlarm myAlarm;
				int flags = byteToUnsigned(message[7]);
				if ((flags & 0x1) > 0) {
					int id = byteToUnsigned(message[1]);
					if (alarm_db.getValue(id) != null)
						alarm_db.delete(id);
				} else {
					// This break leaves the whole switch, so a report naming a device missing from
					// this group is ignored.
					if (byteToUnsigned(message[2]) != 0) {
						ZsSwitch zswitch = db.getValue(locgroupcode,
								byteToUnsigned(message[2]));
						if (zswitch == null)
							break;
					}

					myAlarm = new MyAlarm();
					// Bit 7 adds 2 to the status taken from bit 1, giving 0 or 1 without it and 2
					// or 3 with it.
					if ((flags & 0x80) == 0) {
						if ((flags & 2) > 0)
							myAlarm.status = 1;
						else
							myAlarm.status = 0;
					} else {
						if ((flags & 2) > 0)
							myAlarm.status = 3;
						else
							myAlarm.status = 2;
					}
					if ((flags & 4) > 0)
						myAlarm.action = 1;
					else
						myAlarm.action = 0;
					if ((flags & 8) > 0)
						myAlarm.countdown = 1;
					else
						myAlarm.countdown = 0;

					myAlarm.id = byteToUnsigned(message[1]);
					myAlarm.deviceid = byteToUnsigned(message[2]);
					// Undoes the +1 applied to the high date byte when sending.
					myAlarm.date = (byteToUnsigned(message[10]) - 1) * 256
							+ byteToUnsigned(message[11]);
					myAlarm.resernumb = message[9];
					myAlarm.weekday = byteToUnsigned(message[12]);
					myAlarm.time = byteToUnsigned(message[13]) * 256
							+ byteToUnsigned(message[14]);
					// changed = 0 marks the alarm as already matching the device, so
					// SendAlarmDataList does not send it back.
					myAlarm.changed = 0;
					if (alarm_db.getValue(myAlarm.id) == null) {
						alarm_db.insert(myAlarm);
					} else
						alarm_db.update(myAlarm.id, myAlarm);

				}
			}
			break;
		case (byte) 0xba:
			// Status report: id 0 sets mainSwitchStatus, and any other id updates that switch's
			// stored status.
			if (message.length >= 3) {
				int i = byteToUnsigned(message[1]);
				int status = byteToUnsigned(message[2]);
				if (i == 0)
					mainSwitchStatus = status;
				else {
					ZsSwitch mySwich = db.getValue(locgroupcode, i);
					if (mySwich != null) {
						mySwich.status = status;
						db.update(locgroupcode, i, mySwich);
					}
				}
				updataListview();
			}
			break;
		}
	}

	/**
	 * Gets one frame from 0x7e through 0x7a, unescapes it and checks it. Only a frame with a valid
	 * length, checksum and end byte reaches ProcessData; otherwise 0xab is sent back.
	 */
	private void ProcessCommand(byte[] message, int len) {
		byte[] de_message = new byte[len];
		int i = 0;
		int j = 0;

		// 还原转义字节
		for (i = 0; i < len; i++) {
			// Rebuilds escaped bytes by adding the pair: 70 0e gives 0x7e, 70 0a gives 0x7a, 70 00
			// gives 0x70. The array keeps length len, so any bytes after position j stay 0.
			if (message[i] == 0x70 && (i + 1) < len) {
				de_message[j] = (byte) (message[i] + message[i + 1]);
				i++;
			} else {
				de_message[j] = message[i];
			}
			j++;
		}

		i = 0;
		// The 6 counts the start byte, two length bytes, two checksum bytes and the end byte. A
		// buffer not starting with 0x7e, such as bytes that arrived with no start marker, is
		// dropped here.
		if (de_message.length >= 6 && de_message[i] == 0x7e) {
			int commandlenth = byteToUnsigned(de_message[i + 1]) * 256
					+ byteToUnsigned(de_message[i + 2]);
			if (commandlenth > (de_message.length - 6)) {
				return;
			}
			int sum = 0, receivedSum = 0;
			byte data[] = new byte[commandlenth];
			for (i = 0; i < commandlenth; i++) {
				sum += byteToUnsigned(de_message[i + 3]);
				data[i] = de_message[i + 3];
			}
			receivedSum = byteToUnsigned(de_message[commandlenth + 3]) * 256
					+ byteToUnsigned(de_message[commandlenth + 4]);
			// Both the 16-bit sum and the 0x7a end byte must match. A 0xab reply is sent only when
			// this check fails, not when the frame is too short.
			if ((receivedSum == sum) && (de_message[commandlenth + 5] == 0x7a)) {
				ProcessData(data);

			} else {
				byte[] msg = new byte[1];
				msg[0] = (byte) 0xab;
				sendMessage(msg, 1);
				if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
					Toast.makeText(MySecList.this, R.string.not_connected,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Cuts the stream into frames across reads. 0x7e always starts a new buffer and drops any
	 * partial frame; 0x7a closes the frame and passes it on. Because escaping never lets these
	 * bytes appear inside a frame, the markers cannot be confused with data.
	 */
	private void ProcessDataCommand(byte message[], int len) {
		int i;
		for (i = 0; i < len; i++) {
			if (message[i] == 0x7e) {
				port_data_conmand = new byte[256];
				port_data_conmand[0] = 0x7e;
				port_data_conmand_length = 1;
			} else if (message[i] == 0x7a) {
				// A frame already filling the 256-byte buffer is discarded without processing. The
				// length is reset either way.
				if (port_data_conmand_length < port_data_conmand.length) {
					port_data_conmand[port_data_conmand_length] = 0x7a;
					port_data_conmand_length++;
					ProcessCommand(port_data_conmand, port_data_conmand_length);
				}
				port_data_conmand_length = 0;
			} else if (port_data_conmand_length < port_data_conmand.length) {
				// Bytes beyond 256 are dropped. Bytes arriving after an end marker and before a
				// new 0x7e are stored from index 0, and ProcessCommand then rejects them because
				// they lack the start byte.
				port_data_conmand[port_data_conmand_length] = message[i];
				port_data_conmand_length++;
			}
		}
	}

	/**
	 * Maps a signed byte to 0 to 255: −1 becomes 255 and −128 becomes 128.
	 */
	private static int byteToUnsigned(byte data) {
		int iout;
		if (data >= 0)
			iout = data;
		else
			iout = data + 256;
		return iout;
	}

	// 更新列表
	private void updataListview() {
		// The mData field is replaced rather than refilled. The adapter reads the field on every
		// call, so the UPDATA_LIST message makes it show the new list. The 100 ms sleep runs on
		// the caller's thread.
		mData.clear();
		mData = getData(1);
		SystemClock.sleep(100);
		Message message = new Message();
		message.what = UPDATA_LIST;
		mHandler.sendMessage(message);
	}

	/**
	 * All callbacks run on the UI thread. The chat service, the TimeThread, AutoPairThread and the
	 * SMS observer all reach this screen only through this handler.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				if (D)
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);// 连接状态改变
				break;
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				// construct a string from the buffer
				String writeMessage = new String(writeBuf);
				break;
			// arg1 holds the number of valid bytes in the buffer. Only that many are framed, since
			// the buffer may be longer.
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				int readlen = msg.arg1;
				ProcessDataCommand(readBuf, readlen);
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				String temp = (getResources()
						.getText(R.string.seclist_conect)).toString();
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(),
						temp + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				openOptionsMenu();
				// 连接后同步当前时间
				Calendar c = Calendar.getInstance();
				byte msgData[] = new byte[9];
				msgData[0] = (byte) 0xa5;
				msgData[1] = (byte) ((c.get(Calendar.YEAR) / 256) % 256);
				msgData[2] = (byte) (c.get(Calendar.YEAR) % 256);
				// Calendar months start at 0 and weekdays at Sunday = 1, so the device gets months
				// 1 to 12 and weekdays 0 (Sunday) to 6.
				msgData[3] = (byte) (c.get(Calendar.MONTH) + 1);
				msgData[4] = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
				msgData[5] = (byte) c.get(Calendar.DAY_OF_MONTH);
				msgData[6] = (byte) c.get(Calendar.HOUR_OF_DAY);
				msgData[7] = (byte) c.get(Calendar.MINUTE);
				msgData[8] = (byte) c.get(Calendar.SECOND);
				MySecList.sendMessage(msgData, 9);
				if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
					Toast.makeText(MySecList.this, R.string.not_connected,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case MESSAGE_TOAST:
				// Each toast from the chat service reopens the device picker with type 1, unless
				// devliston is 1.
				if (mChatService != null) {
					if (devliston != 1) {
						Toast.makeText(getApplicationContext(),
								msg.getData().getString(TOAST),
								Toast.LENGTH_SHORT).show();
						Intent serverIntent = new Intent(MySecList.this,
								DeviceListActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("type", 1);
						serverIntent.putExtras(bundle);
						startActivityForResult(serverIntent,
								REQUEST_CONNECT_DEVICE);
					}
				}
				break;
			case UPDATA_LIST:
				// The list redraw that updataListview requests. Both calls run here on the UI
				// thread.
				adapter.notifyDataSetChanged();
				listview.invalidateViews();
				break;
			case MESSAGE_TIMER:
				// Releases the click lock about 800 ms after a guarded click started a TimeThread.
				actioning = false;
				break;
			case MESSAGE_AUTOPAIR:
				String reser_ok = getResources().getText(R.string.reser_ok)
						.toString();
				String reser_cancel = getResources()
						.getText(R.string.reser_cancel).toString();
				// Posted by AutoPairThread about four seconds after the first pairing request. It
				// offers to open the password screen.
				new AlertDialog.Builder(MySecList.this)
						.setIcon(android.R.drawable.dialog_frame)
						.setTitle(R.string.seclist_changepasw)
						.setPositiveButton(reser_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Intent passwordIntent = new Intent(
												MySecList.this,
												SetPassword.class);
										startActivityForResult(passwordIntent,
												REQUEST_SET_PASSWORD);
									}
								}).setNegativeButton(reser_cancel, null)
						.create().show();
				break;
			case MESSAGE_LOCCONTRL:
				// Refreshes the rows directly instead of through updataListview, then broadcasts
				// the change.
				mData = getData(1);
				SystemClock.sleep(100);
				adapter.notifyDataSetChanged();
				listview.invalidateViews();
				SendBroadcast(MySecList.this);
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

	@Override
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serverIntent = null;
		switch (item.getItemId()) {
		case R.id.scan:
			// Opens the picker with type 1 unless devliston is 1. In that case the item falls
			// through and returns false.
			if (devliston != 1) {
				serverIntent = new Intent(this, DeviceListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 1);
				serverIntent.putExtras(bundle);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				return true;
			}
			break;
		// Creates a new switch in the current group. This needs a chosen device, because both the
		// id search and the first code start from addr.
		case R.id.newswitch:
			if (addr.equals("") == true) {
				Toast.makeText(
						this,
						(getResources().getText(R.string.seclist_checkconect))
								.toString(), Toast.LENGTH_SHORT).show();
				return false;
			}
			int code = Integer.parseInt(addr, 16);
			// Takes the lowest free id starting at 1, so deleted ids are reused first.
			int id = 1;
			while (true) {
				ZsSwitch mySwich = db.getValue(code, id);
				if (mySwich == null)
					break;
				id++;
			}
			// Ids 50 and up are refused, matching the 1 to 49 range that ProcessData accepts in
			// 0xb1 reports.
			if (id >= 50) { // 添加失败
				Toast.makeText(this,
						(getResources().getText(R.string.seclist_addfail))
								.toString(), Toast.LENGTH_SHORT).show();
				break;
			} else {
				// The on code starts at the group code and moves up until db.getValueByCode finds
				// no switch using it. Any byte equal to 0x7e or 0x7a is skipped: 0x5B2E7D followed
				// by 0x5B2E7E becomes 0x5B2E7F.
				int groupnumb = code;
				ZsSwitch mySwich = db.getValueByCode(code);
				while (mySwich != null) {
					code++;
					if ((code % 256 == 0x7e) || (code % 256 == 0x7a)) {
						code++;
					}
					if ((code / 256 % 256 == 0x7e)
							|| (code / 256 % 256 == 0x7a)) {
						code += 256;
					}
					if ((code / 65536 % 256 == 0x7e)
							|| (code / 65536 % 256 == 0x7a)) {
						code += 65536;
					}
					mySwich = db.getValueByCode(code);
				}
				if (mySwich == null)
					mySwich = new ZsSwitch();
				mySwich.groupnumb = groupnumb;
				mySwich.id = id;
				mySwich.type = 0;
				mySwich.isfound = 1;
				mySwich.codewidth = lastcodewidth;
				mySwich.oncode = code; // 开编码
				// The off code is the next free code above the on code, found with the same
				// skipping rules, so the two codes of a new switch usually differ by 1.
				code++;
				while (db.getValueByCode(code) != null) {
					code++;
					if ((code % 256 == 0x7e) || (code % 256 == 0x7a)) {
						code++;
					}
					if ((code / 256 % 256 == 0x7e)
							|| (code / 256 % 256 == 0x7a)) {
						code += 256;
					}
					if ((code / 65536 % 256 == 0x7e)
							|| (code / 65536 % 256 == 0x7a)) {
						code += 65536;
					}
				}
				mySwich.offcode = code;
				db.insert(mySwich); // 将该设备写入数据库
				// The new row is stored before it is sent, so the switch stays in the list even if
				// sendMessage drops the frame while disconnected.
				SendSwitchData(mySwich, 1); // 发送指令添加该设备
				updataListview();
				isChanged = 1;
				saveChange(isChanged);
			}
			return true;

		case R.id.set_password:
			Intent passwordIntent = new Intent(this, SetPassword.class);
			startActivityForResult(passwordIntent, REQUEST_SET_PASSWORD);
			return true;
		case R.id.menu_about:
			LayoutInflater factory = LayoutInflater.from(this);
			final View view = factory.inflate(R.layout.about, null);
			String reser_ok = getResources().getText(R.string.reser_ok)
					.toString();
			AlertDialog ad = new AlertDialog.Builder(MySecList.this)
					.setIcon(R.drawable.zhukong1)
					.setTitle("SmartHome v1.0")
					.setView(view)
					.setNegativeButton(
							getResources().getText(R.string.seclist_update)
									.toString(),
							new DialogInterface.OnClickListener() {
								// The negative button of the about dialog opens a web page in the
								// browser.
								public void onClick(DialogInterface dialog,
										int which) {
									Uri uri = Uri
											.parse("http://www.vendor.example");
									Intent it = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(it);
								}
							})
					.setPositiveButton(reser_ok, null).create();
			ad.show();
			break;
		case R.id.menu_help:
			reser_ok = getResources().getText(R.string.reser_ok).toString();
			factory = LayoutInflater.from(this);
			final View view1 = factory.inflate(R.layout.help, null);
			AlertDialog ad1 = new AlertDialog.Builder(MySecList.this)
					.setIcon(android.R.drawable.dialog_frame)
					.setTitle(R.string.seclist_help).setView(view1)
					.setPositiveButton(reser_ok, null).create();
			ad1.show();
			break;
		case R.id.menu_sms:
			// Its return refreshes the rows and broadcasts the change under REQUEST_SMS_SETTING.
			Intent myintent = new Intent(this, SMSSetting.class);
			startActivityForResult(myintent, REQUEST_SMS_SETTING);
			break;
		}
		// Items that only show a dialog or break out of the switch report the selection as
		// unhandled.
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns the detector's result. Since only onFling ever acts, taps and long presses still
		// reach the list's own listeners.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// e1：第1个ACTION_DOWN MotionEvent
		// e2：最后一个ACTION_MOVE MotionEvent
		// velocityX：X轴上的移动速度，像素/秒
		// velocityY：Y轴上的移动速度，像素/秒

		if (e1 == null || e2 == null)
			return false;

		// A swipe left of more than 80 px moves MainTab to tab index 2, and a swipe right to index
		// 1. The fling is never consumed.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {// 向左滑动时切换到第三个标签页
			MainTab.tabHost.setCurrentTab(2);
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {// 向右滑动时切换到第二个标签页
			MainTab.tabHost.setCurrentTab(1);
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

	/**
	 * Cached child views of one row, stored as the row view's tag so recycled rows skip
	 * findViewById.
	 */
	public final class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView info;
		public Button viewBtn;
		public ToggleButton toggleButton;
	}

	/**
	 * A one-shot timer thread. It sleeps 800 ms and then posts MESSAGE_TIMER, which clears
	 * actioning.
	 */
	public class TimeThread extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(800);
				Message msg = new Message();
				msg.what = MESSAGE_TIMER;
				mHandler.sendMessage(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Answers the first pairing request by setting the PIN on the device chosen in the picker. It
	 * then stores is1stTime = 1 and starts AutoPairThread. Later requests do nothing.
	 */
	public class PairingRequest extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (is1stTime == 0) {
				try {
					ClsUtils.setPin(device.getClass(), device, "1999"); // 手机和蓝牙采集器配对
				} catch (Exception e) {
					Log.d("mylog", "setPiN failed!");
					e.printStackTrace();
				}
				is1stTime = 1;
				SharedPreferences.Editor sharedata = getSharedPreferences(
						"data", MODE_PRIVATE).edit();
				sharedata.putInt("is1stTime", is1stTime);
				sharedata.commit();
				// The 4 s delay in AutoPairThread comes before the password prompt is offered.
				new AutoPairThread().start();
			}
		}
	}

	/**
	 * Sleeps 4 s and then posts MESSAGE_AUTOPAIR.
	 */
	public class AutoPairThread extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(4000);
				Message msg = new Message();
				msg.what = MySecList.MESSAGE_AUTOPAIR;
				mHandler.sendMessage(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Row views read mData, the field, at each call. The row count and contents always follow the
	 * latest list that updataListview or getData put there.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// A new row view is inflated only when there is no view to recycle. Otherwise the
			// holder is taken back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mylistview, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				holder.viewBtn = (Button) convertView
						.findViewById(R.id.view_btn);
				holder.toggleButton = (ToggleButton) convertView
						.findViewById(R.id.toggle_Button);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final int index = position;
			// 根据设备类型显示图标
			int showtype = (Integer) mData.get(position).get("img");
			switch (showtype) {
			case -1:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.zhukong1);
				else
					holder.img.setBackgroundResource(R.drawable.zhukong2);
				break;
			case 0:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.kaiguan1);
				else
					holder.img.setBackgroundResource(R.drawable.kaiguan2);
				break;
			case 1:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.chazuo1);
				else
					holder.img.setBackgroundResource(R.drawable.chazuo2);
				break;
			case 2:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.candeng1);
				else
					holder.img.setBackgroundResource(R.drawable.candeng2);
				break;
			case 3:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.bideng1);
				else
					holder.img.setBackgroundResource(R.drawable.bideng2);
				break;
			case 4:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.taideng1);
				else
					holder.img.setBackgroundResource(R.drawable.taideng2);
				break;
			case 5:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.zhudeng1);
				else
					holder.img.setBackgroundResource(R.drawable.zhudeng2);
				break;
			case 6:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.dianshi1);
				else
					holder.img.setBackgroundResource(R.drawable.dianshi2);
				break;
			case 7:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.fengshang1);
				else
					holder.img.setBackgroundResource(R.drawable.fengshang2);
				break;
			case 8:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.kongtiao1);
				else
					holder.img.setBackgroundResource(R.drawable.kongtiao2);
				break;
			case 9:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.gongfang1);
				else
					holder.img.setBackgroundResource(R.drawable.gongfang2);
				break;
			case 10:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.touyingyi1);
				else
					holder.img.setBackgroundResource(R.drawable.touyingyi2);
				break;
			case 11:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.chuanglian1);
				else
					holder.img.setBackgroundResource(R.drawable.chuanglian2);
				break;
			case 12:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.xinshebei1);
				else
					holder.img.setBackgroundResource(R.drawable.xinshebei2);
				break;
			default:
				if ((Integer) mData.get(position).get("isfound") == 1)
					holder.img.setBackgroundResource(R.drawable.kaiguan1);
				else
					holder.img.setBackgroundResource(R.drawable.kaiguan2);
				break;
			}

			// Status 1 shows the on image and checks the toggle. Any other value, including
			// alarm-style 2 or 3, shows off.
			if ((((Integer) mData.get(position).get("status")).intValue()) == 1)
				holder.toggleButton.setBackgroundResource(R.drawable.on);
			else
				holder.toggleButton.setBackgroundResource(R.drawable.off);
			holder.title.setText((String) mData.get(position).get("title"));
			holder.info.setText((String) mData.get(position).get("info"));
			holder.toggleButton.setText("");

			if ((((Integer) mData.get(position).get("status")).intValue()) == 1)
				holder.toggleButton.setChecked(true);
			else
				holder.toggleButton.setChecked(false);

			// 点击图标进入修改名字界面
			holder.img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// index 0 is the main device, which cannot be renamed.
					if (index == 0)
						Toast.makeText(
								getApplicationContext(),
								(getResources()
										.getText(R.string.seclist_nochangename))
										.toString(), Toast.LENGTH_SHORT)
								.show();
					else
						changeName(index);
				}
			});
			// 点击按钮进入设备开关的定时设置
			holder.viewBtn.setOnClickListener(new View.OnClickListener() {
				// Guarded by the click lock, so a double tap opens the alarm screen only once.
				public void onClick(View v) {
					if (actioning == false) {
						actioning = true;
						timethread = new TimeThread();
						timethread.start();
						SetTime(index);
					}
				}
			});
			final ToggleButton togbtn = holder.toggleButton;
			// 设备开关事件
			holder.toggleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click has already flipped the toggle, so a click during the lock flips
					// it back and nothing is sent.
					if (actioning == true) {
						togbtn.setChecked(!togbtn.isChecked());
					} else {
						actioning = true;
						timethread = new TimeThread();
						timethread.start();
						String id = (String) mData.get(index).get("id");
						int myid = Integer.parseInt(id);
						ZsSwitch mySwitch = new ZsSwitch();
						int codewidth = 0;
						// A switch row is fetched from the database for its codes and width. The
						// main device uses the fixed codes with width 0.
						if (myid != 0) {
							mySwitch = db.getValue(locgroupcode, myid);
							codewidth = mySwitch.codewidth;
						} else {
							mySwitch.oncode = MAIN_ON_CODE;
							mySwitch.offcode = MAIN_OFF_CODE;
						}
						String smsString;
						// The toggle's new checked state decides the direction: checked sends the
						// on code, unchecked the off code.
						if (togbtn.isChecked() == true) {
							smsString = getResources().getString(
									R.string.devicename_kaiguan)
									+ myid + getResources().getString(
									R.string.countdown_open);
							togbtn.setBackgroundResource(R.drawable.on);
							byte command[] = new byte[5];
							command[0] = (byte) 0xa1;
							int i = mySwitch.oncode;
							command[1] = (byte) ((i / 256 / 256) % 256);
							command[2] = (byte) ((i / 256) % 256);
							command[3] = (byte) (i % 256);
							command[4] = (byte) codewidth;
							// Without a connection, the SMS fallback texts a message naming the
							// switch id when it is enabled. Otherwise, or when the text fails, a
							// toast is shown and the row is redrawn with its stored status.
							if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
								// 蓝牙未连接时改用短信控制
								if (enableSms == 1) {
									try {
										SMSSend mySend = new SMSSend(
												MySecList.this);
										mySend.sendSMS(null, serverPhonenum, smsString);
										Toast.makeText(
												getApplicationContext(),
												MySecList.this
														.getResources()
														.getText(
																R.string.sms_sucess)
														.toString(),
												Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										Toast.makeText(getApplicationContext(), R.string.sms_fail,
												Toast.LENGTH_SHORT).show();
										updataListview();
										return;
									}
								} else {
									Toast.makeText(
											getApplicationContext(),
											MySecList
													.this
													.getResources()
													.getText(
															R.string.seclist_checkconect)
													.toString(),
											Toast.LENGTH_SHORT).show();
									updataListview();
									return;
								}
							} else {
								MySecList.sendMessage(command, 5);
							}
							// The stored status changes once the frame or the text went out. The
							// refresh then redraws the row from the database.
							mySwitch.status = 1;
							if (myid != 0)
								db.update(locgroupcode, myid, mySwitch);
							else
								mainSwitchStatus = mySwitch.status;
							updataListview();
						} else {
							smsString = getResources().getString(
									R.string.devicename_kaiguan)
									+ myid + getResources().getString(
									R.string.countdown_off);
							togbtn.setBackgroundResource(R.drawable.off);
							byte command[] = new byte[5];
							command[0] = (byte) 0xa1;
							int i = mySwitch.offcode;
							command[1] = (byte) ((i / 256 / 256) % 256);
							command[2] = (byte) ((i / 256) % 256);
							command[3] = (byte) (i % 256);
							command[4] = (byte) codewidth;
							if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
								// 蓝牙未连接时改用短信控制
								if (enableSms == 1) {
									try {
										SMSSend mySend = new SMSSend(
												MySecList.this);
										mySend.sendSMS(null, serverPhonenum, smsString);
										Toast.makeText(
												getApplicationContext(),
												MySecList.this
														.getResources()
														.getText(
																R.string.sms_sucess)
														.toString(),
												Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										Toast.makeText(getApplicationContext(), R.string.sms_fail,
												Toast.LENGTH_SHORT).show();
										updataListview();
										return;
									}
								} else {
									Toast.makeText(
											getApplicationContext(),
											MySecList
													.this
													.getResources()
													.getText(
															R.string.seclist_checkconect)
													.toString(),
											Toast.LENGTH_SHORT).show();
									updataListview();
									return;
								}
							} else {
								MySecList.sendMessage(command, 5);
							}

							// Same as the on branch, with the off code and status 0.
							mySwitch.status = 0;
							if (myid != 0)
								db.update(locgroupcode, myid, mySwitch);
							else
								mainSwitchStatus = mySwitch.status;
							updataListview();
						}
						// The text is cleared so the toggle shows only its on or off background
						// and no label.
						togbtn.setText("");
					}
				}
			});
			return convertView;
		}
	}

}
