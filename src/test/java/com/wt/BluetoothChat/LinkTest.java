/*
 * Robolectric tests of the link between MySecList and the stub SwitchBox: enabling Bluetooth, the
 * device picker, connecting and the start-up frames, losing the link, switch toggles, the box's
 * reports and first pairing. Each test drives the screens through a Phone, which is closed in
 * tearDown. The tests check the frames the box received by their first byte, or the rows in
 * dbHelper and TimeDBHelper. Report tests send frames built with SwitchBox.frame and poll with
 * waitFor, because the app handles them as they arrive over the link, not during the test's own
 * call.
 */
package com.wt.BluetoothChat;

import static com.wt.BluetoothChat.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.wt.stub.SwitchBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.close();
	}

	static int[] commands(List<byte[]> frames) {
		// Takes the first byte of each frame as an unsigned int, so (byte) 0xa5, which reads as
		// -91, becomes 165 and matches 0xa5.
		int[] c = new int[frames.size()];
		for (int i = 0; i < c.length; i++)
			c[i] = frames.get(i)[0] & 0xff;
		return c;
	}

	@Test
	public void bluetoothOffAsksToEnableItAndARefusalLeaves() {
		// With the adapter off, MySecList first asks to enable Bluetooth; RESULT_CANCELED makes it
		// toast and finish.
		shadowOf(phone.adapter).setEnabled(false);
		MySecList list = phone.start();
		ShadowActivity.IntentForResult ask = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		shadowOf(list).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertEquals(list.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());

		// A second start that gets RESULT_OK opens the picker with type 0, which lists paired
		// devices without starting a scan.
		list = phone.start();
		ask = shadowOf(list).getNextStartedActivityForResult();
		shadowOf(list).receiveResult(ask.intent, Activity.RESULT_OK, null);
		Intent picker = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(0, picker.getIntExtra("type", -1));
	}

	@Test
	public void pickingTheBoxConnectsAndRunsTheInitChain() {
		MySecList list = phone.start();
		ShadowActivity.IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(0, picker.intent.getIntExtra("type", -1));
		// Picking the box sets the static address and group code.
		phone.pick(picker);
		assertEquals("5B2E89", MySecList.addr);
		assertEquals(Phone.GROUP, MySecList.locgroupcode);

		phone.waitForToast(R.string.seclist_initsuccess);
		assertTrue(ShadowToast.showedToast(list.getString(R.string.seclist_conect) + "SwitchBox"));
		// After connecting, the box has received exactly 0xa5, 0xa7 and 0xa4, in that order.
		assertArrayEquals(new int[] { 0xa5, 0xa7, 0xa4 }, commands(phone.box.received));
		byte[] time = phone.box.received.get(0);
		Calendar now = Calendar.getInstance();
		// The year goes big-endian in bytes 1 and 2 and the month, one-based, in byte 3: 2026 is
		// 0x07, 0xea, as 7 * 256 + 234.
		assertEquals(now.get(Calendar.YEAR), (time[1] & 0xff) * 256 + (time[2] & 0xff));
		assertEquals(now.get(Calendar.MONTH) + 1, time[3]);
		assertEquals(BluetoothChatService.STATE_CONNECTED, MySecList.mChatService.getState());
	}

	@Test
	public void pickerListsPairedThenScannedDevicesAndMarksItselfOpen() {
		// This device is not among the paired ones, so it can only appear through the scan.
		BluetoothDevice other = phone.adapter.getRemoteDevice("00:15:83:11:22:33");
		shadowOf(other).setName("Other");
		Intent intent = new Intent().putExtra("type", 1);
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, intent)
				.setup().get();
		// type 1 starts discovery at once, and the picker marks itself open.
		assertEquals(1, MySecList.devliston);
		assertTrue(phone.adapter.isDiscovering());
		devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		// The box is already listed as paired, so its found broadcast adds no row: there are two
		// rows, with the paired box first.
		devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, phone.boxDevice));
		Phone.idle();
		ListView rows = (ListView) devices.findViewById(R.id.devices);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("SwitchBox\n" + Phone.BOX_ADDRESS, rows.getAdapter().getItem(0));

		// The result is the row's last 17 characters, the MAC after the name line, and finishing
		// clears devliston.
		shadowOf(rows).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		assertEquals("00:15:83:11:22:33", shadowOf(devices).getResultIntent()
				.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertEquals(0, MySecList.devliston);
	}

	@Test
	public void aLostOrFailedLinkToastsAndReopensThePicker() throws Exception {
		MySecList list = phone.connect();
		// Closing the feeder ends the box-side stream, so the reading thread gets -1 and reports
		// the link as lost.
		shadowOf(phone.socket).getInputStreamFeeder().close();
		phone.waitForToast(R.string.bt_connection_lost);
		ShadowActivity.IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
		// The picker reopens with type 1, so it scans straight away.
		assertEquals(1, picker.intent.getIntExtra("type", -1));

		// The box's socket is closed now, so picking it again fails.
		phone.pick(picker);
		// A failed connect goes through the same path: a toast, listening again and another
		// scanning picker.
		phone.waitForToast(R.string.bt_not_connected);
		picker = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(1, picker.intent.getIntExtra("type", -1));
	}

	@Test
	public void aLinkLostWhileThePickerIsOpenOpensNoSecondOne() throws Exception {
		MySecList list = phone.connect();
		// The scan menu item opens a scanning picker; building it sets devliston to 1, and it is
		// never finished here.
		shadowOf(list).clickMenuItem(R.id.scan);
		Intent picker = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(1, picker.getIntExtra("type", -1));
		Robolectric.buildActivity(DeviceListActivity.class, picker).setup();

		shadowOf(phone.socket).getInputStreamFeeder().close();
		// State LISTEN shows the service started listening again after the loss; the checks then
		// expect neither the lost-link toast nor a second picker.
		waitFor(() -> MySecList.mChatService.getState() == BluetoothChatService.STATE_LISTEN);
		Phone.idle();
		assertNotEquals(list.getString(R.string.bt_connection_lost), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivityForResult());
	}

	@Test
	public void theToggleSendsTheSwitchCodeAndStoresItsStatus() {
		// Switch 2 has on code 0x5B2E7F and width 24.
		Phone.addSwitch(2, 0, 0, 0x5B2E7F, 0x5B2E80, 24);
		MySecList list = phone.connect();
		dbHelper db = new dbHelper(list);
		phone.row(1).findViewById(R.id.toggle_Button).performClick();
		byte[] on = phone.waitForSent(0xa1, 1).get(0);
		// 0xa1 carries the on code big-endian in three bytes, then the width.
		assertArrayEquals(new byte[] { (byte) 0xa1, 0x5B, 0x2E, 0x7F, 24 }, on);
		assertEquals(1, db.getValue(Phone.GROUP, 2).status);

		// Before each further tap the test waits until the screen's "actioning" lock is released.
		Phone.waitForUnlock(list, "actioning");
		// Row 0 is the main device: its code is 0x0000f0 with width 0, and its state lives in
		// MySecList.mainSwitchStatus.
		phone.row(0).findViewById(R.id.toggle_Button).performClick();
		assertArrayEquals(new byte[] { (byte) 0xa1, 0, 0, (byte) 0xf0, 0 }, phone.waitForSent(0xa1, 2).get(1));
		assertEquals(1, MySecList.mainSwitchStatus);

		Phone.waitForUnlock(list, "actioning");
		// After phone.close the tap only shows seclist_checkconect.
		phone.close();
		phone.row(1).findViewById(R.id.toggle_Button).performClick();
		assertEquals(list.getString(R.string.seclist_checkconect), ShadowToast.getTextOfLatestToast());
		// Nothing went out, so the stored status stays on.
		assertEquals(1, db.getValue(Phone.GROUP, 2).status);
		assertEquals(2, phone.sent(0xa1).size());
	}

	@Test
	public void deviceReportsAreCutCheckedAndApplied() throws Exception {
		MySecList list = phone.connect();
		dbHelper db = new dbHelper(list);
		TimeDBHelper alarms = new TimeDBHelper(list);

		// 0xb1: switch 3 with its codes and width, reported in two reads.
		byte[] report = SwitchBox.frame(0xb1, 3, 0x12, 0x34, 0x56, 0x12, 0x34, 0x57, 36);
		// Waiting until the socket has no unread bytes makes the app take the first five bytes
		// alone, so it has to join the two reads into one frame.
		phone.box.write(Arrays.copyOfRange(report, 0, 5));
		waitFor(() -> available() == 0);
		phone.box.write(Arrays.copyOfRange(report, 5, report.length));
		waitFor(() -> db.getValue(Phone.GROUP, 3) != null);
		ZsSwitch reported = db.getValue(Phone.GROUP, 3);
		assertEquals(0x123456, reported.oncode);
		assertEquals(0x123457, reported.offcode);
		assertEquals(36, reported.codewidth);
		// isfound 1 marks a switch that the box reported.
		assertEquals(1, reported.isfound);

		// 0xba: status of switch 3 and of the main device; a switch not in the group is skipped.
		phone.report(0xba, 3, 1);
		phone.report(0xba, 9, 1);
		phone.report(0xba, 0, 1);
		// The wait is on the report sent last; the checks after it expect the two earlier reports
		// to have been handled by then.
		waitFor(() -> MySecList.mainSwitchStatus == 1);
		assertEquals(1, db.getValue(Phone.GROUP, 3).status);
		assertNull(db.getValue(Phone.GROUP, 9));

		// 0xb2: alarm 5 of switch 3 at 07:30 on Monday, on, enabled; then the delete bit.
		phone.report(0xb2, 5, 3, 0, 0, 0, 0, 4 + 2, 0, 0xff, 1, 0, 2, 7, 30);
		waitFor(() -> alarms.getValue(5) != null);
		MyAlarm alarm = alarms.getValue(5);
		// 7 * 256 + 30 = 1822, weekday 2 is Monday's bit, and an alarm reported by the box is
		// stored with changed 0.
		assertEquals(7 * 256 + 30, alarm.time);
		assertEquals(2, alarm.weekday);
		assertEquals(1, alarm.action);
		assertEquals(1, alarm.status);
		assertEquals(0, alarm.changed);
		phone.report(0xb2, 5, 3, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
		waitFor(() -> alarms.getValue(5) == null);
		// A report for a switch that is not in the group is dropped.
		phone.report(0xb2, 6, 9, 0, 0, 0, 0, 4, 0, 0xff, 1, 0, 0, 7, 30);
		// An 0xb3 report is sent as well; nothing below checks its effect.
		phone.report(0xb3, 0, 0, 1, 0x07, 0xea, 12, 18, 5, 13, 0, 0);

		// 0xb4 acks toast what they acknowledge.
		phone.report(0xb4, 0xa3);
		phone.waitForToast(R.string.seclist_alarmsuccess);
		phone.report(0xb4, 0xa8);
		phone.waitForToast(R.string.seclist_changepswsuccess);
		// This is checked only after the ack toasts, by which point the dropped report for switch
		// 9 has had its turn.
		assertNull(alarms.getValue(6));

		// 0xb6 asks for the last command again.
		int before = phone.box.received.size();
		byte[] last = phone.box.received.get(before - 1);
		// The last frame the box received is expected to arrive again, unchanged.
		phone.report(0xb6);
		waitFor(() -> phone.box.received.size() > before);
		assertArrayEquals(last, phone.box.received.get(before));

		// A bad checksum is answered with 0xab.
		byte[] bad = SwitchBox.frame(0xba, 3, 0);
		// The checksum is the byte before the last, and bumping it spoils the frame.
		bad[bad.length - 2]++;
		phone.box.write(bad);
		phone.waitForSent(0xab, 1);
		// The spoiled frame asked for status 0, yet switch 3 keeps status 1.
		assertEquals(1, db.getValue(Phone.GROUP, 3).status);
	}

	private int available() {
		try {
			// Counts the unread bytes waiting on the app's socket; the IOException becomes an
			// AssertionError so the method can run inside a waitFor lambda.
			return phone.socket.getInputStream().available();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void firstPairingSetsThePinAndOffersThePasswordScreen() {
		MySecList list = phone.connect();
		// The pairing broadcast makes the app set the PIN "1999" on the box device and store
		// is1stTime 1 in the "data" preferences.
		list.sendBroadcast(new Intent("android.bluetooth.device.action.PAIRING_REQUEST"));
		Phone.idle();
		assertArrayEquals("1999".getBytes(), shadowOf(phone.boxDevice).getPin());
		assertEquals(1, list.getSharedPreferences("data", 0).getInt("is1stTime", 0));

		// About 4 s later the password screen is offered.
		String title = list.getString(R.string.seclist_changepasw);
		waitFor(() -> Phone.dialog() != null
				&& title.equals(shadowOf(Phone.dialog()).getTitle().toString()));
		// Confirming the dialog opens SetPassword.
		Phone.confirm();
		SetPassword password = Phone.open(list, SetPassword.class);
		EditText first = (EditText) password.findViewById(R.id.newpassword);
		EditText second = (EditText) password.findViewById(R.id.newpassword1);
		View ok = password.findViewById(R.id.change_password);
		// Two different entries give setpassword_diff, and matching entries of three digits give
		// setpassword_error.
		first.setText("1234");
		second.setText("1235");
		ok.performClick();
		assertEquals(password.getString(R.string.setpassword_diff), ShadowToast.getTextOfLatestToast());
		first.setText("123");
		second.setText("123");
		ok.performClick();
		assertEquals(password.getString(R.string.setpassword_error), ShadowToast.getTextOfLatestToast());
		first.setText("1234");
		second.setText("1234");
		// Four matching digits finish the screen, and MySecList sends them as ASCII after 0xa8.
		ok.performClick();
		assertTrue(password.isFinishing());
		Phone.finish(list, password);
		assertArrayEquals(new byte[] { (byte) 0xa8, '1', '2', '3', '4' }, phone.waitForSent(0xa8, 1).get(0));

		// The menu item opens the same screen.
		shadowOf(list).clickMenuItem(R.id.set_password);
		Phone.open(list, SetPassword.class);
	}
}
