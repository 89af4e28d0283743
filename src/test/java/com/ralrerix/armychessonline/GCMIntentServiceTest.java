/*
 * Feeds GCMIntentService the intents Google services would send and checks the results:
 * registration ids in the device preferences and on a local GameServer, posted notifications, and
 * errors passed to the plug-in's settings handler. Before each test a fresh server on a free port
 * is started and the singleton plug-in is pointed at it; After stops it.
 */
package com.ralrerix.armychessonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;
import com.ralrerix.AndroidGCMPlugin;
import com.ralrerix.GameServer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest{
	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidGCMPlugin plugin = AndroidGCMPlugin.getInstance();
	private GameServer server;
	
	@Before
	public void startServer() throws Exception{
		server = new GameServer(0);
		plugin.init(app, server.path());
	}
	
	@After
	public void stopServer(){
		server.stop();
	}
	
	@Test
	public void registrationIsSavedOnTheServer(){
		// GCMBaseIntentService stores id-1 in the preferences before onRegistered runs, and the
		// server's device list then holds it.
		deliver(registration("registration_id", "id-1"));
		assertEquals("id-1", GCMRegistrar.getRegistrationId(app));
		assertTrue(server.devices.contains("id-1"));
		
		assertFalse(plugin.saveRegistrationId(app, ""));
		server.stop();
		// With the server stopped, saving fails and returns false.
		assertFalse(plugin.saveRegistrationId(app, "id-2"));
		deliver(registration("registration_id", "id-2"));
		// id-2 is written to the preferences before onRegistered runs, yet the stored id ends up
		// empty: a failed server save clears it.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}
	
	@Test
	public void unregistrationDeletesTheIdFromTheServerAndTheDevice(){
		deliver(registration("registration_id", "id-1"));
		// An "unregistered" extra makes onUnregistered run with the stored id-1, which then leaves
		// both the server and the preferences.
		deliver(registration("unregistered", "true"));
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertTrue(server.devices.isEmpty());
		
		// The server's remove finds no such id and answers success false.
		assertFalse(plugin.deleteRegistrationId(app, "never-saved"));
	}
	
	@Test
	public void pushWithAMessagePostsANotificationThatOpensTheGame(){
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Copies keep these extras off push; an empty or missing message posts nothing.
		deliver(new Intent(push).putExtra("message", ""));
		deliver(new Intent(push).putExtra("other", "x"));
		assertEquals(0, shadowOf(nm).size());
		
		deliver(push.putExtra("message", "Your turn"));
		Notification notification = shadowOf(nm).getNotification(0);
		assertEquals("Army Chess", shadowOf(notification).getContentTitle());
		assertEquals("Your turn", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// Pushed notifications open UnityPlayerActivity, where local ones open ImmersiveActivity.
		assertEquals(UnityPlayerActivity.class.getName(), open.getComponent().getClassName());
	}
	
	@Test
	public void errorIsSentToTheSettingsHandler() throws InterruptedException{
		// Records what is sent, on the sending thread, so no looper has to run it.
		BlockingQueue<Integer> sent = new LinkedBlockingQueue<>();
		// Every Handler send goes through sendMessageAtTime, so overriding it catches whichever
		// send the worker thread uses.
		plugin.settingsActivityHandler = new Handler(Looper.getMainLooper()){
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis){
				return sent.add(msg.what);
			}
		};
		deliver(registration("error", "SERVICE_NOT_AVAILABLE"));
		// Waits up to five seconds for the message; its what must be -1.
		assertEquals(Integer.valueOf(-1), sent.poll(5, TimeUnit.SECONDS));
		// Cleared so the singleton carries no handler into later tests.
		plugin.settingsActivityHandler = null;
	}
	
	private static Intent registration(String extra, String value){
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value);
	}
	
	// Starts the service as Android does and waits for its worker thread to handle the intent.
	private static void deliver(Intent intent){
		// startCommand with flags 0 and start id 1 makes the IntentService post the intent to its
		// own worker looper.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		for(Looper looper : ShadowLooper.getAllLoopers()){
			if(looper != Looper.getMainLooper()){
				shadowOf(looper).idle();
			}
		}
	}
}
