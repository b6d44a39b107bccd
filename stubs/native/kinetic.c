/*
 * Stand-in for the native game engine (libKinetic), which is not rebuilt here.
 * It implements every native method of KineticNativeInterface and does nothing but report each
 * call, as "Name(arg, arg, ...)", back through KineticJavaInterface.LOG (the engine's own
 * logging call). Strings and objects are shown by toString(), arrays as [a, b], byte[] as text.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct out { char *buf; size_t len, cap; int args; };

static void put_raw(struct out *o, const char *s, size_t n)
{
	if (o->len + n + 1 > o->cap) {
		o->cap = (o->len + n + 1) * 2;
		o->buf = realloc(o->buf, o->cap);
	}
	memcpy(o->buf + o->len, s, n);
	o->len += n;
	o->buf[o->len] = 0;
}

static void put_str(struct out *o, const char *s) { put_raw(o, s, strlen(s)); }

static void sep(struct out *o) { if (o->args++) put_str(o, ", "); }

static void begin(struct out *o, const char *name)
{
	o->buf = NULL; o->len = o->cap = 0; o->args = 0;
	put_str(o, name);
	put_str(o, "(");
}

static void put_long(struct out *o, long long v)
{
	char s[32];
	sep(o);
	snprintf(s, sizeof s, "%lld", v);
	put_str(o, s);
}

static void put_double(struct out *o, double v)
{
	char s[64];
	sep(o);
	snprintf(s, sizeof s, "%g", v);
	put_str(o, s);
}

static void put_text(JNIEnv *env, struct out *o, jobject obj)
{
	if (obj == NULL) { put_str(o, "null"); return; }
	jclass c = (*env)->FindClass(env, "java/lang/Object");
	jmethodID m = (*env)->GetMethodID(env, c, "toString", "()Ljava/lang/String;");
	jstring s = (jstring)(*env)->CallObjectMethod(env, obj, m);
	if (s == NULL) { put_str(o, "null"); return; }
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	put_str(o, chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, c);
}

static void put_object(JNIEnv *env, struct out *o, jobject obj) { sep(o); put_text(env, o, obj); }

static void put_objects(JNIEnv *env, struct out *o, jobjectArray a)
{
	sep(o);
	if (a == NULL) { put_str(o, "null"); return; }
	put_str(o, "[");
	jsize n = (*env)->GetArrayLength(env, a);
	for (jsize i = 0; i < n; i++) {
		jobject e = (*env)->GetObjectArrayElement(env, a, i);
		if (i) put_str(o, ", ");
		put_text(env, o, e);
		if (e) (*env)->DeleteLocalRef(env, e);
	}
	put_str(o, "]");
}

static void put_ints(JNIEnv *env, struct out *o, jintArray a)
{
	sep(o);
	if (a == NULL) { put_str(o, "null"); return; }
	put_str(o, "[");
	jsize n = (*env)->GetArrayLength(env, a);
	jint *v = (*env)->GetIntArrayElements(env, a, NULL);
	for (jsize i = 0; i < n; i++) {
		char s[16];
		snprintf(s, sizeof s, i ? ", %d" : "%d", v[i]);
		put_str(o, s);
	}
	(*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
	put_str(o, "]");
}

static void put_bytes(JNIEnv *env, struct out *o, jbyteArray a)
{
	sep(o);
	if (a == NULL) { put_str(o, "null"); return; }
	jsize n = (*env)->GetArrayLength(env, a);
	jbyte *v = (*env)->GetByteArrayElements(env, a, NULL);
	put_raw(o, (const char *)v, n);
	(*env)->ReleaseByteArrayElements(env, a, v, JNI_ABORT);
}

/* Hands the line to m_java_interface.LOG, decoding it as UTF-8 on the Java side. */
static void finish(JNIEnv *env, jobject self, struct out *o)
{
	put_str(o, ")");
	jclass c = (*env)->GetObjectClass(env, self);
	jfieldID f = (*env)->GetFieldID(env, c, "m_java_interface", "Ljp/co/talrovo/kineticlib/KineticJavaInterface;");
	jobject ji = (*env)->GetObjectField(env, self, f);
	if (ji != NULL) {
		jbyteArray bytes = (*env)->NewByteArray(env, (jsize)o->len);
		(*env)->SetByteArrayRegion(env, bytes, 0, (jsize)o->len, (const jbyte *)o->buf);
		jclass sc = (*env)->FindClass(env, "java/lang/String");
		jmethodID ctor = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
		jobject line = (*env)->NewObject(env, sc, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
		jmethodID log = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ji), "LOG", "(Ljava/lang/String;)V");
		(*env)->CallVoidMethod(env, ji, log, line);
	}
	free(o->buf);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniGooglePlayFuncOnFinishOnAcknowledgeItem(JNIEnv *env, jobject self, jint result, jstring data)
{
	struct out o; begin(&o, "JniGooglePlayFuncOnFinishOnAcknowledgeItem");
	put_long(&o, result);
	put_object(env, &o, data);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniGooglePlayFuncOnFinishOnCheckItemInHand(JNIEnv *env, jobject self, jint result, jint count, jstring data)
{
	struct out o; begin(&o, "JniGooglePlayFuncOnFinishOnCheckItemInHand");
	put_long(&o, result);
	put_long(&o, count);
	put_object(env, &o, data);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniGooglePlayFuncOnFinishOnGetItemInfo(JNIEnv *env, jobject self, jint result, jstring data)
{
	struct out o; begin(&o, "JniGooglePlayFuncOnFinishOnGetItemInfo");
	put_long(&o, result);
	put_object(env, &o, data);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniGooglePlayFuncOnFinishOnPurchaseItem(JNIEnv *env, jobject self, jint result, jstring data)
{
	struct out o; begin(&o, "JniGooglePlayFuncOnFinishOnPurchaseItem");
	put_long(&o, result);
	put_object(env, &o, data);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniGooglePlayFuncOnFinishOnUseItem(JNIEnv *env, jobject self, jint result, jstring data)
{
	struct out o; begin(&o, "JniGooglePlayFuncOnFinishOnUseItem");
	put_long(&o, result);
	put_object(env, &o, data);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniLocationOnFail(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniLocationOnFail");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniLocationOnSuccess(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude)
{
	struct out o; begin(&o, "JniLocationOnSuccess");
	put_double(&o, latitude);
	put_double(&o, longitude);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnCancelOnCheckDownloadCompleted(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMarketFuncOnCancelOnCheckDownloadCompleted");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnCancelOnCheckGamePurchased(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMarketFuncOnCancelOnCheckGamePurchased");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnCancelOnCheckItemInHand(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMarketFuncOnCancelOnCheckItemInHand");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnCancelOnDownload(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMarketFuncOnCancelOnDownload");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnCancelOnLogin(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMarketFuncOnCancelOnLogin");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnCancelOnLogout(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMarketFuncOnCancelOnLogout");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnCancelOnPurchaseItem(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMarketFuncOnCancelOnPurchaseItem");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnErrorOnCheckDownloadCompleted(JNIEnv *env, jobject self, jstring message)
{
	struct out o; begin(&o, "JniMarketFuncOnErrorOnCheckDownloadCompleted");
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnErrorOnCheckGamePurchased(JNIEnv *env, jobject self, jstring message)
{
	struct out o; begin(&o, "JniMarketFuncOnErrorOnCheckGamePurchased");
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnErrorOnCheckItemInHand(JNIEnv *env, jobject self, jstring message)
{
	struct out o; begin(&o, "JniMarketFuncOnErrorOnCheckItemInHand");
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnErrorOnDownload(JNIEnv *env, jobject self, jstring message)
{
	struct out o; begin(&o, "JniMarketFuncOnErrorOnDownload");
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnErrorOnLogin(JNIEnv *env, jobject self, jstring message)
{
	struct out o; begin(&o, "JniMarketFuncOnErrorOnLogin");
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnErrorOnLogout(JNIEnv *env, jobject self, jstring message)
{
	struct out o; begin(&o, "JniMarketFuncOnErrorOnLogout");
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnErrorOnPurchaseItem(JNIEnv *env, jobject self, jstring message)
{
	struct out o; begin(&o, "JniMarketFuncOnErrorOnPurchaseItem");
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnSuccessOnCheckDownloadCompleted(JNIEnv *env, jobject self, jint result)
{
	struct out o; begin(&o, "JniMarketFuncOnSuccessOnCheckDownloadCompleted");
	put_long(&o, result);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnSuccessOnCheckGamePurchased(JNIEnv *env, jobject self, jint result)
{
	struct out o; begin(&o, "JniMarketFuncOnSuccessOnCheckGamePurchased");
	put_long(&o, result);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnSuccessOnCheckItemInHand(JNIEnv *env, jobject self, jint result)
{
	struct out o; begin(&o, "JniMarketFuncOnSuccessOnCheckItemInHand");
	put_long(&o, result);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnSuccessOnDownload(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMarketFuncOnSuccessOnDownload");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnSuccessOnLogin(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMarketFuncOnSuccessOnLogin");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnSuccessOnLogout(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMarketFuncOnSuccessOnLogout");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMarketFuncOnSuccessOnPurchaseItem(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMarketFuncOnSuccessOnPurchaseItem");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnCancelOnContinueDebitTransaction(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageOnCancelOnContinueDebitTransaction");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnCancelOnLogout(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageOnCancelOnLogout");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnDismissOnDocumentAgreementRequest(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageOnDismissOnDocumentAgreementRequest");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnDismissOnDocumentLegalRequest(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageOnDismissOnDocumentLegalRequest");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnDismissOnOpenDocumentContactRequest(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageOnDismissOnOpenDocumentContactRequest");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnDismissOnOpenFriendPickerRequest(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageOnDismissOnOpenFriendPickerRequest");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnDismissOnOpenPortalRequest(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageOnDismissOnOpenPortalRequest");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnDismissOnOpenUserProfileRequest(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageOnDismissOnOpenUserProfileRequest");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnErrorOnAuthorizeToken(JNIEnv *env, jobject self, jint code, jstring message)
{
	struct out o; begin(&o, "JniMobageOnErrorOnAuthorizeToken");
	put_long(&o, code);
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnErrorOnContinueDebitTransaction(JNIEnv *env, jobject self, jint code, jstring message)
{
	struct out o; begin(&o, "JniMobageOnErrorOnContinueDebitTransaction");
	put_long(&o, code);
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnErrorOnGetCurrentUser(JNIEnv *env, jobject self, jint code, jstring message)
{
	struct out o; begin(&o, "JniMobageOnErrorOnGetCurrentUser");
	put_long(&o, code);
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnErrorOnGetRemoteNotificationRequest(JNIEnv *env, jobject self, jint code, jstring message)
{
	struct out o; begin(&o, "JniMobageOnErrorOnGetRemoteNotificationRequest");
	put_long(&o, code);
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnErrorOnSetRemoteNotificationRequest(JNIEnv *env, jobject self, jint code, jstring message)
{
	struct out o; begin(&o, "JniMobageOnErrorOnSetRemoteNotificationRequest");
	put_long(&o, code);
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnInviteSentOnOpenFriendPickerRequest(JNIEnv *env, jobject self, jobjectArray userIds)
{
	struct out o; begin(&o, "JniMobageOnInviteSentOnOpenFriendPickerRequest");
	put_objects(env, &o, userIds);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnLoginCancel(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageOnLoginCancel");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnLoginComplete(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageOnLoginComplete");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnLoginError(JNIEnv *env, jobject self, jint code, jstring message)
{
	struct out o; begin(&o, "JniMobageOnLoginError");
	put_long(&o, code);
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnPickedOnOpenFriendPickerRequest(JNIEnv *env, jobject self, jobjectArray userIds)
{
	struct out o; begin(&o, "JniMobageOnPickedOnOpenFriendPickerRequest");
	put_objects(env, &o, userIds);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnSuccessOnAuthorizeToken(JNIEnv *env, jobject self, jstring token)
{
	struct out o; begin(&o, "JniMobageOnSuccessOnAuthorizeToken");
	put_object(env, &o, token);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnSuccessOnContinueDebitTransaction(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageOnSuccessOnContinueDebitTransaction");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnSuccessOnGetCurrentUser(JNIEnv *env, jobject self, jstring userId, jstring nickname, jstring displayName, jstring imageUrl, jint age, jint grade, jstring birthday, jstring gender, jint hasApp, jstring aboutMe, jstring bloodType, jstring jobType, jint isFamous, jint isPremium, jint status)
{
	struct out o; begin(&o, "JniMobageOnSuccessOnGetCurrentUser");
	put_object(env, &o, userId);
	put_object(env, &o, nickname);
	put_object(env, &o, displayName);
	put_object(env, &o, imageUrl);
	put_long(&o, age);
	put_long(&o, grade);
	put_object(env, &o, birthday);
	put_object(env, &o, gender);
	put_long(&o, hasApp);
	put_object(env, &o, aboutMe);
	put_object(env, &o, bloodType);
	put_object(env, &o, jobType);
	put_long(&o, isFamous);
	put_long(&o, isPremium);
	put_long(&o, status);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnSuccessOnGetRemoteNotificationRequest(JNIEnv *env, jobject self, jint enabled)
{
	struct out o; begin(&o, "JniMobageOnSuccessOnGetRemoteNotificationRequest");
	put_long(&o, enabled);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnSuccessOnLogout(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageOnSuccessOnLogout");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageOnSuccessOnSetRemoteNotificationRequest(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageOnSuccessOnSetRemoteNotificationRequest");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniMobageShowBankUiOnOpenBankRequest(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniMobageShowBankUiOnOpenBankRequest");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnBackPressed(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniOnBackPressed");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnBootCompleted(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniOnBootCompleted");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnCancelOnEditBox(JNIEnv *env, jobject self, jstring text)
{
	struct out o; begin(&o, "JniOnCancelOnEditBox");
	put_object(env, &o, text);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnCancelOnEditMsg(JNIEnv *env, jobject self, jstring text)
{
	struct out o; begin(&o, "JniOnCancelOnEditMsg");
	put_object(env, &o, text);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnConnectError(JNIEnv *env, jobject self, jint connectionId, jint errorCode, jstring message)
{
	struct out o; begin(&o, "JniOnConnectError");
	put_long(&o, connectionId);
	put_long(&o, errorCode);
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnCreate(JNIEnv *env, jobject self, jint state)
{
	struct out o; begin(&o, "JniOnCreate");
	put_long(&o, state);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnCreateOptionsMenu(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniOnCreateOptionsMenu");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnDestroy(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniOnDestroy");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnDrawFrame(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniOnDrawFrame");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnDrawFrameSoundOnly(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniOnDrawFrameSoundOnly");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnEndInputName(JNIEnv *env, jobject self, jint result, jstring name)
{
	struct out o; begin(&o, "JniOnEndInputName");
	put_long(&o, result);
	put_object(env, &o, name);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnEndPurchase(JNIEnv *env, jobject self, jint result)
{
	struct out o; begin(&o, "JniOnEndPurchase");
	put_long(&o, result);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnFinishConnect(JNIEnv *env, jobject self, jint connectionId)
{
	struct out o; begin(&o, "JniOnFinishConnect");
	put_long(&o, connectionId);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnFrame(JNIEnv *env, jobject self, jlong time)
{
	struct out o; begin(&o, "JniOnFrame");
	put_long(&o, (long long)time);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnInit(JNIEnv *env, jobject self, jstring param)
{
	struct out o; begin(&o, "JniOnInit");
	put_object(env, &o, param);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnLowMemory(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniOnLowMemory");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnNewIntentUri(JNIEnv *env, jobject self, jstring uri)
{
	struct out o; begin(&o, "JniOnNewIntentUri");
	put_object(env, &o, uri);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnOkOnEditBox(JNIEnv *env, jobject self, jstring text)
{
	struct out o; begin(&o, "JniOnOkOnEditBox");
	put_object(env, &o, text);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnOkOnEditMsg(JNIEnv *env, jobject self, jstring text)
{
	struct out o; begin(&o, "JniOnOkOnEditMsg");
	put_object(env, &o, text);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnPause(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniOnPause");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnReceiveData(JNIEnv *env, jobject self, jint connectionId, jbyteArray data, jlong length)
{
	struct out o; begin(&o, "JniOnReceiveData");
	put_long(&o, connectionId);
	put_bytes(env, &o, data);
	put_long(&o, (long long)length);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnReceiveHeader(JNIEnv *env, jobject self, jint connectionId, jlong contentLength, jint statusCode, jobjectArray headers)
{
	struct out o; begin(&o, "JniOnReceiveHeader");
	put_long(&o, connectionId);
	put_long(&o, (long long)contentLength);
	put_long(&o, statusCode);
	put_objects(env, &o, headers);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnResume(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniOnResume");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnStart(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniOnStart");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnStop(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniOnStop");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnSurfaceChanged(JNIEnv *env, jobject self, jint width, jint height)
{
	struct out o; begin(&o, "JniOnSurfaceChanged");
	put_long(&o, width);
	put_long(&o, height);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnSurfaceCreated(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniOnSurfaceCreated");
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniOnTouchEvent(JNIEnv *env, jobject self, jobject event)
{
	struct out o; begin(&o, "JniOnTouchEvent");
	put_object(env, &o, event);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniSocketIOOnConnect(JNIEnv *env, jobject self, jint socketId)
{
	struct out o; begin(&o, "JniSocketIOOnConnect");
	put_long(&o, socketId);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniSocketIOOnDisconnect(JNIEnv *env, jobject self, jint socketId)
{
	struct out o; begin(&o, "JniSocketIOOnDisconnect");
	put_long(&o, socketId);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniSocketIOOnError(JNIEnv *env, jobject self, jint socketId, jint code, jstring message)
{
	struct out o; begin(&o, "JniSocketIOOnError");
	put_long(&o, socketId);
	put_long(&o, code);
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniSocketIOOnReceive(JNIEnv *env, jobject self, jint socketId, jstring event, jobjectArray args, jint ackId)
{
	struct out o; begin(&o, "JniSocketIOOnReceive");
	put_long(&o, socketId);
	put_object(env, &o, event);
	put_objects(env, &o, args);
	put_long(&o, ackId);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniSocketIOOnReceiveWithAckParams(JNIEnv *env, jobject self, jint socketId, jstring event, jintArray types, jobjectArray keys, jobjectArray values, jint ackId)
{
	struct out o; begin(&o, "JniSocketIOOnReceiveWithAckParams");
	put_long(&o, socketId);
	put_object(env, &o, event);
	put_ints(env, &o, types);
	put_objects(env, &o, keys);
	put_objects(env, &o, values);
	put_long(&o, ackId);
	finish(env, self, &o);
}

JNIEXPORT jint JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniTest(JNIEnv *env, jobject self)
{
	struct out o; begin(&o, "JniTest");
	finish(env, self, &o);
	return 0;
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniWebSocketOnClose(JNIEnv *env, jobject self, jint socketId)
{
	struct out o; begin(&o, "JniWebSocketOnClose");
	put_long(&o, socketId);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniWebSocketOnOpen(JNIEnv *env, jobject self, jint socketId)
{
	struct out o; begin(&o, "JniWebSocketOnOpen");
	put_long(&o, socketId);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniWebSocketOnOpenError(JNIEnv *env, jobject self, jint socketId, jint code, jstring message)
{
	struct out o; begin(&o, "JniWebSocketOnOpenError");
	put_long(&o, socketId);
	put_long(&o, code);
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniWebSocketOnReceiveMessageForBinary(JNIEnv *env, jobject self, jint socketId, jbyteArray data, jlong length)
{
	struct out o; begin(&o, "JniWebSocketOnReceiveMessageForBinary");
	put_long(&o, socketId);
	put_bytes(env, &o, data);
	put_long(&o, (long long)length);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniWebSocketOnReceiveMessageForText(JNIEnv *env, jobject self, jint socketId, jstring message)
{
	struct out o; begin(&o, "JniWebSocketOnReceiveMessageForText");
	put_long(&o, socketId);
	put_object(env, &o, message);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniWebSocketOnReceivePong(JNIEnv *env, jobject self, jint socketId, jbyteArray data, jlong length)
{
	struct out o; begin(&o, "JniWebSocketOnReceivePong");
	put_long(&o, socketId);
	put_bytes(env, &o, data);
	put_long(&o, (long long)length);
	finish(env, self, &o);
}

JNIEXPORT void JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_JniWebViewOnUrlLoading(JNIEnv *env, jobject self, jstring url)
{
	struct out o; begin(&o, "JniWebViewOnUrlLoading");
	put_object(env, &o, url);
	finish(env, self, &o);
}
