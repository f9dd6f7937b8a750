/*
 * Watches the SMS store and turns unread texts from MySecList.serverPhonenum into home-control
 * commands. On each change, onChange reads unread inbox rows newest first and matches each body
 * against command words from the app's string resources. It then calls AllOnOff, a single-device
 * switch, a scene or a reservation through the shared database helpers. When a command runs, the
 * handler gets a MESSAGE_LOCCONTRL message and the text is marked read; other texts stay unread
 * and are looked at again on the next change.
 */
package com.wt.BluetoothChat.SMS;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.wt.BluetoothChat.MyReservation;
import com.wt.BluetoothChat.MySecList;
import com.wt.BluetoothChat.R;
import com.wt.BluetoothChat.ReservationDBHelper;
import com.wt.BluetoothChat.Scene;
import com.wt.BluetoothChat.SceneDBHelper;
import com.wt.BluetoothChat.TimeDBHelper;
import com.wt.BluetoothChat.dbHelper;

public class SMSDBObserver extends ContentObserver {
	public static final String SMS_URI_INBOX = "content://sms/inbox"; // 收信箱
	private Context ctx = null;
	/**
	 * Given to super as the callback handler and also used as the target of the MESSAGE_LOCCONTRL
	 * notices sent after each command.
	 */
	private final Handler mHandler;
	private dbHelper db;
	private TimeDBHelper alarm_db;
	private ReservationDBHelper reser_db;
	private SceneDBHelper scene_db;

