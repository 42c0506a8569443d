/*
 * Handles the same data messages as FirebaseMessageReceiver and builds the same notification. The
 * "message" value becomes the title, and a tap opens MainActivity when
 * ForegroundService.foregroundActive is true, or SplashActivity otherwise. No token callback is
 * overridden here.
 */
package mobi.vallefen.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.login.SplashActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {

    // Messages without a data payload or without a non-null "message" entry produce no
    // notification.
    if (remoteMessage != null) {
      if (remoteMessage.getData().size() > 0) {
        if (remoteMessage.getData().get("message") != null) {
          sendNotification(remoteMessage.getData().get("message"));
        }
      }
    }
  }

  private void sendNotification(String messageBody) {

    Intent intent;

    if (ForegroundService.foregroundActive) {
      intent = new Intent(this, MainActivity.class);
      intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    } else {
      // In this branch CLEAR_TOP brings an existing SplashActivity forward and finishes the
      // activities above it in its task.
      intent = new Intent(this, SplashActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    int pendingFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;

    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);

    String channelId = getString(R.string.default_notification_channel_id);
    // On devices with notification channels, the channel's own sound setting governs instead of
    // this builder value.
    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setColor(getResources().getColor(R.color.backgroundAlt));

    // This is the same fixed id 0 that FirebaseMessageReceiver uses, so whichever service posts
    // last replaces the message on screen.
    int notificationId = 0;

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
    notificationManager.notify(notificationId, notificationBuilder.build());
  }

}
