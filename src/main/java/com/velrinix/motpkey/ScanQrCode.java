/*
 * Enrols the device for OTP by scanning a registration QR code, sending its text to the server and
 * storing the returned settings in preferences. A tap on the scan button checks the camera
 * permission and launches the scanner. The scan result arrives in onActivityResult, which checks
 * connectivity and starts conn_thread. That thread calls MUtil.connServer and posts message 1, so
 * scanResult_Process parses the JSON reply on the main thread, and on success message 0 opens
 * Main. Static fields carry the scan text, the reply, the context and the dialog between the
 * activity, the worker thread and the dialog listener.
 */
package com.velrinix.motpkey;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.velrinix.motpkey.common.config.OTP_set;
import com.velrinix.motpkey.common.util.ActivityManager;
import com.velrinix.motpkey.common.util.MUtil;
import com.velrinix.motpkey.common.util.NetworkState;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanQrCode extends Activity{

	private ActivityManager am = ActivityManager.getInstance();

	/**
	 * Request code that ties the scanner's reply in onActivityResult back to its launch in
	 * initRegQRCodeStart and onRequestPermissionsResult.
	 */
	private final int REQUEST_SCAN = 0;
	   
	private TextView scanQrcodeText;
	private ImageButton scanQrcodeBtn;

	private static Intent intent;
	private static String scanResult = "";
	private static String registData = "";
	private static JSONObject obj;
	private static OTP_set otp_Set;
	private static TelephonyManager mTelManager;
    /**
     * Chooses what the dialog's OK button does: 0 opens Main through the handler, while 1 or the
     * initial -1 only dismiss the dialog.
     */
    private static int flag_is_ok = -1;

	private static Context mCtx;
	private static SharedPreferences pref;
	private static SetDialog c_Dialog;
	/**
	 * Created in onCreate without a Looper argument, so it is bound to the main thread that ran
	 * onCreate, and its messages run there even when sent from conn_thread.
	 */
	public static Handler handler;



	//----------------------------------------------- Permission ----------------------------------------------------
	private final int PERMISSION_CAMERA = 2;
	private final int PERMISSION_READ_CALL_STATE = 3;

	private void initRegQRCodeStart(){

		// Without camera permission the scan is deferred: the system prompt is shown, and
		// onRequestPermissionsResult starts the same scan once permission is granted.
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);

		}
		else
		{
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			// setPackage limits the ZXing scan action to activities in this app's own package.
			intent.setPackage("com.velrinix.motpkey");
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			startActivityForResult(intent, REQUEST_SCAN);

		}


	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		am.addActivity(this);
		setContentView(R.layout.scan_qrcode);
		mCtx = this;
		// Kept for MUtil.connServer, which receives it along with the scan text.
		mTelManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		pref = getSharedPreferences("DEF_SET", MODE_PRIVATE);

		scanQrcodeText = findViewById(R.id.scan_qrcode_text);
		scanQrcodeBtn = findViewById(R.id.scan_qrcode_btn);
		scanQrcodeBtn.setOnClickListener(mClickListener);

		handler = new Handler() 
		 {
			public void handleMessage(Message message)
			{
				switch(message.what)
				{
					// Sent after a successful enrolment or after OK on the admin dialog; finish()
					// removes this screen from the back stack.
					case 0: // enroll_ok
						System.out.println("QR Scan Handler Get Message 0");
						Intent  intent = new Intent(ScanQrCode.this, Main.class);
						startActivity(intent);
						ScanQrCode.this.finish();
						break;
													
					// Sent by conn_thread once the server reply has been stored in registData.
					case 1: // scanResult
						System.out.println("QR Scan Handler Get Message 1");
						scanResult_Process();
						break;
				}
			}
		 };

	}

	// QRScan 클릭
	View.OnClickListener mClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.scan_qrcode_btn:
					initRegQRCodeStart();
					break;
			}
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PERMISSION_CAMERA:
				// An empty grantResults array is treated as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("MOTP", "CAMERA PERMISSION GRANTED");
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					intent.setPackage("com.velrinix.motpkey");
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					startActivityForResult(intent, REQUEST_SCAN);

				} else {
					Log.d("MOTP", "CAMERA PERMISSION DENIED");
					Toast.makeText(mCtx, R.string.toast_msg_camera_permission_denied, Toast.LENGTH_SHORT).show();
				}
				break;
			case PERMISSION_READ_CALL_STATE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("MOTP", "READ_PHONE_STATE PERMISSION GRANTED");
				} else {
					Log.d("MOTP", "READ_PHONE_STATE PERMISSION DENIED");
				}
				break;
			default:
				break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(requestCode == REQUEST_SCAN)
		{
			if(resultCode == RESULT_OK)
			{
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				String contents = intent.getStringExtra("SCAN_RESULT");
				Log.d("MOTP", "ScanQrCode : format - "+format+" contents - "+contents);
				// Kept in a static field because conn_thread, a static method, reads it on the
				// worker thread.
				scanResult = contents;

				NetworkState mNetworkCheck = new NetworkState(mCtx);
				boolean mWifiState = mNetworkCheck.getWifiState();
				boolean m3GState = mNetworkCheck.get3GState();
				
				// Registration needs either Wi-Fi or mobile data; with neither, the error dialog
				// appears and no request is made.
				if(!mWifiState && !m3GState)
				{
					Log.d("MOTP", "3G/Wifi Network Off");
					showErrDialog("Network Error",mCtx.getResources().getString(R.string.network_error));
				}
				else
				{
					conn_thread();
					Log.d("MOTP", "3G/Wifi Network On");
				}
			}
			else if(resultCode == RESULT_CANCELED)
			{
				Log.d("MOTP", "ScanQrCode : scan qrcode Canceled");
			}
		}
	}

	public static void conn_thread()
	{
		// Runs the server call off the main thread and hands the result back through handler
		// instead of touching the views here.
		new Thread(new Runnable()
		{
			public void run()
			{
				if(isNetwork())
				 {
					registData = MUtil.connServer(scanResult, mCtx, mTelManager);
					// the registration response carries the secret key, so only its length is logged
					Log.d("MOTP", "ScanQrCode : registData length - ["+(registData == null ? 0 : registData.length())+"]");
					handler.sendEmptyMessage(1);
				 }
				else
				 {
					Log.d("MOTP", "ScanQrCode [conn_thread] : Network Disabled");
					flag_is_ok = 1;
		            showErrDialog("Network Error","Network Disabled");
				 }
			 }
		}).start();
	}

	/**
	 * Always returns true; the outcome shows up as preferences, a dialog or a message 0 to the
	 * handler. A missing key makes getString throw JSONException, which lands in the catch, and an
	 * empty registData fails to parse there as well.
	 */
	public static boolean scanResult_Process()
	{

		try
		{
			// null when no attempt reached the server
			obj = registData == null ? null : new JSONObject(registData);

			if(obj != null)
			{
				String result = obj.getString("success");
				Log.d("MOTP", "ScanQrCode : regist Result Success - "+result);

				// success is compared as the string true, and any other value takes the failure
				// branch with the server's error_message.
				if(result.equals("true"))
				{
                    
					Log.d("MOTP", "ScanQrCode : result is true");
					// Recorded before the remaining fields are read; if any of them is missing,
					// the catch block overwrites it with false.
					MUtil.setPrefString(mCtx, "pref_otp_register", "true");
					
					String otpFlag = obj.getString("OTP_flag");
					otp_Set = new OTP_set(otpFlag);
					MUtil.setPrefString(mCtx, "pref_otp_status_flag", otp_Set.otp_flag);

					// Flag 8 carries a secret key, a server time and a time-sync URL, and flag 0
					// carries a URL and an expire time. Any other flag shows the registration
					// failure dialog.
					if(otp_Set.otp_flag.equals("8"))
					{
						otp_Set.secret_key = obj.getString("secret_key");
						// Written into the DEF_SET preferences opened in onCreate, with the
						// returned object reassigned to pref.
						pref = MUtil.SavePreferences(pref, "OTP_KEY", otp_Set.secret_key);

						otp_Set.server_time = obj.getString("server_time");
					    MUtil.setPrefString(mCtx, "pref_otp_server_time", otp_Set.server_time);

						// Both times are in seconds, and the offset is the client clock minus the
						// server clock. For example, client 5000 and server 4900 give 100, and a
						// client behind the server gives a negative offset.
						long client_time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                        Log.d("MOTP", "ScanQrCode Provision : client time = "+client_time);
                        Log.d("MOTP", "ScanQrCode Provision : server time = "+otp_Set.server_time);

                        long server_time = Long.parseLong(otp_Set.server_time);
						// Narrowed to int, which covers offsets of up to about 68 years in
						// seconds.
						int time_range = (int) (client_time - server_time);
                        Log.d("MOTP", "ScanQrCode Provision : time_range = "+time_range);

                        MUtil.setPrefString(mCtx, "pref_otp_time_range_offset", String.valueOf(time_range));
                        
                        otp_Set.otp_url = obj.getString("url");
                        otp_Set.time_sync_url = obj.getString("time_sync_url");
						MUtil.setPrefString(mCtx, "pref_time_sync_url", otp_Set.time_sync_url);
                        otp_Set.message_type = obj.getString("msg_type");
                        
						String pincode = MUtil.getPrefString(mCtx, "PIN_CODE"); 
                        // The PIN 9999 selects an admin path that shows the received settings in a
                        // dialog instead of moving on. Setting flag_is_ok to 0 makes that dialog's
                        // OK button open Main.
                        if(pincode.equals("9999"))
                        {
                           // the key stays hidden, one * a character, as the keypad hides a PIN
                           String secretKey = "secret_key : "+otp_Set.secret_key.replaceAll(".", "*")+"\n";
                           String flag = "OTP_flag : "+otp_Set.otp_flag+"\n";
                           String url = "url : "+otp_Set.otp_url+"\n";
                           String server_time_f = "server_time : "+otp_Set.server_time+"\n";
                           String sync_url = "time_sync_url : "+otp_Set.time_sync_url+"\n";
                           String msgType = "msg_type : "+otp_Set.message_type;
                           
                           flag_is_ok = 0;
                           showErrDialog("Admin", secretKey + flag + url + server_time_f + sync_url +msgType);
                        }
                        else
                        {
                           handler.sendEmptyMessage(0); 
                        }
					}
					else if(otp_Set.otp_flag.equals("0"))
					{
						otp_Set.otp_url = obj.getString("url");
						MUtil.setPrefString(mCtx, "pref_otp_url", otp_Set.otp_url);
						
						otp_Set.expire_time = obj.getString("expire_time");
					    MUtil.setPrefString(mCtx, "pref_otp_expire_time", otp_Set.expire_time);
						
					    otp_Set.message_type = obj.getString("msg_type");
					    
						String pincode = MUtil.getPrefString(mCtx, "PIN_CODE"); 
	                    // The same admin check as in the flag 8 branch, here listing the URL, the
	                    // expiry and the message type.
	                    if(pincode.equals("9999"))
	                    {
	                       String flag = "OTP_flag : "+otp_Set.otp_flag+"\n";
	                       String url = "url : "+otp_Set.otp_url+"\n";
	                       String expire_time = "expire_time : "+otp_Set.expire_time+"\n";
	                       String msgType = "msg_type : "+otp_Set.message_type;
	                       
	                       flag_is_ok = 0;
	                       showErrDialog("Admin", flag + url + expire_time + msgType);
	                    }
	                    else
	                    {
	                      handler.sendEmptyMessage(0); 
	                    }
	                    
					}
					else
					{
					    showErrDialog(mCtx.getString(R.string.register_fail_title), mCtx.getString(R.string.register_fail_msg));
					}
				}
				else
				{
					Log.d("MOTP", "ScanQrCode : result is false");
					MUtil.setPrefString(mCtx, "pref_otp_register", "false");
					// error_message must be present; if it is missing, getString throws and the
					// catch shows the generic failure text instead.
					showErrDialog(mCtx.getString(R.string.register_fail_title), obj.getString("error_message"));
				}
			}
			else
			{
				Log.d("MOTP", "ScanQrCode : json is null");
				MUtil.setPrefString(mCtx, "pref_otp_register", "false");
				showErrDialog(mCtx.getString(R.string.register_fail_title), mCtx.getString(R.string.register_fail_msg));
			}
		}
		catch(JSONException e)
		{
			Log.d("MOTP", "ScanQrCode : json exception - "+e.getMessage());
			showErrDialog(mCtx.getString(R.string.register_fail_title), mCtx.getString(R.string.register_fail_msg));
			MUtil.setPrefString(mCtx, "pref_otp_register", "false");
		}
		return true;
	}

	private static void showErrDialog(String title, String msg) 
	{
		// Replaces c_Dialog on each call, so okClickListener always acts on the dialog shown most
		// recently.
		c_Dialog = new SetDialog(mCtx, title, msg, okClickListener);
		c_Dialog.show();
	}

    private static View.OnClickListener okClickListener = new View.OnClickListener()
	 {
		public void onClick(View v) {
			// flag_is_ok is read when OK is clicked, not when the dialog is built.
			switch (flag_is_ok) {
				case 0:						// Config Message
					c_Dialog.dismiss();
					handler.sendEmptyMessage(0);
					break;
				case 1:						// scanResult flag
					c_Dialog.dismiss();
					break;
				default:
					c_Dialog.dismiss();
					break;
			}
		}
	 };
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			// Back closes every registered screen rather than stepping back to PinSet.
			case KeyEvent.KEYCODE_BACK:
				am.finishAllActivity();
				return true;
		}
			return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Reports the network as available without checking it, so conn_thread always calls the
     * server; the connectivity check happens in onActivityResult.
     */
    public static boolean isNetwork(){
        return true;
    }
   
}
