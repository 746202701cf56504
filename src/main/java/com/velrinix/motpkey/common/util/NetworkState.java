/*
 * Reports whether Wi-Fi or mobile data is connected, using a Context kept in a static field. The
 * constructor only stores that Context, and getInstance builds its cached instance from whatever
 * Context is stored at that moment. A NetworkState must be constructed first, or the checks throw
 * NullPointerException. Because mCtx is static, a later constructor call also changes the Context
 * the cached instance uses.
 */
package com.velrinix.motpkey.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState {
	/**
	 * The type codes are instance fields, not static, so they are read through an instance such as
	 * getInstance().
	 */
	public final int NET_TYPE_NONE = 0;
	public final int NET_TYPE_WIFI = 1;
	public final int NET_TYPE_3G = 2;

	static Context mCtx = null;
	private static NetworkState mNet = null;
	
	public NetworkState(Context ctx) {
		mCtx = ctx;
	}

	public static NetworkState getInstance() {
		if(mNet == null) {
			mNet = new NetworkState(mCtx);
		}
		return mNet;
	}
	
	public boolean getWifiState() {
		ConnectivityManager manager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    // getNetworkInfo returns null for a network type the device lacks: not connected.
	    return mWifi != null && mWifi.isConnected();
	}
	
	public boolean get3GState() {
		ConnectivityManager manager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mMobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    return mMobile != null && mMobile.isConnected();
	}
	
	/**
	 * Wi-Fi wins when both networks are up.
	 */
	public int getNetType() {
		// Example: with Wi-Fi and mobile both connected this gives 1, with only mobile 2, and with
		// neither 0.
		int nType = NET_TYPE_NONE;
		if(getWifiState())
			nType = NET_TYPE_WIFI;
		else if(get3GState())
			nType = NET_TYPE_3G;
		return nType;
	}
}
