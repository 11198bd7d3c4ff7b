/*
 * Receives messages that WeakHandler passes on while the target is still reachable.
 */
package ui.handler;

import android.os.Message;

public interface MessageTarget {
	public void handleMessage(Message message);
}
