package jp.co.talrovo.kineticlib;

/**
 * Holds static settings only; being abstract, it cannot be instantiated.
 */
public abstract class KineticConfig {
	/** User Agent */
	public static String userAgent = "FlixEngine/" + "1.0.0" + " (Android " + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MODEL + " Build/" + android.os.Build.DISPLAY + ")"; 

	/** タイトル */
	public static String appTitle = null;

	/** ApplicationID */
	public static String appId = "";

	/** バージョンコード */
	public static int versionCode = 0;

	/** Update URL */
	public static String updateUrl = null;

	/** Download URL */
	public static String downloadUrl = null;

	/** アイコンリソースID*/
	public static int iconResourceId = 0;

	/** DL中通知アイコンID */
	public static int downloadIconResourceId = 0;

	/** ランチャークラス名 */
	public static String launchClassName = null;

	/** チャンネル名 */
	public static String channelName = null;

	/** サポートバージョン */
	public static int minVersion = 0;
	public static int maxVersion = 0;

	/** デバッグモード */
	public static boolean debugEnabled = false;
	/** テストモード */
	public static boolean testMode = false;

	/** Server URL */
	public static String serverUrl = null;
	
	/** Homepage URL */
	public static String homepageUrl = "http://www.vendor.example/";
	
	/** Param Key */
	public static String channelIdKey = "channel_id_kinetic";
	/**
	 * Extra keys of the intent that reserveNotification sends to KineticReceiver.
	 */
	public static String launchClassKey = "launch_class_name";
	public static String iconResourceKey = "icon_resource_id";
	public static String messageKey = "message";
	public static String descriptionKey = "description";

	/** アプリケーション設定を行う 
	 * @param appTitle アプリケーションタイトル
	 * @param appId アプリケーションID
	 * @param versionCode バージョンコード
	 * @param updateUrl アップデートURL
	 * @param downloadUrl ダウンロードURL
	 * @param iconResourceId アイコンリソースID
	 * @param downloadIconResourceId DL中通知アイコンID
	 * @param launchClassName 起動クラス名
	 * @param channelName チャンネル名
	 * @param minVersion 最小バージョン
	 * @param maxVersion 最大バージョン
	 * @param debugMode デバッグモード
	 */
	public static void configure(String appTitle, String appId, int versionCode, String updateUrl, String downloadUrl, 
			int iconResourceId, int downloadIconResourceId, String launchClassName, String channelName, 
			int minVersion, int maxVersion, boolean debugMode){
		
		// Every field is overwritten on each call; until the first call the defaults above stand,
		// with appId empty rather than null.
		KineticConfig.appTitle = appTitle;
		KineticConfig.appId = appId;
		KineticConfig.versionCode = versionCode;
		KineticConfig.updateUrl = updateUrl;
		KineticConfig.downloadUrl = downloadUrl;
		KineticConfig.iconResourceId = iconResourceId;
		KineticConfig.downloadIconResourceId = downloadIconResourceId;
		KineticConfig.launchClassName = launchClassName;
		KineticConfig.channelName = channelName;
		KineticConfig.minVersion = minVersion;
		KineticConfig.maxVersion = maxVersion;
		KineticConfig.debugEnabled = debugMode;
		
		// Publishes userAgent to app.ui.Util.libName; userAgent is built once at class load from
		// the build release, model and display strings.
		app.ui.Util.libName = userAgent;
	}
}
