/*
 * Holds the in-memory domain sets used for filtering: a blocked set and a trackers set. Both are
 * filled from bundled text assets and then adjusted by user lists kept in a private shared
 * preferences file. The constructor streams each asset through HostsLineParser, with mode 0
 * filling blocked and mode 1 filling trackers, and then applies the user lists. Callers such as
 * MethodCallHandler get a shared instance from the static factory and read or change the public
 * sets directly.
 */
package app.filter;

import android.content.Context;
import android.content.SharedPreferences;

import bridge.SingletonHolder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

public final class BlocklistStore {
	public static final SingletonHolder factory = new SingletonHolder(2);
	public static volatile BlocklistStore instance;
	public final Context context;
	public final HashSet blocked;
	public final HashSet trackers;
	public final SharedPreferences prefs;

	public BlocklistStore(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("rift_blocklist", Context.MODE_PRIVATE);
		this.blocked = new HashSet(50000);
		this.trackers = new HashSet(1000);
		// Загружаем из assets
		try {
			// A missing or unreadable asset is swallowed, and the set keeps whatever lines were
			// parsed before the failure.
			InputStream blocklistStream = context.getAssets().open("flutter_assets/assets/blocklist.txt");
			InputStreamReader inputStreamReader = new InputStreamReader(blocklistStream, Charsets.UTF_8);
			TextStreamsKt.forEachLine(new BufferedReader(inputStreamReader, 8192), new HostsLineParser(this, 0));
		}
		catch (Exception e) {
		}
		// This load has its own try, so it runs even when the blocklist load failed.
		try {
			InputStream trackersStream = this.context.getAssets().open("flutter_assets/assets/trackers.txt");
			InputStreamReader inputStreamReader2 = new InputStreamReader(trackersStream, Charsets.UTF_8);
			TextStreamsKt.forEachLine(new BufferedReader(inputStreamReader2, 8192), new HostsLineParser(this, 1));
		}
		catch (Exception e) {
		}
		applyUserLists();
	}

	/**
	 * Additions run before whitelist removals, so a domain in both user sets ends up unblocked.
	 * The trackers set is never touched here.
	 */
	public final void applyUserLists() {
		Set emptySet = SetsKt.emptySet();
		Set whitelist = this.prefs.getStringSet("user_whitelist", emptySet);
		if (whitelist == null) {
			whitelist = emptySet;
		}
		Set userBlocklist = this.prefs.getStringSet("user_blocklist", emptySet);
		if (userBlocklist != null) {
			for (String str : (Iterable<String>) userBlocklist) {
				this.blocked.add(str);
			}
		}
		// the whitelist wins over both the bundled and the user blocklist
		for (String str2 : (Iterable<String>) whitelist) {
			this.blocked.remove(str2);
		}
	}
}
