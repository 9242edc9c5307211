/*
 * Callback with one method for a successful alert action and one for a failed one.
 */
package alerts2;

public interface AlertActionListener {

    void onSuccess();

    void onFailure();

}
