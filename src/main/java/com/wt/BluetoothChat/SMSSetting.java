package com.wt.BluetoothChat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SMSSetting extends Activity {
	CheckBox smsEnable;
	EditText phone;
	Spinner groupSpinner;
	private String[] groups;
	ArrayAdapter<String> adapter;
	int id = 0;
	int groupIndex = 0;
	dbHelper mydbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smssetting);
		mydbHelper=new dbHelper(this);
		smsEnable = (CheckBox) findViewById(R.id.checkBox1);
		if (MySecList.enableSms == 1) {
			smsEnable.setChecked(true);
		}
		smsEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				{

				}
			}
		});
		phone = (EditText) findViewById(R.id.editText1);
		phone.setText(MySecList.serverPhonenum);

		Button mybtn = (Button) findViewById(R.id.button1);
		mybtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(smsEnable.isChecked()){
					MySecList.enableSms=1;
				}else{
					MySecList.enableSms=0;
				}
				MySecList.serverPhonenum=phone.getText().toString();
				// The spinner row id indexes groups, so the spinner must keep the adapter built
				// on groups. With no groups the array is empty and this index fails.
				// The chosen entry is a group number rendered as decimal text; addr takes it as the
				// six hex digits that MySecList reads.
				MySecList.locgroupcode = Integer.parseInt(groups[(int) groupSpinner.getSelectedItemId()]);
				MySecList.addr = String.format("%06X", MySecList.locgroupcode);
				SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
				SharedPreferences.Editor sharedata = settings.edit();
				// Only enableSms and serverPhonenum are persisted; addr and locgroupcode live only
				// in MySecList.
				sharedata.putInt("enableSms", MySecList.enableSms);
				sharedata.putString("serverPhonenum", MySecList.serverPhonenum);
				sharedata.commit();
				finish();

			}
		});
		// The group list must be filled before setupGroupSpinner builds the adapter on groups.
		groups = getGroups();
		setupGroupSpinner();

	}

	private void setupGroupSpinner() {

		groupSpinner = (Spinner) findViewById(R.id.spinner1);

		// 配置适配器
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, groups);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		groupSpinner.setAdapter(adapter);

		// groupIndex is still 0 here, so the first group is preselected.
		groupSpinner.setSelection(groupIndex);
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Toast.makeText(SMSSetting.this, groups[position], 10).show();
				groupIndex = position;
				// Picking a group takes effect in MySecList right away, even when the screen is
				// left without pressing the button.
				MySecList.locgroupcode = Integer.parseInt(groups[position]);

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

	}

	private String[] getGroups() {
		List<String> mylist = new ArrayList<String>();
		List<Map<String, Object>> swthlist = mydbHelper.getAll();
		for (int i = 0; i < swthlist.size(); i++) {
			String temp = "" + swthlist.get(i).get("groupnumb");
			// Keeps each group number once, in first-seen order.
			if (!StrInList(mylist, temp)) {
				mylist.add(temp);
			}
		}
		return mylist.toArray(new String[mylist.size()]);
	}

	private boolean StrInList(List<String> list, String str) {
		for (int i = 0; i < list.size(); i++) {
			if (str.equals(list.get(i))) {
				return true;
			}
		}
		return false;
	}

}
