package prompt;

import app.prompt.MessageReply;

/**
 * Gets the reply to a research request, or the reason it failed.
 */
public interface ResearchCallback {
    void onResult(MessageReply reply);

    void onFailure(String reason);
}
