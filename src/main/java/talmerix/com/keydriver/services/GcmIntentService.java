/*
 * Handles messages that the wakeful GCM receiver hands over, and posts at most one notification
 * for each message. Send-error and deleted-message events become plain notifications. Regular
 * messages pass a filter that compares their "type" with the "mode" preference before being
 * posted. sendNotification picks what a tap opens: the login screen by default, a URL for "site"
 * messages, or a driver or client activity carrying a "fragment" extra. The wake lock is released
 * on every path once handling ends.
 */
package talmerix.com.keydriver.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import talmerix.com.keydriver.LoginActivity;
import talmerix.com.keydriver.R;
import talmerix.com.keydriver.receivers.GcmBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message
 * delivered by {@code GcmBroadcastReceiver}: it processes the message and
 * creates a notification that is presented to the end-user.
 */
public class GcmIntentService extends IntentService {
    /**
     * Every notification uses this same id, so each new one replaces the one already shown.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    SharedPreferences prefs;

    private final String TAG = "GcmIntentService";
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent");

        // This must be assigned before any sendNotification call, because that method reads the
        // mode from this field.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // When no mode has been saved, "none" is used, and only "message" and "site" types get
        // through the filter below.
        String mode = prefs.getString("mode", "none");

        // For an empty bundle nothing is posted, but the wake lock is still released below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; message types that are
             * not handled here are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // Error notifications pass a null type, so tapping them opens LoginActivity.
                sendNotification("Send error: " + extras.toString(), null, null, null);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString(), null, null, null);
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // Post notification of received message.
                String msg = extras.getString("message");
                String type = extras.getString("type");
                String url = extras.getString("url");
                String fragment = extras.getString("fragment");

                Log.i("KEY-PUSH", "Received: " + extras.toString());

                // Example: with mode "driver", a "driver" message is posted but a "client" message
                // is dropped. "message" and "site" types are posted in every mode.
                if ((mode.equals("client") && "client".equals(type)) || (mode.equals("driver") && "driver".equals(type)) || "message".equals(type) || "site".equals(type)) {
                    sendNotification(msg, type, url, fragment);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }



    // Put the message into a notification and post it.
    private void sendNotification(String msg, String type, String url, String fragment) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String mode = prefs.getString("mode", "none");
        // This is the default tap target. The branches below replace it for some message types.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LoginActivity.class), 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("keyDriver")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg)).setContentText(msg)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);

        // A "site" message without a URL keeps the login screen as its tap target.
        if ("site".equals(type) && url != null) {
            Intent resultIntent = new Intent(Intent.ACTION_VIEW);
            resultIntent.setData(Uri.parse(url));
            contentIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
            mBuilder.setContentIntent(contentIntent);
        }

        Intent forCallback = null;
        // The mode is checked again here, so error notifications and "message" types never get an
        // activity intent.
        if ("driver".equals(type) && mode.equals("driver")) {
            Log.i(TAG, "Got 'driver (" + fragment + ")'. Making intent.");
            forCallback = new Intent("android.intent.action.ShowDriverActivity");
        } else if ("client".equals(type) && mode.equals("client")) {
            Log.i(TAG, "Got 'client (" + fragment + ")'. Making intent.");
            forCallback = new Intent("android.intent.action.ShowMainActivity");
        }
        if (forCallback != null) {
            // The fragment extra is forwarded even when it is null, and the target activity
            // receives it through the pending intent.
            forCallback.putExtra("fragment", fragment);
            PendingIntent contentIntentForFragment = PendingIntent.getActivity(this, 0,
                    forCallback, Intent.FLAG_ACTIVITY_NEW_TASK);
            mBuilder.setContentIntent(contentIntentForFragment);
        }

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
