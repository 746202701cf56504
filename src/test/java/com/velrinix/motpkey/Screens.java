package com.velrinix.motpkey;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests share: screens opened as Android opens them, the keypad, the dialogs, the
 * device's network and identity, and the stand-in OTP server in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
	static final int[] DIGITS = { R.id.reg_pin_button0, R.id.reg_pin_button1, R.id.reg_pin_button2,
			R.id.reg_pin_button3, R.id.reg_pin_button4, R.id.reg_pin_button5, R.id.reg_pin_button6,
			R.id.reg_pin_button7, R.id.reg_pin_button8, R.id.reg_pin_button9 };

	private static final ArrayDeque<String> offlineCodes = new ArrayDeque<>();
	private static final ArrayDeque<String> onlineCodes = new ArrayDeque<>();
	static String serverAddress;

	final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	Activity open(Intent intent) throws Exception {
		ActivityController<? extends Activity> controller = Start.open(intent);
		opened.add(controller);
		return controller.get();
	}

	Activity open(Class<? extends Activity> screen) throws Exception {
		return open(new Intent(app, screen));
	}

	/** Opens the screen that the app started last, or gives null when it started none. */
	Activity next() throws Exception {
		Intent intent, last = null;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			last = intent;
		}
		return last == null ? null : open(last);
	}

	/** Leaves every screen that a test opened, as Android does when the app goes away. */
	@After
	public void leave() {
		for (ActivityController<? extends Activity> controller : opened) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		idle();
	}

	/** Leaves the screen for another app and comes back to it. */
	void away(Activity screen) {
		for (ActivityController<? extends Activity> controller : opened) {
			if (controller.get() == screen) {
				controller.pause().stop().restart().start().resume();
			}
		}
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	void type(Activity screen, String pin) {
		for (char digit : pin.toCharArray()) {
			click(screen, DIGITS[digit - '0']);
		}
	}

	/** Types the PIN and presses OK. */
	void enter(Activity screen, String pin) {
		type(screen, pin);
		click(screen, R.id.reg_button_sign_in);
	}

	/** Lets the main thread run until the work of the app's own threads has come back. */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	/** Title and message of the SetDialog on screen, or "" when none is. */
	static String setDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof SetDialog) || !dialog.isShowing()) {
			return "";
		}
		return ((TextView) dialog.findViewById(R.id.dialogTitle)).getText() + ": "
				+ ((TextView) dialog.findViewById(R.id.dialogMessage)).getText();
	}

	static void pressDialog(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/** Message of the error alert on screen, or "" when none is. */
	static String alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null || !alert.isShowing() ? "" : shadowOf(alert).getMessage().toString();
	}

	void network(boolean wifi) {
		ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
		NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(
				wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi);
		// the active network first: setting none clears the state of every network type
		shadowOf(manager).setActiveNetworkInfo(wifi ? wifiInfo : null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
	}

	/** The device as the server sees it: on Wi-Fi, with its ANDROID_ID. */
	void device() {
		network(true);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + getClass().getSimpleName());
	}

	/**
	 * Starts the stand-in server once, before any test connects anywhere: the app checks certificates
	 * against the platform's trust store, which is read at the first connection, so the stand-in's
	 * key store is made that store here.
	 */
	@BeforeClass
	public static synchronized void server() throws Exception {
		if (serverAddress == null) {
			int port;
			try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				port = free.getLocalPort();
			}
			List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"stubs/MotpServer.java", String.valueOf(port)));
			for (int i = 0; i < 12; i++) {
				command.add("off" + i + ":offline");
				command.add("on" + i + ":online");
			}
			Process server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			System.setProperty("javax.net.ssl.trustStore", out.readLine().substring("trust ".length()));
			System.setProperty("javax.net.ssl.trustStorePassword", "motp-stub");
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			for (int i = 0; i < 24; i++) {
				String[] line = out.readLine().split(" ");
				(line[0].equals("offline") ? offlineCodes : onlineCodes).add(line[1]);
			}
			serverAddress = "127.0.0.1:" + port;
		}
	}

	/** A fresh provisioning code's QR text from the stand-in server. */
	static synchronized String qr(String kind) throws Exception {
		return (kind.equals("offline") ? offlineCodes : onlineCodes).remove();
	}

	/** The provisioning code in a QR text. */
	static String code(String qr) {
		return qr.substring(qr.indexOf("provision=") + 10);
	}
}
