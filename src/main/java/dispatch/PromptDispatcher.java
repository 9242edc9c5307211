package dispatch;

import app.prompt.PromptRequest;

import java.util.LinkedList;

/**
 * The queue of the prompts (roll prompts) that the server sent and that wait to be shown, one at
 * a time; the first one is the current prompt.
 */
public class PromptDispatcher {

    private static final PromptDispatcher s_instance = new PromptDispatcher();

    private final LinkedList<PromptRequest> m_prompts = new LinkedList<PromptRequest>();

    public static PromptDispatcher getInstance() {
        return s_instance;
    }

    /**
     * Queues the prompt; it is shown when the prompts before it are done.
     */
    public synchronized void show(PromptRequest prompt) {
        if (prompt != null) {
            m_prompts.add(prompt);
        }
    }

    public synchronized PromptRequest getCurrentPrompt() {
        return m_prompts.peekFirst();
    }

    public PromptRequest getCurrentRequest() {
        return getCurrentPrompt();
    }

    public synchronized void dismissCurrentPrompt() {
        m_prompts.pollFirst();
    }

    /**
     * The current prompt is answered: drops it and tells whether another one waits.
     */
    public synchronized boolean hasMore() {
        m_prompts.pollFirst();
        return !m_prompts.isEmpty();
    }
}
