package jp.co.talrovo.vaanigemalib.downloader;

import android.app.Activity;

import java.util.ArrayList;

// TODO(issue 7): skeleton only; the in-game download is written under issue 7.
public abstract class Downloader
{
	public interface Listener
	{
		void onCancel();
		void onError(String message);
		void onSuccess();
	}

	public static void start(Activity activity,String className,String title,int versionCode,String url,ArrayList<String> itemKeys,String listData,String mail,int maxVersion,int notificationId,boolean isTrial,boolean showProgress,Listener listener)
	{
	}

	public static void cleanup()
	{
	}
}
