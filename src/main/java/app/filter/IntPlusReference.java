package app.filter;

import kotlin.jvm.functions.Function2;

import runtime.MemberReference;

/**
 * Reference object named "plus". invoke adds the int values of two Numbers, so 2.9 counts as 2.
 */
public final class IntPlusReference extends MemberReference implements Function2 {
	public static final IntPlusReference PLUS = new IntPlusReference(int.class, "plus", "plus(I)I", 0);

	public IntPlusReference(Class cls, String str, String str2, int i) {
		super(cls, str, str2, i);
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		return Integer.valueOf(((Number) obj).intValue() + ((Number) obj2).intValue());
	}
}
