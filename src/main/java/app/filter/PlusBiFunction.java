/*
 * Adapts IntPlusReference.PLUS to Java's BiFunction interface and returns the boxed sum of two
 * Numbers.
 */
package app.filter;

import java.util.function.BiFunction;

public final class PlusBiFunction implements BiFunction {
	@Override
	public final Object apply(Object p0, Object p1) {
		return IntPlusReference.PLUS.invoke(p0, p1);
	}
}
