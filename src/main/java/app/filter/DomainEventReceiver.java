package app.filter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rift.rift.MainActivity;

import messaging.EventEmitter;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Forwards domain broadcasts to the activity's event sink as a map.
 */
public final class DomainEventReceiver extends BroadcastReceiver {
	public final MainActivity activity;

	public DomainEventReceiver(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		MainActivity mainActivity = this.activity;
		// Intents without a "domain" extra are dropped. A missing "app" is sent as "".
		if (intent != null) {
			String stringExtra = intent.getStringExtra("domain");
			if (stringExtra != null) {
				boolean booleanExtra = intent.getBooleanExtra("blocked", false);
				boolean booleanExtra2 = intent.getBooleanExtra("tracker", false);
				String stringExtra2 = intent.getStringExtra("app");
				if (stringExtra2 == null) {
					stringExtra2 = "";
				}
				// With no sink attached the event is discarded, not queued.
				EventEmitter sink = mainActivity.eventSink;
				if (sink != null) {
					Pair[] pairs = new Pair[5];
					pairs[0] = new Pair("domain", stringExtra);
					pairs[1] = new Pair("blocked", Boolean.valueOf(booleanExtra));
					pairs[2] = new Pair("tracker", Boolean.valueOf(booleanExtra2));
					pairs[3] = new Pair("app", stringExtra2);
					// ts is the time of receipt in epoch milliseconds.
					pairs[4] = new Pair("ts", Long.valueOf(System.currentTimeMillis()));
					sink.send(MapsKt.mapOf(pairs));
				}
			}
		}
	}
}
