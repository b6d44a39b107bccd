/*
 * Starts VAAnigemaLibDownloadService4, binds to it, and watches it from a main-thread poll until
 * it reaches a final status, then unbinds, stops it and reports exactly once to the listener. All
 * state sits in static fields that start sets and the poll clears, so they always describe the one
 * current download. cleanup may run at any point in between, before or after the binding
 * completes.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.ui.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * The in-game download: VAAnigemaLibDownloadService4 fetches the lists named by itemKeys and their
 * files into the app's external files dir, and this class follows it by polling its status, as
 * DownloadDialogHandler does for service 3. One download runs at a time. Util's progress, when
 * asked for, stays up after the result: the engine closes it (market_func_close_progress).
 */
public abstract class Downloader
{
	public interface Listener
	{
		void onCancel();
		void onError(String message);
		void onSuccess();
	}

	private static Context context=null;
	private static Listener listener=null;
	private static Activity progressActivity=null;
	private static VAAnigemaLibDownloadService4 service=null;
	private static ServiceConnection serviceConnection=null;
	private static boolean cancelled=false;
	private static int progressState=0;
	/**
	 * Bound to the main looper, so poll and the listener's callbacks always run on the main
	 * thread.
	 */
	private static final Handler handler=new Handler(Looper.getMainLooper());

	/**
	 * subDir is the sub dir under the save dir (null for none). mail and isTrial are not used by
	 * the service.
	 */
	public static void start(Activity activity,final String className,final String title,final int versionCode,final String url,final ArrayList<String> itemKeys,final String subDir,String mail,final int notificationId,final int iconResId,boolean isTrial,boolean showProgress,Listener listener)
	{
		// Null when external storage is unavailable; the listener hears the error at once and no
		// service is started.
		File dir=activity.getExternalFilesDir(null);
		if(dir==null)
		{
			listener.onError("SD カードがマウントされていません。");
			return;
		}
		final String saveFolder=dir.toString();
		// The application context, not the activity, holds the binding, so it does not depend on
		// the activity that started it.
		Downloader.context=activity.getApplicationContext();
		Downloader.listener=listener;
		Downloader.progressActivity=showProgress?activity:null;
		cancelled=false;
		// -1 matches no status, so the first poll always shows a message.
		progressState=-1;
		// The download starts as soon as the binding completes; a cancel asked before that
		// cancels it at once.
		serviceConnection=new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName,IBinder iBinder)
			{
				// Until this runs service is null and the poll reads status 0, which keeps polling
				// and shows the first message.
				service=((VAAnigemaLibDownloadService4.LocalBinder)iBinder).getService();
				service.startDownload(className,title,versionCode,url,itemKeys,saveFolder,subDir,notificationId,iconResId);
				if(cancelled)
				{
					service.cancelTask();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				service=null;
			}
		};
		// startService first: bindService with flags 0 only connects to a running service.
		context.startService(new Intent(context,VAAnigemaLibDownloadService4.class));
		context.bindService(new Intent(context,VAAnigemaLibDownloadService4.class),serviceConnection,0);
		handler.post(poll);
	}

	/**
	 * Cancels the running download and stops showing its progress (the engine dismisses it); the
	 * poll then reports onCancel. Does nothing once the result has been reported.
	 */
	public static void cleanup()
	{
		// The flag covers a cancel that comes before binding completes, while service is still
		// null.
		cancelled=true;
		progressActivity=null;
		if(service!=null)
		{
			service.cancelTask();
		}
	}

	private static final String[] progressMessages={"ダウンロードを準備中…","最新データをチェック中…","必要なデータをダウンロードしています…。","ダウンロードしたファイルをチェック中…"};

	/**
	 * Runs every 16 ms on the main thread while a download is bound. Statuses 4 and 7 (fetched,
	 * up to date) report success, 5 an error and 6 a cancel, then the service is unbound and
	 * stopped.
	 */
	private static final Runnable poll=new Runnable()
	{
		@Override
		public void run()
		{
			int status=service!=null?service.getStatus():0;
			if(status<4)
			{
				// Progress is redrawn only when the status changes, not on every 16 ms tick;
				// status 0 to 3 picks one of the four messages, e.g. 2 shows the downloading one.
				if(progressActivity!=null&&status!=progressState)
				{
					Util.showProgress(progressActivity,progressMessages[status]);
					progressState=status;
				}
				handler.postDelayed(this,16);
				return;
			}
			// The message and listener are taken before the fields are cleared; clearing them
			// before the callback lets the listener start another download from inside it.
			String message=service.getMessage();
			Listener result=listener;
			context.unbindService(serviceConnection);
			context.stopService(new Intent(context,VAAnigemaLibDownloadService4.class));
			service=null;
			serviceConnection=null;
			listener=null;
			progressActivity=null;
			// Any final status other than 5 and 6, such as 4 or 7, falls through to success.
			if(status==5)
			{
				result.onError(message);
			}
			else if(status==6)
			{
				result.onCancel();
			}
			else
			{
				result.onSuccess();
			}
		}
	};
}
