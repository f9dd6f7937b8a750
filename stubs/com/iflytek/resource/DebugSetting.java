/*
 * Stand-in for the speech SDK's debug switch: DebugLogger keeps and writes its log only while
 * logEnabled is true. Off by default.
 */
package com.iflytek.resource;

public class DebugSetting {
	public static boolean logEnabled = false;
}
