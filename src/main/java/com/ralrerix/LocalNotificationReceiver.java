/*
 * Shows the notification scheduled by AndroidGCMPlugin.addLocalNofitication when its alarm fires,
 * then increments the count kept under PrefLocalNotifCount. Tapping opens ImmersiveActivity; the
 * title is the installed app label, or App_Name when the package lookup fails.
 */
package com.ralrerix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class LocalNotificationReceiver extends
BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception, such as a missing extras bundle, ends the call silently and skips the
		// later steps, the counter update included.
		try{
			Bundle bundle = intent.getExtras();	
			String notiMsg = bundle.getString("notification_message");
			// Defaults to 1 without the extra; it only sets the tap PendingIntent's request code,
			// since notify below always uses 0.
			int notificationId = 1;
			if(bundle.containsKey("notification_id")){
				notificationId = bundle.getInt("notification_id");
			}
			
			NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);	
			int icon = 0;
			// using a different icon on API 21 and above
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				// getIdentifier returns 0 when no drawable has this name.
				icon = context.getResources().getIdentifier("notification_icon", "drawable", "com.ralrerix.armychessonline");
			}
			else{
				icon = androidx.browser.R.color.browser_actions_bg_grey;
			}
			
			Notification notification = new Notification(icon, notiMsg, System.currentTimeMillis());
			// Auto-cancel removes it when tapped; insistent repeats its sound until it is
			// cancelled or the shade is opened.
			notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
			Intent intentAction = new Intent(context, ImmersiveActivity.class);		
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intentAction, 0);
			
			// getting the context label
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
			
			notification.setLatestEventInfo(context, appName, notiMsg, pendingIntent);
	
			// Fixed id 0, so each notification replaces the one shown, including a push shown by
			// GCMIntentService.
			notiManager.notify(0, notification);	
			
			SharedPreferences prefs = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
			// Read, increment and commit, e.g. a stored 2 becomes 3; commit writes before
			// returning.
			int count = prefs.getInt(AndroidGCMPlugin.PrefLocalNotifCount, 0);
			++count;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(AndroidGCMPlugin.PrefLocalNotifCount, count);
			editor.commit();	
		}
		catch(Exception e){
			//for crash prevention.
		}
	}
}
