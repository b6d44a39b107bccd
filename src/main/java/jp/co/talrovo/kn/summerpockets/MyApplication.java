/*
 * Sets up process-wide configuration once at application start: first the download library
 * settings, then Util, then StageFactory.
 */
package jp.co.talrovo.kn.summerpockets;

import android.app.Application;

import jp.co.talrovo.kineticlib.KineticConfig;
import stage.StageFactory;
import app.ui.Util;

public class MyApplication extends Application
{
	@Override public void onCreate()
	{
		super.onCreate();
		// Both root-activity entries name MainActivity, so the normal and the failed-download
		// paths open the same screen; the two 10000 ms timeouts come to 10 seconds each.
		KineticConfig.configure(
				"Summer Pockets",										// タイトル(日本語可)
				"agp0154.kn.summerpockets.starter",	// ＤＬパッケージ
				1,																	// ＤＬパッケージ バージョン
				"http://cdn.example/content/gamedata/agp0154.kn.summerpockets.starter",		// 取得先ベースURL
				"___DL.json",												// DL.jsonのファイル名
				R.drawable.ic_launcher,							// 通知アイコンID
				R.drawable.__vamarketlib__dl_notification,					// DL中通知アイコンID
				MainActivity.class.getName(),				// UI根Activityクラス名
				MainActivity.class.getName(),			// DL失敗時UI根Activityクラス名
				10000,																// タイムアウト：サーバ通信(ms)
				10000,																// タイムアウト：取得(ms)
				true );																// DL中通知アイコンを下位機種で非表示＝true
		Util.init( this, 20000, 10000, null );
		// Runs after KineticConfig and Util are set up, as the last step of startup.
		StageFactory.initialize();
	}
}
