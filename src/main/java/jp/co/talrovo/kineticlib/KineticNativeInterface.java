/*
 * Declares the native entry points Java code calls to pass events into the Kinetic native library.
 * These cover activity lifecycle and frame ticks, surface and touch input, connection data, socket
 * and WebSocket events, text input results, location and web view URL loads. They also cover
 * results from market, billing and platform account calls. Each method is only a declaration whose
 * body lives in the library the static block loads, and each instance also carries a
 * KineticJavaInterface built from the same engine.
 */
package jp.co.talrovo.kineticlib;

import org.apache.http.Header;

public class KineticNativeInterface {
    /**
     * Built once per instance from the engine given to the constructor; public, so other code
     * reads it directly.
     */
    public KineticJavaInterface m_java_interface;

    /**
     * Billing results pass an int result with a String payload; the item-in-hand check also passes
     * an int count.
     */
    public native void JniGooglePlayFuncOnFinishOnAcknowledgeItem(int result, String data);

    public native void JniGooglePlayFuncOnFinishOnCheckItemInHand(int result, int count, String data);

    public native void JniGooglePlayFuncOnFinishOnGetItemInfo(int result, String data);

    public native void JniGooglePlayFuncOnFinishOnPurchaseItem(int result, String data);

    public native void JniGooglePlayFuncOnFinishOnUseItem(int result, String data);

    public native void JniLocationOnFail();

    /**
     * Success passes latitude and longitude as doubles; failure carries no data.
     */
    public native void JniLocationOnSuccess(double latitude, double longitude);

    /**
     * Each market operation has up to three callbacks: cancel with no data, error with a String
     * message, and success with either no data or an int result.
     */
    public native void JniMarketFuncOnCancelOnCheckDownloadCompleted();

    public native void JniMarketFuncOnCancelOnCheckGamePurchased();

    public native void JniMarketFuncOnCancelOnCheckItemInHand();

    public native void JniMarketFuncOnCancelOnDownload();

    public native void JniMarketFuncOnCancelOnLogin();

    public native void JniMarketFuncOnCancelOnLogout();

    public native void JniMarketFuncOnCancelOnPurchaseItem();

    public native void JniMarketFuncOnErrorOnCheckDownloadCompleted(String message);

    public native void JniMarketFuncOnErrorOnCheckGamePurchased(String message);

    public native void JniMarketFuncOnErrorOnCheckItemInHand(String message);

    public native void JniMarketFuncOnErrorOnDownload(String message);

    public native void JniMarketFuncOnErrorOnLogin(String message);

    public native void JniMarketFuncOnErrorOnLogout(String message);

    public native void JniMarketFuncOnErrorOnPurchaseItem(String message);

    public native void JniMarketFuncOnSuccessOnCheckDownloadCompleted(int result);

    public native void JniMarketFuncOnSuccessOnCheckGamePurchased(int result);

    public native void JniMarketFuncOnSuccessOnCheckItemInHand(int result);

    public native void JniMarketFuncOnSuccessOnDownload();

    public native void JniMarketFuncOnSuccessOnLogin();

    public native void JniMarketFuncOnSuccessOnLogout();

    public native void JniMarketFuncOnSuccessOnPurchaseItem();

    /**
     * Platform account callbacks: errors pass an int code and a message, dismiss callbacks carry
     * nothing, and friend picks and invites pass arrays of user ids.
     */
    public native void JniMobageOnCancelOnContinueDebitTransaction();

    public native void JniMobageOnCancelOnLogout();

    public native void JniMobageOnDismissOnDocumentAgreementRequest();

    public native void JniMobageOnDismissOnDocumentLegalRequest();

    public native void JniMobageOnDismissOnOpenDocumentContactRequest();

    public native void JniMobageOnDismissOnOpenFriendPickerRequest();

    public native void JniMobageOnDismissOnOpenPortalRequest();

    public native void JniMobageOnDismissOnOpenUserProfileRequest();

    public native void JniMobageOnErrorOnAuthorizeToken(int code, String message);

    public native void JniMobageOnErrorOnContinueDebitTransaction(int code, String message);

    public native void JniMobageOnErrorOnGetCurrentUser(int code, String message);

    public native void JniMobageOnErrorOnGetRemoteNotificationRequest(int code, String message);

    public native void JniMobageOnErrorOnSetRemoteNotificationRequest(int code, String message);

    public native void JniMobageOnInviteSentOnOpenFriendPickerRequest(String[] userIds);

    public native void JniMobageOnLoginCancel();

    public native void JniMobageOnLoginComplete();

    public native void JniMobageOnLoginError(int code, String message);

