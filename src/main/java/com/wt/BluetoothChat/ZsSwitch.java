/*
 * Holds one switch's settings as plain fields, and the constructor sets defaults such as name
 * NewSwitch, on code 1, off code 0 and code width 36.
 */
package com.wt.BluetoothChat;

public class ZsSwitch {
	int id;
	int type;
	String name;	
	public int status;
	int Timed;
	int isfound;
	public int oncode;
	public int offcode;
	public int codewidth;
	int groupnumb;	
	public ZsSwitch(){
		id = 0;	
		type = 0;	
		name = "NewSwitch";	
		status = 0;
		Timed=0;
		isfound = 0;
		oncode = 1;
		offcode = 0;
		codewidth = 36;
		groupnumb = 0;	
	}
}
