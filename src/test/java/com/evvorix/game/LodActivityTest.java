/*
 * Robolectric tests of LodActivity's methods that the engine calls, and of what the user sees.
 * engine() reads the LOD log tag as the record of calls into the engine. Each test acts on the
 * activity, then checks log lines, view visibility, pop-ups, dialogs, started intents and the wake
 * lock.
 */
package com.evvorix.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LodActivityTest {
	private final ActivityController<LodActivity> controller = Robolectric.buildActivity(LodActivity.class);

	/**
	 * Static so the other test classes read the same record; each line is one call into the
	 * engine, in the order made.
	 */
	static List<String> engine() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LOD"))
			lines.add(item.msg);
		return lines;
	}

	private LodActivity start() {
		return controller.setup().get();
	}

	/**
	 * Runs every task already due on the main looper; posted UI changes appear only after this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so a pop-up posted by the activity exists before the latest one is taken.
	 */
	private PopupWindow popup() {
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void startsThroughTheManifest() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LodActivity.class.getName(), launch.getComponent().getClassName());
		LodActivity activity = Robolectric.buildActivity(LodActivity.class, launch).setup().get();
		assertTrue(engine().contains("onSetSound(true)"));
		assertEquals(View.GONE, activity.findViewById(R.id.joinbtn).getVisibility());
		assertEquals("onStartSession YOUR_FLURRY_API_KEY", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
	}

	@Test
	public void accountPopupHandsTheIdToTheEngine() {
		LodActivity activity = start();
		activity.ShowAccountLayer();
		PopupWindow popup = popup();
		assertTrue(popup.isShowing());
		((EditText) popup.getContentView().findViewById(R.id.idedittext)).setText("hero");
		popup.getContentView().findViewById(R.id.inputbtn).performClick();
		assertTrue(engine().contains("pushCreateAccountRequest(hero, 1)"));
		assertFalse(popup.isShowing());

		activity.ShowAccountLayer();
		assertTrue(popup().isShowing());
		// Cancel must close the pop-up without sending anything, so the count stays at the single
		// request from the first input.
		popup.getContentView().findViewById(R.id.cancelbtn).performClick();
		assertFalse(popup.isShowing());
		assertEquals(1, engine().stream().filter(line -> line.startsWith("pushCreateAccountRequest")).count());
	}

	@Test
	public void joinButtonFollowsTheEngine() {
		LodActivity activity = start();
		View join = activity.findViewById(R.id.joinbtn);
		// Enable and Disable only set state; the button's visibility changes once
		// ShowAccountBtnUI's posted work runs, which is why popup() is called to idle.
		activity.EnableAccountBtnUI();
		activity.ShowAccountBtnUI();
		popup();
		assertEquals(View.VISIBLE, join.getVisibility());
		join.performClick();
		assertTrue(popup().isShowing());
		activity.DisableAccountBtnUI();
		activity.ShowAccountBtnUI();
		popup();
		assertEquals(View.GONE, join.getVisibility());
	}

	@Test
	public void deviceIdentity() {
		LodActivity activity = start();
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		shadowOf(phone).setLine1Number("01012345678");
		assertEquals("01012345678", activity.GetTelephonyNumber());
		// With no line number, the Wi-Fi MAC address is returned instead, even with Wi-Fi off, and
		// the call must leave Wi-Fi off.
		shadowOf(phone).setLine1Number(null);
		shadowOf(wifi.getConnectionInfo()).setMacAddress("02:11:22:33:44:55");
		wifi.setWifiEnabled(false);
		assertEquals("02:11:22:33:44:55", activity.GetTelephonyNumber());
		assertFalse(wifi.isWifiEnabled());
		assertEquals("1", activity.GetApplicationVersion());
	}

	@Test
	public void networkIsConnectedThroughMobileOrWifi() {
		LodActivity activity = start();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		int[] types = { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI };
		// connected takes the values 0, 1 and 2, meaning mobile only, Wi-Fi only, then neither, so
		// the expected result is true, true, false.
		for (int connected = 0; connected < 3; connected++) {
			for (int i = 0; i < 2; i++)
				shadowOf(cm).setNetworkInfo(types[i], ShadowNetworkInfo.newInstance(null, types[i], 0, true,
						i == connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
			assertEquals(connected < 2, activity.IsNetWorkConnected());
		}
	}

	@Test
	public void opensItsAddresses() {
		LodActivity activity = start();
		// Consumes an intent left from setup so the next ones taken are those the two calls start;
		// getNextStartedActivity returns the most recent intent first, so the expected addresses
		// are listed in reverse call order.
		shadowOf(activity).getNextStartedActivity();
		activity.OpenUserCenterUrl();
		activity.OpenDownloadCenter();
		for (String address : new String[] { "http://www.googleplay.com", "http://usercenter.example/g.php?n=759" }) {
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(address, view.getDataString());
		}
	}

	@Test
	public void flurryEventsCarryTheEnginesParameters() {
		// The method is not public, so it is called by reflection; the last FlurryAgent line is
		// the event it logged.
		ReflectionHelpers.callInstanceMethod(start(), "ProcessFlurryLogEvent");
		List<ShadowLog.LogItem> flurry = ShadowLog.getLogsForTag("FlurryAgent");
		String event = flurry.get(flurry.size() - 1).msg;
		assertTrue(event, event.startsWith("logEvent stage_clear {") && event.contains("stage=3") && event.contains("level=12"));
	}

	@Test
	public void backAsksBeforeShuttingDown() {
		LodActivity activity = start();
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你确定要退出游戏吗?", shadowOf(dialog).getMessage().toString());
		// The negative button only closes the dialog; the engine must not get CleanNative.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(engine().contains("CleanNative()"));

		activity.onBackPressed();
		// The positive button must release the wake lock and call CleanNative.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(engine().contains("CleanNative()"));
	}

	@Test
	public void pauseAndResumeSetTheSoundAndTheScreenLock() {
		LodActivity activity = start();
		// Pause must mark the game paused, mute the sound and release the wake lock, and resume
		// must undo all three; the last engine line shows which sound call came most recently.
		controller.pause();
		assertTrue(activity.IsGamePause());
		assertEquals("onSetSound(false)", engine().get(engine().size() - 1));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertFalse(activity.IsGamePause());
		assertEquals("onSetSound(true)", engine().get(engine().size() - 1));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
