/*
 * Runs a data download through VAAnigemaLibDownloadService3 and shows its progress and outcome in
 * dialogs. setCallback starts and binds the service, the binding callback starts the download, and
 * a PollHandler polls the service status every 16 ms while the host is resumed. Each status
 * becomes a spinner, a horizontal progress bar, or one of the alert dialogs baseDialogId+20 to
 * +24, which are shown through Util.showDialogWithBundle and built in createDialog and
 * prepareDialog. Their buttons end in the Listener's onSuccess, onFailure or onCancel. The
 * awaitingAnswer flag is shared by the poll and the confirm dialog, and it halts polling while the
 * user decides.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.ui.DialogPlugin;
import app.ui.LibException;
import app.ui.Util;

import java.io.File;

public class DownloadDialogHandler extends DialogPlugin
{
	/**
	 * Used as the dialog context and as the source of the application context; setCallback and
	 * pollServiceState dereference it without a null check.
	 */
	private Activity activity=null;

	private String activityClassName=null;
	private String title=null;
	private String url=null;
	private String dataSetName=null;
	private String presetData=null;
	private int versionCode=0;
	/**
	 * Null means setCallback fills it with the app's external files directory before the service
	 * is started.
	 */
	private String storageDir=null;
	private int iconResId=0;
	private boolean verify=false;

	private Listener callback=null;
	private String resultMessage=null;
	/**
	 * True from the status 8 pause until the user answers dialog 23; while it is set,
	 * pollServiceState returns at once.
	 */
	private boolean awaitingAnswer=false;

	/**
	 * Non-null while polling should go on; pause sets it to null, so the next handleMessage does
	 * not reschedule.
	 */
	private PollHandler progressHandler=null;


	public ProgressDialog progressDialog=null;
	/**
	 * Which progress dialog is showing: 0 none, 1 checking spinner, 2 download bar, 3 verifying
	 * spinner. Each one is built only when the status changes, not on every poll.
	 */
	public int progressState=0;
	private VAAnigemaLibDownloadService3 service=null;
	/**
	 * The download starts as soon as the binding completes. presetData is always null here, because
	 * this class never assigns it after the constructor.
	 */
	public ServiceConnection serviceConnection=new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName,IBinder iBinder)
		{
			// The cast only works when the binder is the service's LocalBinder.
			service=((VAAnigemaLibDownloadService3.LocalBinder)iBinder).getService();
			service.startDownload(activityClassName,title,versionCode,url,dataSetName,presetData,storageDir,null,verify,Util.notificationId,iconResId);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Polling goes on after a disconnect, but every status check is skipped while service
			// is null.
			service=null;
		}
	};

	public DownloadDialogHandler(Activity activity,String activityClassName,String title,String url,String dataSetName,int versionCode,String storageDir,boolean verify,int iconResId)
	{
		this.activity=activity;
		this.activityClassName=activityClassName;
		this.title=title;
		this.url=url;
		this.dataSetName=dataSetName;
		this.versionCode=versionCode;
		this.storageDir=storageDir;
		this.verify=verify;
		this.presetData=null;

		this.iconResId=iconResId;
	}

	/*
	Callback
	*/
	private void onCancelled()
	{
		// callback is assigned only in setCallback, and every dialog that leads here is shown
		// after it has run.
		callback.onCancel();
	}

	/**
	 * Clears awaitingAnswer so polling resumes and can pick up the cancelled status (6) that
	 * cancelTask leads to.
	 */
	private void declineDownload()
	{
		awaitingAnswer=false;
		cancelDownload();
	}

	/**
	 * Answer "start" on dialog 23: clearing the flag restarts polling, and the paused task is
	 * resumed; if the service has gone meanwhile, nothing is resumed.
	 */
	private void startDownload()
	{
		awaitingAnswer=false;
		if(service!=null)
		{
			service.resumeTask();
		}
	}

	private void onFailed()
	{
		callback.onFailure();
	}

	private void onCompleted()
	{
		callback.onSuccess();
	}

	private DialogInterface.OnClickListener cancelListener=new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialogInterface,int i)
		{
			cancelDownload();
		}
	};

	/**
	 * dismissProgressDialog always leaves progressDialog null, so the null check passes and a
	 * fresh dialog is built each time. It also resets progressState to 0, so the caller must set
	 * progressState after this call.
	 */
	private void showDownloadProgress(Context context,String title,String message,DialogInterface.OnClickListener cancelListener)
	{
		dismissProgressDialog();

		if(this.progressDialog==null)
		{
			this.progressDialog=new ProgressDialog(context);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.progressDialog.setTitle(title);
			this.progressDialog.setMessage(message);
			// The cancel button only asks the service to cancel; the outcome reaches the user
			// through the next poll.
			this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"キャンセル",cancelListener);

			// Placeholder maximum; each poll in status 2 replaces it with getTotalKb.
			this.progressDialog.setMax(100);
			this.progressDialog.show();
		}
	}

	private void showMessageProgress(Context context,String message)
	{
		dismissProgressDialog();

		if(this.progressDialog==null)
		{
			this.progressDialog=new ProgressDialog(context);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setMessage(message);
			this.progressDialog.show();
		}
	}

	private void dismissProgressDialog()
	{
		if(progressDialog!=null)
		{
			progressDialog.dismiss();
			progressDialog=null;
		}
		// Resetting the state makes the next poll rebuild the dialog that fits the current status,
		// for example after pause and resume.
		progressState=0;
	}

	/**
	 * The fraction is truncated, not rounded. For example, 1536 bytes gives 1 KB and
	 * (1536*100/1024)%100 = 50, so "1.50KB"; 3,670,016 bytes gives sizeKB 3584, sizeMB 3 and
	 * (3584*100/1024)%100 = 50, so "3.50MB".
	 */
	private String formatSize(long size)
	{
		if(size<1024)
		{
			return String.valueOf(size)+" byte";
		}
		else if(size<1024*1024)
		{
			long sizeKB=size/1024;
			return String.format("%d.%02dKB",sizeKB,(size*100/1024)%100);
		}
		else if(size<1024*1024*1024)
		{
			long sizeKB=size/1024;
			long sizeMB=sizeKB/1024;
			return String.format("%d.%02dMB",sizeMB,(sizeKB*100/1024)%100);
		}

		{
			// Reached for 1024^3 bytes and above; the hundredths come from the MB count, so 1536
			// MB shows as "1.50GB".
			long sizeMB=size/1024/1024;
			long sizeGB=sizeMB/1024;
			return String.format("%d.%02dGB",sizeGB,(sizeMB*100/1024)%100);
		}
	}

	/**
	 * Afterwards service is null, so later polls do nothing until setCallback binds again.
	 */
	public void unbindAndStopService(Context context)
	{
		context.unbindService(serviceConnection);
		context.stopService(new Intent(context,VAAnigemaLibDownloadService3.class));
		service=null;
	}

	/**
	 * Created with no Looper argument, so it is bound to the thread that calls resume or
	 * setCallback, and polls run there.
	 */
	public class PollHandler extends Handler
	{
		public void schedulePoll(long nextMS)
		{
			// Drops any poll still queued on this handler, so each handler keeps at most one
			// pending poll.
			removeMessages(0);
			Message msg=obtainMessage(0);
			sendMessageDelayed(msg,nextMS);
		}

		@Override
		public void handleMessage(Message msg)
		{
			pollServiceState();
			// The loop ends once pause has set progressHandler to null.
			if(progressHandler!=null)
			{
				schedulePoll(16);
			}
		}
	}

	/**
	 * Statuses 4 to 7 are final: each one unbinds and stops the service, which sets service to
	 * null, so later polls fall through.
	 */
	public void pollServiceState()
	{
		if(awaitingAnswer)
		{
			return;
		}

		Context applicationContext=activity.getApplicationContext();

		if(service!=null)
		{
			int status=service.getStatus();
			if(status==1)
			{
				if(progressState!=1)
				{
					showMessageProgress(activity,"最新データをチェック中…");
					progressState=1;
				}
			}
			else if(status==2)
			{
				if(progressState!=2)
				{
					showDownloadProgress(activity,title,"必要なデータをダウンロードしています…。",cancelListener);
					progressState=2;
				}
				// The bar's maximum and position are refreshed on every poll in status 2, not only
				// when the bar is first shown.
				progressDialog.setMax(service.getTotalKb());
				progressDialog.setProgress(this.service.getProgress());
			}
			else if(status==3)
			{
				if(progressState!=3)
				{
					showMessageProgress(activity,"ダウンロードしたファイルをチェック中…");
					progressState=3;
				}
			}
			else if(status==4)
			{
				dismissProgressDialog();

				// Unbinding uses the application context because setCallback bound the service on
				// it.
				unbindAndStopService(applicationContext);

				Bundle args=new Bundle();
				args.putString("message","ダウンロードが完了しました！");
				Util.showDialogWithBundle(activity,Util.baseDialogId+20,args);
			}
			else if(status==5)
			{
				dismissProgressDialog();
				// The message must be read before unbinding, because unbinding clears service.
				resultMessage=service.getMessage();

				unbindAndStopService(applicationContext);

				Bundle args=new Bundle();
				args.putString("message",resultMessage);
				Util.showDialogWithBundle(activity,Util.baseDialogId+21,args);
			}
			else if(status==6)
			{
				dismissProgressDialog();

				unbindAndStopService(applicationContext);

				Bundle args=new Bundle();
				args.putString("message","ダウンロードをキャンセルしました。");
				Util.showDialogWithBundle(activity,Util.baseDialogId+22,args);
			}
			else if(status==7)
			{
				dismissProgressDialog();

				unbindAndStopService(applicationContext);

				// Status 7 reports success straight away, with no completion dialog.
				callback.onSuccess();
			}
			else if(status==8)
			{
				// Status 8 is acted on only while the service reports it is downloading. Setting
				// awaitingAnswer stops polling until the user answers dialog 23.
				if(!service.isDownloading())
				{
					return;
				}

				service.pauseTask();

				// wait for the user's answer before polling on
				awaitingAnswer=true;

				dismissProgressDialog();

				// Both sizes are read after the pause, so they do not change while the user is
				// asked.
				long originalSize=service.getTotalBytes();
				long remainingSize=service.getRemainingBytes();

				long available=Util.availableSpace(storageDir);
				// For example, 500 MB still to fetch and 300 MB free cancels the task and shows
				// dialog 24.
				if(available<remainingSize)
				{
					// the paused task would otherwise wait for an answer for ever
					service.cancelTask();
					unbindAndStopService(applicationContext);

					Bundle args=new Bundle();
					args.putString("message","空き容量が足りません！\n\nアプリケーションに必要なデータがダウンロード出来ませんでした。必要のないデータを削除してから再度お試し下さい。");
					Util.showDialogWithBundle(activity,Util.baseDialogId+24,args);
				}
				else
				{
					Bundle args=new Bundle();

					String message="";

					// Equal values show the full size. Otherwise the label says "remaining".
					if(remainingSize==originalSize)
					{
						message="アプリケーションに必要なデータをダウンロードします。よろしいですか？\n\n";

						message+="ダウンロード："+formatSize(originalSize);

						message+="\n空き容量:"+formatSize(available);

						message+="\n\nダウンロードには時間がかかることがあります。Wi-Fi 回線でのダウンロードを推奨します。";
					}
					else
					{
						message="アプリケーションに必要なデータをダウンロードします。よろしいですか？\n\n";

						message+="ダウンロード： 残り "+formatSize(remainingSize);

						message+="\n空き容量:"+formatSize(available);

						message+="\n\nダウンロードには時間がかかることがあります。Wi-Fi 回線でのダウンロードを推奨します。";
					}

					args.putString("message",message);
					Util.showDialogWithBundle(activity,Util.baseDialogId+23,args);
				}
			}
		}
	}

	/*
	DialogPlugin
	*/
	@Override
	public Dialog createDialog(int dialogID,Bundle args)
	{
		// Every dialog is built with the placeholder text "dummy", which prepareDialog replaces
		// with the Bundle's "message". An unknown id returns null.
		Dialog ret=null;

		if(dialogID==Util.baseDialogId+20)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle(title);
			builder.setMessage("dummy");
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					onCompleted();
				}
			});

			ret=builder.create();
		}
		else if(dialogID==Util.baseDialogId+21)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle(title);
			builder.setMessage("dummy");
			builder.setPositiveButton("アプリを終了する",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					onFailed();
				}
			});

			ret=builder.create();
		}
		else if(dialogID==Util.baseDialogId+22)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle(title);
			builder.setMessage("dummy");
			builder.setPositiveButton("アプリを終了する",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					onCancelled();
				}
			});

			ret=builder.create();
		}
		else if(dialogID==Util.baseDialogId+23)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			// Only dialog 23 can be cancelled. Back goes through the cancel listener to
			// declineDownload, like the negative button, so every answer clears awaitingAnswer.
			// Touches outside are ignored.
			builder.setCancelable(true);
			builder.setTitle(title);
			builder.setMessage("dummy");
			builder.setPositiveButton("ダウンロード開始",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					startDownload();
				}
			});
			builder.setNegativeButton("キャンセル",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					declineDownload();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					declineDownload();
				}
			});

			ret=builder.create();
			ret.setCanceledOnTouchOutside(false);
		}
		else if(dialogID==Util.baseDialogId+24)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle(title);
			builder.setMessage("dummy");
			builder.setPositiveButton("アプリを終了する",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					onFailed();
				}
			});

			ret=builder.create();
		}

		return ret;
	}

	/**
	 * On destroy, a service still bound from before is unbound and stopped. A new run only begins
	 * through setCallback.
	 */
	@Override
	public void destroy()
	{
		// A service bound by setCallback is unbound and stopped here; when service is already
		// null, nothing is done.
		if(activity!=null)
		{
			if(service!=null)
			{
				Context applicationContext=activity.getApplicationContext();
				applicationContext.unbindService(serviceConnection);
				applicationContext.stopService(new Intent(applicationContext,VAAnigemaLibDownloadService3.class));
				service=null;
			}
		}
	}

	@Override
	public void pause()
	{
		// Closes any progress dialog and stops the poll loop, but the service keeps running. After
		// resume, the reset progressState makes the next poll rebuild the right dialog.
		dismissProgressDialog();
		progressHandler=null;
	}

	@Override
	public void prepareDialog(int dialogID,Dialog dialog,Bundle args)
	{
		// When args or its "message" is missing, the dialog keeps its "dummy" text.
		if(dialogID==Util.baseDialogId+20)
		{
			if(args==null)
			{
				return;
			}

			String message=args.getString("message");
			if(message==null)
			{
				return;
			}
			((AlertDialog)dialog).setMessage(message);
		}
		else if(dialogID==Util.baseDialogId+21)
		{
			if(args==null)
			{
				return;
			}

			String message=args.getString("message");
			if(message==null)
			{
				return;
			}
			((AlertDialog)dialog).setMessage(message);
		}
		else if(dialogID==Util.baseDialogId+22)
		{
			if(args==null)
			{
				return;
			}

			String message=args.getString("message");
			if(message==null)
			{
				return;
			}
			((AlertDialog)dialog).setMessage(message);
		}
		else if(dialogID==Util.baseDialogId+23)
		{
			if(args==null)
			{
				return;
			}

			String message=args.getString("message");
			if(message==null)
			{
				return;
			}
			((AlertDialog)dialog).setMessage(message);
		}
		else if(dialogID==Util.baseDialogId+24)
		{
			if(args==null)
			{
				return;
			}

			String message=args.getString("message");
			if(message==null)
			{
				return;
			}
			((AlertDialog)dialog).setMessage(message);
		}
	}

	/*
	Listener
	*/
	@Override
	public void resume()
	{
		// A new handler, so polling goes on from where the service now is.
		progressHandler=new PollHandler();
		progressHandler.schedulePoll(0);
	}

	@Override
	public void setCallback(Listener callback)
	{
		this.callback=callback;
		try
		{
			Context applicationContext=activity.getApplicationContext();

			if(storageDir==null)
			{
				// getExternalFilesDir gives null when external storage is not available. The
				// LibException this leads to is shown through dialog 21.
				File dir=applicationContext.getExternalFilesDir(null);
				if(dir==null)
				{
					throw new LibException("SD カードがマウントされていません。");
				}

				storageDir=dir.toString();
			}
			// The service is started explicitly because the bind below passes flag 0, which does
			// not create a service that is not already running.
			applicationContext.startService(new Intent(applicationContext,VAAnigemaLibDownloadService3.class));
			Intent intent=new Intent(applicationContext,VAAnigemaLibDownloadService3.class);
			applicationContext.bindService(intent,serviceConnection,0);

			// Polling starts at once, but polls do nothing until onServiceConnected sets service.
			progressHandler=new PollHandler();
			progressHandler.schedulePoll(0);
		}
		catch(LibException e)
		{
			Bundle args=new Bundle();
			args.putString("message","ダウンロードに失敗しました。"+e.toString());
			Util.showDialogWithBundle(activity,Util.baseDialogId+21,args);
		}
	}

	/**
	 * Has no effect before binding or after unbinding. Status 6 from the cancel is handled by
	 * pollServiceState.
	 */
	public void cancelDownload()
	{
		if(service!=null)
		{
			service.cancelTask();
		}
	}

}
