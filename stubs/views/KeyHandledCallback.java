// Stand-in for the Flutter engine's callback told whether the Dart side handled a key event.
package views;

public interface KeyHandledCallback {
	void onHandled(boolean handled);
}
