/*
 * A bound service that runs one DataSetDownloadTask at a time as a foreground service with an
 * ongoing notification, and reports its progress and outcome. A client binds, takes this instance
 * through LocalBinder, and calls startDownload. That method stores the notification settings,
 * resets state, enters the foreground and starts the task. The task's callbacks call the mark
 * methods, which record a final state code and drop the task. From then on, getStatus and the
 * progress getters fall back to stored values or zero.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import market.MarketResources;
import app.ui.Util;

public class VAAnigemaLibDownloadService3 extends Service
{
	 private IBinder binder = new LocalBinder();
	 private DataSetDownloadTask task = null;
	 private int state = 0;
	 private String message = null;
	 private String activityClassName = null;
	 private String title = null;
	 private int notificationId = 0;
	 private int iconResId = 0;
	
	 
	/**
	 * NotificationChannel exists only from API 26, so this is called only behind the SDK check in
	 * buildNotification and service 4's.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	static String createNotificationChannel(Context context)
	{
        String id = "VAAnigemaLib_Notification_ChannnelId";// 通知のためのチャンネルID.
        String name = "VAAnigemaLib_Notification_Channnel";// ユーザーにわかりやすい通知の名前
        // Creating a channel whose id already exists does not add a second one, so calling this on
        // every download keeps reusing the same channel.
        NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);	
		return id;
    }
	
	
	private Notification buildNotification() throws ClassNotFoundException
	{
	// An unknown class name throws ClassNotFoundException here; startDownload catches it and shows
	// a toast.
	Intent intent = new Intent(this, Class.forName(activityClassName));	 // 通知タップで起動するActivity
	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
	 
	 // An icon id of 0 means no icon was supplied, so MarketResources.defaultIcon is used instead.
	 int smallIcon = iconResId;
	 if(0 == smallIcon){
		 smallIcon = MarketResources.defaultIcon;
	 }
	 
	 
        // Below API 26 there are no channels, and NotificationCompat ignores the channel id.
        String id = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
        	id = createNotificationChannel(this);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), id)
        		 .setContentTitle(title)					 // 通知の１行目
        		 .setContentText("ダウンロード中…")	 // 通知の２行目
        		 .setContentIntent(pendingIntent)
        		 .setSmallIcon(smallIcon)
        		 .setWhen(System.currentTimeMillis())
        		 .setOngoing(true);// ユーザーのタップで消えなくする
	 
	 
	 return builder.build();
	}
	 
	private void startForegroundNotification() throws ClassNotFoundException
	{
	 // The same notificationId is cancelled in onDestroy, which removes this notification.
	 startForeground(notificationId, buildNotification());
	}
	 
	 public VAAnigemaLibDownloadService3() {
	 }
	 
	/**
	 * In-process clients cast the IBinder from onBind to this class and call getService to reach
	 * the running service directly.
	 */
	public class LocalBinder extends Binder {
		public VAAnigemaLibDownloadService3 getService() {
			 return VAAnigemaLibDownloadService3.this;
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
	 * Does nothing once a mark method has cleared task, and also before any download has started.
	 */
	public void cancelTask() {
		 if (task != null) task.cancel(true);
	}
	 
	public void pauseTask() {
		 if (task != null) task.stopRunning();
	}
	 
	public void resumeTask() {
		 if (task != null) task.proceed();
	}
	 
	public void startDownload(String param_activityClassName, String param_title, int versionCode, String baseUrl, String dataSetName,
			 String presetData, String localDir, String subDir, boolean verify, int param_notificationId, int param_iconResId) {
		Util.logWithTag("[VAAnigemaLibDownloadService3]", "★start_download");
		
		// These fields must be set before startForegroundNotification, because buildNotification
		// reads all four of them.
		activityClassName = param_activityClassName;
		title = param_title;
		notificationId = param_notificationId;
		iconResId = param_iconResId;
		// Resets the outcome from any earlier download, so getStatus reports 0 until this task
		// ends.
		state = 0;
		try{
			startForegroundNotification();
		}catch(ClassNotFoundException e){
			// If the activity class is missing, the service does not enter the foreground, but the
			// task below is still created and run.
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}

		// Each callback outcome maps to one mark method: cancelled 6, success 4, failure 5, up to
		// date 7.
		task = new DataSetDownloadTask(this, versionCode, baseUrl, dataSetName, presetData, localDir,
				 subDir, verify, new DataSetDownloadTask.DownloadCallback() {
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
	 * These getters return 0 when there is no task, and that includes the time after any outcome,
	 * because each mark method clears task.
	 */
	public int getProgress() { return (task != null) ? task.getProgress() : 0; }
	 
	public long getRemainingBytes() { return (task != null) ? task.getRemainingBytes() : 0; }
	 
	public long getTotalBytes() { return (task != null) ? task.getTotalBytes() : 0; }
	 
	public int getTotalKb() { return (task != null) ? task.getTotalKb() : 0; }
	 
	/**
	 * Task phases 0 to 3 pass straight through, and phase 4 becomes 8. Without a task, the stored
	 * state is reported instead. For example, after a success markSucceeded sets state to 4 and
	 * clears task, so this returns 4. Any other phase also returns state, which is still 0 while
	 * the task runs.
	 */
	public int getStatus() {
		 if (task != null) {
			 int phase = task.getPhase();
			 if (phase == 0) return 0;
			 if (phase == 1) return 1;
			 if (phase == 2) return 2;
			 if (phase == 3) return 3;
			 // the task's phase 4 is reported as status 8
			 if (phase == 4) return 8;
		 }
		 return state;
	}
	 
	public boolean isDownloading() {
		 return (task != null) ? task.isRunning() : false;
	}
	 
	/**
	 * Each mark method stores a final code and clears task, which makes isDownloading false and
	 * sends the getters back to their fallbacks.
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
		 // The message is kept after later downloads, because startDownload does not clear it.
		 message = errorMessage;
		 task = null;
	}
	 
	public void markSucceeded() {
		 state = 4;
		 task = null;
	}
	 
}
