package ui.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/** Handler that holds its target weakly, so the target can still be garbage collected. */
public class WeakHandler<T extends MessageTarget> extends Handler {

	/**
	 * A weak reference lets the target be garbage collected while messages are still queued.
	 */
	private final WeakReference<T> targetRef;
	
	public WeakHandler(T target) {
		targetRef = new WeakReference<T>(target);
	}
	@Override
	public void handleMessage(Message msg) {
		T target = targetRef.get();
		// Messages that arrive after the target has been collected are dropped silently.
		if (target != null) {
			target.handleMessage(msg);
		}
	}
	
	
}
