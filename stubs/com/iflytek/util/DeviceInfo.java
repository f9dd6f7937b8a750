/*
 * Stand-in for the speech SDK's device information: the device's own id, its ANDROID_ID, which
 * DebugLogger puts in its file names.
 */
package com.iflytek.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceInfo {
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
}
