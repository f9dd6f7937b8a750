/*
 * Plain holder for one reservation's fields, created with defaults by its package-private
 * constructor.
 */
package com.wt.BluetoothChat;

import java.util.List;

public class ReservationClass {
	int id;
	String name = "NewReservation";	
	int timercount = 0;
	String timernumb = "";
	int status = 0;
	int groupnumb = 0;
	List<Integer> list = null;
	
	public int type = 7;
	ReservationClass(){
	
	}
	
}
