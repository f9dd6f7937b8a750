/*
 * The serial link to the switch box over RFCOMM with the Serial Port Profile's UUID. One thread
 * listens for an incoming link, one makes an outgoing link, and one reads a connected link. Every
 * event reaches MySecList through its handler with MySecList's message codes: MESSAGE_STATE_CHANGE
 * (state in arg1), MESSAGE_READ (byte count in arg1, bytes in obj), MESSAGE_WRITE (bytes in obj),
 * MESSAGE_DEVICE_NAME (name under DEVICE_NAME) and MESSAGE_TOAST (text under TOAST) when a link
 * fails or is lost.
 */
package com.wt.BluetoothChat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";
	private static final String NAME = "BluetoothChat";
	// Serial Port Profile
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Context mContext;
	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothChatService(Context context, Handler handler) {
		mContext = context;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MySecList.MESSAGE_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any link and listens for an incoming one. */
	public synchronized void start() {
		cancelLinks();
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/** Drops any link in progress and connects to the device. */
	public synchronized void connect(BluetoothDevice device) {
		cancelLinks();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		cancelLinks();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(MySecList.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(MySecList.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelLinks();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(STATE_NONE);
	}

	private void cancelLinks() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/** Sends the bytes on the connected link; does nothing when not connected. */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	/** A failed or lost link: tell the screen, then listen again. */
	private void linkFailed(int text) {
		Message msg = mHandler.obtainMessage(MySecList.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(MySecList.TOAST, mContext.getString(text));
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		start();
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		AcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
			}
			mmServerSocket = tmp;
		}

		public void run() {
			while (mmServerSocket != null && mState != STATE_CONNECTED) {
				BluetoothSocket socket;
				try {
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					break;
				}
				synchronized (BluetoothChatService.this) {
					if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
						connected(socket, socket.getRemoteDevice());
					} else {
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		void cancel() {
			try {
				if (mmServerSocket != null)
					mmServerSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			mAdapter.cancelDiscovery();
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				cancel();
				linkFailed(R.string.bt_not_connected);
				return;
			}
			synchronized (BluetoothChatService.this) {
				mConnectThread = null;
			}
			connected(mmSocket, mmDevice);
		}

		void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams not created", e);
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = mmInStream.read(buffer);
					if (bytes < 0)
						throw new IOException("link closed");
					// A fresh buffer each time: the handler reads it later on the UI thread.
					byte[] data = new byte[bytes];
					System.arraycopy(buffer, 0, data, 0, bytes);
					mHandler.obtainMessage(MySecList.MESSAGE_READ, bytes, -1, data)
							.sendToTarget();
				} catch (IOException e) {
					synchronized (BluetoothChatService.this) {
						// A link this service closed itself is not reported as lost.
						if (mConnectedThread != this)
							return;
					}
					linkFailed(R.string.bt_connection_lost);
					return;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				mHandler.obtainMessage(MySecList.MESSAGE_WRITE, -1, -1, buffer)
						.sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
