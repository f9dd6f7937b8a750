/*
 * Shows a device's current name and type taken from the launching intent's extras, lets the user
 * edit the name and pick a type from a spinner, and returns both through setResult. onCreate fills
 * the spinner labels from string resources before setupTypeSpinner builds the adapter over
 * typearr. The type field is shared: the spinner listener updates it along with the icon, and the
 * button handler sends it back with the id and the new name on the same intent that started this
 * activity.
 */
package com.wt.BluetoothChat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class changeName extends Activity {
	 /**
	  * The launching intent, reused as the result intent, so the caller receives its own extras
	  * with name, id and type overwritten.
	  */
	 private Intent mIntent;
	 ImageView myimg;
	 Spinner mytype;
	 ArrayAdapter<String> adapter;
	 int id=0;
	 int type=0;
	 /**
	  * Fourteen slots; onCreate fills indexes 0 to 12, so index 13 stays an empty string and the
	  * spinner lists it as a blank last item.
	  */
	 private String[] typearr={"","","","","","","","","","","","","",""};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.changename);
        mIntent = getIntent();
        // The extras must carry name, type and id; without any extras, getExtras returns null and
        // the getString call below throws.
        Bundle bundle=mIntent.getExtras();
        
        final EditText mytext=(EditText)findViewById(R.id.newname);
        TextView myview=(TextView)findViewById(R.id.oldname);
        myview.setText(bundle.getString("name"));
        mytext.setText(bundle.getString("name"));
        // Selecting all the prefilled text lets the first keystroke replace the old name.
        mytext.selectAll();
        type=bundle.getInt("type");
        id=bundle.getInt("id");
  	    myimg=(ImageView)findViewById(R.id.change_imageView);
  	    typearr[0]=getResources().getText(R.string.devicename_kaiguan).toString();
  	    typearr[1]=getResources().getText(R.string.devicename_chazuo).toString();
  	    typearr[2]=getResources().getText(R.string.devicename_candeng).toString();
  	    typearr[3]=getResources().getText(R.string.devicename_bideng).toString();
  	    typearr[4]=getResources().getText(R.string.devicename_taideng).toString();
  	    typearr[5]=getResources().getText(R.string.devicename_zhudeng).toString();
  	    typearr[6]=getResources().getText(R.string.devicename_dianshi).toString();
  	    typearr[7]=getResources().getText(R.string.devicename_fengshan).toString();
  	    typearr[8]=getResources().getText(R.string.devicename_kongtiao).toString();
  	    typearr[9]=getResources().getText(R.string.devicename_gongfang).toString();
  	    typearr[10]=getResources().getText(R.string.devicename_touying).toString();
  	    typearr[11]=getResources().getText(R.string.devicename_chuanglian).toString();
  	    typearr[12]=getResources().getText(R.string.devicename_qita).toString();
        // Chooses the icon for the incoming type; any value outside 0 to 12 shows the same icon as
        // type 0.
        switch(type)
        {
        case 0:	
        	myimg.setBackgroundResource(R.drawable.kaiguan1);	
        	break;
        case 1:	
        	myimg.setBackgroundResource(R.drawable.chazuo1);	
        	break;
        case 2:	
        	myimg.setBackgroundResource(R.drawable.candeng1);	
        	break;
        case 3:	
        	myimg.setBackgroundResource(R.drawable.bideng1);	
        	break;
        case 4:	
        	myimg.setBackgroundResource(R.drawable.taideng1);	
        	break;
        case 5:	
        	myimg.setBackgroundResource(R.drawable.zhudeng1);	
        	break;
        case 6:	
        	myimg.setBackgroundResource(R.drawable.dianshi1);	
        	break;
        case 7:	
        	myimg.setBackgroundResource(R.drawable.fengshang1);	
        	break;
        case 8:	
        	myimg.setBackgroundResource(R.drawable.kongtiao1);	
        	break;
        case 9:	
        	myimg.setBackgroundResource(R.drawable.gongfang1);	
        	break;
        case 10:	
        	myimg.setBackgroundResource(R.drawable.touyingyi1);	
        	break;
        case 11:	
        	myimg.setBackgroundResource(R.drawable.chuanglian1);	
        	break;
        case 12:	
        	myimg.setBackgroundResource(R.drawable.xinshebei1);	
        	break;
        default:
        	myimg.setBackgroundResource(R.drawable.kaiguan1);	
        	break;
        }
        
        // Returns the edited text as typed, even when empty, together with the id from the extras
        // and the type last set by the spinner.
        Button b2=(Button)findViewById(R.id.change_name);
        b2.setOnClickListener(
    	 		new View.OnClickListener()
    	 		{
					@Override
					public void onClick(View arg0) {
	     	  	    String newname = mytext.getText().toString();
		        	Bundle bundle= new Bundle();
		        	bundle.putString("name", newname);
		        	bundle.putInt("id", id);
		        	bundle.putInt("type", type);
		        	// putExtras merges into mIntent's existing extras, so the keys name, id and
		        	// type replace the incoming values.
		        	mIntent.putExtras(bundle);
		        	setResult(Activity.RESULT_OK, mIntent);
		        	finish(); 
					}
    	 			
    	 		}
        		);
        // Runs after typearr is filled, so the adapter gets the resource labels rather than empty
        // strings.
        setupTypeSpinner();
    }
    
    private void setupTypeSpinner(){
		//获取下拉列表对象
    	mytype=(Spinner)findViewById(R.id.changename_sp_type);
		//声明ArrayAdapater并且设定格式为Simple...
		adapter=new ArrayAdapter<String>(
				this,android.R.layout.simple_spinner_item, typearr);
		//设定下拉列表的内容采用的模板
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		//绑定适配器到下拉列表上
		mytype.setAdapter(adapter);
		//设定当前选中的项
		mytype.setSelection(type);
		//注册下拉列表的事件监听器
		mytype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
										int position, long arg3){
				// Shows the chosen label as a toast; for position 13 the label is the empty
				// string.
				Toast.makeText(changeName.this,
						typearr[position], 10).show();
				// The button handler returns this field, so the result reflects the last selection
				// rather than the incoming type.
				type=position;
				// Stops any running animation on the icon before its background is replaced.
				myimg.clearAnimation();
				// Uses the same icon mapping as onCreate; both switches must be kept in step
				// whenever a type is added.
				switch(type)
		        {
		        case 0:	
		        	myimg.setBackgroundResource(R.drawable.kaiguan1);	
		        	break;
		        case 1:	
		        	myimg.setBackgroundResource(R.drawable.chazuo1);	
		        	break;
		        case 2:	
		        	myimg.setBackgroundResource(R.drawable.candeng1);	
		        	break;
		        case 3:	
		        	myimg.setBackgroundResource(R.drawable.bideng1);	
		        	break;
		        case 4:	
		        	myimg.setBackgroundResource(R.drawable.taideng1);	
		        	break;
		        case 5:	
		        	myimg.setBackgroundResource(R.drawable.zhudeng1);	
		        	break;
		        case 6:	
		        	myimg.setBackgroundResource(R.drawable.dianshi1);	
		        	break;
		        case 7:	
		        	myimg.setBackgroundResource(R.drawable.fengshang1);	
		        	break;
		        case 8:	
		        	myimg.setBackgroundResource(R.drawable.kongtiao1);	
		        	break;
		        case 9:	
		        	myimg.setBackgroundResource(R.drawable.gongfang1);	
		        	break;
		        case 10:	
		        	myimg.setBackgroundResource(R.drawable.touyingyi1);	
		        	break;
		        case 11:	
		        	myimg.setBackgroundResource(R.drawable.chuanglian1);	
		        	break;
		        case 12:	
		        	myimg.setBackgroundResource(R.drawable.xinshebei1);	
		        	break;
		        default:
		        	myimg.setBackgroundResource(R.drawable.kaiguan1);	
		        	break;
		        }
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
			
			
		});
	}
}
