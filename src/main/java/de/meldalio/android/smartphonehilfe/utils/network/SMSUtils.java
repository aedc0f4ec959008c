/*
 * Turns the raw pdus of an incoming SMS broadcast into SmsMessage objects, decoding each with the
 * intent's "format" extra.
 */
package de.meldalio.android.smartphonehilfe.utils.network;

import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * Reading of received SMS.
 */
public class SMSUtils {

	/**
	 * @return the messages of an SMS_RECEIVED intent, empty when it holds none
	 */
	public static SmsMessage[] getSmsMessagesFromIntent(Intent intent) {
		Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
		if (pdus == null) return new SmsMessage[0];
		String sFormat = intent.getStringExtra("format");
		SmsMessage[] messages = new SmsMessage[pdus.length];
		for (int i = 0; i < pdus.length; i++) {
			// Each pdu becomes its own entry, in the order of the extra, so a message that arrives
			// in several parts yields several entries.
			messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], sFormat);
		}
		return messages;
	}
}
