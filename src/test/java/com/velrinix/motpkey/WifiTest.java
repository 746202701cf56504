/*
 * Exercises Wifi's server call, the connections HttpsConnectUtil builds, and Wifi's string,
 * device-id and network helpers, using the app context and server address inherited from Screens;
 * the certificate checks and the process-wide HTTPS defaults are asserted on real requests.
 */
package com.velrinix.motpkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velrinix.motpkey.common.util.HttpsConnectUtil;

import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class WifiTest extends Screens {

	@Test
	public void connServerPostsTheFormAndReturnsTheReply() throws Exception {
		String unregistered = code(qr("online"));
		// A provisioning code that has not been registered draws a failure reply, and connServer
		// hands back the whole JSON text rather than a parsed value.
		assertEquals("{\"success\":\"false\",\"error_message\":\"Device is not registered\"}",
				Wifi.connServer(serverAddress, unregistered, "60", "snms.do", "requestOTP"));
		// An address already ending in "/" still reaches the server, and an unknown command name
		// is sent as given, since the rejection text comes from the server.
		assertEquals("{\"success\":\"false\",\"error_message\":\"Unknown command\"}",
				Wifi.connServer(serverAddress + "/", unregistered, "", "snms.do", "registerProvision"));
		assertNull(Wifi.connServer("", unregistered, "60", "snms.do", "requestOTP"));
	}

	@Test
	public void connectionsCheckTheServersCertificateAndNameAndAreEachCallsOwn() throws Exception {
		// The defaults are captured first so the assertSame checks below prove getConnection
		// leaves the process-wide verifier and socket factory unchanged.
		HostnameVerifier hosts = HttpsURLConnection.getDefaultHostnameVerifier();
		SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection connection = HttpsConnectUtil.getConnection("https://" + serverAddress + "/time");
		assertEquals(200, connection.getResponseCode());
		assertSame(hosts, HttpsURLConnection.getDefaultHostnameVerifier());
		assertSame(sockets, HttpsURLConnection.getDefaultSSLSocketFactory());
		assertNull(HttpsConnectUtil.getConnection("no address"));
		// the stand-in's certificate is made for 127.0.0.1 alone
		HttpsURLConnection otherName = HttpsConnectUtil.getConnection("https://" + serverAddress.replace("127.0.0.1", "localhost") + "/time");
		// getConnection returns without connecting; the name mismatch surfaces in the handshake
		// that getResponseCode starts, as an IOException.
		assertThrows(IOException.class, otherName::getResponseCode);
		// managers that trust no certificate
		KeyStore none = KeyStore.getInstance("PKCS12");
		none.load(null, null);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(none);
		HttpsURLConnection untrusted = HttpsConnectUtil.getConnection("https://" + serverAddress + "/time");
		// Setting a factory built on the empty-store managers before the first request leaves the
		// server's certificate unverifiable, so the handshake fails.
		untrusted.setSSLSocketFactory(new HttpsConnectUtil().createSSLSocketFactoryWithTrustManagers(trust.getTrustManagers()));
		assertThrows(IOException.class, untrusted::getResponseCode);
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
		// The same ANDROID_ID and phone give the same id, so the value is derived rather than
		// random, and changing ANDROID_ID below must change it.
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
