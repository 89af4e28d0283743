/*
 * Links this device's push registration to the game server and schedules local notifications,
 * through one shared instance from getInstance. init must run first, because registerGCM uses the
 * stored context and the save and delete calls build their URLs from serverPath. registerGCM asks
 * the GCM library for an id only when none is stored; GCMIntentService then calls
 * saveRegistrationId or deleteRegistrationId, which send a GET and read a JSON reply.
 * addLocalNofitication arms an alarm for LocalNotificationReceiver, whose shown-notification
 * counter getLocalNotificationCount reads back.
 */
package com.ralrerix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.android.gcm.GCMRegistrar;

import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AndroidGCMPlugin{
	// GCM info
	public static final String Package_Name = "com.ralrerix.armychessonline";
	public static final String App_Name = "Army Chess";
	/**
	 * Used both by GCMRegistrar.register here and by the GCMIntentService constructor.
	 */
	public static final String Sender_ID = "YOUR_GCM_SENDER_ID";
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public final static String GSF_PACKAGE = "com.google.android.gsf";
	
	public static final String PrefLocalNotifCount = "lnoti_count";
	
	// The Server Path to do server specific operations
	private String serverPath;
	private Context context;
	
	// Instance Object
	private static AndroidGCMPlugin instance = null;
	
	/**
	 * When set, GCMIntentService.onError sends it an empty message with what code -1.
	 */
	public Handler settingsActivityHandler;		
	
	private AndroidGCMPlugin(){
		
	}
	
	public static AndroidGCMPlugin getInstance(){
		if(instance==null){
			instance = new AndroidGCMPlugin();
		}
		return instance;
	}
	
	public void init(Context context, String serverPath){
		this.context = context;
		this.serverPath = serverPath;
	}
	
	/**
	 * Returns true only on HTTP 200 with a JSON body whose device_id is 0 or more, e.g.
	 * {"device_id":5} gives true and {"device_id":-1} false; a null or empty id returns false
	 * without a request, and any exception also gives false.
	 */
	public boolean saveRegistrationId(Context context,String regiId){
		this.context = context;
		if(regiId == null || regiId.equals("")){
			return false;
		}
		
		boolean success = false;
		try{
			// save the RegiId to our Server
			String url = serverPath+"gcm_save_device.php?reg_id=";
			url += regiId;		
			HttpGet httpget = new HttpGet(url);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpget);
			
			// get the JSON response
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			  String serverResponse = EntityUtils.toString(response.getEntity());
			  if(serverResponse != null && !serverResponse.equals("")){
				  JSONObject jsobj = new JSONObject(serverResponse);
				  int id =  jsobj.getInt("device_id");
				  if(id>-1){
					  success = true;
				  }
			  }
			}
		} catch (Exception e) {
			success = false;
		}			
		return success;
	}

	/**
	 * Success comes from the reply's boolean success field; an empty id returns false with no
	 * request, while a null id throws here, outside the try.
	 */
	public boolean deleteRegistrationId(Context context,String regiId){
		this.context = context;
		boolean success = false;
		if(!regiId.equals("")){
			try{
				// remove the RegiId from our Server
				String url = serverPath+"gcm_delete_device.php?reg_id=";
				url += regiId;		
				HttpGet httpget = new HttpGet(url);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpget);
				
				// get the JSON response
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				  String serverResponse = EntityUtils.toString(response.getEntity());
				  if(serverResponse != null && !serverResponse.equals("")){
					  JSONObject jsobj = new JSONObject(serverResponse);
					  success = jsobj.getBoolean("success");
				  }
				}
			} catch (Exception e) {
				success = false;
			}			
		}	
		return success;
	}
	
	/**
	 * Registration runs in the background; the id arrives later in GCMIntentService.onRegistered.
	 */
	public void registerGCM(){
		
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context); // checks the manifest setup
		final String regId = GCMRegistrar.getRegistrationId(context);
		// An empty id means not registered; onRegistered clears it after a failed server save, so
		// the next call registers again.
		if (regId.equals("")) {
			GCMRegistrar.register(context, Sender_ID);
		}
		else {
			System.out.println("already registered gcm");
		}
	}

	// Local notification plugin
	public void addLocalNofitication(Context context, String message, int timeInMin, int notificationId){
		
		// Wall-clock fire time is the call time plus timeInMin minutes, e.g. 30 gives an alarm
		// half an hour later.
		Calendar now = Calendar.getInstance();
		now.add(Calendar.MINUTE, timeInMin);
		
		// creating the alarm manager intent
		Intent alarmManagerIntent = new Intent(context, LocalNotificationReceiver.class);
		alarmManagerIntent.putExtra("notification_id", notificationId);
		alarmManagerIntent.putExtra("notification_message", message);
		// The request code is notificationId, so calls with the same id share one PendingIntent.
		PendingIntent pendingAMIntentAlarmManager = PendingIntent.getBroadcast(context, notificationId, alarmManagerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// getting the default alarm manager
		AlarmManager alManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The earlier alarm for this id is dropped before a fresh PendingIntent is made, so only
		// the latest call per id stays armed.
		if(pendingAMIntentAlarmManager != null){
			alManager.cancel(pendingAMIntentAlarmManager); //cancel the alarm manager of the pending intent
			pendingAMIntentAlarmManager.cancel(); //cancel the pending intent
		}
		
		pendingAMIntentAlarmManager = PendingIntent.getBroadcast(context, notificationId, alarmManagerIntent, PendingIntent.FLAG_CANCEL_CURRENT); // creating the pending intent again
		alManager.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), pendingAMIntentAlarmManager);
	}
	
	/**
	 * Must use the same preferences file and key as LocalNotificationReceiver; returns 0 before
	 * any notification was shown.
	 */
	public int getLocalNotificationCount(Context context){
		SharedPreferences prefs = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
		return prefs.getInt(PrefLocalNotifCount, 0);
	}
}
