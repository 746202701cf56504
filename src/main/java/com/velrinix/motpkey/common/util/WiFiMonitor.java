package com.velrinix.motpkey.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Hands each Wi-Fi state change (WifiManager.WIFI_STATE_DISABLING 0 to WIFI_STATE_UNKNOWN 4) on
 * to the listener.
 */
public class WiFiMonitor extends BroadcastReceiver {
	private Context mCtx;
	private OnChangeNetworkStatusListener mListener;

	public interface OnChangeNetworkStatusListener {
		void OnChanged(int status);
	}

	public WiFiMonitor(Context context) {
		mCtx = context;
	}

	public void setOnChangeNetworkStatusListener(OnChangeNetworkStatusListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()) && mListener != null) {
			mListener.OnChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
		}
	}
}
