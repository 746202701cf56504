/*
 * Collects a new numeric PIN from an on-screen keypad in two passes, entry and then confirmation,
 * and then stores it and moves on to the next screen. Digit and backspace taps edit one shared
 * buffer, and each edit redraws the masked field through setPinSetTxt. The sign-in button works as
 * a two-step state machine driven by the static is_pin_set_flag. The first valid entry is kept in
 * pin_set, and the second must equal it before it is saved under the PIN_CODE preference. onResume
 * resets the flag and the buffer, so returning to the screen always restarts at the first pass.
 */
package com.velrinix.motpkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrinix.motpkey.common.util.ActivityManager;
import com.velrinix.motpkey.common.util.MUtil;

public class PinSet extends Activity{

	/**
	 * Shared registry of screens; onCreate adds this activity to it so that the back key handler
	 * can call finishAllActivity.
	 */
	private ActivityManager am = ActivityManager.getInstance();

	private ImageButton regButtonBackspace;
	private ImageButton regPinButton0;
	private ImageButton regPinButton1;
	private ImageButton regPinButton2;
	private ImageButton regPinButton3;
	private ImageButton regPinButton4;
	private ImageButton regPinButton5;
	private ImageButton regPinButton6;
	private ImageButton regPinButton7;
	private ImageButton regPinButton8;
	private ImageButton regPinButton9;
	private ImageButton regButtonSignIn;

	private TextView pinInfoTextview;
	private TextView pinSetTxt;
	/**
	 * Digits typed so far. It holds at most 11 characters, because setPinInputLength_check refuses
	 * a digit only once the length is already above 10.
	 */
	private StringBuffer pinTxtStr;

	private Intent intent=null;
	private SharedPreferences pref=null;
	private String pinCodeStr = "";
	
	/**
	 * False while waiting for the first entry and true while waiting for the confirmation; being
	 * static, it is shared by every instance of this class.
	 */
	static boolean is_pin_set_flag = false;
	/**
	 * The first, already validated entry, against which the confirmation is compared.
	 */
	static String pin_set;
	static String pin_reset;
	/**
	 * Set to the current activity in onCreate and passed to MUtil for dialogs and preferences.
	 */
	private static Context mCtx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		am.addActivity(this);
		setContentView(R.layout.otp_pin_set);
		onAttachedToWindow();

		pinInfoTextview = findViewById(R.id.pin_info_textview);
		pinSetTxt = findViewById(R.id.pin_set_txt);
		regButtonBackspace = findViewById(R.id.reg_button_backspace);
		regPinButton0 = findViewById(R.id.reg_pin_button0);
		regPinButton1 = findViewById(R.id.reg_pin_button1);
		regPinButton2 = findViewById(R.id.reg_pin_button2);
		regPinButton3 = findViewById(R.id.reg_pin_button3);
		regPinButton4 = findViewById(R.id.reg_pin_button4);
		regPinButton5 = findViewById(R.id.reg_pin_button5);
		regPinButton6 = findViewById(R.id.reg_pin_button6);
		regPinButton7 = findViewById(R.id.reg_pin_button7);
		regPinButton8 = findViewById(R.id.reg_pin_button8);
		regPinButton9 = findViewById(R.id.reg_pin_button9);
		regButtonSignIn = findViewById(R.id.reg_button_sign_in);

		pinTxtStr = new StringBuffer();
		mCtx = this;
		
		pinInfoTextview.setText(R.string.pincode_set);
		
		// One listener serves every key and tells them apart by view id.
		regButtonBackspace.setOnClickListener(mClickListener);
		regPinButton0.setOnClickListener(mClickListener);
		regPinButton1.setOnClickListener(mClickListener);
		regPinButton2.setOnClickListener(mClickListener);
		regPinButton3.setOnClickListener(mClickListener);
		regPinButton4.setOnClickListener(mClickListener);
		regPinButton5.setOnClickListener(mClickListener);
		regPinButton6.setOnClickListener(mClickListener);
		regPinButton7.setOnClickListener(mClickListener);
		regPinButton8.setOnClickListener(mClickListener);
		regPinButton9.setOnClickListener(mClickListener);

		regButtonSignIn.setOnClickListener(mClickListener);
		pref = getSharedPreferences("DEF_SET", MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Back to the first pass: a half-finished confirmation is dropped when the screen comes
        // back.
        is_pin_set_flag = false;

		// StringBuffer.delete stops at the length when the end index is past it, so passing
		// capacity() empties the buffer whatever it holds.
		pinTxtStr.delete(0, pinTxtStr.capacity());
		pinSetTxt.setText("");
		pinInfoTextview.setText(R.string.pincode_set);
	}

