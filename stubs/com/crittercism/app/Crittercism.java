/*
 * Stand-in for the Crittercism crash-report SDK, which no package registry here serves. A
 * crash-report service is not rebuilt: init accepts the app's context and id and does nothing.
 */
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

	public static void init(Context context, String sAppId) {
	}
}
