/*
 * Hosts a native engine inside an Android activity. Activity lifecycle calls, UI events and
 * network results are forwarded to KineticNativeInterface, and the native side calls back into the
 * public methods to build views, dialogs, video, Socket.IO and WebSocket connections, HTTP tasks,
 * purchases, downloads and alarms. onCreateEngine must run before the rest, because it creates the
 * lock, the root FrameLayout, the cookie context, the ack maps and the native interface that the
 * other methods use. Requests from the native side are mostly posted to the UI thread. Results go
 * back into native code while synchronized on lock, and exceptions from those calls are shown as
 * toasts through reportError.
 */
package jp.co.talrovo.kineticlib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;
import io.socket.engineio.client.Transport;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import jp.co.talrovo.vaanigemalib.downloader.Downloader;
import app.ui.Util;

public class KineticEngine {
    /**
     * Application context. It is read for display metrics in setEditTextSize, for the alarm
     * service in the notification methods and for the cookie sync manager in clearCookies.
     * onDestroyEngine sets it to null.
     */
    public Context appContext = null;
    public Activity activity = null;

    /**
     * Monitor created in onCreateEngine. Most JNI calls in this class hold it, whether they come
     * from the UI thread, the video frame executor or an HTTP task thread, so native code receives
     * them one at a time. It is null before onCreateEngine, and synchronizing on null throws
     * NullPointerException.
     */
    public Object lock = null;
    /**
     * True from the end of onResumeEngine until the start of onPauseEngine. startVideo and
     * restartVideo do nothing while it is false. The video callbacks and the frame ticks check it
     * again when they fire.
     */
    public boolean resumed = false;
    public KineticNativeInterface nativeInterface = null;
    /**
     * Content view of the activity and the parent of the GL view, the edit text, the video
     * container and the web panel. It is null before onCreateEngine and after onDestroyEngine, and
     * the methods that add views check it first.
     */
    public FrameLayout rootLayout = null;
    public KineticGLView glView = null;
    public EditText editText = null;
    /**
     * These two are non-null only while a video started by startVideo is on screen. releaseVideo
     * removes both and sets them back to null, and restartVideo treats a null videoView as meaning
     * no video is playing.
     */
    public MovieLayout videoContainer = null;
    public MovieView videoView = null;
    /**
     * Set before a web panel request is posted and cleared once showWebView has run on the UI
     * thread. This lets isWebViewActive report true during the gap before webViewOverlay exists.
     */
    public boolean webViewLoading = false;
    public WebPanel webViewOverlay = null;
    public boolean moviePlaying = false;
    /**
     * Video volume on a 0 to 255 scale. onPrepared divides it by 255, so 255 plays at full volume
     * and 128 at about 0.5.
     */
    public int soundVolume = 0;
    /**
     * Runs the sound-only frame tick every 100 ms while a video plays. It is created in startVideo
     * and shut down in releaseVideo.
     */
    public ScheduledExecutorService frameExecutor = null;
    /**
     * HTTP tasks keyed by ack id, so that cancelHttpTask can find them. It is created in
     * onCreateEngine and is null before that.
     */
    SparseArray asyncTasks = null;

    /**
     * httpContext carries cookieStore into every HttpDownloadTask request, so cookies set by one
     * response are sent with later ones. The Socket.IO handshake reads the same store to build its
     * Cookie header.
     */
    private HttpContext httpContext = null;
    private CookieStore cookieStore = null;
    /**
     * Domain of the last cookie that syncCookiesFromStore copied into the WebView cookie manager.
     * restoreCookies reads cookies back only for this domain, and it does nothing while the field
     * is null.
     */
    private String cookieDomain = null;
    /**
     * The single Socket.IO connection. It is package-private because SocketEmitTask emits on it,
     * and each connectSocketIO call replaces it.
     */
    Socket socket = null;
    /**
     * Server acks that are waiting for a native reply, keyed by the random ids from
     * stashAckCallback. onAckResponse answers each one and removes it, and freeSocketIO clears
     * them all.
     */
    private HashMap ackCallbacks = null;
    /**
     * Field of the name input dialog. It is kept here so that prepareNameInputDialog can refill
     * the field that createNameInputDialog made.
     */
    private EditText inputEditText = null;
    /**
     * Pool of free ack ids, used as a stack. ackCounter is the size of the id range handed out so
     * far; nextAckId shows how both grow.
     */
    public ArrayList ackIds = null;
    public int ackCounter = 0;

    private static final int DEFAULT_RENDER_SLEEP_TIME_MILLIS = 13;
    /**
     * Least time in ms between two GL frames; KineticRenderer sleeps to keep it.
     */
    public int renderSleepTimeMillis = DEFAULT_RENDER_SLEEP_TIME_MILLIS;

    private LocationManager locationManager;
    /**
     * Raw EXTRA_STATUS and EXTRA_LEVEL values from the last battery broadcast. Both are 0 until
     * the first broadcast after onResumeEngine arrives, and the level is not converted to a
     * percentage here.
     */
    private int batteryLevel;
    private int batteryStatus;
    /**
     * Static, so every engine shares it, and each new engine resets it to null in its constructor.
     */
    public static String lastValue;

    /**
     * Handles market ownership checks and the saved record of past purchases. The checkMarketItem,
     * purchaseItem and startMarketPurchase paths all use it.
     */
    public MarketPurchaseHelper marketHelper;
    /**
     * Billing bridge set through setGooglePlayBilling; it is null until then. setupGooglePlay
     * skips its work when the bridge is null, and the other methods that call the bridge need it
     * set.
     */
    public PlatformBridge googlePlayBilling;

    /**
     * Only stores the contexts and resets the battery and market state. No lock, view or native
     * interface exists until onCreateEngine runs.
     */
    public KineticEngine(Context context, Activity activity) {
        this.appContext = context;
        this.activity = activity;

        this.locationManager = null;

        batteryLevel = 0;
        batteryStatus = 0;
        lastValue = null;

        marketHelper = new MarketPurchaseHelper();
        googlePlayBilling = null;
    }

    public void initialize() {}

