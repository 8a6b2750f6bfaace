// Stand-in for the runtime's string functions: hands on to kotlin-stdlib.
package strings;

import kotlin.text.StringsKt;

public final class StringOps {
	private StringOps() {
	}

	public static CharSequence trim(String text) {
		return StringsKt.trim(text);
	}
}
