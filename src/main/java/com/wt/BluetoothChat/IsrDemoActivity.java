/*
 * Runs the voice-control screen for the current group (MySecList.locgroupcode). It builds command
 * phrases from the device, scene and reservation databases and uploads them as a keyword list to
 * the speech service, which returns a grammar id. It then opens the recognizer against that
 * grammar. Recognized text, or a tapped list row, goes to ProcessComand. ProcessComand strips
 * spaces, matches the text against the same name-plus-on/off phrases, and dispatches to
 * MySecList.DevOnOff, Scene.SetSceneOnOff or MyReservation.SetReservationOnOff. getData, GetString
 * and ProcessComand must build phrases the same way, or recognized text stops matching.
 */
package com.wt.BluetoothChat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.iflytek.ui.UploadDialog;
import com.iflytek.ui.UploadDialogListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IsrDemoActivity extends Activity implements RecognizerDialogListener, UploadDialogListener
{
	/**
	 * Preference key for the grammar id returned by an upload; read in onCreate and written in
	 * onDataUploaded.
	 */
	private static final String KEY_GRAMMAR_ID = "isr_grammar_id";

	private EditText mResultText;
	private ListView mylistview;
	
	private dbHelper db;
	private SceneDBHelper scene_db;
	private ReservationDBHelper reser_db;
	private TimeDBHelper myalarm_db;
	private SharedPreferences mSharedPreferences;
	/**
	 * Stays null or empty until an upload has completed, and VoiceCtrl uses that to force the
	 * upload prompt.
	 */
	private String mGrammarId;
	/**
	 * Wrapped directly by the list adapter, so a row position is also an index into this list.
	 */
	private List<String> mData = null;
	/**
	 * Localized texts loaded once in onCreate; isr_on and isr_off are appended to names to form
	 * command phrases, so they shape both the uploaded keywords and the matching.
	 */
	String isr_ctrl;
	String isr_tip;
	String isr_uploadtip;
	String isr_noupload;
	String isr_uoloadtip2;
	String isr_uploadnow;
	String isr_maindevice;
	String isr_on;
	String isr_off;
	String isr_uploadempty;
	String isr_uploadsucess;
	String isr_upload;
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_control);
		
		final TextView titleText = (TextView) findViewById(android.R.id.title); 
        titleText.setGravity(Gravity.CENTER);
		
		// These must be loaded before getData runs below, since it concatenates them; a still-null
		// field would concatenate as the text "null".
		isr_ctrl = this.getResources().getText(R.string.isr_ctrl).toString();
		isr_tip = this.getResources().getText(R.string.isr_tip).toString();
		isr_uploadtip = this.getResources().getText(R.string.isr_uploadtip).toString();
		isr_noupload = this.getResources().getText(R.string.isr_noupload).toString();
		isr_uoloadtip2 = this.getResources().getText(R.string.isr_uoloadtip2).toString();
		isr_uploadnow = this.getResources().getText(R.string.isr_uploadnow).toString();
		isr_maindevice = this.getResources().getText(R.string.isr_maindevice).toString();
		isr_on = this.getResources().getText(R.string.isr_on).toString();
		isr_off = this.getResources().getText(R.string.isr_off).toString();
		isr_uploadempty = this.getResources().getText(R.string.isr_uploadempty).toString();
		isr_uploadsucess = this.getResources().getText(R.string.isr_uploadsucess).toString();
		isr_upload = this.getResources().getText(R.string.isr_upload).toString();
		

		// The helpers must exist before getData and VoiceCtrl, which query them through getData,
		// GetString and ProcessComand.
		reser_db = new ReservationDBHelper(this); 
		db = new dbHelper(this);
		scene_db = new SceneDBHelper(this);
		myalarm_db = new TimeDBHelper(this);
		
		setTitle(isr_ctrl);
		
		ImageButton isrButton = (ImageButton)findViewById(R.id.btnmic); 
		isrButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VoiceCtrl();
			}
		});
		
		mylistview = (ListView) findViewById(R.id.mylistView);  
		// The list is built once here, so database changes made while this screen is open are not
		// shown.
		mData =getData();
		mylistview.setAdapter(new ArrayAdapter(this,
                       android.R.layout.simple_expandable_list_item_1,
                       mData));    
		
		mylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {				
				// The row position indexes mData because the adapter wraps mData
				// directly.
				String comand = mData.get(position);
				ProcessComand(comand);
			}
		});
		
		// The grammar id must be loaded before VoiceCtrl, which decides between prompting and
		// recognizing from it.
		mSharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		mGrammarId = mSharedPreferences.getString(KEY_GRAMMAR_ID, null);
		VoiceCtrl();
		
	}
	
	/**
	 * With no grammar id it offers an upload, and declining does nothing. With an id and
	 * MySecList.isChanged equal to 1 it offers a re-upload, and declining still opens the
	 * recognizer with the old grammar. Otherwise it opens the recognizer directly.
	 */
	private void VoiceCtrl()
	{      
		
		if (TextUtils.isEmpty(mGrammarId))
		{
			Dialog dialog = new AlertDialog.Builder(IsrDemoActivity.this)
	        .setTitle(isr_tip)//设置对话框标题
	        .setMessage(isr_uploadtip)//设置显示的内容
	        .setPositiveButton(isr_uploadnow,new DialogInterface.OnClickListener() {//添加确定按钮

				@Override
				public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
					showUploadDialog();
				}

	        }).setNegativeButton(isr_noupload,new DialogInterface.OnClickListener() {//添加返回按钮

				@Override
				public void onClick(DialogInterface dialog, int which) {//响应事件
					
				}

	        }).create();
	        dialog.show();
			
		}
		else
		{
			// The flag is cleared and saved in onDataUploaded, so this prompt appears only until
			// the next upload.
			if(MySecList.isChanged == 1)
			{
				Dialog dialog = new AlertDialog.Builder(IsrDemoActivity.this)
		        .setTitle(isr_tip)//设置对话框标题
		        .setMessage(isr_uoloadtip2)//设置显示的内容
		        .setPositiveButton(isr_uploadnow,new DialogInterface.OnClickListener() {//添加确定按钮

					@Override
					public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
						showUploadDialog();
					}

		        }).setNegativeButton(isr_noupload,new DialogInterface.OnClickListener() {//添加返回按钮

					@Override
					public void onClick(DialogInterface dialog, int which) {//响应事件
						showIsrDialog();
						
					}

		        }).create();
		        dialog.show();
				
			}
			else
			{
				showIsrDialog();
			}			
		}
	}
	
	/**
	 * Phrases are added in a fixed order: main device on/off, then each device on/off, each scene
	 * name alone, then each reservation on/off. For example, 2 devices, 1 scene and 1 reservation
	 * give 2+4+1+2 = 9 rows.
	 */
	private List<String> getData(){      
		
		
        List<String> data = new ArrayList<String>();  
        data.add(isr_maindevice+isr_on);
        data.add(isr_maindevice+isr_off);
        // Devices are named under the key "title", while scenes and reservations use "name"; the
        // casts assume String values.
        List<Map<String, Object>> dbList = db.getAllInGroup(MySecList.locgroupcode);
        if(dbList.size() > 0)
        {
        	for( int i = 0 ; i < dbList.size() ; i++ )
			{
        		String name = (String) dbList.get(i).get("title");
    			
    			data.add(name+isr_on);
    			data.add(name+isr_off);
			}
        	
        }
        List<Map<String, Object>> sceneList = scene_db.getAllInGroup(MySecList.locgroupcode);
        if(sceneList.size() > 0)
        {
        	for( int i = 0 ; i < sceneList.size() ; i++ )
			{
        		String name = (String) sceneList.get(i).get("name");
    			
    			data.add(name);
    			
			}
        	
        }
        List<Map<String, Object>> reserList = reser_db.getAllInGroup(MySecList.locgroupcode);
        if(reserList.size() > 0)
        {
        	for( int i = 0 ; i < reserList.size() ; i++ )
			{
        		String name = (String) reserList.get(i).get("name");
    			
    			data.add(name+isr_on);
    			data.add(name+isr_off);
			}
        	
        }
        
        return data;
	}	
	
	/**
	 * Builds the same phrases as getData, in the same order, each followed by a comma; one device
	 * "A" gives main-on,main-off,A+on,A+off, with a trailing comma. The text always starts with
	 * the two main-device phrases, so it is never empty.
	 */
	private String GetString()
	{
		
		String txt = isr_maindevice+isr_on+","+isr_maindevice+isr_off+",";
		
		List<Map<String, Object>> dbList = db.getAllInGroup(MySecList.locgroupcode);
        if(dbList.size() > 0)
        {
        	for( int i = 0 ; i < dbList.size() ; i++ )
        	{
        		String name = (String) dbList.get(i).get("title");
        		
        		txt += name+isr_on+","+name+isr_off+",";
        	}
        	
        }
		
		List<Map<String, Object>> sceneList = scene_db.getAllInGroup(MySecList.locgroupcode);
        if(sceneList.size() > 0)
        {
        	for( int i = 0 ; i < sceneList.size() ; i++ )
			{
        		String name = (String) sceneList.get(i).get("name");
    			
    			txt += name+",";
			}
        	
        }
        List<Map<String, Object>> reserList = reser_db.getAllInGroup(MySecList.locgroupcode);
        if(reserList.size() > 0)
        {
        	for( int i = 0 ; i < reserList.size() ; i++ )
        	{
        		String name = (String) reserList.get(i).get("name");
        		
        		txt += name+isr_on+","+name+isr_off+",";
        	}
        	
        }
		
		return txt;
	}

	
	/**
	 * 显示语音识别对话框
	 */
	public void showIsrDialog()
	{
		
		// Uses an 8 kHz sample rate and passes the stored grammar id to the engine; results arrive
		// in onResults through this activity as listener.
		RecognizerDialog isrDialog = new RecognizerDialog(this, "appid=YOUR_APP_ID");
		isrDialog.setListener(this);
		isrDialog.setSampleRate(SpeechConfig.RATE.rate8k);
		isrDialog.setEngine(null, null, mGrammarId);
		isrDialog.show();
	}

	public void showUploadDialog()
	{	
		UploadDialog uploadDialog = new UploadDialog(this, "appid=YOUR_APP_ID");
		try
		{
			String fname = "keys";
			File filesDir = Environment.getExternalStorageDirectory();
			File file = new File(filesDir, fname);

			// Content是要上传的数据
			String contents= GetString();
			// Returning here skips setting the listener and showing the dialog, so nothing is
			// uploaded.
			if(contents==null || contents.equals("") )
			{
				Toast.makeText(IsrDemoActivity.this, isr_uploadempty, Toast.LENGTH_LONG).show();
				return;
			}
			else
			{
				// The keyword text is sent as UTF-8 bytes. The change flag is cleared in
				// onDataUploaded, once the upload succeeded.
				uploadDialog.setContent(contents.getBytes("utf-8"), "dtt=keylist", "contact");
			}
		}
		catch(UnsupportedEncodingException e1)
		{
			// Exceptions are only logged; execution continues and the dialog is still shown below.
			e1.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// The listener is what routes the upload result to onDataUploaded, where the grammar id is
		// stored.
		uploadDialog.setListener(this);
		uploadDialog.show();
	}
	
	/**
	 * Decodes the stream as UTF-16 and joins lines with their terminators dropped, so "a\nb"
	 * becomes "ab".
	 */
	private String readStringFromInputStream(InputStream inputStream)
			throws UnsupportedEncodingException, IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-16"));
		StringBuilder sb = new StringBuilder();

		String line = null;
		while ((line = reader.readLine()) != null)
		{
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * 词典上传完成回调，保存语法ID
	 */

	public void onDataUploaded(String arg0, String grammarId)
	{

		// The second callback argument is taken as the grammar id; commit writes synchronously, so
		// the next VoiceCtrl or launch sees it.
		mGrammarId = grammarId;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		
		editor.putString(KEY_GRAMMAR_ID, mGrammarId);
		editor.commit();
		MySecList.isChanged = 0;
		
		MySecList.saveChange(MySecList.isChanged);
		
		Toast.makeText(IsrDemoActivity.this, isr_uploadsucess, Toast.LENGTH_LONG).show();
	}

	/**
	 * 识别回调错误.
	 */
	public void onEnd(SpeechError error)
	{

	}

	/**
	 * 识别结果回调：显示识别文本，在列表中选中对应项并执行该命令。
	 * 
	 * @parameter results,isLast
	 * @return none;
	 */
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast)
	{
		// Each result is appended as text:semantic values(confidence) followed by a newline.
		StringBuilder builder = new StringBuilder ();  //StringBuilder是可变的字符序列
		String displaystr = null;
		
		for(RecognizerResult result: results)
		{
			builder.append(result.text);
			
			// This is overwritten on each pass, so only the last result's text is shown and
			// executed; it stays null when results is empty, and then nothing is run.
			displaystr = result .text;
			
			builder.append(":");		
			
			for(HashMap<String,String> hookmap: result.semanteme)     //Map是一种把键对象和值对象进行关联的容器
			{                
				for(String value : hookmap.values())
				{
					builder.append(value);
				}
			}
			builder.append("(");
			builder.append(result.confidence);
			builder.append(")\n");
		}
		
		if (displaystr == null)
			return;
		Toast.makeText(this, displaystr, Toast.LENGTH_LONG).show();
		
		// Spaces are removed from each row before comparing, as ProcessComand does, and the first
		// matching row is scrolled to and selected.
		for(int i=0;i<mData.size();i++)
		{
			String txt = mData.get(i).replaceAll(" ", "");
			if (txt.equals(displaystr.replaceAll(" ", ""))) {
				mylistview.setSelection(i);
				break;
			}
		}
		
		int rslt = ProcessComand(displaystr);
		while(rslt==-2)
		{
			SystemClock.sleep(20);
			rslt = ProcessComand(displaystr);
		}
	}

	/**
	 * Spaces are removed from the input and from every name, but not from the on/off suffixes. A
	 * device titled "Desk Lamp" yields "DeskLamp"+isr_on, which matches the input "Desk
	 * Lamp"+isr_on. The order is main device, devices, scenes, then reservations, and the first
	 * match wins. Device matches and no match return 1; scene and reservation matches return their
	 * handler's result.
	 */
	public int ProcessComand(String command)
	{
		String s = command.replaceAll(" ", "");
		String mainname = isr_maindevice.replaceAll(" ", "");
		if (s.equals(mainname+isr_on))
		{
			// The main device is addressed as id 0, and after either main-device branch control
			// falls through to return 1.
			MySecList.DevOnOff(db, 0, true);
		}
		else if (s.equals(mainname+isr_off))
		{
			MySecList.DevOnOff(db, 0, false);
		}
		else
		{
			List<Map<String, Object>> dbList = db.getAllInGroup(MySecList.locgroupcode);
	        if(dbList.size() > 0)
	        {
	        	for( int i = 0 ; i < dbList.size() ; i++ )
	        	{
	        		String name = ((String) dbList.get(i).get("title")).replaceAll(" ", "");
	        		
	        		if(s.equals(name+isr_on))
	        		{
	        			String numString = (String) dbList.get(i).get("id");  
	        			// Ids are stored as strings in the row maps; a non-numeric id would throw
	        			// NumberFormatException from parseInt.
	        			int myid = Integer.parseInt(numString);
	        			
	        			MySecList.DevOnOff(db, myid, true);
	        			return 1;
	        		}
	        		else if(s.equals(name+isr_off))
	        		{
	        			String numString = (String) dbList.get(i).get("id");  
	        			int myid = Integer.parseInt(numString);
	        			
	        			MySecList.DevOnOff(db, myid, false);
	        			return 1;
	        		}
	        	}
	        	
	        }
			
			List<Map<String, Object>> sceneList = scene_db.getAllInGroup(MySecList.locgroupcode);
	        if(sceneList.size() > 0)
	        {
	        	for( int i = 0 ; i < sceneList.size() ; i++ )
				{
	        		String name = ((String) sceneList.get(i).get("name")).replaceAll(" ", "");
	        		
	        		if(s.equals(name) )
	        		{
	        			String numString = (String) sceneList.get(i).get("id");  
	        			int myid = Integer.parseInt(numString);
	        			
	        			return Scene.SetSceneOnOff(myid, scene_db, db);
	        		}
	        		
				}
	        	
	        }
	        List<Map<String, Object>> reserList = reser_db.getAllInGroup(MySecList.locgroupcode);
	        if(reserList.size() > 0)
	        {
	        	for( int i = 0 ; i < reserList.size() ; i++ )
	        	{
	        		String name = ((String) reserList.get(i).get("name")).replaceAll(" ", "");
	        		
	        		if(s.equals(name+isr_on) )
	        		{
	        			String numString = (String) reserList.get(i).get("id");  
	        			int myid = Integer.parseInt(numString);
	        			
	        			// The second argument is 0 for an on command and 1 for an off command.
	        			return MyReservation.SetReservationOnOff(myid, 0, myalarm_db, reser_db, db);
	        		}
	        		else if(s.equals(name+isr_off) )
	        		{
	        			String numString = (String) reserList.get(i).get("id");  
	        			int myid = Integer.parseInt(numString);
	        			
	        			return MyReservation.SetReservationOnOff(myid, 1, myalarm_db, reser_db, db);
	        		}
	        		
	        	}
	        	
	        }
		}
        return 1;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item id 1 is the one onOptionsItemSelected maps to showUploadDialog.
		menu.add(0,1,0,isr_upload);
		return true;
	}
	public void openOptionsMenu()
	{
		super.openOptionsMenu();
	}
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case 1:
				showUploadDialog();
			break;
			default:
			break;
		}
		// Returns false even after handling item 1.
		return false;
	}
}
