/*
 * Stand-in for the switch box, the device at the other end of the Bluetooth serial link. It works
 * on the link's two streams: it cuts the app's frames (0x7e, length, payload with 0x70 escapes,
 * checksum, 0x7a, as MySecList.sendMessage writes them), keeps each good payload in received and
 * answers it with the ack 0xb4 <command byte>; a learn command 0xa9 <id> <direction> first gets a
 * 0xb5 learned-code report for that id and direction; a frame whose checksum is wrong gets 0xb6.
 * Reports its user hands it (0xb1, 0xb2, 0xb3, 0xba) go out framed the same way.
 */
package com.wt.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SwitchBox extends Thread {
	/** Width of every code the box learns. */
	public static final int LEARNED_WIDTH = 36;

	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	private final InputStream mFromApp;
	private final OutputStream mToApp;

	public SwitchBox(InputStream fromApp, OutputStream toApp) {
		mFromApp = fromApp;
		mToApp = toApp;
		setDaemon(true);
	}

	@Override
	public void run() {
		ByteArrayOutputStream frame = null;
		try {
			int b;
			while ((b = mFromApp.read()) >= 0) {
				if (b == 0x7e) {
					frame = new ByteArrayOutputStream();
				} else if (b == 0x7a && frame != null) {
					answer(unescape(frame.toByteArray()));
					frame = null;
				} else if (frame != null) {
					frame.write(b);
				}
			}
		} catch (IOException e) {
			// the link is gone
		}
	}

	private static byte[] unescape(byte[] escaped) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < escaped.length; i++) {
			if (escaped[i] == 0x70 && i + 1 < escaped.length)
				out.write(0x70 + escaped[++i]);
			else
				out.write(escaped[i]);
		}
		return out.toByteArray();
	}

	/** frame: two length bytes, the payload, two checksum bytes. */
	private void answer(byte[] frame) throws IOException {
		if (frame.length < 4)
			return;
		int len = (frame[0] & 0xff) * 256 + (frame[1] & 0xff);
		if (len + 4 != frame.length || len == 0)
			return;
		byte[] payload = Arrays.copyOfRange(frame, 2, 2 + len);
		int sum = 0;
		for (byte b : payload)
			sum += b & 0xff;
		if ((frame[2 + len] & 0xff) * 256 + (frame[3 + len] & 0xff) != sum) {
			send(0xb6);
			return;
		}
		received.add(payload);
		if ((payload[0] & 0xff) == 0xa9 && len >= 3) {
			int id = payload[1] & 0xff;
			int direction = payload[2] & 0xff;
			int code = 0x100000 + id * 256 + direction;
			send(0xb5, id, direction, LEARNED_WIDTH, code >> 16, (code >> 8) & 0xff, code & 0xff);
		}
		send(0xb4, payload[0] & 0xff);
	}

	/** Frames the payload as the app does: escaped length, payload and checksum, then 0x7a. */
	public static byte[] frame(int... payload) {
		int sum = 0;
		for (int b : payload)
			sum += b & 0xff;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x7e);
		escape(out, payload.length >> 8);
		escape(out, payload.length);
		for (int b : payload)
			escape(out, b);
		escape(out, sum >> 8);
		escape(out, sum);
		out.write(0x7a);
		return out.toByteArray();
	}

	private static void escape(ByteArrayOutputStream out, int b) {
		b &= 0xff;
		if (b == 0x7e || b == 0x7a || b == 0x70) {
			out.write(0x70);
			out.write(b & 0xf);
		} else {
			out.write(b);
		}
	}

	/** Sends a report to the app. */
	public void send(int... payload) throws IOException {
		write(frame(payload));
	}

	/** Writes raw bytes to the app. */
	public synchronized void write(byte[] bytes) throws IOException {
		mToApp.write(bytes);
		mToApp.flush();
	}
}
