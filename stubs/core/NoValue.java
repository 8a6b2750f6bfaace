// Stand-in for the runtime's "no value" result (kotlin.Unit) that line callbacks and tasks return.
package core;

public final class NoValue {
	public static final NoValue INSTANCE = new NoValue();

	private NoValue() {
	}
}
