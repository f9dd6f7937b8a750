/*
 * Stores reservation records in one SQLite table, where the pair of group number and id names a
 * record and an autoincrement num column is the actual primary key. Every reader pulls columns 0
 * to 6 by position, so the column order set in onCreate is shared by all methods that read rows.
 * addnew relies on getValue to find a free id. setAllEnable and DeleNumTimerInGroup read the rows
 * of a group and write each one back through update. Each method opens the database through the
 * helper when it is called.
 */
package com.wt.BluetoothChat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReservationDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Reservation_db";
	/**
	 * Raising this runs onUpgrade, which drops every stored row.
	 */
	private static final int DATABASE_VERSION = 1;
	public final static String FIELD_ID = "id";
	public final static String FIELD_NAME = "name";
	public final static String FIELD_TIMER_COUNT = "timercount";
	public final static String FIELD_TIMER_NUMB = "timernumb";
	public final static String FIELD_STATUS = "status";
	public final static String FIELD_GROUPNUMB = "groupnumb";
	public final static String FIELD_TYPE = "type";
	public final static String FIELD_NUM = "num";
	private static final String TABLE_NAME = "Reservation_pwd";

	public ReservationDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here fixes the positional indices 0 to 6 used by every reader; num sits
		// last at index 7, is never written by insert and so takes its value from autoincrement.
		String sql = "Create table " + TABLE_NAME + "(" + FIELD_ID
				+ " integer," + FIELD_NAME + " text," + FIELD_TIMER_COUNT
				+ " integer," + FIELD_TIMER_NUMB + " text," + FIELD_STATUS
				+ " integer," + FIELD_GROUPNUMB + " integer," + FIELD_TYPE
				+ " integer," + FIELD_NUM + " integer primary key autoincrement);";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops the table and rebuilds it empty, so all rows are lost.
		String sql = " DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);

	}

	/**
	 * Returns an open cursor over all rows in id order; the caller owns it and must close it.
	 */
	public Cursor select() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
				" id asc");
		return cursor;
	}

	
	/**
	 * Writes the seven fields of value as a new row, leaving num out so SQLite assigns it. Returns
	 * the new row id, or -1 when SQLiteDatabase.insert fails. Nothing here stops a second row with
	 * the same group and id.
	 */
	public long insert(ReservationClass value) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(FIELD_ID, value.id);
		cv.put(FIELD_NAME, value.name);
		cv.put(FIELD_TIMER_COUNT, value.timercount);
		cv.put(FIELD_TIMER_NUMB, value.timernumb);
		cv.put(FIELD_STATUS, value.status);
		cv.put(FIELD_GROUPNUMB, value.groupnumb);
		cv.put(FIELD_TYPE, value.type);
		long row = db.insert(TABLE_NAME, null, cv);
		return row;
	}

	/**
	 * Probes ids upward from 0 in value's group until getValue reports one free, never choosing
	 * 122 or 126. The row is stored, and value.id overwritten, only when that id is below 50; the
	 * id is returned either way, so 50 or more tells the caller nothing was written. Example: ids
	 * 0, 1 and 3 used gives 2, which is stored and returned.
	 */
	public int addnew(ReservationClass value) {
		int id = 0;
		while (getValue(value.groupnumb, id) != null) {
			id++;
			if (id == 126 || id == 122) {
				id++;
			}
		}
		if (id < 50) {
			value.id = id;
			insert(value);
		}
		return id;
	}

	/**
	 * Removes every row whose id and group both match; no match removes nothing.
	 */
	public void delete(int groupnumb, int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = FIELD_ID + "=? AND " + FIELD_GROUPNUMB + "=?";
		String[] whereValue = { Integer.toString(id),
				Integer.toString(groupnumb) };
		db.delete(TABLE_NAME, where, whereValue);
	}

	/**
	 * Overwrites all seven fields of each row matching the given group and id with value's fields,
	 * so a different value.id or value.groupnumb moves the row to another key; num is left as it
	 * was.
	 */
	public void update(int groupnumb, int id, ReservationClass value) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = FIELD_ID + "=? AND " + FIELD_GROUPNUMB + "=?";
		String[] whereValue = { Integer.toString(id),
				Integer.toString(groupnumb) };
		ContentValues cv = new ContentValues();
		cv.put(FIELD_ID, value.id);
		cv.put(FIELD_NAME, value.name);
		cv.put(FIELD_TIMER_COUNT, value.timercount);
		cv.put(FIELD_TIMER_NUMB, value.timernumb);
		cv.put(FIELD_STATUS, value.status);
		cv.put(FIELD_GROUPNUMB, value.groupnumb);
		cv.put(FIELD_TYPE, value.type);
		db.update(TABLE_NAME, cv, where, whereValue);
	}

	/**** 通过id获取记录 *****/

	public ReservationClass getValue(int groupnumb, int id) {
		// Looks up the row with this id in this group and returns it as a new object, or null when
		// none exists; addnew uses the null result as its free-slot test.
		SQLiteDatabase db = this.getReadableDatabase();
		String where = FIELD_ID + "=? AND " + FIELD_GROUPNUMB + "=?";
		String[] whereValue = { Integer.toString(id),
				Integer.toString(groupnumb) };
		Cursor cur = db.query(TABLE_NAME, null, where, whereValue, null, null,
				" id asc");
		int column = 0;
		cur.moveToFirst();
		int count = cur.getCount();
		ReservationClass item = null;
		if (count < 1) {
			item = null;
		} else {
			for (int i = 0; i < count; i++) {
				item = new ReservationClass();
				item.id = cur.getInt(column++);
				item.name = cur.getString(column++);
				item.timercount = cur.getInt(column++);
				item.timernumb = cur.getString(column++);
				item.status = cur.getInt(column++);
				item.groupnumb = cur.getInt(column++);
				item.type = cur.getInt(column++);
				column = 0;

			}
		}
		cur.close();
		return item;

	}
	/**
	 * Returns the rows of a group whose status equals ienable, in id order, or an empty list when
	 * none match.
	 */
	public List<ReservationClass> getAllEnable(int groupnumb,int ienable) {
		List<ReservationClass> list = new ArrayList<ReservationClass>();
		
		SQLiteDatabase db = this.getReadableDatabase();
		String where = FIELD_STATUS + "=? AND " + FIELD_GROUPNUMB + "=?";
		String[] whereValue = { Integer.toString(ienable),
				Integer.toString(groupnumb) };
		Cursor cur = db.query(TABLE_NAME, null, where, whereValue, null, null,
				" id asc");
		int id = 0;
		cur.moveToFirst();
		int count = cur.getCount();
		for (int i = 0; i < count; i++) {
			ReservationClass item = new ReservationClass();
			item.id = cur.getInt(id++);
			item.name = cur.getString(id++);
			item.timercount = cur.getInt(id++);
			item.timernumb = cur.getString(id++);
			item.status = cur.getInt(id++);
			item.groupnumb = cur.getInt(id++);
			item.type = cur.getInt(id++);
			id = 0;
			list.add(item);
			cur.moveToNext();
		}
		cur.close();
		return list;
	}

	/**
	 * Sets status to 0 on every row in the group and keeps the other columns as read; each row is
	 * rewritten through update, which finds it again by its own group and id.
	 */
	public void setAllEnable(int groupnumb,int ienable) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = this.getReadableDatabase();
		String where = FIELD_GROUPNUMB + "=?";
		String[] whereValue = { Integer.toString(groupnumb) };
		Cursor cur = db.query(TABLE_NAME, null, where, whereValue, null, null,
				" id asc");
		int id = 0;
		cur.moveToFirst();
		int count = cur.getCount();
		for (int i = 0; i < count; i++) {
			ReservationClass item = new ReservationClass();
			item.id = cur.getInt(id++);
			item.name = cur.getString(id++);
			item.timercount = cur.getInt(id++);
			item.timernumb = cur.getString(id++);
			item.status = 0;
			id++; // the stored status column is skipped
			item.groupnumb = cur.getInt(id++);
			item.type = cur.getInt(id++);
			update(item.groupnumb,item.id, item);
			id = 0;
			cur.moveToNext();
		}
		cur.close();

	}

	/**
	 * Returns each row of the group as a map under the keys id, name, timercount, timernumb,
	 * status and type, with groupnumb left out. Numbers become decimal text, while name and
	 * timernumb pass through as stored and may be null.
	 */
	public List<Map<String, Object>> getAllInGroup(int groupnumb) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = this.getReadableDatabase();
		String where =  FIELD_GROUPNUMB + "=?";
		String[] whereValue = { Integer.toString(groupnumb)};
		Cursor cur = db.query(TABLE_NAME, null, where, whereValue, null, null,
				" id asc");
		int id = 0;
		cur.moveToFirst();
		int count = cur.getCount();
		for (int i = 0; i < count; i++) {
			ReservationClass item = new ReservationClass();
			item.id = cur.getInt(id++);
			item.name = cur.getString(id++);
			item.timercount = cur.getInt(id++);
			item.timernumb = cur.getString(id++);
			item.status = cur.getInt(id++);
			item.groupnumb = cur.getInt(id++);
			item.type = cur.getInt(id++);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", item.id + "");
			map.put("name", item.name);
			map.put("timercount", item.timercount + "");
			map.put("timernumb", item.timernumb);
			map.put("status", item.status + "");
			map.put("type", item.type + "");
			list.add(map);
			id = 0;
			cur.moveToNext();
		}
		cur.close();
		return list;
	}

	/**
	 * Removes one timer number from the comma-separated timernumb list of the row matching group
	 * and reservationnum, lowering timercount when it was present, and writes the row back. A row
	 * with a null or empty list is left untouched.
	 */
	public void DeleNumTimerInGroup(int groupnumb, int reservationnum, int timernum) {
		List<ReservationClass> list = new ArrayList<ReservationClass>();
		SQLiteDatabase db = this.getReadableDatabase();
		String where = FIELD_GROUPNUMB + "=? AND "+FIELD_ID+"=?";
		String[] whereValue = { Integer.toString(groupnumb), Integer.toString(reservationnum) };
		Cursor cur = db.query(TABLE_NAME, null, where, whereValue, null, null,
				" id asc");
		int id = 0;
		cur.moveToFirst();
		int count = cur.getCount();
		for (int i = 0; i < count; i++) {
			ReservationClass item = new ReservationClass();
			item.id = cur.getInt(id++);
			item.name = cur.getString(id++);
			item.timercount = cur.getInt(id++);
			item.timernumb = cur.getString(id++);
			item.status = cur.getInt(id++);
			item.groupnumb = cur.getInt(id++);
			item.type = cur.getInt(id++);
			int num=item.timercount;
			String tstring=item.timernumb;
			if(tstring==null||tstring.equals("")){
			
			}else{
				// Wrapping the list in commas makes the search match whole entries only. Example:
				// list 3,15,7 with timernum 15 becomes ,3,15,7, then ,3,7, and is stored as 3,7
				// with timercount lowered by one; timernum 5 finds no ,5, so 15 stays intact.
				tstring=","+tstring+",";
				if(tstring.indexOf(","+timernum+",")!=-1){
					num--;
					tstring=tstring.replace(","+timernum+",", ",");
					
				}
				// Two characters or fewer means only the wrapper commas remain, as when the last
				// entry was removed, so the list is stored as empty; otherwise the outer commas
				// are stripped.
				if(tstring.length()<=2){
					tstring="";
				}else{
					tstring=tstring.substring(1, tstring.length()-1);
				}
				ReservationClass item1 = new ReservationClass();
				item1.id = item.id;
				item1.name = item.name;
				item1.timercount = num;
				item1.timernumb =tstring;
				item1.status = item.status;
				item1.groupnumb = item.groupnumb;
				item1.type = item.type;
				// The row is written back even when timernum was not found, then with unchanged
				// values.
				update(item1.groupnumb,item1.id, item1);
				id = 0;
				cur.moveToNext();
				
			}
			id = 0;
		}
		cur.close();
	
	}

	/**
	 * Returns every row of the table in id order.
	 */
	public List<ReservationClass> getAll() {
		List<ReservationClass> list = new ArrayList<ReservationClass>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.query(TABLE_NAME, null, null, null, null, null,
				" id asc");
		int id = 0;
		cur.moveToFirst();
		int count = cur.getCount();
		for (int i = 0; i < count; i++) {
			ReservationClass item = new ReservationClass();
			item.id = cur.getInt(id++);
			item.name = cur.getString(id++);
			item.timercount = cur.getInt(id++);
			item.timernumb = cur.getString(id++);
			item.status = cur.getInt(id++);
			item.groupnumb = cur.getInt(id++);
			item.type = cur.getInt(id++);
			id = 0;
			list.add(item);
			cur.moveToNext();
		}
		cur.close();
		return list;
	}
	/**
	 * Deletes all rows but keeps the table, so the num autoincrement continues from its last value
	 * instead of restarting.
	 */
	public void ClearAll(){
		
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(TABLE_NAME, null, null);
	}

	
}
