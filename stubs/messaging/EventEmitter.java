// Stand-in for the Flutter engine's event sink: what the Dart side listens to.
package messaging;

public interface EventEmitter {
	void send(Object event);
}
