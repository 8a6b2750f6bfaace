// Stand-in for the runtime's one-argument function type: kotlin's Function1.
package functions;

import kotlin.jvm.functions.Function1;

public interface UnaryFunction extends Function1<Object, Object> {
}
