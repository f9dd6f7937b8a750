/*
 * Checks Android connectivity. A static guard throws SpeechError when there is no active network
 * or it is unavailable, and an instance reports the connected network type, preferring Wi-Fi.
 */
package com.iflytek.msc.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.iflytek.speech.SpeechError;

public final class NetworkMonitor {
	private ConnectivityManager connectivityManager;
	
	public static void checkNetworkAvailable(Context context) throws SpeechError {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isAvailable())
			throw new SpeechError(1, 30000);
	}
	
	public NetworkMonitor(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		connectivityManager.getActiveNetworkInfo();
	}
	
	/**
	 * 返回当前连接的网络类型。
	 * 
	 * @return 当前连接的网络类型，返回 -1 表示未连接，ConnectivityManager.TYPE_MOBILE 表示使用移动网络通信，
	 *         TYPE_WIFI 表示使用 Wifi 连顺
	 */
	public final int getNetworkType() {
		int currentType = -1;
		NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
		if (networks != null && networks.length > 0) {

			// Keeps the type of the last connected entry, but stops once Wi-Fi has been seen. For
			// example, connected [WIFI, MOBILE] and [MOBILE, WIFI] both give TYPE_WIFI, and no
			// connected entry gives -1.
			for (NetworkInfo info : networks)
				if (info.isConnected()) {
					if (currentType == ConnectivityManager.TYPE_WIFI)
						break;
					
					currentType = info.getType();
				}
		}
		
		return currentType;
	}
}
