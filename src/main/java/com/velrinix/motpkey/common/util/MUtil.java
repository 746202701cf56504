/*
 * Static helpers for an Android app: they read the app's version name, read and write string
 * entries in the default SharedPreferences, check a PIN's length with error dialogs, and POST
 * form-encoded data to an HTTPS server. Each connServer overload splits its URL at the '?' and
 * sends the query part as the POST body. Two overloads also append OS, model, app version and the
 * id from getDeviceId. All three make up to five attempts with 2 s timeouts. Connections come from
 * HttpsConnectUtil.getConnection, and a nested trust manager hands certificate checks to the
 * platform default.
 */
package com.velrinix.motpkey.common.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.velrinix.motpkey.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MUtil {
	
    /**
     * Returns the versionName of the calling app's own package, or null when the package manager
     * cannot find that package name.
     */
    public static String getVersionName(Context mContext) {

        PackageInfo info = null;

        try {

            info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {

            return null;

        }

        return info.versionName;

    }
	
	/**
	 * Returns "" rather than null when the key is absent from the app's default preferences file.
	 */
	public static String getPrefString(Context context, String key) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(key, "");
	}

	public static void setPrefString(Context context, String key, String value) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the calling thread blocks until the value is stored; its
		// boolean result is ignored.
		editor.commit();
	}
	
	//check that the pin is not empty and has 4 digits
	public static boolean checkPin(String p_num, Context p_context) {
		// A null pin throws NullPointerException here, before any check runs.
		Log.d("MOTP", "MUtil [checkPin] pin length : " + p_num.length());

		boolean ret;
		// The empty test runs first, so "" gets the empty-pin message instead of the length
		// message. Only characters are counted: "12a4" returns true, while "123" shows "4"
		// followed by the length text.
		if (p_num.length() == 0) {
			showAlertDialog(R.string.pin_null_msg, p_context);
			ret = false;
		} else if (p_num.length() != 4) {
			String msg = "4"
					+ p_context.getResources().getText(R.string.pin_chekc_msg);
			showAlertDialog(msg, p_context);
			ret = false;
		} else {
			ret = true;
		}

		return ret;
	}


	/**
	 * Shows the message with the given id in an error dialog and returns 1.
	 */
	public static int showAlertDialog(int p_msg, Context p_context) {
		// Resolves the id through the context's resources, so an unknown id throws
		// Resources.NotFoundException before any dialog is built.
		showAlertDialog(p_context.getString(p_msg), p_context);
		return 1;
	}

	public static void showAlertDialog(String p_msg, Context p_context) {

		// Needs a context that can host a window, normally an Activity, on a thread with a Looper.
		// The empty OK listener leaves closing the dialog to the button's default dismiss.
		AlertDialog.Builder dialog = new AlertDialog.Builder(p_context);

		dialog.setTitle(R.string.error_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(p_msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface p_dialinterface, int p_num) {
							}
						}).show();

	}

	//stores a string value in the given SharedPreferences
	public static SharedPreferences SavePreferences(SharedPreferences p_pref,
			String p_key, String p_value) {
		// Writes synchronously with commit and hands back the same instance that was passed in, so
		// calls can be chained.
		SharedPreferences.Editor editor = p_pref.edit();
		editor.putString(p_key, p_value);
		editor.commit();
		return p_pref;
	}

	/**
	 * Returns the fixed failure JSON when strUrl lacks exactly one '?'. Returns null when no
	 * attempt reads a body. Otherwise returns the response body with its line breaks removed.
	 */
	public static String connServer(String strUrl, Context p_context, TelephonyManager p_telManager, String expiredTime) {
		
		Log.d("MOTP", "MUtil connServer : url all - " + strUrl);

		String[] urlSplit = strUrl.split("\\?");
		if (urlSplit.length != 2) {
			Log.d("MOTP", "MUtil connServer url error");
			return "{'success' : 'false' , 'secret_key':'', 'OTP_flag':'', 'url':''}";
		}
		String server = urlSplit[0];
		String parameters = urlSplit[1];
		String strResult = null;
		HttpsURLConnection conn = null;
		InputStream _is = null;
		int retry = 0;

		// at most five attempts, as in the overload below; null when none has read a response body
		do {
			try {

				// A new connection is built on each attempt and released in the finally block, so
				// no attempt reuses the previous request.
				conn = HttpsConnectUtil.getConnection(server);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				// Connect and read timeouts are 2 s each, so one attempt can block for about 4 s
				// before it throws and the next one starts.
				conn.setConnectTimeout(2000);
				conn.setReadTimeout(2000);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
				conn.connect();
				
				// writing request to the server
				StringBuffer sbParams = new StringBuffer();
				sbParams.append(parameters); //fixed params

				String osVersion = android.os.Build.VERSION.RELEASE;	//os version
				String deviceName = android.os.Build.MODEL;			//device name
				// A NameNotFoundException here, like any other exception in the attempt, goes to
				// the outer catch and starts the next attempt.
				String appVersion = p_context.getPackageManager().getPackageInfo("com.velrinix.motpkey", 0).versionName; //app version
				String uuid = getDeviceId(p_context); // uuid
				Log.d("MOTP", "MUtil connServer : uuid - " + uuid);

				// Each appended value goes through URLEncoder.encode with the platform default
				// charset, so a space in the model name, for example, arrives as '+'.
				sbParams.append("&");
				sbParams.append("os=" + URLEncoder.encode("Android"));// android

				sbParams.append("&");
				sbParams.append("osVersion=" + URLEncoder.encode(osVersion));

				sbParams.append("&");
				sbParams.append("model=" + URLEncoder.encode(deviceName));

				sbParams.append("&");
				sbParams.append("appVersion=" + URLEncoder.encode(appVersion));

				sbParams.append("&");
				sbParams.append("uuid=" + URLEncoder.encode(uuid));

				sbParams.append("&");
				sbParams.append("expiredTime=" + URLEncoder.encode(expiredTime));

				Log.d("MOTP", "MUtil connServer : query - " + sbParams.toString());
		
				OutputStream os = conn.getOutputStream();
				// The fixed part is written exactly as it came from the URL; only the appended
				// device fields were encoded above.
				os.write(sbParams.toString().getBytes("UTF-8"));
				os.flush();
				os.close();
		
				// 응답 데이터 받음
		        _is = conn.getInputStream();	
				// getInputStream above throws for HTTP status 400 and up, so such replies never
				// reach this line; they go to the outer catch and are retried like network errors.
				int response_code = conn.getResponseCode();
				Log.d("MOTP", "MUtil connServer : response_code - " + response_code);
		
				// -1 means the reply was not valid HTTP. continue jumps to the while test, and
				// strResult is still null, so the request is sent again while attempts are left.
				if (response_code == -1) {
					continue;
				}
		
				// Read response data
				BufferedReader reader = new BufferedReader(new InputStreamReader(_is), 8192);
				StringBuilder sb = new StringBuilder();
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// strResult is still null here, because it is set only after a full read, so a
					// read error returns null at once with no further attempts.
					return strResult;
				} finally {
					reader.close();
				}
		
				strResult = sb.toString();
				Log.d("MOTP", "MUtil connServer : result length - " + strResult.length());
		
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					// disconnect runs on success, on failure and on the continue path alike,
					// before the while test decides on another attempt.
					conn.disconnect();
					conn = null;
				}
			}
		} while (strResult == null && ++retry < 5);
	
		return strResult;
	}
	
	/**
	 * Same flow as the overload above, but the query part is sent unchanged with no device fields,
	 * so no package lookup or device id is needed.
	 */
	public static String connServer(String strUrl, Context p_context) {

		Log.d("MOTP", "MUtil connServer : url all - " + strUrl);

		String[] urlSplit = strUrl.split("\\?");
		if (urlSplit.length != 2) {
			Log.d("MOTP", "MUtil connServer (offset) url error");
			return "{'success' : 'false' , 'secret_key':'', 'OTP_flag':'', 'url':''}";
		}
		String server = urlSplit[0];
		String parameters = urlSplit[1];
		String strResult = null;
		HttpsURLConnection conn = null;
		InputStream _is = null;
		int retry = 0;

		// at most five attempts, as in the overload below; null when none has read a response body
		do {
			try {

				// Each attempt here also has 2 s connect and read timeouts, so five failed
				// attempts can take about 20 s.
				conn = HttpsConnectUtil.getConnection(server);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(2000);
				conn.setReadTimeout(2000);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				conn.connect();
				
				// writing request to the server
				StringBuffer sbParams = new StringBuffer();
				sbParams.append(parameters); //fixed params

				Log.d("MOTP", "MUtil connServer (offset) : query - " + sbParams.toString());
		
				OutputStream os = conn.getOutputStream();
				os.write(sbParams.toString().getBytes("UTF-8"));
				os.flush();
				os.close();
		
				// 응답 데이터 받음
		        _is = conn.getInputStream();	
				int response_code = conn.getResponseCode();
				Log.d("MOTP", "MUtil connServer (offset) : response_code - " + response_code);
		
				if (response_code == -1) {
					continue;
				}
		
				// Read response data
				BufferedReader reader = new BufferedReader(new InputStreamReader(_is), 8192);
				StringBuilder sb = new StringBuilder();
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// As in the first overload, this returns null without retrying.
					return strResult;
				} finally {
					reader.close();
				}
		
				strResult = sb.toString();
				Log.d("MOTP", "MUtil connServer (offset) : result length - " + strResult.length());
		
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
					conn = null;
				}
			}
		} while (strResult == null && ++retry < 5);
	
		return strResult;
	}
	