    /**
     * Runs the initialize hook on the UI thread when an activity is attached, and directly on the
     * calling thread when none is.
     */
    public void postInitialize() {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KineticEngine.this.initialize();
                }
            });
        } else {
            this.initialize();
        }
    }

    /**
     * Adds a full-size GL view only when the root exists and no GL view is attached, so repeated
     * calls after a video ends do not stack two views. The view is appended after the existing
     * children, so it draws above a video container inserted at index 0.
     */
    public void attachGLView() {
        if (this.rootLayout != null) {
            if (this.glView == null) {
                this.glView = new KineticGLView(this);
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT
                        );
                this.rootLayout.addView(this.glView, params);
            }
        }
    }

    /**
     * The order matters here: lock is built before any JNI call that holds it, and JniOnInit runs
     * before JniOnCreate.
     */
    public void onCreateEngine(Bundle savedInstanceState) {
        this.traceStatus( "Engine: onCreateFromActivity");

        this.resumed = false;
        this.lock = new Object();
        // While this activity is in front, the hardware volume keys change the music stream.
        this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Socket.IO の ack の ID を生成する準備
        this.initAckIds();

        this.asyncTasks = new SparseArray();

        // cookie の利用を開始
        CookieSyncManager.createInstance(this.activity);
        // createInstance must be called before getInstance. After startSync, the sync manager
        // flushes WebView cookies to storage in the background.
        CookieSyncManager.getInstance().startSync();
        this.httpContext = new BasicHttpContext();
        this.cookieStore = new BasicCookieStore();
        this.httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);
        this.ackCallbacks = new HashMap();

        this.nativeInterface = new KineticNativeInterface(this);
        // JniOnInit receives the configured app id. It is called without holding lock, and it is
        // the first JNI call this class makes.
        this.nativeInterface.JniOnInit(KineticConfig.appId);

        // JniOnCreate receives 1 on a fresh start and 0 when the activity is recreated with saved
        // state.
        synchronized (this.lock) {
            if (savedInstanceState == null)
                this.nativeInterface.JniOnCreate(1);
            else
                this.nativeInterface.JniOnCreate(0);
        }

        // The root replaces any previous content view and starts out black, so any area that no
        // child covers shows black.
        this.rootLayout = new FrameLayout(this.activity);
        this.rootLayout.setBackgroundColor(Color.BLACK);
        this.activity.setContentView(this.rootLayout);

        this.editText = null;

        // Notification channels exist only from Android O on, hence the version check. The channel
        // id and its visible name come from KineticConfig, and the channel's notifications show
        // their full content on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    KineticConfig.channelIdKey,
                    KineticConfig.appTitle,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(channel);
        }
    }

    public void resumeOptionalFeatures() {}

    /**
     * Attaches the root as the content view again. It then either creates the GL view (on the
     * first resume, or after removeViews) or resumes the existing one. resumed is set only after
     * JniOnResume, so frame ticks and video callbacks wait until native code has resumed.
     */
    public void onResumeEngine() {
        traceStatus( "Engine: onResume");
        synchronized (this.lock) {
            moviePlaying = false;
            this.activity.setContentView(this.rootLayout);

            if (this.glView == null) {
                attachGLView();
            } else if (this.glView != null) {
                this.glView.onResume();
            }

            // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current values right
            // after registering, not only at the next change. onPauseEngine unregisters it.
            IntentFilter batteryFilter = new IntentFilter();
            batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            this.activity.registerReceiver(this.batteryReceiver, batteryFilter);

            try {
                this.nativeInterface.JniOnResume();
            } catch (Exception e) {
                this.reportError("onResume: " + e.toString());
            }

            resumed = true;
        }
    }

    /**
     * Keeps the latest battery values for getBatteryLevel and getBatteryStatus. It is registered
     * only between resume and pause.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0); //充電状態
                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,0); //バッテリーの残量
            }
        }
    };

    /**
     * resumed is cleared before lock is taken, so a frame tick or video callback that fires
     * meanwhile already sees the pause.
     */
    public void onPauseEngine() {
        traceStatus( "Engine: onPause");

        resumed = false;
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnPause();
            } catch (Exception e) {
                this.reportError("onPause: " + e.toString());
            }
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // so every pause must follow a resume.
            activity.unregisterReceiver(batteryReceiver);
        }

        if (this.glView != null) {
            this.glView.setVisibility(View.VISIBLE);
            // The GL view is paused outside lock, after native code has already been told about
            // the pause.
            this.glView.onPause();
        }

        // Any video is stopped and released rather than paused. onResumeEngine does not start it
        // again; only a later startVideo or restartVideo shows a video.
        if (this.videoView != null)
            stopVideoPlayback();

        if (this.locationManager != null)
            this.locationManager = null;
    }

    public void startLocationUpdates() {}

    public void onStartEngine() {
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnStart();
            } catch (Exception e) {
                this.reportError("onStart: " + e.toString());
            }
        }
    }

    /**
     * True while a panel is open, or while a request to open one is still queued on the UI thread.
     */
    public boolean isWebViewActive() {
        return webViewLoading || webViewOverlay != null;
    }

    /**
     * Can be called from any thread; the panel itself is built on the UI thread.
     */
    public void showWebViewOnUi(final String url_str, final String return_str) {
        webViewLoading = true;

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KineticEngine.this.showWebView(url_str, return_str);
                KineticEngine.this.webViewLoading = false;
            }
        });
    }

    /**
     * Does nothing when a panel is already open or the root is gone, so a second request made
     * while a panel shows is dropped. When the panel closes through its own listener,
     * restoreCookies copies WebView cookies back into the HTTP cookie store.
     */
    public void showWebView(String url_str, String return_str) {
        if (this.rootLayout != null) {
            if (webViewOverlay == null) {
                webViewOverlay = new WebPanel(this.activity, this.rootLayout, url_str, return_str, new WebPanel.ActionListener() {
                    @Override
                    public void onClose() {
                        webViewOverlay = null;
                        restoreCookies();
                    }

                    @Override
                    public void onNativeLink(String url) {
                        // Links that the panel passes back as native links go to native code while
                        // holding lock, and failures become toasts.
                        synchronized (lock) {
                            try {
                                nativeInterface.JniWebViewOnUrlLoading(url);
                            } catch (Exception e) {
                                reportError(e.toString());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Reports that the HTTP request for this ack has finished. HttpDownloadTask.onPostExecute
     * calls it on the UI thread.
     */
    public void onFinishConnect(final int ack) {
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnFinishConnect(ack);
            } catch (Exception e) {
                this.reportError(e.toString());
            }
        }
    }

    /**
     * Error counterpart of onFinishConnect. HttpDownloadTask passes error type 0 and a message
     * meant for the user.
     */
    public void onConnectError(final int ack, final int errorType, final String errorMessage) {
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnConnectError(ack, errorType, errorMessage);
            } catch (Exception e) {
                this.reportError(e.toString());
            }
        }
    }

    /**
     * Called on the HTTP task's background thread before any body data. It passes the declared
     * length, which is negative when the server gave none, the status code and all response
     * headers.
     */
    public void onReceiveHeader(int ack, long contentLength, int statusCode, Header[] headers) {
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnReceiveHeader(ack, contentLength, statusCode, headers);
            } catch (Exception e) {
                this.reportError(e.toString());
            }
        }
    }

    /**
     * Also called on the background thread. data is the task's reused 1 MB buffer and only its
     * first len bytes are valid. The next read overwrites the buffer, so native code must copy
     * whatever it keeps before this call returns.
     */
    public void onReceiveData(int ack, byte[] data, long len) {
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnReceiveData(ack, data, len);
            } catch (Exception e) {
                this.reportError(e.toString());
            }
        }
    }

    public void onStopEngine() {
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnStop();
            } catch (Exception e) {
                this.reportError("onStop: " + e.toString());
            }
        }
    }

    /**
     * Video and views are released inside lock, after JniOnDestroy. The references are then
     * dropped, and after that any method that uses activity or nativeInterface without a null
     * check throws NullPointerException.
     */
    public void onDestroyEngine() {
        traceStatus( "Engine: onDestroy");

        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnDestroy();
            } catch (Exception e) {
                this.reportError("onDestroy: " + e.toString());
            }

            this.releaseVideo();
            this.removeViews();
        }

        this.rootLayout = null;
        this.nativeInterface = null;
        this.googlePlayBilling = null;
        this.activity = null;
        this.appContext = null;
    }

    public void onLowMemory() {
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnLowMemory();
            } catch (Exception e) {
                this.reportError(e.toString());
            }
        }
    }

    /**
     * Only intents that carry a data URI reach native code, passed as a string; other new intents
     * are ignored.
     */
    public void onNewIntentEngine(Intent intent) {
        traceStatus("Engine: onNewIntent");
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                synchronized (this.lock) {
                    try {
                        this.nativeInterface.JniOnNewIntentUri(data.toString());
                    } catch (Exception e) {
                        this.reportError(e.toString());
                    }
                }
            }
        }
    }

    public void onBackPressedEngine() {
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnBackPressed();
            } catch (Exception e) {
                this.reportError(e.toString());
            }
        }
    }

    /**
     * Request code 1000 is the location permission request; only the first grant result is read,
     * and none (a dismissed prompt) counts as refused.
     */
    public void onRequestPermissionsResultEngine(int requestCode, String[] permissions, int[] grantResults) {
        // A grant calls the startLocationUpdates hook, whose body is empty in this class. A
        // refusal is reported to native code.
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            } else {
                synchronized (this.lock) {
                    try {
                        this.nativeInterface.JniLocationOnFail();
                    } catch (Exception e) {
                        this.reportError(e.toString());
                    }
                }
            }
        }
    }

    public String getMarketDeviceId() {
        return null;
    }

    /**
     * Native code is notified first. Returning false then tells Android not to show an options
     * menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnCreateOptionsMenu();
            } catch (Exception e) {
                this.reportError(e.toString());
            }
        }

        return false;
    }

    /**
     * Shows dialog id minVersion + 2001 through Util. createDialog routes that id to
     * createEditMsgDialog, which reads the title, the starting text and the button labels from
     * this bundle.
     */
    public void showEditDialog(String title_str, String edit_start_str, String edit_initial_str, String ok_button_str, String cancel_button_str, String init_button_str) {
        Bundle bundle = new Bundle();
        bundle.putString("title_str", title_str);
        bundle.putString("edit_start_str", edit_start_str);
        bundle.putString("edit_initial_str", edit_initial_str);
        bundle.putString("ok_button_str", ok_button_str);
        bundle.putString("cancel_button_str", cancel_button_str);
        bundle.putString("init_button_str", init_button_str);
        Util.showDialogWithBundle(this.activity, KineticConfig.minVersion + 2001, bundle);
    }

    /**
     * The OK path passes the text through Util.stripSurrogatePairs, while the titled variant below
     * passes it raw. Cancel hands back the starting text, not what was typed. edit_start_str must
     * be non-null because setSelection reads its length.
     */
    public Dialog createEditMsgDialog(int id, Bundle args) {
        final String title_str = args.getString("title_str");
        final String edit_start_str = args.getString("edit_start_str");
        final String ok_button_str = args.getString("ok_button_str");
        final String cancel_button_str = args.getString("cancel_button_str");

        // A new field for each dialog. The local variable shadows the editText field, so the
        // overlay field made by createEditText is left untouched.
        final EditText editText = new EditText(this.activity);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText(edit_start_str);

        final DialogInterface.OnClickListener butOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String edit_end_str = Util.stripSurrogatePairs(editText.getText().toString());
                Util.removeDialog(KineticEngine.this.activity, KineticConfig.minVersion + 2001);
                KineticEngine.this.onOkEditBox(edit_end_str);
            }
        };

        final DialogInterface.OnClickListener butCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.removeDialog(KineticEngine.this.activity, KineticConfig.minVersion + 2001);
                KineticEngine.this.cancelEditBox(edit_start_str);
            }
        };

        // Selects the whole starting text, so the first keystroke replaces it.
        editText.setSelection(0, edit_start_str.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // The dialog is not cancelable, so the back key and taps outside it do not close it; only
        // the two buttons end it.
        builder.setCancelable(false);
        builder.setView(editText);
        builder.setTitle(title_str);
        builder.setPositiveButton(ok_button_str, butOkListener);
        builder.setNegativeButton(cancel_button_str, butCancelListener);

        return builder.create();
    }

    /**
     * Runs each time a dialog is about to show. The three edit dialog ids go to their own prepare
     * methods and any other id goes to Util.restoreDialog. Of the three prepare methods, only the
     * name dialog's has a body.
     */
    public void prepareDialog(int id, Dialog dialog ,Bundle args) {
        if (id == KineticConfig.minVersion + 2000) {
            prepareNameInputDialog(id, dialog, args);
        } else if (id == KineticConfig.minVersion + 2001) {
            prepareEditMsgDialog(id, dialog, args);
        } else if (id == KineticConfig.minVersion + 2002) {
            prepareTitledEditDialog(id, dialog, args);
        } else {
            Util.restoreDialog(id, dialog, args);
        }
    }

    public void prepareEditMsgDialog(int id, Dialog dialog, Bundle args) {
    }

    /**
     * Takes the same bundle as showEditDialog but uses dialog id minVersion + 2002, so its results
     * go to the EditMsg native callbacks instead of the EditBox ones.
     */
    public void showSecondEditDialog(String title_str, String edit_start_str, String edit_initial_str, String ok_button_str, String cancel_button_str, String init_button_str) {
        Bundle bundle = new Bundle();
        bundle.putString("title_str", title_str);
        bundle.putString("edit_start_str", edit_start_str);
        bundle.putString("edit_initial_str", edit_initial_str);
        bundle.putString("ok_button_str", ok_button_str);
        bundle.putString("cancel_button_str", cancel_button_str);
        bundle.putString("init_button_str", init_button_str);
        Util.showDialogWithBundle(this.activity, KineticConfig.minVersion + 2002, bundle);
    }

    /**
     * Built the same way as createEditMsgDialog. It differs in its dialog id and in reporting OK
     * and Cancel through onOkEditMsg and cancelEditMsg.
     */
    public Dialog createTitledEditDialog(int id, Bundle args) {
        final String title_str = args.getString("title_str");
        final String edit_start_str = args.getString("edit_start_str");
        final String ok_button_str = args.getString("ok_button_str");
        final String cancel_button_str = args.getString("cancel_button_str");

        final EditText editText = new EditText(this.activity);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText(edit_start_str);

        final DialogInterface.OnClickListener butOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String edit_end_str = editText.getText().toString();
                Util.removeDialog(KineticEngine.this.activity, KineticConfig.minVersion + 2002);
                KineticEngine.this.onOkEditMsg(edit_end_str);
            }
        };

        final DialogInterface.OnClickListener butCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.removeDialog(KineticEngine.this.activity, KineticConfig.minVersion + 2002);
                KineticEngine.this.cancelEditMsg(edit_start_str);
            }
        };

        editText.setSelection(0, edit_start_str.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setCancelable(false);
        builder.setView(editText);
        builder.setTitle(title_str);
        builder.setPositiveButton(ok_button_str, butOkListener);
        builder.setNegativeButton(cancel_button_str, butCancelListener);

        return builder.create();
    }

    public void prepareTitledEditDialog(int id, Dialog dialog, Bundle args) {
    }

    /**
     * Starts the pool with id 0 and a range size of 1, so the first nextAckId call returns 0.
     */
    public void initAckIds() {
        this.ackIds = new ArrayList();
        this.ackIds.add(0);
        this.ackCounter = 1;
    }

    /**
     * Traced from a fresh pool, the calls return 0, then 1 (the range becomes 1), then 3 and 2
     * (ids 2 and 3 are added, the counter becomes 4), then 7, 6, 5 and 4 (ids 4 to 7 are added,
     * the counter becomes 8). Ids returned through addAckId sit at the end of the list and are
     * handed out again first.
     */
    public int nextAckId() {
        // 空き ID が尽きたら範囲を倍に広げる
        if (this.ackIds.size() == 0) {
            for (int i = this.ackCounter; i < this.ackCounter * 2; ++i)
                this.ackIds.add(Integer.valueOf(i));
            this.ackCounter *=2 ;
        }
        int lastIndex = this.ackIds.size() - 1;
        int value = (Integer) this.ackIds.get(lastIndex);
        this.ackIds.remove(lastIndex);
        return value;
    }

    /**
     * Puts an id back in the pool. An id that is already there is not added twice, so the pool
     * never hands the same id to two callers at once.
     */
    public void addAckId(int oldAckId) {
        if (!this.ackIds.contains(oldAckId))
            this.ackIds.add(oldAckId);
    }

    /**
     * Replaces any existing field. setWidth and setHeight take pixels, and the margins place the
     * field's top-left corner inside the root. An input_type of 0 creates the field hidden; any
     * other value shows it.
     */
    public void createEditText(
            String edit_value,
            int left_margin,
            int top_margin,
            int width,
            int height,
            int input_type
    ) {
        this.removeEditText();

        this.editText = new EditText(this.activity);
        this.editText.setBackgroundColor(Color.WHITE);
        this.editText.setTextColor(Color.BLACK);
        this.editText.setWidth(width);
        this.editText.setHeight(height);
        this.editText.setText(edit_value);
        this.editText.setPadding(0, 0, 0, 0);
        this.editText.setVisibility(input_type == 0 ? View.INVISIBLE : View.VISIBLE);
        // Clears the multi-line flag from the default input type, so the field takes a single line
        // of text.
        int flags = this.editText.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        this.editText.setInputType(flags);

        FrameLayout.LayoutParams params
                = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = top_margin;
        params.leftMargin = left_margin;

        // Without a root the field is still stored but never shown. The margin setters below then
        // read layout params that only addView provides.
        if (this.rootLayout != null)
            rootLayout.addView(this.editText, params);
    }

    /**
     * Detaches the field and forgets it; it does nothing when no field exists.
     */
    public void removeEditText() {
        if (this.editText != null) {
            if (this.rootLayout != null)
                this.rootLayout.removeView(this.editText);
            this.editText = null;
        }
    }

    /**
     * Removes only the GL view and the edit text, leaving any video container or web panel in
     * place. onResumeEngine and stopMovie recreate the GL view through attachGLView when needed.
     */
    public void removeViews() {
        if (this.rootLayout != null) {
            if (this.glView != null) {
                this.rootLayout.removeView(this.glView);
                this.glView = null;
            }
            if (this.editText != null) {
                this.rootLayout.removeView(this.editText);
                this.editText = null;
            }
        }
    }

    /**
     * Returns 1 while a field made by createEditText exists, even one that was never added because
     * there was no root.
     */
    public int hasEditText() {
        if (this.editText != null)
            return 1;
        else
            return 0;
    }

    public void setEditTextVisible(int is_visible) {
        if (this.editText != null) {
            if (is_visible == 0)
                this.editText.setVisibility(View.INVISIBLE);
            else
                this.editText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Margins change through the FrameLayout params the field got in createEditText. Calling
     * setLayoutParams again is what makes the view lay itself out with the new values.
     */
    public void setEditTextMargins(int left_margin, int top_margin) {
        if (this.editText != null) {
            FrameLayout.LayoutParams params
                    = (FrameLayout.LayoutParams)this.editText.getLayoutParams();
            params.topMargin = top_margin;
            params.leftMargin = left_margin;
            this.editText.setLayoutParams(params);
        }
    }

    public void setEditTextTopMargin(int top_margin) {
        if (this.editText != null) {
            FrameLayout.LayoutParams params
                    = (FrameLayout.LayoutParams)this.editText.getLayoutParams();
            params.topMargin = top_margin;
            this.editText.setLayoutParams(params);
        }
    }

    public void setEditTextLeftMargin(int left_margin) {
        if (this.editText != null) {
            FrameLayout.LayoutParams params
                    = (FrameLayout.LayoutParams)this.editText.getLayoutParams();
            params.leftMargin = left_margin;
            this.editText.setLayoutParams(params);
        }
    }

    public void setEditTextDimensions(int width, int height) {
        if (this.editText != null) {
            this.editText.setWidth(width);
            this.editText.setHeight(height);
        }
    }

    public void setEditTextBounds(int left_margin, int top_margin, int width, int height) {
        if (this.editText != null) {
            this.editText.setWidth(width);
            this.editText.setHeight(height);
            FrameLayout.LayoutParams params
                    = (FrameLayout.LayoutParams)this.editText.getLayoutParams();
            params.topMargin = top_margin;
            params.leftMargin = left_margin;
            this.editText.setLayoutParams(params);
        }
    }

    public void setEditTextWidth(int width) {
        if (this.editText != null)
            this.editText.setWidth(width);
    }

    public void setEditTextHeight(int height) {
        if (this.editText != null)
            this.editText.setHeight(height);
    }

    /**
     * setTextSize takes scaled pixels, so dividing by scaledDensity turns ptSize into a pixel
     * size. For example, 30 on a screen whose scaledDensity is 3.0 becomes 10 sp, which draws 30
     * pixels tall.
     */
    public void setEditTextSize(int ptSize) {
        if (this.editText != null) {
            float fScale = this.appContext.getResources().getDisplayMetrics().scaledDensity;
            this.editText.setTextSize(ptSize / fScale);
        }
    }

    /**
     * Surrogate pairs are stripped before the text goes to native code, as on the OK path of
     * dialog 2001. Without a field the result is an empty string.
     */
    public String getEditTextValue() {
        if (editText != null)
            return Util.stripSurrogatePairs(this.editText.getText().toString());
        else
            return "";
    }

    /**
     * The four methods below forward dialog results to native code. EditBox is used for dialog id
     * minVersion + 2001 and EditMsg for minVersion + 2002, and Cancel always passes the dialog's
     * starting text.
     */
    public void cancelEditBox(final String starting_value) {
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnCancelOnEditBox(starting_value);
            } catch (Exception e) {
                this.reportError(e.toString());
            }
        }
    }

    public void onOkEditBox(String edit_value) {
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnOkOnEditBox(edit_value);
            } catch (Exception e) {
                this.reportError(e.toString());
            }
        }
    }

    public void cancelEditMsg(final String starting_value) {
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnCancelOnEditMsg(starting_value);
            } catch (Exception e) {
                this.reportError(e.toString());
            }
        }
    }

    public void onOkEditMsg(String edit_value) {
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniOnOkOnEditMsg(edit_value);
            } catch (Exception e) {
                this.reportError(e.toString());
            }
        }
    }

    /**
     * The dialog has one button and the app title as its heading. The OK listener is empty, so
     * native code gets no call when the dialog is dismissed.
     */
    public void showAlertDialog(String message) {
        Util.showOkDialog(this.activity, KineticConfig.appTitle, message, new Util.OkListener() {
            @Override
            public void onOk() {
            }
        });
    }

    public void setEditTextText(String value) {
        if (this.editText != null)
            this.editText.setText(value);
    }

    /**
     * Each channel is 0 to 255, as Color.argb expects; an alpha of 0 makes the background fully
     * transparent.
     */
    public void setEditTextBackground(int alpha, int red, int green, int blue) {
        if (this.editText != null)
            this.editText.setBackgroundColor(Color.argb(alpha, red, green, blue));
    }

    public void setEditTextColor(int alpha, int red, int green, int blue) {
        if (this.editText != null)
            this.editText.setTextColor(Color.argb(alpha, red, green, blue));
    }

    /**
     * Uses dialog id minVersion + 2000. The default name is applied in prepareNameInputDialog each
     * time the dialog shows.
     */
    public void showNameInputDialog(String default_value) {
        Bundle bundle = new Bundle();
        bundle.putString("default_name", default_value);
        Util.showDialogWithBundle(this.activity, KineticConfig.minVersion + 2000, bundle);
    }

    public Dialog createNameInputDialog(int id, Bundle args) {
        this.inputEditText = new EditText(this.activity);

        final DialogInterface.OnClickListener butOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Names longer than 16 UTF-16 units are cut to the first 16, so 20 typed letters
                // arrive as their first 16. On this path the first argument to JniOnEndInputName
                // is always 2.
                String input_name = inputEditText.getText().toString();
                if (input_name.length() > 16)
                    input_name = input_name.substring(0, 16);
                synchronized (lock) {
                    try {
                        nativeInterface.JniOnEndInputName(2, input_name);
                    } catch (Exception e) {
                        reportError(e.toString());
                    }
                }
            }
        };

        // There is no negative button and the dialog is not cancelable, so OK is the only way to
        // close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setCancelable(false);
        builder.setView(this.inputEditText);
        builder.setMessage("名前を入力して下さい。");
        builder .setPositiveButton("OK", butOkListener);

        return builder.create();
    }

    /**
     * Refills the field from default_name when the bundle has one. With no bundle or no such key,
     * the field keeps its current text.
     */
    public void prepareNameInputDialog(int id, Dialog dialog, Bundle args) {
        if (args != null) {
            String default_name = args.getString("default_name");
            if (default_name != null) {
                this.inputEditText.setText(default_name);
                ((AlertDialog)dialog).setView(this.inputEditText);
            }
        }
    }

    /**
     * Counterpart of prepareDialog. The three ids at offsets 2000 to 2002 from minVersion build
     * the dialogs above, and Util.createDialog builds any other id.
     */
    public Dialog createDialog(int id, Bundle args) {
        if (id == KineticConfig.minVersion + 2000) {
            return createNameInputDialog(id, args);
        } else if (id == KineticConfig.minVersion + 2001) {
            return createEditMsgDialog(id, args);
        } else if (id == KineticConfig.minVersion + 2002) {
            return createTitledEditDialog(id, args);
        } else {
            return Util.createDialog(activity, id, args);
        }
    }

    /**
     * dismissWebView runs on the UI thread, so this can be called from any thread.
     */
    public void postDismissWebView() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KineticEngine.this.dismissWebView();
            }
        });
    }

    public void setProgressVisible(boolean show_progress) {}

    /**
     * Destroys the panel without the restoreCookies step that the panel's own close listener
     * performs.
     */
    public void dismissWebView() {
        if (webViewOverlay != null) {
            webViewOverlay.destroy();
            webViewOverlay = null;
        }
    }

    /**
     * Unlike stopVideoPlayback, this puts a GL view back. attachGLView adds one only if
     * restartVideo removed the old one, because startVideo leaves the GL view in place.
     */
    public void stopMovie() {
        moviePlaying = false;
        Util.log("stop movie");
        if (videoView != null) {
            videoView.stopPlayback();
            releaseVideo();
            attachGLView();
        }
    }

    /**
     * onPauseEngine uses this: it stops and releases the video without touching the GL view.
     */
    public void stopVideoPlayback() {
        moviePlaying = false;
        if (videoView != null) {
            videoView.stopPlayback();
            releaseVideo();
        }
    }

    /**
     * Tears down in order: the player from its container, then the container from the root, then
     * the frame executor. A NullPointerException while removing the player is logged and ignored,
     * so the container and the executor are still released.
     */
    public void releaseVideo() {
        try {
            if (videoContainer != null && videoView != null) {
                videoContainer.removeView(videoView);
                videoView = null;
            }
        } catch (NullPointerException e) {
            Util.log("ムービーの破棄に失敗…無視します");
        }

        if (rootLayout != null && videoContainer != null) {
            rootLayout.removeView(videoContainer);
            videoContainer = null;
        }

        if (frameExecutor != null) {
            // shutdown lets a tick that is already running finish, but no new ticks start.
            frameExecutor.shutdown();
            frameExecutor = null;
        }
    }

    /**
     * Hands the message to a mail app through a mailto URI. startActivity throws
     * ActivityNotFoundException when no app can handle it.
     */
    public void sendMail(String address, String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.setData(Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        this.activity.startActivity(intent);
    }

    public void postShowAlertDialog(String message) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KineticEngine.this.showAlertDialog(message);
            }
        });
    }

    /**
     * The message is URL-encoded into the query of a tweet composer address and opened with
     * ACTION_VIEW. If encoding fails, the share is dropped without any report.
     */
    public void shareOnTwitter(String message) {
        try {
            Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + Util.urlEncode(message));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            this.activity.startActivity(intent);
        } catch (UnsupportedEncodingException e) {}
    }

    /**
     * Posts the toast to the UI thread, so it can be called from background threads and while
     * holding lock. It needs activity to be set.
     */
    public void reportError(String message) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KineticEngine.this.showToast(message);
            }
        });
    }

    /**
     * Must run on the UI thread. The message is also logged under its own tag.
     */
    public void showToast(String message) {
        Toast.makeText(this.activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        Util.logWithTag("[KineticToast]", message);
    }

    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        this.activity.startActivity(intent);
    }

    public void logEngine(String message) {
        Util.logWithTag("[KineticEngine]", message);
    }

    public void finishActivity() {
        this.activity.finish();
    }

    /**
     * Both of these check for the activity and its window, so they do nothing before a window
     * exists or after onDestroyEngine.
     */
    public void keepScreenOn() {
        if (this.activity != null && this.activity.getWindow() != null)
            this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void allowScreenOff() {
        if (this.activity != null && this.activity.getWindow() != null)
            this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The sensor variants let the device rotate between both portrait, or both landscape,
     * orientations.
     */
    public void lockPortrait() {
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public void lockLandscape() {
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public void unlockOrientation() {
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * From Android S the insets controller shows the status and navigation bars. Older versions
     * only clear FLAG_FULLSCREEN, which affects just the status bar.
     */
    public void showSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.activity.getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
        } else {
            this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Any int is stored as given; resetRenderSleepTimeMillis returns the value to 13.
     */
    public void setRenderSleepTimeMillis(int millis) {
        this.renderSleepTimeMillis = millis;
    }

    public void resetRenderSleepTimeMillis() {
        this.renderSleepTimeMillis = DEFAULT_RENDER_SLEEP_TIME_MILLIS;
    }

    /**
     * The getters from here through getDownloadMaxKbytes return fixed values in this class: null,
     * an empty string or 0.
     */
    public String getSaveSharedKey() {
        return null;
    }

    public String getSaveGameToken() {
        return null;
    }

    public String getAppsFlyerId() {
        return "";
    }

    public int getDownloadKbytes() {
        return 0;
    }

    public int getMarketType() {
        return 0;
    }

    public int getDownloadMaxKbytes() {
        return 0;
    }

    /**
     * Works only while resumed. It inserts a full-size container at index 0 of the root, so
     * earlier children such as the GL view draw on top unless restartVideo removed them. It then
     * puts the player in the container and starts the sound tick. Playback begins in onPrepared,
     * not here.
     */
    public void startVideo(
            final String path_str,
            final int background_color,
            final int sound_volume,
            final boolean is_touchable,
            final boolean is_seekable
    ) {
        if (resumed) {
            this.soundVolume = sound_volume;
            this.videoContainer = new MovieLayout(this, is_touchable, is_seekable);
            videoContainer.setGravity(Gravity.CENTER);
            videoContainer.setBackgroundColor(background_color);
            this.rootLayout.addView(this.videoContainer, 0,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    ));

            this.videoView = new MovieView(this, is_touchable, is_seekable);
            videoView.setVideoPath(path_str);
            this.videoContainer.addView(this.videoView,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    ));

            this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (KineticEngine.this.resumed) {
                        // sound_volume from 0 to 255 becomes a gain from 0.0 to 1.0 for both
                        // channels. If preparing finishes during a pause, the player is not
                        // started.
                        float volume = KineticEngine.this.soundVolume / 255.0f;
                        mp.setVolume(volume, volume);
                        KineticEngine.this.videoView.start();
                    }
                }
            });

            this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When playback ends while resumed, the video is released and a GL view is
                    // attached again. While paused this does nothing, because onPauseEngine has
                    // already released the video.
                    if (KineticEngine.this.resumed) {
                        releaseVideo();
                        moviePlaying = false;
                        KineticEngine.this.attachGLView();
                    }
                }
            });

            // The first tick runs at once and then every 100 ms on the executor's own thread. Each
            // tick calls JniOnDrawFrameSoundOnly under lock, but only while resumed; ticks keep
            // firing until releaseVideo shuts the executor down.
            frameExecutor = Executors.newSingleThreadScheduledExecutor();
            frameExecutor.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                if (KineticEngine.this.resumed) {
                                    try {
                                        nativeInterface.JniOnDrawFrameSoundOnly();
                                    } catch (Exception e) {
                                        KineticEngine.this.reportError(e.toString());
                                    }
                                }
                            }
                    }
            }, 0, 100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Works only when resumed and no video is showing. It removes the GL view and the edit text
     * before starting the video, and the GL view comes back through attachGLView when playback
     * completes or stopMovie runs.
     */
    public void restartVideo(
            String path_str,
            int background_color,
            int sound_volume,
            boolean is_touchable,
            boolean is_seekable
    ) {
        if (this.resumed && this.videoView == null) {
            this.removeViews();
            this.startVideo(path_str, background_color, sound_volume, is_touchable, is_seekable);
            this.moviePlaying = false;
        }
    }

