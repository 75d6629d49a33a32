/*
 * Keeps the app in the foreground with a persistent notification, declaring media-playback and
 * microphone use on Android 11 and above. Each start command builds the notification and promotes
 * the service; binding returns null. Tapping the notification or its single action reopens
 * AppActivity.
 */
package com.cocos.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import o.a_2;
import o.b_2;

public class LocalRecordingService extends Service {

    private static String TAG = "LocalRecordingService";
    /**
     * Fixed channel id, so repeated starts reuse one channel instead of adding new ones.
     */
    private static final String channelId = "audioPlaying1234567900";
    /**
     * Fixed id, so every startForeground call replaces the same notification.
     */
    private static final int notificationId = 1234567900;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Every start call re-posts the notification. A failure to enter the foreground is logged and
     * the service still returns START_STICKY, which asks the system to recreate it after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            Notification notification = getDefaultNotification();

            // On API 30 and above both foreground service types are declared; older versions use
            // the overload without types.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(notificationId, notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            }else {
                startForeground(notificationId, notification);
            }

        }catch (Exception e){
            Log.e(TAG,"",e);
        }

        return START_STICKY;
    }

    /**
     * Title comes from a string resource and the icon from a drawable resource. The request code
     * is derived from the current time, so each call gets a fresh code. FLAG_IMMUTABLE is required
     * on recent Android versions, and CLEAR_TOP with SINGLE_TOP brings an existing AppActivity
     * forward instead of stacking a new one.
     */
    private Notification getDefaultNotification() {
        String name = getResources().getString(b_2.a);
        int icon = a_2.a;
        Intent intent = new Intent(this,AppActivity.class);
        intent.setAction("io.agora.api.example.ACTION_NOTIFICATION_CLICK");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),intent,PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder ;

        // Notification channels exist only from API 26; creating one with an existing id does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(
                    channelId, name, importance);
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle(name)
                .setContentText("جارٍ التسجيل أو تشغيل الصوت.")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(icon)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis());

        // The action button reuses the same pendingIntent as a tap on the notification body.
        Icon btnIcon = Icon.createWithResource(this, icon);
        Notification.Action.Builder action = new Notification.Action.Builder(btnIcon,"العودة إلى التطبيق",pendingIntent);
        builder.addAction(action.build());
        return builder.build();
    }
}
