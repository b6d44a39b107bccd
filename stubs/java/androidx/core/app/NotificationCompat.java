/*
 * Stand-in for AndroidX's NotificationCompat (not on Maven Central): only the Builder members the
 * download services call, handed on to android.app.Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Only six Builder setters, each passed to android.app.Notification.Builder; below API 26, or with
 * a null or empty channel id, no channel is set.
 */
public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context, String channelId) {
			builder = Build.VERSION.SDK_INT >= 26 && channelId != null && !channelId.isEmpty()
					? new Notification.Builder(context, channelId) : new Notification.Builder(context);
		}

		public Builder(Context context) {
			this(context, null);
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setWhen(long when) {
			builder.setWhen(when);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