	//PIN 번호 클릭
	View.OnClickListener mClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch(v.getId())
			{
				// On an empty buffer nothing is removed, but the field is still redrawn.
				case R.id.reg_button_backspace:
					if(pinTxtStr.length() != 0)
						pinTxtStr.deleteCharAt(pinTxtStr.length() -1);

					setPinSetTxt();
					break;

				case R.id.reg_pin_button0:
					// A refused digit leaves the buffer unchanged; the check has already shown its
					// own alert.
					if(!setPinInputLength_check())
					   break;
					
					pinTxtStr.append("0");
					setPinSetTxt();
					break;
			
				case R.id.reg_pin_button1:
					if(!setPinInputLength_check())
					   break;
					
					pinTxtStr.append("1");
					setPinSetTxt();
					break;

				case R.id.reg_pin_button2:
					if(!setPinInputLength_check())
					   break;
					
					pinTxtStr.append("2");
					setPinSetTxt();
					break;

				case R.id.reg_pin_button3:
					if(!setPinInputLength_check())
					   break;
					
					pinTxtStr.append("3");
					setPinSetTxt();
					break;

				case R.id.reg_pin_button4:
					if(!setPinInputLength_check())
					   break;
					
					pinTxtStr.append("4");
					setPinSetTxt();
					break;

				case R.id.reg_pin_button5:
					if(!setPinInputLength_check())
					   break;
					
					pinTxtStr.append("5");
					setPinSetTxt();
					break;

				case R.id.reg_pin_button6:
					if(!setPinInputLength_check())
					   break;
					
					pinTxtStr.append("6");
					setPinSetTxt();
					break;

				case R.id.reg_pin_button7:
					if(!setPinInputLength_check())
					   break;
				
					pinTxtStr.append("7");
					setPinSetTxt();
					break;

				case R.id.reg_pin_button8:
					if(!setPinInputLength_check())
					   break;
					
					pinTxtStr.append("8");
					setPinSetTxt();
					break;

				case R.id.reg_pin_button9:
					if(!setPinInputLength_check())
					   break;
					
					pinTxtStr.append("9");
					setPinSetTxt();
					break;
					
				case R.id.reg_button_sign_in:
					// First pass. A valid entry is kept for comparison, the buffer is cleared and
					// the prompt switches to the re-entry text. An entry rejected by
					// MUtil.checkPin changes nothing here, and the user stays on the first pass.
					if(!is_pin_set_flag)
					 {
					   if(MUtil.checkPin(pinTxtStr.toString(), mCtx)){
						    pinInfoTextview.setText(R.string.pincode_set);
						    pin_set = pinTxtStr.toString();     
						   	pinTxtStr.delete(0, pinTxtStr.capacity());
						   	pinSetTxt.setText("");
	
						   	is_pin_set_flag = true;
						   	pinInfoTextview.setText(R.string.pincode_reset);
					   		}
					 }
					else
					 {
					   if(MUtil.checkPin(pinTxtStr.toString(), mCtx))
					     {
						      pin_reset = pinTxtStr.toString();
						      // pin_set is filled before the flag is set to true, so it holds the
						      // first entry whenever this branch runs.
						      if(pin_set.equals(pin_reset))
						         {
						           MUtil.setPrefString(mCtx, "PIN_CODE", pinTxtStr.toString());
						           Log.d("MOTP", "PinReSet : pincode setting");
						           
						           String otp_register = MUtil.getPrefString(mCtx, "pref_otp_register");
						           Log.d("MOTP", "PinSet otp_register :"+otp_register);
						           
						           // Both false and an empty value send the user to QR enrolment,
						           // and any other value goes to the main screen. finish() drops
						           // this screen so that back does not return to it.
						           if(otp_register.equals("false") || otp_register.equals(""))
									{
						        	   intent = new Intent(PinSet.this, ScanQrCode.class);
						        	   startActivity(intent);
						        	   PinSet.this.finish();
									}
						           else
								     {
						              intent = new Intent(PinSet.this, Main.class);
						              startActivity(intent);
						              PinSet.this.finish();
								     }
						         }
						      else
						    	 {
							       MUtil.showAlertDialog(R.string.pin_not_match_msg, mCtx);
							       // On a mismatch only the confirmation is cleared. The flag
							       // stays true, so the next entry is again compared against the
							       // first PIN.
							       pinTxtStr = new StringBuffer();
							       setPinSetTxt();
						    	 }
				         }
					 }
					break;

				default:
					break;
			}
		}
	};

	public boolean dispatchKeyEvent(KeyEvent e)
	{
		// The home key ends the whole process on key down, and both down and up events are
		// reported as handled.
		if(e.getKeyCode() == KeyEvent.KEYCODE_HOME)
		{
		if(e.getAction() == KeyEvent.ACTION_DOWN)
			System.exit(-1);

			return true;
		}

			return super.dispatchKeyEvent(e);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			// Back closes every screen registered with the shared registry instead of returning to
			// the previous one.
			case KeyEvent.KEYCODE_BACK:
				am.finishAllActivity();
				return true;
		}

			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns false, after showing an alert, once the buffer already holds more than 10 digits. At
	 * length 10 the check passes and an eleventh digit is appended; at length 11 it fails, so 11
	 * digits is the maximum.
	 */
	private boolean setPinInputLength_check(){
		
		if(pinTxtStr.length() > 10)
		 {
	        Log.d("MOTP", "Main : pincode input error");
			MUtil.showAlertDialog(R.string.pincode_input_error, mCtx);
			return false;
		 }
		return true;
	}
	
	private void setPinSetTxt()
	{
		int pinColor = getResources().getColor(R.color.color_is_white);
		String pinText = pinTxtStr.toString();
		
		// Every character except the last is replaced with *, so 1234 shows as ***4. A single
		// digit is shown unmasked, and the under-20 bound is always met because the buffer stops
		// at 11.
		if(pinText.length() > 0 && pinText.length() < 20 && pinText.length() > 1)
		{
			StringBuilder maskedPin = new StringBuilder(pinText);
			for(int i = 0; i < pinText.length()-1; i++)
			{
				maskedPin.replace(i, i+1, "*");
			}
			pinText = maskedPin.toString();
		}
		pinSetTxt.setText(pinText);
		pinSetTxt.setTextColor(pinColor);
	}
}
