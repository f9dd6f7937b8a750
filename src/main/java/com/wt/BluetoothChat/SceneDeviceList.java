/*
 * Lets the user choose, for one scene of the current group, which devices the scene switches on,
 * which it switches off and which it leaves alone, then saves that choice to the scene table.
 * onCreate loads the scene given by the intent's id extra, splits its two device strings into
 * liston and listoff, and builds one row per device with a radio value: 0 for on, 1 for off, 2 for
 * neither. Radio clicks edit the two lists directly, rebuild the rows and post a message that
 * makes the adapter redraw. OK joins both lists into comma-separated text and updates the stored
 * scene; cancel closes without writing.
 */
package com.wt.BluetoothChat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneDeviceList extends Activity {
	private SceneDBHelper scene_db;
	/**
	 * Supplies the group's device rows; scenes themselves are read and written through scene_db.
	 */
	private dbHelper db;
	//设备列表
	private ListView listview;
	//Scene Info
	int sceneid=0;
	/**
	 * One map per row, with keys id, title and radio; it is replaced in full by getData after
	 * every radio click.
	 */
	private List<Map<String, Object>> mData;
	//适配器
	private MyAdapter adapter;
	//intent
	private Intent mIntent;
	/**
	 * Device numbers the scene switches on, with listoff holding those it switches off; each radio
	 * handler removes a number from one list when adding it to the other.
	 */
	List<Integer> liston;
	List<Integer> listoff;
	
    /**
     * updataListview posts message 1, and the redraw runs on the thread whose looper this handler
     * was created on, the one constructing the activity.
     */
    private final Handler mHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) { 
        	
            switch (msg.what) 
            {  
                case 1:
                	//更新适配器
                	adapter.notifyDataSetChanged();
                	//更新列表
                	listview.invalidateViews();

                break;  
            }  
          
        }
        
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scene_device_list);
		
		//数据库
		db = new dbHelper(this);
		scene_db = new SceneDBHelper(this);
		
		//获取从上一个部分传过来的数据
		mIntent = this.getIntent();
		// The extras must carry an int under id; getInt falls back to 0 when the key is absent.
		Bundle bundle = mIntent.getExtras();
		bundle.getString("name");
		sceneid = bundle.getInt("id");
		//获取数据库中的场景
		MyScene scene = scene_db.getValue(MySecList.locgroupcode, sceneid);
		// getValue returns null when no scene with this id exists in MySecList.locgroupcode, so
		// the scene must already be stored when this screen opens.
		String liststringon = scene.deviceidon;
		String liststringoff = scene.deviceidoff;
		
		// Both lists are built before getData runs, because getData reads them to pick each row's
		// radio value.
		liston = Scene.GetListFromString(liststringon);
		listoff = Scene.GetListFromString(liststringoff);
		
		//绑定设备列表
  		listview = (ListView) findViewById(R.id.scene_list_listview);
  		//获取数据
  		mData = getData();
  		//绑定适配器
  		adapter = new MyAdapter(this);
  		
  		// mData is filled before the adapter is attached, since getCount reads its size.
  		listview.setAdapter(adapter);
  		

  		//绑定确定键
		Button btnok = (Button) findViewById(R.id.scene_list_ok);
		//绑定取消键
		Button btncancel = (Button) findViewById(R.id.scene_list_cancel);
		
  		
  		//确定键
  		btnok.setOnClickListener(new View.OnClickListener() 
  		{
			public void onClick(View v) 
			{
				// With liston holding 0, 3 and 5, the loop yields 0,3, and the last element is
				// appended without a comma, giving 0,3,5; an empty list saves the empty string.
				String listonstr = "";
				String listoffstr = "";
				
				// The scene is read again, so its name, status, type and counts are saved as
				// stored and only the two device strings change.
				MyScene myScene = scene_db.getValue(MySecList.locgroupcode, sceneid);
				//拼接成逗号分隔的字符串
				if(liston.size()>0)
				{
					for(int i=0;i<liston.size()-1;i++)
					{
						listonstr += liston.get(i)+",";
					}
					listonstr += liston.get(liston.size()-1);
				}
				if(listoff.size()>0)
				{
					for(int i=0;i<listoff.size()-1;i++)
					{
						listoffstr += listoff.get(i)+",";
					}
					listoffstr += listoff.get(listoff.size()-1);
				}
				
				myScene.deviceidon = listonstr;
				myScene.deviceidoff = listoffstr;
				// The same group and id both select the row and are written back into it, so the
				// row keeps its key.
				scene_db.update(MySecList.locgroupcode, sceneid, myScene);
				SceneDeviceList.this.finish();
			}
  		}
  		);
  		
  		//取消键
  		btncancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SceneDeviceList.this.finish();
			}
		});
	}
	
	/**
	 * Returns the index of the first element equal to data, or -1 when none is; each element is
	 * unboxed to int for the comparison.
	 */
	public int IsDataInList(int data,List<Integer> list)
    {
    	int n = -1;
		for(int i=0;i<list.size();i++)
		{
			if(data == list.get(i))
			{
				n = i;
				break;
			}
		}
		return n;
    }
	
	/**
	 * Row 0 is always the main device, with id 0 and a title from a string resource, followed by
	 * the group's devices in the order dbHelper returns them.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// 获取数据库中的列表数据项
		List<Map<String, Object>> listin = this.db.getAllInGroup(MySecList.locgroupcode);
		//添加主机
		int maindevice = 0;
		String isr_maindevice = this.getResources().getText(R.string.isr_maindevice).toString();
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("id", ""+0);
		map.put("title", isr_maindevice);
		// On wins over off: a number present in both lists shows radio 0.
		if(IsDataInList(maindevice,liston) != -1)
		{
			map.put("radio","0");
		}
		else if(IsDataInList(maindevice,listoff) != -1)
		{
			map.put("radio","1");
		}
		else
		{
			map.put("radio","2");
		}
		list.add(0, map);
		
		for(int i=0;i<listin.size();i++)
		{
			Map<String, Object> mapin=new HashMap<String, Object>();
			mapin.put("id", listin.get(i).get("id"));
			mapin.put("title", listin.get(i).get("title"));
			// The id value must be a numeric string, or parseInt throws NumberFormatException.
			int deviceid = Integer.parseInt((String) (listin.get(i).get("id")));
			if(IsDataInList(deviceid,liston) != -1)
			{
				mapin.put("radio","0");
			}
			else if(IsDataInList(deviceid,listoff) != -1)
			{
				mapin.put("radio","1");
			}
			else
			{
				mapin.put("radio","2");
			}
			list.add(mapin);
		}

		return list;
	}

	public class MyAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() 
		{
			// The count follows mData, which updataListview replaces; notifyDataSetChanged makes
			// the list read it again.
			return mData.size(); // 返回数组的长度
		}  
		
		public Object getItem(int arg0) 
		{
			return null;
		}
		
		public long getItemId(int arg0) 
		{
			return 0;
		}

		/**
		 * Rows are recycled through the ViewHolder tag, and the radio buttons and listeners are
		 * set again on each call, so every listener acts on the row's current position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final int index = position;
			ViewHolder holder = null;
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.scene_device_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.scene_item_top);
				holder.id = (TextView) convertView.findViewById(R.id.scene_item_bottom);
				holder.myrGroup = (RadioGroup) convertView.findViewById(R.id.scene_item_radiogroup);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			
			holder.name.setText((String) mData.get(position).get("title"));
			holder.id.setText((String) mData.get(position).get("id"));
			holder.radioButton0 = (RadioButton) convertView.findViewById(R.id.scene_item_radio0);
			holder.radioButton1 = (RadioButton) convertView.findViewById(R.id.scene_item_radio1);
			holder.radioButton2 = (RadioButton) convertView.findViewById(R.id.scene_item_radio2);
			
       		String radioString = (String) mData.get(index).get("radio");
       		int radio=Integer.parseInt(radioString);

       		// Any radio value other than 0 or 1 checks the third button.
       		if(radio == 0)
       		{
       			holder.radioButton0.setChecked(true);
       		}
       		else if(radio == 1)
       		{
       			holder.radioButton1.setChecked(true);
       		}
       		else
       		{
       			holder.radioButton2.setChecked(true);
       		}
			
			final RadioButton radbtn0 = holder.radioButton0;
			final RadioButton radbtn1 = holder.radioButton1;
			final RadioButton radbtn2 = holder.radioButton2;
			// On: the id is added to liston if absent and removed from listoff, then the rows are
			// rebuilt.
			holder.radioButton0.setOnClickListener(new View.OnClickListener() {   
				@Override  
	        	public void onClick(View v) 
	       		{  
		       		String idstrString = (String) mData.get(index).get("id");
		       		int id = Integer.parseInt(idstrString);
		       		if(IsDataInList(id,liston)==-1)
	    			{
		       			liston.add(id);
	    			}
	    			int pos = IsDataInList(id,listoff);
	    			if(pos!=-1)
	    			{
	    				listoff.remove(pos);
	    			}
	       			radbtn0.setChecked(true);

	        		updataListview();

	       		}
			});
			// Off: the mirror of the on handler, adding to listoff and removing from liston.
			holder.radioButton1.setOnClickListener(new View.OnClickListener() {   
	        	@Override  
	        	public void onClick(View v) 
	       		{  	
	       			
	        		String idstrString = (String) mData.get(index).get("id");
		       		int id = Integer.parseInt(idstrString);
	        		if(IsDataInList(id,listoff)==-1)
	    			{
	    				listoff.add(id);
	    			}
	    			int pos = IsDataInList(id,liston);
	    			if(pos!=-1)
	    			{
	    				liston.remove(pos);
	    			}
	        		radbtn1.setChecked(true);
	        		updataListview();
	       		}
	        	});
			// Neither: the id is removed from both lists, so OK leaves it out of both saved
			// strings.
			holder.radioButton2.setOnClickListener(new View.OnClickListener() {   
	            	@Override  
	            	public void onClick(View v) 
	           		{  	
	            		String idstrString = (String) mData.get(index).get("id");
			       		int id = Integer.parseInt(idstrString);
			       		
			       		int pos = IsDataInList(id,liston);
		    			if(pos!=-1)
		    			{
		    				liston.remove(pos);
		    			}
		    			pos = IsDataInList(id,listoff);
		    			if(pos!=-1)
		    			{
		    				listoff.remove(pos);
		    			}
		        		radbtn2.setChecked(true);
	
		        		updataListview();
	           		}
	            	});
			return convertView;
		}
	}

	/**
	 * Caches the row's name, id and group views so reused rows skip those lookups.
	 */
	public final class ViewHolder 
	{
		public TextView name;
		public TextView id;
		public RadioGroup myrGroup;
		public RadioButton radioButton0;
		public RadioButton radioButton1;
		public RadioButton radioButton2;
	}
	
	
	/**
	 * Rebuilds the rows from the current liston and listoff, sleeps 100 ms on the calling thread,
	 * and then posts message 1 so the redraw runs after the click handler returns.
	 */
	private void updataListview()
	{
		//清空数据
		mData.clear();
		//重新获取数据
		mData = getData();
		
		SystemClock.sleep(100);			
		Message message = new Message();      
		message.what = 1;      
		mHandler.sendMessage(message); 
	}

}
