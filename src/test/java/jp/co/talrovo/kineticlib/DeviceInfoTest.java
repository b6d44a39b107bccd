/*
 * Starts the engine under Robolectric, sets device state through shadows, and checks the value
 * each engine getter returns. The network shadow is changed between reads, so the getters must
 * read live state each time; battery, app version, device hash and time follow.
 */
package jp.co.talrovo.kineticlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.co.talrovo.kineticlib.NotificationTest.fromEngine;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.co.talrovo.kn.summerpockets.MainActivity;
import standin.AppHost;

/** Spec strings, network state, battery, app version, device hash and time. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	@Test
	public void deviceInfoReachesTheEngine() throws Exception {
		MainActivity activity = AppHost.startEngine().get();
		KineticJavaInterface engine = AppHost.javaInterface(activity);
		// The Build and SIM shadows are set before the first read, so the engine sees these
		// values.
		ShadowBuild.setManufacturer("Talrovo");
		ShadowBuild.setModel("KN-01");
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperatorName("夏回線");
		assertEquals("Talrovo", fromEngine(engine::get_spec_manufacture));
		assertEquals("KN-01", fromEngine(engine::get_spec_model));
		// 35 is the SDK level this test run is expected to report.
		assertEquals(35, (int) fromEngine(engine::get_spec_sdk_version));
		assertEquals("夏回線", fromEngine(engine::get_spec_sim_name));

		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Connected Wi-Fi: connect state 1, and the connected state is the network type itself.
		assertEquals(1, (int) fromEngine(engine::get_internet_connect_state));
		assertEquals(ConnectivityManager.TYPE_WIFI, (int) fromEngine(engine::get_spec_connected_state));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(0, (int) fromEngine(engine::get_internet_connect_state));
		assertEquals("not connected is not TYPE_MOBILE (0)", -1, (int) fromEngine(engine::get_spec_connected_state));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(ConnectivityManager.TYPE_MOBILE, (int) fromEngine(engine::get_spec_connected_state));
		// No active network at all reads the same as a disconnected one: 0 and -1.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, (int) fromEngine(engine::get_internet_connect_state));
		assertEquals(-1, (int) fromEngine(engine::get_spec_connected_state));

		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		// The level is not read once but polled for up to 5000 ms, giving the sticky broadcast
		// time to reach the engine.
		assertTrue(AppHost.pumpUntil(() -> engine.get_battery_level() == 42, 5000));
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, (int) fromEngine(engine::get_battery_state));

		assertEquals("1.0.0", fromEngine(engine::get_app_version));
		assertEquals(1, (int) fromEngine(engine::get_app_version_code));
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("a1b2c3" + Build.SERIAL).getBytes());
		// Expected id is the MD5 of ANDROID_ID followed by Build.SERIAL, as 32 upper-case hex
		// digits; BigInteger(1, ...) reads the digest as positive and %032X keeps leading zeros,
		// so a digest starting with byte 0x0A gives "0A..." rather than "A...".
		assertEquals(String.format("%032X", new BigInteger(1, md5)), fromEngine(() -> engine.get_advertising_id(0)));
		long before = System.currentTimeMillis();
		long time = fromEngine(engine::get_unix_time);
		// The engine's time is in milliseconds, bracketed by two reads of the wall clock.
		assertTrue(before <= time && time <= System.currentTimeMillis());
	}
}
