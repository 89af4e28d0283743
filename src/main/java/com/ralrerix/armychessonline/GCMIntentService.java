/*
 * Receives GCM library callbacks for the sender id given to the constructor and forwards them to
 * the shared AndroidGCMPlugin. onRegistered saves the new id on the server and clears the local
 * copy when that fails; onUnregistered deletes the server record and always clears it. onMessage
 * turns a non-empty message extra into a notification that opens UnityPlayerActivity, and onError
 * signals settingsActivityHandler when one is set.
 */
package com.ralrerix.armychessonline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.ralrerix.AndroidGCMPlugin;
import com.unity3d.player.UnityPlayerActivity;

public class GCMIntentService extends GCMBaseIntentService{
	
	private AndroidGCMPlugin gcmPlugin;
	
	public GCMIntentService() {
		super(AndroidGCMPlugin.Sender_ID);
		// Shares the singleton, so the callbacks use the serverPath given to init in this process.
		gcmPlugin = AndroidGCMPlugin.getInstance();		
	}

	@Override
	protected void onError(Context context, String error) {
		Log.w("GCMIntentService-onError", error);
		if(gcmPlugin.settingsActivityHandler != null){
			gcmPlugin.settingsActivityHandler.sendEmptyMessage(-1);
		}		
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.w("GCMIntentService","onMessage");
	    if(intent.getExtras() != null){
	    	String msg = intent.getStringExtra("message");
			// A missing or empty message shows nothing.
			if(msg != null && !msg.equals("")){
				NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		    	Notification notif = new Notification(R.drawable.notification_icon, msg,System.currentTimeMillis());
		    	notif.flags |= Notification.FLAG_AUTO_CANCEL;
		    	Intent newIntent = new Intent(this, UnityPlayerActivity.class);
				// Request code 0 with no flags for every push, so all pushes share one
				// PendingIntent.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, newIntent, 0);
				
				PackageManager pm = context.getPackageManager();
				ApplicationInfo appInfo = null;
				try{
					appInfo = pm.getApplicationInfo(AndroidGCMPlugin.Package_Name, 0);
				}
				catch(PackageManager.NameNotFoundException e){
				}
				String appName = null;
				if(appInfo != null){
					appName = (String)pm.getApplicationLabel(appInfo);
				}
				else{
					appName = AndroidGCMPlugin.App_Name;
				}
				
				notif.setLatestEventInfo(this, appName, msg, pendingIntent);
		    	// Id 0 is also used by LocalNotificationReceiver, so a push replaces any shown
		    	// local notification.
		    	nm.notify(0, notif);	
			}
	    }
	    
	}

	@Override
	protected void onRegistered(Context context, String regiId) {
		Log.w("GCMIntentService-onRegistered", regiId);
		// save the RegId. If the server does not take it, the local id is cleared so the next
		// registerGCM registers and saves again.
		if(!gcmPlugin.saveRegistrationId(context, regiId)){
			GCMRegistrar.clearRegistrationId(context);
		}
	}

	@Override
	protected void onUnregistered(Context context, String regiId) {
		Log.w("GCMIntentService-onUnregistered", "got here!");
		// delete the RegId
		gcmPlugin.deleteRegistrationId(context, regiId);
		GCMRegistrar.clearRegistrationId(context);
	}

}
