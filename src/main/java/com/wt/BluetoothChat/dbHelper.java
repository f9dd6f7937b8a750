/*
 * Stores switch records in one SQLite table and converts rows to and from ZsSwitch objects or
 * list-row maps. Rows are addressed by the pair (_id, groupnumb): insert checks that pair through
 * getValue and then updates or adds a row, and delete, update and getValue all filter on it. The
 * bulk setters read every row and write it back through update with one field replaced. Readers
 * take columns by position, so they depend on the column order built in onCreate. Each method
 * closes its own cursor, except select, whose caller owns the returned one.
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

public class dbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "myswich_db";
	/**
	 * Raising this makes onUpgrade drop and rebuild the table, so every stored row is lost.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME ="myswich_pwd";
	/**
	 * The schema puts no uniqueness constraint on _id; a switch is found by _id together with
	 * groupnumb, and num is the real key.
	 */
	public static final String FIELD_ID ="_id";
	public static final String FIELD_NAME ="name";
	public static final String FIELD_TYPE ="type";
	public static final String FIELD_STATUS ="status";
	public static final String FIELD_TIMED ="Timed";
	public static final String FIELD_ISFOUND ="isfound";
	public static final String FIELD_OFFCODE ="offcode";
	public static final String FIELD_ONCODE ="oncode";
	public static final String FIELD_CODEWIDTH ="codewidth";
	public static final String FIELD_GROUPNUMB ="groupnumb";
	public static final String FIELD_NUM ="num";
	
	public dbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order here fixes the cursor indexes every reader uses: 0 _id, 1 name, 2 type,
		// 3 status, 4 Timed, 5 isfound, 6 oncode, 7 offcode, 8 codewidth, 9 groupnumb, 10 num.
		// Because num is INTEGER PRIMARY KEY it is also the SQLite rowid.
		String sql="Create table " + TABLE_NAME + "(_id int," +
				FIELD_NAME + " text" + ","+
				FIELD_TYPE + " int" + ","+
				FIELD_STATUS + " int" + ","+
				FIELD_TIMED + " int" + ","+
				FIELD_ISFOUND + " int" + ","+
				FIELD_ONCODE + " int" + ","+
				FIELD_OFFCODE + " int" + ","+
				FIELD_CODEWIDTH + " int" + ","+
				FIELD_GROUPNUMB + " int" + ","+
				FIELD_NUM+" integer primary key autoincrement"+
				");";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table is dropped and recreated rather than migrated, so an upgrade discards all
		// rows.
		String sql=" DROP TABLE IF EXISTS "+ TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
	}
	
    /**
     * Returns an open cursor over all rows sorted by _id; the caller must close it.
     */
    public Cursor select() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,  FIELD_ID+" asc");
        return cursor;
    }
	
	
    /**
     * Acts as insert-or-update keyed on (groupnumb, id).
     */
    public long insert(ZsSwitch value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_ID, value.id);
        cv.put(FIELD_NAME, value.name);
        cv.put(FIELD_TYPE, value.type);
        cv.put(FIELD_STATUS, value.status);
        cv.put(FIELD_TIMED, value.Timed);
        cv.put(FIELD_ISFOUND, value.isfound);
        cv.put(FIELD_ONCODE, value.oncode);
        cv.put(FIELD_OFFCODE, value.offcode);
        cv.put(FIELD_CODEWIDTH, value.codewidth);
        cv.put(FIELD_GROUPNUMB, value.groupnumb);
        long row;
        // When the pair already exists, the row is rewritten instead of duplicated, and the return
        // value is the switch id, not a rowid.
        if(getValue(value.groupnumb, value.id)!=null)
        {
        	update(value.groupnumb, value.id, value);
        	row=value.id;
        }
        else
        	row = db.insert(TABLE_NAME, null, cv);
        return row;
    }
    
    /**
     * Removes every row matching both id and groupnumb; nothing happens when none match.
     */
    public void delete(int groupnumb,int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where=FIELD_ID+"=? AND "+ FIELD_GROUPNUMB+"=?";
        String[] whereValue={Integer.toString(id),Integer.toString(groupnumb)};
        db.delete(TABLE_NAME, where, whereValue);
    }
    
    /**
     * The where clause uses the groupnumb and id parameters, but the new values come from value,
     * so a value with a different id or groupnumb moves the matched rows to that new pair. Every
     * row matching the old pair is rewritten.
     */
    public void update(int groupnumb,int id,ZsSwitch value) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where=FIELD_ID+"=? AND "+ FIELD_GROUPNUMB+"=?";
        String[] whereValue={Integer.toString(id),Integer.toString(groupnumb)};
        ContentValues cv = new ContentValues();
        cv.put(FIELD_ID, value.id);
        cv.put(FIELD_NAME, value.name);
        cv.put(FIELD_TYPE, value.type);
        cv.put(FIELD_STATUS, value.status);
        cv.put(FIELD_TIMED, value.Timed);
        cv.put(FIELD_ISFOUND, value.isfound);
        cv.put(FIELD_ONCODE, value.oncode);
        cv.put(FIELD_OFFCODE, value.offcode);
        cv.put(FIELD_CODEWIDTH, value.codewidth);
        cv.put(FIELD_GROUPNUMB, value.groupnumb);
        db.update(TABLE_NAME, cv, where, whereValue);
    }
    
    /**
     * Returns null when no row matches; otherwise it builds the switch from the first row the
     * cursor yields.
     */
    public ZsSwitch getValue(int groupnumb,int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String where=FIELD_ID+"=? AND "+ FIELD_GROUPNUMB+"=?";
        String[] whereValue={Integer.toString(id),Integer.toString(groupnumb)};
        Cursor cur = db.query(TABLE_NAME, null, where, whereValue, null, null,  FIELD_ID+" asc");
        if(cur.getCount()<1)
        {
        	cur.close();
        	return null;
        }
        ZsSwitch item=new ZsSwitch();
        cur.moveToFirst();
		item.id=cur.getInt(0);
		item.name=cur.getString(1);
		item.type=cur.getInt(2);		
		item.status=cur.getInt(3);
		item.Timed=cur.getInt(4);
		item.isfound=cur.getInt(5);
		item.oncode=cur.getInt(6);
		item.offcode=cur.getInt(7);
		item.codewidth=cur.getInt(8);
		item.groupnumb=cur.getInt(9);
		cur.close();
        return item;
    }
    
    /**
     * Matches a row when code equals either its oncode or its offcode. For example, code 5 finds a
     * row with oncode 5 or one with offcode 5, and only the first row in _id order is returned.
     */
    public ZsSwitch getValueByCode(int code) {
        SQLiteDatabase db = this.getReadableDatabase();
        String where=FIELD_ONCODE+"=? OR "+FIELD_OFFCODE + "=?";
        String[] whereValue={Integer.toString(code),Integer.toString(code)};
        Cursor cur = db.query(TABLE_NAME, null, where, whereValue, null, null,  FIELD_ID+" asc");
        if(cur.getCount()<1)
        {
        	cur.close();
        	return null;
        }
        ZsSwitch item=new ZsSwitch();
        cur.moveToFirst();
		item.id=cur.getInt(0);
		item.name=cur.getString(1);
		item.type=cur.getInt(2);		
		item.status=cur.getInt(3);
		item.Timed=cur.getInt(4);
		item.isfound=cur.getInt(5);
		item.oncode=cur.getInt(6);
		item.offcode=cur.getInt(7);
		item.codewidth=cur.getInt(8);
		item.groupnumb=cur.getInt(9);
		cur.close();
        return item;
    }
    
	/**
	 * Sets isfound on every row to the given value by reading each row and rewriting it through
	 * update; the other fields are copied back unchanged.
	 */
	public void setAllFound(int isfound)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.query(TABLE_NAME, null, null, null, null, null,  FIELD_ID+" asc");
		ZsSwitch item;
		cur.moveToFirst();
		int count=cur.getCount();
		// The loop is bounded by getCount, so an empty table skips it and the cursor is never
		// read.
		for(int i=0;i<count;i++)
		{
			item=new ZsSwitch();
			item.id=cur.getInt(0);
			item.name=cur.getString(1);
			item.type=cur.getInt(2);		
			item.status=cur.getInt(3);
			item.Timed=cur.getInt(4);
			item.isfound=isfound;
			item.oncode=cur.getInt(6);
			item.offcode=cur.getInt(7);
			item.codewidth=cur.getInt(8);
			item.groupnumb=cur.getInt(9);
			update(item.groupnumb, item.id, item);
			cur.moveToNext();
		}
		cur.close();
		
	}
    
	/**
	 * Same read-and-rewrite pass as setAllFound, but it replaces status on every row.
	 */
	public void setAllOn(int isOn)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.query(TABLE_NAME, null, null, null, null, null,  FIELD_ID+" asc");
		ZsSwitch item;
		cur.moveToFirst();
		int count=cur.getCount();
		for(int i=0;i<count;i++)
		{
			item=new ZsSwitch();
			item.id=cur.getInt(0);
			item.name=cur.getString(1);
			item.type=cur.getInt(2);		
			item.status=isOn;
			item.Timed=cur.getInt(4);
			item.isfound=cur.getInt(5);
			item.oncode=cur.getInt(6);
			item.offcode=cur.getInt(7);
			item.codewidth=cur.getInt(8);
			item.groupnumb=cur.getInt(9);
			update(item.groupnumb, item.id, item);
			cur.moveToNext();
		}
		cur.close();
	}
	
	/**
	 * Returns one map per row whose isfound and groupnumb both match, in _id order; the list is
	 * empty when none match.
	 */
	public List<Map<String, Object>> getAllFound(int groupnumb,int isfound) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = this.getReadableDatabase();
        String where=FIELD_ISFOUND+"=? AND "+ FIELD_GROUPNUMB+"=?";
        String[] whereValue={Integer.toString(isfound),Integer.toString(groupnumb)};
		Cursor cur = db.query(TABLE_NAME, null,where , whereValue, null, null,  FIELD_ID+" asc");
		ZsSwitch item;
		cur.moveToFirst();
		int count=cur.getCount();
		for(int i=0;i<count;i++)
		{
			item=new ZsSwitch();
			item.id=cur.getInt(0);
			item.name=cur.getString(1);
			item.type=cur.getInt(2);		
			item.status=cur.getInt(3);
			item.Timed=cur.getInt(4);
			item.isfound=cur.getInt(5);
			item.oncode=cur.getInt(6);
			item.offcode=cur.getInt(7);
			item.codewidth=cur.getInt(8);
			item.groupnumb=cur.getInt(9);
			// The keys id, info, oncode, offcode and codewidth hold Strings, and img, status,
			// timed, isfound and groupnumb hold Integers. Both id and info carry the switch id,
			// and img carries type, so readers must cast each key to its own type.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", ""+item.id);
			map.put("title", item.name);
			map.put("info", ""+item.id);
			map.put("img", item.type);
			map.put("status", item.status);
			map.put("timed", item.Timed);
			map.put("isfound", item.isfound);
			map.put("oncode", ""+item.oncode);
			map.put("offcode", ""+item.offcode);
			map.put("codewidth", ""+item.codewidth);
			map.put("groupnumb", item.groupnumb);
			
			list.add(map);
			cur.moveToNext();
		}
		cur.close();
		return list;
	}
	
	/**
	 * Same row-to-map conversion as getAllFound, filtered only by groupnumb.
	 */
	public List<Map<String, Object>> getAllInGroup(int groupnumb) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = this.getReadableDatabase();
        String where=FIELD_GROUPNUMB+"=?";
        String[] whereValue={Integer.toString(groupnumb)};
		Cursor cur = db.query(TABLE_NAME, null,where , whereValue, null, null,  FIELD_ID+" asc");
		ZsSwitch item;
		cur.moveToFirst();
		int count=cur.getCount();
		for(int i=0;i<count;i++)
		{
			item=new ZsSwitch();
			item.id=cur.getInt(0);
			item.name=cur.getString(1);
			item.type=cur.getInt(2);		
			item.status=cur.getInt(3);
			item.Timed=cur.getInt(4);
			item.isfound=cur.getInt(5);
			item.oncode=cur.getInt(6);
			item.offcode=cur.getInt(7);
			item.codewidth=cur.getInt(8);
			item.groupnumb=cur.getInt(9);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", ""+item.id);
			map.put("title", item.name);
			map.put("info", ""+item.id);
			map.put("img", item.type);
			map.put("status", item.status);
			map.put("timed", item.Timed);
			map.put("isfound", item.isfound);
			map.put("oncode", ""+item.oncode);
			map.put("offcode", ""+item.offcode);
			map.put("codewidth", ""+item.codewidth);
			map.put("groupnumb", item.groupnumb);
			
			list.add(map);
			cur.moveToNext();
		}
		cur.close();
		return list;
	}
	
	/**
	 * Counts matching rows across all groups.
	 */
	public int getAllFoundCount(int isfound) {
		SQLiteDatabase db = this.getReadableDatabase();
        String where=FIELD_ISFOUND+"=?";
        String[] whereValue={Integer.toString(isfound)};
		Cursor cur = db.query(TABLE_NAME, null,where , whereValue, null, null,  FIELD_ID+" asc");
		cur.moveToFirst();
		int count=cur.getCount();
		cur.close();
		return count;
	}
	
	/**
	 * Same map conversion over the whole table.
	 */
	public List<Map<String, Object>> getAll() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.query(TABLE_NAME, null, null, null, null, null,  FIELD_ID+" asc");
		ZsSwitch item;
		cur.moveToFirst();
		int count=cur.getCount();
		for(int i=0;i<count;i++)
		{
			item=new ZsSwitch();
			item.id=cur.getInt(0);
			item.name=cur.getString(1);
			item.type=cur.getInt(2);		
			item.status=cur.getInt(3);
			item.Timed=cur.getInt(4);
			item.isfound=cur.getInt(5);
			item.oncode=cur.getInt(6);
			item.offcode=cur.getInt(7);
			item.codewidth=cur.getInt(8);
			item.groupnumb=cur.getInt(9);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", ""+item.id);
			map.put("title", item.name);
			map.put("info", ""+item.id);
			map.put("img", item.type);
			map.put("status", item.status);
			map.put("timed", item.Timed);
			map.put("isfound", item.isfound);
			map.put("oncode", ""+item.oncode);
			map.put("offcode", ""+item.offcode);
			map.put("codewidth", ""+item.codewidth);
			map.put("groupnumb", item.groupnumb);
			
			list.add(map);
			cur.moveToNext();
		}
		cur.close();
		return list;
	}
	
	/**
	 * Returns the codewidth that occurs most often in the group. For example, widths 12, 24, 12
	 * give the distinct list [12, 24] with counts 2 and 1, so the result is 12. An empty group
	 * returns 0.
	 */
	public int GetMaxTimesCodewidth(int groupnumb)
	{
		int maxcodewidth=0,maxcount=0;
		int count;
		List<Integer> list=getAllCodewidth(groupnumb);
		for(int i=0;i<list.size();i++)
		{
			count=GetItemcountCodewidth(groupnumb, list.get(i));
			// Strict greater-than means a tie goes to the width seen first in _id order.
			if(count>maxcount)
			{
				maxcount=count;
				maxcodewidth=list.get(i);
			}
		}
		return maxcodewidth;
	}
	
	/**
	 * Counts rows in the group that have exactly this codewidth.
	 */
	public int GetItemcountCodewidth(int groupnumb,int codewidth)
	{
		SQLiteDatabase db = this.getReadableDatabase();
        String where=FIELD_GROUPNUMB+"=? AND "+FIELD_CODEWIDTH+"=?";
        String[] whereValue={Integer.toString(groupnumb),Integer.toString(codewidth)};
		Cursor cur = db.query(TABLE_NAME, null,where , whereValue, null, null,  FIELD_ID+" asc");
		cur.moveToFirst();
		int count=cur.getCount();
		cur.close();
		return count;
	}
	
	
	/**
	 * Collects the distinct codewidth values of the group in first-seen _id order. For example,
	 * 12, 24, 12 gives [12, 24].
	 */
	public List<Integer> getAllCodewidth(int groupnumb) {
		List<Integer> list = new ArrayList<Integer>();
		SQLiteDatabase db = this.getReadableDatabase();
        String where=FIELD_GROUPNUMB+"=?";
        String[] whereValue={Integer.toString(groupnumb)};
		Cursor cur = db.query(TABLE_NAME, null,where , whereValue, null, null,  FIELD_ID+" asc");
		cur.moveToFirst();
		int count=cur.getCount();
		int codewidth;
		for(int i=0;i<count;i++)
		{
			codewidth=cur.getInt(8);
			if(!IsExistMapInList(codewidth, list))
				list.add(codewidth);
			cur.moveToNext();
		}
		cur.close();
		
		return list;
	}
	
	/**
	 * The Integer from the list is unboxed before ==, so this compares values, not references.
	 */
	public boolean IsExistMapInList(int value,List<Integer> mylist)
	{
		for(int i=0;i<mylist.size();i++)
		{
			if(mylist.get(i)==value)
				return true;
		}
		return false;
	}
	
	/**
	 * Deletes every row but keeps the table. Because num uses AUTOINCREMENT, new rows keep
	 * numbering past the deleted ones.
	 */
	public void ClearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }
	
}
