/*
 * Reads the active network from ConnectivityManager and maps it to one of three Statue values,
 * whose toString gives the text shown to the user.
 */
package com.norrinor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class Tools {

	/**
	 * 网络连接状态；toString给出中文说明，可直接提示给用户。
	 */
	public enum Statue {
		NO_NETWORK("当前没有网络连接"),
		WIFI_CONNECTED("当前使用WIFI连接"),
		MOBILE_CONNECTED("当前使用手机流量");

		private final String mText;

		Statue(String text) {
			mText = text;
		}

		@Override
		public String toString() {
			return mText;
		}
	}

	/**
	 * 判断当前网络：没有连接、WIFI或其他(手机流量等)连接。
	 */
	public static Statue isWifi(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null info means there is no default network.
		if (info == null || !info.isConnected()) {
			return Statue.NO_NETWORK;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return Statue.WIFI_CONNECTED;
		}
		// Any connected type other than Wi-Fi, not only cellular, is reported as mobile.
		return Statue.MOBILE_CONNECTED;
	}
}
