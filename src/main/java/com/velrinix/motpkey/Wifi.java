/*
 * Static helpers for alert dialogs, HTTPS form posts to a configured server, time-option lookups,
 * a device UUID and Wi-Fi and mobile-data checks and toggles. Each server call builds its URL with
 * convertToSlashString, opens the connection through HttpsConnectUtil, makes up to three attempts,
 * and returns either the decoded response body or a fixed error string that starts with NO,-11.
 * The methods share no state and work only on their arguments.
 */
package com.velrinix.motpkey;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.velrinix.motpkey.common.config.MOTPConfig;
import com.velrinix.motpkey.common.util.HttpsConnectUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class Wifi {
	private static final String WIFI_LOG = "Wifi_log";

	/**
	 * Shows an error alert with a message from a string resource; the OK button has no listener,
	 * so tapping it just closes the alert.
	 */
	public static void showAlertDialog(int resourceId, Context context) {
		new AlertDialog.Builder(context).setTitle(R.string.error_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(resourceId)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Same alert, but with a literal message string.
	 */
	public static void showAlertDialog(String str, Context context) {
		new AlertDialog.Builder(context).setTitle(R.string.error_title)
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(str)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Returns null at once when server_url is null or empty. Otherwise, an attempt that throws
	 * stores the error string and the loop tries again, so after three such failures the caller
	 * gets that string.
	 */
	public static String connServer(String server_url, String phone_number, String code, String p_code,
			String provision, String expiredTime, String app_path, String cmd) {
		String mainString = null;
		String result = null;
		int num = 0;
		if(TextUtils.isEmpty(server_url)){
			return mainString;
		}
		String url = "https://"+convertToSlashString(server_url)+app_path;
		System.out.println("URL : "+url);
		
		while (num++ < 3) {
			HttpsURLConnection conn = null;
			InputStream response = null;
			try {
				conn = HttpsConnectUtil.getConnection(url);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				// time out - 2 sec
				conn.setConnectTimeout(2000);
				conn.setReadTimeout(2000);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.connect();
				
				// request parameter
				StringBuffer query = new StringBuffer();
				// Body example: cmd requestOTP, provision abc and expiredTime 30 yield
				// cmd=requestOTP&&provision=abc&expiredTime=30; other commands leave out
				// expiredTime, and an empty provision or expiredTime still sends the key with no
				// value.
				query.append("cmd="+cmd+"&");
				query.append("&");
				if(!TextUtils.isEmpty(provision)){
					query.append("provision="+URLEncoder.encode(provision));
				}else{
					query.append("provision=");
				}
				if(cmd.equals("requestOTP")){
					query.append("&");
					if(!TextUtils.isEmpty(expiredTime)){
						query.append("expiredTime="+URLEncoder.encode(expiredTime));
					}else{
						query.append("expiredTime=");
					}	
				}
				
				System.out.println("!!!!!!!query cmd : "+cmd);
				// parameter setting
				OutputStream output = conn.getOutputStream();
				output.write(query.toString().getBytes("UTF-8"));
				output.flush();
				output.close();
				
				// getInputStream runs before the status check, so an exception from it lands in
				// the outer catch and counts as a failed attempt.
				response = conn.getInputStream();
				
				int response_code = conn.getResponseCode();
				System.out.println("!!!!!!!response_code : "+response_code);
				// Status 200 sets num past the limit so the loop cannot repeat; -1 (no valid HTTP
				// status) moves to the next attempt; any other status still has its body read.
				if (response_code == HttpsURLConnection.HTTP_OK) {
					num = 10;					
				} else if ((response_code == -1)) {
					continue;					
				}
				// The body is read as EUC-KR through an 8 KB buffer; readLine drops line breaks,
				// so the lines are joined with no separator, and a read error returns the error
				// string without another attempt.
				BufferedReader in = new BufferedReader(new InputStreamReader(response, "euc-kr"), 8 * 1024);
				String str;
				StringBuilder sb = new StringBuilder();
				try {
					while ((str = in.readLine()) != null) {
						sb.append(str);
					}
				} catch (IOException e) {

					System.out.println("Cert IOException : " + e.getMessage());
					return "NO,-11:\ufffd\ufffd\u01ae\ufffd\ufffd\u0169 \ufffd\ufffd\ufffd\ufffd\ufffd\u0534\u03f4\ufffd.";
				} finally {
					in.close();
				}
				result = sb.toString();
				System.out.println("!!!!!!!result length : "+result.length());				
				
				try {
					// The joined text is encoded to MS949 bytes and decoded back as EUC-KR before
					// it is returned; an unsupported charset returns null instead.
					mainString = new String(result.getBytes("MS949"), "euc-kr");
					return mainString;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return null;
				}				
			} catch (Exception e) {
				// failed attempts are retried; the error string is kept for the caller
				System.out.println("Cert HTTPS exception:" + e.getMessage());
				mainString = "NO,-11:\ufffd\ufffd\u01ae\ufffd\ufffd\u0169 \ufffd\ufffd\ufffd\ufffd\ufffd\u0534\u03f4\ufffd.";
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		// Reached only when no attempt returned: the value is the stored error string if any
		// attempt threw, otherwise null when every attempt got -1.
		return mainString;
	}

	/**
	 * Same request, body, retry and decoding flow as the longer overload.
	 */
	public static String connServer(String server_url, String provision, String expiredTime, String app_path, String cmd) {
		String mainString = null;
		String result = null;
		int num = 0;
		if(TextUtils.isEmpty(server_url)){
			return mainString;
		}
		String url = "https://"+convertToSlashString(server_url)+app_path;
		System.out.println("URL : "+url);
		
		while (num++ < 3) {
			HttpsURLConnection conn = null;
			InputStream response = null;
			try {
				conn = HttpsConnectUtil.getConnection(url);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				// time out - 2 sec
				conn.setConnectTimeout(2000);
				conn.setReadTimeout(2000);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.connect();
				
				// request parameter
				StringBuffer query = new StringBuffer();
				query.append("cmd="+cmd+"&");
				query.append("&");
				if(!TextUtils.isEmpty(provision)){
					query.append("provision="+URLEncoder.encode(provision));
				}else{
					query.append("provision=");
				}
				if(cmd.equals("requestOTP")){
					query.append("&");
					if(!TextUtils.isEmpty(expiredTime)){
						query.append("expiredTime="+URLEncoder.encode(expiredTime));
					}else{
						query.append("expiredTime=");
					}	
				}
				
				System.out.println("!!!!!!!query cmd : "+cmd);
				// parameter setting
				OutputStream output = conn.getOutputStream();
				output.write(query.toString().getBytes("UTF-8"));
				output.flush();
				output.close();
				
				response = conn.getInputStream();
				
				int response_code = conn.getResponseCode();
				System.out.println("!!!!!!!response_code : "+response_code);
				if (response_code == HttpsURLConnection.HTTP_OK) {
					num = 10;					
				} else if ((response_code == -1)) {
					continue;					
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(response, "euc-kr"), 8 * 1024);
				String str;
				StringBuilder sb = new StringBuilder();
				try {
					while ((str = in.readLine()) != null) {
						sb.append(str);
					}
				} catch (IOException e) {

					System.out.println("Cert IOException : " + e.getMessage());
					return "NO,-11:\ufffd\ufffd\u01ae\ufffd\ufffd\u0169 \ufffd\ufffd\ufffd\ufffd\ufffd\u0534\u03f4\ufffd.";
				} finally {
					in.close();
				}
				result = sb.toString();
				System.out.println("!!!!!!!result length : "+result.length());				
				
				try {
					mainString = new String(result.getBytes("MS949"), "euc-kr");
					return mainString;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return null;
				}				
			} catch (Exception e) {
				// failed attempts are retried; the error string is kept for the caller
				System.out.println("Cert HTTPS exception:" + e.getMessage());
				mainString = "NO,-11:\ufffd\ufffd\u01ae\ufffd\ufffd\u0169 \ufffd\ufffd\ufffd\ufffd\ufffd\u0534\u03f4\ufffd.";
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return mainString;
	}
	
	/**
	 * Adds a trailing slash when missing so app_path can be appended directly: host:8443 becomes
	 * host:8443/, while host/ stays as it is; null or empty input gives an empty string.
	 */
	public static String convertToSlashString(String server_url) {
		if (TextUtils.isEmpty(server_url)){
			return "";
		}

		String tmp = server_url;
		int len = server_url.length() - 1;

		if ((len >= 0) && (server_url.charAt(len) != '/')) {
			tmp += '/';
		}

		return tmp;

	}

	/**
	 * Maps a numeric string to the index of the matching entry among the first three of
	 * MOTPConfig.TIME; an unmatched number also gives 0, the same as the first entry, and a
	 * non-numeric string throws NumberFormatException.
	 */
	public static int getTimeInt(String time) {
		int num = Integer.valueOf(time);

		if (num == MOTPConfig.TIME[0])
			return 0;
		else if (num == MOTPConfig.TIME[1])
			return 1;
		else if (num == MOTPConfig.TIME[2])
			return 2;
		else
			return 0;
	}

	/**
	 * Returns the index of time_min among the first four MOTPConfig.TIME_MIN strings, or 0 when
	 * none match; time_min must not be null.
	 */
	public static int getTimeMinInt(String time_min) {
		if (time_min.equals(MOTPConfig.TIME_MIN[0]))
			return 0;
		else if (time_min.equals(MOTPConfig.TIME_MIN[1]))
			return 1;
		else if (time_min.equals(MOTPConfig.TIME_MIN[2]))
			return 2;
		else if (time_min.equals(MOTPConfig.TIME_MIN[3]))
			return 3;
		else
			return 0;
	}
	
	/**
	 * Same lookup over the first six MOTPConfig.TIME_SEC strings, again falling back to 0.
	 */
	public static int getTimeSecInt(String time_sec) {
		if (time_sec.equals(MOTPConfig.TIME_SEC[0]))
			return 0;
		else if (time_sec.equals(MOTPConfig.TIME_SEC[1]))
			return 1;
		else if (time_sec.equals(MOTPConfig.TIME_SEC[2]))
			return 2;
		else if (time_sec.equals(MOTPConfig.TIME_SEC[3]))
			return 3;
		else if (time_sec.equals(MOTPConfig.TIME_SEC[4]))
			return 4;
		else if (time_sec.equals(MOTPConfig.TIME_SEC[5]))
			return 5;
		else
			return 0;
	}

	/**
	 * The hash of ANDROID_ID forms the high 64 bits of the UUID, and the device id hash shifted
	 * into the upper half, OR'd with the SIM serial hash, forms the low 64 bits. The "" + prefix
	 * turns a null identifier into the text null, so a missing value is hashed instead of
	 * throwing.
	 */
	public static String GetDevicesUUID(TelephonyManager tManager, ContentResolver ctResolver) {
		final String tmDevice = "" + tManager.getDeviceId();
		final String tmSerial = "" + tManager.getSimSerialNumber();

		final String androidId = ""
				+ android.provider.Settings.Secure.getString(ctResolver, android.provider.Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * Returns the current Wi-Fi network id only when Wi-Fi is available, its SSID equals the uuid
	 * argument and the supplicant state is COMPLETED; otherwise it returns
	 * WifiConfiguration.INVALID_NETWORK_ID.
	 */
	public static int networkStatus(WifiManager wmg, Context context, String uuid) {
		int netID = WifiConfiguration.INVALID_NETWORK_ID;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		Log.d("MOTP", "Wifi !!!!!STATE : " + network.getDetailedState());

		boolean isConn = network.isAvailable();

		Log.d("MOTP", "WIfi isWifiConn:" + isConn);

		if (isConn) {
			WifiInfo wifiInfo = wmg.getConnectionInfo();
			Log.d("MOTP", "WIfi wifiInfo:" + wifiInfo.toString());

			if (wifiInfo != null)
				if ((uuid.equals(wifiInfo.getSSID()))
						&& wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
					netID = wifiInfo.getNetworkId();
				}
		}

		Log.d("MOTP", "WIfi @@@@@@ netID : " + netID);
		return netID;
	}

	/**
	 * Reports whether mobile data is connected; when no mobile network info exists, the resulting
	 * NullPointerException is caught and false is returned.
	 */
	public static boolean networkStatus3G(WifiManager wmg, Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isConn = false;
		try {
			isConn = network.isConnected();
		} catch (NullPointerException npe) {
			Log.d("MOTP", "WIfi networkStatus3G : Wifi mode tab");
		}

		return isConn;
	}

	/**
	 * Requests Wi-Fi on, then polls isWifiEnabled in a tight loop until it reports true, blocking
	 * the calling thread; i counts the polls for the log. If Wi-Fi is already on, the method only
	 * logs.
	 */
	public static void WifiOn(WifiManager wmg) {
		int i = 0;
		if (wmg.isWifiEnabled() == false) {
			wmg.setWifiEnabled(true);
			while (wmg.isWifiEnabled() == false) {
				i++;
			}
		}
		Log.d("MOTP", "Wifi-Wifi on i:" + i);

	}

	/**
	 * Mirror of WifiOn: requests Wi-Fi off and polls until it reports disabled.
	 */
	public static void WifiOff(WifiManager wmg) {
		int i = 0;
		if (wmg.isWifiEnabled() == true) {
			wmg.setWifiEnabled(false);
			while (wmg.isWifiEnabled() == true) {
				i++;
			}
		}
		Log.d("MOTP", "Wifi-Wifi off i:" + i);

	}
}
