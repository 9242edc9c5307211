package client.api.fyi.model;

import app.fyi.lib.model.Disclaimers;

/**
 * Receives the answer to a request for the disclaimer of a notification type.
 */
public interface DisclaimerCallback {
    void onProgress(int percent);

    void onSuccess(Disclaimers disclaimers);

    void onFailure(String message);
}
