/*
 * Lets the user pick days of the week, held as a 7-bit mask in the int extra "weekday". The mask
 * from the launching intent seeds a checkbox list, and each tap flips one bit and that row's icon.
 * OK returns the edited mask with RESULT_OK, and Cancel returns RESULT_CANCELED.
 */
package com.wt.BluetoothChat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class setWeekDay extends Activity{
	
	private ListView listview;//定义ListView对象
	private List<Map<String, Object>> mData;//List用于存放列表项的数据,Map用于存放列表项的标题和图片
	Intent mIntent;
	/**
	 * Bit i set means the day at list position i is checked; position 0 uses the Sunday string
	 * resource.
	 */
	int weekday;
	/**
	 * Message 1 redraws the list rows so a toggled icon shows.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				listview.invalidateViews();	
			break;
			default:break;
			}
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
        setContentView(R.layout.times_setting);
        
        mIntent = getIntent();//获取Intent对象
        // The launching intent must carry extras, since getExtras() is dereferenced at once; if
        // the key is absent getInt gives 0, so every day starts unchecked.
        weekday = mIntent.getExtras().getInt("weekday");
        
        mData = getData();//获取数据
        listview = (ListView) findViewById(R.id.weeks); //获取ListView对象
        //创建SimpleAdapter适配器将数据绑定在item显示控件上
        SimpleAdapter adapter = new SimpleAdapter(this, mData,R.layout.set_weekday, 
        		new String[] {"weekdayname","weekonoff"},
        		new int[] {R.id.weekdayname, R.id.weekonoff});
        listview.setAdapter(adapter);//列表绑定数据源
        //对ListView的item点击事件监听
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Map<String, Object> map=mData.get(position);//获取Map对象
				// The map is removed and reinserted at the same position, so the list order does
				// not change.
				mData.remove(position);
				if((Integer) map.get("weekonoff")==R.drawable.btn_check_on)
				{
					map.put("weekonoff",R.drawable.btn_check_off);//改变选中的Map
				}
				else
					map.put("weekonoff",R.drawable.btn_check_on);//改变选中的Map
				// Flips only this position's bit. For example, weekday 3 (positions 0 and 1) with
				// a tap on position 2 becomes 3 ^ 4 = 7.
				weekday=weekday^(1<<(position));
				mData.add(position, map);		
				Message message = new Message();    
				message.what = 1;    
				mHandler.sendMessage(message); 
			}
        });
        
        Button btnok=(Button)findViewById(R.id.weekok);
		Button btncancel=(Button)findViewById(R.id.weekcancel);
		btnok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle=new Bundle();
				bundle.putInt("weekday", weekday);
				mIntent.putExtras(bundle);
				setResult(RESULT_OK,mIntent);
				finish();
			}
		});
		
		btncancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The intent goes back with its original extras, so the incoming mask stays
				// unchanged.
				setResult(RESULT_CANCELED,mIntent);
				finish();
			}
		});
    }
    
    private List<Map<String, Object>> getData()
    {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();//创建list对象
		// These literals are replaced at once by the string resources below, so only the resources
		// are shown.
		String[] week=new String[]{"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
		week[0]=getResources().getText(R.string.alarmsetting_sun).toString();
		week[1]=getResources().getText(R.string.alarmsetting_mon).toString();
		week[2]=getResources().getText(R.string.alarmsetting_tues).toString();
		week[3]=getResources().getText(R.string.alarmsetting_wed).toString();
		week[4]=getResources().getText(R.string.alarmsetting_thur).toString();
		week[5]=getResources().getText(R.string.alarmsetting_fri).toString();
		week[6]=getResources().getText(R.string.alarmsetting_sat).toString();
		int temp;
		for (int i = 0; i < 7; i++) {//使用for循环添加数据
			Map<String, Object> map = new HashMap<String, Object>();//创建Map对象
			map.put("weekdayname", week[i]);
			temp=(1<<i);
			// For example, weekday 5 sets bits 0 and 2, so only positions 0 and 2 start checked.
			if((weekday&temp)>0)
			{
				map.put("weekonoff", R.drawable.btn_check_on);//设置显示图片
			}
			else
				map.put("weekonoff", R.drawable.btn_check_off);//设置显示图片
			list.add(map);
		}
		return list;
    }
}
