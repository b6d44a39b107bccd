/*
 * reserve_notification, called off the UI thread, schedules an alarm at the given time in seconds.
 * Firing that alarm posts a notification whose tap starts MainActivity. A second reservation
 * leaves a single alarm, and cancel_notification removes it.
 */
package jp.co.talrovo.kineticlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.co.talrovo.kn.summerpockets.MainActivity;
import jp.co.talrovo.kn.summerpockets.R;
import standin.AppHost;

/** reserve_notification sets the alarm, its receiver shows the notification; cancel_notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/** Runs the call on a thread of its own, as the engine's thread makes it, with the UI thread idled. */
	static <T> T fromEngine(Callable<T> call) throws Exception {
		// A FutureTask hands back the call's value, or its exception, through get.
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		// The UI loop is pumped for up to 10 s while the call runs. The boolean result is ignored,
		// so get then waits if the call has not finished.
		AppHost.pumpUntil(task::isDone, 10000);
		return task.get();
	}

	@Test
	public void reservedAlarmShowsTheNotificationThatOpensTheLaunchClassAndCancelDropsIt() throws Exception {
		MainActivity activity = AppHost.startEngine().get();
		KineticJavaInterface engine = AppHost.javaInterface(activity);
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		// Seconds since the epoch, 60 s ahead; the alarm's trigger is the same moment in ms, at ×
		// 1000.
		long at = System.currentTimeMillis() / 1000 + 60;
		fromEngine(() -> { engine.reserve_notification("お知らせ", "海へ行こう", at); return null; });
		assertTrue(AppHost.pumpUntil(() -> alarms.peekNextScheduledAlarm() != null, 5000));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(at * 1000, alarm.getTriggerAtMs());

		alarms.fireAlarm(alarm);
		NotificationManager nm = activity.getSystemService(NotificationManager.class);
		// The notification is posted with id 0.
		assertTrue(AppHost.pumpUntil(() -> shadowOf(nm).getNotification(0) != null, 5000));
		Notification shown = shadowOf(nm).getNotification(0);
		assertEquals("お知らせ", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("海へ行こう", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_launcher, shown.getSmallIcon().getResId());
		assertEquals(KineticConfig.channelIdKey, shown.getChannelId());
		// Sending the content intent starts MainActivity on the application.
		shown.contentIntent.send();
		assertEquals(MainActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());

		fromEngine(() -> { engine.reserve_notification("お知らせ", "明日", at + 60); return null; });
		// After the second reservation exactly one alarm is scheduled, so the earlier one has been
		// replaced.
		assertTrue(AppHost.pumpUntil(() -> alarms.getScheduledAlarms().size() == 1, 5000));
		fromEngine(() -> { engine.cancel_notification(); return null; });
		assertTrue(AppHost.pumpUntil(() -> alarms.getScheduledAlarms().isEmpty(), 5000));
	}
}
