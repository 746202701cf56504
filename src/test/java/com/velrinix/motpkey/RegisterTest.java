/*
 * Runs QR registration end to end against the local OTP server. scan opens the scan screen and
 * checks that its button starts the barcode capture activity. It then hands the QR text back as
 * that activity's result and waits until the app starts a screen or shows a SetDialog. Offline QR
 * codes store a key and status 8, and after the PIN they lead to a code computed on the phone,
 * which totp recomputes. Online codes store status 0 and show the server's code with a countdown.
 * Further tests cover refusal, the admin PIN, no network, a failed connection and the camera
 * permission.
 */
package com.velrinix.motpkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.velrinix.motpkey.common.util.MUtil;
import com.velrinix.motpkey.common.util.NetworkState;

import java.nio.ByteBuffer;
import java.time.Duration;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends Screens {

	/** Scans the QR text as the camera would hand it back, and waits for the server's answer. */
	private ScanQrCode scan(String qr) throws Exception {
		// Registration is followed by the PIN screen. A PIN is stored here unless the test set its
		// own, as the admin test does with 9999.
		if (MUtil.getPrefString(app, "PIN_CODE").isEmpty()) {
			MUtil.setPrefString(app, "PIN_CODE", "1357");
		}
		// With the camera permission granted, the button starts the scanner at once instead of
		// asking.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ScanQrCode scan = (ScanQrCode) open(ScanQrCode.class);
		click(scan, R.id.scan_qrcode_btn);
		// The intent started for a result must resolve to the capture activity in the manifest. It
		// is also taken off the plain started queue, so next() won't open it later.
		Intent scanner = shadowOf(scan).getNextStartedActivityForResult().intent;
		assertEquals("com.journeyapps.barcodescanner.CaptureActivity",
				app.getPackageManager().resolveActivity(scanner, 0).activityInfo.name);
		assertEquals(scanner, shadowOf(app).getNextStartedActivity());
		// The QR text comes back in SCAN_RESULT with RESULT_OK, as the capture activity returns
		// it.
		shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
		// The request runs on another thread, so waitFor idles until either a new screen or a
		// dialog appears.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || !setDialog().isEmpty());
		return scan;
	}

	/**
	 * Recomputes the offline code. It takes HMAC-SHA256 with the key's ASCII bytes over the
	 * counter written as 8 big-endian bytes. The low 4 bits of the last byte pick an offset, and
	 * the 4 bytes there are read with the top bit cleared. The result modulo 100000000 is padded
	 * to 8 digits; for example, a last byte of 0x3a gives offset 10 and uses bytes 10 to 13.
	 */
	private static String totp(String key, long counter) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes("US-ASCII"), "RAW"));
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
		int offset = hash[hash.length - 1] & 0xf;
		return String.format("%08d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 100000000);
	}

	@Test
	public void offlineRegistrationLeadsAfterSignInToTheKeysCode() throws Exception {
		device();
		scan(qr("offline"));
		String key = app.getSharedPreferences("DEF_SET", Context.MODE_PRIVATE).getString("OTP_KEY", "");
		// The key is stored as 32 lowercase hex digits, and the time offset taken from the server
		// lies under 5 either way.
		assertTrue(key.matches("[0-9a-f]{32}"));
		assertEquals("8", MUtil.getPrefString(app, "pref_otp_status_flag"));
		assertTrue(Math.abs(Long.parseLong(MUtil.getPrefString(app, "pref_otp_time_range_offset"))) < 5);
		// The counter is the Unix minute. It is read once before the screens open and again at the
		// check, so a minute that turns over in between still matches one of the two.
		long minute = System.currentTimeMillis() / 60000;
		enter(next(), "1357");
		Activity offline = next();
		String code = ((TextView) offline.findViewById(R.id.textViewOtp)).getText().toString();
		assertTrue(code.equals(totp(key, minute)) || code.equals(totp(key, System.currentTimeMillis() / 60000)));
	}

	@Test
	public void onlineRegistrationLeadsToTheServersCodeUntilItExpires() throws Exception {
		device();
		String qr = qr("online");
		scan(qr);
		assertEquals("0", MUtil.getPrefString(app, "pref_otp_status_flag"));
		enter(next(), "1357");
		Activity online = next();
		TextView code = online.findViewById(R.id.key_textViewOtp);
		// The online code arrives from another thread, so the test waits until the field holds 8
		// digits.
		waitFor(() -> code.getText().toString().matches("[0-9]{8}"));
		long window = System.currentTimeMillis() / 60000;
		// Asking the server again with the same provisioning code and 60 must give the same
		// OTP_number, unless the minute changed in the meantime.
		JSONObject server = new JSONObject(Wifi.connServer(serverAddress, code(qr), "60", "snms.do", "requestOTP"));
		assertTrue(server.getString("OTP_number").equals(code.getText().toString()) || window != System.currentTimeMillis() / 60000);
		// After 54 seconds of looper time the remaining time reads 5. Six seconds more turn the
		// code into Expired Key, in line with the stored 60 second expiry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(54));
		assertEquals("5 " + app.getString(R.string.otp_sec_text), ((TextView) online.findViewById(R.id.key_textViewRemain)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals("Expired Key", code.getText().toString());
	}

	@Test
	public void refusedRegistrationShowsTheServersMessage() throws Exception {
		device();
		qr("offline");
		// The server refuses an unknown provisioning code with its own message. That message is
		// shown after the register_fail title, and registration stays false.
		scan("https://" + serverAddress + "/register?provision=unknown");
		assertEquals(app.getString(R.string.register_fail_title) + ": Unknown provisioning code", setDialog());
		assertEquals("false", MUtil.getPrefString(app, "pref_otp_register"));
	}

	@Test
	public void adminPinListsWhatCameBackThenOpensMain() throws Exception {
		device();
		// With PIN 9999 stored, a successful registration first lists what the server returned in
		// an Admin dialog and starts nothing; OK then opens Main. For an offline code the listed
		// secret key has every character shown as a star.
		MUtil.setPrefString(app, "PIN_CODE", "9999");
		scan(qr("online"));
		assertTrue(setDialog().startsWith("Admin: OTP_flag : 0\nurl : https://" + serverAddress + "/snms.do?"));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		pressDialog(R.id.OkButton);
		idle();
		assertTrue(next() instanceof Main);
		scan(qr("offline"));
		String key = app.getSharedPreferences("DEF_SET", Context.MODE_PRIVATE).getString("OTP_KEY", "");
		assertTrue(setDialog().startsWith("Admin: secret_key : " + key.replaceAll(".", "*") + "\nOTP_flag : 8\n"));
	}

	@Test
	public void withoutNetworkNothingIsSent() throws Exception {
		// With no active network, scanning shows the network error. The second scan also removes
		// the mobile network entry, and NetworkState then reports type 0.
		network(false);
		scan("https://127.0.0.1:1/register?provision=any");
		assertEquals("Network Error: " + app.getString(R.string.network_error), setDialog());
		pressDialog(R.id.OkButton);
		// a device without a mobile radio
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		scan("https://127.0.0.1:1/register?provision=any");
		assertEquals("Network Error: " + app.getString(R.string.network_error), setDialog());
		assertEquals(0, new NetworkState(app).getNetType());
	}

	@Test
	public void unreachableServerShowsTheFailureDialog() throws Exception {
		// With Wi-Fi on but a connection that fails, the failure dialog shows register_fail_msg
		// and registration stays false.
		device();
		scan("https://127.0.0.1:1/register?provision=any");
		assertEquals(app.getString(R.string.register_fail_title) + ": " + app.getString(R.string.register_fail_msg), setDialog());
		assertEquals("false", MUtil.getPrefString(app, "pref_otp_register"));
	}

	@Test
	public void cameraPermissionIsAskedAndItsRefusalTold() throws Exception {
		// Without the permission, the button asks for CAMERA. Answering denied under request code
		// 2 shows the denial toast.
		ScanQrCode scan = (ScanQrCode) open(ScanQrCode.class);
		click(scan, R.id.scan_qrcode_btn);
		assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
		scan.onRequestPermissionsResult(2, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(app.getString(R.string.toast_msg_camera_permission_denied), ShadowToast.getTextOfLatestToast());
		Intent started;
		// Drains every started intent to check that none carries the zxing SCAN action.
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			assertNotEquals("com.google.zxing.client.android.SCAN", started.getAction());
		}
	}
}
