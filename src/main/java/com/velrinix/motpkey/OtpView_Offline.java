/*
 * Shows a time-based one-time password built from a locally stored key, regenerating it at each
 * wall-clock minute and counting down the seconds left. Lifecycle callbacks and the timer's finish
 * post numbered messages to one static handler, which starts, stops or restarts the countdown
 * guarded by run_flag and parses the server's time reply. Views, the context and the last dialog
 * live in static fields that otp_set_layout must fill before any message is handled. An options
 * menu can reset registration, open PIN setup, fetch a clock offset from a sync URL, or close
 * every activity.
 */
package com.velrinix.motpkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrinix.motpkey.common.config.MOTPConfig;
import com.velrinix.motpkey.common.util.ActivityManager;
import com.velrinix.motpkey.common.util.BackPressCloseHandler;
import com.velrinix.motpkey.common.util.MUtil;
import com.velrinix.motpkey.common.util.TimeBasedOTP;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpView_Offline extends Activity {
	/**
	 * Assigned in otp_set_layout and read by the static handler, setOtp and the listeners, so it
	 * must be set before the first message is processed.
	 */
	private static Context mCtx;
	private ActivityManager am = ActivityManager.getInstance();
	private static SetDialog  	c_Dialog;
	private static String		d_title;
	private static String		d_message;
	/**
	 * True while the countdown is active; handler cases 0 to 2 read it so a repeated start message
	 * does not start a running timer twice and a stop with nothing running does nothing.
	 */
	private static boolean run_flag = false;
	private static boolean flag = true;
	static MycountTime timer;
	/**
	 * The views are static so the static handler and setOtp can update them without an activity
	 * instance.
	 */
	private static ProgressBar otp_progressbar;
	private static TextView otp_key;
	private static TextView otp_time;
	static final long interval = 1000;
	static int prog_sec; 
	private static int myProgress = 0;
	static long timer_max;
	private static Animation alpha1;
	private static Animation alpha2;
	private static JSONObject obj = null;
	private static String pref_server_time;
	private int client_time = 0;
	private BackPressCloseHandler backPressClose;
	private SharedPreferences pref = null;
	/**
	 * Countdown length in seconds; onCreate multiplies it by 1000 for the timer.
	 */
	private static int expire_time = MOTPConfig.EXPIRE_TIME;

	private static String key = "";    // Motp Key value

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		am.addActivity(this);
		setContentView(R.layout.otp_view);
		onAttachedToWindow();
		setTitle(getString(R.string.app_set_title_offline));
		getActionBar().setIcon(R.drawable.disconnect_otp);

		// The key is read from the private DEF_SET store, defaulting to an empty string when none
		// is saved.
		pref = getSharedPreferences("DEF_SET", MODE_PRIVATE);

		key = pref.getString("OTP_KEY",  "");
		// Must run before the MUtil call below and before otp_start, because it assigns mCtx and
		// the views that those paths use.
		otp_set_layout();
		timer_max = expire_time * 1000;    // timer count = 60sec
		// The timer is only built here; otp_start posts message 1 and the handler starts it and
		// generates the first code.
		timer = new MycountTime(timer_max, interval);
		pref_server_time = MUtil.getPrefString(mCtx, "pref_otp_server_time");
		Log.d("MOTP", "server_time : " + pref_server_time);
		otp_start();
		backPressClose = new BackPressCloseHandler(this, mCtx.getString(R.string.otp_exit));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("MOTP", "onStart");
		flag = true;
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("MOTP", "onResume");
		// Message 1 starts the timer only when run_flag is false, so on first launch, where
		// onCreate already posted 1, the second start is skipped.
		handler.sendEmptyMessage(1);
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("MOTP", "ononPause");
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("MOTP", "onStop");
		flag = false;
		// Message 2 cancels the countdown when the screen is hidden; the next onResume posts 1 to
		// start it again with a fresh code.
		handler.sendEmptyMessage(2);
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		am.removeActivity(this);
	};
	
	
 
 /***************************************************************
  *OTP layout Set Function
  *Parameter : None
  *Return Value : None
  * ************************************************************/	
  private void otp_set_layout() {
		mCtx = this;
		otp_progressbar = findViewById(R.id.progressBarRemain);
		otp_key = findViewById(R.id.textViewOtp);
		otp_time  = findViewById(R.id.textViewRemain);
		alpha1 = AnimationUtils.loadAnimation(mCtx, R.anim.alpha);
		alpha2 = AnimationUtils.loadAnimation(mCtx, R.anim.alpha2);
		// Fixed at 60 because onTick sets progress to the current wall-clock second, independent
		// of expire_time.
		otp_progressbar.setMax(60);
  }
  
