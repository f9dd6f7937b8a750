/*
 * Lets the user start, watch and cancel one countdown for one device. onCreate looks up the
 * device's stored countdown entry and shows either the setup controls (time picker, on/off radios,
 * start button) or the running view (text, progress bar, cancel button). Starting turns the picked
 * duration into a target clock time, stores it, sends it over the Bluetooth chat service and
 * starts a TimeThread. That thread posts message 1 to mHandler every 10 seconds, so updataShow
 * runs on the UI thread, recomputes the remaining time and deletes the entry when it runs out. The
 * bthreadcyc flag and the mytimethread field are shared by the cancel button, updataShow and
 * onDestroy to stop that loop.
 */
package com.wt.BluetoothChat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class Countdown extends Activity {

	private int deviceid;
	private TimePicker timePicker = null;
	private TextView textView=null;
	private Button btn_start = null,btn_set=null;
	/**
	 * lochour and locminute hold the picked duration from the time-changed listener and stay 0 if
	 * the picker is never moved. lasthour and lastmin hold the remaining time shown on the
	 * previous refresh; they start at 1 so the expiry check in updataShow cannot match on the
	 * first pass.
	 */
	private long lochour=0, locminute=0,second=0,time=0,lasthour=1,lastmin=1;
	private RadioButton cntdwn_on,cntdwn_off;
	private Intent mIntent;
	
	private TimeThread mytimethread;		//进度条计时线程
	/**
	 * Loop condition read by TimeThread; it is cleared before each interrupt so the loop exits
	 * after its sleep is cut short.
	 */
	private boolean bthreadcyc=false;
	private ProgressBar progressBar;
	private dbHelper db;
	private MyAlarm alarm;
	private TimeDBHelper alarm_db;
	// 进度条显示的Handler
	private Handler mHandler = new Handler() {
		// The handler is created during activity construction, so this runs on the main thread and
		// can touch the views that TimeThread cannot.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				updataShow();
				break;
			default:
				break;

			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.count_down);

		timePicker = (TimePicker)findViewById(R.id.timePicker_countdown);
		textView=(TextView)findViewById(R.id.textView_countdown);
		btn_start=(Button)findViewById(R.id.start_countdown);
		btn_set=(Button)findViewById(R.id.set_countdown);
		//设置timer Picker为24小时显示
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(0);
		timePicker.setCurrentMinute(0);
		progressBar=(ProgressBar)findViewById(R.id.cntdwn_progressBar);
		//创建定时数据库
		alarm_db = new TimeDBHelper(this);
		db=new dbHelper(this);

		mIntent = getIntent();
		deviceid = mIntent.getExtras().getInt("deviceid");
		//根据设备ID，显示相应的名称
		TextView mytextView=(TextView)findViewById(R.id.cntdwn_textView1);
		String text=null;
		// A device id of 0 uses the main-unit text instead of looking up a device name and id.
		if(deviceid!=0){
			text=getResources().getText(R.string.countdown_tipnor).toString();
    		text=text+db.getValue(MySecList.locgroupcode, deviceid).name+"  ID:"+db.getValue(MySecList.locgroupcode, deviceid).id;
    	}
    	else{
    		text=getResources().getText(R.string.countdown_tipmain).toString();
    	}
		mytextView.setText(text);
		
		cntdwn_on=(RadioButton)findViewById(R.id.cntdwn_radio0);
		cntdwn_off=(RadioButton)findViewById(R.id.cntdwn_radio1);
		//查询相应设备下的倒计时条目
		alarm = alarm_db.getCountDownInDevice(deviceid, 1);
		//如果此设备下没有倒计时，就可新建一个
		if(alarm ==null){
			//显示倒计时设置模式
			btn_set.setVisibility(View.GONE);
			btn_start.setVisibility(View.VISIBLE);
			timePicker.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			cntdwn_on.setVisibility(View.VISIBLE);
			cntdwn_off.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		} else {
			//如果此设备下有倒计时，就显示该条目
			btn_set.setVisibility(View.VISIBLE);
			btn_start.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			cntdwn_on.setVisibility(View.GONE);
			cntdwn_off.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			// Fill in the text now instead of waiting 10 seconds for the thread's first tick.
			updataShow();
			//创建并启动进度条
			mytimethread = new TimeThread();
			bthreadcyc=true;
			mytimethread.start();
		}
		
		//监听时间选择
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				lochour=hourOfDay; locminute=minute;
			}
		});

		//开始倒计时
		btn_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//判断蓝牙连接状态
	    		if (MySecList.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
	    			Toast.makeText(Countdown.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
	    		} else {
	    			int mHour,mMinute,hour,min;
	    			String tipstr;
	    			
	    			Calendar c=Calendar.getInstance();
	    			mHour=c.get(Calendar.HOUR_OF_DAY);
	    			mMinute=c.get(Calendar.MINUTE);
	    			alarm = new MyAlarm();
	    			//配置数据条目
	    			alarm.deviceid=deviceid;
	    			
	    			// Target time is now plus the duration, with one carry for minutes and one
	    			// wrap for hours. For example, at 22:50 with 1:20 picked, min is 70, which
	    			// becomes 10, and hour becomes 24, which wraps to 0, giving 00:10.
	    			hour=(int)(lochour+mHour); min=(int)(locminute+mMinute);
	    			if(min>59){min=min-60;hour=hour+1;}
	    			if(hour>23){hour=hour-24;}
	    			// Packed as hour*256+min, so 00:10 is stored as 10 and 13:05 as 3333.
	    			alarm.time=hour*256+min;
					if (cntdwn_on.isChecked()){
						alarm.action=1;
						tipstr=getResources().getText(R.string.countdown_timeropen).toString();
					}else{
						alarm.action=0;
						tipstr=getResources().getText(R.string.countdown_timeroff).toString();
					}
	    			alarm.status=1;	alarm.countdown=1;
	    			
	    	    	//添加到数据库条目中（最多80条）
	    	    	if(alarm_db.addnew(alarm)<80){
	    	    		MySecList.SendAlarmData(alarm, db);
	    	    		
	    	    		// The id that addnew left in alarm is used to write changed=0 back once
	    	    		// the data has been sent.
	    	    		alarm.changed=0;
	    	    		alarm_db.update(alarm.id, alarm);	//更新changed值
	    	    		//显示设置界面
		    			btn_set.setVisibility(View.VISIBLE);
		    			btn_start.setVisibility(View.GONE);
		    			timePicker.setVisibility(View.GONE);
		    			textView.setVisibility(View.VISIBLE);
		    			cntdwn_on.setVisibility(View.GONE);
		    			cntdwn_off.setVisibility(View.GONE);
		    			progressBar.setVisibility(View.VISIBLE);
		    			//显示倒计时进度文字
		    			if(lochour==0&&locminute==0){
		    				textView.setText(R.string.countdown_timeout);
		    				progressBar.setVisibility(View.GONE);
		    			}
		    			else{
		    				tipstr=tipstr+getResources().getText(R.string.countdown_countdown).toString()
		    				+String.format("   %02d:%02d", lochour,locminute);
		    				textView.setText(tipstr);
					
		    				//创建并启动进度条
		    				mytimethread = new TimeThread();
		    				bthreadcyc=true;
		    				mytimethread.start();
		    			}
	    	    	}
	    	    	else{
	    	    		Toast.makeText(Countdown.this, getResources().getText(R.string.countdown_full).toString(), Toast.LENGTH_SHORT).show();
	    	    	}
	    	    	
	    		}	
			}
		});
		//取消倒计时
		btn_set.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Re-reads the entry. When not connected, the method returns before deleting
				// anything, so the thread and view stay as they are. When there is no entry, it
				// still stops the thread and returns to setup mode.
				alarm = alarm_db.getCountDownInDevice(deviceid, 1);
				if (alarm != null){
	    			//发送删除闹钟指令
	    	    	if (MySecList.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
		        		Toast.makeText(Countdown.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
		        		return;
		        	}
	    			//在数据库中删除该项
	    			alarm_db.delete(alarm.id);
		        	MySecList.sendDeleAlarmItem(alarm.id);
				}
			    //禁止进度条线程
				if(mytimethread!=null){				
					// The flag must be false before the interrupt, or the loop would catch the
					// exception and keep running.
					bthreadcyc=false;
					if(!mytimethread.isInterrupted()){			//线程暂停
						mytimethread.interrupt();
						mytimethread=null;
					}
				}
				btn_set.setVisibility(View.GONE);
				btn_start.setVisibility(View.VISIBLE);
				timePicker.setVisibility(View.VISIBLE);
				textView.setVisibility(View.GONE);
				cntdwn_on.setVisibility(View.VISIBLE);
				cntdwn_off.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the refresh thread with the screen.
		bthreadcyc=false;
		if(mytimethread!=null)
			mytimethread.interrupt();
	}

	/**
	 * 进度条线程主函数
	 */
	public class TimeThread extends Thread {
		@Override
		public void run() {
			// An interrupt during the sleep lands in the catch block and skips the post. The loop
			// then ends at the while check if bthreadcyc has been cleared.
			do {
				try {
					Thread.sleep(10000);				//10S数据刷新
					Message msg = new Message();
					msg.what = 1; // 消息(一个整型值)
					mHandler.sendMessage(msg);// 每隔10秒发送一个msg给mHandler
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (bthreadcyc);						//主循环体可由外控制
		}
	}
	/**
	 * 闹钟进度条运行更新函数
	 */
	private void updataShow(){
		int mHour,mMinute,hour,min;
		String tipstr,timestr;
		
		// Reads the entry from the database on every tick. If it is missing, it was deleted
		// elsewhere, so the countdown is shown as finished.
		alarm = alarm_db.getCountDownInDevice(deviceid, 1);
		if(alarm==null){			//闹钟到时消失
			textView.setText(R.string.countdown_timeout);
			progressBar.setVisibility(View.GONE);
			//禁止进度条线程
			if(mytimethread!=null){				
				bthreadcyc=false;
				if(!mytimethread.isInterrupted()){			//线程暂停
					mytimethread.interrupt();
					mytimethread=null;
				}
			}
		}
		else{
			//计算剩余时间(时分)
			Calendar c=Calendar.getInstance();
			mHour=c.get(Calendar.HOUR_OF_DAY);
			mMinute=c.get(Calendar.MINUTE);
			// Unpacks the target and subtracts the current time, borrowing an hour when minutes go
			// negative. For target 00:10 at 23:55, hour is -23 and min is -45; the borrow gives
			// min 15 and hour -24, and the wrap gives 0, so 0:15 remains.
			hour=alarm.time/256%256-mHour;
			min=alarm.time%256-mMinute;
			if(min<0){min=min+60;hour=hour-1;}
			if(hour<0){hour=hour+24;}
			
			// Expiry needs 00:00 now and 00:01 on the previous refresh, so it only fires when the
			// count has run down through the last minute; a remaining time of 00:00 on a first
			// pass does not match. The lasthour and lastmin reset re-arms this guard.
			if(hour==0&&min==0&&lasthour==0&&lastmin==1){			//闹钟到时消失
				textView.setText(R.string.countdown_timeout);
				progressBar.setVisibility(View.GONE);
				//在数据库中删除倒计时后闹钟条目
				if (alarm != null){
					alarm_db.delete(alarm.id);
				}
				//禁止进度条线程
				if(mytimethread!=null){				
					bthreadcyc=false;
					if(!mytimethread.isInterrupted()){			//线程暂停
						mytimethread.interrupt();
						mytimethread=null;
					}
				}
				lasthour=1; lastmin=1;
			}
			else{
				//显示倒计时进度文字
				if(alarm.action==1){
					tipstr=getResources().getText(R.string.countdown_timeropen).toString();
				}else{
					tipstr=getResources().getText(R.string.countdown_timeroff).toString();
				}
				timestr=getResources().getText(R.string.countdown_countdown).toString()
				+String.format("  %02d : %02d", hour,min);
				tipstr=tipstr+timestr;
				
				textView.setText(tipstr);
				// Saved so the next tick can see the step from 00:01 to 00:00.
				lasthour=hour; lastmin=min;
			}
		}
	}
}
