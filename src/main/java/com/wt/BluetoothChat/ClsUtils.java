package com.wt.BluetoothChat;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Reaches BluetoothDevice's setPin(byte[]) by reflection on the class handed in, so the pairing
 * PIN is set without the user typing it.
 */
public class ClsUtils {
	public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice,
			String str) throws Exception {
		Method setPin = btClass.getMethod("setPin", byte[].class);
		return (Boolean) setPin.invoke(btDevice, str.getBytes());
	}
}
