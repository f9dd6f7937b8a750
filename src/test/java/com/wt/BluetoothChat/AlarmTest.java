/*
 * Robolectric tests for the alarm screens of one switch: the reservation list
 * (SetReservationTime), the device list (SetTime), SimpleAlarm and Countdown, with their editors
 * AlarmSetting, ReserAlarmSetting and setWeekDay. Each test adds a switch and usually connects a
 * Phone. It drives the screens through the static helpers below, then checks the 0xa3 frames the
 * box received and the rows TimeDBHelper holds. In those frames byte 1 is the alarm id and byte 2
 * the switch id. In byte 7 the value 2 marks the alarm enabled and 1 alone asks for a delete.
 * Bytes 13 and 14 hold the hour and minute.
 */
package com.wt.BluetoothChat;

import static com.wt.BluetoothChat.Phone.addSwitch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private final Phone phone = new Phone();

	/**
	 * JUnit runs this after every test, passing or failing, so each test starts with a Phone of
	 * its own.
	 */
	@After
	public void tearDown() {
		phone.close();
	}

	/** The info text of a row of AlarmSetting, ReserAlarmSetting or setWeekDay. */
	@SuppressWarnings("unchecked")
	static String info(Activity setting, int row) {
		ListView rows = (ListView) setting.findViewById(R.id.weeks);
		// Each row of the editor list is a Map, and its "iteminfo" entry is the value text the row
		// shows, such as "07:30" for the time row.
		return (String) ((Map<String, Object>) rows.getAdapter().getItem(row)).get("iteminfo");
	}

	static void click(Activity screen, int list, int row) {
		ListView rows = (ListView) screen.findViewById(list);
		// The listener is called directly with a null view and id 0, so the screen's handler has
		// to go by position alone.
		rows.getOnItemClickListener().onItemClick(rows, null, row, 0);
		Phone.idle();
	}

	static void longPress(Activity screen, int list, int row) {
		ListView rows = (ListView) screen.findViewById(list);
		// The long-press listener gets the same null view, and its return value is ignored.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, 0);
		Phone.idle();
	}

	static View alarmRow(Activity list, int row) {
		ListView rows = (ListView) list.findViewById(R.id.times);
		// Builds a new row view with no view to recycle, so it reflects the adapter's current data
		// even though the list was never laid out.
		return rows.getAdapter().getView(row, null, rows);
	}

	static String rowText(Activity list, int row, int view) {
		return ((TextView) alarmRow(list, row).findViewById(view)).getText().toString();
	}

	static void pickTime(int hour, int minute) {
		// Works on whatever dialog opened last, so the row click before it must have opened a time
		// picker; any other dialog fails the cast.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		Phone.clickButton(picker, DialogInterface.BUTTON_POSITIVE);
	}

	static void pickDate(int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, as in DatePicker, so pickDate(2026, 11, 24) shows as "12-24".
		picker.updateDate(year, month, day);
		Phone.clickButton(picker, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps the weekday rows in setWeekDay and returns with OK. */
	static void pickWeekdays(Activity setting, int... days) {
		// Each day index taps that row, 0 being Sunday and 6 Saturday, as "周日周六" shows below;
		// Phone.finish hands the result back to the setting screen.
		setWeekDay week = Phone.open(setting, setWeekDay.class);
		for (int day : days)
			click(week, R.id.weeks, day);
		week.findViewById(R.id.weekok).performClick();
		Phone.finish(setting, week);
	}

	@Test
	public void reservationAlarmsAreAddedEditedToggledAndDeleted() {
		// Switch 1 has on code 0x100, off code 0x101 and code width 24.
		addSwitch(1, 0, 0, 0x100, 0x101, 24);
		MySecList list = phone.connect();
		TimeDBHelper alarms = new TimeDBHelper(list);
		Intent intent = new Intent().putExtra("name", "预约一").putExtra("reserid", 0);
		SetReservationTime times = Robolectric.buildActivity(SetReservationTime.class, intent).setup().get();

		// Adding with no device chosen in the dialog is refused with a toast, and no 0xa3 frame
		// goes out.
		shadowOf(times).clickMenuItem(Menu.FIRST);
		Phone.confirm();
		assertEquals(times.getString(R.string.reser_nochose), ShadowToast.getTextOfLatestToast());
		shadowOf(times).clickMenuItem(Menu.FIRST);
		// Item 1 of the device dialog is switch 1; item 0, used later, is the main device.
		shadowOf(Phone.dialog()).clickOnItem(1);
		Phone.confirm();
		// The add goes out at once: byte 2 is the chosen switch and byte 9 is 0, where a device
		// alarm in the next test carries 255.
		byte[] added = phone.waitForSent(0xa3, 1).get(0);
		assertEquals(1, added[2]);
		assertEquals(0, added[9]);
		assertEquals(1, ((ListView) times.findViewById(R.id.times)).getAdapter().getCount());
		// The id is read back from the frame so later steps can find the alarm in TimeDBHelper.
		int id = added[1];

		click(times, R.id.times, 0);
		ReserAlarmSetting setting = Phone.open(times, ReserAlarmSetting.class);
		// OK in the device dialog without a pick keeps the alarm's device.
		click(setting, R.id.weeks, 0);
		Phone.confirm();
		assertEquals("1 NewSwitch", info(setting, 0));
		click(setting, R.id.weeks, 0);
		shadowOf(Phone.dialog()).clickOnItem(0);
		Phone.confirm();
		assertEquals("0 " + times.getString(R.string.isr_maindevice) + " ", info(setting, 0));
		click(setting, R.id.weeks, 1);
		pickTime(7, 30);
		assertEquals("07:30", info(setting, 1));
		// A tap on the action row changes it without opening a dialog, here to on.
		click(setting, R.id.weeks, 2);
		assertEquals(setting.getString(R.string.scene_device_item_on), info(setting, 2));
		click(setting, R.id.weeks, 3);
		pickWeekdays(setting, 1, 5);
		assertEquals("周一周五", info(setting, 3));
		click(setting, R.id.weeks, 4);
		pickDate(2026, 11, 24);
		assertEquals("12-24", info(setting, 4));
		// A long press on the date row clears the date and leaves the weekdays shown.
		longPress(setting, R.id.weeks, 4);
		Phone.confirm();
		assertEquals("", info(setting, 4));
		assertEquals("周一周五", info(setting, 3));
		setting.findViewById(R.id.weekok).performClick();
		assertEquals(1, shadowOf(setting).getResultIntent().getIntExtra("mode", -1));
		Phone.finish(times, setting);
		byte[] edited = phone.waitForSent(0xa3, 2).get(1);
		// Traced: byte 2 is 0 for the main device, whose code 0x0000f0 and width 0 fill bytes 3 to
		// 6. Byte 7 is 4 + 2 for on and enabled. Byte 12 is the weekday mask 34 = 2 (Monday, row
		// 1) + 32 (Friday, row 5), each row i giving 1 << i. Bytes 13 and 14 are 7 and 30.
		assertArrayEquals(new byte[] { (byte) 0xa3, (byte) id, 0, 0, 0, (byte) 0xf0, 0, 4 + 2, 0, 0, 1, 0, 34, 7, 30 }, edited);
		MyAlarm stored = alarms.getValue(id);
		// The cleared date is stored as 0, and changed is back to 0 now that the edit has been
		// sent.
		assertEquals(0, stored.date);
		assertEquals(0, stored.changed);
		assertEquals("07:30", rowText(times, 0, R.id.alarm_tex_top));
		assertEquals("周一周五", rowText(times, 0, R.id.alarm_tex_center));

		CheckBox enabled = (CheckBox) alarmRow(times, 0).findViewById(R.id.checkBox_alarm);
		// Unticking the row sends a third frame with the value 2 cleared from byte 7, and it
		// stores status 0.
		enabled.performClick();
		assertEquals(0, phone.waitForSent(0xa3, 3).get(2)[7] & 2);
		assertEquals(0, alarms.getValue(id).status);

		click(times, R.id.times, 0);
		setting = Phone.open(times, ReserAlarmSetting.class);
		// Menu.FIRST in the editor deletes the alarm: byte 7 is 1 alone and the stored row is
		// gone.
		shadowOf(setting).clickMenuItem(Menu.FIRST);
		assertEquals(1, phone.waitForSent(0xa3, 4).get(3)[7]);
		assertNull(alarms.getValue(id));

		// A second alarm, this time on the main device, is added and then deleted from the list by
		// a long press and confirm.
		shadowOf(times).clickMenuItem(Menu.FIRST);
		shadowOf(Phone.dialog()).clickOnItem(0);
		Phone.confirm();
		id = phone.waitForSent(0xa3, 5).get(4)[1];
		longPress(times, R.id.times, 0);
		Phone.confirm();
		assertEquals(1, phone.waitForSent(0xa3, 6).get(5)[7]);
		assertNull(alarms.getValue(id));
		assertEquals(0, ((ListView) times.findViewById(R.id.times)).getAdapter().getCount());
	}

	@Test
	public void deviceAlarmsAreListedEditedToggledAndDeleted() {
		addSwitch(2, 0, 0, 0x100, 0x101, 24);
		MySecList list = phone.connect();
		TimeDBHelper alarms = new TimeDBHelper(list);
		phone.row(1).findViewById(R.id.view_btn).performClick();
		// The view button starts AlarmTab for a result, passing the switch id. The test builds
		// SetTime from that same intent rather than going through the tab host.
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(AlarmTab.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("deviceid", 0));
		SetTime times = Robolectric.buildActivity(SetTime.class, intent).setup().get();
		assertEquals(times.getString(R.string.countdown_tipnor1) + "NewSwitch  ID:2",
				((TextView) times.findViewById(R.id.settime_tip)).getText().toString());

		// SetTime adds at once with no device dialog, and the screen's own switch fills byte 2.
		shadowOf(times).clickMenuItem(Menu.FIRST);
		byte[] added = phone.waitForSent(0xa3, 1).get(0);
		assertEquals(2, added[2]);
		assertEquals((byte) 255, added[9]);
		int id = added[1];

		click(times, R.id.times, 0);
		AlarmSetting setting = Phone.open(times, AlarmSetting.class);
		// Here row 0 is the time, row 1 the action, row 2 the weekdays and row 3 the date; the
		// reservation editor has a device row before them.
		click(setting, R.id.weeks, 0);
		pickTime(21, 5);
		click(setting, R.id.weeks, 1);
		click(setting, R.id.weeks, 2);
		pickWeekdays(setting, 0, 6);
		assertEquals("周日周六", info(setting, 2));
		click(setting, R.id.weeks, 3);
		// Month 2 is March, so the row shows "03-09".
		pickDate(2026, 2, 9);
		assertEquals("03-09", info(setting, 3));
		setting.findViewById(R.id.weekok).performClick();
		assertEquals(1, shadowOf(setting).getResultIntent().getIntExtra("mode", -1));
		Phone.finish(times, setting);
		byte[] edited = phone.waitForSent(0xa3, 2).get(1);
		// Traced: bytes 3 to 6 are switch 2's on code 0x000100 and width 24. Bytes 10 and 11 are
		// the month and day, 3 and 9. Byte 12 is the mask 0x41 = 1 (Sunday) + 64 (Saturday). Bytes
		// 13 and 14 are 21 and 5.
		assertArrayEquals(new byte[] { (byte) 0xa3, (byte) id, 2, 0, 1, 0, 24, 4 + 2, 0, (byte) 255, 3, 9, 0x41, 21, 5 }, edited);
		// A set date is shown in place of the weekdays.
		assertEquals("21:05", rowText(times, 0, R.id.alarm_tex_top));
		assertEquals("03-09", rowText(times, 0, R.id.alarm_tex_center));

		click(times, R.id.times, 0);
		setting = Phone.open(times, AlarmSetting.class);
		// Clearing the date by long press stores 0 and puts the weekdays back in the row's centre
		// text; this edit is the third frame.
		longPress(setting, R.id.weeks, 3);
		Phone.confirm();
		assertEquals("", info(setting, 3));
		setting.findViewById(R.id.weekok).performClick();
		Phone.finish(times, setting);
		assertEquals(0, alarms.getValue(id).date);
		assertEquals("周日周六", rowText(times, 0, R.id.alarm_tex_center));

		((CheckBox) alarmRow(times, 0).findViewById(R.id.checkBox_alarm)).performClick();
		assertEquals(0, alarms.getValue(id).status);
		// The date-clearing edit was the third frame, so the toggle's frame is the fourth.
		phone.waitForSent(0xa3, 4);

		click(times, R.id.times, 0);
		setting = Phone.open(times, AlarmSetting.class);
		// Menu.FIRST is 1, so this is the same delete item the reservation editor uses.
		shadowOf(setting).clickMenuItem(1);
		assertEquals(1, phone.waitForSent(0xa3, 5).get(4)[7]);
		assertNull(alarms.getValue(id));

		shadowOf(times).clickMenuItem(Menu.FIRST);
		id = phone.waitForSent(0xa3, 6).get(5)[1];
		longPress(times, R.id.times, 0);
		Phone.confirm();
		assertEquals(1, phone.waitForSent(0xa3, 7).get(6)[7]);
		assertNull(alarms.getValue(id));
	}

	@Test
	public void aSimpleAlarmIsStoredAndSentWhenAlarmTabCloses() {
		addSwitch(2, 0, 0, 0x100, 0x101, 24);
		MySecList list = phone.connect();
		phone.row(1).findViewById(R.id.view_btn).performClick();
		Intent alarmTab = shadowOf(list).getNextStartedActivityForResult().intent;
		SimpleAlarm simple = Robolectric.buildActivity(SimpleAlarm.class, alarmTab).setup().get();
		TimePicker picker = (TimePicker) simple.findViewById(R.id.timePicker1);
		picker.setCurrentHour(6);
		picker.setCurrentMinute(45);
		((RadioButton) simple.findViewById(R.id.smp_radio1)).setChecked(true);
		simple.findViewById(R.id.simplealarmok).performClick();
		assertTrue(simple.isFinishing());
		MyAlarm stored = new TimeDBHelper(list).getAllInDevice(2).get(0);
		// Time is kept as hour * 256 + minute: 6 * 256 + 45 = 1581.
		assertEquals(6 * 256 + 45, stored.time);
		assertEquals(0, stored.action);
		assertEquals(1, stored.status);
		// The alarm is only stored, with changed 1; nothing reaches the box while the tab is open.
		assertEquals(1, stored.changed);
		assertTrue(phone.sent(0xa3).isEmpty());

		// Ending AlarmTab delivers its result to MySecList, which sends the alarm still marked
		// changed and clears the mark.
		shadowOf(list).receiveResult(alarmTab, Activity.RESULT_CANCELED, null);
		byte[] sent = phone.waitForSent(0xa3, 1).get(0);
		assertArrayEquals(new byte[] { 6, 45 }, new byte[] { sent[13], sent[14] });
		assertEquals(0, new TimeDBHelper(list).getValue(stored.id).changed);
	}

	@Test
	public void aCountdownIsSentShownCancelledAndTimesOut() {
		addSwitch(2, 0, 0, 0x100, 0x101, 24);
		phone.connect();
		Intent intent = new Intent().putExtra("deviceid", 2);
		Countdown countdown = Robolectric.buildActivity(Countdown.class, intent).setup().get();
		TimePicker span = (TimePicker) countdown.findViewById(R.id.timePicker_countdown);
		span.setCurrentHour(1);
		span.setCurrentMinute(30);
		// now is read before the click, so the sent time can be compared with it.
		Calendar now = Calendar.getInstance();
		countdown.findViewById(R.id.start_countdown).performClick();
		byte[] sent = phone.waitForSent(0xa3, 1).get(0);
		// due is the sent minute of day minus now's. A 1:30 span gives 90 or 89, and past midnight
		// it drops by 1440: due 00:30 from 23:00 gives 30 - 1380 = -1350 = 90 - 1440.
		int due = ((sent[13] & 0xff) * 60 + (sent[14] & 0xff)) - (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
		assertTrue(due == 90 || due == 89 || due == 90 - 24 * 60 || due == 89 - 24 * 60);
		// A countdown frame sets 8 in byte 7 besides the on and enabled values.
		assertEquals(8 + 4 + 2, sent[7]);
		TextView shown = (TextView) countdown.findViewById(R.id.textView_countdown);
		String open = countdown.getString(R.string.countdown_timeropen) + countdown.getString(R.string.countdown_countdown);
		assertEquals(open + "   01:30", shown.getText().toString());
		// mHandler is the screen's private ticker; message 1 makes it redraw the time left, now
		// shown as "01 : " and the minutes.
		Handler tick = ReflectionHelpers.getField(countdown, "mHandler");
		tick.sendEmptyMessage(1);
		Phone.idle();
		assertTrue(shown.getText().toString().startsWith(open + "  01 : "));

		// Cancel sends a delete frame, shows the start button again and removes the stored
		// countdown.
		countdown.findViewById(R.id.set_countdown).performClick();
		assertEquals(1, phone.waitForSent(0xa3, 2).get(1)[7]);
		assertEquals(View.VISIBLE, countdown.findViewById(R.id.start_countdown).getVisibility());
		assertNull(new TimeDBHelper(countdown).getCountDownInDevice(2, 1));

		// When it fires the box drops it, and the next refresh shows the timeout.
		countdown.findViewById(R.id.start_countdown).performClick();
		int id = phone.waitForSent(0xa3, 3).get(2)[1];
		// The box's 0xb2 report for the new id on switch 2 with byte 7 at 1, the delete request.
		phone.report(0xb2, id, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
		// The report comes back over the link, so the test polls until the stored countdown is
		// gone.
		Phone.waitFor(() -> new TimeDBHelper(countdown).getCountDownInDevice(2, 1) == null);
		tick.sendEmptyMessage(1);
		Phone.idle();
		assertEquals(countdown.getString(R.string.countdown_timeout), shown.getText().toString());
	}

	@Test
	public void withoutALinkAToggleOrACountdownCancelChangesNothing() {
		addSwitch(2, 0, 0, 0x100, 0x101, 24);
		// start() opens MySecList without a link, so the group code that picking the box would set
		// (see LinkTest) is set by hand.
		phone.start();
		MySecList.locgroupcode = Phone.GROUP;
		TimeDBHelper alarms = new TimeDBHelper(phone.list);
		MyAlarm alarm = Phone.addAlarm(2, 255, 1);
		// A running countdown row for switch 2, so Countdown has something to cancel.
		MyAlarm running = new MyAlarm();
		running.deviceid = 2;
		running.status = 1;
		running.countdown = 1;
		alarms.addnew(running);
		Intent intent = new Intent().putExtra("deviceid", 2);

		SetTime times = Robolectric.buildActivity(SetTime.class, intent).setup().get();
		CheckBox enabled = (CheckBox) alarmRow(times, 0).findViewById(R.id.checkBox_alarm);
		// Without a link the toggle is refused: a toast, the box stays ticked and the stored
		// status stays 1.
		enabled.performClick();
		assertEquals(times.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		assertTrue(enabled.isChecked());
		assertEquals(1, alarms.getValue(alarm.id).status);

		Countdown countdown = Robolectric.buildActivity(Countdown.class, intent).setup().get();
		// The toast is cleared so the check below sees Countdown's own toast, which has the same
		// text SetTime showed.
		ShadowToast.reset();
		countdown.findViewById(R.id.set_countdown).performClick();
		assertEquals(times.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		assertEquals(running.id, alarms.getCountDownInDevice(2, 1).id);
	}
}
