/*
 * Gathers small static wrappers around platform calls. They build a low-importance notification
 * channel, look up the sRGB color space, parse a locale language range, register a receiver, start
 * a foreground service and mark a view important for autofill. Each method forwards to a single
 * platform call with fixed arguments and keeps no state.
 */
package app.filter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.rift.rift.MainActivity;

public abstract class AndroidCompat {

	public static NotificationChannel createVpnChannel() {
		return new NotificationChannel("rift_vpn", "Rift", NotificationManager.IMPORTANCE_LOW);
	}

	public static android.graphics.ColorSpace srgbColorSpace() {
		return android.graphics.ColorSpace.get(android.graphics.ColorSpace.Named.SRGB);
	}

	public static java.util.Locale.LanguageRange languageRange(String range) {
		return new java.util.Locale.LanguageRange(range);
	}

	public static void doNothing() {
	}

	public static void registerReceiverCompat(MainActivity activity, android.content.BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED stops broadcasts sent by other apps from reaching this receiver.
		activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}
	public static void startForegroundServiceCompat(MainActivity activity, Intent intent) {
		activity.startForegroundService(intent);
	}
	public static void makeImportantForAutofill(views.HostView view) {
		view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
	}
}
