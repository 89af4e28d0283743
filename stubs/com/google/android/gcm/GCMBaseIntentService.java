// Stand-in for the GCM client helper library's GCMBaseIntentService (see GCMRegistrar): hands
// on what Google services delivers to the app's service.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService{
	
	/**
	 * The sender ids are ignored in this stub, while the GCM library's class keeps them and
	 * returns them from getSenderIds.
	 */
	protected GCMBaseIntentService(String... senderIds){
		super("GCMIntentService");
	}
	
	protected abstract void onError(Context context, String errorId);
	
	protected abstract void onMessage(Context context, Intent intent);
	
	protected abstract void onRegistered(Context context, String registrationId);
	
	protected abstract void onUnregistered(Context context, String registrationId);
	
	@Override
	protected void onHandleIntent(Intent intent){
		String action = intent.getAction();
		if("com.google.android.c2dm.intent.RECEIVE".equals(action)){
			onMessage(this, intent);
		}
		else if("com.google.android.c2dm.intent.REGISTRATION".equals(action)){
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if(regId != null){
				GCMRegistrar.setRegistrationId(this, regId);
				onRegistered(this, regId);
			}
			else if(intent.getStringExtra("unregistered") != null){
				onUnregistered(this, GCMRegistrar.getRegistrationId(this));
			}
			else if(error != null){
				onError(this, error);
			}
		}
	}
}
