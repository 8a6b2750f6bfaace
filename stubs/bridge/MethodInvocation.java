// Stand-in for the Flutter engine's method call: the method's name and its arguments.
package bridge;

public final class MethodInvocation {
	public final String method;
	private final Object arguments;

	public MethodInvocation(String method, Object arguments) {
		this.method = method;
		this.arguments = arguments;
	}

	public Object arguments() {
		return arguments;
	}
}
