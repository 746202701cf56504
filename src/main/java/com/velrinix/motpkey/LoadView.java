package com.velrinix.motpkey;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.velrinix.motpkey.common.util.ActivityManager;
import com.velrinix.motpkey.common.util.MUtil;

/**
 * OTP 앱 실행 시 나타나는 화면
 */
public class LoadView extends Activity {
	private TextView loadView_version;

	// 엑티비티 관리
	private ActivityManager am = ActivityManager.getInstance();

	// 로딩화면 딜레이용 핸들러
	private static Handler handler;

	// 페이드 인 아웃 효과
	protected Runnable irun = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(LoadView.this, Main.class);
			startActivity(intent);
			finish();
			// The fade is set after startActivity and finish so it applies to the switch to Main.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		am.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 로딩 화면 xml 파일 호출
		setContentView(R.layout.load_view);
		Context context = getApplicationContext();
		// 로딩 화면에서 버전 표시 부분
		loadView_version = findViewById(R.id.loadView_version);
		loadView_version.setText(MUtil.getVersionName(context).trim());
		// 로딩화면 딜레이 설정
		handler = new Handler();
		// After 1.5 seconds irun opens Main and closes this screen; onBackPressed removes the same
		// callback so Main is not opened after leaving.
		handler.postDelayed(irun, 1500);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {// 키 누를 때 버튼정보를 수신함
		// Back key presses are consumed here, so key events cannot interrupt the timed switch to
		// Main.
		case KeyEvent.KEYCODE_BACK:// BACK 버튼
			// BACK 버튼 무시
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * dialog 출력
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	public void onBackPressed() {
		// The callback is removed after finishing, so a pending irun cannot start Main once this
		// screen is closed.
		super.onBackPressed();
		// 로딩화면 중지 및 앱 종료
		handler.removeCallbacks(irun);
	}
}
