/*
 * Callback contract reporting a request's success or its failure message.
 */
package account;

public interface RequestListener {
    void onSuccess();

    void onFailure(String errorMessage);

}
