/*
 * Static factory the engine's activities call for their start-up stages and platform listener;
 * every call builds a new object, and the activity argument is never used.
 */
package stage;

import android.app.Activity;

import app.ui.ActivityPlugin;
import app.ui.DialogPlugin;
import app.ui.HandlerPlugin;
import app.ui.StageTwoHandler;
import jp.co.talrovo.kineticlib.KineticConfig;
import jp.co.talrovo.kineticlib.PlatformBridge;
import jp.co.talrovo.vaanigemalib.downloader.DownloadDialogHandler;

/**
 * Builds the start-up stages and the platform listener of each activity from KineticConfig.
 */
public final class StageFactory
{
	private StageFactory()
	{
	}

	/**
	 * Nothing is shared between activities, so there is nothing to set up before the first one.
	 */
	public static void initialize()
	{
	}

	public static ActivityPlugin stage1( Activity activity )
	{
		return new HandlerPlugin();
	}

	public static StageTwoHandler stage2( Activity activity )
	{
		return new StageTwoHandler();
	}

	/**
	 * The data download. MyApplication's configure call fills KineticConfig's fields with the
	 * download settings: appId is the package, updateUrl the base URL, downloadUrl the list file
	 * name, and launchClassName the activity the notification opens. The list's records count as
	 * essential, so a later start that finds them complete goes on even when the list cannot be
	 * fetched.
	 */
	public static DialogPlugin stage3( Activity activity )
	{
		// KineticConfig's fields are read at call time, so the configure call must have filled
		// them before stage 3 is built.
		return new DownloadDialogHandler( activity, KineticConfig.launchClassName, KineticConfig.appTitle,
				KineticConfig.updateUrl, KineticConfig.downloadUrl, KineticConfig.versionCode, null, true,
				KineticConfig.downloadIconResourceId );
	}

	/**
	 * A fresh bridge per activity; it holds no fields, and its billing calls all go to the static
	 * PlayBilling, so any state lives there.
	 */
	public static PlatformBridge listener( Activity activity )
	{
		return new GooglePlayBridge();
	}
}
