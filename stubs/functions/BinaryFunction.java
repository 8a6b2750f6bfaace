// Stand-in for the runtime's two-argument function type: kotlin's Function2.
package functions;

import kotlin.jvm.functions.Function2;

public interface BinaryFunction extends Function2<Object, Object, Object> {
}
