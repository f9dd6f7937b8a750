/*
 * Lets the user rename a scene and choose its type, then hands the result back to the activity
 * that started it. onCreate reads name, type and id from the launching intent's extras, shows the
 * name in two views and the icon for the type. setupTypeSpinner then lets the type change,
 * updating both the icon and the type field. The confirm button puts name, id and the current type
 * on that same intent and finishes with RESULT_OK.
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

public class SceneChangeName extends Activity {
	Spinner mytype;
	/**
	 * Static and shared by every instance; onCreate overwrites each entry with its resource text
	 * before setupTypeSpinner builds the adapter on it. Position in this array is the type value
	 * and matches the icon switch cases 0 to 7.
	 */
	private static String[] typearr = { "用餐", "会客", "影院", "音乐", "睡眠", "回家",
			"电视", "新场景" };
	ArrayAdapter<String> adapter;
	int id = 0;
	int type = 0;
	private Intent mIntent;
	ImageView myimg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scene_changename);
		typearr[0]=getResources().getText(R.string.scenename_yongcan).toString();
		typearr[1]=getResources().getText(R.string.scenename_huike).toString();
		typearr[2]=getResources().getText(R.string.scenename_yingyuan).toString();
		typearr[3]=getResources().getText(R.string.scenename_yinyue).toString();
		typearr[4]=getResources().getText(R.string.scenename_shuimian).toString();
		typearr[5]=getResources().getText(R.string.scenename_huijia).toString();
		typearr[6]=getResources().getText(R.string.scenename_dianshi).toString();
		typearr[7]=getResources().getText(R.string.scenename_xinchangjing).toString();
		mIntent = getIntent();
		// The starting intent must carry extras, since the bundle is used without a null check; a
		// missing type or id reads as 0.
		Bundle bundle = mIntent.getExtras();
		final EditText mytext = (EditText) findViewById(R.id.scene_newname);
		TextView myview = (TextView) findViewById(R.id.scene_oldname);
		myview.setText(bundle.getString("name"));
		mytext.setText(bundle.getString("name"));
		mytext.selectAll();
		type = bundle.getInt("type");
		id = bundle.getInt("id");
		myimg = (ImageView) findViewById(R.id.change_imageView);
		myimg.clearAnimation();
		// Type selects the icon; any value outside 0 to 7 falls to the default, which shows the
		// same icon as 7.
		switch (type) {

		case 0:
			myimg.setBackgroundResource(R.drawable.yongcan1);
			break;
		case 1:
			myimg.setBackgroundResource(R.drawable.huike1);
			break;
		case 2:
			myimg.setBackgroundResource(R.drawable.yingyuan1);
			break;
		case 3:
			myimg.setBackgroundResource(R.drawable.sceneyinyue1);
			break;
		case 4:
			myimg.setBackgroundResource(R.drawable.shuimian1);
			break;
		case 5:
			myimg.setBackgroundResource(R.drawable.huijia1);
			break;
		case 6:
			myimg.setBackgroundResource(R.drawable.dianshi1);
			break;
		case 7:
			myimg.setBackgroundResource(R.drawable.xinchangjing1);
			break;
		default:
			myimg.setBackgroundResource(R.drawable.xinchangjing1);
			break;

		}

		Button b2 = (Button) findViewById(R.id.scene_change_name);
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The id goes back unchanged, while type holds whatever the spinner last selected.
				String newname = mytext.getText().toString();
				Bundle bundle = new Bundle();
				bundle.putString("name", newname);
				bundle.putInt("id", id);
				bundle.putInt("type", type);
				mIntent.putExtras(bundle);
				// 设置结果，并进行传送
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});

		setupTypeSpinner();

	}

	private void setupTypeSpinner() {
		mytype = (Spinner) findViewById(R.id.changename_sp_type);
		// 配置适配器
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, typearr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mytype.setAdapter(adapter);

		// Preselects the entry for the incoming type, so the spinner and the icon start in
		// agreement.
		mytype.setSelection(type);
		mytype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Toast.makeText(SceneChangeName.this, typearr[position], 10).show();
				// Storing the position in type is what makes the confirm button return the new
				// choice.
				type = position;
				myimg.clearAnimation();
				myimg.clearAnimation();
				switch (type) {
				

				case 0:
					myimg.setBackgroundResource(R.drawable.yongcan1);
					break;
				case 1:
					myimg.setBackgroundResource(R.drawable.huike1);
					break;
				case 2:
					myimg.setBackgroundResource(R.drawable.yingyuan1);
					break;
				case 3:
					myimg.setBackgroundResource(R.drawable.sceneyinyue1);
					break;
				case 4:
					myimg.setBackgroundResource(R.drawable.shuimian1);
					break;
				case 5:
					myimg.setBackgroundResource(R.drawable.huijia1);
					break;
				case 6:
					myimg.setBackgroundResource(R.drawable.dianshi1);
					break;
				case 7:
					myimg.setBackgroundResource(R.drawable.xinchangjing1);
					break;
				default:
					myimg.setBackgroundResource(R.drawable.xinchangjing1);
					break;

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

	}

}
