/*
 * Shows the scenes of the current group (MySecList.locgroupcode) in a grid and runs, edits and
 * deletes them. Rows come from SceneDBHelper into mData, and MyAdapter draws them; an empty group
 * is seeded with four default scenes on first load. Tapping a scene turns its on-list and off-list
 * device ids into 5-byte commands sent through MySecList.sendMessage, and stores each switch's new
 * status in dbHelper. The static isactioning flag is shared by SetScene, SetSceneOnOff and the
 * fling handler. Long press opens child activities or a delete dialog, and every change reloads
 * the grid through updataListview and mHandler.
 */
package com.wt.BluetoothChat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wt.BluetoothChat.SMS.SMSSend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the touch and gesture listeners itself, so swipes on the grid reach onFling through
 * mGestureDetector.
 */
public class Scene extends Activity implements View.OnTouchListener, GestureDetector.OnGestureListener 
{
    
	/**
	 * Switch records keyed by group code and device id; scene runs read them and write back each
	 * switch's status.
	 */
	private dbHelper db;
    private SceneDBHelper scene_db;
	private TimeDBHelper alarm_db;

	/**
	 * Static, so the instance SetScene and the static SetSceneOnOff share it; it is true only
	 * while a scene's commands are being sent, and onFling ignores swipes then.
	 */
	static boolean isactioning=false;
	
	/**
	 * Rows from getAllInGroup, each a map whose "id", "name", "type" and "status" values are read
	 * as Strings; the adapter and click listeners index it by grid position.
	 */
	private List<Map<String, Object>> mData;
	private MyAdapter adapter;
	
	GridView gridview;
	
	/**
	 * Swipe thresholds for onFling: horizontal distance in pixels and horizontal speed in pixels
	 * per second.
	 */
	private static final int FLING_MIN_DISTANCE=80;
	private static final int FLING_MIN_VELOCITY=150;
	GestureDetector mGestureDetector;
	private MyBroadcastReciver myReceiver;

	
	/**
	 * Request codes that tell the two child-activity results apart in onActivityResult.
	 */
	private static final int REQUEST_CHANGE_NAME = 1;
    private static final int REQUEST_SET=2;
    
	 @Override
	    protected void onCreate(Bundle savedInstanceState) 
	 {
	        super.onCreate(savedInstanceState);
            
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.scene_main);  
	        
	        db=new dbHelper(this);
	        alarm_db=new TimeDBHelper(this);
            scene_db=new SceneDBHelper(this);

            Button btn_allon=(Button)findViewById(R.id.scene_main_allon);
            Button btn_alloff=(Button)findViewById(R.id.scene_main_alloff);
            Button newscene=(Button)findViewById(R.id.scene_main_new);
            
 		    gridview=(GridView)findViewById(R.id.scene_main_gridview); 
 		    
            mData = getData(0);
            adapter = new MyAdapter(this);
            
 		    gridview.setAdapter(adapter);
 		    
 			gridview.setOnItemClickListener(new ItemClickListener());
 			gridview.setOnItemLongClickListener(new ItemLongClickListener());
 			