//----- Socket.IO 関係 ---------------------------------------------------------------------

    private Emitter.Listener connectListener = new Emitter.Listener() {
        // Posts the connect to the UI thread and reads socketId there, so the reported id is the
        // one set by the latest connectSocketIO. The report is skipped once nativeInterface has
        // been cleared.
        @Override
        public void call(Object... args) {
            KineticEngine.this.logEngine("socketio_listner_on_connect");
            KineticEngine.this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        int socket_id = socketId;
                        KineticEngine.this.logEngine("socketio_listner_on_connect (runOnUiThread) socket_id = " + socket_id);
                        if (KineticEngine.this.nativeInterface != null) {
                            synchronized (KineticEngine.this.lock) {
                                try {
                                    nativeInterface.JniSocketIOOnConnect(socket_id);
                                } catch (Exception e) {
                                    reportError(e.toString());
                                }
                            }
                        }
                    }
                }
            );
        }
    };

    /**
     * Logs the error on the UI thread and makes no JNI call.
     */
    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            KineticEngine.this.logEngine("socketio_listner_on_connect_error");
            KineticEngine.this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        EngineIOException error = (EngineIOException)args[0];
                        KineticEngine.this.logEngine("socketio_listner_on_connect_error (runOnUiThread) " + error.toString());
                    }
                }
            );
        }
    };

    /**
     * Like connectErrorListener, this only logs, for the connect timeout event.
     */
    private Emitter.Listener connectTimeoutListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            KineticEngine.this.logEngine("socketio_listner_on_connect_timeout");
            KineticEngine.this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        EngineIOException error = (EngineIOException)args[0];
                        KineticEngine.this.logEngine("socketio_listner_on_connect_timeout (runOnUiThread) " + error.toString());
                    }
                }
            );
        }
    };

    /**
     * Reports the disconnect with the current socketId, under lock, once nativeInterface is still
     * set.
     */
    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            KineticEngine.this.logEngine("socketio_listner_on_disconnect");
            KineticEngine.this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        KineticEngine.this.logEngine("socketio_listner_on_disconnect (runOnUiThread)");
                        if (KineticEngine.this.nativeInterface != null) {
                            synchronized (KineticEngine.this.lock) {
                                try {
                                    nativeInterface.JniSocketIOOnDisconnect(socketId);
                                } catch (Exception e) {
                                    reportError(e.toString());
                                }
                            }
                        }
                    }
                }
            );
        }
    };

    /**
     * Id from the most recent connectSocketIO call. The connect, disconnect and event reports to
     * native code carry this value.
     */
    private int socketId = 0;

    /**
     * Stores the id, then builds and connects the socket on the UI thread. origin_str is parsed
     * only to get the host whose cookies go into the handshake. If either string is not a valid
     * URI, a toast shows and no socket is made.
     */
    public void connectSocketIO(int socket_id, final String url_str, final String origin_str, final String query_str) {
        this.socketId = socket_id;
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        URI uri = new URI(origin_str);

                        IO.Options option = new IO.Options();
                        // Reconnection is off, so a dropped connection stays down until
                        // connectSocketIO is called again. Only the WebSocket transport is used,
                        // with no long-polling.
                        option.reconnection = false;
                        option.transports = new String[] { "websocket" };
                        option.timeout = -1L;

                        socket = IO.socket(url_str, option);

                        socket.on("connect", connectListener);
                        socket.on("connect_error", connectErrorListener);
                        socket.on("connect_timeout", connectTimeoutListener);
                        socket.on("disconnect", disconnectListener);
                        // Events that arrive under the name "any" carry their real event name as
                        // the first argument, and anyEventListener unpacks it.
                        socket.on("any", anyEventListener);

                        // For each transport the client creates, a Cookie header is added just
                        // before that transport's request goes out.
                        socket.io().on("transport", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                KineticEngine.this.logEngine("EVENT_TRANSPORT");
                                Transport transport = (Transport)args[0];
                                transport.on("requestHeaders", new Emitter.Listener() {
                                    @Override
                                    public void call(Object... args) {
                                        KineticEngine.this.logEngine("EVENT_REQUEST_HEADERS");
                                        if (cookieStore != null) {
                                            TreeMap headers = (TreeMap)args[0];
                                            List cookies = new ArrayList();
                                            List bcookies = cookieStore.getCookies();
                                            for (int i=0; i<bcookies.size(); i++) {
                                                Cookie cookie = (Cookie)bcookies.get(i);
                                                if (cookie != null) {
                                                    // Only cookies whose domain equals the origin host
                                                    // exactly are sent, so a cookie stored for a parent
                                                    // domain does not match a subdomain host. Each
                                                    // cookie becomes its own name=value; entry in the
                                                    // list stored under the Cookie key, replacing any
                                                    // Cookie entry already in the map.
                                                    if (cookie.getDomain().equals(uri.getHost()))
                                                        cookies.add(cookie.getName() + "=" + cookie.getValue() + ";");
                                                }
                                            }
                                            headers.put("Cookie", cookies);
                                        }
                                        KineticEngine.this.logEngine("EVENT_REQUEST_HEADERS finish!");
                                    }
                                });
                                KineticEngine.this.logEngine("EVENT_TRANSPORT finish!");
                            }
                        });
                        // All listeners are registered before connect, so no early event is
                        // missed.
                        socket.connect();

                        KineticEngine.this.logEngine("Socket IO 接続開始…。url = " + url_str);
                    } catch (URISyntaxException e) {
                        Toast.makeText(appContext, e.toString(), Toast.LENGTH_LONG).show();
                    }

                }
            }
        );
    }

    /**
     * Runs on the UI thread and does nothing once nativeInterface has been cleared.
     */
    private Emitter.Listener anyEventListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            KineticEngine.this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (KineticEngine.this.nativeInterface != null) {
                            // Arrays.asList is fixed-size, so copying into an ArrayList is what
                            // allows the event name and a trailing Ack to be removed.
                            List list = new ArrayList<>(Arrays.asList(args));
                            String event_name = (String)list.remove(0);

                            KineticEngine.this.logEngine(event_name);

                            // callback_id is 0 when the event carries no Ack. Otherwise native
                            // code answers later through onAckResponse with this id.
                            int callback_id = KineticEngine.this.stashAckCallback(list);
                            int socket_id = socketId;

                            synchronized (KineticEngine.this.lock) {
                                try {
                                    nativeInterface.JniSocketIOOnReceive(socket_id, event_name, list.toArray(new Object[list.size()]), callback_id);
                                } catch (Exception e) {
                                    reportError(e.toString());
                                }
                            }
                        }
                    }
                }
            );
        }
    };

    /**
     * Only the last element of args is examined. If it is an Ack, it is removed from args in
     * place and kept in ackCallbacks under a random unused key between 0 and Integer.MAX_VALUE -
     * 1, and that key is returned. Otherwise, or when args is empty, the result is 0.
     */
    public int stashAckCallback(List args){
        int callbackId = 0;
        if(args.size() > 0){
            Object lastArg = args.get(args.size() - 1);
            // 末尾の引数が ack なら、未使用の乱数 ID で保持して引数から外す
            if(lastArg instanceof Ack){
                while( ackCallbacks.containsKey(callbackId = (int)(Math.random()*Integer.MAX_VALUE)) );
                ackCallbacks.put(callbackId, lastArg);
                args.remove(args.size() - 1);
            }
        }
        return callbackId;
    }

    /**
     * Clears the pending acks and every listener, then drops the socket reference. The connection
     * itself is not closed here; socketDisconnect does that.
     */
    public void freeSocketIO(int socket_id) {
        logEngine("socketio_free");
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if (socket != null) {
                        KineticEngine.this.logEngine("socketio_free (runOnUiThread)");
                        ackCallbacks.clear();
                        socket.off();
                        socket = null;
                    }
                }
            }
        );
    }

    /**
     * Closes the connection, which fires disconnectListener. The socket object and its listeners
     * remain until freeSocketIO.
     */
    public void socketDisconnect(int socket_id) {
        logEngine("socketio_disconnect");
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (socket != null) {
                            KineticEngine.this.logEngine("socketio_disconnect (runOnUiThread)");
                            socket.disconnect();
                        }
                    }
                }
        );
    }

    /**
     * SocketAckCallback calls this on the socket's thread when the server acknowledges an emit
     * made through emitSocketIOEvent. The ints and strings given at emit time come back together
     * with the server's reply, and an Ack at the end of the reply is stashed for onAckResponse.
     * Unlike the listeners above, this is not posted to the UI thread.
     */
    public void onSocketIOReceiveWithAck(final int socket_id, final String event_name, final int[] ints, final String[] strings, final Object[] args) {
        List list = new ArrayList<>(Arrays.asList(args));
        int callbackId = stashAckCallback(list);
        synchronized (this.lock) {
            try {
                this.nativeInterface.JniSocketIOOnReceiveWithAckParams(socket_id, event_name, ints, strings, list.toArray(new Object[list.size()]), callbackId);
            } catch (Exception e) {
                this.reportError(e.toString());
            }
        }
    }

    /**
     * Emits without asking the server for an acknowledgement. The emit is dropped if no socket
     * exists when the posted runnable runs.
     */
    public void emitSocketIO(int socket_id, final String event_name, final Object[] args) {
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if (socket != null) {
                        socket.emit(event_name, args);
                    }
                }
            }
        );
    }

    /**
     * socket_id travels in the task's socketId field and comes back when the server answers.
     */
    public void emitSocketIOEvent(final int socket_id, final String event_name, final int[] ints, final String[] strings, final Object[] args) {
        activity.runOnUiThread(new SocketEmitTask(this, event_name, args, socket_id, ints, strings));
    }

    /**
     * Answers a stashed ack once with native code's reply and then removes it, so a repeated id
     * does nothing. After freeSocketIO the socket is null and the map is empty, so the reply is
     * ignored.
     */
    public void onAckResponse(int socket_id, final Object[] argsRes, final int callbackId) {
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if (socket != null) {
                        if (ackCallbacks.containsKey(callbackId)){
                            Ack callback = (Ack)ackCallbacks.get(callbackId);
                            callback.call(argsRes);
                            ackCallbacks.remove(callbackId);
                        }
                    }
                }
            }
        );
    }

