/*
 * Wraps integer addition as a two-argument Kotlin function reference. The shared PLUS instance
 * adds the int values of two Numbers, so 3 and 4 give Integer 7.
 */
package app.filter;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class IntPlusReference extends FunctionReferenceImpl implements Function2 {
	public static final IntPlusReference PLUS = new IntPlusReference(int.class, "plus", "plus(I)I", 0);

	public IntPlusReference(Class owner, String name, String signature, int flags) {
		super(2, owner, name, signature, flags);
	}

	@Override
	public final Object invoke(Object first, Object second) {
		return Integer.valueOf(((Number) first).intValue() + ((Number) second).intValue());
	}
}
