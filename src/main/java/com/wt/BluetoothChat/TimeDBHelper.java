/*
 * Stores alarm records as rows of one SQLite table and converts between those rows and MyAlarm
 * objects. Writers (insert, addnew, update and the bulk methods) copy every MyAlarm field into
 * ContentValues. Readers walk a cursor and copy the columns back by position, so the column order
 * fixed in onCreate is shared by all of them. Every method returning a List skips rows whose
 * status is above 1. addnew picks the first free id before inserting, while setAllFound and
 * setCodeInDevice write each row back through update as their cursor is still open.
 */
package com.wt.BluetoothChat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个帮助类，用来顶一个数据库，和基本访问数据库的方法。
 */
public class TimeDBHelper extends SQLiteOpenHelper {
	
	 private static final String DATABASE_NAME = "mytime4_db";	// 数据库名字。
	    private static final int DATABASE_VERSION = 1;		// 数据库版本。 

	    /**
	     * Single table holding all alarm rows; every query and write in this class targets it.
	     */
	    private static final String TABLE_NAME = "mytime4_pwd";		
	    /**
	     * Column names used by ContentValues and WHERE clauses; onCreate spells the same names as
	     * literals, so renaming one here without changing the SQL breaks every query on that
	     * column.
	     */
	    public static final  String FIELD_ID = "id";
	    public static final String FIELD_NAME = "name";
	    public static final String FIELD_DEVICE_ID = "deviceid";
	    public static final String FIELD_STATUS = "status";
	    public static final String FIELD_TIME = "time";
	    public static final String FIELD_DATE = "date";
	    public static final String FIELD_WEEKDAY = "weekday";
	    public static final String FIELD_ACTION = "action";
	    public static final String FIELD_CHANGED = "changed";
	    public static final String FIELD_RESER_NUMB = "resernumb";
	    public static final String FIELD_COUNTDOWN = "countdown";
	    