 			newscene.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) 
				{
					MyScene scene=new MyScene();
					scene.groupnumb=MySecList.locgroupcode;
					
				    // A return of 50 or more from addnew is shown as a failure; otherwise the grid
				    // reloads and the change flag is set and saved.
				    if(scene_db.addnew(scene)>=50)
				    {
				    	Toast.makeText(Scene.this, getResources().getText(R.string.scene_addfail).toString(), Toast.LENGTH_SHORT).show();
				    }
				    else
				    {
				    	Toast.makeText(Scene.this, getResources().getText(R.string.scene_addsuccess).toString(), Toast.LENGTH_SHORT).show();
				    	updataListview();
				    	// Each add, delete or rename that changes the name sets isChanged to 1 and
				    	// persists it through saveChange.
				    	MySecList.isChanged=1;
				        MySecList.saveChange(MySecList.isChanged );
				    }
				}
			});
 			
 			btn_allon.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					// Without a connected Bluetooth service only a toast is shown and no state
					// changes.
					if(MySecList.mChatService.getState()!=BluetoothChatService.STATE_CONNECTED)
		    		{
		    			//设备未连接上
			            Toast.makeText(Scene.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
		    		}
		    		else
		    		{
		    			// The local record and in-memory main switch state are updated before the
		    			// message is sent.
		    			db.setAllOn(1);
		    			MySecList.mainSwitchStatus=1;
		            	//发送总开关数据
						int codewidth=db.GetMaxTimesCodewidth(MySecList.locgroupcode);
						// Layout: a fixed first byte, the group code's high and low bytes, a fixed
						// command byte, then codewidth; e.g. group 300 gives 300/256%256 = 1 and
						// 300%256 = 44, and only the low 16 bits of the group code survive.
						byte[] message=new byte[]{(byte) 0xa0,(byte) (MySecList.locgroupcode/256%256),(byte) (MySecList.locgroupcode%256),(byte) 0xf5,(byte)codewidth};
		        		MySecList.sendMessage(message,5);
		    		}
				}
			});
 			
 			btn_alloff.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					if(MySecList.mChatService.getState()!=BluetoothChatService.STATE_CONNECTED)
		    		{
		    			//设备未连接上
			            Toast.makeText(Scene.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
		    		}
		    		else
		    		{
		    			 db.setAllOn(0);
		    			 MySecList.mainSwitchStatus=0;
		            	//发送总关数据
						int codewidth=db.GetMaxTimesCodewidth(MySecList.locgroupcode);
						// Same layout as the all-on message; only the fourth byte differs.
						byte[] message=new byte[]{(byte) 0xa0,(byte) (MySecList.locgroupcode/256%256),(byte) (MySecList.locgroupcode%256),(byte) 0xfa,(byte)codewidth};
						MySecList.sendMessage(message,5);
		    		}
				}
			});
 			// Both buttons are hidden right after their listeners are attached; the listeners stay
 			// in place.
 			btn_allon.setVisibility(View.GONE);
        	btn_alloff.setVisibility(View.GONE);
 			
 			// The detector uses this activity as its listener; onTouch forwards grid touches to
 			// it, and long clicks stay enabled so item long-press still works.
 			mGestureDetector=new GestureDetector(this);
 			gridview.setOnTouchListener(this);
 			gridview.setLongClickable(true);
 			
 			IntentFilter intentFilter = new IntentFilter();
 	        intentFilter.addAction("cn.abel.action.broadcast");
 	        // It reloads the grid whenever this action is broadcast; onDestroy unregisters it.
 	        myReceiver=new MyBroadcastReciver();
 	        registerReceiver(myReceiver, intentFilter);
	}

	 @Override
	    protected void onDestroy() 
	 {
	        super.onDestroy();
	        // Pairs with registerReceiver in onCreate; the receiver lives exactly as long as the
	        // activity.
	        unregisterReceiver(myReceiver);
	 }
	 //自定义适配器
	    public class MyAdapter extends BaseAdapter
	    {
	  
			private LayoutInflater mInflater;
		   
		    public MyAdapter(Context context)
		    {
		           // The inflater is taken once from the activity context and reused for each new
		           // cell.
		           this.mInflater = LayoutInflater.from(context);
		    }
		  
		    public int getCount() 
		    {
		        // Reads the mData field on each call, so the list swapped in by updataListview is
		        // picked up on the next notify.
		        return mData.size();
		    }
		  
		    /**
		     * Returns null and 0 for every position; the click listeners read mData by position
		     * instead.
		     */
		    public Object getItem(int position) 
		    {
		        return null;
		    }
		  
		    public long getItemId(int position)
		    {
		        return 0;
		    }
		  
		    /**
		     * Reuses convertView through its ViewHolder tag, parses type and status, then picks an
		     * image pair by type; status 1 takes the first image, any other status the second.
		     * E.g. type 3, status 0 gives sceneyinyue2.
		     */
		    public View getView(int position, View convertView, ViewGroup parent)
		    {
		        ViewHolder holder = null;
		        if (convertView == null) 
		        {
		            holder = new ViewHolder();   
		            convertView = mInflater.inflate(R.layout.night_item, null);
		            holder.img = (ImageView)convertView.findViewById(R.id.ItemImage);
		            holder.title = (TextView)convertView.findViewById(R.id.ItemText);
		            convertView.setTag(holder);
		        } 
		        else 
		        {
		            holder = (ViewHolder)convertView.getTag();
		        }
		        
		        int k=position;
		        String statusst=(String) mData.get(k).get("status");
				// parseInt throws NumberFormatException if a stored status or type string is not a
				// number.
				int status=Integer.parseInt(statusst);
				String typestr=(String)mData.get(k).get("type");
				int type=Integer.parseInt(typestr);
													 
				// A recycled cell may carry an animation from another row, so it is cleared before
				// the new background is set.
				holder.img.clearAnimation();
				
				switch(type)
				{
				case 0:
					if(status==1)
					{
						holder.img.setBackgroundResource(R.drawable.yongcan1);
					}
					else
					{
						holder.img.setBackgroundResource(R.drawable.yongcan2);
					}
					break;
				case 1:
					if(status==1)
					{
						holder.img.setBackgroundResource(R.drawable.huike1);
					}
					else
					{
						holder.img.setBackgroundResource(R.drawable.huike2);
					}
					break;
				case 2:
					if(status==1)
					{
						holder.img.setBackgroundResource(R.drawable.yingyuan1);
					}
					else
					{
						holder.img.setBackgroundResource(R.drawable.yingyuan2);
					}
					break;
				case 3:
					if(status==1)
					{
						holder.img.setBackgroundResource(R.drawable.sceneyinyue1);
					}
					else
					{
						holder.img.setBackgroundResource(R.drawable.sceneyinyue2);
					} 
					break;
				case 4:
					if(status==1)
					{
						holder.img.setBackgroundResource(R.drawable.shuimian1);
					}
					else
					{
						holder.img.setBackgroundResource(R.drawable.shuimian2);
					}
					break;
				case 5:
					if(status==1)
					{
						holder.img.setBackgroundResource(R.drawable.huijia1);
					}
					else
					{
						holder.img.setBackgroundResource(R.drawable.huijia2);
					}
					break;
				case 6:
					if(status==1)
					{
						holder.img.setBackgroundResource(R.drawable.dianshi1);
					}
					else
					{
						holder.img.setBackgroundResource(R.drawable.dianshi2);
					}
					break;
				case 7:
					if(status==1)
					{
						holder.img.setBackgroundResource(R.drawable.xinchangjing1);
					}
					else
					{
						holder.img.setBackgroundResource(R.drawable.xinchangjing2);
					}
					break;
				// Types outside 0..7 fall back to the same image pair as type 7.
				default:
					if(status==1)
					{
						holder.img.setBackgroundResource(R.drawable.xinchangjing1);
					}
					else
					{
						holder.img.setBackgroundResource(R.drawable.xinchangjing2);
					}
					break;
				}
					
		        holder.title.setText((String)mData.get(position).get("name"));
		        
		        return convertView;
		    }
	    }
	    public final class ViewHolder
	    {
	        public ImageView img;
	        public TextView title;
	 
	    }
	    /**
	     * Mode 0 (onCreate) seeds an empty group with four scenes; mode 1 (reloads) never seeds,
	     * so a group emptied by deletes stays empty until the activity is created again.
	     */
	    private List<Map<String, Object>> getData(int mode) 
	    {
	    	List<Map<String, Object>> list=scene_db.getAllInGroup(MySecList.locgroupcode);
	    	
	    	if(mode==0&&list.size()<1)
	    	{
	    		//表为空，说明从未编辑过情景，添加4个初始情景
	    		String nameArray[]={"用餐","会客","影院","音乐"};
	    		nameArray[0]=getResources().getText(R.string.scenename_yongcan).toString();
				nameArray[1]=getResources().getText(R.string.scenename_huike).toString();
				nameArray[2]=getResources().getText(R.string.scenename_yingyuan).toString();
				nameArray[3]=getResources().getText(R.string.scenename_yinyue).toString();
	    		for(int i=0;i<4;i++)
	    		{
	    			MyScene scene=new MyScene();
	    			scene.name=nameArray[i];
	    			scene.groupnumb=MySecList.locgroupcode;
	    			// Types 0..3 make the seeded scenes use the first four image pairs in getView.
	    			scene.type=i;
	    			scene_db.addnew(scene);
	    		}
	    		list=scene_db.getAllInGroup(MySecList.locgroupcode);
	    	}
	    	
	    	return list;
       }
	 
	    //长按弹出框
 		private void DeleteDialog(final int id) 
 		{
 			String reser_del=getResources().getText(R.string.reser_del).toString();
 			String reser_suredel=getResources().getText(R.string.reser_suredel).toString();
 			String reser_ok=getResources().getText(R.string.reser_ok).toString();
 			String reser_cancel=getResources().getText(R.string.reser_cancel).toString();
 		    new AlertDialog.Builder(Scene.this)
 		     .setTitle( reser_del)
 		     .setMessage(reser_suredel)

 		    .setPositiveButton(reser_ok, new DialogInterface.OnClickListener() 
 		    {
 		        @Override
 		        public void onClick(DialogInterface dialog, int which) 
 		        {
 		        	scene_db.getValue(MySecList.locgroupcode, id);
 		        	// The row is removed by group and id, and then the grid is reloaded from the
 		        	// database.
 		        	scene_db.delete(MySecList.locgroupcode, id);
 		        	
 		        	updataListview();
 		        	
 		        	MySecList.isChanged=1;
			        MySecList.saveChange(MySecList.isChanged );
 		        }
 		    })

 		    .setNegativeButton(reser_cancel, new DialogInterface.OnClickListener() 
 		    {
 		        @Override
 		        public void onClick(DialogInterface dialog, int which) 
 		        {
 		        	//什么都不做
 		        }
 		    }).show();
 	   }
		  //由字符串转换为各整型数
	     public static List<Integer> GetListFromString(String strlist)
	     {
	    	 // Splits a comma-separated id list into ints; e.g. "3,0,12" gives [3,0,12], "5,"
	    	 // gives [5] because the empty tail is skipped, and null or "" gives an empty list.
	    	 // ",5" or ids with spaces throw NumberFormatException.
	    	 List<Integer> numIntegerson = new ArrayList<Integer>(); 
	    	 if(strlist!=null&&!strlist.equals(""))
	    	 {
	    		 while(strlist.indexOf(",")!=-1)
		    	 {
		    		 String numStr=strlist.substring(0,strlist.indexOf(","));
		    		 strlist=strlist.substring(strlist.indexOf(",")+1);
		    		 
		    		 numIntegerson.add(Integer.parseInt(numStr));
		    	 }
		    	 if(strlist!=null&&!strlist.equals(""))
		    	 {
		    		 numIntegerson.add(Integer.parseInt(strlist));
		    	 }
	    	 }
	    	 return numIntegerson;
	     }
	     
	    //执行情景
  		private void SetScene(int scenenum)
  		{
  			// A second run is ignored silently while isactioning is true.
  			if(isactioning==false)
  			{
  				// Runs when Bluetooth is connected or when SMS mode is on, so with SMS alone the
  				// commands still go through sendMessage.
  				if(MySecList.mChatService.getState()==BluetoothChatService.STATE_CONNECTED||MySecList.enableSms==1)
  				{
  					Toast.makeText(Scene.this, getResources().getText(R.string.scene_opening).toString(), Toast.LENGTH_SHORT).show();
  			        isactioning=true;
  					MyScene scene=scene_db.getValue(MySecList.locgroupcode,scenenum);
  					
  					//清除正在执行的状态
  					scene_db.setAllEnable(MySecList.locgroupcode, 0);
  					
  					String idliston=scene.deviceidon;
  					String idlistoff=scene.deviceidoff;
  					scene.status=1;
  					scene_db.update(MySecList.locgroupcode,scene.id, scene);
  					// The grid is reloaded before any command is sent.
  					updataListview();
  					
  					List<Integer> numIntegerson = GetListFromString(idliston);
  					List<Integer> numIntegersoff = GetListFromString(idlistoff);
  					
  					byte[] command;
  					// The on list is sent first and then the off list, so an id in both lists gets
  					// on and then off. Id 0 means the main switch; any other id is looked up, and
  					// missing switches are skipped.
  					for(int j=0;j<numIntegerson.size();j++)
  				     {
  				    	command=new byte[5];
  				    	if(numIntegerson.get(j)==0)
  				    	{
  				    		//总开关的开指令
  				    		  command[0]=(byte) 0xa1;
  				    		  command[1]=0x00;
  				    		  command[2]=0x00;
  				    		  // Main switch message: zero address bytes, the main on code in the
  				    		  // fourth byte and zero count.
  				    		  command[3]=(byte) MySecList.MAIN_ON_CODE;
  				    		  command[4]=0x00;
  							  MySecList.sendMessage(command,5);
  							  MySecList.mainSwitchStatus=1;
  				    	}
  				    	else
  				    	{
  				    		ZsSwitch mySwitch=db.getValue(MySecList.locgroupcode,numIntegerson.get(j));
  				  		    if(mySwitch!=null)
  				  		    {
  				  		    	int oncode=mySwitch.oncode;
  				  		    	int codewidth=mySwitch.codewidth;
  				  				     //打开灯光操作
  				  				     command[0]=(byte) 0xa1; //类型
  				  				     // The code is split high to low into three bytes; e.g.
  				  				     // 0x0A0B0C gives 0x0A, 0x0B, 0x0C. Only its low 24 bits and
  				  				     // the low 8 bits of codewidth are sent.
  				  				     command[1]=(byte) (oncode/256/256%256);  //地址1
  				  				     command[2]=(byte) (oncode/256%256); //地址2
  				  				     command[3]=(byte) (oncode%256); //地址3
  				  				     command[4]=(byte) codewidth; //次数
  				  				     
  				  			    MySecList.sendMessage(command,5);
  						     	mySwitch.status=1;
  							    // Each switch's stored status follows its own send, so a failure
  							    // midway leaves earlier switches updated.
  							    db.update(MySecList.locgroupcode,numIntegerson.get(j), mySwitch);
  				  		       }
  				    	}
  				     }
  				    
  	  				// Mirrors the on pass with offcode, the main off code and status 0.
  	  				for(int j=0;j<numIntegersoff.size();j++)
  	  				{
  	  				    	command=new byte[5];
  	  				    	if(numIntegersoff.get(j)==0)
  	  				    	{
  	  				    		//总开关的关指令
  	  				    		  command[0]=(byte) 0xa1;
  	  				    		  command[1]=0x00;
  	  				    		  command[2]=0x00;
  	  				    		  command[3]=(byte) MySecList.MAIN_OFF_CODE;
  	  				    		  command[4]=0x00;
  	  							  MySecList.sendMessage(command,5);
  	  							  MySecList.mainSwitchStatus=0;
  	  				    	}
  	  				    	else
  	  				    	{
  	  				    		ZsSwitch mySwitch=db.getValue(MySecList.locgroupcode,numIntegersoff.get(j));
  	  				  		    if(mySwitch!=null)
  	  				  		    {
  	  				  		    	int offcode=mySwitch.offcode;
  	  				  		    	int codewidth=mySwitch.codewidth;
  	  				  				     //关闭灯光操作
  	  				  				     command[0]=(byte) 0xa1; //类型
  	  				  				     command[1]=(byte) (offcode/256/256%256);  //地址1
  	  				  				     command[2]=(byte) (offcode/256%256); //地址2
  	  				  				     command[3]=(byte) (offcode%256); //地址3
  	  				  				     command[4]=(byte) codewidth; //次数
  	  				  				     
  	  				  			    MySecList.sendMessage(command,5);
  	  						     	mySwitch.status=0;
  	  							    db.update(MySecList.locgroupcode, numIntegersoff.get(j), mySwitch);
  	  				  		       }
  	  				    	}
  	  				}
  	  				
  					// Cleared only after both passes finish within this call.
  					isactioning=false;
  					Toast.makeText(Scene.this, getResources().getText(R.string.scene_opensuccess).toString(), Toast.LENGTH_SHORT).show();
  				}
  				else
  				{
  					// Not connected and SMS off: a toast only, and isactioning stays false.
  					Toast.makeText(this,R.string.not_connected, Toast.LENGTH_SHORT).show();
  				}
  			}
  		}
	     
	    //执行情景，静态方法
	  	public static int SetSceneOnOff(int scenenum,SceneDBHelper myscene_db,dbHelper mydb)
	  	{
	  		// Static variant that takes the helpers as arguments and sends the same command
	  		// sequence, but shows no toasts, reloads no grid and logs each send.
	  		if(isactioning==false)
  			{
    			// Set before the lookup, so the early return below must clear it again.
    			isactioning=true;
				   // A missing id releases the flag again and returns -1.
				   MyScene scene=myscene_db.getValue(MySecList.locgroupcode,scenenum);
				   if(scene==null)
				   {
					   isactioning=false;
					   return -1;
				   }
				   
					//清除正在执行的状态
					myscene_db.setAllEnable(MySecList.locgroupcode, 0);
					
					String idliston=scene.deviceidon;
					String idlistoff=scene.deviceidoff;
					
					scene.status=1;
					myscene_db.update(MySecList.locgroupcode,scene.id, scene);
					
					List<Integer> numIntegerson = GetListFromString(idliston);
					List<Integer> numIntegersoff = GetListFromString(idlistoff);
					
					byte[] command;
					for(int j=0;j<numIntegerson.size();j++)
				     {
				    	command=new byte[5];
				    	if(numIntegerson.get(j)==0)
				    	{
				    		//总开关的开指令
				    		  command[0]=(byte) 0xa1;
				    		  command[1]=0x00;
				    		  command[2]=0x00;
				    		  command[3]=(byte) MySecList.MAIN_ON_CODE;
				    		  command[4]=0x00;
							  MySecList.sendMessage(command,5);
							  MySecList.mainSwitchStatus=1;
							  
    		                  Log.d("tag","开"+j);
				    	}
				    	else
				    	{
				    		ZsSwitch mySwitch=mydb.getValue(MySecList.locgroupcode,numIntegerson.get(j));
				  		    if(mySwitch!=null)
				  		    {
				  		    	int oncode=mySwitch.oncode;
				  		    	int codewidth=mySwitch.codewidth;
				  				     //打开灯光操作
				  				     command[0]=(byte) 0xa1; //类型
				  				     command[1]=(byte) (oncode/256/256%256);  //地址1
				  				     command[2]=(byte) (oncode/256%256); //地址2
				  				     command[3]=(byte) (oncode%256); //地址3
				  				     command[4]=(byte) codewidth; //次数
				  				     
				  			    MySecList.sendMessage(command,5);
						     	mySwitch.status=1;
							    mydb.update(MySecList.locgroupcode,numIntegerson.get(j), mySwitch);
							    
    		                    Log.d("tag","开"+j);
				  		       }
				    	}
				     }
				    
	  				for(int j=0;j<numIntegersoff.size();j++)
	  				{
	  				    	command=new byte[5];
	  				    	if(numIntegersoff.get(j)==0)
	  				    	{
	  				    		//总开关的关指令
	  				    		  command[0]=(byte) 0xa1;
	  				    		  command[1]=0x00;
	  				    		  command[2]=0x00;
	  				    		  command[3]=(byte) MySecList.MAIN_OFF_CODE;
	  				    		  command[4]=0x00;
	  							  MySecList.sendMessage(command,5);
	  							  MySecList.mainSwitchStatus=0;
	  							  
    		                      Log.d("tag","关"+j);
	  				    	}
	  				    	else
	  				    	{
	  				    		ZsSwitch mySwitch=mydb.getValue(MySecList.locgroupcode,numIntegersoff.get(j));
	  				  		    if(mySwitch!=null)
	  				  		    {
	  				  		    	int offcode=mySwitch.offcode;
	  				  		    	int codewidth=mySwitch.codewidth;
	  				  				     //关闭灯光操作
	  				  				     command[0]=(byte) 0xa1; //类型
	  				  				     command[1]=(byte) (offcode/256/256%256);  //地址1
	  				  				     command[2]=(byte) (offcode/256%256); //地址2
	  				  				     command[3]=(byte) (offcode%256); //地址3
	  				  				     command[4]=(byte) codewidth; //次数
	  				  				     
	  				  			    MySecList.sendMessage(command,5);
	  						     	mySwitch.status=0;
	  							    mydb.update(MySecList.locgroupcode, numIntegersoff.get(j), mySwitch);
	  							    
    		                        Log.d("tag","关"+j);
	  				  		       }
	  				    	}
	  				}
	  				
	  				isactioning=false;
  				   // This returns 1 when the scene was run, and -1 when another scene run is
  				   // already in progress or the scene is missing.
  				   return 1;
			}
			else
			{
				return -1;
			}
	  	}
	    
	    //更新listview
	    private void updataListview()
	    {
	    	// The fresh list comes from getData(1), so a reload never seeds defaults.
	    	mData.clear();
	    	mData = getData(1);
	    	
	    	// Blocks the calling thread for 100 ms, then posts message 1 so mHandler notifies the
	    	// adapter.
	    	SystemClock.sleep(100);
		    Message message = new Message();
		    message.what=1;
		    mHandler.sendMessage(message);
	    }
	    
	    @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
	    {
	    	switch(requestCode)
	    	{
	        case REQUEST_CHANGE_NAME:
	    	    if(resultCode==RESULT_OK)
	            {
	    		     // Extras use the same keys that changeName put into the bundle.
	    		     String newname=data.getExtras().getString("name");  
	    		     // Bundle.getInt gives 0 for a missing key; an id with no scene leaves myScene
	    		     // null and nothing is saved.
	    		     int _id=data.getExtras().getInt("id");
	    		     int type=data.getExtras().getInt("type");
	    		     MyScene myScene=scene_db.getValue(MySecList.locgroupcode, _id);
	    		     if(myScene!=null)
	    		     {
	    		    	 String oldname=myScene.name;
	    		    	 
	 		    		 //判断命名是否超过6个字符
	 		    		 if(newname.length()>=6)
	 		    		 {
	 		    			// Names of 6 or more characters keep their first 6; e.g. "LivingRoom"
	 		    			// becomes "Living", and a 6-character name is unchanged.
	 		    			myScene.name=newname.substring(0, 6);
	 		    		 }
	 		    		 else
	 		    		 {
	 		    			 myScene.name=newname;
	 		    		 }
	 		    		 myScene.type=type;
	 		    		 
	    		    	 scene_db.update(MySecList.locgroupcode, _id, myScene);
	    		    	 updataListview();
	    		    	 
	    		    	 // The change flag is compared against the stored, cut name. A type-only
	    		    	 // edit saves the scene but does not set the flag.
	    		    	 if(!oldname.equals(myScene.name))
	 		    		{
	 		    		    	 MySecList.isChanged=1;
	 		    				 MySecList.saveChange(MySecList.isChanged);	 		    		
	 		    		}
	    		     }
	    		}
	            break;
	        // The device list activity saves its own changes; here a success result only reloads
	        // the grid.
	        case REQUEST_SET:
	        	if(resultCode==RESULT_OK)
	            {
	        		updataListview();
	            }
	        	break;
	    	}
	    	
	    }
	    
	    /**
	     * Only what == 1 is handled; it refreshes the adapter and redraws every cell, and other
	     * values are ignored.
	     */
	    private final Handler mHandler = new Handler()
	    {
	    	 //相应消息处理
	        @Override
	        public void handleMessage(Message msg)
	        {
	        	switch(msg.what)
	            {
	            case 1:
	            	adapter.notifyDataSetChanged();
	            	gridview.invalidateViews();
	            	break;
	            }
	        }
	    };
	    
	    /**
	     * Sends the row's name, id and type to SceneChangeName; its OK result is handled under
	     * REQUEST_CHANGE_NAME.
	     */
	    public void changeName(int myposition)
	    {
	    	String name=(String) mData.get(myposition).get("name");
			String id=(String) mData.get(myposition).get("id");
			int i=Integer.parseInt(id);
		    		
	    	String typeString=(String)mData.get(myposition).get("type");
	    	int type=Integer.parseInt(typeString);
	    		
		    Intent intent=new Intent(this,SceneChangeName.class);
		    Bundle bundle=new Bundle();
		    bundle.putString("name", name);
		    bundle.putInt("id", i);
		    bundle.putInt("type", type);
		    intent.putExtras(bundle);
		    startActivityForResult(intent,REQUEST_CHANGE_NAME);
	    }
	    
	    /**
	     * Sends the row's name and id to SceneDeviceList; its OK result reloads the grid.
	     */
	    public void SetSwitchStatus(int myposition)
	    {
	    	String name=(String) mData.get(myposition).get("name");
			String id=(String) mData.get(myposition).get("id");
			int i=Integer.parseInt(id);
		    		
		    Intent intent=new Intent(this,SceneDeviceList.class);
		    Bundle bundle=new Bundle();
		    bundle.putString("name", name);
		    bundle.putInt("id", i);
		    intent.putExtras(bundle);
		    startActivityForResult(intent,REQUEST_SET);
	    }
		
		 @Override
		 public boolean onKeyDown(int keyCode, KeyEvent event) 
		 {
			    String reser_ok=getResources().getText(R.string.reser_ok).toString();
		    	String reser_cancel=getResources().getText(R.string.reser_cancel).toString();
		    	String reser_exit=getResources().getText(R.string.reser_exit).toString();
		    	String reser_sureexit=getResources().getText(R.string.reser_sureexit).toString();
		  	    // Back is consumed and a confirmation dialog is shown; the activity finishes only
		  	    // on OK, and other keys get the default handling.
		  	    if(keyCode == KeyEvent.KEYCODE_BACK) 
		  	    {
		  	      new AlertDialog.Builder(Scene.this)
		  	        .setTitle(reser_exit)
		  	        .setMessage(reser_sureexit)
		  	          .setNegativeButton(reser_cancel,new DialogInterface.OnClickListener() 
		  	          {
		  	                  public void onClick(DialogInterface dialog, int which) 
		  	                  {
		  	                  }
		  	          })
		  	          .setPositiveButton(reser_ok,new DialogInterface.OnClickListener() 
		  		      {
		  	             public void onClick(DialogInterface dialog,int whichButton)
		  		         {
		  	            	
		  	            	 System.gc();
		  	            	 Scene.this.finish();
		  		         }
		  		      }).show();
		  	      return true;
		  	      
		  	    }else
		  	    {
		  	        return super.onKeyDown(keyCode, event);
		  	    }
		 }
		 
		 //得到广播，重新加载数据
		    private class MyBroadcastReciver extends BroadcastReceiver 
		    {
		        @Override
		        public void onReceive(Context context, Intent intent) 
		        {
		            // Only this action triggers a reload, matching the filter set up in onCreate.
		            if (intent.getAction().equals("cn.abel.action.broadcast")) 
		            {
		            	updataListview();
		            }
		        }
		        
		    }
		    
			@Override
			public boolean onDown(MotionEvent e) 
			{
				// Because this returns false, the detector leaves the down event unconsumed, and
				// the grid still handles item clicks and long clicks.
				return false;
			}
		
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) 
		    {
				// A right-to-left swipe goes to tab 0 and a left-to-right swipe to tab 2; e.g. x
				// from 300 to 150 (150 > 80) at velocityX -900 (|900| > 150) selects tab 0. Always
				// returns false.
				if(e1.getX()-e2.getX()>FLING_MIN_DISTANCE && Math.abs(velocityX)>FLING_MIN_VELOCITY)
				{
					if(isactioning==false)
					{
						MainTab.tabHost.setCurrentTab(0);
					}
		        } 
				else if(e2.getX()-e1.getX()>FLING_MIN_DISTANCE && Math.abs(velocityX)>FLING_MIN_VELOCITY)
				{
					if(isactioning==false)
					{
						MainTab.tabHost.setCurrentTab(2);
					}
				}
				return false;
			}
		
		   @Override
			public void onLongPress(MotionEvent e) 
		   {
			}
		
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) 
			{
				return false;
			}
		
			@Override
			public void onShowPress(MotionEvent e) 
			{
			}
		
			@Override
			public boolean onSingleTapUp(MotionEvent e) 
			{
				return false;
			}
		
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Returns whatever the detector reports, so the grid's own touch handling decides
				// the rest.
				return mGestureDetector.onTouchEvent(event);
			}
		
		 class ItemClickListener implements AdapterView.OnItemClickListener
		 {
				public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened
						View view,//The view within the AdapterView that was clicked
						int itemPosition,//The position of the view in the adapter
						long rowId//The row id of the item that was clicked
						) 
				{

		            // Runs the scene by its id; the SMS step below depends only on enableSms, not
		            // on whether SetScene ran.
		            String scenenumbString=(String) mData.get(itemPosition).get("id");
		            int scenenum=Integer.parseInt(scenenumbString);
		            SetScene(scenenum);
		            
					// The message text is a resource prefix, the scene id, then a resource suffix.
					String smsString=getResources().getString(R.string.sms_scene)+scenenum+getResources().getString(R.string.countdown_open);
					if(MySecList.enableSms==1)
			  		{
			    		try
			    		{
			       	       SMSSend mySend=new SMSSend(Scene.this);
			    		   // Any exception from building or sending the SMS is caught and shown as
			    		   // a failure toast.
			    		   mySend.sendSMS(null, MySecList.serverPhonenum, smsString);
			    		   
				           Toast.makeText(getApplicationContext(),getResources().getText(R.string.sms_sucess).toString(), Toast.LENGTH_SHORT).show();  
			    		}
			    		catch(Exception e)
			    		{
			    			Toast.makeText(getApplicationContext(),getResources().getText(R.string.sms_fail).toString(), Toast.LENGTH_SHORT).show();
			    		}
			              
			  		}
				}
		 }
		   
		 class ItemLongClickListener implements AdapterView.OnItemLongClickListener
		 {
			public boolean onItemLongClick(AdapterView<?> parent,//The AdapterView where the click happened
					View view,//The view within the AdapterView that was clicked
					int itemPosition,//The position of the view in the adapter
					long rowId//The row id of the item that was clicked
					) 
			{
    	    // Position and id are captured as finals for the dialog callbacks; returning true
    	    // consumes the long press so no item click follows.
    	    final int position=itemPosition;
    	    String idString=(String) mData.get(position).get("id");
			final int id=Integer.parseInt(idString);	
			
	    	String reser_set=getResources().getText(R.string.reser_set).toString();
	    	String reser_changename=getResources().getText(R.string.reser_changename).toString();
	    	String reser_del=getResources().getText(R.string.reser_del).toString();
	    	String reser_menu=getResources().getText(R.string.reser_menu).toString();
	    	// The placeholder labels are replaced by string resources; indexes 0, 1 and 2 map to
	    	// set, rename and delete in onClick.
	    	String choices[]={"设置","改名","删除"};
	    	choices[0]=reser_set;
	    	choices[1]=reser_changename;
	    	choices[2]=reser_del;
	    	
			AlertDialog dialog = new AlertDialog.Builder(Scene.this)
			.setIcon(android.R.drawable.btn_star)
			.setTitle(reser_menu)
			.setItems(choices, new DialogInterface.OnClickListener() 
			{
			
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							switch (which) 
							{
							case 0:
								//设置
								SetSwitchStatus(position);
								break;
							case 1:
								//改名
								changeName(position);
								break;
							case 2:
								// Delete goes through a second confirmation dialog and is not done
								// at once.
								DeleteDialog(id);
								//删除
								break;
							}
						}
					}).create();
					dialog.show();
					
					return true;
				}
		 }
		 
}
