// Stand-in for the GCM client library's GCMRegistrar (gcm.jar): makes a local registration id and hands it to <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	// Nothing to check: there is no Google Services Framework behind this stand-in.
	public static void checkDevice(Context context) {
	}

	// The registration reaches the app only through its GCMIntentService, so that must be declared.
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClassName(context)), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Service " + serviceClassName(context) + " is not declared in the manifest");
		}
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	// As the library's receiver does with the reply, the new id goes to the app's service in a registration intent.
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.INTENT_REGISTRATION);
		intent.setClassName(context, serviceClassName(context));
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "stub-" + UUID.randomUUID());
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static String serviceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
