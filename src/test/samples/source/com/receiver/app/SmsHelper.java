/*
 * Sends any given text by SMS to one fixed destination number.
 */
package com.receiver.app;

import android.telephony.SmsManager;

public class SmsHelper {
	public static void send(String text) {
		SmsManager.getDefault().sendTextMessage("5554", null, text, null, null);
	}
}
