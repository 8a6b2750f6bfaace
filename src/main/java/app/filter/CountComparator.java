/*
 * Sorts the domain maps built by getTopBlocked by descending count. Each map must hold an Integer
 * under "count", or the cast or unboxing throws.
 */
package app.filter;

import java.util.Comparator;
import java.util.Map;

// Orders entries by their "count" value, largest first.
public final class CountComparator implements Comparator {
	@Override
	public final int compare(Object a, Object b) {
		int countB = ((Integer) ((Map) b).get("count")).intValue();
		int countA = ((Integer) ((Map) a).get("count")).intValue();
		if (countB == countA) {
			return 0;
		}
		return Integer.valueOf(countB).compareTo(Integer.valueOf(countA));
	}
}
