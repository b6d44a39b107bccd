/*
 * Exposes one flat set of public methods that forward requests to a shared KineticEngine or answer
 * them from Android platform APIs and Util helpers. Calls that change the activity's views are
 * wrapped in Runnables posted with runOnUiThread, so they return before the change takes effect.
 * Calls that read state run on the caller's thread. Many parameters are ints used as flags, where
 * any nonzero value means true, and many results come back as 0/1, -1, "" or an empty array rather
 * than as a boolean, null or an exception. The only state held here is a map of open MD5 digests,
 * which must be driven in the order md5_init, md5_append, md5_to_hex_string, md5_free.
 */
package jp.co.talrovo.kineticlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpUriRequest;

import app.ui.Util;

/**
 * Holds no state of its own apart from the engine reference and the digest map, so any number of
 * these can wrap the same engine.
 */
public class KineticJavaInterface {

	/**
	 * Supplies the activity and application context used for system services, as well as every
	 * forwarded call.
	 */
	private KineticEngine engine;
    /**
     * Open MD5 digests keyed by the id that md5_init takes from engine.nextAckId. An entry lives
     * until md5_free removes it, and the map has no synchronization of its own.
     */
    private HashMap<Integer, MessageDigest> m_md5_map = null;

	public KineticJavaInterface(KineticEngine engine)
	{
		this.engine = engine;
		m_md5_map = new HashMap<>();
	}
	
	/**
	 * Maps 0 to landscape, 1 to portrait and -1 to unlocked, and ignores any other value. The
	 * change is applied later on the UI thread.
	 */
	public void set_orientation_fix(int num)
	{
		switch( num )
		{
		case 0:	engine.activity.runOnUiThread(new Runnable(){public void run(){engine.lockLandscape();}});break;
		case 1:	engine.activity.runOnUiThread(new Runnable(){public void run(){engine.lockPortrait();}});break;
		case -1:	engine.activity.runOnUiThread(new Runnable(){public void run(){engine.unlockOrientation();}});break;
		default:break;
		}
	}
	
	public void set_auto_power_off(int n)
	{
		// Only 0 keeps the screen on; any other value, not just 1, allows it to turn off.
		if( n == 0 )
			engine.activity.runOnUiThread(new Runnable(){public void run(){engine.keepScreenOn();}});
		else
			engine.activity.runOnUiThread(new Runnable(){public void run(){engine.allowScreenOff();}});
	}
	
	
	public void set_status_bar_disp(int n)
	{
		// Only 0 hides the system UI; any other value shows it.
		if( n == 0 )
			engine.activity.runOnUiThread(new Runnable(){public void run(){engine.hideSystemUi();}});
		else
			engine.activity.runOnUiThread(new Runnable(){public void run(){engine.showSystemUi();}});
	}
	
	public int get_internet_connect_state()
	{
		ConnectivityManager connectivityManager;
		NetworkInfo networkInfo;
		
        connectivityManager = (ConnectivityManager) engine.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();

        // A missing active network and a present but disconnected one both give 0, so callers
        // cannot tell them apart.
        if (networkInfo == null)
        {
            return 0;
	        // not connected
        }
        else if (networkInfo.isConnected() == false)
        {
            return 0;
          // not connected
        }
        else
        {
            return 1;
          // connect
        }
	}
	
	
	public Bitmap load_bitmap(String strPath)
	{
		return BitmapFactory.decodeFile(strPath);
	}
	
	public int save_png(String path, byte[] bmp_file, int width,int height)
	{
		return Util.savePng(path, bmp_file, width, height);
	}
	
	public int save_jpg(String path, byte[] bmp_file, int width,int height,int quality)
	{
		return Util.saveJpeg(path, bmp_file, width, height, quality);
	}
	
	/**
	 * Copies raw pixels in the bitmap's own config, not an encoded image file. For example, a
	 * 100x50 ARGB_8888 bitmap gives 100*50*4 = 20000 bytes. byte_to_bitmap decodes encoded image
	 * data, so it cannot read this output back.
	 */
	public byte[] bitmap_to_byte_array(Bitmap bitmap)
	{
		byte[] byteBuffer = new byte[ bitmap.getByteCount() ];
		ByteBuffer buffer = ByteBuffer.wrap(byteBuffer);
		bitmap.copyPixelsToBuffer( buffer );
		 
		return byteBuffer;
	}
	
