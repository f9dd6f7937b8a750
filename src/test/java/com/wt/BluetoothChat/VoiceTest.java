/*
 * Exercises the voice screen (IsrDemoActivity) and the speech support classes. The first test
 * uploads the phrase grammar for the switches, scenes and reservations in the database. It then
 * says phrases into the recognizer dialog and checks the frames each one sends. The second test
 * fakes a Wi-Fi network for NetworkMonitor and lets DebugLogger write a PCM file and a log under
 * /sdcard/msc/record. It then removes the network to check the speech error and that no grammar is
 * kept. That test deletes only the files and folders it created, and resets the static logging
 * switch in a finally block.
 */
package com.wt.BluetoothChat;

import static com.wt.BluetoothChat.Phone.addSwitch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.iflytek.msc.support.DebugLogger;
import com.iflytek.msc.support.NetworkMonitor;
import com.iflytek.resource.DebugSetting;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	private static final File RECORD = new File("/sdcard/msc/record");
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.close();
	}

	/** Opens the recognizer with the mic button and says the phrase. */
	private static void say(IsrDemoActivity voice, String phrase) {
		voice.findViewById(R.id.btnmic).performClick();
		Dialog recognizer = ShadowDialog.getLatestDialog();
		LinearLayout content = (LinearLayout) ((ViewGroup) recognizer
				.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) content.getChildAt(0)).setText(phrase);
		content.getChildAt(1).performClick();
		Phone.idle();
	}

	/**
	 * The grammar id is kept under "isr_grammar_id" in preferences named after the package; null
	 * means no upload succeeded.
	 */
	private static String grammarId(Context context) {
		return context.getSharedPreferences(context.getPackageName(), 0).getString("isr_grammar_id", null);
	}

	@Test
	public void uploadedPhrasesRunTheirCommands() {
		addSwitch(2, 0, 0, 0x5B2E8A, 0x5B2E8B, 24);
		ZsSwitch lamp = new dbHelper(RuntimeEnvironment.getApplication()).getValue(Phone.GROUP, 2);
		// Gives switch 2 a name with trailing spaces; the phrase "Lamp打开" below still matches it.
		lamp.name = "Lamp  ";
		new dbHelper(RuntimeEnvironment.getApplication()).update(Phone.GROUP, 2, lamp);
		MySecList list = phone.connect();
		MyScene dinner = new MyScene();
		dinner.groupnumb = Phone.GROUP;
		dinner.name = "用餐";
		dinner.deviceidoff = "2";
		new SceneDBHelper(list).addnew(dinner);
		ReservationDBHelper reservations = new ReservationDBHelper(list);
		ReservationClass morning = new ReservationClass();
		morning.groupnumb = Phone.GROUP;
		morning.name = "预约一";
		int reserId = reservations.addnew(morning);
		Phone.addAlarm(2, reserId, 0);
		// Marks the data as changed so the screen offers the grammar upload on start.
		MySecList.isChanged = 1;

		IsrDemoActivity voice = Robolectric.buildActivity(IsrDemoActivity.class).setup().get();
		ListView phrases = (ListView) voice.findViewById(R.id.mylistView);
		// Expects seven phrases in the list for this database.
		assertEquals(2 + 2 + 1 + 2, phrases.getAdapter().getCount());
		assertEquals(voice.getString(R.string.isr_uploadtip), shadowOf(Phone.dialog()).getMessage().toString());
		Phone.confirm();
		assertNotNull(grammarId(voice));
		// A successful upload stores a grammar id and clears MySecList.isChanged.
		assertEquals(0, MySecList.isChanged);
		assertEquals(voice.getString(R.string.isr_uploadsucess), ShadowToast.getTextOfLatestToast());

		say(voice, "Lamp打开");
		// Switch 2's on code 0x5B2E8A reaches the box as 0x5b, 0x2e, 0x8a.
		assertArrayEquals(new byte[] { (byte) 0xa1, 0x5b, 0x2e, (byte) 0x8a, 24 }, phone.waitForSent(0xa1, 1).get(0));
		assertEquals(1, new dbHelper(list).getValue(Phone.GROUP, 2).status);
		say(voice, "用餐");
		// The scene lists switch 2 as off, so saying its name sends the off code 0x5B2E8B.
		assertArrayEquals(new byte[] { (byte) 0xa1, 0x5b, 0x2e, (byte) 0x8b, 24 }, phone.waitForSent(0xa1, 2).get(1));
		assertEquals(1, new SceneDBHelper(list).getValue(Phone.GROUP, dinner.id).status);
		say(voice, "预约一打开");
		// For a spoken reservation, byte 9 of the 0xa3 frame carries the reservation id.
		assertEquals(reserId, phone.waitForSent(0xa3, 1).get(0)[9]);
		assertEquals(1, reservations.getValue(Phone.GROUP, reserId).status);
		int before = phone.box.received.size();
		say(voice, "晚安");
		Phone.idle();
		// An empty result list runs nothing either.
		voice.onResults(new ArrayList<RecognizerResult>(), true);
		assertEquals(before, phone.box.received.size());

		// Clicking the first phrase in the list runs it without speech and turns the main device
		// on.
		shadowOf(phrases).performItemClick(0);
		assertArrayEquals(new byte[] { (byte) 0xa1, 0, 0, (byte) 0xf0, 0 }, phone.waitForSent(0xa1, 3).get(2));
		assertEquals(1, MySecList.mainSwitchStatus);

		// After a rename the mic first offers a new upload; declining still opens the recognizer.
		MySecList.isChanged = 1;
		voice.findViewById(R.id.btnmic).performClick();
		assertEquals(voice.getString(R.string.isr_uoloadtip2), shadowOf(Phone.dialog()).getMessage().toString());
		Phone.clickButton(Phone.dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Menu item 1 clears MySecList.isChanged.
		shadowOf(voice).clickMenuItem(1);
		assertEquals(0, MySecList.isChanged);
	}

	@Test
	public void withoutANetworkSpeechFailsAndLoggingWritesItsFiles() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Fakes a connected Wi-Fi network so that NetworkMonitor reports TYPE_WIFI.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connectivity.getActiveNetworkInfo());
		assertEquals(ConnectivityManager.TYPE_WIFI, new NetworkMonitor(app).getNetworkType());

		List<File> madeDirs = new ArrayList<File>();
		// Records each missing ancestor of the record folder, from the folder up, so the finally
		// block removes only the folders this test created.
		for (File dir = RECORD; !dir.exists(); dir = dir.getParentFile())
			madeDirs.add(dir);
		// Snapshots the folder's files so that only the files the test adds are checked and
		// deleted.
		List<File> before = files();
		try {
			DebugSetting.logEnabled = true;
			DebugLogger.startSession();
			DebugLogger.logMessage("tag ", "first line");
			ConcurrentLinkedQueue<byte[]> audio = new ConcurrentLinkedQueue<byte[]>();
			audio.add(new byte[] { 1, 2 });
			audio.add(new byte[] { 3 });
			// The queue's chunks {1, 2} and {3} must be written in order into one .pcm file
			// holding 1, 2, 3.
			DebugLogger.savePcmQueue(audio, app);
			List<File> made = files();
			made.removeAll(before);
			File pcm = null, log = null;
			for (File f : made) {
				if (f.getName().startsWith("record_") && f.getName().endsWith(".pcm"))
					pcm = f;
				if (f.getName().startsWith("record_") && f.getName().endsWith(".log"))
					log = f;
			}
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(pcm.toPath()));
			// The log line joins the tag "tag " and the message, giving "tag first line".
			assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
					.contains("tag first line"));

			// Without a network the upload ends with SpeechError(1, 30000) and keeps no grammar.
			shadowOf(connectivity).setActiveNetworkInfo(null);
			try {
				NetworkMonitor.checkNetworkAvailable(app);
				fail("no error without a network");
			} catch (SpeechError e) {
				assertEquals(1, e.errorType);
				assertEquals(30000, e.errorCode);
			}
			phone.start();
			IsrDemoActivity voice = Robolectric.buildActivity(IsrDemoActivity.class).setup().get();
			// Confirms the upload prompt while no network is active; afterwards no grammar id may
			// be stored.
			Phone.confirm();
			assertNull(grammarId(voice));
		} finally {
			// Turns logging off again because DebugSetting.logEnabled is static and would reach
			// later tests.
			DebugSetting.logEnabled = false;
			List<File> made = files();
			made.removeAll(before);
			for (File f : made)
				f.delete();
			for (File dir : madeDirs)
				dir.delete();
		}
	}

	/**
	 * listFiles returns null when the folder is missing, which gives an empty list here.
	 */
	private static List<File> files() {
		File[] list = RECORD.listFiles();
		List<File> files = new ArrayList<File>();
		if (list != null)
			for (File f : list)
				files.add(f);
		return files;
	}
}
