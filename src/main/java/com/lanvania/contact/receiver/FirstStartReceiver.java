/*
 * Starts the call-watching service whenever any broadcast reaches this receiver, without checking
 * the intent's action, and adds the new-task flag to the service intent.
 */
package com.lanvania.contact.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvania.contact.service.PhoneListenService;

public class FirstStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, PhoneListenService.class);
		service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		context.startService(service);
	}
}