/**
 * Returns as soon as a body is read, whatever the status code. Returns the failure JSON, not null,
 * when reading the body throws. Returns null only when all five attempts end in an exception or
 * -1.
 */
public static String connServer(String strUrl, Context p_context, TelephonyManager p_telManager) {
		
		Log.d("MOTP", "MUtil connServer : url all - " + strUrl);

		String[] urlSplit = strUrl.split("\\?");
		if (urlSplit.length != 2) {
			Log.d("MOTP", "MUtil connServer url error");
			return "{'success' : 'false' , 'secret_key':'', 'OTP_flag':'', 'url':''}";
		}
		String server = urlSplit[0];
		String parameters = urlSplit[1];
		String strResult = null;
		HttpsURLConnection conn = null;
		InputStream _is = null;

		int retry = 0;
		// retry is counted at the top of the loop, so continue and caught exceptions each use up
		// one of the five passes (retry 1 to 5).
		while(retry < 5) {
			retry++;
			try {
	
				conn = HttpsConnectUtil.getConnection(server);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(2000);
				conn.setReadTimeout(2000);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
				conn.connect();
		
				// writing request to the server
				StringBuffer sbParams = new StringBuffer();
				sbParams.append(parameters); //fixed params
				
				String osVersion = android.os.Build.VERSION.RELEASE;	//os version
				String deviceName = android.os.Build.MODEL;			//device name
				String appVersion = p_context.getPackageManager().getPackageInfo("com.velrinix.motpkey", 0).versionName; //app version
				String uuid = getDeviceId(p_context); // uuid
				Log.d("MOTP", "MUtil connServer : uuid - " + uuid);

				sbParams.append("&");
				sbParams.append("os=" + URLEncoder.encode("Android"));// android
	
				sbParams.append("&");
				sbParams.append("osVersion=" + URLEncoder.encode(osVersion));
	
				sbParams.append("&");
				sbParams.append("model=" + URLEncoder.encode(deviceName));
	
				sbParams.append("&");
				sbParams.append("appVersion=" + URLEncoder.encode(appVersion));
	
				sbParams.append("&");
				sbParams.append("uuid=" + URLEncoder.encode(uuid));
	
				Log.d("MOTP", "MUtil connServer : query - " + sbParams.toString());
		
				OutputStream os = conn.getOutputStream();
				os.write(sbParams.toString().getBytes("UTF-8"));
				os.flush();
				os.close();
		
				// 응답 데이터 받음
		        _is = conn.getInputStream();	
				int response_code = conn.getResponseCode();
				Log.d("MOTP", "MUtil connServer : response_code - " + response_code);
		
				if (response_code == -1) {
					continue;
				}
		
				// The method returns after reading anyway, so a retry of 10 matters only when an
				// exception follows, for example from reader.close(). The loop then stops instead
				// of trying again.
				if(response_code == HttpsURLConnection.HTTP_OK){
					retry = 10;
				}
				// Read response data
				BufferedReader reader = new BufferedReader(new InputStreamReader(_is), 8192);
				StringBuilder sb = new StringBuilder();
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				} catch (IOException e) {
					Log.d("MOTP", "MUtil connServer : IOException - " + e.getMessage());
					strResult = "{'success' : 'false' , 'secret_key':'', 'OTP_flag':'', 'url':''}";
					return strResult;
				} finally {
					reader.close();
				}
		
				strResult = sb.toString();
				Log.d("MOTP", "MUtil connServer : result length - " + strResult.length());
		
	            long millis = System.currentTimeMillis();
	            // Logs the current Unix time in seconds next to the result.
	            Log.d("MOTP", "TimeUnit.MILLISECONDS : "+TimeUnit.MILLISECONDS.toSeconds(millis));
	            return strResult;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
					conn = null;
				}
			}
		}
		return strResult;
	}
	

    /**
     * Once this runs, HttpsURLConnections created afterwards without their own socket factory use
     * a TLS context built on DefaultTrustManager. A failure to build that context is only printed.
     */
    private static void installDefaultTrustManager(){
        // Use a trust manager that validates certificate chains with the platform trust store
        TrustManager[] trustManagers = new TrustManager[] {new DefaultTrustManager()};
 
        // Install the trust manager as the default
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * A fresh platform trust manager is looked up on every check call, so each handshake repeats
	 * the TrustManagerFactory setup.
	 */
	private static class DefaultTrustManager implements X509TrustManager {

        // the platform's default X509 trust manager
        private static X509TrustManager platformTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default CA store.
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            // Reached only when the factory returns no X509TrustManager; every check then fails
            // with this exception.
            throw new CertificateException("No X509TrustManager available");
        }
 
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        }
 
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        }
 
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

	/**
	 * Below API 29 this returns null until READ_PHONE_STATE is granted, after starting a
	 * permission request, so callers get the real id only on a later call.
	 */
	public static String getDeviceId(Context context) {
		// Android 10 and later: ANDROID_ID, older versions: device id from TelephonyManager
		String uuid = null;
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if (Build.VERSION.SDK_INT >= 29) {
			uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} else {
			if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

				// Both calls cast context to Activity, so below API 29 without the permission, a
				// non-Activity context throws ClassCastException.
				if(ActivityCompat.shouldShowRequestPermissionRationale(((Activity)context), Manifest.permission.READ_PHONE_STATE)) {
					Toast.makeText(context, "앱 실행을 위해서는 전화 관리 권한을 설정해야 합니다.", Toast.LENGTH_SHORT).show();
				}

				// Request code 3 is the code the Activity's onRequestPermissionsResult gets back
				// for this request.
				ActivityCompat.requestPermissions(((Activity)context),
						new String[]{Manifest.permission.READ_PHONE_STATE},
						3);

				return null; // 아직 허용 안 된 상태에서는 null로 리턴
			} else {
				Log.v("TAG", "Permission is granted");
				// getDeviceId is called twice; a null first result falls through to ANDROID_ID.
				if (telManager.getDeviceId() != null) {
					uuid = telManager.getDeviceId();
				} else {
					uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			}
		}
		return uuid;
	}
}
