/*
 * Holds one scene's settings: name, on/off device counts and ids, status, group and type.
 */
package com.wt.BluetoothChat;

import java.util.List;

public class MyScene {
	MyScene() {
	}

	int id;
	String name = "NewScene";
	int devicecounton = 0;
	String deviceidon = "";
	int devicecountoff = 0;
	String deviceidoff = "";
	int status = 0;
	int groupnumb = 0;
	List<Integer> list = null;
	public int type = 7;

}
