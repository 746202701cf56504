package com.velrinix.motpkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;

public class WifiTest extends Screens {

	@Test
	public void connServerPostsTheFormAndReturnsTheReply() throws Exception {
		String unregistered = code(qr("online"));
		assertEquals("{\"success\":\"false\",\"error_message\":\"Device is not registered\"}",
				Wifi.connServer(serverAddress, unregistered, "60", "snms.do", "requestOTP"));
		assertEquals("{\"success\":\"false\",\"error_message\":\"Unknown command\"}",
				Wifi.connServer(serverAddress + "/", unregistered, "", "snms.do", "registerProvision"));
		assertNull(Wifi.connServer("", unregistered, "60", "snms.do", "requestOTP"));
	}

	@Test
	public void slashAndTimeIndexHelpers() {
		assertEquals("host/", Wifi.convertToSlashString("host"));
		assertEquals("host/", Wifi.convertToSlashString("host/"));
		assertEquals("", Wifi.convertToSlashString(null));
		assertEquals(2, Wifi.getTimeInt("180"));
		assertEquals(0, Wifi.getTimeInt("90"));
		assertEquals(3, Wifi.getTimeMinInt("3"));
		assertEquals(5, Wifi.getTimeSecInt("50"));
		assertEquals(0, Wifi.getTimeSecInt("55"));
	}

	@Test
	public void deviceUuidFollowsTheDevicesIds() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
		String first = Wifi.GetDevicesUUID(phone, app.getContentResolver());
		assertEquals(first, Wifi.GetDevicesUUID(phone, app.getContentResolver()));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a2");
		assertNotEquals(first, Wifi.GetDevicesUUID(phone, app.getContentResolver()));
	}

	@Test
	public void networkStateHelpers() {
		network(true);
		WifiManager wifi = app.getSystemService(WifiManager.class);
		assertEquals(-1, Wifi.networkStatus(wifi, app, "\"other\""));
		assertFalse(Wifi.networkStatus3G(wifi, app));
	}
}
