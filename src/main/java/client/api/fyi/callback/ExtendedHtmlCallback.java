package client.api.fyi.callback;

import client.api.fyi.model.ExtendedHtml;

/**
 * Receives the answer to a request for the extended HTML of a notification.
 */
public interface ExtendedHtmlCallback {
    void onProgress(int percent);

    void onSuccess(ExtendedHtml extendedHtml);

    void onFailure(String message);
}
