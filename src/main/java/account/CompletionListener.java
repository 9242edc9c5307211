/*
 * Single-method callback signalling that some operation has completed.
 */
package account;

public interface CompletionListener {
    void onComplete();
}
