/*
 * Waits for a head-to-head opponent by polling the server from a background HandlerThread. It
 * posts a notification when a player is found, when the wait expires, or after two failed polls.
 * Each poll runs on the worker thread and posts its outcome to the main thread through uiHandler.
 * There, the next step either calls listenForNotifications again, which keeps one request at a
 * time in flight, or sends a notification. sendNotification stops the service, and onDestroy then
 * quits the worker and tells the server to stop. startMsec marks the start of the wait and is
 * shared by start commands and the worker.
 */
package com.ixnetro.cassino;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.ixnetro.cassino.web.SendRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HthNotificationService extends Service {

    /**
     * These notification ids are also used by the job service. Notifying with an id that is
     * already shown replaces that notification, so the expiry and error notices share id 2.
     */
    public static int NOTIFICATION_WAITING_ID = 1;
    public static int NOTIFICATION_TIMEOUT_ID = 2;

    private String rootUrl;
    private int errors = 0;
    private long timeoutSec = 0;
    private long startMsec = 0;
    private boolean isCancelled = false;
    /**
     * Created with the service instance on the main thread, so runnables posted to it run there.
     */
    private Handler uiHandler = new Handler();
    /**
     * Built in onCreate but started only by the first onStartCommand. Its handler exists only
     * after prepareHandler has run.
     */
    private MyWorkerThread workerThread;

    public HthNotificationService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logg.i("cassino", "HthNotificationService::onCreate");
        // Read once here and reused by every poll and by the stop request.
        rootUrl = this.getResources().getString(R.string.rootUrl);

        workerThread = new MyWorkerThread("HthNotificationService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {

        long start = System.currentTimeMillis();
        // already listening: only restart the timeout
        if (startMsec > 0) {
            startMsec = start;
            return START_STICKY;
        }
        startMsec = start;

        errors = 0;

        // The order matters: prepareHandler must follow start, because getLooper waits for the
        // started thread's looper, and a postTask before it would find no handler.
        workerThread.start();
        workerThread.prepareHandler();
        listenForNotifications();

        return START_STICKY;

    }

    /**
     * Runs on the main thread. It stops the service when a match is already in progress; otherwise
     * it queues one poll on the worker thread.
     */
    private void listenForNotifications() {
        Logg.i("cassino", "listenForNotifications");
        if (AppState.getState().getHthMatch() != null) {
            Logg.e("cassino", "HthNotificationService::Stop listening, already playing");
            stopSelf();
            return;
        }
        workerThread.postTask(new Runnable() {
            public void run() {
                Logg.i("cassino", "HthNotificationService: call doRequest");
                // Blocks on the worker thread and returns null on failure.
                String json = doRequest();

                try {
                    // A null reply makes this constructor throw, and the Throwable catch below
                    // counts that as an error.
                    JSONObject jObj = new JSONObject(json);

                    if (jObj.getInt("n") == 0) {
                        int timeoutSec = jObj.getInt("timeout_sec");
                        long elapsedMsec = System.currentTimeMillis() - startMsec;
                        // A later start command can move startMsec forward, which lengthens the
                        // wait. Example: a timeout_sec of 300 with 310000 ms elapsed exceeds
                        // 300000 ms and sends the expiry notice.
                        if (elapsedMsec > (timeoutSec * 1000)) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendNotification("Cassino 'Notify Me' expired", "Go to Play Others and click Notify Me again", NOTIFICATION_TIMEOUT_ID, getResources().getString(R.string.hth_notification_expire));
                                }
                            });
                        } else {
                            // Polling continues by calling listenForNotifications on the main
                            // thread, which checks again for a match in progress before the next
                            // request.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    listenForNotifications();

                                }
                            });
                        }
                    } else {
                        // A final copy so that the anonymous runnable can read the reply.
                        final JSONObject _jObj = jObj;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                boolean isFriendsOnly = false;
                                try {
                                    if (_jObj.has("friends_only")) {
                                        isFriendsOnly = _jObj.getString("friends_only").equals("1");
                                    }
                                } catch (JSONException e) {

                                }
                                Logg.i("cassino", "HthNotificationService::notify");

                                // The chosen string becomes the action of the intent that the
                                // notification opens.
                                String choiceText = isFriendsOnly ? getResources().getString(R.string.hth_notification_action_friends) : getResources().getString(R.string.hth_notification_action);

                                sendNotification("Cassino Player Waiting To Play", "Go to Play Others and click Play Now", NOTIFICATION_WAITING_ID, choiceText);
                            }
                        });
                    }
                } catch (Throwable t) {
                    Logg.e("cassino", "HthNotificationService::error: " + t.getMessage());
                    // errors is reset only on the first start command, so the error notification
                    // appears from the second failure onward in one session. A first failure polls
                    // again.
                    errors++;
                    if (errors > 1) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendNotification("Error waiting for notification", "Go To Play Others and try again", NOTIFICATION_TIMEOUT_ID, getResources().getString(R.string.hth_notification_expire));
                            }
                        });
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listenForNotifications();
                            }
                        });
                    }
                }
            }

        });
    }

    /**
     * Returns the raw reply of hth_check_notification.php for the account and app version, or null
     * on any exception. Parsing is left to the caller.
     */
    private String doRequest() {
        String json = null;
        try {
            SendRequest sendReq = new SendRequest(90000);

            Map<String, String> params = new HashMap<String, String>();
            params.put("account", MainActivity.acct);
            params.put("app_version", String.valueOf(AppState.APP_VERSION));
            json = sendReq.sendRequest(rootUrl + "/hth_check_notification.php", params);
            Logg.i("cassino", "HthNotificationService json=" + json);
        } catch (Exception e) {
            return null;
        }
        return json;
    }
    @Override
    public void onDestroy() {
        Logg.i("cassino", "HthNotificationService::OnDestroy");
        // quit stops the worker looper, and poll tasks still waiting in its queue are dropped.
        workerThread.quit();
        // The server is told to stop on every destroy, whatever ended the wait.
        stopNotification();

        super.onDestroy();
    }

    /**
     * Runs the stop request on a new thread, since onDestroy is called on the main thread, where
     * network calls are not allowed. Failures are only logged.
     */
    private void stopNotification() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("account", MainActivity.acct);
                try {
                    SendRequest sendReq = new SendRequest(30000);
                    sendReq.sendRequest(rootUrl + "/hth_stop_notification.php", params);
                } catch (Exception e) {
                    Logg.e("cassino", "HthNotificationService: Error stopping service: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Notifies only when no match is in progress. In every case, including failure, stopSelf then
     * ends the service.
     */
    private void sendNotification(String title, String message, int notificationId, String action) {
        try {
            if (AppState.getState().getHthMatch() == null) {
                Intent intent = new Intent(this, Head2HeadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setAction(action);
                // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so
                // the new action string takes effect.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder;

                // Android O and later require a channel. Creating "default" again on each call
                // does not add a second channel.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel =
                            new NotificationChannel("default", "hth_player_available", NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    mBuilder = new NotificationCompat.Builder(this, "default")
                            .setContentTitle(title)
                            .setContentText(message)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.zcoin_96_transparent);
                } else {
                    mBuilder = new NotificationCompat.Builder(this)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.zcoin_96_transparent);
                }

                Notification n = mBuilder.build();
                n.defaults |= Notification.DEFAULT_SOUND;
                n.defaults |= Notification.DEFAULT_VIBRATE;

                mNotificationManager.notify(notificationId, n /* Notification */);
            } else {
                Logg.e("cassino", "HthNotificationService::No notification allowed while already playing");
            }
        } catch (Exception e) {
            Logg.e("cassino", "HthNotificationService error sending notification: "+e.getMessage());
        } finally {
            // Every poll result ends here, so stopping leads to onDestroy and the server stop
            // request.
            stopSelf();
        }
    }

    /**
     * A HandlerThread whose handler is created on demand, so the calls must come in this order:
     * start(), then prepareHandler(), then postTask().
     */
    private class MyWorkerThread extends HandlerThread {

        private Handler mWorkerHandler;

        public MyWorkerThread(String name) {
            super(name);
        }

        public void postTask(Runnable task){
            mWorkerHandler.post(task);
        }

        /**
         * getLooper blocks until the thread's looper is ready, and it returns null if the thread
         * was never started.
         */
        public void prepareHandler(){
            mWorkerHandler = new Handler(getLooper());
        }
    }
}
