package com.pellarel;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class DeviceAdminPreferenceActivity {

	// The device admin that lets the tracking service lock the phone and change its PIN
	public static class DeviceAdminSampleReceiver extends DeviceAdminReceiver {

		// Extra "activate": true asks the system to add the receiver as device admin, false removes it
		public static class TakePictureActivity extends Activity {

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				ComponentName admin = new ComponentName(this, DeviceAdminSampleReceiver.class);
				if (getIntent().getBooleanExtra("activate", false)) {
					Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
					startActivityForResult(intent, 1);
				} else {
					((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).removeActiveAdmin(admin);
					storeActivated(false);
					finish();
				}
			}

			@Override
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				storeActivated(resultCode == RESULT_OK);
				finish();
			}

			private void storeActivated(boolean activated) {
				AdminActivationSetting setting = new AdminActivationSetting();
				setting.Initialize(this);
				setting.setActivated(activated);
			}
		}
	}
}
