package app.filter;

import com.rift.rift.RiftVpnService;

import java.util.function.BiFunction;

/**
 * Sums two numbers as ints through IntPlusReference. Overflow wraps as in int arithmetic.
 */
public final class PlusBiFunction implements BiFunction {
	@Override
	public final Object apply(Object p0, Object p1) {
		IntPlusReference plus = IntPlusReference.PLUS;
		boolean running = RiftVpnService.isRunning;
		return (Integer) plus.invoke(p0, p1);
	}
}
