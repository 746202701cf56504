package com.velrinix.motpkey.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Hands each Wi-Fi state change (WifiManager.WIFI_STATE_DISABLING 0 to WIFI_STATE_UNKNOWN 4) on
 * to the listener, then the device's network state as 5 plus its place in NetworkInfo.State
 * (CONNECTING 5 to UNKNOWN 10); no active network counts as DISCONNECTED (9).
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
			ConnectivityManager manager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo active = manager.getActiveNetworkInfo();
			NetworkInfo.State state = active == null ? NetworkInfo.State.DISCONNECTED : active.getState();
			mListener.OnChanged(5 + state.ordinal());
		}
	}
}
