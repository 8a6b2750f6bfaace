// Stand-in for the Flutter engine's view that the engine draws into: a plain android.view.View.
package views;

import android.content.Context;
import android.view.View;

public class HostView extends View {
	public HostView(Context context) {
		super(context);
	}
}
