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

/**
 * Used two ways: as a method handler whose target is a MainActivity, and as a reply listener whose
 * target is another MethodCallHandler wrapping a KeyHandledCallback.
 */
public final class MethodCallHandler implements CallHandler, ReplyListener {
	public final Object target;

	public MethodCallHandler(Object obj) {
		this.target = obj;
	}

	@Override
	public void reply(Object obj) {
		MethodCallHandler outer = (MethodCallHandler) this.target;
		boolean handled = false;
		// A null reply, or JSON without a boolean "handled", reports false to the callback.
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
		String method = (String) call.method;
		MainActivity target = (MainActivity) this.target;
		int i = MainActivity.defaultRequestCode;
		Set emptySet = SetsKt.emptySet();
		SingletonHolder factory = BlocklistStore.factory;
		String input = "";
		switch (method) {
			case "startVpn":
				// prepare returns an Intent while user consent is still needed. In that case the
				// service is not started, and the caller gets "permission_requested".
				Intent prepare = VpnService.prepare(target);
				if (prepare != null) {
					target.startActivityForResult(prepare, target.vpnRequestCode);
					result.success("permission_requested");
					return;
				} else {
					AndroidCompat.startForegroundServiceCompat(target, new Intent(target, (Class<?>) RiftVpnService.class));
					result.success("started");
					return;
				}
			case "stopVpn":
				Intent intent = new Intent(target, (Class<?>) RiftVpnService.class);
				// Stopping is sent as an action to the same service instead of calling
				// stopService.
				intent.setAction("com.rift.rift.STOP_VPN");
				target.startService(intent);
				result.success(null);
				return;
			case "isRunning":
				boolean running = RiftVpnService.isRunning;
				result.success(Boolean.valueOf(RiftVpnService.isRunning));
				return;
			case "needsVpnExplanation":
				// True while VPN consent has not been granted yet.
				result.success(Boolean.valueOf(VpnService.prepare(target) != null));
				return;
			case "getStats":
				SharedPreferences sharedPreferences = target.getSharedPreferences("rift", 0);
				// Locale.US keeps the date digits ASCII for the string comparison against the
				// stored day.
				String format = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
				// daily counters only count when they were written today
				boolean sameDay = Intrinsics.areEqual(format, sharedPreferences.getString("blocked_today_date", ""));
				// On a stale day the today counters report 0, while the totals are returned as
				// stored.
				int adsToday = !sameDay ? 0 : sharedPreferences.getInt("ads_today", 0);
				Pair[] pairs = new Pair[4];
				pairs[0] = new Pair("ads_today", Integer.valueOf(adsToday));
				pairs[1] = new Pair("ads_total", Integer.valueOf(sharedPreferences.getInt("ads_total", 0)));
				pairs[2] = new Pair("trackers_today", Integer.valueOf(sameDay ? sharedPreferences.getInt("trackers_today", 0) : 0));
				pairs[3] = new Pair("trackers_total", Integer.valueOf(sharedPreferences.getInt("trackers_total", 0)));
				result.success(MapsKt.mapOf(pairs));
				return;
			case "addBlock":
				// A null argument falls back to the empty string.
				String argument = (String) call.arguments();
				if (argument != null) {
					input = argument;
				}
				Context applicationContext = target.getApplicationContext();
				applicationContext.getClass();
				BlocklistStore store = factory.getInstance(applicationContext);
				// Entries are lowercased and trimmed, matching how list files are stored.
				String lowerCase = input.toLowerCase(Locale.ROOT);
				lowerCase.getClass();
				String domain = StringsKt.trim(lowerCase).toString();
				// The in-memory set changes at once, while apply writes preferences
				// asynchronously.
				store.blocked.add(domain);
				android.content.SharedPreferences sp = store.prefs;
				java.util.Set stringSet = sp.getStringSet("user_blocklist", new java.util.LinkedHashSet());
				stringSet.getClass();
				// The set returned by getStringSet must not be modified, so a copy is edited and
				// written back.
				java.util.Set hashSet = new java.util.LinkedHashSet(stringSet);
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
				applicationContext2.getClass();
				BlocklistStore store2 = factory.getInstance(applicationContext2);
				String lowerCase2 = input.toLowerCase(Locale.ROOT);
				lowerCase2.getClass();
				String domain2 = StringsKt.trim(lowerCase2).toString();
				// This also removes domains that come from the bundled list. They stay unblocked
				// only until the store is rebuilt from the assets.
				store2.blocked.remove(domain2);
				android.content.SharedPreferences sp2 = store2.prefs;
				java.util.Set stringSet2 = sp2.getStringSet("user_blocklist", new java.util.LinkedHashSet());
				stringSet2.getClass();
				java.util.Set hashSet2 = new java.util.LinkedHashSet(stringSet2);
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
				applicationContext3.getClass();
				BlocklistStore store3 = factory.getInstance(applicationContext3);
				String lowerCase3 = input.toLowerCase(Locale.ROOT);
				lowerCase3.getClass();
				String domain3 = StringsKt.trim(lowerCase3).toString();
				// Unblocks immediately. applyUserLists repeats the removal on every later load.
				store3.blocked.remove(domain3);
				android.content.SharedPreferences sp3 = store3.prefs;
				java.util.Set stringSet3 = sp3.getStringSet("user_whitelist", new java.util.LinkedHashSet());
				stringSet3.getClass();
				java.util.Set hashSet3 = new java.util.LinkedHashSet(stringSet3);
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
				applicationContext4.getClass();
				BlocklistStore store4 = factory.getInstance(applicationContext4);
				String lowerCase4 = input.toLowerCase(Locale.ROOT);
				lowerCase4.getClass();
				String domain4 = StringsKt.trim(lowerCase4).toString();
				// Domains removed from the whitelist are not put back into blocked here.
				// applyUserLists only re-adds user blocklist entries, so bundled domains stay
				// unblocked until the store is rebuilt.
				android.content.SharedPreferences sp4 = store4.prefs;
				java.util.Set stringSet4 = sp4.getStringSet("user_whitelist", new java.util.LinkedHashSet());
				stringSet4.getClass();
				java.util.Set hashSet4 = new java.util.LinkedHashSet(stringSet4);
				hashSet4.remove(domain4);
				sp4.edit().putStringSet("user_whitelist", hashSet4).apply();
				store4.applyUserLists();
				result.success(null);
				return;
			case "getUserWhitelist":
				Context applicationContext5 = target.getApplicationContext();
				applicationContext5.getClass();
				java.util.Set stringSet5 = factory.getInstance(applicationContext5).prefs.getStringSet("user_whitelist", emptySet);
				result.success(CollectionsKt.toList(stringSet5 != null ? stringSet5 : emptySet));
				return;
			case "getUserBlocklist":
				Context applicationContext6 = target.getApplicationContext();
				applicationContext6.getClass();
				java.util.Set stringSet6 = factory.getInstance(applicationContext6).prefs.getStringSet("user_blocklist", emptySet);
				result.success(CollectionsKt.toList(stringSet6 != null ? stringSet6 : emptySet));
				return;
			case "getTopBlocked":
				String json = "{}";
				// domain_counts is a JSON object mapping each domain to its count, for example
				// {"a.com":3}.
				String string = target.getSharedPreferences("rift", 0).getString("domain_counts", "{}");
				if (string != null) {
					json = string;
				}
				ArrayList arrayList3 = new ArrayList();
				// A parse failure yields an empty list. A non-integer count stops the loop, but
				// entries read before it are kept.
				try {
					JSONObject jSONObject = new JSONObject(json);
					Iterator<String> keys = jSONObject.keys();
					keys.getClass();
					while (keys.hasNext()) {
						Pair[] entry = new Pair[2];
						String next = keys.next();
						entry[0] = new Pair("domain", next);
						entry[1] = new Pair("count", Integer.valueOf(jSONObject.getInt(next)));
						arrayList3.add(MapsKt.mapOf(entry));
					}
				}
				catch (Exception unused) {
				}
				// Sorted with the highest count first before truncation.
				if (arrayList3.size() > 1) {
					Collections.sort(arrayList3, new CountComparator());
				}
				// at most the first 100 entries, highest counts first
				List list;
				// Keeps the first 100 after sorting; for example, 250 entries become 100.
				if (100 < arrayList3.size()) {
					ArrayList arrayList4 = new ArrayList(100);
					int count = 0;
					for (Object item : arrayList3) {
						arrayList4.add(item);
						count++;
						if (count == 100) {
							break;
						}
					}
					int size = arrayList4.size();
					list = size != 0 ? size != 1 ? arrayList4 : CollectionsKt.listOf(arrayList4.get(0)) : CollectionsKt.emptyList();
				} else {
					list = CollectionsKt.toList(arrayList3);
				}
				result.success(list);
				return;
			default:
				result.notImplemented();
				return;
		}
	}
}
