/*
 * Receives parsed feed updates and error text from MessageHandler.
 */
package app.feed;

public interface FeedSink {

   void update(UpdateMessage umsg);

   void reportError(String msg);
}
