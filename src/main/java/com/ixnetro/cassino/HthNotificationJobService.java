/*
 * Polls the server through JobScheduler for a head-to-head opponent and posts a notification when
 * a player is found, when the wait expires, or after repeated failures. A start command schedules
 * a job unless a job is already working. Each job runs one request on a background thread and
 * hands the parsed reply to the main thread through a handler. The main-thread step finishes the
 * job and schedules a fresh one while isWorking stays true. isChecking and isWorking are shared
 * between these steps, and sendNotification ends the cycle by finishing the job and stopping the
 * service.
 */
package com.ixnetro.cassino;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.ixnetro.cassino.web.SendRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HthNotificationJobService extends JobService {

    /**
     * Start of the wait in epoch milliseconds. When no player is found, the time since it is
     * compared with the server's timeout_sec.
     */
    public static long startMsec = 0;
    /**
     * Pre-incremented for every scheduled job, so each JobInfo gets a new id (1, 2, 3, ...)
     * instead of replacing a pending job that has the same id.
     */
    private static int jobId = 0;

    /**
     * Created in onStartJob on the main thread, so runnables posted to it from the request thread
     * run on the main thread.
     */
    private Handler handler;
    /**
     * True while a request thread is outstanding. A job that starts meanwhile returns without
     * making a second request.
     */
    private boolean isChecking = false;
    /**
     * True from the first onStartJob until a notification ends the wait. While it is set, a start
     * command schedules nothing and each finished job schedules the next one.
     */
    private boolean isWorking = false;
    /**
     * Counts failures over the life of this service instance. A successful reply does not reset
     * it.
     */
    private int errors = 0;

    public HthNotificationJobService() {
        Logg.e("cassino", "HthNotificationJobService::constructor");
    }

    @Override
    public void onCreate() {
        Logg.e("cassino", "HthNotificationJobService::onCreate");
    }

    @Override
    public void onDestroy() {
        Logg.e("cassino", "HthNotificationJobService::onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        Logg.e("cassino", "HthNotificationJobService::onStartCommand, isChecking:" + isChecking + ", isWorking:" + isWorking);

        if (isWorking) {
            Logg.e("cassino", "HthNotificationJobService: job already working");
        } else {
            scheduleJob();
        }

        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again.
        return START_STICKY;
    }

    private void scheduleJob() {
        ComponentName serviceName = new ComponentName(this, HthNotificationJobService.class);
        // Linear backoff from 1000 ms applies only when a job asks to be rescheduled.
        // NETWORK_TYPE_ANY holds the job until some network is connected.
        JobInfo jobInfo = new JobInfo.Builder(++jobId, serviceName)
                .setBackoffCriteria(1000, JobInfo.BACKOFF_POLICY_LINEAR)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.schedule(jobInfo);
    }

    @Override
    public boolean onStartJob(final JobParameters job) {
        Logg.e("cassino", "HthNotificationJobService::onStartJob: " + System.currentTimeMillis());
        this.handler = new Handler();
        isWorking = true;

        // No second request thread is started while one is still outstanding; the job is reported
        // as continuing.
        if (isChecking) {
            Logg.e("cassino", "HthNotificationJobService: already checking server");
            return true;
        }

        // Spawn thread to execute long-running tasks
        Logg.e("cassino", "HthNotificationJobService: execute bg web request");

        // The request blocks, so it runs on its own thread, because onStartJob is called on the
        // main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {   //execute bg web request

                try {
                    // doRequest returns null on any failure. json.getInt then throws inside the
                    // posted runnable, and the catch there counts the error.
                    final JSONObject json = doRequest(getResources().getString(R.string.rootUrl));

                    // Execute task on main thread
                    handler.post(new Runnable() {

                        @Override
                        public void run() { //execute ui process

                            try {

                                // An n of 0 means no player yet. Either the wait has expired, or
                                // isWorking stays true and the finally block schedules the next
                                // poll.
                                if (json.getInt("n") == 0) {
                                    isChecking = false;

                                    int timeoutSec = json.getInt("timeout_sec");
                                    long elapsedMsec = System.currentTimeMillis() - startMsec;
                                    Logg.e("cassino", "Check Notify timeout: " + elapsedMsec);
                                    // Example: a timeout_sec of 600 gives a limit of 600000 ms. An
                                    // elapsed time of 650000 ms sends the expiry notice, while
                                    // 500000 ms polls again.
                                    if (elapsedMsec > (timeoutSec * 1000)) {
                                        sendNotification("Cassino 'Notify Me' expired", "Go to Play Others and click Notify Me again", HthNotificationService.NOTIFICATION_TIMEOUT_ID, HthNotificationJobService.this.getResources().getString(R.string.hth_notification_expire), job);
                                        isWorking = false;
                                    }
                                } else {  //found a player!
                                    // friends_only is optional. A missing key, or any
                                    // JSONException while reading it, leaves the value false.
                                    boolean isFriendsOnly = false;
                                    try {
                                        if (json.has("friends_only")) {
                                            isFriendsOnly = json.getString("friends_only").equals("1");
                                        }
                                    } catch (JSONException e) {

                                    }
                                    Logg.i("cassino", "HthNotificationService::notify");

                                    // The chosen string is set as the action of the intent that
                                    // the notification opens.
                                    String choiceText = isFriendsOnly ? getResources().getString(R.string.hth_notification_action_friends) : getResources().getString(R.string.hth_notification_action);

                                    sendNotification("Cassino Player Waiting To Play", "Go to Play Others and click Play Now", HthNotificationService.NOTIFICATION_WAITING_ID, choiceText, job);
                                    isWorking = false;
                                }
                            } catch (Exception e) {
                                Logg.e("cassino", "Bad JSON: " + e.getMessage());
                                // The request is over. A first failure polls again with the next
                                // job; a second one ends the wait with the error notice.
                                isChecking = false;
                                if (++errors > 1) {
                                    sendNotification("Error waiting for notification", "Go To Play Others and try again", HthNotificationService.NOTIFICATION_TIMEOUT_ID, getResources().getString(R.string.hth_notification_expire), job);
                                    isWorking = false;
                                }
                            } finally {
                                // Every reply ends this job without asking for a retry. A
                                // continued wait is carried by the new job from scheduleJob, which
                                // has a fresh id.
                                jobFinished(job, false);

                                if (isWorking) {
                                    scheduleJob();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Logg.e("cassino", "HthNotificationJobService: in hth_check_notification or handler is nulL: " + e.getMessage());
                }
            }
        }).start();
        // This is set after start() but still before the posted runnable can clear it, because
        // that runnable runs on the main thread only after onStartJob returns.
        isChecking = true;

        // Return true as there's more work to be done with this job.
        return true;
    }

    /**
     * Posts account and app_version to hth_check_notification.php under rootUrl and parses the
     * body. Any exception, including a reply that is not JSON, is logged with the raw text and
     * yields null.
     */
    public JSONObject doRequest(String rootUrl) {
        Logg.e("cassino", "HthNotification::doRequest");
        String json = null;
        JSONObject jObj = null;
        try {
            SendRequest sendReq = new SendRequest(30000);

            Map<String, String> params = new HashMap<String, String>();
            params.put("account", MainActivity.acct);
            params.put("app_version", String.valueOf(AppState.APP_VERSION));
            json = sendReq.sendRequest(rootUrl + "/hth_check_notification.php", params);
            Logg.i("cassino", "HthNotificationJobServiceTask json=" + json);
            jObj = new JSONObject(json);
        } catch (Exception e) {
            Logg.e("cassino", "Error getting hth_check_notification json='" + (json == null ? "null" : json) + "'" + e.getMessage());
            return null;
        }
        return jObj;

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logg.e("cassino", "HthNotificationJobService::onStopJob");
        jobFinished(params, false);
        // Returning false means the system does not reschedule the stopped job.
        return false;
    }

    /**
     * Sends the account to hth_stop_notification.php on a separate thread, since network calls are
     * not allowed on the main thread. Failures are only logged.
     */
    private void stopNotification() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("account", MainActivity.acct);
                try {
                    SendRequest sendReq = new SendRequest(30000);
                    sendReq.sendRequest(HthNotificationJobService.this.getResources().getString(R.string.rootUrl) + "/hth_stop_notification.php", params);
                } catch (Exception e) {
                    Logg.e("cassino", "HthNotificationService: Error stopping service: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Posts a notification only when no head-to-head match is in progress. In every case,
     * including an exception, it then finishes the job and stops the service.
     */
    private void sendNotification(String title, String message, int notificationId, String action, JobParameters job) {
        try {
            Logg.e("cassino", "HthNotificationJobService::sendNotification: "+ message);

            if (AppState.getState().getHthMatch() == null) {
                Intent intent = new Intent(this, Head2HeadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setAction(action);
                // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for
                // this target, so the notification carries the new action string.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder;

                // Android O and later require a channel. Creating the existing "default" channel
                // again does not add a second one.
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
            Logg.e("cassino", "HthNotificationService error sending notification: " + e.getMessage());
        } finally {
            // The job is finished and the service stopped here as well. Callers still clear
            // isWorking so that their finally block does not schedule another job.
            jobFinished(job, false);

            stopSelf();
        }
    }

}
