package app.filter;

import java.util.Comparator;
import java.util.Map;

// Orders entries by their "count" value, largest first.
public final class CountComparator implements Comparator {
	/**
	 * Compares b against a to get descending order. A missing "count" throws NullPointerException.
	 */
	@Override
	public final int compare(Object a, Object b) {
		Object obj = ((Map) b).get("count");
		obj.getClass();
		int intValue = ((Integer) obj).intValue();
		Object obj2 = ((Map) a).get("count");
		obj2.getClass();
		int intValue2 = ((Integer) obj2).intValue();
		if (intValue == intValue2) {
			return 0;
		}
		return Integer.valueOf(intValue).compareTo(Integer.valueOf(intValue2));
	}
}
