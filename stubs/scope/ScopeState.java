// Stand-in for the runtime's scope check: hands on to kotlinx-coroutines.
package scope;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public final class ScopeState {
	private ScopeState() {
	}

	public static boolean isActive(CoroutineScope scope) {
		return CoroutineScopeKt.isActive(scope);
	}
}
