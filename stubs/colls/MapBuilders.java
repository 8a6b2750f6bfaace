// Stand-in for the runtime's map builder: a map of the given pairs, in their order.
package colls;

import core.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilders {
	private MapBuilders() {
	}

	public static Map mapOf(KeyValue[] pairs) {
		Map map = new LinkedHashMap(pairs.length * 2);
		for (KeyValue pair : pairs) {
			map.put(pair.key, pair.value);
		}
		return map;
	}
}
