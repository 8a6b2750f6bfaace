/*
 * Dispatches named method calls to the VPN service, the blocklist store and saved statistics, and
 * answers each one through MethodResult. onMethodCall treats target as the activity and switches
 * on the method name. The list-editing methods change BlocklistStore's live set and then persist
 * the matching preferences set. As a reply listener, the class instead expects target to be
 * another MethodCallHandler whose own target is a KeyHandledCallback.
 */
package app.filter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import com.rift.rift.MainActivity;
import com.rift.rift.RiftVpnService;

import bridge.MethodInvocation;
import bridge.SingletonHolder;

import messaging.CallHandler;
import messaging.ReplyListener;

import replies.MethodResult;

import views.KeyHandledCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class MethodCallHandler implements CallHandler, ReplyListener {
	public final Object target;

	public MethodCallHandler(Object obj) {
		this.target = obj;
	}

	@Override
	public void reply(Object obj) {
		// The callback is taken from the inner handler's target, not from this handler's.
		MethodCallHandler outer = (MethodCallHandler) this.target;
		boolean handled = false;
		// A null message reports false. A message whose "handled" key is missing or not boolean
		// also reports false, and the error is logged instead of thrown.
		if (obj != null) {
			try {
				handled = ((JSONObject) obj).getBoolean("handled");
			} catch (JSONException e) {
				Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
			}
		}
		((KeyHandledCallback) outer.target).onHandled(handled);
	}

	@Override
	public void onMethodCall(MethodInvocation call, MethodResult result) {
		String method = call.method;
		// The cast runs before dispatch, so a target that is not a MainActivity throws for every
		// method name.
		MainActivity target = (MainActivity) this.target;
		Set emptySet = SetsKt.emptySet();
		SingletonHolder factory = BlocklistStore.factory;
		// input stays empty when a list method gets a null argument, and the empty string is then
		// used as the domain.
		String input = "";
		switch (method) {
			case "startVpn":
				// prepare returns an intent only while VPN consent is missing. The system dialog's
				// outcome comes back to the activity under vpnRequestCode.
				Intent consentIntent = VpnService.prepare(target);
				if (consentIntent != null) {
					target.startActivityForResult(consentIntent, target.vpnRequestCode);
					result.success("permission_requested");
					return;
				} else {
					AndroidCompat.startForegroundServiceCompat(target, new Intent(target, RiftVpnService.class));
					result.success("started");
					return;
				}
			case "stopVpn":
				Intent intent = new Intent(target, RiftVpnService.class);
				intent.setAction("com.rift.rift.STOP_VPN");
				target.startService(intent);
				result.success(null);
				return;
			case "isRunning":
				result.success(Boolean.valueOf(RiftVpnService.isRunning));
				return;
			case "needsVpnExplanation":
				// True means consent has not been granted yet.
				result.success(Boolean.valueOf(VpnService.prepare(target) != null));
				return;
			case "getStats":
				SharedPreferences sharedPreferences = target.getSharedPreferences("rift", Context.MODE_PRIVATE);
				// The stored date must match this yyyy-MM-dd string exactly. Counters written on
				// an earlier day read as 0, while the totals are returned unchanged.
				String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
				// daily counters only count when they were written today
				boolean sameDay = Intrinsics.areEqual(today, sharedPreferences.getString("blocked_today_date", ""));
				int adsToday = !sameDay ? 0 : sharedPreferences.getInt("ads_today", 0);
				Pair[] pairs = new Pair[4];
				pairs[0] = new Pair("ads_today", Integer.valueOf(adsToday));
				pairs[1] = new Pair("ads_total", Integer.valueOf(sharedPreferences.getInt("ads_total", 0)));
				pairs[2] = new Pair("trackers_today", Integer.valueOf(sameDay ? sharedPreferences.getInt("trackers_today", 0) : 0));
				pairs[3] = new Pair("trackers_total", Integer.valueOf(sharedPreferences.getInt("trackers_total", 0)));
				result.success(MapsKt.mapOf(pairs));
				return;
			case "addBlock":
				// The argument is cast to String, so a non-string argument throws
				// ClassCastException.
				String argument = (String) call.arguments();
				if (argument != null) {
					input = argument;
				}
				Context applicationContext = target.getApplicationContext();
				BlocklistStore store = factory.getInstance(applicationContext);
				// Lowercasing and trimming match the lowercase entries loaded from assets; for
				// example, " Ads.Example.com " becomes "ads.example.com".
				String lowerCase = input.toLowerCase(Locale.ROOT);
				String domain = StringsKt.trim(lowerCase).toString();
				store.blocked.add(domain);
				SharedPreferences sp = store.prefs;
				// The stored set is copied before it is changed, because a set returned by
				// SharedPreferences must not be modified. apply writes asynchronously.
				Set stringSet = sp.getStringSet("user_blocklist", new LinkedHashSet());
				Set hashSet = new LinkedHashSet(stringSet);
				hashSet.add(domain);
				sp.edit().putStringSet("user_blocklist", hashSet).apply();
				result.success(null);
				return;
			case "removeBlock":
				String argument2 = (String) call.arguments();
				if (argument2 != null) {
					input = argument2;
				}
				Context applicationContext2 = target.getApplicationContext();
				BlocklistStore store2 = factory.getInstance(applicationContext2);
				String lowerCase2 = input.toLowerCase(Locale.ROOT);
				String domain2 = StringsKt.trim(lowerCase2).toString();
				// The domain leaves the live set even if it also came from the bundled list.
				store2.blocked.remove(domain2);
				SharedPreferences sp2 = store2.prefs;
				Set stringSet2 = sp2.getStringSet("user_blocklist", new LinkedHashSet());
				Set hashSet2 = new LinkedHashSet(stringSet2);
				hashSet2.remove(domain2);
				sp2.edit().putStringSet("user_blocklist", hashSet2).apply();
				result.success(null);
				return;
			case "addWhitelist":
				String argument3 = (String) call.arguments();
				if (argument3 != null) {
					input = argument3;
				}
				Context applicationContext3 = target.getApplicationContext();
				BlocklistStore store3 = factory.getInstance(applicationContext3);
				String lowerCase3 = input.toLowerCase(Locale.ROOT);
				String domain3 = StringsKt.trim(lowerCase3).toString();
				// Whitelisting removes the domain from the live set at once, and applyUserLists
				// repeats that removal whenever the store is rebuilt.
				store3.blocked.remove(domain3);
				SharedPreferences sp3 = store3.prefs;
				Set stringSet3 = sp3.getStringSet("user_whitelist", new LinkedHashSet());
				Set hashSet3 = new LinkedHashSet(stringSet3);
				hashSet3.add(domain3);
				sp3.edit().putStringSet("user_whitelist", hashSet3).apply();
				result.success(null);
				return;
			case "removeWhitelist":
				String argument4 = (String) call.arguments();
				if (argument4 != null) {
					input = argument4;
				}
				Context applicationContext4 = target.getApplicationContext();
				BlocklistStore store4 = factory.getInstance(applicationContext4);
				String lowerCase4 = input.toLowerCase(Locale.ROOT);
				String domain4 = StringsKt.trim(lowerCase4).toString();
				SharedPreferences sp4 = store4.prefs;
				Set stringSet4 = sp4.getStringSet("user_whitelist", new LinkedHashSet());
				Set hashSet4 = new LinkedHashSet(stringSet4);
				hashSet4.remove(domain4);
				sp4.edit().putStringSet("user_whitelist", hashSet4).apply();
				// applyUserLists adds back only user blocklist entries, so a domain that was
				// blocked only by the bundled list stays unblocked in the live set.
				store4.applyUserLists();
				result.success(null);
				return;
			case "getUserWhitelist":
				Context applicationContext5 = target.getApplicationContext();
				Set stringSet5 = factory.getInstance(applicationContext5).prefs.getStringSet("user_whitelist", emptySet);
				// A null from preferences falls back to the empty set, and the reply is a list
				// copy in the set's iteration order.
				result.success(CollectionsKt.toList(stringSet5 != null ? stringSet5 : emptySet));
				return;
			case "getUserBlocklist":
				Context applicationContext6 = target.getApplicationContext();
				Set stringSet6 = factory.getInstance(applicationContext6).prefs.getStringSet("user_blocklist", emptySet);
				result.success(CollectionsKt.toList(stringSet6 != null ? stringSet6 : emptySet));
				return;
			case "getTopBlocked":
				String json = "{}";
				// domain_counts is a JSON object mapping each domain to its count, for example
				// {"a.com":5,"b.com":9}.
				String stored = target.getSharedPreferences("rift", Context.MODE_PRIVATE).getString("domain_counts", "{}");
				if (stored != null) {
					json = stored;
				}
				ArrayList entries = new ArrayList();
				// A malformed value stops parsing, but the entries read before it are kept.
				try {
					JSONObject counts = new JSONObject(json);
					Iterator<String> keys = counts.keys();
					while (keys.hasNext()) {
						Pair[] entry = new Pair[2];
						String next = keys.next();
						entry[0] = new Pair("domain", next);
						entry[1] = new Pair("count", Integer.valueOf(counts.getInt(next)));
						entries.add(MapsKt.mapOf(entry));
					}
				}
				catch (Exception unused) {
				}
				if (entries.size() > 1) {
					// With the example counts, b.com (9) is sorted before a.com (5).
					Collections.sort(entries, new CountComparator());
				}
				// at most the first 100 entries, highest counts first
				List list;
				// With 250 entries, only the first 100 after sorting are copied. With 100 or
				// fewer, the whole sorted list is returned.
				if (100 < entries.size()) {
					ArrayList top = new ArrayList(100);
					int count = 0;
					for (Object item : entries) {
						top.add(item);
						count++;
						if (count == 100) {
							break;
						}
					}
					int size = top.size();
					// Because more than 100 entries exist, top always holds exactly 100 here and
					// is returned itself.
					list = size != 0 ? size != 1 ? top : CollectionsKt.listOf(top.get(0)) : CollectionsKt.emptyList();
				} else {
					list = CollectionsKt.toList(entries);
				}
				result.success(list);
				return;
			default:
				result.notImplemented();
				return;
		}
	}
}
