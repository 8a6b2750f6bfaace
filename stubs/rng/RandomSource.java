// Stand-in for the runtime's random source: hands on to kotlin-stdlib's default random.
package rng;

import kotlin.random.Random;

public final class RandomSource {
	public static final RandomSource DEFAULT = new RandomSource(Random.Default);

	private final Random random;

	private RandomSource(Random random) {
		this.random = random;
	}

	/** A value in 0..2^32-1, such as a TCP initial sequence number. */
	public long nextValue() {
		return random.nextLong(0L, 1L << 32);
	}
}