	public Bitmap byte_to_bitmap(byte[] imageData)
	{
		return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	}
	
	public long get_unix_time()
	{
		// Milliseconds since the epoch, for example 1000 times larger than a count of seconds.
		return Calendar.getInstance().getTimeInMillis();
	}
	
	public void set_thread_priority_max()
	{
		// Raises the priority of the calling thread only, not of the UI thread or any other
		// thread.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}
	
	public String get_spec_manufacture()
	{
		return Build.MANUFACTURER;
	}
	
	

	public String get_spec_model()
	{
		return Build.MODEL;
	}
	
	public String get_spec_product()
	{
		return Build.PRODUCT;
	}
	
	public String get_spec_device()
	{
		return Build.DEVICE;
	}
	
	public String get_spec_brand()
	{
		return Build.BRAND;
	}
	
	public String get_spec_cpu_abi()
	{
		return Build.CPU_ABI;
	}
	
	public int get_spec_sdk_version()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public String get_spec_sim_name()
	{
		String str;
		
		TelephonyManager telephonyManager = (TelephonyManager) engine.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		
        // Returns "" when the telephony service is unavailable. If there is no SIM, the operator
        // name itself may also be empty.
        if( telephonyManager == null )
			return "";
		
        str = telephonyManager.getSimOperatorName();
        
		return str;
	}
	
	/**
	 * Returns -1 when there is no active network or it is not connected. Otherwise it returns the
	 * ConnectivityManager type constant, for example 0 for mobile and 1 for Wi-Fi.
	 */
	public int get_spec_connected_state()
	{ 
	    ConnectivityManager connectivityManager = (ConnectivityManager)engine.appContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
	    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo(); 

	    if( activeNetInfo == null )
	    {
	        return -1;
	      // not connected
	    }
	    else if (activeNetInfo.isConnected() == false)
	    {
	        return -1;
	      // not connected
	    }
	    else
	    {
	        return activeNetInfo.getType();
	    }
	}
	
	public int get_display_orientation()
	{
		// getOrientation gives the display rotation in quarter turns, 0 to 3, not a
		// portrait/landscape flag.
		return engine.activity.getWindowManager().getDefaultDisplay().getOrientation();
	}
	
	public String get_platform_device_id()
	{
		TelephonyManager telephonyManager = (TelephonyManager) engine.activity.getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager.getDeviceId();
	}
	
	public String get_app_version()
	{
		String str = "";
		
		PackageManager packageManager = engine.activity.getPackageManager();
          // If the own package cannot be found, the exception is swallowed and "" is returned. A
          // package with no versionName returns null here.
          try
          {
              PackageInfo pinfo = packageManager.getPackageInfo(engine.activity.getPackageName(), 0);
              str = pinfo.versionName;
          }
          catch(PackageManager.NameNotFoundException e)
          {
          }
		
		return str;
	}
	
	public int get_app_version_code()
	{
		int num = 0;
		
		PackageManager packageManager = engine.activity.getPackageManager();
          // Falls back to 0 when the package lookup fails.
          try
          {
              PackageInfo pinfo = packageManager.getPackageInfo(engine.activity.getPackageName(), 0);
              num = pinfo.versionCode;
          }
          catch(PackageManager.NameNotFoundException e)
          {
          }
		
		return num;
	}
	
	public String get_advertising_id(int n)
	{
		// The result is whatever engine.getDeviceHash(n) returns; n is passed through unchanged.
		return engine.getDeviceHash(n);
	}
	
	public void delete_cookie(String url)
	{
		engine.clearCookies(url);
	}
	
	public void delete_cookie(String url, String name)
	{
		engine.clearCookie(url, name);
	}
	
	public int chatbox_check_exist()
	{
		// Read on the caller's thread, so this can still report no chat box while a chatbox_create
		// call is waiting in the UI queue.
		return engine.hasEditText();
	}
	
	public void chatbox_create(final String text, final int x, final int y, final int width, final int height, final int multiLine)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		// Normalizes the flag so the engine only ever sees 0 or 1; for example, 5 becomes 1.
		engine.createEditText(text, x, y, width, height, multiLine != 0 ? 1 : 0);
		}});
	}
	
	public void chatbox_delete()
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.removeEditText();
		}});
	}
	
	public String chatbox_get_value()
	{
		// Read directly, so a text set by a chatbox_set_value call that has not yet run on the UI
		// thread will not be seen.
		return engine.getEditTextValue();
	}
	
	public void chatbox_set_background_color(final int r, final int g, final int b, final int a)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		// The engine takes alpha first, so the arguments are reordered from r, g, b, a to a, r, g,
		// b.
		engine.setEditTextBackground(a, r, g, b);
		}});
	}
	
	public void chatbox_set_disp(final int n)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.setEditTextVisible(n);
		}});
	}
	
	public void chatbox_set_height(final int height)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.setEditTextHeight(height);
		}});
	}
	
	public void chatbox_set_moji_color(final int r, final int g, final int b, final int a)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		// Same reordering as the background color: alpha moves to the front.
		engine.setEditTextColor(a, r, g, b);
		}});
	}
	
	public void chatbox_set_moji_size(final int size)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.setEditTextSize(size);
		}});
	}
	
	public void chatbox_set_pos(final int x, final int y)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.setEditTextMargins(x, y);
		}});
	}
	
	public void chatbox_set_rect(final int x, final int y, final int width, final int height)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.setEditTextBounds(x, y, width, height);
		}});
	}
	
	public void chatbox_set_size(final int width, final int height)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.setEditTextDimensions(width, height);
		}});
	}
	
	public void chatbox_set_value(final String text)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.setEditTextText(text);
		}});
	}
	
	public void chatbox_set_width(final int width)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.setEditTextWidth(width);
		}});
	}
	
	public void chatbox_set_x(final int x)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.setEditTextLeftMargin(x);
		}});
	}
	
	public void chatbox_set_y(final int y)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.setEditTextTopMargin(y);
		}});
	}
	
	public int check_movie_is_alive()
	{
		// Either condition is enough. The flag covers the gap after play_movie before a video view
		// exists.
		if( engine.moviePlaying || engine.videoView != null )
			return 1;
		else
			return 0;
	}
	public void play_movie(final String path, final int backgroundColor, final int soundVolume, final int touchable, final int seekable)
	{
		// Set on the caller's thread before posting, so check_movie_is_alive returns 1 at once,
		// even though restartVideo has not yet run on the UI thread.
		engine.moviePlaying = true;
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.restartVideo(path, backgroundColor, soundVolume, touchable != 0, seekable!=0);
		}});
	}
	
	public void stop_movie()
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.stopMovie();
		}});
	}
	
	public int check_web_view()
	{
		
		return engine.isWebViewActive() ? 1 : 0;
	}
	public void copy_text_to_clipboard(final String text)
	{
        engine.activity.runOnUiThread(new Runnable() {
            public void run() 
            {
                    engine.copyToClipboard(text);
            }
        });
	}
	public void cancel_all_notification()
	{
		engine.postCancelNotification();
	}
	public void cancel_notification()
	{
		engine.postCancelNotification();
	}
	public void reserve_notification(String title, String message, long time)
	{
		engine.postReserveNotification(title, message, time);
	}
	public void start_purchase(int id,String uuid,String title)
	{
		engine.postRestorePurchase(uuid);
	}
	public int check_purchase(String uuid)
	{
		return engine.getMarketStatus(uuid);
	}
	public Context get_activity_context()
	{
		return engine.activity;
	}
	public void open_url(final String url)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.openUrl(url);
		}});
	}
	public void open_facebook(String a, String b)
	{
		
	}
	
	public void open_twitter(final String message)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.shareOnTwitter(message);
		}});
	}
	public void open_web_view(String url, String title)
	{
	            // Unlike the other view calls here, this is not posted through runOnUiThread; the
	            // engine method is called directly on the caller's thread.
	            engine.showWebViewOnUi(url,title);
	}
	public void open_mailer(final String address, final String subject, final String message)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
        engine.sendMail(address, subject, message);}});
	}
	public void close_web_view()
	{
		engine.postDismissWebView();
	}
	public void start_input_name(final String title)
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.showNameInputDialog(title);
        }});
	}
	public void open_edit_box(final String title, final String editStart,final String editInitial, final String okButton,final String cancelButton, final String initButton)
	{
        engine.activity.runOnUiThread(new Runnable() {
            public void run() {
                engine.showEditDialog(title, editStart, editInitial, okButton, cancelButton, initButton);
           }
        });
	}
	public void open_edit_msg(final String title, final String editStart,final String editInitial, final String okButton,final String cancelButton, final String initButton)
	{
        engine.activity.runOnUiThread(new Runnable() {
            public void run() {
                engine.showSecondEditDialog(title, editStart, editInitial, okButton, cancelButton, initButton);
            }
        });
	}
	public void show_alert_dialog(String message)
	{
		engine.postShowAlertDialog(message);
	}
	public void disp_toast(String text)
	{
		// The text goes to engine.reportError, the same path CopyFile uses for its failure
		// messages.
		engine.reportError(text);
	}
	public void exit_force()
	{
		// Throws on the UI thread so the app terminates
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		throw null;
		}});
	}
	public void finish_game()
	{
		engine.activity.runOnUiThread(new Runnable(){public void run(){
		engine.finishActivity();
		}});
	}
	public String GetEnvironmentExternalStorageDirectory()
	{
		return Environment.getExternalStorageDirectory().toString();
	}
	
	public String GetActivityExternalFilesDir() throws InterruptedException
	{
		String retStr = "";
		try{
			// On any exception the call is retried once after 100 ms. If the second attempt fails
			// as well, its exception reaches the caller, and an interrupt during the wait surfaces
			// as InterruptedException.
			retStr = engine.appContext.getExternalFilesDir(null).toString();
		}catch(Exception e){
			Util.logWithTag("[KineticJavaInterface]", "getExternalFilesDir \u306b\u5931\u6557\u3057\u305f\u306e\u3067\u30ea\u30c8\u30e9\u30a4\u3057\u307e\u3059\u3002");
			Thread.sleep(100);
			retStr = engine.appContext.getExternalFilesDir(null).toString();
		}
		
		return retStr;
	}
	
	public int CreateDirectory(String strPath)
	{
		int iRet = 0;

		File file_ = new File(strPath);
        // mkdir creates only the last path element. It returns 0 when the parent is missing or the
        // directory already exists; for example, "a/b/c" gives 0 if "a/b" does not exist.
        if( !file_.mkdir() )
        {
        	iRet = 0;
        }
        else
        {
        	iRet = 1;
        }
		
		return iRet;
	}
	
	public int RenameFile(String strOldFileName,String strNewFileName)
	{
		int iRet = 0;

		File file_old = new File(strOldFileName);
		File file_new = new File(strNewFileName);
        // Gives 1 only if renameTo reports success, which can fail across file systems or when the
        // target is already taken.
        if( !file_old.renameTo(file_new) )
        {
        	iRet = 0;
        }
        else
        {
        	iRet = 1;
        }
		
		return iRet;
	}
	
	public int CopyFile(String strOldFileName,String strNewFileName)
	{
		// Starts as success and is cleared to 0 by either catch. A missing source or an unopenable
		// target both end in FileNotFoundException, and the error is also reported to the engine.
		int iRet = 1;
		
		File file_old = new File(strOldFileName);
		File file_new = new File(strNewFileName);
		
		try (FileInputStream inStream  = new FileInputStream(file_old);
			FileOutputStream outStream = new FileOutputStream(file_new))
		{
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			// A single transfer from offset 0 covering the source's size taken at this moment.
			inChannel.transferTo(0, inChannel.size(), outChannel);
			outChannel.close();
			inChannel.close();
			outStream.close();
			inStream.close();
		}
		catch(FileNotFoundException e)
		{
			engine.reportError("CopyFile \u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002" + e.toString());
			iRet = 0;
		}
		catch(IOException e)
		{
			engine.reportError("CopyFile \u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002" + e.toString());
			iRet = 0;
		}
		
		return iRet;
	}
	
	public int CheckFileExist(String path)
	{
		int iRet = 0;

		File file_ = new File(path);
	    
        // Gives 1 for an existing directory as well as for an existing file.
        if( !file_.exists() )
        {
	        iRet = 0;
        }
        else
        {
        	iRet = 1;
        }
		
		return iRet;
	}
	public void sleep(int ms)
	{
		try 
		{
	      // An interrupt ends the wait early and is swallowed, so the caller cannot tell a full
	      // sleep from a cut-short one.
	      Thread.sleep(ms);
		} 
        catch(Exception e) {}
	}
	public void LOG(String value)
	{

		Util.logWithTag("[KineticJavaInterface]", value);
	}
	public String appsflyer_func_get_appsflyer_id()
	{
		return engine.getAppsFlyerId();
	}

	public void appsflyer_func_set_customoer_user_id(String str)
	{
		// Both this and smartbeat_func_set_user_id reach the same engine.setUserId.
		engine.setUserId(str);
	}
	public void appsflyer_func_track_event(String s, HashMap<String,Object> obj)
	{
		engine.trackEvent(s, obj);
	}
	public void appsflyer_func_track_event_level_achieved(HashMap<String,Object> obj)
	{
		engine.trackInfo( obj);
	}

	public void firebase_func_log_event(String key, Bundle obj)
	{
		engine.logAnalyticsEvent(key, obj);
	}
	public void firebase_func_set_user_property(String key, String value)
	{
		engine.setUserProperty(key, value);
	}

	public void mobage_func_set_remote_notification_request(int n)
	{
		engine.setRemoteNotificationRequest(n!=0);
	}
	public void mobage_func_get_remote_notification_request()
	{
		engine.getRemoteNotificationRequest();
	}
	public void mobage_func_logout()
	{
		engine.signOut();
	}
	public void mobage_func_get_current_user()
	{
		engine.getCurrentUser();
	}
	public void mobage_func_continue_debit_transaction(String str)
	{
		engine.continueDebitTransaction(str);
	}
	public int mobage_func_get_market_type()
	{
		return engine.getMarketType();
	}
	public void mobage_func_authorize_token(String str)
	{
		engine.mobageAuthorizeToken(str);
	}
	public void mobage_func_open_document_agreement()
	{
		engine.openDocumentAgreement();
	}
	public void mobage_func_open_document_contact()
	{
		engine.openDocumentContact();
	}
	public void mobage_func_open_document_legal()
	{
		engine.openDocumentLegal();
	}
	public void mobage_func_open_portal()
	{
		engine.openPortal();
	}
	public void mobage_func_open_user_profile(String key)
	{
		engine.openUserProfile(key);
	}
	public void mobage_func_open_friend_picker(String key,String key2)
	{
		engine.openFriendPicker(key,key2);
	}


	public void market_func_login(int n)
	{
		engine.signIn();
	}

	public String market_func_get_save_game_token()
	{
		return engine.getSaveGameToken();
	}
	public String market_func_get_save_shared_key()
	{
		return engine.getSaveSharedKey();
	}
	public void market_func_delete_save_game_token()
	{
		engine.deleteSaveGameToken();
	}
	public void market_func_download(String key, String key2, String path, String token,int protocol,int script)
	{
		// Both int flags become booleans, where any nonzero value means true.
		engine.downloadMarketItem(key,key2,path, token,protocol!=0, script!=0);
	}
	public void market_func_download_multi(String[] path, String baseUrl,int fileCount)
	{
		int len = path.length;
		for(int i = 0;i < len;i++)
		{
			Util.log("param = " + path[i]);	
		}
	}
	
	public void market_func_check_download_completed(String path, String itemName, String url, String mail,int needProgress)
	{
		engine.checkDownloadCompleted(path,itemName,url, mail,needProgress!=0);
	}
	public void market_func_check_game_purchased(String key, int protocol)
	{
		engine.checkGamePurchased(key,protocol!=0);
	}
	public void market_func_purchase_item(String key, int protocol)
	{
		engine.postPurchaseItem(key,protocol!=0);
	}
	public void market_func_check_item_in_hand(String key, int protocol)
	{
		engine.postCheckMarketItem(key,protocol!=0);
	}
	public void market_func_delete_save_item_in_hand(String key)
	{
		engine.deleteSaveItemInHand(key);
	}
	public void market_func_cancel_download()
	{
		engine.postCleanupDownloader();
	}
	public int market_func_download_get_kbytes()
	{
		return engine.getDownloadKbytes();
	}
	public int market_func_download_get_max_kbytes()
	{
		return engine.getDownloadMaxKbytes();
	}
	public String market_func_get_device_id() 
	{
		return engine.getMarketDeviceId();
	}
	
	public void market_func_logout(int protocol)
	{
		engine.signOut();
	}
	public void market_func_close_progress()
	{
		engine.postCleanupDownloader();
	}
	
	public void google_play_func_start_up()
	{
		engine.setupGooglePlay();
	}

	public int google_play_func_get_item_num() {
		return engine.getGooglePlayCount();
	}

	public String google_play_func_get_item_id_for_index(int index) {
		// Each string getter from here through google_play_func_get_purchase_token turns a null
		// from the engine into "", so none of them returns null.
		String ret = engine.getGooglePlay(index);
		if( ret == null )
			return "";
		else
			return ret;
	}

	public String google_play_get_item_description_for_id(String key) {
		String ret = engine.getGooglePlayReason(key);
		if( ret == null )
			return "";
		else
			return ret;
	}

	public String google_play_get_item_description_for_index(int index) {
		String ret = engine.getGooglePlayString(index);
		if( ret == null )
			return "";
		else
			return ret;
	}

	public String google_play_get_item_title_for_id(String key) {
		String ret = engine.getGooglePlayItemString(key);
		if( ret == null )
			return "";
		else
			return ret;
	}

	public String google_play_get_item_title_for_index(int index) {
		String ret = engine.getGooglePlayStatus(index);
		if( ret == null )
			return "";
		else
			return ret;
	}

	public String google_play_get_item_price_for_id(String key) {
		String ret = engine.getGooglePlayPri(key);
		if( ret == null )
			return "";
		else
			return ret;
	}

	public String google_play_get_item_price_for_index(int index) {
		String ret = engine.getGooglePlayValue(index);
		if( ret == null )
			return "";
		else
			return ret;
	}


	public String google_play_func_get_item_id_for_id(String key) {
		String ret = engine.getGooglePlayFromString(key);
		if( ret == null )
			return "";
		else
			return ret;
	}

	public String google_play_func_get_purchase_data(String key) {
		String ret = engine.getGooglePlayOrderId(key);
		if( ret == null )
			return "";
		else
			return ret;
	}

	public String google_play_func_get_purchase_signature(String key) {
		String ret = engine.getGooglePlayYear(key);
		if( ret == null )
			return "";
		else
			return ret;
	}
	public String google_play_func_get_purchase_token(String key) {
		String ret = engine.getGooglePlayDate(key);
		if( ret == null )
			return "";
		else
			return ret;
	}

	public void google_play_func_get_item_info(String key) {
	    // Splits a comma-separated list. For example, "a,b," gives ["a","b"] because trailing
	    // empty parts are dropped, spaces are kept, and "" gives [""].
	    String[] array = key.split(",");
		engine.requestGooglePlayItemInfo(array);
	}

	public void google_play_func_purchase_item(String key, int protocol) {
		engine.purchaseGooglePlayItem(key, protocol!=0);
	}

	public void google_play_func_use_item(String key) {
		engine.useGooglePlayItem(key);
	}
	public void google_play_func_acknowledge_item(String key) {
		engine.acknowledgeGooglePlayItem(key);
	}
	public void google_play_func_check_item_in_hand(String key) {
		engine.checkItemInHand(key);
	}

	public int google_play_func_check_item_in_hand_local(String key) {
		return engine.getGooglePlayItemSelected(key);
	}

	public void smartbeat_func_leave_bread_crumbs(String str)
	{
		engine.traceMessage(str);
	}
	public void smartbeat_func_add_extra_data(String key, String value)
	{
		engine.setCustomKey(key, value);
	}
	public void smartbeat_func_set_user_id(String userId)
	{
		engine.setUserId(userId);
	}

	public void partytrack_func_send_event(int eventId)
	{
		engine.sendPartyTrackEvent(eventId);
	}
	public void partytrack_func_send_payment(String item, double price, String currency, int count)
	{
		// The price is narrowed to float, which keeps only about 7 significant digits.
		engine.sendPartyTrackPayment(item, (float) price, currency, count);
	}
	public void partytrack_func_set_configure(String key, String value)
	{
		engine.setPartyTrackConfigure(key, value);
	}
	public void partytrack_func_set_debug_mode(int n)
	{
		engine.setPartyTrackDebugMode(n!=0);
	}
	public void partytrack_func_start(int id, String key)
	{
		engine.startPartyTrack(id, key);
	}

	public void location_request()
	{
		engine.requestLocation();
	}
	public void location_delete()
	{
		engine.deleteLocation();
	}

	public int get_battery_level()
	{
		return engine.getBatteryLevel();
	}
	public int get_battery_state()
	{
		return engine.getBatteryStatus();
	}
	public double get_display_scale()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		engine.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Returns densityDpi, an integer density such as 480, widened to double.
		return metrics.densityDpi;
	}
	public double get_display_dpi()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		engine.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The physical horizontal dpi, which is often a fractional value unlike densityDpi.
		return metrics.xdpi;
	}
	public int get_display_width()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		engine.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
	public int get_display_height()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		engine.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}
	public int get_status_bar_height()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		engine.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Estimated rather than measured: 25 dp scaled by density and rounded up. For example,
		// density 2.625 gives 65.625, which becomes 66 px.
		return (int) Math.ceil((metrics.density * 25));
	}
	
	public void set_render_sleep_time_mills(int n)
	{
		engine.setRenderSleepTimeMillis(n);
	}
	
	public void init_render_sleep_time_mills()
	{
		engine.resetRenderSleepTimeMillis();
	}
	
	public String base_64_encode(byte[] data)
	{
		return Util.base64Encode(data);
	}
	public byte[] base_64_decode(String base64Text)
	{
		return Util.base64Decode(base64Text);
	}
	public byte[] gzip_compress(byte[] data)
	{
		try {
			return Util.gzip(data);
		} catch (IOException e) {
			// A failure gives an empty array rather than null or an exception.
			return new byte[0];
		}
	}
	public byte[] gzip_expand(byte[] data)
	{
		try {
			return Util.gunzip(data);
		} catch (IOException e) {
			return new byte[0];
		}
	}
	public String url_encode(String str)
	{
		try {
			return Util.urlEncode(str);
		} catch (UnsupportedEncodingException e) {
			// An unsupported encoding gives "" rather than an exception.
			return "";
		}
	}
	public String url_decode(String str)
	{
		try {
			return Util.urlDecode(str);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public int md5_init()
	{
		MessageDigest md = null;
		// Stays -1 if MD5 is unavailable, and in that case nothing is added to the map.
		int result = -1;
		try {
			md = MessageDigest.getInstance("MD5");
			
		    // The id comes from the engine's shared pool, so it stays reserved until md5_free
		    // hands it back.
		    result = engine.nextAckId();
		    m_md5_map.put( result, md );
		    
		} catch (NoSuchAlgorithmException e) {
		}
		
		return result;
	}

	public void md5_free(int ackid)
	{
		m_md5_map.remove( ackid );
		
		// The id goes back to the engine whether or not an entry existed for it.
		engine.addAckId( ackid );
	}
	
	public void md5_append(int ackid,byte[] data)
	{
		MessageDigest md = m_md5_map.get(ackid);
	    // An unknown or already freed id is silently ignored.
	    if( md != null )
	    {
	    	md.update(data, 0, data.length);
	    }
	}
	
	public String md5_to_hex_string(int ackid)
	{
		String strHex = "";
		MessageDigest md = m_md5_map.get(ackid);
	    // Gives "" for an unknown id, so it must be called before md5_free.
	    if( md != null )
	    {
			strHex = Util.digestToHex(md);
	    }
		
		return strHex;
	}

	public String hmac_sha_1_encode(byte[] data,String key)
	{
		try {
			return Util.hmacSha1(data, key);
		} catch (NoSuchAlgorithmException e) {
			// Both checked failures give "" instead of a hex string.
			return "";
		} catch (InvalidKeyException e) {
			return "";
		}
	}
	
	public String hmac_sha_256_encode(byte[] data,String key)
	{
		try {
			return Util.hmacSha256(data, key);
		} catch (NoSuchAlgorithmException e) {
			return "";
		} catch (InvalidKeyException e) {
			return "";
		}
	}
	
	public String sha_1_encode(byte[] resourceBuffer)
	{
		try {
			// A missing SHA-1 provider gives "".
			return Util.sha1OfBytes(resourceBuffer);
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}


	public String sha_256_encode(byte[] resourceBuffer)
	{
		try {
			return Util.sha256OfBytes(resourceBuffer);
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
	
	public String sha_1_encode(String secret)
	{
		try {
			return Util.sha1(secret);
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	public String sha_256_encode(String secret)
	{
		try {
			return Util.sha256(secret);
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
	
	/**
	 * Encrypts with the whole of key, unlike aes_decrypt, which uses only the first 16
	 * characters. key must therefore encode to 16, 24 or 32 bytes. Any other length fails in init
	 * with InvalidKeyException. Every checked failure returns an empty array with nothing logged.
	 * Runtime exceptions, such as a null key, still propagate.
	 */
	public byte[] aes_encrypt(String key, byte[] data,String encType)
	{
		SecretKeySpec keySpec;
		byte[] result = new byte[0];
		
		try {
			keySpec = new SecretKeySpec(key.getBytes(),"AES");
			Cipher cipher = Cipher.getInstance(encType);
			// No IV is passed here: the cipher makes one, which goes in front of the cipher text
			// as aes_decrypt reads it.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			result = cipher.doFinal(data);
			// A mode that uses no IV, such as ECB, returns the bare cipher text. With
			// "AES/CBC/PKCS5Padding", 20 bytes of data give 32 bytes of cipher text plus a 16-byte
			// IV, 48 bytes in all.
			if (cipher.getIV() != null)
				result = ByteBuffer.allocate(cipher.getIV().length + result.length).put(cipher.getIV()).put(result).array();
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidKeyException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		}

		return result;
	}

	// The first 16 bytes of data are the IV, the rest is the cipher text
	public byte[] aes_decrypt(String key, byte[] data,String encType)
	{
		// Both copies run before the try. When data is shorter than 16 bytes, the second copy
		// throws IllegalArgumentException to the caller instead of an empty array coming back.
		byte[] byteIV = Arrays.copyOfRange(data, 0, 16);
		byte[] byteData = Arrays.copyOfRange(data, 16, data.length);
		SecretKeySpec keySpec;
		byte[] result = new byte[0];
		
		try {
			// A key shorter than 16 characters throws here and lands in the final catch, giving an
			// empty array. Non-ASCII characters can encode to a byte count AES rejects.
			keySpec = new SecretKeySpec(key.substring(0,	16).getBytes(), "AES");
			IvParameterSpec iv = new IvParameterSpec(byteIV);

			Cipher cipher = Cipher.getInstance(encType);
			cipher.init(Cipher.DECRYPT_MODE, keySpec,iv);
			// Any failure is logged and leaves result as the empty array, so callers can only test
			// its length.
			result = cipher.doFinal(byteData);
		} catch (NoSuchAlgorithmException e) {
			Util.log("NoSuchAlgorithmException: " + e.toString());	
		} catch (NoSuchPaddingException e) {
			Util.log("NoSuchPaddingException: " + e.toString());	
		} catch (InvalidKeyException e) {
			Util.log("InvalidKeyException: " + e.toString());	
		} catch (IllegalBlockSizeException e) {
			Util.log("IllegalBlockSizeException: " + e.toString());	
		} catch (BadPaddingException e) {
			Util.log("BadPaddingException: " + e.toString());	
		} catch (Exception e) {
		    Util.log( "Exception: " + e.toString());
		}
		
		return result;
	}

	public void start_connect(int id,final HttpUriRequest req)
	{
		// The id is chosen by the caller and later used by stop_connect to cancel the same task.
		engine.startHttpTask(id, req);
	}
	public void stop_connect(int id)
	{
		engine.cancelHttpTask(id);
	}
	
	public void socketio_connect(int id,String domain,String namespace,String query)
	{
		// The id names the connection for the later socketio_send, socketio_disconnect and
		// socketio_free calls.
		engine.connectSocketIO(id, domain, namespace, query);
	}

	public void socketio_disconnect(int id)
	{
		engine.socketDisconnect(id);
	}

	public void socketio_free(int id)
	{
		engine.freeSocketIO(id);
	}

	public void socketio_send(int id,String event,Object[] args)
	{
		engine.emitSocketIO(id, event, args);
	}

	public void socketio_send_callback(int id,Object[] args,int ack)
	{
		engine.onAckResponse(id, args, ack);
	}

	public void socketio_send_with_ack(int id,String event,int[] ints,String[] strings,Object[] args)
	{
		// The int and string arrays are passed to the engine alongside args unchanged.
		engine.emitSocketIOEvent(id, event, ints, strings, args);
	}
	public void websocket_open(int id,String url)
	{
		// The id names the socket for the later websocket_send and websocket_close calls.
		engine.openWebSocket(id, url);
	}
	public void websocket_send(int id,String data)
	{
		engine.sendWebSocket(id, data);
	}
	public void websocket_close(int id)
	{
		engine.closeWebSocket(id);
	}
}
