/*
 * Fetches a one-time key from a server and shows it with a countdown of its lifetime. onCreate
 * reads the lifetime from preferences, builds the views and a CountDownTimer, and records whether
 * a network is up. onStart and the sync button call otp_start, which starts a background request
 * when the device is registered and no countdown is running. The worker stores the reply in static
 * resultStr and posts message 1 to the static handler, which parses it and starts the timer only
 * if a key came back. Views, flags and the timer are static, so the static methods rely on
 * onCreate having run first.
 */
package com.velrinix.motpkey;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrinix.motpkey.common.config.MOTPConfig;
import com.velrinix.motpkey.common.util.ActivityManager;
import com.velrinix.motpkey.common.util.BackPressCloseHandler;
import com.velrinix.motpkey.common.util.MUtil;
import com.velrinix.motpkey.common.util.NetworkState;
import com.velrinix.motpkey.common.util.WiFiMonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpView_Online extends Activity{
	/**
	 * Key lifetime in seconds; also the progress bar maximum and the base for the
	 * remaining-seconds count.
	 */
	private static int expire_time = 0;
	private WiFiMonitor wMonitor;
	private static boolean flagIsWiFi;
	private static boolean flagIsNetwork;
	private static Animation alpha1;
	private static Animation alpha2;
	/**
	 * True while a countdown runs; otp_start requests nothing while it is set, and value_set_init
	 * clears it.
	 */
	private static boolean run_flag = false;
	private static TextView otpText, timeText;
	private static ImageButton refresh_bt;
	private TelephonyManager mTelManager;
	private static String resultStr;
	private static JSONObject obj;
	/**
	 * Set by onFinish and cleared by the sync button and by every tick; read only by
	 * expired_set_img.
	 */
	private static boolean expired_flag = false;
	private BackPressCloseHandler backPressClose;
	private static ProgressDialog progressDialog;
	private static String otp_key;
	/**
	 * prog_sec counts ticks since the timer started; count_time is expire_time minus prog_sec, the
	 * seconds shown as remaining.
	 */
	private static int prog_sec = 0;
	private static int count_time = 0;
	private static ProgressBar myProgressBar;
	private ActivityManager am = ActivityManager.getInstance();
	final static public int DIALOG_EMPTY = 16;
	private static Context mCtx;
	private static SetDialog c_Dialog;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		am.addActivity(this);
		Log.d("MOTP", "onCreate");
		setContentView(R.layout.otp_key_view);
	    mCtx = this;
	    setTitle(getString(R.string.app_set_title_online));
	    onAttachedToWindow();
	    getActionBar().setIcon(R.drawable.connect_otp);
	    wMonitor = new WiFiMonitor(mCtx);
	    wMonitor.setOnChangeNetworkStatusListener(wChangedListener);
	    registerReceiver(wMonitor, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	  	
		mTelManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// SharedPreferences expire_time 값 가져오기
		expire_time = Integer.parseInt(MUtil.getPrefString(mCtx,"pref_otp_expire_time"));
		// A stored value outside 1 to 86400 seconds (one day) falls back to
		// MOTPConfig.EXPIRE_TIME, so a stored 0 becomes the default.
		if(expire_time <=0||expire_time>86400){
			Log.d("MOTP", "OTP_Online View ExpireTime : error ["+expire_time+"]");
			expire_time = MOTPConfig.EXPIRE_TIME;
		}
		Log.d("MOTP", "OTP_Online View ExpireTime : ["+expire_time+"]");
		// OTP Layout 설정
		otp_set_layout();
		// The lifetime must be validated before this and before otp_set_layout, which uses it as
		// the bar maximum. With 60 seconds the timer runs 60000 ms and ticks every interval of
		// 1000 ms, so about once a second.
		timer_max       =  expire_time*1000;
		timer = new MycountTime(timer_max, interval);
		// OTP 초기화
		otp_view_init();
		// 뒤로가기 이벤트 클래스 객체 생성
		backPressClose = new BackPressCloseHandler(this,mCtx.getString(R.string.otp_exit_msg));
		
		NetworkState nState = new NetworkState(mCtx);
		
		// Wi-Fi or mobile data both count. Both flags are set together here, but wChangedListener
		// later updates each one on its own.
		if(nState.getWifiState() || nState.get3GState()){
			flagIsWiFi = true;
			flagIsNetwork = true;
		}else{
			Log.d("MOTP", "3G/Wifi Network Off");
			flagIsWiFi = false;
			flagIsNetwork = false;
			
		}
		
		
	}
	// OTP Layout 생성 메서드
	private void otp_set_layout() {
		
		otpText = findViewById(R.id.key_textViewOtp);
		alpha1 = AnimationUtils.loadAnimation(mCtx,R.anim.alpha);
		alpha2 = AnimationUtils.loadAnimation(mCtx, R.anim.alpha2);
		timeText = findViewById(R.id.key_textViewRemain);
		myProgressBar = findViewById(R.id.key_progressBarRemain);
		refresh_bt = findViewById(R.id.key_ButtonRemain);
		refresh_bt.setOnClickListener(mClickListener);
		// One tick adds one to prog_sec, so a full lifetime of ticks fills the bar.
		myProgressBar.setMax(expire_time);

	}
	@Override
	protected void onStart() {// 생명주기 onStart
		super.onStart();
		Log.d("MOTP", "onStart");
		// Cancelling first resets the views and clears run_flag; without it otp_start would skip
		// the request, so each return to the screen fetches a fresh key.
		if(run_flag) timer_cancel();
		otp_start();
	}

	@Override
	protected void onResume() {// 생명주기 onResume()
		super.onResume();
		Log.d("MOTP", "onResume");
	}

	@Override
	protected void onPause() {// 생명주기 onPause
		super.onPause();
		Log.d("MOTP", "ononPause");
	}

	@Override
	protected void onStop() {// 생명주기 onStop
		super.onStop();
		Log.d("MOTP", "onStop");
		// The countdown stops while the screen is hidden; the next onStart requests a new key.
		if(run_flag){ 
			timer_cancel();
			run_flag = false;
		}
	}

	@Override
	protected void onDestroy() {// 생명주기 onDestroy
		super.onDestroy();
		Log.d("MOTP", "onDestroy");
		timer_cancel();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wMonitor);
	}

	// 카운트 다운 타이머
	static final long interval = 1000;
	static long timer_max;
	static MycountTime timer;

	// OTP 설정 초기화 메서드
	private void otp_view_init() {
		otpText.setText("");
		timeText.setText(String.valueOf(prog_sec));
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		myProgressBar.getProgressDrawable().setColorFilter(Color.GREEN,PorterDuff.Mode.SRC_IN);
		refresh_bt.setImageResource(R.drawable.key_sync_bt);
	
	}
	// 변수 초기화 메서드 
	public static void value_set_init() {
		// Puts the counters and views in the expired state. Clearing run_flag lets the next
		// otp_start send a request. It is called from both timer_cancel and onFinish.
		prog_sec = 0;
		count_time = 0;
		timeText.setText(String.valueOf(0));
		run_flag = false;
		otpText.setText("Expired Key");
		progress_set(prog_sec);
	}
	// 만료되었을 때만 동기화 버튼을 클릭할 수 있도록 설정한다.
	public static void expired_set_img(){
	    // Both branches set the same image; expired_flag only decides whether the button is
	    // enabled.
	    if(expired_flag){ 
	     refresh_bt.setEnabled(true);
	     refresh_bt.setImageResource(R.drawable.key_sync_bt);
	    }else{
	     refresh_bt.setEnabled(false);
	     refresh_bt.setImageResource(R.drawable.key_sync_bt);
	    }
	}
	// 프로그레스바 설정 메서드
	public static void progress_set(int prog_sec) {
		myProgressBar.setProgress(prog_sec);
	}
	// 타이머 카운트 종료 메서드
	public static void timer_cancel(){
		Log.d("MOTP","timer_cancel");
		// Also reached through handler message 0 after the timer finishes, which resets the views
		// a second time.
		timer.cancel();	
		value_set_init();
		
	}
	// 타이머 카운트 시작 메서드
	public static void timer_start(){
		Log.d("MOTP","timer_start");
		timer.start();
		// run_flag is set after starting, so later otp_start calls are ignored until a cancel or
		// stop clears it.
		otpText.startAnimation(alpha1);
		run_flag = true;
	}
	// 동기화 이벤트 처리 클래스
	View.OnClickListener mClickListener = new OnClickListener() {


		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.key_ButtonRemain:
				// The button always forces a new request. A running countdown is cancelled first,
				// which clears run_flag so otp_start goes ahead.
				expired_flag = false;
				if (!run_flag) {
					otp_start();
					
				} else {
					timer_cancel();
					otp_start();
				}
				break;
			}
		}
	};
	// OTP 실행 메서드
	public void otp_start(){
		String m_str = MUtil.getPrefString(mCtx, "pref_otp_register");
		Log.d("MOTP", "otp_register : "+m_str);
		// Only the exact string "true" counts as registered; any other value shows "Register Fail"
		// and contacts no server.
		if(m_str.equals("true")){
			Log.d("MOTP", "run_flag : "+run_flag);
			if(!run_flag){	
				// This uses the flags kept by onCreate and wChangedListener and does not query the
				// network again.
				if(flagIsNetwork || flagIsWiFi){
					conn_thread();
					
				}else{
					showDialogSingleL("Network Error",getString(R.string.network_error),errOkClickListener);
				}
			
			}
		}else{
			otpText.setText("Register Fail");
		}
	
	}
	// OTP 초기화 대화상자 시작 이벤트 
	private OnClickListener initOkClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			c_Dialog.dismiss();
			// Clearing both flags makes otp_start show "Register Fail" until the device registers
			// again through ScanQrCode.
			MUtil.setPrefString(mCtx, "pref_otp_status_flag", "false");
			MUtil.setPrefString(mCtx, "pref_otp_register", "false");
			Intent otp_configure = new Intent(OtpView_Online.this,ScanQrCode.class);
			startActivity(otp_configure);
			OtpView_Online.this.finish();
		}
	}; 
	// PIN 코드 설정 대화상자 시작 이벤트
	private OnClickListener pinOkClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			c_Dialog.dismiss();
			Intent pin_configure = new Intent(OtpView_Online.this,PinSet.class);
			startActivity(pin_configure);
		}
	};
	// 대화상자 닫기 이벤트 
	private static OnClickListener okClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			c_Dialog.dismiss();	

		}
	};
	// Error 대화상자 닫기 이벤트
	private OnClickListener errOkClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			c_Dialog.dismiss();
		}
	}; 
	// 대화상자 취소 이벤트
	private static OnClickListener cancelClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				c_Dialog.dismiss();
				Toast.makeText(mCtx, mCtx.getString(R.string.dialog_cancel), Toast.LENGTH_SHORT).show();
			}
		};
	// 메뉴 아이템 생성자
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_online, menu);
		return true;
	}
	// 메뉴 아이템 선택시 호출 이벤트 메서드
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String title = null;
		switch (item.getItemId()) {
		case android.R.id.home:
			title = "This is Online MOTP View!";
			break;
		case R.id.otp_menu_item1:
			// init otp configure file
			showDialogDoubleL(getString(R.string.dialog_init_txt_title),getString(R.string.dialog_init_txt_message),initOkClickListener,cancelClickListener);
			title = getString(R.string.revert_setup_title);
			
			break;
		case R.id.otp_menu_item2:
			showDialogDoubleL(getString(R.string.dialog_pin_setup_title),getString(R.string.dialog_pin_setup_msg),pinOkClickListener,cancelClickListener);
			title = "PIN Code Setup";
			break;
		
		case R.id.otp_menu_item4:
			// Closes every activity added to ActivityManager, including this one, which registered
			// itself in onCreate.
			am.finishAllActivity();
			title = getString(R.string.otp_exit);
			break;
		
		default:
			title = null;
			break;
		}
		Log.d("MOTP", "Online OTP View : "+title);
		// Every item, unknown ones included, is reported as handled; title is only logged.
		return true;
	}

	// 서버 응답에서 OTP 값을 가져오는 메서드
	public static void get_otpNumber() {
		try {
			// no key until this reply gives one; null when no attempt reached the server
			otp_key = null;
			// The reply needs "success" equal to the string "true" and an "OTP_number" field.
			// {"success":"true","OTP_number":"123456"} sets otp_key to "123456". A "false" reply
			// shows its error_message. A missing field throws JSONException, which leads to the
			// generic failure dialog.
			obj = resultStr == null ? null : new JSONObject(resultStr);
			if (obj != null) {
				String success = obj.getString("success");
				Log.d("MOTP","OTPCode : regist Result Success - " + success);
				if (success.equals("true")) {
					otp_key = obj.getString("OTP_number");
					Log.d("MOTP", "Success otp_key");
				} else {
					Log.d("MOTP", "ScanQrCode : result is false");
					showDialogSingleL(mCtx.getString(R.string.register_fail_title),obj.getString("error_message"),okClickListener);
				}
	
			} else {
				Log.d("MOTP", "ScanQrCode : json is null");
				showDialogSingleL(mCtx.getString(R.string.register_fail_title),mCtx.getString(R.string.register_fail_msg),okClickListener);
			}
		} catch (JSONException e) {
			Log.d("MOTP","ScanQrCode : json exception - " + e.getMessage());
			showDialogSingleL(mCtx.getString(R.string.register_fail_title),mCtx.getString(R.string.register_fail_msg),okClickListener);
		}
	}

	// 서버와 연결을 시도하는 메서드
	private void conn_thread() {
		Log.d("MOTP", "otp_connect");
		final String key_url = MUtil.getPrefString(mCtx, "pref_otp_url");
		// The lifetime goes to the server as a decimal string, such as "60".
		final String stime = String.valueOf(expire_time);

		new Thread(new Runnable() {
			public void run() {
				// The response is stored in the static resultStr off the UI thread. Message 1 then
				// has the handler parse it and start the timer when it holds a key.
				resultStr = MUtil.connServer(key_url, mCtx, mTelManager, stime);
				handler.sendEmptyMessage(1);
			}
		}).start();
		Log.d("MOTP", "ScanQrCode : registData requested");

	}
	
	// Thread 핸들러
	public static Handler handler = new Handler() {
		// Runs on the handler's looper, so the worker thread never touches the views. Message 0
		// comes from onFinish and message 1 from conn_thread.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				Log.d("MOTP", "Handler Msg : 0 [timer_cancel]");
				timer_cancel();

				break;
			case 1:
				Log.d("MOTP", "Handler Msg : 1 [timer_start]");
				get_otpNumber();
				// the countdown shows only a key that this reply gave
				if (otp_key != null) timer_start();

				break;
			}

		}
	};

	// 타이머 카운트 이벤트 처리 메서드
	class MycountTime extends CountDownTimer {
		public MycountTime(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			Log.d("MOTP","timer onFinish");
			// Marks the key expired and resets the views, then has the handler cancel through
			// timer_cancel.
			expired_flag = true;
			value_set_init();
			handler.sendEmptyMessage(0);

		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// Red with the alpha2 blink while 1 to 6 seconds remain, green otherwise. The check
			// uses count_time from the previous tick. With a 60-second lifetime, the tick that
			// raises prog_sec to 54 still sees 7 and stays green; red starts on the next tick.
			if(count_time<=6&&count_time>=1){
				myProgressBar.getProgressDrawable().setColorFilter(Color.RED,PorterDuff.Mode.SRC_IN);
				otpText.startAnimation(alpha2);
			}else{
				myProgressBar.getProgressDrawable().setColorFilter(Color.GREEN,PorterDuff.Mode.SRC_IN);
			}

			// The key is shown again on every tick; the timer only starts once otp_key is
			// non-null.
			otpText.setText(""+otp_key);
			prog_sec++;
			count_time = (expire_time-prog_sec);
			String sec_t = getString(R.string.otp_sec_text);
			timeText.setText(count_time + " " + sec_t);
			
			progress_set(prog_sec);

			// Every tick restates the running, unexpired state, which undoes a sync button press
			// made while counting.
			run_flag = true;
			expired_flag = false;

		}
	}
	
	// 하드웨어 백버튼 클릭시 이벤트 처리 클래스
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// BackPressCloseHandler, built with the exit message, decides what a back press does.
			backPressClose.onBackPressed();
			return true;
		}
	return super.onKeyDown(keyCode, event);
	}
	// 하드웨어 홈버튼 클릭시 이벤트 처리용 클래스
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		switch(event.getKeyCode()){
		case KeyEvent.KEYCODE_HOME:
			// A Home key press ends the whole process. The event is consumed on both key down and
			// key up.
			if (event.getAction() == KeyEvent.ACTION_DOWN) { 
                System.exit(-1);
            }
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	// 대화상자 객체 생성 
	private static void showDialogSingleL(String title,String msg,OnClickListener okClickListener){
		// Each new dialog replaces c_Dialog, so the shared dismiss listeners always close the one
		// opened most recently.
		c_Dialog = new SetDialog(mCtx,title,msg,okClickListener);
		c_Dialog.show();
	}
	// 대화상자 객체 생성
	private static void showDialogDoubleL(String title,String msg,OnClickListener okClickListener,OnClickListener cancelClickListener){
		c_Dialog = new SetDialog(mCtx,title,msg,okClickListener,cancelClickListener);
		c_Dialog.show();
	}
	

	// 네트워크 상태 변경 이벤트 (0~4: WiFi 상태, 5~10: 네트워크 상태)
	WiFiMonitor.OnChangeNetworkStatusListener wChangedListener = new WiFiMonitor.OnChangeNetworkStatusListener() {
		@Override
		public void OnChanged(int status) {
			// Codes 0 to 4 change only the Wi-Fi flag, with 2 and 3 meaning available. Codes 5 to
			// 10 change only the network flag, with 5 and 6 meaning available. Other codes are
			// ignored.
			switch (status) {

			case 0:
				flagIsWiFi = false;
				break;
			case 1:
				flagIsWiFi = false;
				break;
			case 2:
				flagIsWiFi = true;
				break;
			case 3:
				flagIsWiFi = true;
				break;
			case 4:
				flagIsWiFi = false;
				break;
			case 5:
				flagIsNetwork = true;
				break;
			case 6:
				flagIsNetwork = true;
				break;
			case 7:
				flagIsNetwork = false;
				break;
			case 8:
				flagIsNetwork = false;
				break;
			case 9:
				flagIsNetwork = false;
				break;
			case 10:
				flagIsNetwork = false;
				break;
			
		}
	}
};
	
}
