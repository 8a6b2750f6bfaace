// Stand-in for the Flutter engine's method-channel handler type.
package messaging;

import bridge.MethodInvocation;
import replies.MethodResult;

public interface CallHandler {
	void onMethodCall(MethodInvocation call, MethodResult result);
}
