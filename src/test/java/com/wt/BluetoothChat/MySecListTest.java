/*
 * Drives MySecList end to end through Phone: switches are written straight into the database, the
 * activity links to the switch box over Robolectric's Bluetooth socket, and each test checks the
 * payloads the box received, the toasts shown, the stored rows and MySecList's static fields.
 * JUnit builds a new test instance for each method, so the phone field resets those statics before
 * every test, and tearDown ends the link afterwards. Waits poll the main looper until a condition
 * holds, because replies arrive asynchronously.
 */
package com.wt.BluetoothChat;

import static com.wt.BluetoothChat.Phone.addSwitch;
import static com.wt.BluetoothChat.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MySecListTest {
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		// Stops the chat service and closes the socket's input feed, so this test's link ends
		// before the next test starts.
		phone.close();
	}

	private static int icon(View row) {
		// Reads the resource id that the row image's background drawable was created from, for
		// comparison with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.img)).getBackground()).getCreatedFromResId();
	}

	private int rowCount() {
		return ((ListView) phone.list.findViewById(R.id.main_switchs)).getAdapter().getCount();
	}

	@Test
	public void theListShowsTheMainDeviceThenTheGroupsSwitches() {
		addSwitch(2, 1, 1, 0x100, 0x101, 24);
		addSwitch(3, 0, 0, 0x102, 0x103, 24);
		phone.connect();
		// An 0xb1 report for switch 3 (on 00 01 02, off 00 01 03, width 24); the wait below ends
		// once stored switch 3 is marked found.
		phone.report(0xb1, 3, 0, 1, 2, 0, 1, 3, 24);
		waitFor(() -> new dbHelper(phone.list).getValue(Phone.GROUP, 3).isfound == 1);
		phone.report(0xba, 0, 0);
		// After the 0xba report, the wait ends when row 2 shows kaiguan1, the icon asserted for
		// the type 0, status 0 switch.
		waitFor(() -> icon(phone.row(2)) == R.drawable.kaiguan1);
		// Row 0 is the main device, then one row per stored switch: 1 + 2 = 3.
		assertEquals(3, rowCount());

		View main = phone.row(0);
		assertEquals(phone.list.getString(R.string.isr_maindevice),
				((TextView) main.findViewById(R.id.title)).getText().toString());
		assertEquals(R.drawable.zhukong1, icon(main));
		View socket = phone.row(1);
		assertEquals("2", ((TextView) socket.findViewById(R.id.info)).getText().toString());
		assertEquals(R.drawable.chazuo2, icon(socket));
		assertTrue(((ToggleButton) socket.findViewById(R.id.toggle_Button)).isChecked());
		assertFalse(((ToggleButton) phone.row(2).findViewById(R.id.toggle_Button)).isChecked());
	}

	@Test
	public void allOnAndAllOffSendTheGroupCommandWithTheCommonestWidth() {
		// Widths 24, 36 and 24 make 24 the commonest, so both group commands end in 24 even though
		// lastcodewidth starts at 36.
		addSwitch(1, 0, 0, 0x100, 0x101, 24);
		addSwitch(2, 0, 0, 0x102, 0x103, 36);
		addSwitch(3, 0, 0, 0x104, 0x105, 24);
		MySecList list = phone.connect();
		dbHelper db = new dbHelper(list);
		list.findViewById(R.id.main_allon).performClick();
		// Bytes 1 and 2 are the low two bytes of GROUP 0x5B2E89; byte 3 is 0xf5 for all on, and
		// 0xfa for all off below.
		assertArrayEquals(new byte[] { (byte) 0xa0, 0x2e, (byte) 0x89, (byte) 0xf5, 24 },
				phone.waitForSent(0xa0, 1).get(0));
		phone.waitForToast(R.string.seclist_allonsuccess);
		for (int id = 1; id <= 3; id++)
			assertEquals(1, db.getValue(Phone.GROUP, id).status);
		assertEquals(1, MySecList.mainSwitchStatus);

		// The all-on click holds the actioning lock for a while; without this wait the all-off
		// click could be ignored.
		Phone.waitForUnlock(list, "actioning");
		list.findViewById(R.id.main_alloff).performClick();
		assertArrayEquals(new byte[] { (byte) 0xa0, 0x2e, (byte) 0x89, (byte) 0xfa, 24 },
				phone.waitForSent(0xa0, 2).get(1));
		for (int id = 1; id <= 3; id++)
			assertEquals(0, db.getValue(Phone.GROUP, id).status);
		assertEquals(0, MySecList.mainSwitchStatus);
	}

	@Test
	public void newSwitchTakesTheLowestFreeIdAndFreeCodes() {
		MySecList list = phone.start();
		shadowOf(list).clickMenuItem(R.id.newswitch);
		// Before any link, the menu item shows the connect hint.
		assertEquals(list.getString(R.string.seclist_checkconect), ShadowToast.getTextOfLatestToast());

		addSwitch(1, 0, 0, Phone.GROUP, Phone.GROUP + 1, 24);
		addSwitch(3, 0, 0, 0x200, 0x201, 24);
		// Connects only now, after the switches exist, so the new switch finds ids 1 and 3 and
		// codes GROUP and GROUP + 1 taken.
		phone.pick(shadowOf(list).getNextStartedActivityForResult());
		phone.waitForToast(R.string.seclist_initsuccess);
		shadowOf(list).clickMenuItem(R.id.newswitch);
		// The lowest free id is 2 and the first free codes are GROUP + 2 and GROUP + 3; width 36
		// matches lastcodewidth as Phone set it, not the switches' 24.
		ZsSwitch added = new dbHelper(list).getValue(Phone.GROUP, 2);
		assertEquals(Phone.GROUP + 2, added.oncode);
		assertEquals(Phone.GROUP + 3, added.offcode);
		assertEquals(36, added.codewidth);
		// The 0xa2 payload is id 2, then the on and off codes as three big-endian bytes each
		// (0x5B2E8B, 0x5B2E8C), then the width.
		assertArrayEquals(new byte[] { (byte) 0xa2, 2, 0x5b, 0x2e, (byte) 0x8b, 0x5b, 0x2e, (byte) 0x8c, 36 },
				phone.waitForSent(0xa2, 1).get(0));
		assertEquals(1, MySecList.isChanged);
		// The main row plus switches 1, 2 and 3.
		assertEquals(4, rowCount());
	}

	@Test
	public void newSwitchCodesSkipTheFrameMarkersAndIdsStopAt49() {
		MySecList list = phone.start();
		// A box whose address ends in 5B:2E:7C, while another group uses its first codes.
		MySecList.addr = "5B2E7C";
		MySecList.locgroupcode = 0x5B2E7C;
		// Codes 0x5B2E7C and 0x5B2E7D are taken, and 0x5B2E7E ends in the 0x7e marker, so the
		// first usable pair is 0x5B2E7F and 0x5B2E80.
		addSwitch(1, 0, 0, 0x5B2E7C, 0x5B2E7D, 24);
		shadowOf(list).clickMenuItem(R.id.newswitch);
		// The new switch is stored under the group 0x5B2E7C taken from addr, where id 1 is still
		// free.
		ZsSwitch added = new dbHelper(list).getValue(0x5B2E7C, 1);
		assertEquals(0x5B2E7F, added.oncode);
		assertEquals(0x5B2E80, added.offcode);

		// A carry into the middle byte skips 0x7e there too.
		MySecList.addr = "5B7DFF";
		// After 0x5B7DFF comes 0x5B7E00, whose middle byte is 0x7e; 0x5B7F00 is taken here, which
		// leaves 0x5B7F01 and 0x5B7F02.
		addSwitch(2, 0, 0, 0x5B7DFF, 0x5B7F00, 24);
		shadowOf(list).clickMenuItem(R.id.newswitch);
		added = new dbHelper(list).getValue(0x5B7DFF, 1);
		assertEquals(0x5B7F01, added.oncode);
		assertEquals(0x5B7F02, added.offcode);

		for (int id = 1; id <= 49; id++)
			addSwitch(id, 0, 0, 0x300 + 2 * id, 0x301 + 2 * id, 24);
		MySecList.addr = "5B2E89";
		shadowOf(list).clickMenuItem(R.id.newswitch);
		assertEquals(list.getString(R.string.seclist_addfail), ShadowToast.getTextOfLatestToast());
		assertNull(new dbHelper(list).getValue(Phone.GROUP, 50));
	}

	@Test
	public void learningStoresTheCodeSendsPendingAlarmsAndOkSendsTheCodes() {
		addSwitch(2, 0, 0, 0x100, 0x101, 24);
		MySecList list = phone.connect();
		TimeDBHelper alarms = new TimeDBHelper(list);
		MyAlarm alarm = new MyAlarm();
		alarm.deviceid = 2;
		alarm.action = 1;
		alarm.changed = 0;
		// An alarm on switch 2 with action 1 and changed 0; learning switch 2 must send it to the
		// box again with the new code.
		alarms.addnew(alarm);

		// Long-pressing the main device row gives the nodel toast and takes the actioning lock,
		// hence the wait before the next press.
		phone.longPress(0);
		assertEquals(list.getString(R.string.seclist_nodel), ShadowToast.getTextOfLatestToast());
		Phone.waitForUnlock(list, "actioning");
		phone.longPress(1);
		Phone.confirm();
		AlertDialog study = Phone.dialog();
		// Item 0 of the study dialog sends 0xa9 with id 2 and 1.
		shadowOf(study).clickOnItem(0);
		assertArrayEquals(new byte[] { (byte) 0xa9, 2, 1 }, phone.waitForSent(0xa9, 1).get(0));
		phone.waitForToast(R.string.seclist_studyfinish);
		ZsSwitch learned = new dbHelper(list).getValue(Phone.GROUP, 2);
		// The stored on code 0x100201 and width 36 come from the learn reply; the off code keeps
		// its stored 0x101, and lastcodewidth follows the learned width.
		assertEquals(0x100201, learned.oncode);
		assertEquals(0x101, learned.offcode);
		assertEquals(36, learned.codewidth);
		assertEquals(36, MySecList.lastcodewidth);
		byte[] pending = phone.waitForSent(0xa3, 1).get(0);
		assertEquals(alarm.id, pending[1]);
		// Bytes 3 to 6 of the 0xa3 alarm frame carry the learned on code 0x100201 and width 36.
		assertArrayEquals(new byte[] { 0x10, 0x02, 0x01, 36 }, java.util.Arrays.copyOfRange(pending, 3, 7));
		assertEquals(0, alarms.getValue(alarm.id).changed);

		Phone.clickButton(study, DialogInterface.BUTTON_POSITIVE);
		// OK sends the stored codes as 0xa2: on 10 02 01, off 00 01 01, width 36.
		assertArrayEquals(new byte[] { (byte) 0xa2, 2, 0x10, 0x02, 0x01, 0, 1, 1, 36 },
				phone.waitForSent(0xa2, 1).get(0));
	}

	@Test
	public void deletingASwitchClearsItEverywhere() {
		addSwitch(2, 0, 0, 0x100, 0x101, 24);
		addSwitch(12, 0, 0, 0x102, 0x103, 24);
		MySecList list = phone.connect();
		SceneDBHelper scenes = new SceneDBHelper(list);
		MyScene scene = new MyScene();
		scene.groupnumb = Phone.GROUP;
		scene.deviceidon = "12,2";
		scene.deviceidoff = "0,2";
		scenes.addnew(scene);
		TimeDBHelper alarms = new TimeDBHelper(list);
		MyAlarm alarm = Phone.addAlarm(2, 255, 1);

		// Row 1 is switch 2; the negative button of its dialog chooses delete, and confirm()
		// accepts the question that follows.
		phone.longPress(1);
		Phone.clickButton(Phone.dialog(), DialogInterface.BUTTON_NEGATIVE);
		Phone.confirm();
		// Deleting sends 0xa2 for id 2 with zero codes and width, then an 0xa3 frame for the
		// switch's alarm, and removes that alarm from the database.
		assertArrayEquals(new byte[] { (byte) 0xa2, 2, 0, 0, 0, 0, 0, 0, 0 }, phone.waitForSent(0xa2, 1).get(0));
		byte[] delete = phone.waitForSent(0xa3, 1).get(0);
		assertEquals(alarm.id, delete[1]);
		assertEquals(1, delete[7]);
		assertNull(alarms.getValue(alarm.id));
		MyScene cleaned = scenes.getValue(Phone.GROUP, scene.id);
		// Only id 2 leaves the lists: "12,2" becomes "12" and "0,2" becomes "0".
		assertEquals("12", cleaned.deviceidon);
		assertEquals("0", cleaned.deviceidoff);
		assertNull(new dbHelper(list).getValue(Phone.GROUP, 2));
		assertEquals(2, rowCount());
		assertEquals(1, MySecList.isChanged);
	}

	@Test
	public void renamingStoresSixCharactersAndTheType() {
		addSwitch(2, 0, 0, 0x100, 0x101, 24);
		MySecList list = phone.connect();
		// Tapping the main device's icon gives the nochangename toast.
		phone.row(0).findViewById(R.id.img).performClick();
		assertEquals(list.getString(R.string.seclist_nochangename), ShadowToast.getTextOfLatestToast());

		phone.row(1).findViewById(R.id.img).performClick();
		changeName rename = Phone.open(list, changeName.class);
		assertEquals("NewSwitch", ((TextView) rename.findViewById(R.id.oldname)).getText().toString());
		((EditText) rename.findViewById(R.id.newname)).setText("Lamp");
		((Spinner) rename.findViewById(R.id.changename_sp_type)).setSelection(3);
		// Runs the spinner's queued selection so type 3 is in place before the save click.
		Phone.idle();
		rename.findViewById(R.id.change_name).performClick();
		// Delivers rename's result to MySecList; the checks below read the stored name and type
		// and the row icon after it.
		Phone.finish(list, rename);
		ZsSwitch renamed = new dbHelper(list).getValue(Phone.GROUP, 2);
		// Names are stored at exactly six characters: "Lamp" is padded with two spaces, and
		// "LivingRoom" below is cut to "Living".
		assertEquals("Lamp  ", renamed.name);
		assertEquals(3, renamed.type);
		assertEquals(R.drawable.bideng2, icon(phone.row(1)));

		phone.row(1).findViewById(R.id.img).performClick();
		rename = Phone.open(list, changeName.class);
		((EditText) rename.findViewById(R.id.newname)).setText("LivingRoom");
		rename.findViewById(R.id.change_name).performClick();
		Phone.finish(list, rename);
		assertEquals("Living", new dbHelper(list).getValue(Phone.GROUP, 2).name);
	}

	@Test
	public void aboutAndHelpShowTheirDialogs() {
		MySecList list = phone.start();
		shadowOf(list).clickMenuItem(R.id.menu_about);
		AlertDialog about = Phone.dialog();
		assertEquals("SmartHome v1.0", shadowOf(about).getTitle().toString());
		// The about dialog's negative button starts an ACTION_VIEW intent.
		Phone.clickButton(about, DialogInterface.BUTTON_NEGATIVE);
		Intent browser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.vendor.example", browser.getDataString());

		shadowOf(list).clickMenuItem(R.id.menu_help);
		assertEquals(list.getString(R.string.seclist_help), shadowOf(Phone.dialog()).getTitle().toString());
	}

	@Test
	public void backOnEachTabAsksBeforeLeaving() {
		MySecList list = phone.start();
		// Scene and MyReservation are built on their own, outside MainTab, and must answer back
		// the same way.
		Activity[] tabs = { list, Robolectric.buildActivity(Scene.class).setup().get(),
				Robolectric.buildActivity(MyReservation.class).setup().get() };
		for (Activity tab : tabs) {
			// onKeyDown returns true for back, so the key is consumed and the screen does not
			// finish until the question is answered.
			assertTrue(tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_BACK)));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(tab.getString(R.string.reser_sureexit), shadowOf(ask).getMessage().toString());
			Phone.clickButton(ask, DialogInterface.BUTTON_NEGATIVE);
			assertFalse(tab.isFinishing());
			tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Phone.confirm();
			assertTrue(tab.isFinishing());
		}
	}
}
