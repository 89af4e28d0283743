// Stand-in for the GCM client helper library's GCMRegistrar, which no reachable registry serves:
// only the members that the plug-in calls, written from its callers.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar{
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PROPERTY_REG_ID = "regId";
	
	private GCMRegistrar(){
	}
	
	public static void checkDevice(Context context){
		try{
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		}
		catch(PackageManager.NameNotFoundException e){
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}
	
	public static void checkManifest(Context context){
		String service = context.getPackageName() + ".GCMIntentService";
		try{
			context.getPackageManager().getServiceInfo(new ComponentName(context, service), 0);
		}
		catch(PackageManager.NameNotFoundException e){
			throw new IllegalStateException("No service " + service + " in the manifest");
		}
	}
	
	/**
	 * The GCM library returns "" here when the app version saved with the id differs from the
	 * installed one; this stub returns the stored id regardless.
	 */
	public static String getRegistrationId(Context context){
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}
	
	// Google services answers later with a REGISTRATION intent to GCMBaseIntentService.
	public static void register(Context context, String... senderIds){
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}
	
	public static void clearRegistrationId(Context context){
		prefs(context).edit().remove(PROPERTY_REG_ID).commit();
	}
	
	static void setRegistrationId(Context context, String regId){
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}
	
	private static SharedPreferences prefs(Context context){
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
