/*
 * Sends one text through the default SmsManager and shows a toast with the result of the send. A
 * PendingIntent for the sent broadcast goes to sendTextMessage, and an anonymous receiver on the
 * same action turns the result code into a message.
 */
package com.wt.BluetoothChat.SMS;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SMSSend {
	private Context smscontext;

	public SMSSend(Context mycontext) {
		smscontext = mycontext;
	}

	public void sendSMS(String phoneName, String phoneNumber, String message) {

		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
		// 创建发送短信的SmsManager
		SmsManager sms = SmsManager.getDefault();
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		// 创建发送短信的广播
		PendingIntent sentPI = PendingIntent.getBroadcast(smscontext, 0,
				sentIntent, 0);
		Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
		// 创建成功收到短信的广播
		PendingIntent deliverPI = PendingIntent.getBroadcast(smscontext, 0,
				deliverIntent, 0);
		// 为sentPI和deliverPI设置对应的广播。
		// 当短信发送完成时，系统会发送sentPI对应的广播
		// 其广播接收器可通过resultCode判断短信是否发送成功
		// 当接收方收到短信时，系统会发送deliverPI对应的广播
		// 调用短信管理器发送短信
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliverPI);
		// The receiver is registered after sendTextMessage returns and removes itself on the first
		// SENT_SMS_ACTION broadcast it receives, so each call adds one receiver.
		smscontext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// One receiver per send, released once its result has come.
				smscontext.unregisterReceiver(this);
				// The result code holds the send outcome that SmsManager set on the sent
				// broadcast. Codes other than the four listed show no toast.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(smscontext, "发送成功", Toast.LENGTH_LONG)
							.show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(smscontext, "未知错误", Toast.LENGTH_LONG)
							.show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(smscontext, "无网络信号", Toast.LENGTH_LONG)
							.show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(smscontext, "PDU错误", Toast.LENGTH_LONG)
							.show();
					break;
				}
			}
		}, new IntentFilter(SENT_SMS_ACTION));

	}
}
