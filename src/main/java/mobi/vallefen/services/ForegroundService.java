/*
 * Runs as a started service that promotes itself to a location-type foreground service and
 * publishes its state through a static flag. Callers drive it with intent actions.
 * "startforeground" creates the channel, posts an ongoing notification that opens MainActivity,
 * calls startForeground and sets foregroundActive. "stopforeground" removes the notification,
 * stops the service and clears the flag. The Firebase message services read foregroundActive to
 * choose which activity their notifications open.
 */
package mobi.vallefen.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;

public class ForegroundService extends Service {

  /**
   * True while the service runs in the foreground: set on "startforeground", cleared on
   * "stopforeground".
   */
  public static boolean foregroundActive = false;

  public ForegroundService() {
  }

  // Foreground service keeps running because it shows a persistent notification

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // After a START_STICKY restart the system delivers a null intent, and any action other than
    // the two below is ignored; in both cases nothing changes and the flag keeps its last value.
    if (intent != null && intent.getAction() != null) {

      if (intent.getAction().equals("startforeground")) {

        String channelId = createNotificationChannel();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent. From Android 12
        // (S) every PendingIntent must state its mutability, hence the added FLAG_IMMUTABLE.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          pendingFlags = pendingFlags | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingFlags);

        // setOngoing keeps the user from swiping the notification away while the service stays in
        // the foreground.
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round))
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setOngoing(true).build();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // API for >= 29
          // specify type of foreground service
          startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
          // API for < 29
          startForeground(101, notification);
        }

        // The flag is set only after startForeground returns, so an exception there leaves it
        // false.
        foregroundActive = true;

      } else if (intent.getAction().equals("stopforeground")) {
        // Passing true removes the notification together with the foreground state before the
        // service stops itself; the flag is then cleared for readers such as the Firebase message
        // services.
        stopForeground(true);
        stopSelf();
        foregroundActive = false;
      }

    }
    return START_STICKY; // returns a code that causes the system to try to re-start the service if it is stopped due to low memory.
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind; the service is controlled only through start
    // intents.
    return null;
  }

  @Override
  public void onDestroy() {

    // If the service is destroyed while still flagged active, the foreground notification is taken
    // down here as well.
    if (foregroundActive) {
      stopForeground(true);
      stopSelf();
    }

    super.onDestroy();
  }

  /**
   * Runs on every start; creating a channel whose id already exists keeps that channel, so
   * repeated calls add no duplicates. The returned id must match the one given to the notification
   * builder.
   */
  private String createNotificationChannel() {

    String NOTIFICATION_CHANNEL_ID = "foreground";
    String channelName = "My Foreground Service";

    NotificationChannel chan;

    chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
    chan.setLightColor(Color.BLUE);
    // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
    chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      manager.createNotificationChannel(chan);
    }

    return NOTIFICATION_CHANNEL_ID;
  }

}