    public native void JniMobageOnPickedOnOpenFriendPickerRequest(String[] userIds);

    public native void JniMobageOnSuccessOnAuthorizeToken(String token);

    public native void JniMobageOnSuccessOnContinueDebitTransaction();

    /**
     * Profile fields arrive as separate arguments, with hasApp, isFamous and isPremium passed as
     * ints rather than booleans.
     */
    public native void JniMobageOnSuccessOnGetCurrentUser(String userId, String nickname, String displayName, String imageUrl, int age, int grade,
            String birthday, String gender, int hasApp, String aboutMe, String bloodType, String jobType, int isFamous, int isPremium, int status);

    public native void JniMobageOnSuccessOnGetRemoteNotificationRequest(int enabled);

    public native void JniMobageOnSuccessOnLogout();

    public native void JniMobageOnSuccessOnSetRemoteNotificationRequest();

    public native void JniMobageShowBankUiOnOpenBankRequest();

    public native void JniOnBackPressed();

    public native void JniOnBootCompleted();

    public native void JniOnCancelOnEditBox(String text);

    public native void JniOnCancelOnEditMsg(String text);

    public native void JniOnConnectError(int connectionId, int errorCode, String message);

    /**
     * Lifecycle notifications; of these only JniOnCreate passes a value, an int state.
     */
    public native void JniOnCreate(int state);

    public native void JniOnCreateOptionsMenu();

    public native void JniOnDestroy();

    public native void JniOnDrawFrame();

    public native void JniOnDrawFrameSoundOnly();

    public native void JniOnEndInputName(int result, String name);

    public native void JniOnEndPurchase(int result);

    public native void JniOnFinishConnect(int connectionId);

    /**
     * Frame tick with a long time value; the two draw-frame calls take no arguments.
     */
    public native void JniOnFrame(long time);

    public native void JniOnInit(String param);

    public native void JniOnLowMemory();

    public native void JniOnNewIntentUri(String uri);

    public native void JniOnOkOnEditBox(String text);

    public native void JniOnOkOnEditMsg(String text);

    public native void JniOnPause();

    /**
     * Data arrives with its byte count as a separate long, keyed by the same int connection id as
     * the header, finish and error callbacks.
     */
    public native void JniOnReceiveData(int connectionId, byte[] data, long length);

    /**
     * Headers arrive as an array of the org.apache.http Header type, together with the content
     * length and status code.
     */
    public native void JniOnReceiveHeader(int connectionId, long contentLength, int statusCode, Header[] headers);

    public native void JniOnResume();

    public native void JniOnStart();

    public native void JniOnStop();

    public native void JniOnSurfaceChanged(int width, int height);

    public native void JniOnSurfaceCreated();

    /**
     * Typed as Object, so the Java compiler does not check what kind of event is passed.
     */
    public native void JniOnTouchEvent(Object event);

    public native void JniSocketIOOnConnect(int socketId);

    public native void JniSocketIOOnDisconnect(int socketId);

    public native void JniSocketIOOnError(int socketId, int code, String message);

    /**
     * Socket events are keyed by an int socket id; a received event carries an ack id alongside
     * its arguments.
     */
    public native void JniSocketIOOnReceive(int socketId, String event, Object[] args, int ackId);

    /**
     * This variant passes event data as separate arrays of types, keys and values instead of one
     * Object array.
     */
    public native void JniSocketIOOnReceiveWithAckParams(int socketId, String event, int[] types, String[] keys, Object[] values, int ackId);

    /**
     * The only declaration here that returns a value to Java.
     */
    public native int JniTest();

    public native void JniWebSocketOnClose(int socketId);

    public native void JniWebSocketOnOpen(int socketId);

    public native void JniWebSocketOnOpenError(int socketId, int code, String message);

    /**
     * Binary messages and pongs pass a byte array with a separate long length.
     */
    public native void JniWebSocketOnReceiveMessageForBinary(int socketId, byte[] data, long length);

    public native void JniWebSocketOnReceiveMessageForText(int socketId, String message);

    public native void JniWebSocketOnReceivePong(int socketId, byte[] data, long length);

    public native void JniWebViewOnUrlLoading(String url);

    static {
        // Static initialization runs before any constructor or native call on this class, so both
        // libraries are loaded first; c++_shared goes first so it is present if Kinetic depends on
        // it. A load failure leaves the class unusable.
        System.loadLibrary("c++_shared");
        System.loadLibrary("Kinetic");
    }

    /**
     * Each instance makes its own KineticJavaInterface for the engine.
     */
    public KineticNativeInterface(KineticEngine kineticEngine) {
        this.m_java_interface = new KineticJavaInterface(kineticEngine);
    }
}
