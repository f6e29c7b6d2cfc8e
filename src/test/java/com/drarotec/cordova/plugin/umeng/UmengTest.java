/*
 * Drives the Umeng plugin through a real Cordova web view under Robolectric and checks its effects
 * through the SDK's SharedPreferences file and its log. setUp builds an activity, gives it an app
 * key in its meta-data, registers the plugin and opens that preferences file. Tests call actions
 * through exec, trigger lifecycle events on the web view, then poll with await, because the SDK's
 * writes may land later.
 */
package com.drarotec.cordova.plugin.umeng;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.apache.cordova.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

// The SDK's state is static: each test that calls it gets its own sandbox through @Config.
@RunWith(RobolectricTestRunner.class)
public class UmengTest {
	private CordovaWebViewImpl webView;
	private SharedPreferences sdk;

	@Before
	public void setUp() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The app key is put on the package info before the plugin is registered, so it is there
		// whenever the plugin reads it.
		Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = new Bundle();
		metaData.putString("UMENG_APPKEY", "test-key");
		CordovaPreferences prefs = new CordovaPreferences();
		this.webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs));
		// With the false flag, Cordova creates the plugin on its first exec rather than at init.
		this.webView.init(new CordovaInterfaceImpl(activity), Arrays.asList(new PluginEntry("Umeng", Umeng.class.getName(), false)), prefs);
		this.sdk = activity.getSharedPreferences("umeng_general_config", 0);
	}

	private void exec(String action, String args) {
		// The callback id is fixed; no test reads the plugin's results.
		this.webView.getPluginManager().exec("Umeng", action, "callback", args);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds in all, then checks once more so that
		// a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static boolean logged(String line) {
		// Matches by prefix, so log lines with trailing detail still count.
		return ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(item -> item.msg.startsWith(line));
	}

	@Test
	public void initOpensSession() throws Exception {
		exec("init", "[]");
		await(() -> this.sdk.contains("session_id"));
	}

	@Test
	@Config(instrumentedPackages = "event")
	public void setEventCountRecordsEachTagAndNothingWithoutOne() throws Exception {
		exec("init", "[]");
		exec("setEventCount", "[\"share\",\"mail\"]");
		exec("setEventCount", "[\"share\",\"sms\"]");
		exec("setEventCount", "[\"share\"]");
		this.webView.handlePause(true);
		// Three calls, but the one without a second tag is expected to record nothing, so the
		// count is 2.
		await(() -> this.sdk.getInt("ekvc", 0) == 2);
	}

	@Test
	@Config(instrumentedPackages = "debug")
	public void setDebugModeSwitchesTheSdkLog() throws Exception {
		exec("setDebugMode", "[false]");
		exec("init", "[]");
		await(() -> this.sdk.contains("session_id"));
		exec("setDebugMode", "[true]");
		this.webView.handlePause(true);
		this.webView.handleResume(true);
		await(() -> logged("Extend current session"));
		// A pause followed by a quick resume must extend the session, not start a new one.
		assertFalse(logged("Start new session"));
	}

	@Test
	public void unknownActionIsInvalid() throws Exception {
		assertFalse(this.webView.getPluginManager().getPlugin("Umeng").execute("track", "[]", null));
	}

	@Test
	@Config(instrumentedPackages = "pause")
	public void pauseAndResumeReachTheSession() throws Exception {
		exec("init", "[]");
		this.webView.handlePause(true);
		await(() -> this.sdk.getLong("a_end_time", 0) > 0);
		this.webView.handleResume(true);
		await(() -> this.sdk.getLong("a_end_time", 0) == 0);
	}

	@Test
	@Config(instrumentedPackages = "destroy")
	public void destroySavesSessionAndEvent() throws Exception {
		exec("init", "[]");
		exec("setEventCount", "[\"share\",\"mail\"]");
		this.webView.handleDestroy();
		// Destroy must keep the one event and remove the session id.
		await(() -> this.sdk.getInt("ekvc", 0) == 1 && !this.sdk.contains("session_id"));
	}
}
