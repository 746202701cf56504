package com.velrinix.motpkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrinix.motpkey.common.util.ActivityManager;
import com.velrinix.motpkey.common.util.MUtil;

/**
 * Main 화면
 */
public class Main extends Activity {
	/**
	 * STATIC
	 */
	private static Context mCtx; // Main 전용, 에러 prevent
	/**
	 * This is static and shared with the static okClickListener, which always dismisses the dialog
	 * stored here.
	 */
	private static SetDialog c_Dialog;

	// 엑티비티 관리
	private ActivityManager am = ActivityManager.getInstance();

	// PIN 입력 관련
	private TextView pinSetTxt;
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

	// common preferacne 설정
	private SharedPreferences pref = null;
	// 앱설정 인텐트
	private Intent intent = null;

	/**
	 * This is loaded from preferences in onCreate and compared as an exact string against the
	 * typed digits on sign-in.
	 */
	private String pin = "";

	private StringBuffer pinTxtStr;

	/**
	 * OK 버튼
	 */
	private static OnClickListener okClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			c_Dialog.dismiss();
		}
	};

	/**
	 * OnClickListener
	 */
	OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			/**
			 * 키패드 BackSpace
			 */
			case R.id.reg_button_backspace:
				// StringBuffer 값이 0이면 길이 줄이지 않기
				if (pinTxtStr.length() != 0) {
					// TextView 값에서 글자 한개 삭제
					pinTxtStr.deleteCharAt(pinTxtStr.length() - 1);
				}
				setPinSetTxt();
				break;
			case R.id.reg_button_sign_in:// PIN 입력 창에서 로그인 버튼
				// The format check runs before the comparison; a bad format and a mismatch show
				// the same error dialog.
				if (MUtil.checkPin(pinTxtStr.toString(), mCtx)) {
					if (pin.equals(pinTxtStr.toString())) {
						String motp_status = MUtil.getPrefString(mCtx, "pref_otp_status_flag");
						Log.d("MOTP", "Main button click : pin code matched");
						// Status "8" opens the offline OTP screen and "0" the online screen; any
						// other value goes to QR registration.
						if ((motp_status.equals("8")) & (motp_status != null)) {
							// 오프라인 OTP 화면 표시
							intent = new Intent(Main.this, OtpView_Offline.class);
							startActivity(intent);
							finish();
							Log.d("MOTP", "Main : OTP Activity");
						}else if((motp_status.equals("0")) & motp_status != null) {
							// 온라인 인증번호 표시
							intent = new Intent(Main.this, OtpView_Online.class);
							startActivity(intent);
							finish();
							Log.d("MOTP", "Main : mCuvic Key Activity");
						}else {
							// 그 외의 상태는 QR 등록 화면으로 이동
							intent = new Intent(Main.this, ScanQrCode.class);
							startActivity(intent);
							finish();
							Log.d("MOTP", "Main : OTP Flag is null");
						}
					} else {
						Log.d("MOTP", "Main : pincode correct error");
						// 다를 때 ErrorDialog 발생
						showDialogSingleL(mCtx.getString(R.string.pincode_correct_error_title),
								mCtx.getString(R.string.pincode_correct_error_message), okClickListener);
					}
				} else {
					Log.d("MOTP", "Main : pincode correct error");
					// 다를 때 ErrorDialog 발생
					showDialogSingleL(mCtx.getString(R.string.pincode_correct_error_title),
							mCtx.getString(R.string.pincode_correct_error_message), okClickListener);
				}
				break;
			/**
			 * 키패드 0~9
			 */
			case R.id.reg_pin_button0:
				// The length check runs before the append. With 10 digits an 11th is still
				// accepted, and with 11 the error dialog appears, so at most 11 digits are
				// entered.
				if (!setPinInputLength_check()) {// false일때
					// 아무것도 동작하지않음
				} else {// setPinInputLength_check() true일때
					pinTxtStr.append("0");
					setPinSetTxt();
				}
				break;
			case R.id.reg_pin_button1:
				if (!setPinInputLength_check()) {// false일때
					// 아무것도 동작하지않음
				} else {// setPinInputLength_check() true일때
					pinTxtStr.append("1");
					setPinSetTxt();
				}
				break;
			case R.id.reg_pin_button2:
				if (!setPinInputLength_check()) {// false일때
					// 아무것도 동작하지않음
				} else {// setPinInputLength_check() true일때
					pinTxtStr.append("2");
					setPinSetTxt();
				}
				break;
			case R.id.reg_pin_button3:
				if (!setPinInputLength_check()) {// false일때
					// 아무것도 동작하지않음
				} else {// setPinInputLength_check() true일때
					pinTxtStr.append("3");
					setPinSetTxt();
				}
				break;
			case R.id.reg_pin_button4:
				if (!setPinInputLength_check()) {// false일때
					// 아무것도 동작하지않음
				} else {// setPinInputLength_check() true일때
					pinTxtStr.append("4");
					setPinSetTxt();
				}
				break;
			case R.id.reg_pin_button5:
				if (!setPinInputLength_check()) {// false일때
					// 아무것도 동작하지않음
				} else {// setPinInputLength_check() true일때
					pinTxtStr.append("5");
					setPinSetTxt();
				}
				break;
			case R.id.reg_pin_button6:
				if (!setPinInputLength_check()) {// false일때
					// 아무것도 동작하지않음
				} else {// setPinInputLength_check() true일때
					pinTxtStr.append("6");
					setPinSetTxt();
				}
				break;
			case R.id.reg_pin_button7:
				if (!setPinInputLength_check()) {// false일때
					// 아무것도 동작하지않음
				} else {// setPinInputLength_check() true일때
					pinTxtStr.append("7");
					setPinSetTxt();
				}
				break;
			case R.id.reg_pin_button8:
				if (!setPinInputLength_check()) {// false일때
					// 아무것도 동작하지않음
				} else {// setPinInputLength_check() true일때
					pinTxtStr.append("8");
					setPinSetTxt();
				}
				break;
			case R.id.reg_pin_button9:
				if (!setPinInputLength_check()) {// false일때
					// 아무것도 동작하지않음
				} else {// setPinInputLength_check() true일때
					pinTxtStr.append("9");
					setPinSetTxt();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		am.addActivity(this);

		setContentView(R.layout.otp_main);
		// Main 비밀번호 설정 창
		mCtx = this;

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
		

		// preference 불러오기
		pref = getSharedPreferences("DEF_SET", Context.MODE_PRIVATE);
		// 비밀번호 불러오기
		pin = MUtil.getPrefString(mCtx, "PIN_CODE");
		String otpKey = pref.getString("OTP_KEY", "");

		Log.d("MOTP", "Main saved pin code loaded");
		// 비밀번호 설정이 안되었을 경우
		if (TextUtils.isEmpty(pin)) {
			Log.d("MOTP", "Main : pincode null");
			// 비밀번호 설정창 띄우기
			// 비밀번호설정 인텐트
			intent = new Intent(Main.this, PinSet.class);
			// 인텐트 실행
			startActivity(intent);
			finish();
		}
		// 등록된 정보가 없을 경우
		else {
			String reg = MUtil.getPrefString(mCtx, "pref_otp_register");
			if (reg.equals("false") || reg.equals(null)) {
				Log.d("MOTP", "Main : OTP register(Scan) Fail");
				// QR Scan 하기 setting으로 이동
				intent = new Intent(Main.this, ScanQrCode.class);
				startActivity(intent);
				finish();
			}

			// Otherwise an offline status ("8") with no OTP_KEY in the "DEF_SET" preferences forces a
			// new QR scan.
			else if (MUtil.getPrefString(mCtx, "pref_otp_status_flag").equals("8") && TextUtils.isEmpty(otpKey)) {
				Log.d("MOTP", "Main : key null");
				// QR Scan 하기 setting으로 이동
				intent = new Intent(Main.this, ScanQrCode.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * 팝업창
	 */
	private static void showDialogSingleL(String title, String message, OnClickListener clickListener) {
		// Each call replaces c_Dialog, so OK dismisses only the most recently shown dialog.
		c_Dialog = new SetDialog(mCtx, title, message, clickListener);
		c_Dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pin SET Text Clear, with the digits behind it
		pinTxtStr.delete(0, pinTxtStr.length());
		pinSetTxt.setText("");
	}

	/**
	 * PIN code 자리 체크
	 * 
	 * @return
	 */
	private boolean setPinInputLength_check() {
		// The limit applies to digits already typed, not to the digit about to be added.
		if (pinTxtStr.length() > 10) {
			Log.d("MOTP", "Main : pincode input error");
			showDialogSingleL(getString(R.string.dialog_title_err), getString(R.string.pincode_input_error),
					okClickListener);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 입력된 Pin Code에 * 표시
	 */
	private void setPinSetTxt() {
		int setPin_color = getResources().getColor(R.color.color_is_white);
		// Pin code 텍스트 표시
		String setPin = pinTxtStr.toString();
		// 마지막 한 자리만 보이고 나머지는 * 표시
		if (setPin.length() > 0 && setPin.length() < 20) {
			int len = setPin.length();
			if (len > 1) {
				StringBuilder setPin_marks = new StringBuilder(setPin);
				for (int i = 0; i < len - 1; i++) {
					setPin_marks.replace(i, i + 1, "*");
				}
				setPin = setPin_marks.toString();
			}
		}
		pinSetTxt.setText(setPin);
		pinSetTxt.setTextColor(setPin_color);
	}

	/**
	 * PreferenceString을 호출함
	 * 
	 * @param str
	 * @return
	 */
	public static String getPrefString(String str) {
		// Reads the default shared preferences through mCtx and returns "" for a missing key.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
		return preferences.getString(str, "");
	}

	/**
	 * 뒤로가기 버튼 경우
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {// 키 누를 때 버튼정보를 수신함
		case KeyEvent.KEYCODE_BACK:// BACK 버튼
			// 앱종료
			am.finishAllActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