	public SMSDBObserver(Handler handler, Context context) {
		super(handler);
		ctx = context;
		this.mHandler = handler;
		this.db = new dbHelper(context);
		this.scene_db = new SceneDBHelper(context);
		this.reser_db = new ReservationDBHelper(context);
		this.alarm_db = new TimeDBHelper(context);
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		try {
			Uri inboxUri = Uri.parse(SMS_URI_INBOX);
			// Only unread rows come back, so handled texts, which are set to read=1, never run
			// twice. Columns are read by position: 0 is _id, 1 is address, 3 is body.
			Cursor cur = ctx.getContentResolver().query(inboxUri,
					new String[] { "_id", "address", "read", "body" }, "read = 0",
					null, "date desc"); // "0"表示未读短信， "1"表示已读短信
			cur.moveToFirst();
			int rowCount = cur.getCount();
			if (rowCount >= 1) {
				// Command words are loaded once per change and matched as substrings, so a body
				// may carry other text around them.
				String allon = ctx.getResources().getString(R.string.allon);
				String alloff = ctx.getResources().getString(R.string.alloff);
				String kaiguan = ctx.getResources().getString(R.string.devicename_kaiguan);
				String scenesms = ctx.getResources().getString(R.string.sms_scene);
				String reser_sms = ctx.getResources().getString(R.string.sms_reser);
				String dakai = ctx.getResources().getString(R.string.countdown_open);
				String guanbi = ctx.getResources().getString(R.string.countdown_off);
				String dakai_mode = ctx.getResources().getString(R.string.scene_device_item_on);
				String guanbi_mode = ctx.getResources().getString(R.string.scene_device_item_off);
				String allon_sucess = ctx.getResources().getString(R.string.allon_sucess);
				String alloff_sucess = ctx.getResources().getString(R.string.alloff_sucess);
				// moveToNext sits in the loop increment, so every continue still advances one row.
				for (int i = 0; i < rowCount; i++, cur.moveToNext()) {
					String body = cur.getString(3); // 短信内容
					String mobno = cur.getString(1);
					// Only texts from the set server number are commands; others stay unread.
					if (!PhoneNumberUtils.compare(mobno, MySecList.serverPhonenum))
						continue;
					try {
						// All-on is tested before all-off. A body that also contains the matching
						// success text is not run again as a command.
						if ((body.indexOf(allon) != -1)&&(body.indexOf(allon_sucess) == -1)) {
							AllOnOff(1);
						} else if ((body.indexOf(alloff) != -1)&&(body.indexOf(alloff_sucess) == -1)) {
							AllOnOff(0);
						} else if (body.indexOf(kaiguan) != -1) {
							// Each keyword is removed and the rest must be the bare number. For
							// example, kaiguan + dakai + "3" leaves "3" and turns device 3 on. Any
							// leftover text or space makes parseInt throw, which lands in the
							// catch below.
							body = body.replace(kaiguan, "");
							int isOpen;
							if (body.indexOf(dakai) != -1) {
								isOpen = 1;
								body = body.replace(dakai, "");
							} else if (body.indexOf(dakai_mode) != -1) {
								isOpen = 1;
								body = body.replace(dakai_mode, "");
							} else if (body.indexOf(guanbi) != -1) {
								isOpen = 0;
								body = body.replace(guanbi, "");
							} else if(body.indexOf(guanbi_mode) != -1){
								isOpen = 0;
								body = body.replace(guanbi_mode, "");
							}else {
								// 无法识别的指令
								continue;
							}
							int device_id = Integer.parseInt(body);
							if (isOpen == 0) {
								MySecList.DevOnOff(db, device_id, false);
							} else {
								MySecList.DevOnOff(db, device_id, true);
							}
						} else if (body.indexOf(scenesms) != -1) {
							body = body.replace(scenesms, "");
							if (body.indexOf(dakai) != -1) {
								body = body.replace(dakai, "");
							} else if (body.indexOf(dakai_mode) != -1) {
								body = body.replace(dakai_mode, "");
							}  else {
								// 无法识别的指令
								continue;
							}
							int scene_id = Integer.parseInt(body);
							Scene.SetSceneOnOff(scene_id, scene_db, db);
						} else if (body.indexOf(reser_sms) != -1) {
							body = body.replace(reser_sms, "");
							// The flag passed on is 0 for the open words and 1 for the close
							// words, the reverse of the device branch.
							int isOpen;
							if (body.indexOf(dakai) != -1) {
								isOpen = 0;
								body = body.replace(dakai, "");
							} else if (body.indexOf(dakai_mode) != -1) {
								isOpen = 0;
								body = body.replace(dakai_mode, "");
							}else if (body.indexOf(guanbi) != -1) {
								isOpen = 1;
								body = body.replace(guanbi, "");
							} else if (body.indexOf(guanbi_mode) != -1) {
								isOpen = 1;
								body = body.replace(guanbi_mode, "");
							}else {
								// 无法识别的指令
								continue;
							}
							int reser_id = Integer.parseInt(body);
							MyReservation.SetReservationOnOff(reser_id, isOpen,alarm_db, reser_db, db);
						} else {
							// Not a command: left unread.
							continue;
						}
					} catch (Exception e) {
						// A command that can't be run, such as one without a number, is left unread too.
						e.printStackTrace();
						continue;
					}
					// Reached only when a command ran without throwing. The handler is told with
					// arg1 4, then the row is marked read by its _id.
					mHandler.obtainMessage(MySecList.MESSAGE_LOCCONTRL, 4, -1).sendToTarget();
					ContentValues values = new ContentValues();
					values.put("read", "1");
					ctx.getContentResolver().update(
							Uri.parse(SMS_URI_INBOX), values,
							" _id=?", new String[] { "" + cur.getInt(0) });
				}
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the whole system on (1) or off (0). It records the state in MySecList.mainSwitchStatus,
	 * calls setAllOn on release 2.2 or later, and sends a 5-byte frame.
	 */
	public void AllOnOff(int isOpen) {
		String release = android.os.Build.VERSION.RELEASE;
		// The first three characters of the release are parsed: "4.4.2" gives 4.4, and "10" stays
		// 10.
		String version = release.length() > 3 ? release.substring(0, 3) : release;
		Log.d("11", version);
		if (Float.valueOf(version) >= 2.2) {
			db.setAllOn(isOpen);
		}
		byte[] message1 = new byte[5];
		MySecList.mainSwitchStatus = isOpen;
		int times_codewidth = db.GetMaxTimesCodewidth(MySecList.locgroupcode);
		final int GENERAL = 0xA0;
		if (isOpen == 1) {
			final int ARM = 0xF5; // 布防

			// The frame is 0xA0, the group code high byte, the group code low byte, 0xF5 to arm or
			// 0xFA to disarm, then the code width cut to one byte. For example, locgroupcode 4660
			// gives bytes 18 and 52.
			message1[0] = (byte) GENERAL;
			message1[1] = (byte) (MySecList.locgroupcode / 256 % 256);
			message1[2] = (byte) (MySecList.locgroupcode % 256);
			message1[3] = (byte) ARM;
			message1[4] = (byte) times_codewidth;
			MySecList.sendMessage(message1, 5);
		} else {
			final int DISARM = 0xFA; // 撤防

			message1[0] = (byte) GENERAL;
			message1[1] = (byte) (MySecList.locgroupcode / 256 % 256);
			message1[2] = (byte) (MySecList.locgroupcode % 256);
			message1[3] = (byte) DISARM;
			message1[4] = (byte) times_codewidth;
			MySecList.sendMessage(message1, 5);
		}
	}
}