/***************************************************************
 *OTP Number Set Function
 *Parameter : None
 *Return Value : OTP created (true/false)
 * ************************************************************/	  
  private static boolean setOtp() {

		Long server_time = 0L;
		if(pref_server_time != null && !pref_server_time.equals(""))
				server_time = Long.valueOf(pref_server_time);
		
		// Long.parseLong throws NumberFormatException if this preference is not a whole number; it
		// is a different key from the pref_otp_offset that get_offsetTime stores.
		long time_offset = Long.parseLong(MUtil.getPrefString(mCtx, "pref_otp_time_range_offset"));
		String otp = TimeBasedOTP.getOTPString(mCtx , key, time_offset);
		// On an empty result the previous code stays on screen and an alert is shown; the callers
		// in this class ignore the returned flag.
		if(TextUtils.isEmpty(otp)) {
			MUtil.showAlertDialog(R.string.otp_create_error, mCtx);
			return false;
		}
		else
			otp_key.setText(otp);
			// Restores the 25sp label and green bar used for a fresh code; onTick turns the bar
			// red during the last seconds of each minute.
			otp_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			otp_progressbar.getProgressDrawable().setColorFilter(0xFF00FF00,
					PorterDuff.Mode.SRC_IN);
			return true;
	}

/***************************************************************
 *Progressbar Control Function
 *Parameter : (int)secound value
 *Return Value : None
 * ************************************************************/	  
private static void progress_set(int sec) {
	otp_progressbar.setProgress(sec);
}


/***************************************************************
 *OTP Start using Handler
 *Parameter : None
 *Return Value : None
 * ************************************************************/
private static void otp_start() {
	handler.sendEmptyMessage(1);
}

/***************************************************************
 *OTP Stop
 *Parameter : None
 *Return Value : None
 * ************************************************************/
private static void otp_stop() {
	timer.cancel();
	run_flag = false;
}

/***************************************************************
 *Timer Count Close Function
 *Parameter : None
 *Return Value : None
 * ************************************************************/
private static void timer_cancel() {
	Log.d("MOTP", "timer_cancel");
	timer.cancel();
}

/***************************************************************
 *Timer Count Start Function
 *Parameter : None
 *Return Value : None
 * ************************************************************/
private static void timer_start() {
	Log.d("MOTP", "timer_start");
	// Starting before generating means a failed setOtp still leaves the countdown running.
	timer.start();
	//OTP Value Create Function call
	setOtp();
}

/***************************************************************
 *Timer running check
 *Parameter : None
 *Return Value : return (true/false)
 * ************************************************************/
private static boolean is_running() {
	if(run_flag) {
		return true;
	} else {
		return false;
	}
}

private static String resultStr;
/**
 * Fetches the server's time from the sync URL stored in preferences on a worker thread and passes
 * the response through the static resultStr to the handler as message 3.
 */
