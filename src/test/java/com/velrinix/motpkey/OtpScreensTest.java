package com.velrinix.motpkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.velrinix.motpkey.common.util.MUtil;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OtpScreensTest extends Screens {

	/**
	 * Opens the screen with Wi-Fi off.
	 */
	private Activity registered(Class<? extends Activity> screen) throws Exception {
		return registered(screen, false);
	}

	/**
	 * The status flag follows the screen class, 8 for offline and 0 for online, so the screen
	 * finds a matching registration. The network is set before open because the online screen
	 * checks it as it opens and shows the network error at once when there is none.
	 */
	private Activity registered(Class<? extends Activity> screen, boolean wifi) throws Exception {
		MUtil.setPrefString(app, "PIN_CODE", "2580");
		MUtil.setPrefString(app, "pref_otp_register", "true");
		MUtil.setPrefString(app, "pref_otp_status_flag", screen == OtpView_Offline.class ? "8" : "0");
		MUtil.setPrefString(app, "pref_otp_time_range_offset", "0");
		MUtil.setPrefString(app, "pref_otp_expire_time", "60");
		app.getSharedPreferences("DEF_SET", Context.MODE_PRIVATE).edit().putString("OTP_KEY", "0123456789abcdef").commit();
		network(wifi);
		return open(screen);
	}

	/** The online screen, its code asked of the stand-in server for a device that it doesn't know. */
	private Activity unregisteredOnline(boolean wifi) throws Exception {
		// device turns Wi-Fi on and gives the phone an ANDROID_ID taken from the test class name.
		device();
		String unregistered = code(qr("online"));
		// The online screen asks pref_otp_url for its code. Pointing it at a provisioning code
		// that was never registered makes the server answer with Device is not registered, which
		// the tests below expect.
		MUtil.setPrefString(app, "pref_otp_url", "https://" + serverAddress + "/snms.do?cmd=requestOTP&provision=" + unregistered);
		return registered(OtpView_Online.class, wifi);
	}

	/**
	 * Clicks the menu item through Robolectric's activity shadow. It then runs the main looper, so
	 * the dialog or started screen the item leads to is there to read.
	 */
	private void menu(Activity screen, int item) {
		shadowOf(screen).clickMenuItem(item);
		idle();
	}

	@Test
	public void reRegisterResetsTheFlagsSoTheNextStartScansAgain() throws Exception {
		// Menu item 1 asks to register again. OK finishes the offline screen, opens the scan
		// screen and sets the status flag to false, so Main also goes to scanning on its next
		// start.
		Activity offline = registered(OtpView_Offline.class);
		menu(offline, R.id.otp_menu_item1);
		pressDialog(R.id.OkButton);
		assertTrue(next() instanceof ScanQrCode);
		assertTrue(offline.isFinishing());
		assertEquals("false", MUtil.getPrefString(app, "pref_otp_status_flag"));
		open(Main.class);
		assertTrue(next() instanceof ScanQrCode);
	}

	@Test
	public void cancelledDialogsOnBothScreensAreToldAndChangeNothing() throws Exception {
		// Runs once per screen. Each pass stores a fresh registration, then cancels menu item 1.
		for (Class<? extends Activity> screen : java.util.List.of(OtpView_Offline.class, OtpView_Online.class)) {
			menu(registered(screen), R.id.otp_menu_item1);
			pressDialog(R.id.CancelButton);
			// Cancel shows the dialog_cancel toast, keeps pref_otp_register true and starts no
			// screen.
			assertEquals(app.getString(R.string.dialog_cancel), ShadowToast.getTextOfLatestToast());
			assertEquals("true", MUtil.getPrefString(app, "pref_otp_register"));
			assertEquals(null, next());
		}
	}

	@Test
	public void changePinOpensPinSettingThenMain() throws Exception {
		// Menu item 2 with OK opens PinSet. Entering the new PIN twice stores it in PIN_CODE and
		// leads to Main.
		menu(registered(OtpView_Online.class), R.id.otp_menu_item2);
		pressDialog(R.id.OkButton);
		Activity pinSet = next();
		enter(pinSet, "1470");
		enter(pinSet, "1470");
		assertEquals("1470", MUtil.getPrefString(app, "PIN_CODE"));
		assertTrue(next() instanceof Main);
	}

	@Test
	public void exitFinishesEveryOpenScreen() throws Exception {
		// Exit on menu item 4 finishes the scan screen opened earlier as well as the offline one.
		// Back on PinSet likewise finishes Main below it.
		Activity scan = open(ScanQrCode.class);
		Activity offline = registered(OtpView_Offline.class);
		menu(offline, R.id.otp_menu_item4);
		assertTrue(scan.isFinishing() && offline.isFinishing());
		Activity main = open(Main.class);
		Activity pinSet = open(PinSet.class);
		pinSet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing() && pinSet.isFinishing());
	}

	@Test
	public void backTwiceLeavesAnOtpScreen() throws Exception {
		// The first back only shows the otp_exit_msg toast and keeps the screen. A second back
		// right after finishes it.
		Activity online = registered(OtpView_Online.class);
		online.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.otp_exit_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(online.isFinishing());
		online.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(online.isFinishing());
	}

	@Test
	public void timeOffsetIsAskedOfTheServerStoredAndShown() throws Exception {
		// The provisioning code of a fresh offline QR goes into the time sync URL, so the server
		// knows the request. The offset it returns is stored in pref_otp_offset and shown between
		// the two message parts of the dialog.
		String code = code(qr("offline"));
		Activity offline = registered(OtpView_Offline.class);
		MUtil.setPrefString(app, "pref_time_sync_url", "https://" + serverAddress + "/time?provision=" + code);
		menu(offline, R.id.otp_menu_item3);
		waitFor(() -> !setDialog().isEmpty());
		String offset = MUtil.getPrefString(app, "pref_otp_offset");
		// The server runs on the same machine and clock, so the offset may be at most 2 either
		// way.
		assertTrue(Math.abs(Integer.parseInt(offset)) <= 2);
		assertEquals(app.getString(R.string.dialog_timeoffset_txt_title) + ": " + app.getString(R.string.dialog_timeoffset_txt_message1)
				+ " " + offset + " " + app.getString(R.string.dialog_timeoffset_txt_message2), setDialog());
	}

	@Test
	public void unreachableServerEndsInTheFailureDialogOnBothScreens() throws Exception {
		// The offline time sync and the online code request both end in the same register_fail
		// dialog when the connection fails.
		String failure = app.getString(R.string.register_fail_title) + ": " + app.getString(R.string.register_fail_msg);
		Activity offline = registered(OtpView_Offline.class);
		MUtil.setPrefString(app, "pref_time_sync_url", "https://127.0.0.1:1/time?provision=any");
		menu(offline, R.id.otp_menu_item3);
		waitFor(() -> !setDialog().isEmpty());
		assertEquals(failure, setDialog());
		pressDialog(R.id.OkButton);
		// device turns Wi-Fi on again. The online screen is opened with Wi-Fi, so it sends its
		// request as it opens instead of showing the network error.
		device();
		MUtil.setPrefString(app, "pref_otp_url", "https://127.0.0.1:1/snms.do?cmd=requestOTP&provision=any");
		registered(OtpView_Online.class, true);
		waitFor(() -> !setDialog().isEmpty());
		assertEquals(failure, setDialog());
	}

	@Test
	public void onlineWithoutNetworkWaitsForWifiThenAsksTheServer() throws Exception {
		// Opened without Wi-Fi, the online screen shows the network error at once. The network
		// stays set as off, yet after the WIFI_STATE_ENABLED broadcast the refresh button sends
		// the request, which the server refuses for the unknown device.
		Activity online = unregisteredOnline(false);
		assertEquals("Network Error: " + app.getString(R.string.network_error), setDialog());
		pressDialog(R.id.OkButton);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		idle();
		click(online, R.id.key_ButtonRemain);
		waitFor(() -> !setDialog().isEmpty());
		assertEquals(app.getString(R.string.register_fail_title) + ": Device is not registered", setDialog());
		// a refusal gives no code to count down
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("", ((TextView) online.findViewById(R.id.key_textViewOtp)).getText().toString());
	}

	@Test
	public void onlineLosingWifiWithNoNetworkLeftShowsNetworkErrorOnRefresh() throws Exception {
		// Here the screen opens with Wi-Fi and gets its refusal first. network(false) then clears
		// the active network and the WIFI_STATE_DISABLED broadcast follows. After that, refresh
		// shows the network error at once, with no wait.
		Activity online = unregisteredOnline(true);
		waitFor(() -> !setDialog().isEmpty());
		pressDialog(R.id.OkButton);
		network(false);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		idle();
		click(online, R.id.key_ButtonRemain);
		assertEquals("Network Error: " + app.getString(R.string.network_error), setDialog());
	}
}