//----- WebSocket 関係 ----------------------------------------------------------------------

    /**
     * Open WebSockets keyed by socket id. Like the Socket.IO socket, they are made, sent on and
     * closed on the UI thread.
     */
    private HashMap webSockets = new HashMap();
    /**
     * One OkHttp client shared by every WebSocket opened here.
     */
    private OkHttpClient webSocketClient = new OkHttpClient();

    /**
     * Reports one WebSocket's events under its id. Each report is posted to the UI thread and made
     * under lock, as the Socket.IO listeners do. A failure before the handshake completes is an
     * open error, a failure after it a close.
     */
    private class WebSocketEvents extends WebSocketListener {
        private final int socketId;
        /**
         * Set on OkHttp's thread in onOpen and read later on the UI thread inside onFailure's
         * report, which is why it is volatile.
         */
        private volatile boolean opened = false;

        WebSocketEvents(int socketId) {
            this.socketId = socketId;
        }

        /**
         * The report is dropped when nativeInterface is gone. An exception from the native call
         * becomes a toast instead of propagating out of the UI thread's runnable.
         */
        private void report(final Runnable call) {
            KineticEngine.this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (KineticEngine.this.nativeInterface != null) {
                            synchronized (KineticEngine.this.lock) {
                                try {
                                    call.run();
                                } catch (Exception e) {
                                    reportError(e.toString());
                                }
                            }
                        }
                    }
                }
            );
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Set before the report is posted, so any failure after this point is reported as a
            // close, even if the open has not yet reached native code.
            opened = true;
            report(new Runnable() {
                @Override
                public void run() {
                    nativeInterface.JniWebSocketOnOpen(socketId);
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            report(new Runnable() {
                @Override
                public void run() {
                    nativeInterface.JniWebSocketOnReceiveMessageForText(socketId, text);
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // The bytes are copied into an array on the receiving thread before posting; native
            // code gets the array and its length.
            final byte[] data = bytes.toByteArray();
            report(new Runnable() {
                @Override
                public void run() {
                    nativeInterface.JniWebSocketOnReceiveMessageForBinary(socketId, data, data.length);
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the peer's close, so onClosed follows.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // After a completed close handshake, native code gets JniWebSocketOnClose with this
            // socket's id.
            report(new Runnable() {
                @Override
                public void run() {
                    nativeInterface.JniWebSocketOnClose(socketId);
                }
            });
        }

        @Override
        public void onFailure(WebSocket webSocket, final Throwable t, final Response response) {
            // response is null when no HTTP response arrived, as with an unreachable host, and the
            // status passed is then 0. A refused upgrade passes the server's status instead, for
            // example 404.
            report(new Runnable() {
                @Override
                public void run() {
                    if (opened)
                        nativeInterface.JniWebSocketOnClose(socketId);
                    else
                        nativeInterface.JniWebSocketOnOpenError(socketId, response != null ? response.code() : 0, t.toString());
                }
            });
        }
    }

    /**
     * JniWebSocketOnOpen or JniWebSocketOnOpenError follows once the handshake ends.
     */
    public void openWebSocket(final int socket_id, final String url_str) {
        logEngine("websocket_open");
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    Request request = new Request.Builder().url(url_str).build();
                    // The handshake starts at once on OkHttp's threads, and its events come back
                    // through a WebSocketEvents bound to this id.
                    webSockets.put(socket_id, webSocketClient.newWebSocket(request, new WebSocketEvents(socket_id)));
                }
            }
        );
    }

    /**
     * Sent as a text message; dropped silently when no socket is open under the id.
     */
    public void sendWebSocket(final int socket_id, final String data) {
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    WebSocket webSocket = (WebSocket)webSockets.get(socket_id);
                    if (webSocket != null) {
                        webSocket.send(data);
                    }
                }
            }
        );
    }

    /**
     * Starts the closing handshake; JniWebSocketOnClose follows once the peer has answered.
     */
    public void closeWebSocket(final int socket_id) {
        logEngine("websocket_close");
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    // The socket is removed from the map first, so sends made under this id after
                    // this point are dropped while the close handshake runs. Code 1000 is the
                    // WebSocket protocol's normal-closure status.
                    WebSocket webSocket = (WebSocket)webSockets.remove(socket_id);
                    if (webSocket != null) {
                        webSocket.close(1000, null);
                    }
                }
            }
        );
    }

