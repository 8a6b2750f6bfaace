/*
 * Forwards per-domain broadcasts to the activity's event stream. onReceive reads the domain, the
 * blocked and tracker flags and the app name from the intent extras, and adds the current time in
 * milliseconds as "ts". It then sends the five values as one map through the activity's eventSink.
 */
package app.filter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rift.rift.MainActivity;

import messaging.EventEmitter;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class DomainEventReceiver extends BroadcastReceiver {
	public final MainActivity activity;

	public DomainEventReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String domain = intent.getStringExtra("domain");
			// An intent without a domain extra is dropped. Missing flags read as false, and a
			// missing app becomes an empty string.
			if (domain != null) {
				boolean blocked = intent.getBooleanExtra("blocked", false);
				boolean tracker = intent.getBooleanExtra("tracker", false);
				String app = intent.getStringExtra("app");
				if (app == null) {
					app = "";
				}
				EventEmitter sink = this.activity.eventSink;
				// While no listener is attached the sink is null, and the event is discarded.
				if (sink != null) {
					Pair[] pairs = new Pair[5];
					pairs[0] = new Pair("domain", domain);
					pairs[1] = new Pair("blocked", Boolean.valueOf(blocked));
					pairs[2] = new Pair("tracker", Boolean.valueOf(tracker));
					pairs[3] = new Pair("app", app);
					pairs[4] = new Pair("ts", Long.valueOf(System.currentTimeMillis()));
					sink.send(MapsKt.mapOf(pairs));
				}
			}
		}
	}
}
