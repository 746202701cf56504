package com.velrinix.motpkey.common.util;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps every screen that registered in onCreate, so that Exit can finish them all at once.
 */
public class ActivityManager {
	private static ActivityManager activityManager = null;
	private ArrayList<Activity> activityList = new ArrayList<Activity>();

	public static ActivityManager getInstance() {
		if (activityManager == null) {
			activityManager = new ActivityManager();
		}
		return activityManager;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	// 앱종료: 등록된 모든 화면 종료
	public void finishAllActivity() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