//-----------------------------------------------------------------------------------------------

    public void setGooglePlayBilling(PlatformBridge billing) {
        this.googlePlayBilling = billing;
    }

    /**
     * Reads the field once into a local and skips setup when no bridge is set. Otherwise the
     * bridge gets the application context and 1001.
     */
    public void setupGooglePlay() {
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    PlatformBridge billing = googlePlayBilling;
                    if (billing != null) {
                        billing.setup(activity.getApplicationContext(), 1001);
                    }
                }
            }
        );
    }

    /**
     * Results reach JniGooglePlayFuncOnFinishOnCheckItemInHand as a status and a value: -2 for
     * cancel, -4 with the message for an error, and 1 with the bridge's result for success. This
     * runs on the UI thread and needs googlePlayBilling to be set.
     */
    public void checkItemInHand(final String google_play_key) {
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    googlePlayBilling.checkItemInHand(
                        activity,
                        google_play_key,
                        new PlatformBridge.ProgressCallback() {
                            @Override
                            public void onCancel() {
                                synchronized (lock) {
                                    try {
                                        nativeInterface.JniGooglePlayFuncOnFinishOnCheckItemInHand(-2, 0, "");
                                    } catch (Exception e) {
                                        reportError(e.toString());
                                    }
                                }
                            }

                            @Override
                            public void onError(String message) {
                                synchronized (lock) {
                                    try {
                                        nativeInterface.JniGooglePlayFuncOnFinishOnCheckItemInHand(-4, 0, message);
                                    } catch (Exception e) {
                                        reportError(e.toString());
                                    }
                                }
                            }

                            @Override
                            public void onSuccess(int result) {
                                synchronized (lock) {
                                    try {
                                        nativeInterface.JniGooglePlayFuncOnFinishOnCheckItemInHand(1, result, "");
                                    } catch (Exception e) {
                                        reportError(e.toString());
                                    }
                                }
                            }
                        }
                    );
                }
            }
        );
    }

    /**
     * Uses the same status scheme (-2, -4 with the message, 1) through
     * JniGooglePlayFuncOnFinishOnPurchaseItem. is_test is passed to the bridge unchanged, and the
     * log line is written on the caller's thread.
     */
    public void purchaseGooglePlayItem(final String google_play_key, final boolean is_test) {
        Log.e("TAG","★google_play_func_purchase_item_on_ui_thread");
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    googlePlayBilling.purchaseItem(
                        activity,
                        google_play_key,
                        is_test,
                        new PlatformBridge.DownloadCallback() {
                            @Override
                            public void onCancel() {
                                synchronized (lock) {
                                    try {
                                        nativeInterface.JniGooglePlayFuncOnFinishOnPurchaseItem(-2, "");
                                    } catch (Exception e) {
                                        reportError(e.toString());
                                    }
                                }
                            }

                            @Override
                            public void onError(String message) {
                                synchronized (lock) {
                                    try {
                                        nativeInterface.JniGooglePlayFuncOnFinishOnPurchaseItem(-4, message);
                                    } catch (Exception e) {
                                        reportError(e.toString());
                                    }
                                }
                            }

                            @Override
                            public void onSuccess() {
                                synchronized (lock) {
                                    try {
                                        nativeInterface.JniGooglePlayFuncOnFinishOnPurchaseItem(1, "");
                                    } catch (Exception e) {
                                        reportError(e.toString());
                                    }
                                }
                            }
                        }
                    );
                }
            }
        );
    }

    /**
     * Uses the same -2, -4 and 1 statuses, reported through JniGooglePlayFuncOnFinishOnUseItem.
     */
    public void useGooglePlayItem(final String google_play_key) {
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    googlePlayBilling.useItem(
                        activity,
                        google_play_key,
                        new PlatformBridge.ShareCallback() {
                            @Override
                            public void onCancel() {
                                synchronized (lock) {
                                    try {
                                        nativeInterface.JniGooglePlayFuncOnFinishOnUseItem(-2, "");
                                    } catch (Exception e) {
                                        reportError(e.toString());
                                    }
                                }
                            }

                            @Override
                            public void onError(String message) {
                                synchronized (lock) {
                                    try {
                                        nativeInterface.JniGooglePlayFuncOnFinishOnUseItem(-4, message);
                                    } catch (Exception e) {
                                        reportError(e.toString());
                                    }
                                }
                            }

                            @Override
                            public void onSuccess() {
                                synchronized (lock) {
                                    try {
                                        nativeInterface.JniGooglePlayFuncOnFinishOnUseItem(1, "");
                                    } catch (Exception e) {
                                        reportError(e.toString());
                                    }
                                }
                            }
                        }
                    );
                }
            }
        );
    }

    /**
     * Calls the bridge's startPurchase and reports its outcome through
     * JniGooglePlayFuncOnFinishOnAcknowledgeItem, with the same -2, -4 and 1 statuses.
     */
    public void acknowledgeGooglePlayItem(final String google_play_key) {
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    googlePlayBilling.startPurchase(
                        activity,
                        google_play_key,
                        new PlatformBridge.PurchaseCallback() {
                            @Override
                            public void onCancel() {
                                synchronized (lock) {
                                    try {
                                        nativeInterface.JniGooglePlayFuncOnFinishOnAcknowledgeItem(-2, "");
                                    } catch (Exception e) {
                                        reportError(e.toString());
                                    }
                                }
                            }

                            @Override
                            public void onError(String message) {
                                synchronized (lock) {
                                    try {
                                        nativeInterface.JniGooglePlayFuncOnFinishOnAcknowledgeItem(-4, message);
                                    } catch (Exception e) {
                                        reportError(e.toString());
                                    }
                                }
                            }

                            @Override
                            public void onSuccess() {
                                synchronized (lock) {
                                    try {
                                        nativeInterface.JniGooglePlayFuncOnFinishOnAcknowledgeItem(1, "");
                                    } catch (Exception e) {
                                        reportError(e.toString());
                                    }
                                }
                            }
                        }
                    );
                }
            }
        );
    }

    /**
     * Asks the bridge about all the keys in one call. Only a status and an error message come
     * back, through JniGooglePlayFuncOnFinishOnGetItemInfo.
     */
    public void requestGooglePlayItemInfo(final String[] google_play_keys) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                googlePlayBilling.getItemInfo(
                    activity,
                    google_play_keys,
                    new PlatformBridge.PermissionCallback() {
                        @Override
                        public void onCancel() {
                            synchronized (lock) {
                                try {
                                    nativeInterface.JniGooglePlayFuncOnFinishOnGetItemInfo(-2, "");
                                } catch (Exception e) {
                                    reportError(e.toString());
                                }
                            }
                        }

                        @Override
                        public void onError(String message) {
                            synchronized (lock) {
                                try {
                                    nativeInterface.JniGooglePlayFuncOnFinishOnGetItemInfo(-4, message);
                                } catch (Exception e) {
                                    reportError(e.toString());
                                }
                            }
                        }

                        @Override
                        public void onSuccess() {
                            synchronized (lock) {
                                try {
                                    nativeInterface.JniGooglePlayFuncOnFinishOnGetItemInfo(1, "");
                                } catch (Exception e) {
                                    reportError(e.toString());
                                }
                            }
                        }
                    }
                );
            }
        });
    }

    /**
     * Runs checkMarketItem on the UI thread, or directly when no activity is attached. The other
     * post methods below follow the same pattern.
     */
    public void postCheckMarketItem(final String google_play_key, final boolean need_progress) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KineticEngine.this.checkMarketItem(google_play_key, need_progress);
                }
            });
        } else {
            checkMarketItem(google_play_key, need_progress);
        }
    }

    /**
     * Each outcome first runs dismissMarketProgress and then reports to native code under lock: a
     * cancel, an error with its message, or 1 or 0 for owned or not owned.
     */
    public void checkMarketItem(String google_play_key, boolean need_progress) {
        marketHelper.checkItemInHand(activity, google_play_key, true, new MarketCallbacks.CheckCallback() {
            @Override
            public void onCancel() {
                dismissMarketProgress(need_progress);
                synchronized (lock) {
                    nativeInterface.JniMarketFuncOnCancelOnCheckItemInHand();
                }
            }

            @Override
            public void onError(int code, String message) {
                dismissMarketProgress(need_progress);
                synchronized (lock) {
                    nativeInterface.JniMarketFuncOnErrorOnCheckItemInHand(message);
                }
            }

            @Override
            public void onResult(boolean is_item_in_hand) {
                dismissMarketProgress(need_progress);
                synchronized (lock) {
                    nativeInterface.JniMarketFuncOnSuccessOnCheckItemInHand(is_item_in_hand ? 1 : 0);
                }
            }
        });
    }

    /**
     * Reports the item's ownership as checkMarketItem does, through the CheckGamePurchased natives;
     * the engine calls it from its own thread, so it runs on the UI thread.
     */
    public void checkGamePurchased(final String google_play_key, final boolean need_progress) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                marketHelper.checkItemInHand(activity, google_play_key, true, new MarketCallbacks.CheckCallback() {
                    @Override
                    public void onCancel() {
                        dismissMarketProgress(need_progress);
                        synchronized (lock) {
                            nativeInterface.JniMarketFuncOnCancelOnCheckGamePurchased();
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        dismissMarketProgress(need_progress);
                        synchronized (lock) {
                            nativeInterface.JniMarketFuncOnErrorOnCheckGamePurchased(message);
                        }
                    }

                    @Override
                    public void onResult(boolean is_item_in_hand) {
                        dismissMarketProgress(need_progress);
                        synchronized (lock) {
                            nativeInterface.JniMarketFuncOnSuccessOnCheckGamePurchased(is_item_in_hand ? 1 : 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * Removes the record of a purchase that saveOldPurchase wrote, so getMarketStatus gives 56.
     */
    public void deleteSaveItemInHand(final String google_play_key) {
        // Works on the caller's thread; nothing here posts it to the UI thread.
        marketHelper.removeOldPurchase(activity, google_play_key);
    }

    /**
     * Checks ownership first. PurchaseCallback then either records an item that is already owned
     * or starts a purchase, and either way ends with JniOnEndPurchase.
     */
    public void startMarketPurchase(String google_play_key, final boolean need_progress) {
        marketHelper.checkItemInHand(
                activity,
                google_play_key,
                true,
                new PurchaseCallback(this, need_progress, google_play_key)
        );
    }

    /**
     * Restores through the same path as a purchase, with need_progress false, so
     * dismissMarketProgress clears the progress dialog and the downloader at the end.
     */
    public void postRestorePurchase(final String google_play_key) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KineticEngine.this.startMarketPurchase(google_play_key, false);
                }
            });
        } else {
            startMarketPurchase(google_play_key, false);
        }
    }

    public void postPurchaseItem(final String google_play_key, final boolean need_progress) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KineticEngine.this.purchaseItem(google_play_key, need_progress);
                }
            });
        } else {
            purchaseItem(google_play_key, need_progress);
        }
    }

    /**
     * Returns 79 when marketHelper holds a saved purchase record for the key and 56 otherwise. The
     * purchase callbacks write that record through saveOldPurchase, and deleteSaveItemInHand
     * removes it.
     */
    public int getMarketStatus(String google_play_key) {
        if (marketHelper.hasOldPurchase(activity, google_play_key)) {
            return 79;
        } else {
            return 56;
        }
    }

    /**
     * Buys directly, without the ownership check that startMarketPurchase makes and without saving
     * a purchase record. The outcomes go to the PurchaseItem natives.
     */
    public void purchaseItem(String google_play_key, final boolean need_progress) {
        marketHelper.purchaseItem(
                activity,
                google_play_key,
                true,
                new MarketCallbacks.PurchaseCallback() {
                    @Override
                    public void onCancel() {
                        dismissMarketProgress(need_progress);
                        synchronized (lock) {
                            nativeInterface.JniMarketFuncOnCancelOnPurchaseItem();
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        dismissMarketProgress(need_progress);
                        synchronized (lock) {
                            nativeInterface.JniMarketFuncOnErrorOnPurchaseItem(message);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        dismissMarketProgress(need_progress);
                        synchronized (lock) {
                            nativeInterface.JniMarketFuncOnSuccessOnPurchaseItem();
                        }
                    }
                }
        );
    }

    /**
     * Dismisses the progress dialog and cleans up the downloader only when need_progress is false;
     * when it is true, both are left as they are.
     */
    public void dismissMarketProgress(boolean need_progress) {
        if (!need_progress) {
            Util.dismissProgress(this.activity);
            Downloader.cleanup();
        }
    }

    public void refreshMarket() {}

    public void postCleanupDownloader() {
        if (this.activity != null) {
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        cleanupDownloader();
                    }
                }
            );
        } else {
            cleanupDownloader();
        }
    }

    /**
     * Unconditional form of the cleanup in dismissMarketProgress.
     */
    public void cleanupDownloader() {
        Util.dismissProgress(this.activity);
        Downloader.cleanup();
    }

    /**
     * Runs downloadFile on the UI thread when an activity is attached, and directly otherwise.
     */
    public void downloadMarketItem(
            String path,
            String item_name,
            String url,
            String mail,
            boolean is_trial,
            boolean showProgress
    ) {
        logEngine("market_func_download");
        if (this.activity != null) {
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        downloadFile(path, url, mail, is_trial, showProgress);
                    }
                }
            );
        } else {
            downloadFile(path, url, mail, is_trial, showProgress);
        }
    }

    public void downloadFile(
            String path,
            String url,
            String mail,
            boolean is_trial,
            boolean showProgress
    ) {
        // A null url falls back to KineticConfig.serverUrl.
        if (url == null)
            url = KineticConfig.serverUrl;

        logEngine("url = " + url);
        ArrayList<String> itemKeys = new ArrayList<>();
        itemKeys.add(path);

        // Downloader gets the activity and its class name, the app's configuration, the url, a
        // list holding only path, and the mail. Its cancel, error and success results are reported
        // to native code under lock.
        Downloader.start(
            this.activity,
            this.activity.getClass().getName(),
            KineticConfig.appTitle,
            KineticConfig.versionCode,
            url,
            itemKeys, null, mail,
            KineticConfig.maxVersion,
            KineticConfig.downloadIconResourceId,
            is_trial,
            showProgress,
            new Downloader.Listener() {
                @Override
                public void onCancel() {
                    logEngine("on_cancel");
                    synchronized (lock) {
                        nativeInterface.JniMarketFuncOnCancelOnDownload();
                    }
                }
                @Override
                public void onError(String message) {
                    logEngine("on_error: " + message);
                    synchronized (lock) {
                        nativeInterface.JniMarketFuncOnErrorOnDownload(message);
                    }
                }
                @Override
                public void onSuccess() {
                    logEngine("on_success");
                    synchronized (lock) {
                        nativeInterface.JniMarketFuncOnSuccessOnDownload();
                    }
                }
            }
        );

    }

    /**
     * Reads the list that downloadFile saved under path in the download dir and the records of
     * its files: 1 when every file is recorded completed, 0 otherwise (also before the list is
     * saved or a file is fetched); a list or record that cannot be parsed gives the error.
     */
    public void checkDownloadCompleted(String path, String item_name, String url, String mail, boolean need_progress) {
        logEngine("market_func_check_download_completed");
        // Runs synchronously on the caller's thread, and its single report reaches native code
        // before this method returns.
        int result;
        try {
            result = jp.co.talrovo.vaanigemalib.downloader.DownloadMeta.isListCompleted(
                    String.valueOf(activity.getExternalFilesDir(null)), path, KineticConfig.versionCode) ? 1 : 0;
        } catch (IOException | org.json.JSONException e) {
            synchronized (lock) {
                nativeInterface.JniMarketFuncOnErrorOnCheckDownloadCompleted(e.toString());
            }
            return;
        }
        synchronized (lock) {
            nativeInterface.JniMarketFuncOnSuccessOnCheckDownloadCompleted(result);
        }
    }

    public void reserveNotification(
            Context context, int smallIconResourceId, String appTitle,
            String message, String launchClassName, long seconds
    ) {
        Util.log("★reserve_notification");

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, KineticReceiver.class);
        // The data URI is part of the intent's identity, while extras are not. This is what lets
        // cancelReservedNotification match the alarm.
        intent.setData(Uri.parse(KineticConfig.homepageUrl));

        // The title goes under messageKey and the text under descriptionKey, alongside the icon
        // and the class name to launch.
        intent.putExtra(KineticConfig.iconResourceKey, smallIconResourceId);
        intent.putExtra(KineticConfig.messageKey, appTitle);
        intent.putExtra(KineticConfig.descriptionKey, message);
        intent.putExtra(KineticConfig.launchClassKey, launchClassName);

        // Request code -1 and the data URI are the same for every call, so only one reservation
        // exists at a time; a new one replaces the old one through FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context, -1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );

        // RTC_WAKEUP expects wall-clock milliseconds since the epoch, so seconds is an absolute
        // time in epoch seconds, not a delay. A value of 90 names a moment long past, and the
        // alarm then fires at once.
        manager.set(AlarmManager.RTC_WAKEUP, seconds * 1000, pendingIntent);
    }

    /**
     * Calls reserveNotification with the app context and the configured icon and launch class, on
     * the UI thread when an activity is attached.
     */
    public void postReserveNotification(
            final String title,
            final String contents,
            final long seconds
    ) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reserveNotification(appContext, KineticConfig.iconResourceId,
                            title, contents, KineticConfig.launchClassName, seconds);
                }
            });
        } else {
            reserveNotification(appContext, KineticConfig.iconResourceId,
                    title, contents,KineticConfig.launchClassName, seconds);
        }
    }

    /**
     * Rebuilds a PendingIntent with the same receiver class, data URI and request code as
     * reserveNotification, which is enough to match and cancel it; the extras do not need to be
     * repeated.
     */
    public void cancelReservedNotification(Context context) {
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, KineticReceiver.class);
        intent.setData(Uri.parse(KineticConfig.homepageUrl));
        PendingIntent pendingIntent
                = PendingIntent.getBroadcast(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        manager.cancel(pendingIntent);
    }

    public void postCancelNotification() {
        if (this.activity != null) {
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        cancelReservedNotification(appContext);
                    }
                }
            );
        } else {
            cancelReservedNotification(appContext);
        }
    }

    /**
     * Returns Util.deviceId for the app context, or an empty string when the hashing algorithm is
     * unavailable.
     */
    public String getDeviceHash(int mode) {
        String raw_hash = "";
        try {
            raw_hash = Util.deviceId(appContext);
        } catch (NoSuchAlgorithmException e) {
        }

        return raw_hash;
    }

    public void copyToClipboard(String message){
        Util.copyToClipboard(this.activity, message);
    }

    public void requestLocation() {
        Util.log("■■■■■location_request");
        this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                    }
                }
        );
    }

    /**
     * The getters below pass straight through to the billing bridge and need it to be set.
     * getGooglePlayItemSelected maps the bridge's answer to 79 or 56, like getMarketStatus.
     */
    public String getGooglePlay(int index) {
        return googlePlayBilling.getItem(index);
    }

    public int getGooglePlayCount() {
        return googlePlayBilling.getCount();
    }

    public String getGooglePlayItemString(String key) {
        return googlePlayBilling.getItemString(key);
    }

    public String getGooglePlayString(int index) {
        return googlePlayBilling.getString(index);
    }

    public String getGooglePlayFromString(String key) {
        return googlePlayBilling.getFromString(key);
    }

    public String getGooglePlayReason(String key) {
        return googlePlayBilling.getReason(key);
    }

    public String getGooglePlayStatus(int index) {
        return googlePlayBilling.getStatus(index);
    }

    public String getGooglePlayOrderId(String key) {
        return googlePlayBilling.getOrderId(key);
    }

    public String getGooglePlayYear(String key) {
        return googlePlayBilling.getYear(key);
    }

    public String getGooglePlayDate(String key) {
        return googlePlayBilling.getDate(key);
    }

    public String getGooglePlayPri(String key) {
        return googlePlayBilling.getPri(key);
    }

    public String getGooglePlayValue(int index) {
        return googlePlayBilling.getValue(index);
    }

    public int getGooglePlayItemSelected(String key) {
        return googlePlayBilling.isItemSelected(activity, key) ? 79 : 56;
    }

    public int getBatteryLevel(){
        return batteryLevel;
    }

    public int getBatteryStatus(){
        return batteryStatus;
    }

    /**
     * Each fix goes to JniLocationOnSuccess as longitude then latitude, in that order. The
     * provider callbacks only log.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            Util.log("■■■■■onLocationChanged");
            final double longitude = location.getLongitude();
            final double latitude = location.getLatitude();
            synchronized (lock) {
                try {
                    nativeInterface.JniLocationOnSuccess(longitude, latitude);
                } catch (Exception e) {
                    reportError(e.toString());
                }
            }
        }

        @Override
        public void onProviderDisabled(String s) {
            Util.log("■■■■■onProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String s) {
            Util.log("■■■■■onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Util.log("■■■■■onStatusChanged");
        }
    };

    /**
     * Runs one HTTP request for an ack id. Headers and body chunks go to native code from the
     * background thread as they arrive, and the finish or error report follows on the UI thread.
     */
    private class HttpDownloadTask extends AsyncTask<Void, Void, Void> {
        private int ackId;
        private HttpUriRequest request;
        private String errorMessage;

        public HttpDownloadTask(int ackId, HttpUriRequest request) {
            this.ackId = ackId;
            this.request = request;
            this.errorMessage = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The 1 MB buffer is allocated once per request and reused for every read.
            final int BUF_SIZE = 1024 * 1024;
            int len = 0;
            Header[] headers;
            long contentLength;
            int statusCode;
            InputStream input;
            AndroidHttpClient client = null;

            try {
                // A new client is made for each request and closed in finally. Cookies carry over
                // between requests through httpContext, not through the client.
                client = AndroidHttpClient.newInstance(KineticConfig.userAgent);
                HttpParams hp = client.getParams();
                // Connecting may take up to 30 s. A read timeout of 0 means reads wait without
                // limit, so a stalled body blocks this task.
                HttpConnectionParams.setConnectionTimeout(hp, 30000);
                HttpConnectionParams.setSoTimeout(hp, 0);
                // Passing httpContext makes this request send the stored cookies and store any
                // cookies it receives.
                HttpResponse response = client.execute(request, httpContext);

                contentLength = response.getEntity().getContentLength();
                statusCode = response.getStatusLine().getStatusCode();
                headers = response.getAllHeaders();
                // Headers are reported before the body is read, so native code knows the status
                // and length before the data.
                onReceiveHeader(ackId, contentLength, statusCode, headers);
                input = response.getEntity().getContent();
                // Only a gzip Content-Encoding is decoded here; any other encoding reaches native
                // code as received.
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null) {
                    String encode = contentEncoding.getValue();
                    if (encode.equalsIgnoreCase("gzip"))
                        input = new GZIPInputStream(input);
                }
                byte data[] = new byte[BUF_SIZE];
                // The loop stops at end of stream, where read returns -1, or at the first check
                // after cancelHttpTask. A cancel during a blocked read has to wait for that read
                // to return.
                while (((len = input.read(data)) > 0) && !isCancelled()) {
                    onReceiveData(ackId, data, len);
                }
                // Runs only when the loop ends without an exception, so WebView cookies are
                // updated with whatever this response stored.
                syncCookiesFromStore();
            } catch (FileNotFoundException e) {
                errorMessage = "ダウンロードしようとしたファイルが見つかりませんでした。";
            } catch (ConnectTimeoutException e) {
                errorMessage = "タイムアウトが発生しました。ネットワークが ON になっているかを確認して下さい。";
            } catch (UnknownHostException e) {
                errorMessage = "ホストが見つかりませんでした。ネットワークが ON になっているかを確認して下さい。";
            } catch (ConnectException e) {
                errorMessage = "ホストに接続できませんでした。ネットワークが ON になっているかを確認して下さい。";
            } catch (SocketTimeoutException e) {
                errorMessage = "タイムアウトが発生しました。電波状態の良好なところで再度お試し下さい。";
            } catch (SocketException e) {
                errorMessage = "ソケットエラーが発生しました。電波状態が不安定な可能性があります。";
            } catch (ClientProtocolException e) {
                errorMessage = "クライアントのプロトコルエラーです。" + e.toString();
            } catch (IOException e) {
                errorMessage = "IO エラーです。" + e.toString();
            } finally {
                if (client != null)
                    client.close();
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground; a stored errorMessage means an error report,
         * otherwise a finish report.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (this.errorMessage != null)
                onConnectError(ackId, 0, errorMessage);
            else
                onFinishConnect(ackId);
        }

        /**
         * After cancelHttpTask, AsyncTask calls this instead of onPostExecute, so native code gets
         * neither a finish nor an error for that ack id.
         */
        @Override
        protected void onCancelled(Void result) {
        }
    }

    /**
     * The task is built and executed on the UI thread, which AsyncTask.execute expects. The
     * default executor runs tasks one at a time, so a long download delays later requests.
     */
    public void startHttpTask(final int ackId, final HttpUriRequest request) {
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    HttpDownloadTask task = new HttpDownloadTask(ackId, request);
                    task.execute();
                    asyncTasks.put(ackId, task);
                }
            }
        );
    }

    /**
     * cancel(false) does not interrupt the thread; the read loop notices at its next check. An
     * unknown ack id does nothing.
     */
    public void cancelHttpTask(final int ackId) {
        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    HttpDownloadTask task = (HttpDownloadTask) asyncTasks.get(ackId);
                    if (task != null) {
                        task.cancel(false);
                        asyncTasks.delete(ackId);
                    }
                }
            }
        );
    }

    /**
     * Copies each stored cookie into the WebView cookie manager as name=value under its own
     * domain, and keeps the last domain in cookieDomain for restoreCookies. Only the name and
     * value are copied; path and expiry are not. sync then flushes the cookies.
     */
    public void syncCookiesFromStore() {
        if (cookieStore != null) {
            List cookies = cookieStore.getCookies();
            for (int i=0; i<cookies.size(); i++) {
                Cookie cookie = (Cookie)cookies.get(i);
                if (cookie != null) {
                    String entry = cookie.getName() + "=" + cookie.getValue() + ";";
                    CookieManager.getInstance().setCookie(cookie.getDomain(), entry);
                    cookieDomain = cookie.getDomain();
                }
            }
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Reads the WebView cookies for cookieDomain back into the HTTP store, each with path /.
     * Splitting only on the first = keeps values that contain =: "tok=a=b" gives name tok and
     * value "a=b". Entries without = are skipped.
     */
    public void restoreCookies() {
        if (cookieDomain != null) {
            String value = CookieManager.getInstance().getCookie(cookieDomain);
            if (value != null) {
                String[] entries = value.split(";");
                for (String entry : entries) {
                    String[] keyValuePair = entry.trim().split("=", 2);
                    if (keyValuePair.length >= 2) {
                        String cookie_key = keyValuePair[0];
                        String cookie_value = keyValuePair[1];
                        BasicClientCookie bcookie = new BasicClientCookie(cookie_key, cookie_value);
                        bcookie.setDomain(cookieDomain);
                        bcookie.setPath("/");
                        cookieStore.addCookie(bcookie);
                    }
                }
            }
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * For each cookie WebView holds for url, writes an already expired empty entry to WebView, and
     * adds an expired empty cookie for the url's host to the HTTP store, which drops a stored
     * cookie with the same name, domain and path. It then removes all WebView cookies and session
     * cookies, whatever their url. A url that URL cannot parse ends the method at the first
     * cookie, skipping the rest and the removal.
     */
    public void clearCookies(String url) {
        try {
            String value = CookieManager.getInstance().getCookie(url);

            if (value != null) {
                String[] entries = value.split(";");
                for (String entry : entries) {
                    // Only the part before the first = is used. split always returns at least one
                    // element, so every entry passes the length check.
                    String[] keyValuePair = entry.trim().split("=");
                    if (keyValuePair.length >= 1) {
                        String cookie_key = keyValuePair[0];
                        CookieManager.getInstance()
                            .setCookie(url, cookie_key + "=;Expires=" + new Date());
                        BasicClientCookie bcookie = new BasicClientCookie(cookie_key, "");
                        URL aUrl = new URL(url);
                        bcookie.setDomain(aUrl.getHost());
                        bcookie.setPath("/");
                        bcookie.setExpiryDate(new Date());
                        cookieStore.addCookie(bcookie);
                    }
                }
            }

            // createInstance is called again here with the application context, and the sync
            // manager is started before the removal and stopped and synced after it.
            CookieSyncManager syncManager
                = CookieSyncManager.createInstance(KineticEngine.this.appContext.getApplicationContext());
            syncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            syncManager.stopSync();
            syncManager.sync();
        } catch (MalformedURLException e) {}

        Util.log("★クッキーを削除 " + url);
    }

    /**
     * Same as clearCookies, but it expires only the entries named cookie_name. The removal of
     * every WebView cookie that follows still applies to all cookies.
     */
    public void clearCookie(String url, String cookie_name) {
        try {
            String value = CookieManager.getInstance().getCookie(url);

            if (value != null) {
                String[] entries = value.split(";");
                for (String entry : entries) {
                    String[] keyValuePair = entry.trim().split("=");
                    if (keyValuePair.length >= 1) {
                        String cookie_key = keyValuePair[0];
                        if (cookie_key.equals(cookie_name)) {
                            CookieManager.getInstance()
                                .setCookie(url, cookie_key + "=;Expires=" + new Date());
                            BasicClientCookie bcookie = new BasicClientCookie(cookie_key, "");
                            URL aUrl = new URL(url);
                            bcookie.setDomain(aUrl.getHost());
                            bcookie.setPath("/");
                            bcookie.setExpiryDate(new Date());
                            cookieStore.addCookie(bcookie);
                        }
                    }
                }
            }

            CookieSyncManager syncManager
                = CookieSyncManager.createInstance(KineticEngine.this.appContext.getApplicationContext());
            syncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            syncManager.stopSync();
            syncManager.sync();
        } catch (MalformedURLException e) {}

        Util.log("★クッキーを削除 " + url + ", " + cookie_name);
    }

    /**
     * Runs setFacebookSession on the UI thread when an activity exists, and directly otherwise;
     * that method's body is empty in this class.
     */
    public void postSetFacebookSession(
            final String facebook_id,
            final String access_token_str,
            final String expiration_date_str,
            final String last_access_date_str,
            final boolean is_clear
    ) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KineticEngine.this.setFacebookSession(facebook_id, access_token_str, expiration_date_str, last_access_date_str, is_clear);
                }
            });
        } else {
            setFacebookSession(facebook_id, access_token_str, expiration_date_str, last_access_date_str, is_clear);
        }
    }

    public void postRequestFacebookPermissions(final String obtained_permissions_str, final boolean is_clear) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KineticEngine.this.requestFacebookPermissions(obtained_permissions_str, is_clear);
                }
            });
        } else {
            requestFacebookPermissions(obtained_permissions_str, is_clear);
        }
    }

    /**
     * Every method from here to the end of the class has an empty body, so these calls are
     * accepted and do nothing in this class.
     */
    public void setVertical(boolean is_vertical) {}

    public void signIn() {}

    public void signOut() {}

    public void trackEvent(String type, HashMap info) {}

    public void shareText(String message) {}

    public void trackInfo(HashMap info) {}

    public void openInAppBrowser(String url) {}

    public void showInterstitial() {}

    public void showLeaderboard() {}

    public void setRetranslate(boolean can_retranslate) {}

    public void postMessage(String message) {}

    public void requestReview() {}

    public void setCustomKey(String key, String value) {}

    public void removeAd(int id) {}

    public void showAd(int id, String option) {}

    public void hideAd(int id) {}

    public void reportEvent(int code, String data) {}

    public void reportEventData(int code, String data) {}

    public void showAchievements() {}

    public void traceStatus(String status_str) {}

    public void traceMessage(String message_str) {}

    public void loginFacebook(String facebook_id) {}

    public void logoutFacebook(String facebook_id) {}

    public void setFacebookSession(
            String facebook_id,
            String access_token_str,
            String expiration_date_str,
            String last_access_date_str,
            boolean is_clear
    ) {}

    public void requestFacebookPermissions(String obtained_permissions_str, boolean is_clear) {}

    public void showRanking() {}

    public void submitScore(
            String is_green_item,
            float coefficient,
            String permission,
            final int score_unit_id
    ) {}

    public void sendMessage(String message, String message_category) {}

    public void setServerUrls(String cloud_run_host_url, String firebase_url) {}

    public void clearUserProperties() {}

    public void setUserProperty(String key, String value) {}

    public void setUserId(String user_id) {}

    public void setRemoteNotificationRequest(boolean is_enabled) {}

    public void getRemoteNotificationRequest() {}

    public void getCurrentUser() {}

    public void continueDebitTransaction(String transaction_id) {}

    public void mobageAuthorizeToken(String token) {}

    public void openDocumentAgreement() {}

    public void openDocumentContact() {}

    public void openDocumentLegal() {}

    public void openPortal() {}

    public void openUserProfile(String user_id) {}

    public void openFriendPicker(String max_friends, String message) {}

    public void deleteSaveGameToken() {}

    public void startPartyTrack(int app_id, String app_key) {}

    public void sendPartyTrackEvent(int event_id) {}

    public void sendPartyTrackPayment(String item_name, float price, String currency, int count) {}

    public void setPartyTrackConfigure(String key, String value) {}

    public void setPartyTrackDebugMode(boolean is_debug) {}

    public void deleteLocation() {}

    public void logAnalyticsEvent(String message_str, Bundle params) {}

    public void onActivityResultEngine(int requestCode, int resultCode, Intent data) {}
}
