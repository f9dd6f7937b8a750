/*
 * Each test starts from Phone's reset of MySecList's statics; only the framing test opens a link,
 * and the rest call the database helpers and list screens directly on the application context.
 * Expected values are worked out from the inputs: escaped bytes must survive a round trip, ids
 * reuse the lowest gap, removing a switch id touches only whole list entries of one group, and
 * packed times, dates and weekday masks must come out as the right text. The last test counts
 * CloseGuard errors to see whether a helper query leaves a cursor open.
 */
package com.wt.BluetoothChat;

import static com.wt.BluetoothChat.Phone.addSwitch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.wt.BluetoothChat.SMS.SMSDBObserver;
import com.wt.stub.SmsInbox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the jobs rest on: framing, id allocation, id lists, weekday masks, packed times and the
 * database helpers' queries.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Phone phone = new Phone();
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		phone.close();
	}

	@Test
	public void framesEscapeTheMarkersInLengthPayloadAndChecksum() {
		MySecList list = phone.connect();
		// 126 bytes (length 0x7e) holding 0x7e, 0x7a and 0x70, summing to 0x37e.
		byte[] payload = new byte[126];
		Arrays.fill(payload, (byte) 1);
		payload[0] = (byte) 0xa6;
		payload[1] = 0x7e;
		payload[2] = 0x7a;
		payload[3] = 0x70;
		payload[125] = (byte) 0xf7;
		// Sent straight through the static sendMessage with an explicit length; the box must
		// receive exactly these 126 bytes, so every escape added on the way is removed again.
		MySecList.sendMessage(payload, 126);
		assertArrayEquals(payload, phone.waitForSent(0xa6, 1).get(0));
		phone.waitForToast(R.string.seclist_timesuccess);

		// The report carries the same marker bytes inbound: id 4, on code 7e 7a 70, off code 70 70
		// 7e and width 0x7a, each of which must be read back unescaped.
		phone.report(0xb1, 4, 0x7e, 0x7a, 0x70, 0x70, 0x70, 0x7e, 0x7a);
		Phone.waitFor(() -> new dbHelper(list).getValue(Phone.GROUP, 4) != null);
		ZsSwitch reported = new dbHelper(list).getValue(Phone.GROUP, 4);
		assertEquals(0x7e7a70, reported.oncode);
		assertEquals(0x70707e, reported.offcode);
		assertEquals(0x7a, reported.codewidth);
	}

	@Test
	public void idsTakeTheLowestFreeNumberUpToTheirLimit() {
		SceneDBHelper scenes = new SceneDBHelper(app);
		ReservationDBHelper reservations = new ReservationDBHelper(app);
		TimeDBHelper alarms = new TimeDBHelper(app);
		for (int i = 0; i < 50; i++) {
			MyScene scene = new MyScene();
			scene.groupnumb = 7;
			// addnew returns the id it gave; in group 7 both helpers hand out 0 to 49 in order.
			assertEquals(i, scenes.addnew(scene));
			ReservationClass reservation = new ReservationClass();
			reservation.groupnumb = 7;
			assertEquals(i, reservations.addnew(reservation));
		}
		// A 51st add still returns 50 but stores nothing, so the group keeps 50 entries.
		assertEquals(50, scenes.addnew(new MyScene() {{ groupnumb = 7; }}));
		assertEquals(50, scenes.getAllInGroup(7).size());
		assertEquals(50, reservations.addnew(new ReservationClass() {{ groupnumb = 7; }}));
		assertEquals(50, reservations.getAllInGroup(7).size());
		scenes.delete(7, 12);
		reservations.delete(7, 30);
		// Deleting ids 12 and 30 opens gaps, which the next adds fill before any higher number.
		assertEquals(12, scenes.addnew(new MyScene() {{ groupnumb = 7; }}));
		assertEquals(30, reservations.addnew(new ReservationClass() {{ groupnumb = 7; }}));
		// Another group counts from 0.
		assertEquals(0, scenes.addnew(new MyScene() {{ groupnumb = 8; }}));

		// Alarms count from 0 across all devices; 80 of them fill the range, and an 81st returns
		// 80 with no row to read back.
		for (int i = 0; i < 80; i++)
			assertEquals(i, alarms.addnew(new MyAlarm()));
		assertEquals(80, alarms.addnew(new MyAlarm()));
		assertNull(alarms.getValue(80));
		alarms.delete(41);
		assertEquals(41, alarms.addnew(new MyAlarm()));
	}

	@Test
	public void idListsParseCommaSeparatedNumbers() {
		for (int k = 0; k < 2; k++) {
			boolean scene = k == 0;
			assertEquals(Arrays.asList(3, 7, 12), parse(scene, "3,7,12"));
			assertEquals(Arrays.asList(5), parse(scene, "5"));
			// A trailing comma yields no empty entry, and "" and null both give an empty list; the
			// scene and reservation parsers must agree on each case.
			assertEquals(Arrays.asList(3), parse(scene, "3,"));
			assertEquals(Collections.emptyList(), parse(scene, ""));
			assertEquals(Collections.emptyList(), parse(scene, null));
		}
	}

	private static List<Integer> parse(boolean scene, String ids) {
		return scene ? Scene.GetListFromString(ids) : MyReservation.GetListFromString(ids);
	}

	@Test
	public void aDeletedSwitchLeavesOnlyWholeEntriesOfItsGroupsScenes() {
		SceneDBHelper scenes = new SceneDBHelper(app);
		MyScene scene = new MyScene();
		scene.groupnumb = 7;
		scene.deviceidon = "1,15,51";
		scene.devicecounton = 3;
		scene.deviceidoff = "5";
		scene.devicecountoff = 1;
		scenes.addnew(scene);
		MyScene other = new MyScene();
		other.groupnumb = 8;
		other.deviceidoff = "5";
		scenes.addnew(other);

		// Removing 5 in group 7 empties its off list and sets that count to 0, while 15 and 51,
		// which contain the digit 5, stay; group 8's scene keeps its "5".
		scenes.DeleAllNumSwitichAllInGroup(7, 5);
		MyScene after = scenes.getValue(7, 0);
		assertEquals("1,15,51", after.deviceidon);
		assertEquals(3, after.devicecounton);
		assertEquals("", after.deviceidoff);
		assertEquals(0, after.devicecountoff);
		assertEquals("5", scenes.getValue(8, 0).deviceidoff);

		// Removing 15 and then 1 deletes only the matching entries: "1,15,51" becomes "1,51" with
		// count 2, then "51".
		scenes.DeleAllNumSwitichAllInGroup(7, 15);
		after = scenes.getValue(7, 0);
		assertEquals("1,51", after.deviceidon);
		assertEquals(2, after.devicecounton);
		scenes.DeleAllNumSwitichAllInGroup(7, 1);
		assertEquals("51", scenes.getValue(7, 0).deviceidon);
	}

	@Test
	public void eachWeekdayRowTogglesItsOwnBit() {
		// 0x41 sets bits 0 and 6, so rows 0 and 6 start checked.
		Intent intent = new Intent().putExtra("weekday", 0x41);
		setWeekDay week = Robolectric.buildActivity(setWeekDay.class, intent).setup().get();
		ListView rows = (ListView) week.findViewById(R.id.weeks);
		for (int day = 0; day < 7; day++) {
			ImageView check = (ImageView) rows.getAdapter().getView(day, null, rows).findViewById(R.id.weekonoff);
			int expected = day == 0 || day == 6 ? R.drawable.btn_check_on : R.drawable.btn_check_off;
			assertEquals(expected, shadowOf(check.getDrawable()).getCreatedFromResId());
		}
		AlarmTest.click(week, R.id.weeks, 0);
		AlarmTest.click(week, R.id.weeks, 3);
		// Clicking rows 0 and 3 flips bits 0 and 3: 0x41 ^ 0x01 ^ 0x08 = 0x48, returned as the
		// weekday extra.
		week.findViewById(R.id.weekok).performClick();
		assertEquals(0x48, shadowOf(week).getResultIntent().getIntExtra("weekday", 0));
	}

	@Test
	public void alarmListsUnpackTimesDatesAndWeekdays() {
		addSwitch(1, 0, 0, 0x100, 0x101, 24);
		MySecList.locgroupcode = Phone.GROUP;
		TimeDBHelper alarms = new TimeDBHelper(app);
		MyAlarm weekly = new MyAlarm();
		weekly.deviceid = 1;
		// High byte hour, low byte minute: 0x0A1E shows as 10:30, and 0x1700 below as 23:00.
		weekly.time = 0x0A1E;
		// 0x3E sets bits 1 to 5, shown as five day names on the centre line.
		weekly.weekday = 0x3E;
		weekly.resernumb = 2;
		alarms.addnew(weekly);
		MyAlarm dated = new MyAlarm();
		dated.deviceid = 1;
		dated.time = 0x1700;
		// The year sits above bit 16 with 0x0305 below; the row shows "04-05", so month byte 3 is
		// shown plus one, and a dated alarm shows its date in place of its weekdays.
		dated.date = 2026 * 0x10000 + 0x0305;
		dated.weekday = 0x3E;
		dated.resernumb = 2;
		alarms.addnew(dated);

		Intent intent = new Intent().putExtra("reserid", 2);
		SetReservationTime times = Robolectric.buildActivity(SetReservationTime.class, intent).setup().get();
		assertEquals("10:30", AlarmTest.rowText(times, 0, R.id.alarm_tex_top));
		assertEquals("周一周二周三周四周五", AlarmTest.rowText(times, 0, R.id.alarm_tex_center));
		assertEquals("0  NewSwitch 1", AlarmTest.rowText(times, 0, R.id.alarm_tex_bottom));
		assertEquals("23:00", AlarmTest.rowText(times, 1, R.id.alarm_tex_top));
		assertEquals("04-05", AlarmTest.rowText(times, 1, R.id.alarm_tex_center));

		// The device's own list leaves reservation alarms out.
		SetTime own = Robolectric.buildActivity(SetTime.class, new Intent().putExtra("deviceid", 1))
				.setup().get();
		// Both alarms belong to reservation 2, so the switch's own time list shows neither.
		assertEquals(0, ((ListView) own.findViewById(R.id.times)).getAdapter().getCount());
	}

	@Test
	public void theHelpersCloseEveryCursorTheyOpenAndSortByColumnsTheyHave() {
		// Registers SmsInbox as the sms provider so the inbox observer's onChange has something to
		// query.
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		dbHelper switches = new dbHelper(app);
		TimeDBHelper alarms = new TimeDBHelper(app);
		ReservationDBHelper reservations = new ReservationDBHelper(app);
		SceneDBHelper scenes = new SceneDBHelper(app);
		SMSDBObserver inbox = new SMSDBObserver(new Handler(Looper.getMainLooper()), app);
		addSwitch(1, 0, 0, 0x100, 0x101, 24);
		MyAlarm alarm = Phone.addAlarm(1, 0, 0);
		reservations.addnew(new ReservationClass() {{ timernumb = "0,1"; }});
		scenes.addnew(new MyScene() {{ deviceidon = "1"; }});
		inbox.onChange(false);
		// Each helper opens its database once; after that only a cursor left open is counted.
		switches.getReadableDatabase();
		alarms.getReadableDatabase();
		// The baseline is taken after both databases are open and after the first onChange, so the
		// later count measures only cursors that the queries below leave open.
		int open = ShadowCloseGuard.getErrors().size();

		// Each query runs once on a hit and, where ids allow, once on a miss (id 9, code 0x999,
		// alarm 99), covering both found and empty cursors; an ORDER BY on a column the table
		// lacks would throw in SQLite.
		switches.getValue(Phone.GROUP, 1);
		switches.getValue(Phone.GROUP, 9);
		switches.getValueByCode(0x100);
		switches.getValueByCode(0x999);
		switches.setAllFound(0);
		switches.setAllOn(0);
		switches.getAllFound(Phone.GROUP, 0);
		switches.getAllInGroup(Phone.GROUP);
		switches.getAll();
		switches.GetMaxTimesCodewidth(Phone.GROUP);
		switches.getAllFoundCount(0);
		alarms.getValue(alarm.id);
		alarms.getValue(99);
		alarms.setAllFound(0);
		alarms.getAllFound(0);
		alarms.getAllChanged(0);
		alarms.getAllInDevice(1);
		alarms.getAllInReser(0);
		alarms.getCountDownInDevice(1, 0);
		alarms.getCountDownInDevice(1, 1);
		alarms.setCodeInDevice(1, 0);
		alarms.getAll();
		reservations.getValue(0, 0);
		reservations.getAllEnable(0, 0);
		reservations.setAllEnable(0, 0);
		reservations.getAllInGroup(0);
		reservations.DeleNumTimerInGroup(0, 0, 1);
		reservations.getAll();
		scenes.getValue(0, 0);
		scenes.getValue(0, 9);
		scenes.getAllEnable(0, 0);
		scenes.setAllEnable(0, 0);
		scenes.getAllInGroup(0);
		scenes.DeleAllNumSwitichAllInGroup(0, 1);
		scenes.getAll();
		inbox.onChange(false);
		// Equal counts mean no helper call above left a cursor for CloseGuard to report.
		assertEquals(open, ShadowCloseGuard.getErrors().size());

		// select() hands its cursor to the caller.
		reservations.select().close();
		scenes.select().close();
	}
}
