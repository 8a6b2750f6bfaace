// Stand-in for the scope a suspend block runs in: kotlinx's CoroutineScope.
package scope;

import kotlinx.coroutines.CoroutineScope;

public interface TaskScope extends CoroutineScope {
}
