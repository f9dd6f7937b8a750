/*
 * Drives the scene tab (Scene) and the reservation tab (MyReservation) through their shared grid
 * on Robolectric, with a Phone helper providing the switch link. Small static helpers build a
 * cell's view from the adapter to read its name and icon. They also tap or long-press a cell,
 * rename through SceneChangeName, and add cells until the grid refuses. Each test registers
 * switches, connects, then drives the grid and checks the frames that reach the box, database
 * rows, toasts and sent texts. Steps inside a test depend on their order, because later ones read
 * statics such as MySecList.enableSms that earlier ones set.
 */
package com.wt.BluetoothChat;

import static com.wt.BluetoothChat.Phone.addSwitch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The scene and reservation tabs, which share one grid layout. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
	private final Phone phone = new Phone();

	/**
	 * Closes the Phone link after every test, including one that failed halfway.
	 */
	@After
	public void tearDown() {
		phone.close();
	}

	/**
	 * Both tabs inflate the same grid id, so every helper below works on either activity.
	 */
	static GridView grid(Activity tab) {
		return (GridView) tab.findViewById(R.id.scene_main_gridview);
	}

	/**
	 * Passing a null convertView makes the adapter build a new view, so each call shows the
	 * adapter's current data rather than a recycled cell.
	 */
	static View cell(Activity tab, int position) {
		GridView grid = grid(tab);
		return grid.getAdapter().getView(position, null, grid);
	}

	static String name(Activity tab, int position) {
		return ((TextView) cell(tab, position).findViewById(R.id.ItemText)).getText().toString();
	}

	/**
	 * Compares icons by the drawable resource the cell background was created from, not by pixels.
	 */
	static int icon(Activity tab, int position) {
		ImageView img = (ImageView) cell(tab, position).findViewById(R.id.ItemImage);
		return shadowOf(img.getBackground()).getCreatedFromResId();
	}

	/**
	 * Calls the item click listener directly with a null view and id 0, so the tab's handler may
	 * rely only on the position.
	 */
	static void tap(Activity tab, int position) {
		GridView grid = grid(tab);
		grid.getOnItemClickListener().onItemClick(grid, null, position, 0);
		Phone.idle();
	}

	/** Long press, then the menu's set (0), rename (1) or delete (2). */
	static void menu(Activity tab, int position, int item) {
		// The long press opens a list dialog, and clicking its item by index picks the action.
		GridView grid = grid(tab);
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
		shadowOf(Phone.dialog()).clickOnItem(item);
		Phone.idle();
	}

	/**
	 * Selects the spinner and idles before the save click so that the selection is in place when
	 * the save button reads it.
	 */
	static void rename(Activity tab, String name, int type) {
		SceneChangeName rename = Phone.open(tab, SceneChangeName.class);
		((EditText) rename.findViewById(R.id.scene_newname)).setText(name);
		((Spinner) rename.findViewById(R.id.changename_sp_type)).setSelection(type);
		Phone.idle();
		rename.findViewById(R.id.scene_change_name).performClick();
		Phone.finish(tab, rename);
	}

	/**
	 * Adds cells from the current count up to 50. It then expects one more add to be refused with
	 * the given toast and the count to stay at 50.
	 */
	static void fill(Activity tab, int addFail) {
		for (int i = grid(tab).getAdapter().getCount(); i < 50; i++)
			tab.findViewById(R.id.scene_main_new).performClick();
		assertEquals(50, grid(tab).getAdapter().getCount());
		tab.findViewById(R.id.scene_main_new).performClick();
		assertEquals(tab.getString(addFail), ShadowToast.getTextOfLatestToast());
		assertEquals(50, grid(tab).getAdapter().getCount());
	}

	/**
	 * Builds row view `row` of the device list and clicks one of its three radios. Row 0 is the
	 * main device.
	 */
	private static void radio(SceneDeviceList devices, int row, int radio) {
		ListView list = (ListView) devices.findViewById(R.id.scene_list_listview);
		list.getAdapter().getView(row, null, list).findViewById(radio).performClick();
	}

	private static String lastText() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
	}

	/**
	 * Checks the four seeded scenes, an appended new scene, setting, running, renaming and
	 * deleting a scene, texting, and release of the reload receiver.
	 */
	@Test
	public void scenesAreSeededAddedSetRunRenamedAndDeleted() {
		addSwitch(1, 0, 0, 0x100, 0x101, 24);
		addSwitch(2, 0, 0, 0x102, 0x103, 24);
		MySecList list = phone.connect();
		ActivityController<Scene> tab = Robolectric.buildActivity(Scene.class).setup();
		Scene scenes = tab.get();
		String[] seeded = { "用餐", "会客", "影院", "音乐" };
		for (int i = 0; i < 4; i++)
			assertEquals(seeded[i], name(scenes, i));
		// A new scene goes to the end of the grid, at position 4, and marks MySecList.isChanged.
		scenes.findViewById(R.id.scene_main_new).performClick();
		assertEquals(scenes.getString(R.string.scene_addsuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("NewScene", name(scenes, 4));
		assertEquals(1, MySecList.isChanged);

		// Set: the main device on, switch 1 off, switch 2 first on, then left out.
		menu(scenes, 0, 0);
		SceneDeviceList devices = Phone.open(scenes, SceneDeviceList.class);
		radio(devices, 0, R.id.scene_item_radio0);
		radio(devices, 1, R.id.scene_item_radio1);
		// Switch 2 first gets radio0 and then radio2; the last click counts, so switch 2 ends up
		// in neither list.
		radio(devices, 2, R.id.scene_item_radio0);
		radio(devices, 2, R.id.scene_item_radio2);
		devices.findViewById(R.id.scene_list_ok).performClick();
		SceneDBHelper db = new SceneDBHelper(list);
		// Only the main device (id 0) is stored as on and only switch 1 as off.
		assertEquals("0", db.getValue(Phone.GROUP, 0).deviceidon);
		assertEquals("1", db.getValue(Phone.GROUP, 0).deviceidoff);

		// Starts every switch on so that running the scene visibly turns switch 1 off and leaves
		// switch 2 alone.
		new dbHelper(list).setAllOn(1);
		tap(scenes, 0);
		List<byte[]> frames = phone.waitForSent(0xa1, 2);
		assertArrayEquals(new byte[] { (byte) 0xa1, 0, 0, (byte) 0xf0, 0 }, frames.get(0));
		// The second frame carries switch 1's off code 0x101 split into the bytes 0x00, 0x01,
		// 0x01, followed by the 24 it was added with.
		assertArrayEquals(new byte[] { (byte) 0xa1, 0, 1, 1, 24 }, frames.get(1));
		assertEquals(1, MySecList.mainSwitchStatus);
		assertEquals(0, new dbHelper(list).getValue(Phone.GROUP, 1).status);
		assertEquals(1, new dbHelper(list).getValue(Phone.GROUP, 2).status);
		assertEquals(scenes.getString(R.string.scene_opensuccess), ShadowToast.getTextOfLatestToast());
		// After the run, scene 0 shows a different icon while scene 1 keeps its own.
		assertEquals(R.drawable.yongcan1, icon(scenes, 0));
		assertEquals(R.drawable.huike2, icon(scenes, 1));

		menu(scenes, 1, 1);
		rename(scenes, "Evening", 4);
		// The seven-letter "Evening" is stored as its first six letters.
		assertEquals("Evenin", name(scenes, 1));
		assertEquals(R.drawable.shuimian2, icon(scenes, 1));

		// Deletes the scene added earlier at position 4, so the grid is back to the four seeded
		// scenes and its row is gone.
		menu(scenes, 4, 2);
		Phone.confirm();
		assertEquals(4, grid(scenes).getAdapter().getCount());
		assertNull(db.getValue(Phone.GROUP, 4));

		// Texted too when SMS is enabled; with neither link nor SMS only a toast.
		MySecList.enableSms = 1;
		MySecList.serverPhonenum = "5550100";
		// With SMS on and a number set, running scene 2 also texts a message carrying the scene id
		// 2.
		tap(scenes, 2);
		assertEquals("情景2打开", lastText());
		MySecList.serverPhonenum = "";
		tap(scenes, 2);
		assertEquals(scenes.getString(R.string.sms_fail), ShadowToast.getTextOfLatestToast());
		// Closing the link and turning SMS off leaves only the not-connected toast, and scene 3
		// stays off.
		phone.close();
		MySecList.enableSms = 0;
		tap(scenes, 3);
		assertEquals(scenes.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getValue(Phone.GROUP, 3).status);

		fill(scenes, R.string.scene_addfail);

		// Closing the tab releases its reload receiver.
		Intent reload = new Intent("cn.abel.action.broadcast");
		// The tab registers exactly one receiver for this action and unregisters it in onDestroy.
		assertEquals(1, shadowOf(scenes.getApplication()).getReceiversForIntent(reload).size());
		tab.destroy();
		assertEquals(0, shadowOf(scenes.getApplication()).getReceiversForIntent(reload).size());
	}

	/**
	 * Mirrors the scene test for reservations: toggling sends 0xa3 frames, set opens
	 * SetReservationTime, and delete also sends a frame.
	 */
	@Test
	public void reservationsAreSeededToggledRenamedAndDeleted() {
		addSwitch(1, 0, 0, 0x100, 0x101, 24);
		MySecList list = phone.connect();
		MyReservation reservations = Robolectric.buildActivity(MyReservation.class).setup().get();
		String[] seeded = { "预约一", "预约二", "预约三", "预约四" };
		for (int i = 0; i < 4; i++)
			assertEquals(seeded[i], name(reservations, i));
		TimeDBHelper alarms = new TimeDBHelper(list);
		// Adds an alarm with id 0, so seeded reservation 0 has an alarm to send.
		MyAlarm alarm = Phone.addAlarm(1, 0, 0);

		MySecList.enableSms = 1;
		MySecList.serverPhonenum = "5550100";
		tap(reservations, 0);
		// Byte 1 of the frame holds the alarm id, and bit 2 of byte 7 follows the on/off state: 2
		// after the first tap, 0 after the second.
		byte[] sent = phone.waitForSent(0xa3, 1).get(0);
		assertEquals(alarm.id, sent[1]);
		assertEquals(2, sent[7] & 2);
		assertEquals(1, alarms.getValue(alarm.id).status);
		assertEquals(R.drawable.yongcan1, icon(reservations, 0));
		assertEquals("预约0打开", lastText());
		tap(reservations, 0);
		assertEquals(0, phone.waitForSent(0xa3, 2).get(1)[7] & 2);
		assertEquals(0, alarms.getValue(alarm.id).status);
		assertEquals("预约0关闭", lastText());
		MySecList.enableSms = 0;

		menu(reservations, 0, 0);
		Intent set = shadowOf(reservations).getNextStartedActivity();
		assertEquals(SetReservationTime.class.getName(), set.getComponent().getClassName());
		// The set action passes the reservation's id to SetReservationTime as the "reserid" extra.
		assertEquals(0, set.getIntExtra("reserid", -1));

		menu(reservations, 1, 1);
		rename(reservations, "Away", 5);
		// Unlike the scene rename, the four-letter "Away" is kept whole.
		assertEquals("Away", name(reservations, 1));
		assertEquals(R.drawable.huijia2, icon(reservations, 1));

		menu(reservations, 0, 2);
		Phone.confirm();
		// Deleting sends a third 0xa3 frame for the alarm, with byte 7 equal to 1, and removes the
		// alarm row.
		byte[] delete = phone.waitForSent(0xa3, 3).get(2);
		assertEquals(alarm.id, delete[1]);
		assertEquals(1, delete[7]);
		assertNull(alarms.getValue(alarm.id));
		assertEquals(3, grid(reservations).getAdapter().getCount());
		assertEquals(1, MySecList.isChanged);

		reservations.findViewById(R.id.scene_main_new).performClick();
		assertEquals(reservations.getString(R.string.reser_sucess), ShadowToast.getTextOfLatestToast());
		// A new reservation appears at position 0, whereas a new scene was appended at the end.
		assertEquals("NewReservation", name(reservations, 0));
		fill(reservations, R.string.reser_addfail);
	}
}
