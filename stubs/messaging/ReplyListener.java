// Stand-in for the Flutter engine's reply listener of a message sent to the Dart side.
package messaging;

public interface ReplyListener {
	void reply(Object reply);
}
