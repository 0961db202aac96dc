/*
 * On creation, reads the device ID and passes it as the "id" extra to whichever service answers
 * the com.receiver.app.LOG action.
 */
package com.sender.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Implicit intent: the target is chosen by the action, not by class.
		Intent intent = new Intent("com.receiver.app.LOG");
		intent.putExtra("id", tm.getDeviceId());
		startService(intent);
	}
}
