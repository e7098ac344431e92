/*
 * Stand-in for com.esri.android.runtime.ArcGISRuntime of the ArcGIS Runtime for Android 10.2 SDK.
 * Licensing stays in force: this stand-in accepts no client id and no licence string, so the app
 * runs as the SDK does without a licence.
 */
package com.esri.android.runtime;

public class ArcGISRuntime {

	/** @return false: the client id is not accepted */
	public static boolean setClientId(String clientId) {
		return false;
	}

	public static class License {
		/** @return false: the licence is never valid */
		public static boolean setLicense(String licenseString) {
			return false;
		}
	}
}
