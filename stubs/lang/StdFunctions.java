// Stand-in for the runtime's standard functions: hands on to kotlin-stdlib.
package lang;

import functions.UnaryFunction;

import java.io.BufferedReader;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;

public final class StdFunctions {
	private StdFunctions() {
	}

	/** Calls action with each line, then closes the reader. */
	public static void forEachLine(BufferedReader reader, UnaryFunction action) {
		// The action's result is not used, as with kotlin's Unit-returning line actions.
		TextStreamsKt.forEachLine(reader, (Function1) action);
	}

	public static List singletonList(Object element) {
		return CollectionsKt.listOf(element);
	}
}
