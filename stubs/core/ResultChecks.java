// Stand-in for the runtime's result check: hands on to kotlin-stdlib.
package core;

import kotlin.ResultKt;

public final class ResultChecks {
	private ResultChecks() {
	}

	public static void throwIfFailure(Object result) {
		ResultKt.throwOnFailure(result);
	}
}
