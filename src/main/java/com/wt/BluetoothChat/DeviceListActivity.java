/*
 * The device picker. It lists the paired devices, then those a scan finds ("type" 1 starts the
 * scan at once, the scan button starts it too). Tapping a device returns RESULT_OK with its
 * address under EXTRA_DEVICE_ADDRESS. While it is open MySecList.devliston is 1, so MySecList
 * opens no second picker.
 */
package com.wt.BluetoothChat;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setResult(Activity.RESULT_CANCELED);
		MySecList.devliston = 1;

		mDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.devices);
		list.setAdapter(mDevices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mBtAdapter.cancelDiscovery();
				// Each row ends with the 17-character MAC address.
				String info = mDevices.getItem(position);
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		Button scan = (Button) findViewById(R.id.button_scan);
		scan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			mDevices.add(device.getName() + "\n" + device.getAddress());
		}
		if (getIntent().getIntExtra("type", 0) == 1) {
			doDiscovery();
		}
	}

	private void doDiscovery() {
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	@Override
	public void finish() {
		MySecList.devliston = 0;
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String info = device.getName() + "\n" + device.getAddress();
			// A paired device is already listed.
			if (mDevices.getPosition(info) < 0) {
				mDevices.add(info);
			}
		}
	};
}
