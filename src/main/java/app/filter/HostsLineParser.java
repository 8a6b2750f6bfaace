package app.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Line callback for reading list files. Each call adds at most one lowercased entry to the store
 * and always returns Unit.INSTANCE.
 */
public final class HostsLineParser implements Function1 {
	public final int mode; // 0: основной список, 1: трекеры
	public final BlocklistStore store;

	public HostsLineParser(BlocklistStore store, int mode) {
		this.mode = mode;
		this.store = store;
	}

	@Override
	public final Object invoke(Object obj) {
		String str = (String) obj;
		switch (this.mode) {
			case 0: // основной список
				String line = StringsKt.trim(str).toString();
				// Blank lines and lines starting with "#" after trimming are skipped; the tracker
				// mode applies the same rule.
				if (line.length() != 0 && !line.startsWith("#")) {
					Pattern whitespace = Pattern.compile("\\s+");
					Matcher matcher = whitespace.matcher(line);
					List parts;
					if (!matcher.find()) {
						parts = CollectionsKt.listOf(line);
					} else {
						ArrayList pieces = new ArrayList(10);
						int i = 0;
						do {
							pieces.add(line.subSequence(i, matcher.start()).toString());
							i = matcher.end();
						} while (matcher.find());
						pieces.add(line.subSequence(i, line.length()).toString());
						parts = pieces;
					}
					// hosts format "<ip> <host>": the host is the second column when present
					String host = (String) (parts.size() >= 2 ? parts.get(1) : parts.get(0));
					// Empty hosts, "localhost" and loopback-style entries are never added to the
					// blocked set.
					if (host.length() > 0 && !host.equals("localhost") && !host.startsWith("0.0.0.0")
							&& !host.startsWith("127.0.0.1")) {
						this.store.blocked.add(host.toLowerCase(Locale.ROOT));
					}
				}
				return Unit.INSTANCE;
			default: // трекеры
				// Tracker lines are taken whole with no column split, so "a b" is stored as "a b".
				String line2 = StringsKt.trim(str).toString();
				if (line2.length() != 0 && !line2.startsWith("#")) {
					this.store.trackers.add(line2.toLowerCase(Locale.ROOT));
				}
				return Unit.INSTANCE;
		}
	}
}