private void offset_connect() {
	Log.d("MOTP", "offset_connect");
	final String offset_url = MUtil.getPrefString(mCtx, "pref_time_sync_url");
	Thread t = new Thread() {
		public void run() {
			resultStr = MUtil.connServer(offset_url, mCtx);
			try
			{	if(resultStr == null) {
					Log.d("MOTP", "sever connect Fail");
					// A failed request waits one second, then still posts message 3 so
					// get_offsetTime can show the failure dialog.
					sleep(1000);
				
				}
				// Parsing and dialogs go through the handler so they run on the thread that owns
				// the views, not on this worker thread; a failed request shows its failure there.
				handler.sendEmptyMessage(3);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	t.start();
}

/***************************************************************
 *Received Server Offset Function
 *Parameter : None
 *Return Value : None
 * ************************************************************/
private static void get_offsetTime() {
	// Expects JSON whose success field is the text true and whose server_time is whole seconds; a
	// null response, a false result or malformed JSON ends in the register failure dialog.
	try {
		// null when no attempt reached the server
		obj = resultStr == null ? null : new JSONObject(resultStr);
		if(obj != null) {
			String result = obj.getString("success");
			Log.d("MOTP", "OTPCode : regist Result Success - " + result);
			if(result.equals("true")) {
				int server_time = Integer.parseInt(obj.getString("server_time"));
				long client_time = System.currentTimeMillis();
				long otp_c_time = TimeUnit.MILLISECONDS.toSeconds(client_time);
				Log.d("MOTP", "OtpView_Offline : client Time - " + otp_c_time );
				// A zero or negative server_time stores nothing, yet message 11 still shows
				// whatever offset was saved before.
				if(server_time > 0 ) {
					Log.d("MOTP", "OtpView_Offline : server Time - " + server_time);
					// Client seconds minus server seconds, e.g. client 1000 and server 970 store
					// 30; a client clock behind the server stores a negative value. The next line
					// only recovers the server time for logging.
					Long otp_offset_time = otp_c_time - server_time;
				    Long time_offset = otp_c_time - otp_offset_time;
					Log.d("MOTP", "OtpView_Offline : offset Time - " + time_offset );
					MUtil.setPrefString(mCtx, "pref_otp_offset", String.valueOf(otp_offset_time));
				}
				handler.sendEmptyMessage(11);
			} else {
				Log.d("MOTP", "ScanQrCode : result is false");
				showDialogSingleL(mCtx.getString(R.string.register_fail_title), mCtx.getString(R.string.register_fail_msg), okClickListener);
			}
		} else {
			Log.d("MOTP", "ScanQrCode : json is null");
			showDialogSingleL(mCtx.getString(R.string.register_fail_title), mCtx.getString(R.string.register_fail_msg), okClickListener);
		}
	} catch (JSONException e) {
		Log.d("MOTP", "ScanQrCode : json exception - " + e.getMessage());
		showDialogSingleL(mCtx.getString(R.string.register_fail_title), mCtx.getString(R.string.register_fail_msg), okClickListener);

	}
}

/***************************************************************
 *App Option Menu Function
 *Parameter : None
 *Return Value : None
 * ************************************************************/
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.menu_offline, menu);
	return true;
}

/***************************************************************
 *App Option Menu ItemSelecter Function
 *Parameter : MenuItem
 *Return Value : always true
 * ************************************************************/
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// str only feeds the log line below; android.R.id.home is the action bar icon.
	String str = null;
	switch(item.getItemId()) {
		case android.R.id.home:
			str = "This is Offline MOTP View!";
	        break;
		case R.id.otp_menu_item1:
			showDialogDoubleL(getString(R.string.dialog_init_txt_title), getString(R.string.dialog_init_txt_message), initOkClickListener, cancelClickListener);
			str = getString(R.string.dialog_init_txt_title);
			break;
		case R.id.otp_menu_item2:
			showDialogDoubleL(getString(R.string.dialog_pin_setup_title), getString(R.string.dialog_pin_setup_msg), pinOkClickListener, cancelClickListener);
			str = "PIN Code Setup";
			break;
		case R.id.otp_menu_item3:
			// The reply arrives later through messages 3 and 11, so nothing is shown here.
			offset_connect();
			str = getString(R.string.dialog_timeoffset_txt_title);
			break;
		case R.id.otp_menu_item4:
			// Closes every activity registered with the shared ActivityManager, including this
			// one.
			am.finishAllActivity();
			str = getString(R.string.otp_exit);
			break;
	}
	Log.d("MOTP", "Offline OTP View : " + str);
	return true;
}

private static void showDialogSingleL(String title, String message, OnClickListener Ok) 
{
		c_Dialog = new SetDialog(mCtx, title, message, Ok);
	    c_Dialog.show();
}

private static void showDialogDoubleL(String title, String message, OnClickListener Ok, OnClickListener Cancel) 
{
		c_Dialog = new SetDialog(mCtx, title, message, Ok, Cancel);
	    c_Dialog.show();
}

@Override
public boolean dispatchKeyEvent(KeyEvent event) {
	// Home key terminates the process
	if(event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
		// Both press and release of the home key are consumed; only the press exits.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			System.exit(-1);
		}
		return true;
	}
	return super.dispatchKeyEvent(event);
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	if(keyCode != KeyEvent.KEYCODE_BACK) {
		return super.onKeyDown(keyCode, event);
	}
	// Back never closes the screen directly; BackPressCloseHandler decides, using the exit text
	// passed in onCreate.
	backPressClose.onBackPressed();
	return true;
}

private OnClickListener initOkClickListener = new OnClickListener() {
	
	@Override
	public void onClick(View v) {
		c_Dialog.dismiss();
		// Marks status and registration as false in preferences, then opens ScanQrCode and
		// finishes this screen so back does not return here.
		MUtil.setPrefString(mCtx, "pref_otp_status_flag", "false");

		Intent intent = new Intent(OtpView_Offline.this, ScanQrCode.class);
		startActivity(intent);
		MUtil.setPrefString(mCtx, "pref_otp_register", "false");
		OtpView_Offline.this.finish();
	}
};