	    /**
	     * SQLiteOpenHelper opens or creates the database file on the first getReadableDatabase or
	     * getWritableDatabase call, not here.
	     */
	    public TimeDBHelper(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }
	    @Override
	    // 当数据库不存在时，会在手机内存创建该数据库，
	    // 并调用该方法创建TABLE_NAME表。
	    public void onCreate(SQLiteDatabase db) {
	        // The column order here fixes the cursor indexes 0 to 10 read by getValue and the
	        // other readers, since they query all columns and read by position; adding a column in
	        // the middle shifts every index after it. id is an integer primary key, so a second
	        // row with the same id is rejected.
	        String sql = "Create table " +
	                TABLE_NAME + 
	                "(" + 
	                   "id"+
	                    " integer primary key," +
	                    "name"+
	                    " text," +
	                    "deviceid"+
	                    " integer,"+
	                    "status"+
	                    " integer,"+
	                    "time"+
	                    " integer,"+
	                    "date"+
	                    " integer,"+
	                    "weekday"+
	                    " integer,"+
	                    "action"+
	                    " integer,"+
	                    "changed"+
	                    " integer,"+
	                    "resernumb"+
	                    " integer,"+
	                    "countdown"+
	                    " integer" +
	                    ");";
	        db.execSQL(sql);
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        // Any version change drops the table with all stored alarms and recreates it empty; no
	        // rows are carried over.
	        String sql = " DROP TABLE IF EXISTS " + TABLE_NAME; 
	        db.execSQL(sql);
	        onCreate(db);
	    }
	    /**
	     * Returns an open cursor over every row, including rows with status above 1, ordered by
	     * time ascending; the caller owns the cursor and must close it.
	     */
	    public Cursor select()
	    {
	        SQLiteDatabase db = this.getReadableDatabase();
	        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, FIELD_TIME + " asc");
	        return cursor;
	    }
	    /**
	     * Writes all eleven MyAlarm fields, including the caller-chosen id, and returns the new
	     * row id, or -1 when SQLiteDatabase.insert fails, for example when a row with that id
	     * already exists.
	     */
	    public long insert(MyAlarm value){
	        SQLiteDatabase db = this.getWritableDatabase();
	        ContentValues cv = new ContentValues();
	        cv.put(FIELD_ID, value.id);
	        cv.put(FIELD_NAME, value.name);
	        cv.put(FIELD_DEVICE_ID, value.deviceid);
	        cv.put(FIELD_STATUS, value.status);
	        cv.put(FIELD_TIME, value.time);
	        cv.put(FIELD_DATE, value.date);
	        cv.put(FIELD_WEEKDAY, value.weekday);
	        cv.put(FIELD_ACTION, value.action);
	        cv.put(FIELD_CHANGED, value.changed);
	        cv.put(FIELD_RESER_NUMB, value.resernumb);
	        cv.put(FIELD_COUNTDOWN, value.countdown);
	        long row = db.insert(TABLE_NAME, null, cv);
	        return row;
	    }
	    /**
	     * Finds the lowest id with no row by probing getValue from 0 upward, stores it in value.id
	     * and inserts only when it is below 0x50 (80). Example: rows 0, 1 and 3 exist, so the
	     * probe stops at 2, and value gets id 2 and is inserted. The id is returned either way, so
	     * a result of 80 or more tells the caller nothing was stored.
	     */
	    public int addnew(MyAlarm value){
	    	int id = 0;
	    	while(getValue(id) != null){
		    		// Pre-increment, then test: when the next candidate is 0x7a or 0x7e it is
		    		// bumped once more, so those two ids are never probed or assigned.
		    		if((++id == 0x7e) || (id == 0x7a))
		    			id++;
	    	}
	    	value.id = id;	    		
	    	if(id < 0x50)		//最多添加80个闹钟
	    		insert(value);	 
	    	return id;
	    }
	    /**
	     * Removes the row whose id matches; nothing happens when no row does.
	     */
	    public void delete(int id)
	    {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String where = FIELD_ID + "=?";
	        String[] whereValue = {Integer.toString(id)};
	        db.delete(TABLE_NAME,where, whereValue);
	    }
	    /**
	     * Overwrites every column of the row matched by id, including the id column itself with
	     * value.id, so passing a MyAlarm with a different id re-keys the row.
	     */
	    public void update(int id,MyAlarm value)
	    {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String where = FIELD_ID + "=?";
	        String[] whereValue = {Integer.toString(id)};

	        ContentValues cv = new ContentValues();
	        cv.put(FIELD_ID, value.id);
	        cv.put(FIELD_NAME, value.name);
	        cv.put(FIELD_DEVICE_ID, value.deviceid);
	        cv.put(FIELD_STATUS, value.status);
	        cv.put(FIELD_TIME, value.time);
	        cv.put(FIELD_DATE, value.date);
	        cv.put(FIELD_WEEKDAY, value.weekday);
	        cv.put(FIELD_ACTION, value.action);
	        cv.put(FIELD_CHANGED, value.changed);
	        cv.put(FIELD_RESER_NUMB, value.resernumb);
	        cv.put(FIELD_COUNTDOWN, value.countdown);	        
	        db.update(TABLE_NAME, cv, where, whereValue);
	    }

	    /**
	     * Returns the row with this id as a new MyAlarm, or null when none exists. Status is not
	     * filtered here, so addnew treats rows of any status as taken.
	     */
	    public MyAlarm getValue(int id){
	        SQLiteDatabase db = this.getReadableDatabase();
	        String where = FIELD_ID + "=?";
	        String[] whereValue = { Integer.toString(id) };
	        Cursor cur =  db.query(TABLE_NAME, null, where, whereValue, null, null, FIELD_TIME + " asc");
            // moveToFirst must run before any getInt; on an empty cursor it returns false, which
            // is why count is checked before reading.
            cur.moveToFirst();  
            int count = cur.getCount();
            MyAlarm item = null;    
			if (count < 1) {
				cur.close();
				return null;
			}
	        // The body runs once and breaks, so only the first row is read; because id is the
	        // primary key, there is at most one.
	        for (int i = 0; i < count; i++) {
	          item = new MyAlarm();
	          item.id = cur.getInt(0);
	          item.name = cur.getString(1);
	          item.deviceid = cur.getInt(2);
	          item.status = cur.getInt(3);
	          item.time = cur.getInt(4);
	    	  item.date = cur.getInt(5);
	          item.weekday = cur.getInt(6);
	          item.action = cur.getInt(7);
	          item.changed = cur.getInt(8);
	          item.resernumb = cur.getInt(9);
	          item.countdown = cur.getInt(10); 
			  break;
			}
	        cur.close();
	        return item;
	    }

	    /**
	     * Sets status to ienable on every row whose status is 1 or less and leaves rows above 1
	     * untouched. Example: rows with statuses 0, 1 and 2 and ienable 1 end up as 1, 1 and 2.
	     */
	    public void setAllFound(int ienable)
	    {
	        SQLiteDatabase db = this.getReadableDatabase();
	        Cursor cur =  db.query(TABLE_NAME, null, null, null, null, null,FIELD_TIME + " asc");
	        cur.moveToFirst();  
	        int count = cur.getCount();
	        int status;
	        for (int i = 0; i < count; i++) {
	      		// Column 3 is status, per the column order in onCreate.
	      		status = cur.getInt(3);
	      		if(status > 1 )
	      		 {
	                 cur.moveToNext();  
	                 continue;
	      		}
	      		
	      		MyAlarm item = new MyAlarm();
		          item.id = cur.getInt(0);
		          item.name = cur.getString(1);
		          item.deviceid = cur.getInt(2);
		          item.status = ienable;
		          item.time = cur.getInt(4);
		    	  item.date = cur.getInt(5);
		          item.weekday = cur.getInt(6);
		          item.action = cur.getInt(7);
		          item.changed = cur.getInt(8);
		          item.resernumb = cur.getInt(9);
		          item.countdown = cur.getInt(10); 
		          
	      		// Writes the row back through update, which opens the writable database while this
	      		// cursor is still being read.
	      		update(item.id, item);
	        	cur.moveToNext();
	        }
	        cur.close();
	    }
	    
	    /**
	     * Returns the rows whose status equals ienable, ordered by time. Because rows above 1 are
	     * skipped as well, any ienable above 1 yields an empty list; no match gives an empty list,
	     * never null.
	     */
	    public List<MyAlarm> getAllFound(int ienable)
	    {
	    	List<MyAlarm> list = new ArrayList<MyAlarm>();
	        SQLiteDatabase db = this.getReadableDatabase();
	        String where = FIELD_STATUS + "=?";
	        String[] whereValue = { Integer.toString(ienable)};
	        Cursor cur =  db.query(TABLE_NAME, null, where, whereValue, null, null,FIELD_TIME + " asc");
	        cur.moveToFirst();  
	        int count = cur.getCount();
	        for (int i = 0; i < count; i++) {
	      		if(cur.getInt(3) > 1 )
	      		 {
	                 cur.moveToNext();  
	                 continue;
	      		}
	      		
	      		MyAlarm item = new MyAlarm();
		          item.id = cur.getInt(0);
		          item.name = cur.getString(1);
		          item.deviceid = cur.getInt(2);
		          item.status = cur.getInt(3);
		          item.time = cur.getInt(4);
		    	  item.date = cur.getInt(5);
		          item.weekday = cur.getInt(6);
		          item.action = cur.getInt(7);
		          item.changed = cur.getInt(8);
		          item.resernumb = cur.getInt(9);
		          item.countdown = cur.getInt(10); 
		          list.add(item);
	                 cur.moveToNext();  
	        }
	        cur.close();
	        return list;
	    }
	    /**
	     * Returns the rows whose changed column equals ichanged, ordered by time, leaving out rows
	     * with status above 1.
	     */
	    public List<MyAlarm> getAllChanged(int ichanged)
	    {
	    	List<MyAlarm> list = new ArrayList<MyAlarm>();
	        SQLiteDatabase db = this.getReadableDatabase();
	        String where = FIELD_CHANGED + "=?";
	        String[] whereValue = { Integer.toString(ichanged)};
	        Cursor cur =  db.query(TABLE_NAME, null, where, whereValue, null, null,FIELD_TIME + " asc");
	        cur.moveToFirst();  
	        int count = cur.getCount();
	        for (int i = 0; i < count; i++) {
	      		if(cur.getInt(3) > 1 )
	      		 {
	                 cur.moveToNext();  
	                 continue;
	      		}
	      		
	      		MyAlarm item = new MyAlarm();
		          item.id = cur.getInt(0);
		          item.name = cur.getString(1);
		          item.deviceid = cur.getInt(2);
		          item.status = cur.getInt(3);
		          item.time = cur.getInt(4);
		    	  item.date = cur.getInt(5);
		          item.weekday = cur.getInt(6);
		          item.action = cur.getInt(7);
		          item.changed = cur.getInt(8);
		          item.resernumb = cur.getInt(9);
		          item.countdown = cur.getInt(10); 
		          list.add(item);
	                 cur.moveToNext();  
	        }
	        cur.close();
	        return list;
	    }
	    /**
	     * Returns the device's rows with status 1 or less, ordered by id rather than by time.
	     */
	    public List<MyAlarm> getAllInDevice(int device_id)
	    {
	    	List<MyAlarm> list = new ArrayList<MyAlarm>();
	        SQLiteDatabase db = this.getReadableDatabase();
	        String where = FIELD_DEVICE_ID + "=?";
	        String[] whereValue = { Integer.toString(device_id)};
	        Cursor cur =  db.query(TABLE_NAME, null, where, whereValue, null, null,FIELD_ID + " asc");
	        cur.moveToFirst();  
	        int count = cur.getCount();
	        for (int i = 0; i < count; i++) {
	      		if(cur.getInt(3) > 1 )
	      		 {
	                 cur.moveToNext();  
	                 continue;
	      		}
	      		
	      		MyAlarm item = new MyAlarm();
		          item.id = cur.getInt(0);
		          item.name = cur.getString(1);
		          item.deviceid = cur.getInt(2);
		          item.status = cur.getInt(3);
		          item.time = cur.getInt(4);
		    	  item.date = cur.getInt(5);
		          item.weekday = cur.getInt(6);
		          item.action = cur.getInt(7);
		          item.changed = cur.getInt(8);
		          item.resernumb = cur.getInt(9);
		          item.countdown = cur.getInt(10); 
		          list.add(item);
	                 cur.moveToNext();  
	        }
	        cur.close();
	        return list;
	    }
	    /**
	     * Works like getAllInDevice but matches the resernumb column.
	     */
	    public List<MyAlarm> getAllInReser(int reser_id)
	    {
	    	List<MyAlarm> list = new ArrayList<MyAlarm>();
	        SQLiteDatabase db = this.getReadableDatabase();
	        String where = FIELD_RESER_NUMB + "=?";
	        String[] whereValue = { Integer.toString(reser_id)};
	        Cursor cur =  db.query(TABLE_NAME, null, where, whereValue, null, null,FIELD_ID + " asc");
	        cur.moveToFirst();  
	        int count = cur.getCount();
	        for (int i = 0; i < count; i++) {
	      		if(cur.getInt(3) > 1 )
	      		 {
	                 cur.moveToNext();  
	                 continue;
	      		}
	      		
	      		MyAlarm item = new MyAlarm();
		          item.id = cur.getInt(0);
		          item.name = cur.getString(1);
		          item.deviceid = cur.getInt(2);
		          item.status = cur.getInt(3);
		          item.time = cur.getInt(4);
		    	  item.date = cur.getInt(5);
		          item.weekday = cur.getInt(6);
		          item.action = cur.getInt(7);
		          item.changed = cur.getInt(8);
		          item.resernumb = cur.getInt(9);
		          item.countdown = cur.getInt(10); 
		          list.add(item);
	                 cur.moveToNext();  
	        }
	        cur.close();
	        return list;
	    }
	    /**
	     * Returns the lowest-id row matching both the device id and the countdown value, or null.
	     * Unlike the list readers, it does not skip rows with status above 1.
	     */
	    public MyAlarm getCountDownInDevice(int device_id,int countdown){
	        SQLiteDatabase db = this.getReadableDatabase();
	        String where = FIELD_DEVICE_ID + "=? AND " + FIELD_COUNTDOWN + "=?";        
	        String[] whereValue = { Integer.toString(device_id) , Integer.toString(countdown)};
	        Cursor cur =  db.query(TABLE_NAME, null, where, whereValue, null, null,FIELD_ID + " asc");
	        cur.moveToFirst();  
	        int count = cur.getCount();
	        MyAlarm item = null;    
			if (count < 1) {
				cur.close();
				return null;
			}

	        for (int i = 0; i < count; i++) {
	          item = new MyAlarm();
	          item.id = cur.getInt(0);
	          item.name = cur.getString(1);
	          item.deviceid = cur.getInt(2);
	          item.status = cur.getInt(3);
	          item.time = cur.getInt(4);
	    	  item.date = cur.getInt(5);
	          item.weekday = cur.getInt(6);
	          item.action = cur.getInt(7);
	          item.changed = cur.getInt(8);
	          item.resernumb = cur.getInt(9);
	          item.countdown = cur.getInt(10); 
			  break;
			}
	        cur.close();
	        return item;
	    }
	    //把该设备中动作为type的时钟标记为已改变。
	    public void setCodeInDevice(int device_id,int type)
	    {
	    	// Reads the device's rows with status 1 or less in id order and writes each one back
	    	// through update. Only rows whose action equals type get changed set to 1; the rest
	    	// are rewritten with their current values.
	    	SQLiteDatabase db = this.getReadableDatabase();
	        String where = FIELD_DEVICE_ID + "=?";
	        String[] whereValue = { Integer.toString(device_id)};
	        Cursor cur =  db.query(TABLE_NAME, null, where, whereValue, null, null,FIELD_ID + " asc");
	        cur.moveToFirst();  
	        int count = cur.getCount();
	        for (int i = 0; i < count; i++) {
	      		if(cur.getInt(3) > 1 )
	      		 {
	                 cur.moveToNext();  
	                 continue;
	      		}
	      		
	      		MyAlarm item = new MyAlarm();
		          item.id = cur.getInt(0);
		          item.name = cur.getString(1);
		          item.deviceid = cur.getInt(2);
		          item.status = cur.getInt(3);
		          item.time = cur.getInt(4);
		    	  item.date = cur.getInt(5);
		          item.weekday = cur.getInt(6);
		          item.action = cur.getInt(7);
		          item.changed = cur.getInt(8);
		          item.resernumb = cur.getInt(9);
		          item.countdown = cur.getInt(10); 
		          
		          if(item.action == type){
		        	  if(item.status < 2)
		        		  item.changed = 1;
		          }
	      		  update(item.id, item);
	        	cur.moveToNext();
	        }	    	    	
	        cur.close();
	    }
	    
	    //删除该设备的所有时钟。
	    public void DeleItemInDevice(int device_id){
	    	// Unlike the readers, this delete has no status filter, so the device's rows of every
	    	// status are removed.
	    	SQLiteDatabase db = this.getReadableDatabase();
	        String where = FIELD_DEVICE_ID + "=?";
	        String[] whereValue = { Integer.toString(device_id)};
	        db.delete(TABLE_NAME, where, whereValue);
	    }
	    //查出所有时钟。
	    public List<MyAlarm> getAll()
	    {
    		// Rows with status above 1 are still left out; the result is ordered by id.
    		List<MyAlarm> list = new ArrayList<MyAlarm>();
	    	SQLiteDatabase db = this.getReadableDatabase();
	        Cursor cur =  db.query(TABLE_NAME, null, null, null, null, null, FIELD_ID + " asc");
	        cur.moveToFirst();  
	        int count = cur.getCount();
	        for (int i = 0; i < count; i++) {
	      		if(cur.getInt(3) > 1 )
	      		 {
	                 cur.moveToNext();  
	                 continue;
	      		}

	      		MyAlarm  item = new MyAlarm();
		          item.id = cur.getInt(0);
		          item.name = cur.getString(1);
		          item.deviceid = cur.getInt(2);
		          item.status = cur.getInt(3);
		          item.time = cur.getInt(4);
		    	  item.date = cur.getInt(5);
		          item.weekday = cur.getInt(6);
		          item.action = cur.getInt(7);
		          item.changed = cur.getInt(8);
		          item.resernumb = cur.getInt(9);
		          item.countdown = cur.getInt(10);           
	              list.add(item);
	                 cur.moveToNext();  
	        }
	        cur.close();
	        return list;    	
	    }
	      /**
	       * Deletes every row but keeps the table, so later inserts work without onCreate running
	       * again.
	       */
	      public void ClearAll(){
	        SQLiteDatabase db = this.getWritableDatabase();
	        db.delete(TABLE_NAME, null, null);
	        
	      }

	    
	    
	}
