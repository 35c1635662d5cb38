/*
 * Turns incoming Firebase data messages into a system notification that opens MainActivity with
 * the article's details. The payload's notif_id is compared with the last one stored in
 * preferences, so an id that repeats the previous message's id is not shown again. Sound,
 * vibration and the overall on/off switch come from the default preference file. The last-seen id
 * lives in the preference file named after MainActivity.
 */
package com.dallatia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class FCMMessagingService extends FirebaseMessagingService{
    /**
     * Set to a fresh random value before each notification is posted and used as the
     * NotificationManager id, so successive notifications normally get separate slots instead of
     * replacing one another.
     */
    public static int notificationId = 1;

    private static final String TAG = "EXAMPLENEWS-FCM";

    /**
     * Stores the payload's notif_id, not the random display id, because the duplicate check
     * compares payload ids.
     */
    private void saveNotificationId(int notificationId) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("previosNotificationID", notificationId);
        editor.apply();
    }

    /**
     * Get preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private boolean isNewNotification(int notificationId) {
        SharedPreferences prefs = getPrefs();
        // Integer.MIN_VALUE as the default means the very first message counts as new, unless its
        // own id happens to be MIN_VALUE.
        int previosNotificationID = prefs.getInt("previosNotificationID", Integer.MIN_VALUE);
        if(notificationId != previosNotificationID) {
            return true;
        }
        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages whose data map is empty are ignored here.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            showNotification(remoteMessage.getData());
        }
    }

    public void showNotification(Map<String, String> data) {
        String title = data.get("title");
        String articleId = data.get("article_id");
        String windowType = data.get("window_type");
        String soundType = data.get("notif_type");
        String type = data.get("type");

        String notifIdStr = data.get("notif_id");
        // Messages without notif_id all get id 1. After one such message, the next id-less message
        // matches the stored 1 and is not shown.
        int notifId = 1;
        // A non-numeric notif_id makes parseInt throw NumberFormatException, which propagates out
        // of onMessageReceived.
        if(notifIdStr!=null && !notifIdStr.isEmpty())
            notifId = Integer.parseInt(notifIdStr);

        // Defaults keep every extra non-null, and they give the switch below a value it can
        // handle.
        if(windowType==null || windowType.isEmpty())
            windowType = "1";
        if(articleId==null || articleId.isEmpty())
            articleId = "0";
        if(soundType == null || soundType.isEmpty())
            soundType = "0";
        if(type == null || type.isEmpty())
            type = "0";

        String channelId = getString(R.string.default_notification_channel_id);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setAutoCancel(true)
                        .setColor(Color.argb(0,0,86,137))
                        .setContentTitle("Example News")
                        .setContentText(title)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_48_larger))
                        .setPriority(20)
                        .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle("Example News")
                                .bigText(title));
        // Lollipop and later get the transparent small icon; older releases get the regular one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_48_transparent);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_48);
        }


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Sound, vibration and the "notification" switch all default to on when their keys are
        // absent.
        boolean isSound = prefs.getBoolean("notif_sound", true);

        // Sound
        if(!isSound) {
            mBuilder.setSound(null);
        }
        else {
            Uri soundUri;
            // "1" and "2" select bundled raw sounds through android.resource URIs; any other value
            // uses the system's default notification sound.
            switch(soundType) {
                case "1":
                    //Breaking
                    soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notify_breaking);
                    break;
                case "2":
                    soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notify_file);
                    break;
                default:
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            mBuilder.setSound(soundUri);
        }

        // Vibrate
        boolean isVibrate = prefs.getBoolean("notif_vibrate", true);
        if (!isVibrate) {
            mBuilder.setVibrate(null);
        } else {
            // In a vibration pattern the first value is a delay and the second is the on time, so
            // this waits 1000 ms and then vibrates for 1000 ms.
            mBuilder.setVibrate(new long[]{1000, 1000});
        }


        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("window_type", windowType);
        resultIntent.putExtra("id", articleId);
        resultIntent.putExtra("type", type);
        // Each PendingIntent gets a time-based request code, so FLAG_UPDATE_CURRENT does not
        // overwrite the extras of an earlier notification's intent. The cast keeps only the low 32
        // bits of the time.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);


        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later require the channel. Creating it again with an existing id does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }

        Random rand = new Random();
        notificationId = rand.nextInt();

        boolean enabled = prefs.getBoolean("notification", true);

        // A notification is posted only when both gates pass: the user's "notification" switch and
        // the repeated-id check.
        if(enabled && isNewNotification(notifId)) {
            mNotificationManager.notify(notificationId, mBuilder.build());
        }

        // Saved even when nothing was shown, so the stored id always follows the latest message.
        saveNotificationId(notifId);
    }
}
