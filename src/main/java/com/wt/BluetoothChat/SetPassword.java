/*
 * Asks for a new password twice and, when both entries match and are exactly four characters long,
 * returns it to the calling activity under the key password with RESULT_OK; otherwise it shows a
 * toast and stays open. The match is checked before the length, so two different entries report
 * the mismatch message even when both have the wrong length.
 */
package com.wt.BluetoothChat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SetPassword extends Activity
{
	//intent
	private Intent mIntent;
	
	int id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_password);
		final EditText mytext = (EditText) findViewById(R.id.newpassword);
		final EditText mytext1 = (EditText) findViewById(R.id.newpassword1);
		Button b2=(Button)findViewById(R.id.change_password);
		
		//获取从上一个部分传过来的数据
		mIntent = this.getIntent();
		mIntent.getExtras();
		
		final String setpassword_diff = this.getResources().getText(R.string.setpassword_diff).toString();
		final String setpassword_error = this.getResources().getText(R.string.setpassword_error).toString();
		//确定键
		b2.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				String newname = mytext.getText().toString();
				String newname1 = mytext1.getText().toString();
				
				if(!newname.equals(newname1))
				{
					//提示密码不同
					Toast.makeText(SetPassword.this, setpassword_diff, Toast.LENGTH_SHORT).show();
					return;
				}

				// Length counts characters of any kind, so any four characters pass.
				if(newname.length()!=4)
				{
					//提示密码长度必须为4
					Toast.makeText(SetPassword.this, setpassword_error, Toast.LENGTH_SHORT).show();
					return;
				}
				//新建bundle
				Bundle bundle = new Bundle();
				bundle.putString("password",newname);
				//写入intent
				mIntent.putExtras(bundle);
				// The reply reuses the intent that started this activity, so its original extras
				// go back along with password.
				SetPassword.this.setResult(RESULT_OK,mIntent);
				SetPassword.this.finish();
			}
		});
	}
}
