/*
 * Runs a background service that keeps posting the device location, the check-in and match flags
 * and the stored match count to the server's poll endpoint, and acts on each reply. Polling starts
 * in onCreate when a network is available; otherwise a connectivity receiver waits and starts it
 * once a connection appears. A reply with status 1000 goes through processPollResponse, which
 * updates the stored match users, raises notifications, sends broadcasts and may open a prompt
 * screen. The next poll is then posted on the handler five seconds later. The handler, the
 * receiver registration flag and the destroyed flag are shared by these paths, and onDestroy
 * cancels pending polls and unregisters the receiver.
 */
package com.norvarix.thoddy.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.activity.CheckInActivity;
import com.norvarix.thoddy.activity.MatchActivity;
import com.norvarix.thoddy.activity.PromptMatchActivity;
import com.norvarix.thoddy.models.Broadcasts;
import com.norvarix.thoddy.quickblox.ChatService;
import com.norvarix.thoddy.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Execute_Poll_ForMatchUser_Service extends Service {
    String TAG = "ExecutePollForMatchUser";
    /**
     * Created while the service object is built, so it is bound to the main thread's looper, and
     * every poll it posts is started from the main thread.
     */
    Handler handler = new Handler();
    /**
     * Holds the most recently scheduled follow-up poll. Each successful reply replaces it with a
     * new instance, and onDestroy removes whichever instance is current.
     */
    Runnable runnable;
    /** Polls again after a failed request or a reply that is not JSON. */
    Runnable retry = new Runnable() {
        public void run() {
            executePollMatchUserRequests();
        }
    };
    /** Set by onDestroy, so a reply that arrives later schedules nothing. */
    boolean destroyed;
    /**
     * Set in onCreate to the service itself; the notification code in processPollResponse depends
     * on it, so onCreate must run before any reply is handled.
     */
    Context context;

    /**
     * Static, so it is shared by every instance of this class. Each poll sends its value as
     * "checked", and processPollResponse reads the "checkout" field only while it is true.
     */
    public static Boolean isCheckedIn = false;
    /**
     * Sent as "match" in every poll. While it is true, processPollResponse also reads the optional
     * "match" object from the reply.
     */
    public static Boolean isMatched = false;
    /**
     * Action of the broadcast sent when the "match" block finds a user that is not yet stored.
     */
    public static String BROADCAST_MATCH_FOUND = "MatchedUserFound";
    /**
     * Each match broadcast gets a new intent, so no extras of an earlier match stay on it.
     */
    Intent intentMatchFound = new Intent(BROADCAST_MATCH_FOUND);
    /**
     * User ids already announced during this service instance's life. The match and offmatch
     * blocks check it to avoid prompting twice for the same user, and it lives only in memory, so
     * a new service instance starts empty.
     */
    List<Integer> match_prompted=new ArrayList<Integer>();
    /**
     * isFirst is true until the first poll reply has been processed and suppresses notifications
     * and change broadcasts for that reply; networkreceiver_bool records whether networkreceiver
     * is currently registered.
     */
    boolean isFirst,networkreceiver_bool;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it; it runs again only when started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read before the first poll so the first reply is handled quietly; processPollResponse
        // clears it afterwards in both the field and the preference.
        isFirst = AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_user_first_logged_in", false);
        try{
            // Assigned before any poll so that the reply handler has a context for notifications.
            context = this;
            // With a network the first poll is sent at once; without one the receiver below waits
            // for a connection and starts polling itself.
            if (AppUtils.isNetworkAvailable(this)) {
                executePollMatchUserRequests();
            } else {
                try {
                    registerReceiver(networkreceiver, new IntentFilter(
                            ConnectivityManager.CONNECTIVITY_ACTION));
                    // Set only after registration succeeds, so onDestroy never unregisters a
                    // receiver that failed to register.
                    networkreceiver_bool=true;
                } catch (Exception e) {
                    if(AppController_Thoddy.DEBUG)
                        e.printStackTrace();
                }
            }
        }catch (Exception e){
            // Any other failure while starting up stops the service instead of leaving it idle
            // with no poll scheduled.
            stopSelf();
            if(AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }



    /**
     * Sends one poll request on an AsyncTask background thread and handles the reply on the main
     * thread. The next poll is scheduled only from the reply handler, so one call starts at most
     * one follow-up. It is called from onCreate, from runnable and retry, and from
     * networkreceiver.
     */
    private void executePollMatchUserRequests() {

        try{
            AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // If the request throws, null is returned and onPostExecute polls again; an
                    // empty reply (the session was refused) logs the user out.
                    String resultData = "";
                    try{
                        // Request body has the form
                        // {"location":{"latitude":..,"longitude":..},"checked":true,"match":false,"lastcon":"12"},
                        // where lastcon is the stored match-user count sent as text.
                        JSONObject jsonObject = new JSONObject();
                        JSONObject jsonObjectLocation = new JSONObject();
                            jsonObjectLocation.put("latitude",AppController_Thoddy.latitude);
                            jsonObjectLocation.put("longitude",AppController_Thoddy.longitude);
                            // accumulate acts like put here, because every key is added once to a
                            // fresh object.
                            jsonObject.accumulate("location",jsonObjectLocation);
                            jsonObject.accumulate("checked",isCheckedIn);
                            jsonObject.accumulate("match",isMatched);
                            jsonObject.accumulate("lastcon",""+AppController_Thoddy.getDBHelper().getTotalMatchUserCount());

                        // Blocking network call, so it must stay in doInBackground. The URL is the
                        // Api_Url string resource followed by "poll".
                        resultData = AppUtils.callWebServicePostWithToken(
                                jsonObject.toString(),
                                getResources().getString(R.string.Api_Url)
                                        + "poll",
                                TAG);
                    }catch (Exception ex){
                        if(AppController_Thoddy.DEBUG)
                            ex.printStackTrace();
                        return null;
                    }
                    return resultData;
                }

                @Override
                protected void onPostExecute(String resultData) {
                    // The reply can arrive after onDestroy; returning here keeps a stopped service
                    // from scheduling further polls.
                    if (destroyed)
                        return;
                    try {
                        // A failed request (null) polls again after the usual delay; an empty
                        // reply logs the user out.
                        if (resultData == null) {
                            handler.postDelayed(retry, 5000);
                        } else if (!resultData.equals("")) {
                            // A body that is not valid JSON throws here and is caught below, which
                            // schedules a retry instead of logging out.
                            JSONObject obj = new JSONObject(resultData);
                            // Only a "status" equal to "1000" counts as success and leads to
                            // processing and the next scheduled poll.
                            if (obj.has("status")
                                    && "1000".equalsIgnoreCase(obj
                                    .getString("status")))
                            {
                                if(AppUtils.showLogs)Log.v(TAG, "executePollMatchUserRequests executed...Successfully...");
                                // processPollResponse catches its own exceptions, so a malformed
                                // part of the reply does not keep the next poll from being
                                // scheduled below.
                                processPollResponse(obj);
                                // Checks the network when it runs, not now: with a connection it
                                // polls again, without one it registers the receiver, which
                                // resumes polling on reconnect.
                                runnable = new Runnable() {
                                    public void run() {
                                        if (AppUtils.isNetworkAvailable(Execute_Poll_ForMatchUser_Service.this)) {
                                            executePollMatchUserRequests();
                                        } else {
                                            try {
                                                registerReceiver(networkreceiver,
                                                        new IntentFilter(
                                                                ConnectivityManager.CONNECTIVITY_ACTION));
                                                networkreceiver_bool=true;
                                            } catch (Exception e) {
                                                if(AppController_Thoddy.DEBUG)
                                                    e.printStackTrace();
                                            }
                                        }
                                    }
                                };
                                if(AppUtils.showLogs) Log.v(TAG, "USER_POLL_DELAY  " + Long.parseLong(AppController_Thoddy.getSpUserInfoThoddy()
                                        .getString("USER_POLL_DELAY", "4000")));
                                // The next poll starts 5000 ms after this reply is handled, so the
                                // time between requests is five seconds plus the request time.
                                handler.postDelayed(runnable, 5000);

                            } else{
                                {
                                    if(AppUtils.showLogs) Log.v(TAG, "executePollMatchUserRequests response get Failed!!");
                                }
                            }
                        }else{
                            // An empty body is read as a refused session and logs the user out; no
                            // further poll is scheduled.
                            AppUtils.logout(Execute_Poll_ForMatchUser_Service.this);
                        }
                    } catch (Exception e){
                        // A reply that is not valid JSON lands here instead of logging out, and
                        // polls again after the usual delay.
                        handler.postDelayed(retry, 5000);
                        if(AppController_Thoddy.DEBUG)
                            e.printStackTrace();
                    }
                }
            };
            // The parameters are ignored by doInBackground; the task only needs to be started.
            async.execute(null, null, null);
        }catch (Exception e){
            if(AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }


    /**
     * Applies one successful poll reply. "unmatched" and "accepted" must be arrays, and every
     * entry of "accepted" must carry all the fields read below; if any of these is missing, the
     * exception skips the remaining steps. "match" and "offmatch" are optional. addedNew counts
     * database changes, and the finally block clears isFirst whatever happens.
     */
    private void processPollResponse(JSONObject jsnData)
    {
        try{
            int addedNew = 0;

            // While checked in, "checkout" is required: getBoolean throws when it is missing,
            // which skips every later step of this method.
            if(isCheckedIn)
                if(jsnData.getBoolean("checkout"))
                {
                    // Sends a broadcast with action "checkout" and no extras.
                    Intent checkout = new Intent("checkout");
                    sendBroadcast(checkout);
                }

            // Removes each listed user whose id is stored. For example, unmatched
            // [{"id":5},{"id":9}] with only 5 stored removes one row and makes addedNew 1.
            JSONArray jsonArrayunmatched=jsnData.getJSONArray("unmatched");
            for (int i=0;i<jsonArrayunmatched.length();i++){
                if(AppController_Thoddy.getDBHelper().isMatchUserIdExists(jsonArrayunmatched.getJSONObject(i).get("id").toString())) {
                    AppController_Thoddy.getDBHelper().removeUnMatchedUserInfoRequest(jsonArrayunmatched.getJSONObject(i).get("id").toString());
                    addedNew++;
                }}

            String id ;
            String user_name ;
            String user_gender ;
            String user_birthday ;
            String user_description;
            String user_quickblox ;
            String user_thought ;
            String user_id ;
            String user_age ;
            String user_image ;
            String location ;
            boolean isGroupChat;
            int moderator;
            int matchedUserQId ;

            // Entries whose id is already stored are skipped, so a user returned by several polls
            // is saved and announced once.
            JSONArray jsonArrayAccepted=jsnData.getJSONArray("accepted");
            for (int i=0;i<jsonArrayAccepted.length();i++){
                if(!AppController_Thoddy.getDBHelper().isMatchUserIdExists(jsonArrayAccepted.getJSONObject(i).get("id").toString())) {
                    // The "chat" value becomes the row id. Concatenating with "" turns a JSON null
                    // into the text "null", while get throws if the key is absent.
                    id = ""+jsonArrayAccepted.getJSONObject(i).get("chat");
                    user_name = ""+jsonArrayAccepted.getJSONObject(i).get("name");
                    user_gender = ""+jsonArrayAccepted.getJSONObject(i).get("gender");
                    user_birthday = ""+jsonArrayAccepted.getJSONObject(i).get("birthday");
                    user_description = ""+jsonArrayAccepted.getJSONObject(i).get("description");
                    user_quickblox = ""+jsonArrayAccepted.getJSONObject(i).get("quickblox");
                    user_thought = ""+jsonArrayAccepted.getJSONObject(i).get("thought");
                    user_id = ""+jsonArrayAccepted.getJSONObject(i).get("id");
                    location = ""+jsonArrayAccepted.getJSONObject(i).get("location");

                    // Only an integer 1 in "isGroup" marks a group chat; "quid" must parse as an
                    // int or the exception ends this method.
                    isGroupChat = jsonArrayAccepted.getJSONObject(i).getInt("isGroup")==1;
                    matchedUserQId = Integer.parseInt(""+jsonArrayAccepted.getJSONObject(i).get("quid"));
                    moderator = jsonArrayAccepted.getJSONObject(i).getInt("moderator");
                    user_image = jsonArrayAccepted.getJSONObject(i).getString("image");
                    user_age="";

                    // Rows saved during the first poll get read = 0, and later rows get read = 1.
                    int read = 1;
                    if (isFirst)
                        read = 0;

                    // A positive result counts as a change and asks ChatService for the dialog of
                    // this user, keyed by user_quickblox and the parsed quid.
                    if(AppController_Thoddy.getDBHelper().saveMatchUserInfoRequest(id, user_id, user_name, user_gender, user_birthday, user_description,
                            user_thought , user_quickblox, user_image, user_age,
                            AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", ""),
                            read, System.currentTimeMillis(), matchedUserQId, location, isGroupChat, moderator) > 0){
                        addedNew++;
                        ChatService.getInstance(null).getDialog(user_quickblox, matchedUserQId, isGroupChat);
                    }

                    // Notifies only after the first poll. The "friends" preference is stored as
                    // text and is on while unset, as the settings screen shows it.
                    if (!isFirst) {

                        // Opens CheckInActivity with the "TAB_MESSAGE" extra. NO_HISTORY keeps
                        // that activity out of the back stack once the user leaves it.
                        Intent intent = new Intent(context, CheckInActivity.class);
                        intent.putExtra("TAB_MESSAGE", "TAB_MESSAGE");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        if(Boolean.parseBoolean(AppController_Thoddy.getSpMatchPrefGMOOH().getString("friends","true"))) {
                            // random request code for the pending intent
                            Random randomGenerator = new Random();
                            // Request code from 0 to 99. With FLAG_UPDATE_CURRENT, two
                            // notifications that draw the same code share one PendingIntent, and
                            // the later intent's extras replace the earlier ones.
                            int randomInt = randomGenerator.nextInt(100);

                            PendingIntent contentIntent = PendingIntent.getActivity(
                                    context, randomInt, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            // build notification
                            NotificationCompat.Builder b = new NotificationCompat.Builder(context);
                            // The second setDefaults replaces DEFAULT_ALL with sound and lights;
                            // the lines after build add vibration, so the result is sound, lights
                            // and vibration.
                            b.setAutoCancel(true)
                                    .setDefaults(Notification.DEFAULT_ALL)
                                    .setWhen(System.currentTimeMillis())
                                    .setSmallIcon(R.drawable.ic_app_icon_n)
                                    .setTicker("" + user_name)
                                    .setContentTitle("Connected")
                                    .setContentText("You are now connected with " + user_name)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText("You are now connected with " + user_name))
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                                    .setContentIntent(contentIntent)
                                    .setContentInfo("\n " + context.getResources().getString(R.string.app_name));

                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            Notification notification = b.build();
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;    //If you want to hide the notification after it is selected
                            notification.defaults |= Notification.DEFAULT_LIGHTS;   // If you want the LED to flash
                            notification.defaults |= Notification.DEFAULT_VIBRATE;  //If you want the notification to vibrate
                            notification.defaults |= Notification.DEFAULT_SOUND;    //If you want the notification sound

                            // Id 0 is used for every notification this service posts, so a new one
                            // replaces the one currently shown, including match notifications.
                            notificationManager.notify(0, notification);
                        }

                    }
                }
            }
            // Reacts to changes only after the first poll. For example, one removed and one saved
            // user make addedNew 2, which clears the cached message list and sends both broadcasts
            // once.
            if(!isFirst && addedNew > 0){
                try {
                    AppController_Thoddy.messageList.clear();
                    sendBroadcast(new Intent(Broadcasts.FRIEND_LIST_CHANGE));
                    sendBroadcast(new Intent("newMessageReceived"));
                    // Reloading the dialogs runs on a new thread because this method is called
                    // from onPostExecute on the main thread.
                    new Thread() {
                        public void run() {
                            Log.e(TAG, "inside run ");
                            ChatService.getInstance(null).getDialogs();
                        }
                    }.start();
                }catch (Exception e){
                    if(AppController_Thoddy.DEBUG)
                        e.printStackTrace();
                }
            }
			
			// Shared by the "match" and "offmatch" blocks, which run one after the other.
			JSONObject obj;

            // optJSONObject returns null when "match" is absent or is not an object, so a reply
            // without it skips this block.
            if(isMatched)
                try{
                    try {
                        if(jsnData.optJSONObject("match") != null) {
                            obj = jsnData.getJSONObject("match");
                            if (obj != null) {
                                // Only users not yet stored as match users are announced, and the
                                // comparison uses the "userid" field.
                                if (!AppController_Thoddy.getDBHelper().isMatchUserIdExists(obj.getString("userid"))) {
                                    if (AppUtils.showLogs)
                                        Log.v(TAG, "savePollMatchUserInfoToDB isMatchUserIdExists is false");

                                    id = obj.getString("id");
                                    user_id = obj.getString("userid");
                                    user_age = obj.getString("age");
                                    user_name = obj.getString("name");
                                    user_gender = obj.getString("gender");
                                    user_description = obj.getString("description");
                                    String user_interest = obj.getString("interest");
                                    String user_location = obj.getString("location");

                                    // A user already announced throws here; the inner catch
                                    // swallows it, so there is no second notification or
                                    // broadcast.
                                    if(match_prompted.contains(Integer.valueOf(user_id))){
                                        throw new Exception("showed");
                                    }

                                    // The "newMatches" preference is stored as text and counts as
                                    // on while unset.
                                    if(Boolean.parseBoolean(AppController_Thoddy.getSpMatchPrefGMOOH().getString("newMatches","true"))) {
                                        Intent intent = new Intent(context, MatchActivity.class);
                                        // random request code for the pending intent
                                        Random randomGenerator = new Random();
                                        int randomInt = randomGenerator.nextInt(100);

                                        PendingIntent contentIntent = PendingIntent.getActivity(
                                                context, randomInt, intent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);

                                        // build notification
                                        NotificationCompat.Builder b = new NotificationCompat.Builder(context);
                                        b.setAutoCancel(true)
                                                .setDefaults(Notification.DEFAULT_ALL)
                                                .setWhen(System.currentTimeMillis())
                                                .setSmallIcon(R.drawable.ic_app_icon_n)
                                                .setTicker("" + user_name)
                                                .setContentTitle("New Match")
                                                .setContentText("You've a match! " + user_name.trim().split(" ")[0] + " shares similar interest with you.")
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText("You've a match! " + user_name.trim().split(" ")[0] + " shares similar interest with you."))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                                                .setContentIntent(contentIntent)
                                                .setContentInfo("\n " + context.getResources().getString(R.string.app_name));

                                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                                        Notification notification = b.build();
                                        notification.flags |= Notification.FLAG_AUTO_CANCEL;    //If you want to hide the notification after it is selected
                                        notification.defaults |= Notification.DEFAULT_LIGHTS;   // If you want the LED to flash
                                        notification.defaults |= Notification.DEFAULT_VIBRATE;  //If you want the notification to vibrate
                                        notification.defaults |= Notification.DEFAULT_SOUND;    //If you want the notification sound

                                        notificationManager.notify(0, notification);
                                    }

                                    intentMatchFound = new Intent(BROADCAST_MATCH_FOUND);
                                    // An id that is empty or the text "null" sends the broadcast
                                    // without extras. With a valid id, a valid name and age add
                                    // name, age and description, a valid name alone adds only the
                                    // name, and an invalid name adds an empty name.
                                    if (id != null && !id.equals("") && !id.equalsIgnoreCase("null")) {
                                        intentMatchFound.putExtra("matched_user_id", id);
                                        intentMatchFound.putExtra("matched_user_user_id", user_id);
                                        intentMatchFound.putExtra("user_interest", user_interest);
                                        intentMatchFound.putExtra("user_location", user_location);
                                        if (user_name != null && !user_name.equals("") && !user_name.equalsIgnoreCase("null")) {
                                            if (user_age != null && !user_age.equals("") && !user_age.equalsIgnoreCase("null")) {
                                                intentMatchFound.putExtra("matched_userName_Age", user_name);
                                                intentMatchFound.putExtra("matched_user_Age", user_age);
                                                intentMatchFound.putExtra("matched_user_Description", user_description);
                                            } else {
                                                intentMatchFound.putExtra("matched_userName_Age", user_name);
                                            }

                                        } else {
                                            intentMatchFound.putExtra("matched_userName_Age", "");
                                        }
                                    }
                                    // Recorded before broadcasting, so a later poll that repeats
                                    // this userid stops at the check above.
                                    match_prompted.add(Integer.valueOf(user_id));
                                    sendBroadcast(intentMatchFound);
                                    if (AppUtils.showLogs)
                                        Log.v(TAG, "savePollMatchUserInfoToDB called after complete");
                                }else{
                                    if (AppUtils.showLogs)
                                        Log.v(TAG, "User Id Exists---- "+obj.getString("userid"));
                                }
                            }
                        }
                    }catch (Exception e){
                        if(AppController_Thoddy.DEBUG)
                            e.printStackTrace();
                    }
                }catch (Exception e){if(AppController_Thoddy.DEBUG) e.printStackTrace();}
            // Runs whether or not isMatched is set; apart from the extra checks, it follows the
            // same steps as the "match" block.
            try{
                if(jsnData.optJSONObject("offmatch") != null) {
                    obj = jsnData.getJSONObject("offmatch");
                    if (obj != null) {
                        if (!AppController_Thoddy.getDBHelper().isMatchUserIdExists(obj.getString("userid"))) {
                            if (AppUtils.showLogs)
                                Log.v(TAG, "savePollMatchUserInfoToDB isMatchUserIdExists is false");

                            id = obj.getString("id");
                            user_id = obj.getString("userid");
                            user_age = obj.getString("age");
                            user_name = obj.getString("name");
                            user_gender = obj.getString("gender");
                            user_description = obj.getString("description");

                            // Throwing skips the notification and the prompt; the catch at the end
                            // of this block swallows it.
                            if(match_prompted.contains(Integer.valueOf(user_id))){
                                throw new Exception("showed");
                            }

                            if(Boolean.parseBoolean(AppController_Thoddy.getSpMatchPrefGMOOH().getString("newMatches","true"))) {
                                Intent intent = new Intent(context, MatchActivity.class);
                                // random request code for the pending intent
                                Random randomGenerator = new Random();
                                int randomInt = randomGenerator.nextInt(100);

                                PendingIntent contentIntent = PendingIntent.getActivity(
                                        context, randomInt, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                                // build notification
                                NotificationCompat.Builder b = new NotificationCompat.Builder(context);
                                b.setAutoCancel(true)
                                        .setDefaults(Notification.DEFAULT_ALL)
                                        .setWhen(System.currentTimeMillis())
                                        .setSmallIcon(R.drawable.ic_app_icon_n)
                                        .setTicker("" + user_name)
                                        .setContentTitle("New Match")
                                        .setContentText("You've a match! " + user_name.trim().split(" ")[0] + " shares similar interest with you.")
                                        .setStyle(new NotificationCompat.BigTextStyle().bigText("You've a match! " + user_name.trim().split(" ")[0] + " shares similar interest with you."))
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                                        .setContentIntent(contentIntent)
                                        .setContentInfo("\n " + context.getResources().getString(R.string.app_name));

                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                                Notification notification = b.build();
                                notification.flags |= Notification.FLAG_AUTO_CANCEL;    //If you want to hide the notification after it is selected
                                notification.defaults |= Notification.DEFAULT_LIGHTS;   // If you want the LED to flash
                                notification.defaults |= Notification.DEFAULT_VIBRATE;  //If you want the notification to vibrate
                                notification.defaults |= Notification.DEFAULT_SOUND;    //If you want the notification sound

                                notificationManager.notify(0, notification);
                            }

                            // PromptMatchActivity starts only when id, name and age are all
                            // present and not the text "null". NEW_TASK is needed because it is
                            // started from a service context and not from an activity.
                            if (id != null && !id.equals("") && !id.equalsIgnoreCase("null")) {
                                Intent intent = new Intent(getApplicationContext(), PromptMatchActivity.class);
                                intent.putExtra("matched_user_id", "" + id);
                                intent.putExtra("matched_user_user_id", "" + user_id);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (user_name != null && !user_name.equals("") && !user_name.equalsIgnoreCase("null")) {
                                    if (user_age != null && !user_age.equals("") && !user_age.equalsIgnoreCase("null")) {
                                        intent.putExtra("matched_user", user_name);
                                        intent.putExtra("matched_user_Age", user_age);
                                        intent.putExtra("matched_user_Description", user_description);
                                        // Only a started prompt records the user here. An entry
                                        // without a name or age is not recorded, so the
                                        // notification above is posted again on the next poll that
                                        // contains it.
                                        match_prompted.add(Integer.valueOf(user_id));
                                        getApplicationContext().startActivity(intent);
                                    }

                                }
                            }

                            if (AppUtils.showLogs)
                                Log.v(TAG, "savePollMatchUserInfoToDB called after complete");
                        }else{
                            if (AppUtils.showLogs)
                                Log.v(TAG, "User Id Exists---- "+obj.getString("userid"));
                        }
                    }
                }
            }catch (Exception e){
                if(AppController_Thoddy.DEBUG)
                    e.printStackTrace();
            }
        }
        catch (Exception e){
            if(AppController_Thoddy.DEBUG)e.printStackTrace();
        }finally {
            // Runs on every path, so only the first processed reply is treated as the first poll.
            // commit writes the preference synchronously before returning.
            isFirst = false;
            AppController_Thoddy.getSpIsLoginThoddy().edit().putBoolean("is_user_first_logged_in", false).commit();
        }
    }
    /**
     * Waits for connectivity changes while polling is paused. It accepts only an active Wi-Fi or
     * mobile network that AppUtils also reports as available.
     */
    private BroadcastReceiver networkreceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            try {
                String intentAction = intent.getAction();
                if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager conMan = (ConnectivityManager) Execute_Poll_ForMatchUser_Service.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = conMan.getActiveNetworkInfo();
                    if (netInfo != null
                            && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo
                            .getType() == ConnectivityManager.TYPE_MOBILE)
                            && AppUtils.isNetworkAvailable(Execute_Poll_ForMatchUser_Service.this)) {
                        // One poll chain: the receiver waits again only when the next poll finds
                        // no network.
                        unregisterReceiver(this);
                        // Cleared right after unregistering, so onDestroy does not try to
                        // unregister a receiver that is no longer registered.
                        networkreceiver_bool = false;
                        executePollMatchUserRequests();
                    }
                }
            } catch (Exception e) {
                if(AppController_Thoddy.DEBUG)
                    e.printStackTrace();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before cleanup so that a reply still in flight ends at the check in onPostExecute
        // and schedules nothing.
        destroyed = true;
        try
        {
            if(AppUtils.showLogs) Log.v(TAG, "onDestroy Unregistered broacast receiver is called");
            // Unregisters only when the flag shows the receiver is registered, because
            // unregistering a receiver that is not registered throws.
            if(networkreceiver_bool)
            {
                unregisterReceiver(networkreceiver);
                networkreceiver_bool=false;
            }
            if(handler != null) {
                // Both kinds of pending poll are removed: the normal follow-up poll and the retry
                // after a failed request or an unreadable reply.
                handler.removeCallbacks(runnable);
                handler.removeCallbacks(retry);
            }
            stopSelf();
        }
        catch (Exception e){
            if(AppController_Thoddy.DEBUG)
                e.printStackTrace();
            stopSelf();}
    }

}
