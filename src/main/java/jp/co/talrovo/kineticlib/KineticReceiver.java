package jp.co.talrovo.kineticlib;

import android.content.BroadcastReceiver;

/**
 * Receiver
 */
public abstract class KineticReceiver extends BroadcastReceiver {}
