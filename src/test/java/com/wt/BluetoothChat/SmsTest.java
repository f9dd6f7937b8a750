package com.wt.BluetoothChat;

import static com.wt.BluetoothChat.Phone.addSwitch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.wt.stub.SmsInbox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	private static final Uri INBOX = Uri.parse("content://sms/inbox");
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.close();
	}

	/**
	 * Uses the same number the tests set as MySecList.serverPhonenum, so the text counts as coming
	 * from the server.
	 */
	private void receive(String body) {
		receive("5550100", body);
	}

	/**
	 * Inserts the text with read set to 0; unread() below counts rows still in that state.
	 */
	private void receive(String from, String body) {
		ContentValues text = new ContentValues();
		text.put("address", from);
		text.put("body", body);
		text.put("date", System.currentTimeMillis());
		text.put("read", 0);
		phone.list.getContentResolver().insert(INBOX, text);
		Phone.idle();
	}

	private int unread() {
		Cursor c = phone.list.getContentResolver().query(INBOX, null, "read = 0", null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static ShadowSmsManager.TextSmsParams lastText() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/**
	 * Checks that saving the SMS settings sets the statics, that later switches and scenes follow
	 * the chosen group, and that the settings persist in the "data" preferences.
	 */
	@Test
	public void settingsAreSavedAndReadBackOnTheNextStart() {
		addSwitch(1, 0, 0, 0x100, 0x101, 24);
		MySecList list = phone.start();
		Scene scenes = Robolectric.buildActivity(Scene.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.menu_sms);
		SMSSetting settings = Phone.open(list, SMSSetting.class);
		((CheckBox) settings.findViewById(R.id.checkBox1)).setChecked(true);
		((EditText) settings.findViewById(R.id.editText1)).setText("5550100");
		// Adds a scene to Phone.GROUP before saving, so the scene tab has exactly one cell to show
		// once it reloads for that group.
		MyScene scene = new MyScene();
		scene.groupnumb = Phone.GROUP;
		new SceneDBHelper(list).addnew(scene);
		settings.findViewById(R.id.button1).performClick();
		Phone.finish(list, settings);
		assertEquals(1, MySecList.enableSms);
		assertEquals(Phone.GROUP, MySecList.locgroupcode);
		// A new switch from the menu then lands in the chosen group and shows in the list.
		shadowOf(list).clickMenuItem(R.id.newswitch);
		assertNotNull(new dbHelper(list).getValue(Phone.GROUP, 2));
		// Expects three rows in the device list once switch 1 and the new switch 2 are both
		// present.
		assertEquals(3, ((ListView) list.findViewById(R.id.main_switchs)).getAdapter().getCount());
		// The scene tab reloads for the chosen group.
		Phone.idle();
		assertEquals(1, ((GridView) scenes.findViewById(R.id.scene_main_gridview)).getAdapter().getCount());

		SharedPreferences data = list.getSharedPreferences("data", 0);
		assertEquals(1, data.getInt("enableSms", 0));
		// A fresh Phone start must restore both enableSms and the number from the stored
		// preferences.
		new Phone().start();
		assertEquals(1, MySecList.enableSms);
		assertEquals("5550100", MySecList.serverPhonenum);
	}

	/**
	 * With no connect step, the toggle in row 0 falls back to texting the set number; the text is
	 * the device name, "0" and the open word.
	 */
	@Test
	public void withoutALinkTheToggleTextsTheSetNumberWhenSmsIsEnabled() {
		MySecList list = phone.start();
		MySecList.enableSms = 1;
		MySecList.serverPhonenum = "5550100";
		phone.row(0).findViewById(R.id.toggle_Button).performClick();
		assertEquals("5550100", lastText().getDestinationAddress());
		assertEquals(list.getString(R.string.devicename_kaiguan) + "0"
				+ list.getString(R.string.countdown_open), lastText().getText());
		assertEquals(list.getString(R.string.sms_sucess), ShadowToast.getTextOfLatestToast());
		assertEquals(1, MySecList.mainSwitchStatus);
	}

	/**
	 * Checks all-on and all-off, single switches, scenes and reservations run by text, and texts
	 * that must be ignored.
	 */
	@Test
	public void receivedCommandsRunAndAreMarkedRead() {
		addSwitch(1, 0, 0, 0x100, 0x101, 24);
		addSwitch(2, 0, 0, 0x5B2E7E, 0x5B2E7F, 36);
		// Registers SmsInbox under the "sms" authority so that inserts into the inbox URI have a
		// provider to go to.
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		MySecList list = phone.connect();
		MySecList.serverPhonenum = "5550100";
		dbHelper db = new dbHelper(list);

		receive("全开");
		assertArrayEquals(new byte[] { (byte) 0xa0, 0x2e, (byte) 0x89, (byte) 0xf5, 24 },
				phone.waitForSent(0xa0, 1).get(0));
		assertEquals(1, db.getValue(Phone.GROUP, 1).status);
		receive("全关");
		// All-off differs from all-on in byte 3 (0xfa against 0xf5) and clears every switch as
		// well as the main status.
		assertEquals((byte) 0xfa, phone.waitForSent(0xa0, 2).get(1)[3]);
		assertEquals(0, db.getValue(Phone.GROUP, 1).status);
		assertEquals(0, db.getValue(Phone.GROUP, 2).status);
		assertEquals(0, MySecList.mainSwitchStatus);

		receive("开关2打开");
		// Switch 2's on code 0x5B2E7E reaches the box as the bytes 0x5b, 0x2e, 0x7e, followed by
		// its 36.
		assertArrayEquals(new byte[] { (byte) 0xa1, 0x5b, 0x2e, 0x7e, 36 }, phone.waitForSent(0xa1, 1).get(0));
		assertEquals(1, db.getValue(Phone.GROUP, 2).status);
		receive("开关2关闭");
		assertArrayEquals(new byte[] { (byte) 0xa1, 0x5b, 0x2e, 0x7f, 36 }, phone.waitForSent(0xa1, 2).get(1));
		assertEquals(0, db.getValue(Phone.GROUP, 2).status);

		SceneDBHelper scenes = new SceneDBHelper(list);
		MyScene scene = new MyScene();
		scene.groupnumb = Phone.GROUP;
		scene.deviceidon = "1";
		int sceneId = scenes.addnew(scene);
		// A scene that does not exist runs nothing and leaves the next one free to run.
		receive("情景9打开");
		receive("情景" + sceneId + "打开");
		assertArrayEquals(new byte[] { (byte) 0xa1, 0, 1, 0, 24 }, phone.waitForSent(0xa1, 3).get(2));
		assertEquals(1, scenes.getValue(Phone.GROUP, sceneId).status);

		ReservationDBHelper reservations = new ReservationDBHelper(list);
		ReservationClass reservation = new ReservationClass();
		reservation.groupnumb = Phone.GROUP;
		int reserId = reservations.addnew(reservation);
		Phone.addAlarm(1, reserId, 0);
		receive("预约" + reserId + "打开");
		// Reservation texts toggle bit 2 of byte 7 in the 0xa3 frame, as the reservation tab does.
		assertEquals(2, phone.waitForSent(0xa3, 1).get(0)[7] & 2);
		assertEquals(1, reservations.getValue(Phone.GROUP, reserId).status);
		receive("预约" + reserId + "关闭");
		assertEquals(0, phone.waitForSent(0xa3, 2).get(1)[7] & 2);
		assertEquals(0, reservations.getValue(Phone.GROUP, reserId).status);

		// A text that is no command, and a command from another number, run nothing and stay unread.
		int before = phone.box.received.size();
		receive("晚上好");
		receive("5550199", "开关2打开");
		// Both ignored texts stay unread, and no frame is added to the box.
		assertEquals(2, unread());
		assertEquals(before, phone.box.received.size());
		assertEquals(0, db.getValue(Phone.GROUP, 2).status);
	}
}
