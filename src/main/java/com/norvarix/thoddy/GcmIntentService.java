/*
 * Turns incoming GCM message intents into status-bar notifications on the IntentService worker
 * thread. onHandleIntent sends regular messages without a "user_id" extra to processNotification,
 * which builds a general alert. Chat messages that carry "user_id" go to generateNotification, but
 * only when another package's activity is on top and a user id is stored. generateNotification
 * marks the dialog unread, broadcasts the new message and a friend list change, and may post an
 * alert and wake the screen. Every notify call uses id 0, so each new alert replaces the one
 * before it, and the receiver's wake lock is released once handling ends.
 */
package com.norvarix.thoddy;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norvarix.thoddy.activity.CheckInActivity;
import com.norvarix.thoddy.activity.LoginActivity;
import com.norvarix.thoddy.activity.SplashActivity;
import com.norvarix.thoddy.models.Broadcasts;
import com.norvarix.thoddy.utils.AppUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

public class GcmIntentService extends IntentService {
	String TAG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
		if(AppUtils.showLogs){Log.v(TAG, "GcmIntentService constructor");}
	}

	public static final int NOTIFICATION_ID = 1;
	NotificationManager mNotificationManager;
	Intent moveIntent;

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The message type tells regular payloads apart from other GCM message types; only
			// MESSAGE_TYPE_MESSAGE reaches the handling below.
			String messageType = gcm.getMessageType(intent);

			// Package of the activity currently on top
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Top activity of the foreground task, used below to suppress chat notifications while
			// this app is in front; none when the app has no task.
			java.util.List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			String currentPackage = tasks.isEmpty() ? "" : tasks.get(0).topActivity.getPackageName();

			if(AppUtils.showLogs){
				Log.v(TAG, "extras  " + extras);
			}
				
			// An empty bundle skips all handling, though the finally block still releases the wake
			// lock.
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				// Only regular GCM messages are handled; other message types are ignored.
				if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                        .equals(messageType)) {

					if(!extras.containsKey("user_id")){
						intent.removeExtra("TAB_MESSAGE");
						processNotification("Received: ", extras);
					} else{

						// Chat pushes are dropped while this package is on top, so the package
						// string must match the installed package name for the check to work.
						if(!currentPackage.equals("com.norvarix.thoddy")){

							if(extras.containsKey("user_id")) {

								// A device with no stored UserId gets no chat notification at all.
								if (!AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", "").equals("")) {
									Log.i(TAG, "Received: message " + extras.toString());
									generateNotification(extras);
								}

							}

						}

					}

					Log.i(TAG, "Received: " + extras.toString());
				}
			}

		} catch (Exception e) {
        	// Any exception, such as calling isEmpty on a null extras bundle, is swallowed and
        	// printed only in DEBUG builds, while the finally block still runs.
        	if(AppController_Thoddy.DEBUG){
        	e.printStackTrace();
        	}
		} finally {
			// Release the wake lock provided by the WakefulBroadcastReceiver, whatever happened.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}

	}

	/**
	 * The type argument only appears in the log; the target activity depends on the stored UserId
	 * and, when one is set, on the logged_in flag.
	 */
	private void processNotification(String type, Bundle extras) {
		Log.i(TAG, "processNotification " + type);
		Intent intent = null;
		String messageValue = extras.getString("message");

		if (!AppController_Thoddy.getSpUserInfoThoddy().getString("UserId",
				"").equals("")) {

			// With a user id, a logged-in session opens CheckInActivity and any other state opens
			// SplashActivity.
			if (AppController_Thoddy.logged_in) {
				intent = new Intent(this, CheckInActivity.class);
			} else {
					intent = new Intent(this, SplashActivity.class);

			}

			intent.putExtra("Fun Stuff", "Fun Stuff");	
			// NEW_TASK lets the activity start from outside an activity context, and CLEAR_TOP
			// finishes activities above an existing instance of it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Log.e(TAG,"TabActivity   Fun Stuff");
			Random rand =new Random();
			
			// The request code ranges from 0 to 99 inclusive.
			int requestID =rand.nextInt(100);
			
			PendingIntent pIntent = PendingIntent.getActivity(this, requestID,
					intent, PendingIntent.FLAG_ONE_SHOT);

			CharSequence from = "Mixle";
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setDefaults(Notification.DEFAULT_ALL)
					.setWhen(System.currentTimeMillis())
					.setSmallIcon(R.drawable.ic_app_icon_n)
					.setContentTitle(from)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(messageValue))
					 .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS )
					 .setContentText(messageValue);


			  mBuilder.setContentIntent(pIntent);		  
			  mBuilder.setAutoCancel(true);
				  
			  NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		      	  
		  
		       // The builder's second setDefaults call replaces DEFAULT_ALL with sound and lights,
		       // and the lines below OR vibrate back in, so the final defaults are sound, lights
		       // and vibrate.
		       Notification notification = mBuilder.build();  
		       notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
		       notification.defaults |= Notification.DEFAULT_LIGHTS;
		       notification.defaults |= Notification.DEFAULT_VIBRATE;
		       // Id 0 replaces whatever notification this service posted last.
		       mNotificationManager.notify(0, notification);
				
		} else {
			

			// Without a stored user id, tapping the alert opens the login screen.
			intent = new Intent(this, LoginActivity.class);
			intent.putExtra("Fun Stuff", "Fun Stuff");
			Log.e(TAG,"LoginScreen_Activity Fun Stuff");	
			
			Random rand =new Random();
			
			int requestID =rand.nextInt(100);
			PendingIntent pIntent = PendingIntent.getActivity(this, requestID,
					intent, PendingIntent.FLAG_ONE_SHOT);

			CharSequence from = "Mixle";
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setDefaults(Notification.DEFAULT_ALL)
					.setWhen(System.currentTimeMillis())
					.setSmallIcon(R.drawable.ic_app_icon_n)
					.setContentTitle(from)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(messageValue))
					 .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS )
					 .setContentText(messageValue);


			  mBuilder.setContentIntent(pIntent);		  
			  mBuilder.setAutoCancel(true);
				  
			  NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		      	  
		  
		       Notification notification = mBuilder.build();  
		       notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
		       notification.defaults |= Notification.DEFAULT_LIGHTS;
		       notification.defaults |= Notification.DEFAULT_VIBRATE;
		       mNotificationManager.notify(0, notification);
			
		}

		Log.i(TAG, "Broadcasting event new-push-event with data: "
				+ messageValue);
		
		
	}

    /**
     * The "message" extra is read as "name:text", split on every colon. For "Team Blue:at 5:30",
     * the sender is "Team Blue" and the text is "at 5". A message with no colon throws on index 1,
     * which the catch below swallows before anything is shown.
     */
    private void generateNotification(Bundle extras) {

        try {

            String user_name = extras.getString("message").split(":")[0];

            Log.e(TAG, "user_name    " + user_name + "  \n message" + extras.getString("message"));


            // The dialog is stamped unread with the current time before any broadcast goes out.
            AppController_Thoddy.getDBHelper().setUnread(extras.getString("dialog_id"),System.currentTimeMillis());

            Intent newMessageReceived = new Intent("newMessageReceived");
            // Prefixing with "" turns a missing extra into the string "null" instead of a null
            // value.
            newMessageReceived.putExtra("Message", "" + extras.getString("message").split(":")[1]);
            newMessageReceived.putExtra("opponentID", "" + extras.getString("user_id"));
            newMessageReceived.putExtra("username", "" + user_name);
            this.sendBroadcast(newMessageReceived);
            Intent intent = new Intent(Broadcasts.FRIEND_LIST_CHANGE);
            this.sendBroadcast(intent);


            // NO_HISTORY keeps the splash screen off the back stack, and the extras tell it which
            // dialog tab to open.
            Intent intent2 = new Intent(this, SplashActivity.class);
            intent2.putExtra("TAB_MESSAGE", "TAB_MESSAGE");
            intent2.putExtra("DIALOG_ID", extras.getString("dialog_id"));
            intent2.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY
            );

            // Creates an PendingIntent for the Activity
            Random rand =new Random();

            // The request code ranges from 0 to 99 inclusive.
            int requestID =rand.nextInt(100);

            // A pending intent that drew the same code takes this message's dialog id.
            PendingIntent pendingIntent2 = PendingIntent.getActivity(this, requestID,
                    intent2, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);


            // An absent preference counts as on, as SettingNotifications shows it; otherwise only a
            // stored "true" (any case) shows a notification.
            if (Boolean.parseBoolean(AppController_Thoddy.getSpMatchPrefGMOOH().getString("messages", "true"))) {
                // Only this branch posts an alert and wakes the screen; the broadcasts above go
                // out either way.
                NotificationCompat.Builder b = new NotificationCompat.Builder(this);

                // Only the first word of the sender name appears in the big text, so "Team Blue"
                // shows as "Team: at 5". As in processNotification, the later setDefaults call
                // overrides DEFAULT_ALL.
                b.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_app_icon_n)
                        .setTicker("New Message From " + user_name)
                        .setContentTitle("New Message")

                        .setContentText(user_name + ": " + extras.getString("message").split(":")[1])
                        .setStyle(new NotificationCompat.BigTextStyle().
                                bigText(user_name.trim().split(" ")[0] + ": " + extras.getString("message").split(":")[1]))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                        .setContentIntent(pendingIntent2).setContentInfo("\n " + this.getResources().getString(R.string.app_name));


                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                Notification notification = b.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                // Id 0 replaces whatever notification this service posted last.
                mNotificationManager.notify(0, notification);

                PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
                // ACQUIRE_CAUSES_WAKEUP with a full wake lock turns the display on, and the 15000
                // ms timeout releases it without an explicit release call.
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.FULL_WAKE_LOCK, "TAG");
                //acquire will turn on the display
                wakeLock.acquire(15000);
            }



        }catch (Exception e)
        {if(AppController_Thoddy.DEBUG){e.printStackTrace();}}

    }
}
