/*
 * Receives status text and row-change notifications from FeedState.
 */
package app.feed;

public interface FeedListener {

   void showStatus(String s);

   void updateRows(int[] indexes, boolean fullUpdate, boolean isTitle, int selectedRow,
         boolean sizeChanged);

}
