/*
 * Service that writes each start intent's "id" extra to the log and passes it on to
 * SmsHelper.send.
 */
package com.receiver.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class LogService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String id = intent.getStringExtra("id");
		Log.d("LogService", id);
		SmsHelper.send(id);
		// Not sticky, so the system won't restart it with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
