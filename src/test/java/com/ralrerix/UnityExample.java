/*
 * Calls the plug-in in the order a game would: init against a local GameServer, registerGCM, two
 * scheduled notifications, then the shown count. registerGCM needs the Google services package
 * installed first, or its device check throws.
 */
package com.ralrerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

// The start: does the Unity game's part, on Android under Robolectric, and prints what came of it.
@RunWith(RobolectricTestRunner.class)
public class UnityExample{
	
	@Test
	public void run() throws Exception{
		GameServer server = new GameServer(0);
		ImmersiveActivity activity = Robolectric.buildActivity(ImmersiveActivity.class).setup().get();
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = AndroidGCMPlugin.GSF_PACKAGE;
		shadowOf(activity.getPackageManager()).installPackage(gsf);
		
		AndroidGCMPlugin plugin = AndroidGCMPlugin.getInstance();
		plugin.init(activity, server.path());
		plugin.registerGCM();
		// No REGISTRATION answer is delivered here, so the service's onRegistered never runs.
		Intent register = shadowOf(activity).getNextStartedService();
		System.out.println("registerGCM started " + register.getAction() + " in " + register.getPackage() + ", sender " + register.getStringExtra("sender"));
		
		plugin.addLocalNofitication(activity, "Your army is rested", 30, 1);
		// Distinct ids 1 and 2 give two alarms: 30 minutes ahead and 24 × 60 = 1440 minutes, a
		// day, ahead.
		plugin.addLocalNofitication(activity, "Come back and play", 24 * 60, 2);
		for(ScheduledAlarm alarm : shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()){
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			System.out.println("alarm at " + new Date(alarm.getTriggerAtMs()) + ": " + intent.getStringExtra("notification_message"));
		}
		// No alarm fires during the run, so the receiver has not run when this count is read.
		System.out.println("local notifications shown: " + plugin.getLocalNotificationCount(activity));
		server.stop();
	}
}
