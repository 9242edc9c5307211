/*
 * Callback for prompt requests.
 */
package bulletins;

import app.prompt.PromptRequest;

public interface ErrorMessageListener {
    void onPromptReceived(PromptRequest request);
}