/**
 * c_Dialog always holds the most recently shown dialog, so this and the next listener dismiss that
 * one and do nothing else.
 */
private static OnClickListener offsetOkClickListener = new OnClickListener() {
	
	@Override
	public void onClick(View v) {
		c_Dialog.dismiss();
	}
};

private static OnClickListener okClickListener = new OnClickListener() {
	
	@Override
	public void onClick(View v) {
		c_Dialog.dismiss();
	}
};

private static OnClickListener cancelClickListener = new OnClickListener() {
	
	@Override
	public void onClick(View v) {
		c_Dialog.dismiss();
		// Cancel also tells the user with a short toast, unlike the plain dismiss listeners.
		Toast.makeText(mCtx, mCtx.getString(R.string.dialog_cancel), Toast.LENGTH_SHORT).show();
	}
};

private OnClickListener pinOkClickListener = new OnClickListener() {
	
	@Override
	public void onClick(View v) {
		c_Dialog.dismiss();
		Intent intent = new Intent(OtpView_Offline.this, PinSet.class);
		startActivity(intent);
	}
};

/***************************************************************
* FlagEvent Define (Handler)
*Handler Event send
* ************************************************************/
private static Handler handler = new Handler() {
	public void handleMessage(Message msg) {
		// Codes: 0 restarts a running timer, 1 starts a stopped one, 2 stops a running one, 3
		// parses the offset reply, 11 shows the stored offset; other codes are ignored.
		switch (msg.what) {
		case 0:
			if(is_running()) {
				timer_cancel();
				// Cancelling then starting resets the countdown to its full length and regenerates
				// the code at once.
				timer_start();
				run_flag = true;
			}
			break;
		case 1:
			if(!is_running()) {
					timer_start();
					run_flag = true;
			}
			break;
		case 2:
			if(is_running()) {
				timer_cancel();
				run_flag = false;
			}
			break;
		case 3:
			get_offsetTime();
			break;
		case 11:
			d_title = mCtx.getString(R.string.dialog_timeoffset_txt_title);
			// The message wraps the offset read back from preferences, so it reflects the stored
			// value rather than the one just computed.
			d_message = mCtx.getString(R.string.dialog_timeoffset_txt_message1) + " " + MUtil.getPrefString(mCtx, "pref_otp_offset") + " " + mCtx.getString(R.string.dialog_timeoffset_txt_message2);
			showDialogDoubleL(d_title, d_message, offsetOkClickListener, cancelClickListener);
			break;
			
		default:
		}
	}
};

/***************************************************************
 *MycountTime class
 *can set check start, onTick, onFinish
 * ************************************************************/
class MycountTime extends CountDownTimer
{
	/**
	 * Inner class so onTick can call the activity's getString; it ticks once per interval until
	 * the full length elapses.
	 */
	public MycountTime(long millisInFuture,long countDownInterval) {
	        super(millisInFuture, countDownInterval); 
	   }
	
	 @Override
	 public void onFinish(){
	       Log.d("MOTP", "timer onFinish");
	       // Clearing run_flag lets message 1 pass its guard, restart the countdown and generate a
	       // new code.
	       run_flag = false;
	       handler.sendEmptyMessage(1);  // restart 
	}
	 
	 @Override
	 public void onTick(long millisUntilFinished) {
		 		// Display follows the wall clock rather than millisUntilFinished, so the code
		 		// changes at each minute boundary no matter when the countdown began.
		 		int second = Calendar.getInstance().get(Calendar.SECOND);
		        if(second == 0) { 
		        	otp_key.startAnimation(alpha1); 
		        	otp_progressbar.getProgressDrawable().setColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN);
		        	myProgress = 0;
		        	prog_sec = 0;
		        	setOtp();
		        	run_flag = true;
		        }
		        // Seconds 55 to 59 are the final five of the minute: the bar turns red and the
		        // code fades with the second animation.
		        if(55 <= second && 59 >= second) {
		        	otp_progressbar.getProgressDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN); 
		        	otp_key.startAnimation(alpha2); 
		        }
		        String sec_txt = getString(R.string.otp_sec_text);
		        // For example, at second 42 the label shows 18 and the bar sits at 42 of 60.
		        otp_time.setText((60 - second)+ " "+ sec_txt);
		        myProgress++;
		        prog_sec++;
		      	progress_set(second);
		 }
	}
}
