// Stand-in for the continuation a suspend block is handed: kotlin's Continuation.
package async;

import kotlin.coroutines.Continuation;

public interface Resumable extends Continuation<Object> {
}
