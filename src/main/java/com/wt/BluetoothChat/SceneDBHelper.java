/*
 * Stores scenes in a local SQLite table, one row per scene, looked up by the pair of scene id and
 * group number, while an autoincremented num column is the table's real primary key. Each scene
 * carries a name, a status, a type, and two comma-separated device-number lists with their counts:
 * one for devices to switch on and one for devices to switch off. Readers rebuild MyScene objects
 * by column position, so the column order fixed in onCreate must match every getInt and getString
 * index. Writes go through insert and update, and the bulk methods loop over a group's rows and
 * call update once per row.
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

/**
 * No database handle is kept in a field; each method opens one through getReadableDatabase or
 * getWritableDatabase when it runs.
 */
public class SceneDBHelper extends SQLiteOpenHelper 
{
	//版本号
	private static final int DATABASE_VERSION = 1;
    
	//场景字段
	public static final String	FIELD_ID = "id";//id
	public static final String	FIELD_NAME = "name";//场景名称
	/**
	 * Stored next to its list; within this class only DeleAllNumSwitichAllInGroup changes it,
	 * decrementing it when it removes a number from the on list.
	 */
	public static final String	FIELD_DEVICE_COUNT_ON = "devicecounton";//打开的设备数量
	/**
	 * Holds device numbers joined by commas, such as 3,5,7, with no spaces and no leading or
	 * trailing comma.
	 */
	public static final String	FIELD_DEVICE_ID_ON = "deviceidon";//打开的设备号
	public static final String	FIELD_DEVICE_COUNT_OFF = "devicecountoff";//关闭的设备数量
	public static final String	FIELD_DEVICE_ID_OFF = "deviceidoff";//关闭的设备号
	public static final String	FIELD_STATUS = "status";//状态
	/**
	 * Together with id, this forms the key that getValue, update and delete match on.
	 */
	public static final String	FIELD_GROUPNUMB = "groupnumb";//组号
	public static final String	FIELD_TYPE = "type";//类型
	/**
	 * SQLite fills this on insert; the row readers below stop at type and never read it back.
	 */
	public static final String	FIELD_NUM = "num";//编号
	
	//表名称
    private static final String TABLE_NAME = "scene3_pwd";
    
    //数据库名称
    private static final String DATABASE_NAME = "scene3_db";
    
    //构造函数
    public SceneDBHelper(Context context) 
    {
		// No cursor factory is passed, so default cursors are used, and the file is opened only on
		// the first get...Database call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
    
    //创建数据表
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// This order fixes the indexes the readers use: id 0, name 1, devicecounton 2, deviceidon
		// 3, devicecountoff 4, deviceidoff 5, status 6, groupnumb 7, type 8, num 9. Nothing makes
		// id unique, so the same id can exist in several groups.
		String sql = "Create table "+TABLE_NAME+"("
				+FIELD_ID+" integer,"
				+FIELD_NAME+" text,"
				+FIELD_DEVICE_COUNT_ON+" integer,"
				+FIELD_DEVICE_ID_ON+" text,"
				+FIELD_DEVICE_COUNT_OFF+" integer,"
				+FIELD_DEVICE_ID_OFF+" text,"
				+FIELD_STATUS+" integer,"
				+FIELD_GROUPNUMB+" integer,"
				+FIELD_TYPE+" integer,"
				+FIELD_NUM+" integer primary key autoincrement"
				+");";
		
		//执行创建表sql语句
		db.execSQL(sql);
	}
	
