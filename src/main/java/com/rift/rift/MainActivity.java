package com.rift.rift;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.filter.AndroidCompat;
import app.filter.DomainEventReceiver;
import app.filter.MethodCallHandler;

import messaging.EventEmitter;

/**
 * The app's activity. The Flutter engine that draws its screens is the host: it calls
 * methodCallHandler for the method channel and sets eventSink while the Dart side listens.
 */
public class MainActivity extends Activity {
	public static final int defaultRequestCode = 100;
	/** The request code of the VPN consent screen that startVpn opens. */
	public final int vpnRequestCode = defaultRequestCode;
	/** The Flutter side's event stream; null until it listens. */
	public EventEmitter eventSink;
	public final MethodCallHandler methodCallHandler = new MethodCallHandler(this);
	private DomainEventReceiver domainEventReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		domainEventReceiver = new DomainEventReceiver(this);
		AndroidCompat.registerReceiverCompat(this, domainEventReceiver, new IntentFilter(RiftVpnService.ACTION_DOMAIN_EVENT));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(domainEventReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Consent to the VPN was granted: the service starts as startVpn would have started it.
		if (requestCode == vpnRequestCode && resultCode == RESULT_OK) {
			AndroidCompat.startForegroundServiceCompat(this, new Intent(this, RiftVpnService.class));
		}
	}
}
