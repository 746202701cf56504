/*
 * Implements exit on a double back press. The first press shows a toast with the given message,
 * and a second press within 2000 ms finishes the activity and cancels that toast.
 */
package com.velrinix.motpkey.common.util;

import android.app.Activity;
import android.widget.Toast;

public class BackPressCloseHandler {
	private long backKeyPressedTime = 0;
	private Toast toast;

	private Activity mActivity;
	private String message;

	public BackPressCloseHandler(Activity context, String message) {
		this.mActivity = context;
		this.message = message;
	}

	public void onBackPressed() {
		// Because backKeyPressedTime starts at 0, the first call always takes this branch and
		// creates the toast before the cancel below can run.
		if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
			backKeyPressedTime = System.currentTimeMillis();
			showGuide();
			return;
		}
		if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
			// 앱 종료
			mActivity.finish();
			toast.cancel();
		}
	}

	public void showGuide() {
		// 앱 종료 알림
		toast = Toast.makeText(mActivity, message, Toast.LENGTH_SHORT);
		toast.show();
	}

}