	/**
	 * Raising DATABASE_VERSION triggers this, and the old rows are dropped rather than migrated
	 * before the table is rebuilt with the current schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		//删除旧表
		String sql = " DROP TABLE IF EXISTS "+TABLE_NAME;
		db.execSQL(sql);
		
		//调用函数，重新创建数据库
		onCreate(db);
	}
	
	//数据查询
    public Cursor select() 
    {
    	//获取数据库操作类
    	SQLiteDatabase db = this.getReadableDatabase();
    	
    	//执行查询并返回指针
    	Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, " "+FIELD_ID+" asc");
    	
    	//返回查询指针
    	return cursor;
    }
    
    //插入数据
    public long insert(MyScene value) 
    {
    	//获取数据库操作类
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	//列值集合类
    	ContentValues cv = new ContentValues();
    	
    	//配置id
    	cv.put(FIELD_ID, value.id);
    	
    	//配置名称
    	cv.put(FIELD_NAME, value.name);
    	
    	//配置打开的设备数量
    	cv.put(FIELD_DEVICE_COUNT_ON, value.devicecounton);
    	
        //配置打开的设备号
    	cv.put(FIELD_DEVICE_ID_ON, value.deviceidon);
    	
    	//配置关闭的设备数量
    	cv.put(FIELD_DEVICE_COUNT_OFF, value.devicecountoff);
    	
        //配置关闭的设备号
    	cv.put(FIELD_DEVICE_ID_OFF, value.deviceidoff);
    	
    	//配置状态
    	cv.put(FIELD_STATUS, value.status);
    	
    	//配置组号
    	cv.put(FIELD_GROUPNUMB, value.groupnumb);
    	
    	//配置类型
    	cv.put(FIELD_TYPE, value.type);
    	
    	//执行插入，并获得插入唯一号
    	long row = db.insert(TABLE_NAME, null, cv);
    	
    	//返回唯一编号
    	return row;
    }
    
    //分配空闲id并插入数据
    public int addnew(MyScene value) 
    {
    	// Finds the lowest unused id in the scene's group by probing getValue from 0 upward; with
    	// ids 0, 1 and 2 already taken in the group, the loop stops at 3.
    	int id = 0;
    	// Each probe runs its own query, so a group with n consecutive ids costs n+1 queries.
    	while(getValue(value.groupnumb, id)!=null)
    	{
    		id++;
    		// The jump happens right after the increment, so 122 goes straight to 123 and 126 to
    		// 127, and neither value is ever probed or returned.
    		if(id==126 || id==122)//跳过126和122
    		{
    			id++;
    		}
    	}
    	// When no id below 50 is free, nothing is inserted but the first free id is still
    	// returned, so a result of 50 or more means no row was added.
    	if(id<50)//只插入小于50的id
    	{
    		//配置id
    		value.id = id;
    		
       		//插入
        	insert(value);
    	}
    	return id;
    }
    
    //删除数据
    public void delete(int groupnumb,int id) 
    {
    	//获得数据库操作类
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	//条件字串
    	String where = FIELD_ID + "=? AND "+FIELD_GROUPNUMB+"=?";
    	
    	//条件值
    	String[] whereValue ={ Integer.toString(id) ,Integer.toString(groupnumb)};
    	
    	//执行删除
    	db.delete(TABLE_NAME, where, whereValue);
    }
    
    //更新数据
    public void update(int groupnumb,int id,MyScene value) 
    {
    	//获取数据库操作类
    	SQLiteDatabase db  = this.getWritableDatabase();
    	
    	//条件字串
    	String where = FIELD_ID + "=? AND "+FIELD_GROUPNUMB+"=?";
    	
    	//条件值
    	String[] whereValue ={ Integer.toString(id) ,Integer.toString(groupnumb)};
    	
    	//列值集合类
    	ContentValues cv = new ContentValues();
    	//配置id
    	cv.put(FIELD_ID, value.id);
    	
    	//配置名称
    	cv.put(FIELD_NAME, value.name);
    	
    	//配置打开的设备数量
    	cv.put(FIELD_DEVICE_COUNT_ON, value.devicecounton);
    	
        //配置打开的设备号
    	cv.put(FIELD_DEVICE_ID_ON, value.deviceidon);
    	
    	//配置关闭的设备数量
    	cv.put(FIELD_DEVICE_COUNT_OFF, value.devicecountoff);
    	
        //配置关闭的设备号
    	cv.put(FIELD_DEVICE_ID_OFF, value.deviceidoff);
    	
    	//配置状态
    	cv.put(FIELD_STATUS, value.status);
    	
    	//配置组号
    	cv.put(FIELD_GROUPNUMB, value.groupnumb);
    	
    	//配置类型
    	cv.put(FIELD_TYPE, value.type);
    	
    	//执行更新
    	db.update(TABLE_NAME, cv, where, whereValue);
    }
    
    //根据组号和id获得场景
    public MyScene getValue(int groupnumb,int id) 
    {
    	//获得数据库操作类
    	SQLiteDatabase db  = this.getReadableDatabase();
    	
    	//条件字串
    	String where = FIELD_ID + "=? AND "+FIELD_GROUPNUMB+"=?";
    	
    	//条件值
    	String[] whereValue ={ Integer.toString(id) ,Integer.toString(groupnumb)};
    	
    	// The where clause pins both id and group, so normally at most one row matches; the
    	// ordering only matters if several rows share that pair.
    	Cursor cur = db.query(TABLE_NAME, null, where, whereValue, null, null,
    			 		" "+FIELD_ID+" asc");
    	MyScene item = null;
    	//将指针移动到第一行
    	cur.moveToFirst();
    	
    	// With zero rows the cursor is closed and null comes back, which is how addnew recognises
    	// a free id.
    	int count = cur.getCount();
    	if(count<1)
    	{
    		cur.close();
    		return item;
    	}
    	
    	// The body ends in break, so it runs at most once and fills the scene from the first row
    	// only.
    	for(int i=0; i<count; i++)
    	{
    		item = new MyScene();
    		// Positions 0 to 8 follow the column order created in onCreate.
    		item.id = cur.getInt(0);
    		item.name = cur.getString(1);
    		item.devicecounton = cur.getInt(2);
    		item.deviceidon = cur.getString(3);
    		item.devicecountoff = cur.getInt(4);
    		item.deviceidoff = cur.getString(5);
    		item.status = cur.getInt(6);
    		item.groupnumb = cur.getInt(7);
    		item.type = cur.getInt(8);
    		break;
    	}
    	cur.close();
    	return item;
    }
    
    //获得组内指定状态的场景
    public List<MyScene> getAllEnable(int groupnumb,int ienable) 
    {
    	// An empty list, never null, is returned when no scene in the group has the given status.
    	List<MyScene> list  = new ArrayList<MyScene>();
    	
    	//获得数据库操作类
    	SQLiteDatabase db  = this.getReadableDatabase();
    	
    	//条件字串
    	String where = FIELD_STATUS + "=? AND "+FIELD_GROUPNUMB+"=?";
    	
    	//条件值
    	String[] whereValue ={ Integer.toString(ienable) ,Integer.toString(groupnumb)};
    	
    	Cursor cur = db.query(TABLE_NAME, null, where, whereValue, null, null,
    			 						" "+FIELD_ID+" asc");
    	
    	//将指针移动到第一行
    	cur.moveToFirst();
    	
    	int count = cur.getCount();
    	// moveToFirst before the loop and moveToNext at the end of each pass walk the rows in id
    	// order; a count of zero skips the loop entirely.
    	for(int i=0; i<count; i++)
    	{
    		MyScene item = new MyScene();
    		item.id = cur.getInt(0);
    		item.name = cur.getString(1);
    		item.devicecounton = cur.getInt(2);
    		item.deviceidon = cur.getString(3);
    		item.devicecountoff = cur.getInt(4);
    		item.deviceidoff = cur.getString(5);
    		item.status = cur.getInt(6);
    		item.groupnumb = cur.getInt(7);
    		item.type = cur.getInt(8);
    		
    		list.add(item);
    		//将指针移到下一行
    		cur.moveToNext();
    	}
    	
    	cur.close();
    	return list;
    }
    
    //将组内所有场景的状态置为0
    public void setAllEnable(int groupnumb,int ienable) 
    {
    	//获得数据库操作类
    	SQLiteDatabase db  = this.getReadableDatabase();
    	
    	//条件字串
    	String where =  FIELD_GROUPNUMB+"=?";
    	
    	//条件值
    	String[] whereValue ={ Integer.toString(groupnumb)};
    	
    	// Every row of the group is read through this cursor and written back with update, keyed
    	// by its own id and group.
    	Cursor cur = db.query(TABLE_NAME, null, where, whereValue, null, null,
    			 						" "+FIELD_ID+" asc");
    	
    	//将指针移动到第一行
    	cur.moveToFirst();
    	
    	int count = cur.getCount();
    	for(int i=0; i<count; i++)
    	{
    		MyScene item = new MyScene();
    		item.id = cur.getInt(0);
    		item.name = cur.getString(1);
    		item.devicecounton = cur.getInt(2);
    		item.deviceidon = cur.getString(3);
    		item.devicecountoff = cur.getInt(4);
    		item.deviceidoff = cur.getString(5);
    		// Status is set to 0 whatever the row held, while every other column is copied from
    		// the cursor unchanged.
    		item.status = 0;
    		item.groupnumb = cur.getInt(7);
    		item.type = cur.getInt(8);
    		
    		//更新
    		update(item.groupnumb,item.id, item);
    		//将指针移到下一行
    		cur.moveToNext();
    	}
    	cur.close();
    }
    
    //获得组内所有场景
    public List<Map<String, Object>> getAllInGroup(int groupnumb) 
    {
    	//列表
    	List<Map<String, Object>> list  = new ArrayList<Map<String, Object>>();
    	
    	//获得数据库操作类
    	SQLiteDatabase db  = this.getReadableDatabase();
    	
    	//条件字串
    	String where =  FIELD_GROUPNUMB+"=?";
    	
    	//条件值
    	String[] whereValue ={ Integer.toString(groupnumb)};
    	
    	// Rows come back ordered by id, one map per row.
    	Cursor cur = db.query(TABLE_NAME, null, where, whereValue, null, null,
    			 						" "+FIELD_ID+" asc");
    	
    	//将指针移动到第一行
    	cur.moveToFirst();
    	
    	int count = cur.getCount();
    	for(int i=0; i<count; i++)
    	{
    		MyScene item = new MyScene();
    		item.id = cur.getInt(0);
    		item.name = cur.getString(1);
    		item.devicecounton = cur.getInt(2);
    		item.deviceidon = cur.getString(3);
    		item.devicecountoff = cur.getInt(4);
    		item.deviceidoff = cur.getString(5);
    		item.status = cur.getInt(6);
    		item.groupnumb = cur.getInt(7);
    		item.type = cur.getInt(8);
    		Map<String, Object> map = new HashMap<String, Object>();
    		// Numeric columns are turned into strings by concatenation, so status 1 is stored as
    		// "1"; groupnumb and num are not put in the map.
    		map.put("id",""+item.id);
    		map.put("name", item.name);
    		map.put("devicecounton", ""+item.devicecounton);
    		map.put("deviceidon", item.deviceidon);
    		map.put("devicecountoff", ""+item.devicecountoff);
    		map.put("deviceidoff", item.deviceidoff);
    		map.put("status",""+item.status);
    		map.put("type", ""+item.type);
    		list.add(map);
    		//将指针移到下一行
    		cur.moveToNext();
    	}
    	
    	cur.close();
    	return list;
    }
    
    //如果设备删除，则需要将设备列表中的号全部删除掉
    public void DeleAllNumSwitichAllInGroup(int groupnumb,int num) 
    {
    	//获得数据库操作类
    	SQLiteDatabase db  = this.getReadableDatabase();
    	
    	//条件字串
    	String where =  FIELD_GROUPNUMB+"=?";
    	
    	//条件值
    	String[] whereValue ={ Integer.toString(groupnumb)};
    	
    	// Rewrites every scene in the group so that device number num no longer appears in its on
    	// list or its off list.
    	Cursor cur = db.query(TABLE_NAME, null, where, whereValue, null, null,
    			 						" "+FIELD_ID+" asc");
    	
    	//将指针移动到第一行
    	cur.moveToFirst();
    	
    	int count = cur.getCount();
    	for(int i=0; i<count; i++)
    	{
    		int tempnumon = cur.getInt(2);
    		String tempidon = cur.getString(3);
    		int tempnumoff = cur.getInt(4);
    		String tempidoff = cur.getString(5);
    		
    		// A null or empty list is left as it is, and its count is not changed.
    		if((tempidon != null) && (!tempidon.equals("")))//打开列表不为空
    		{
        		// Wrapping both the list and the target in commas makes the search match whole
        		// numbers only: in ,3,15,7, the pattern ,5, is not found, while ,15, is.
        		String  temp = ","+tempidon+",";//添加分隔符
        		String  temp1 = ","+num+",";//添加分隔符
        		if(temp.indexOf(temp1) != -1)//找到了
        		{
        			// The count drops by one per list in which the number was found, e.g. from 3
        			// to 2.
        			tempnumon--;
        			// Replacing ,5, with a single comma keeps the separators balanced: ,3,5,7,
        			// becomes ,3,7,.
        			temp = temp.replace(temp1, ",");//替换掉
        		}
        		// A length of 2 or less means only separators remain; a list of just 5 turns ,5,
        		// into , and is stored as the empty string.
        		if(temp.length()<=2)//空字符串
        		{
        			tempidon = "";
        		}
        		else
        		{
        			// Otherwise the commas added above are stripped again, so ,3,7, is stored as
        			// 3,7.
        			tempidon = temp.substring(1, temp.length()-1);  //去掉首尾的分隔符
        		}
    		}
    		// The off list goes through the same steps, with its own count.
    		if((tempidoff != null) && (!tempidoff.equals("")))//关闭列表不为空
    		{
        		String  temp = ","+tempidoff+",";//添加分隔符
        		String  temp1 = ","+num+",";//添加分隔符
        		if(temp.indexOf(temp1) != -1)//找到了
        		{
        			tempnumoff--;
        			temp = temp.replace(temp1, ",");//替换掉
        		}
        		if(temp.length()<=2)//空字符串
        		{
        			tempidoff = "";
        		}
        		else
        		{
        			tempidoff = temp.substring(1, temp.length()-1);  //去掉首尾的分隔符
        		}
    		}
   
    		// The row is rebuilt and written back even when num was in neither list, so every
    		// scene in the group gets one update.
    		MyScene item = new MyScene();
    		item.id = cur.getInt(0);
    		item.name = cur.getString(1);
    		item.devicecounton = tempnumon;
    		item.deviceidon = tempidon;
    		item.devicecountoff = tempnumoff;
    		item.deviceidoff = tempidoff;
    		item.status = cur.getInt(6);
    		item.groupnumb = cur.getInt(7);
    		item.type = cur.getInt(8);
    		//更新
    		update(item.groupnumb,item.id, item);
    		//将指针移到下一行
    		cur.moveToNext();
    	}
    	cur.close();
    	
    }
    
    //获得所有场景
    public List<MyScene> getAll() 
    {
    	// Covers all groups, ordered by id only, so scenes from different groups are interleaved
    	// in the result.
    	List<MyScene> list  = new ArrayList<MyScene>();
    	
    	//获得数据库操作类
    	SQLiteDatabase db  = this.getReadableDatabase();
    	
    	Cursor cur = db.query(TABLE_NAME, null, null, null, null, null,
    			 						" "+FIELD_ID+" asc");
    	
    	//将指针移动到第一行
    	cur.moveToFirst();
    	
    	int count = cur.getCount();
    	
    	for(int i=0; i<count; i++)
    	{
    		MyScene item = new MyScene();
    		item.id = cur.getInt(0);
    		item.name = cur.getString(1);
    		item.devicecounton = cur.getInt(2);
    		item.deviceidon = cur.getString(3);
    		item.devicecountoff = cur.getInt(4);
    		item.deviceidoff = cur.getString(5);
    		item.status = cur.getInt(6);
    		item.groupnumb = cur.getInt(7);
    		item.type = cur.getInt(8);
    		list.add(item);
    		//将指针移到下一行
    		cur.moveToNext();
    	}
    	   	
    	cur.close();
    	return list;
    }
    
    /**
     * Removes every row but keeps the table, so num keeps counting on from the AUTOINCREMENT
     * sequence instead of restarting.
     */
    public void ClearAll() 
    {
    	//获得数据库操作类
    	SQLiteDatabase db  = this.getWritableDatabase();
    	
    	//删除所有的记录
    	db.delete(TABLE_NAME, null, null);
    }
    

}
