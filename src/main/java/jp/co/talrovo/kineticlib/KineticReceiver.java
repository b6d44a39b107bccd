package jp.co.talrovo.kineticlib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/**
 * Receiver of the alarm that KineticEngine.reserveNotification sets: shows the reserved
 * notification from the intent's extras; tapping it opens the launch class.
 */
public class KineticReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launch = new Intent().setClassName(context, intent.getStringExtra(KineticConfig.launchClassKey));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // The channel is the one KineticEngine.onCreateEngine creates.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, KineticConfig.channelIdKey)
                .setContentTitle(intent.getStringExtra(KineticConfig.messageKey))
                .setContentText(intent.getStringExtra(KineticConfig.descriptionKey))
                .setContentIntent(pendingIntent)
                .setSmallIcon(intent.getIntExtra(KineticConfig.iconResourceKey, 0))
                .setWhen(System.currentTimeMillis());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, builder.build());
    }
}
