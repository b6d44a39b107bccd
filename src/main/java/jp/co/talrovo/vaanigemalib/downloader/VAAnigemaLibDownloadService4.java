/*
 * A bound service that runs one MetaDownloadTask as a foreground service and exposes its progress
 * and final outcome. It follows the same flow as the data-set service. A client gets the instance
 * through LocalBinder and calls startDownload, which stores the notification fields, resets state
 * to 0, enters the foreground and starts the task. The task's callbacks then record a state code
 * and drop the task. This service has no pause, resume or byte counters, and it reports only task
 * phases 0 to 3.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import market.MarketResources;

import java.util.ArrayList;

public class VAAnigemaLibDownloadService4 extends Service
{
	 private IBinder binder = new LocalBinder();
	 private MetaDownloadTask task = null;
	 private int state = 0;
	 private String message = null;
	 
	 private String activityClassName = null;
	 private String title = null;
	 private int notificationId = 0;
	 private int iconResId = 0;

	 private Notification buildNotification() throws ClassNotFoundException
	{
	 // A missing class throws ClassNotFoundException; startDownload catches it with a toast.
	 Intent intent = new Intent(this, Class.forName(activityClassName));	 // 通知タップで起動するActivity
	 PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
	 
	 int smallIcon = iconResId;
	 // An icon id of 0 falls back to MarketResources.defaultIcon.
	 if(0 == smallIcon){
		 smallIcon = MarketResources.defaultIcon;
	 }
	 
	 
	 // From API 26 a foreground notification needs a created channel; this is service 3's channel.
	 String id = "";
	 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
		 id = VAAnigemaLibDownloadService3.createNotificationChannel(this);
	 }
	 NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), id);
		 builder.setContentTitle(title)					 // 通知の１行目
		 .setContentText("ダウンロード中…")	 // 通知の２行目
		 .setContentIntent(pendingIntent)
		 .setSmallIcon(smallIcon)
		 .setWhen(System.currentTimeMillis())
		 .setOngoing(true);// ユーザーのタップで消えなくする
	 
	 
	 return builder.build();
	}
	 
	private void startForegroundNotification() throws ClassNotFoundException
	{
	 // The notification posted under notificationId is cancelled by the same id in onDestroy.
	 startForeground(notificationId, buildNotification());
	}
	 
	 public VAAnigemaLibDownloadService4() {
	 }
	 
	/**
	 * Bound clients call getService to reach this instance directly.
	 */
	public class LocalBinder extends Binder {
		public VAAnigemaLibDownloadService4 getService() {
			 return VAAnigemaLibDownloadService4.this;
		}
	}
	 
	@Override
	public IBinder onBind(Intent intent) {
	 return binder;
	}
	 
	@Override
	public void onCreate() {
		 
	}
	 
	@Override
	public void onDestroy() {
		 NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		 mNotificationManager.cancel(notificationId);
	}
	 
	/**
	 * Does nothing when no task exists, whether before a start or after an outcome.
	 */
	public void cancelTask() {
		 if (task != null) task.cancel(true);
	}
	 
	public void startDownload(String param_activityClassName, String param_title, int versionCode, String remoteDir, ArrayList listNames, String localDir, String subDir, int param_notificationId, int param_iconResId) {
		
		// These must be stored before startForegroundNotification, which reads them.
		activityClassName = param_activityClassName;
		title = param_title;
		notificationId = param_notificationId;
		iconResId = param_iconResId;
		// Clears the outcome of any earlier download.
		state = 0;
		try{
			startForegroundNotification();
		}catch(ClassNotFoundException e){
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}

		// The callbacks map outcomes to codes: cancelled 6, success 4, failure 5, up to date 7.
		task = new MetaDownloadTask(this, versionCode, remoteDir, listNames, localDir, subDir, new MetaDownloadTask.MetaCallback() {
		 @Override
		 public void onCancelled() {
			 markCancelled();
			 }
			 @Override
			 public void onSuccess() {
				 markSucceeded();
			 }
			 @Override
			 public void onFailure(String message) {
				 markError(message);
			 }
			 @Override
			 public void onUpToDate() {
				 markUpToDate();
			 }
		});
		task.execute();
		}
	 
	 
		public String getMessage() { return message; }
	 
		/**
		 * Returns 0 once a mark method has cleared task.
		 */
		public int getProgress() { return (task != null) ? task.getProgress() : 0; }
	 
		public int getTotalKb() { return (task != null) ? task.getTotalKb() : 0; }
		
		/**
		 * A phase outside 0 to 3 returns state. While the task is alive that is 0, because it was
		 * reset at start and only the mark methods change it, and those clear the task.
		 */
		public int getStatus() {
			 if (task != null) {
				 int phase = task.getPhase();
				 if (phase == 0) return 0;
				 if (phase == 1) return 1;
				 if (phase == 2) return 2;
				 if (phase == 3) return 3;
			 }
			 return state;
		}
	 
		/**
		 * Each mark method records its code and clears task, so getStatus then reports the stored
		 * code.
		 */
		public void markCancelled() {
			 state = 6;
			 task = null;
		}
	 
		public void markUpToDate() {
			 state = 7;
			 task = null;
		}
	 
		public void markError(String errorMessage) {
			 state = 5;
			 // The message is not cleared by a later startDownload.
			 message = errorMessage;
			 task = null;
		}
	 
		public void markSucceeded() {
			 state = 4;
			 task = null;
		}
		
	 
}
