package com.wt.BluetoothChat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.iflytek.resource.DebugSetting;
import dalvik.system.CloseGuard;
import com.wt.stub.SwitchBox;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The phone for the tests and the start: Bluetooth on with the switch box paired, MySecList
 * started as MainTab's first tab, the box picked in the device picker and linked through
 * Robolectric's Bluetooth socket, with the switch-box stand-in at the other end.
 */
class Phone {
	static final String BOX_ADDRESS = "00:15:83:5B:2E:89";
	static final int GROUP = 0x5B2E89;

	final BluetoothAdapter adapter;
	final BluetoothDevice boxDevice;
	BluetoothSocket socket;
	SwitchBox box;
	MySecList list;

	Phone() {
		// A phone reports objects left unclosed only when StrictMode asks; the app never closes its
		// databases.
		CloseGuard.setReporter((message, allocationSite) -> { });
		// The app keeps its state in statics, which outlive one test in this JVM.
		if (MySecList.mChatService != null)
			MySecList.mChatService.stop();
		MySecList.mChatService = null;
		MySecList.addr = "";
		MySecList.locgroupcode = 0;
		MySecList.mainSwitchStatus = 0;
		MySecList.waitingback = false;
		MySecList.isChanged = 0;
		MySecList.devliston = 0;
		MySecList.enableSms = 0;
		MySecList.serverPhonenum = "";
		MySecList.lastMsg = null;
		MySecList.lastcodewidth = 36;
		Scene.isactioning = false;
		DebugSetting.logEnabled = false;
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		boxDevice = adapter.getRemoteDevice(BOX_ADDRESS);
		shadowOf(boxDevice).setName("SwitchBox");
		shadowOf(adapter).setBondedDevices(Collections.singleton(boxDevice));
	}

	/** Stores a switch of the box's group, as a learned or reported one is stored. */
	static ZsSwitch addSwitch(int id, int type, int status, int oncode, int offcode, int width) {
		ZsSwitch s = new ZsSwitch();
		s.id = id;
		s.type = type;
		s.status = status;
		s.oncode = oncode;
		s.offcode = offcode;
		s.codewidth = width;
		s.groupnumb = GROUP;
		new dbHelper(RuntimeEnvironment.getApplication()).insert(s);
		return s;
	}

	/** Stores an alarm of a device, for a reservation (255: none), with its status. */
	static MyAlarm addAlarm(int deviceid, int resernumb, int status) {
		MyAlarm alarm = new MyAlarm();
		alarm.deviceid = deviceid;
		alarm.resernumb = resernumb;
		alarm.status = status;
		new TimeDBHelper(RuntimeEnvironment.getApplication()).addnew(alarm);
		return alarm;
	}

	/** A fresh row view of the device list, with its listeners. */
	View row(int position) {
		ListView rows = (ListView) list.findViewById(R.id.main_switchs);
		return rows.getAdapter().getView(position, null, rows);
	}

	void longPress(int position) {
		ListView rows = (ListView) list.findViewById(R.id.main_switchs);
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, 0);
	}

	MySecList start() {
		list = Robolectric.buildActivity(MySecList.class).setup().get();
		return list;
	}

	/** Starts MySecList, picks the box and waits for the link's init chain to end. */
	MySecList connect() {
		start();
		pick(shadowOf(list).getNextStartedActivityForResult());
		waitForToast(R.string.seclist_initsuccess);
		return list;
	}

	/** Opens the picker MySecList started, taps the switch box and hands the result back. */
	void pick(ShadowActivity.IntentForResult picker) {
		if (box == null) {
			try {
				socket = boxDevice.createRfcommSocketToServiceRecord(UUID.randomUUID());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			box = new SwitchBox(shadowOf(socket).getOutputStreamSink(),
					shadowOf(socket).getInputStreamFeeder());
			box.start();
		}
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class,
				picker.intent).setup().get();
		shadowOf((ListView) devices.findViewById(R.id.devices)).performItemClick(0);
		shadowOf(list).receiveResult(picker.intent, shadowOf(devices).getResultCode(),
				shadowOf(devices).getResultIntent());
	}

	/** The payloads the box received with this command byte, oldest first. */
	List<byte[]> sent(int command) {
		List<byte[]> frames = new ArrayList<byte[]>();
		synchronized (box.received) {
			for (byte[] f : box.received)
				if ((f[0] & 0xff) == command)
					frames.add(f);
		}
		return frames;
	}

	/** Waits until the box has received count payloads with this command byte. */
	List<byte[]> waitForSent(final int command, final int count) {
		waitFor(() -> sent(command).size() >= count);
		return sent(command);
	}

	void report(int... payload) {
		try {
			box.send(payload);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Ends the link without the app hearing of a loss. */
	void close() {
		if (MySecList.mChatService != null)
			MySecList.mChatService.stop();
		try {
			if (socket != null)
				shadowOf(socket).getInputStreamFeeder().close();
		} catch (IOException e) {
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread's messages until the condition holds, for at most 10 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void waitForToast(int text) {
		final String expected = list.getString(text);
		waitFor(() -> ShadowToast.showedToast(expected));
	}

	/** Waits for the 800 ms click lock of a guarded control to be released. */
	static void waitForUnlock(Activity screen, String lockField) {
		waitFor(() -> !(Boolean) org.robolectric.util.ReflectionHelpers.getField(screen, lockField));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static void confirm() {
		clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** Starts the activity a screen asked for and returns its controller's activity. */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			fail("no " + type.getSimpleName() + " started, got " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void finish(Activity from, Activity child) {
		ShadowActivity shadow = shadowOf(child);
		shadowOf(from).receiveResult(child.getIntent(), shadow.getResultCode(),
				shadow.getResultIntent());
	}
}
