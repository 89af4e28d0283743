/*
 * Exercises the plug-in's Android side under Robolectric: registration with Google services, local
 * notifications scheduled as alarms, the receiver that shows them, and the full-screen activity.
 * Tests share the getInstance singleton and read results from shadows of the package, alarm and
 * notification managers. No alarm is waited for; its saved intent is handed to the receiver
 * directly.
 */
package com.ralrerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AndroidGCMPluginTest{
	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidGCMPlugin plugin = AndroidGCMPlugin.getInstance();
	
	@Test
	public void registerGCMAsksGoogleServicesForAnIdOnlyWhenNoneIsStored(){
		plugin.init(app, null);
		// Robolectric's package manager lacks the Google services framework package, so
		// GCMRegistrar.checkDevice throws out of registerGCM.
		assertThrows(UnsupportedOperationException.class, plugin::registerGCM);
		
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = AndroidGCMPlugin.GSF_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(gsf);
		plugin.registerGCM();
		// Registration goes out through startService; taking the intent from the queue of started
		// services also removes it.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(AndroidGCMPlugin.REQUEST_REGISTRATION_INTENT, register.getAction());
		assertEquals(AndroidGCMPlugin.GSF_PACKAGE, register.getPackage());
		assertEquals(AndroidGCMPlugin.Sender_ID, register.getStringExtra("sender"));
		
		// Stores an id under the key and file that GCMRegistrar.getRegistrationId reads.
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "id-1").commit();
		plugin.registerGCM();
		// With an id stored, registerGCM starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}
	
	@Test
	public void addLocalNofiticationSchedulesOneAlarmForEachId(){
		// Reading the clock before and after scheduling lets the check allow for elapsed time: 90
		// minutes must trigger 90 × 60000 = 5,400,000 ms after some instant in that span.
		long before = Calendar.getInstance().getTimeInMillis();
		plugin.addLocalNofitication(app, "first", 90, 7);
		plugin.addLocalNofitication(app, "again", 90, 7);
		long after = Calendar.getInstance().getTimeInMillis();
		List<ScheduledAlarm> alarms = alarms();
		// The same id 7 replaces the alarm rather than adding one, and the later message wins.
		assertEquals(1, alarms.size());
		ScheduledAlarm alarm = alarms.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 90 * 60000L && alarm.getTriggerAtMs() <= after + 90 * 60000L);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(LocalNotificationReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals("again", intent.getStringExtra("notification_message"));
		assertEquals(7, intent.getIntExtra("notification_id", 0));
		
		plugin.addLocalNofitication(app, "other", 5, 8);
		assertEquals(2, alarms().size());
	}
	
	@Test
	public void firedAlarmPostsANotificationThatOpensTheGameAndIsCounted(){
		plugin.addLocalNofitication(app, "Your move", 1, 3);
		// Handing the alarm's saved intent to onReceive acts as the alarm firing.
		Intent fired = shadowOf(alarms().get(0).operation).getSavedIntent();
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		for(int shown = 1; shown <= 2; shown++){
			new LocalNotificationReceiver().onReceive(app, fired);
			assertEquals(shown, plugin.getLocalNotificationCount(app));
		}
		Notification notification = shadowOf(nm).getNotification(0);
		// Two firings leave one notification, under id 0 rather than the intent's notification_id
		// 3, while the count still rose each time.
		assertEquals(1, shadowOf(nm).size());
		assertEquals("Army Chess", shadowOf(notification).getContentTitle());
		assertEquals("Your move", shadowOf(notification).getContentText());
		assertEquals(com.ralrerix.armychessonline.R.drawable.notification_icon, notification.icon);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ImmersiveActivity.class.getName(), open.getComponent().getClassName());
		
		// An intent without the extras shows nothing and counts nothing.
		new LocalNotificationReceiver().onReceive(app, new Intent());
		assertEquals(2, plugin.getLocalNotificationCount(app));
	}
	
	@Test
	public void immersiveActivityHidesTheBarsOnceItHasFocus(){
		ImmersiveActivity activity = Robolectric.buildActivity(ImmersiveActivity.class).setup().windowFocusChanged(true).get();
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// Masking with the expected flags ignores other visibility bits the decor view holds.
		assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
	}
	
	private List<ScheduledAlarm> alarms(){
		return shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}
}
