// Stand-in for the Flutter engine's result of a method call, answered to the Dart side.
package replies;

public interface MethodResult {
	void success(Object result);

	void notImplemented();
}
