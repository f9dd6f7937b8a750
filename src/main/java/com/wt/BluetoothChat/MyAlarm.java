/*
 * Holds one alarm's fields with their defaults; the class itself runs no logic.
 */
package com.wt.BluetoothChat;

public class MyAlarm {
	String name = "";
	int id;
	int deviceid = 0;
	int status = 1;
	int time = 2048;
	int date = 0;
	int weekday=0;
	int action=0;
	int changed=1;
	int countdown=0;
	int resernumb=255;

	MyAlarm() {

	}
}
