/*
 * Single-method callback through which each incoming message is delivered.
 */
package handlers;

import messages.MessageProxy;

public interface MessageListener {
    public void onMessage(MessageProxy message);
}
