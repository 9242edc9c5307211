/*
 * Loads the list of decision makers from the server once and keeps it in memory, along with a
 * default selection. The first whenLoaded call sends the request. Callbacks given before the reply
 * arrives are queued, and the handler runs them through markLoaded when the reply or an error
 * comes in. Callbacks given after loading run at once. reset clears the started and loaded flags,
 * so the next whenLoaded asks the server again.
 */
package app.order;

import app.control.Control;
import app.core.AppLog;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import handlers.MessageHandler;
import messages.Message2;
import messages.GroupedFieldMap;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class DecisionMakerManager {
    public static final DecisionMakerManager INSTANCE = new DecisionMakerManager();
    /**
     * Returned by findDecisionMaker when nothing matches, so callers get this object instead of
     * null; its code and name are empty.
     */
    public static final DecisionMaker NONE = new DecisionMaker("", "");
    private final DecisionMakerHandler handler;
    /**
     * started makes sure only one request is sent per load cycle. loaded marks that the reply has
     * been handled, and it is also the lock that guards the callback queue.
     */
    private final AtomicBoolean started, loaded;
    /**
     * Copy-on-write lists let findDecisionMaker and the copy method iterate over a snapshot while
     * the handler clears and refills the list.
     */
    private List<DecisionMaker> decisionMakers;
    private DecisionMaker selected;
    private List<Runnable> callbacks;

    public List<DecisionMaker> getDecisionMakers() {
        return decisionMakers;
    }
    public List<DecisionMaker> getDecisionMakersCopy() {
        List<DecisionMaker> list = new ArrayList<>();
        list.addAll(decisionMakers);
        return list;
    }
    public DecisionMaker getSelected() {
        return selected;
    }
    public boolean isStarted() {
        return started.get();
    }

    /**
     * Unknown or empty text selects NONE, not null.
     */
    public void selectDecisionMaker(String text) {
        selected = findDecisionMaker(text);
    }

    /**
     * compareAndSet lets only the first caller of a cycle send the request. A null call still
     * triggers loading but registers nothing. A call made after loading runs on the caller's
     * thread; a queued one runs on the thread that calls markLoaded.
     */
    public void whenLoaded(Runnable call) {
        if (started.compareAndSet(false, true)) {
            Control.getInstance().sendRequest(DecisionMakerRequest.create(), handler);
        }

        // The check and the enqueue happen under the same lock that markLoaded uses to set the
        // flag and drain the queue, so a callback cannot be added after the drain and then never
        // run.
        synchronized (loaded) {
            if (!loaded.get()) {
                if (call != null) {
                    callbacks.add(call);
                }
                return;
            }
        }
        if (call != null) {
            call.run();
        }
    }

    /**
     * Pending callbacks are not cleared; the list is emptied and the selection is set to null
     * until a new reply arrives.
     */
    public void reset() {
        started.set(false);
        loaded.set(false);
        decisionMakers.clear();
        selected = null;
    }

    /**
     * The queue is copied and cleared under the lock, and the callbacks run after the lock is
     * released, so a slow callback does not block other whenLoaded callers.
     */
    private void markLoaded() {
        List<Runnable> pending;
        synchronized (loaded) {
            loaded.set(true);
            pending = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (Runnable callback : pending) {
            callback.run();
        }
    }

    /**
     * Matches the text against either the code or the name. The first match in list order wins, so
     * a name equal to another entry's code can shadow that entry.
     */
    public DecisionMaker findDecisionMaker(String text) {
        if (AppLog.isNotEmpty(text)) {
            for (DecisionMaker dm : decisionMakers) {
                if (AppLog.areEqual(dm.getCode(), text)
                        || AppLog.areEqual(dm.getName(), text)) {
                    return dm;
                }
            }
        }
        return NONE;
    }

    public static class DecisionMakerRequest extends Message2 {
        public static String requestType = "dm";
        public DecisionMakerRequest() {
            super(requestType);
        }
        public static DecisionMakerRequest create() {
            DecisionMakerRequest request = new DecisionMakerRequest();
            request.addIdentifier();
            return request;
        }
    }

    /**
     * Each reply replaces the whole list. The entry whose non-empty code equals
     * default_decision_maker becomes the selection; for example, a default "A" with entries A and
     * B selects A. With no matching default, getSelected returns null rather than NONE.
     */
    public class DecisionMakerHandler extends MessageHandler {
        @Override
        protected void handleMessage(MessageProxy msg) {
            decisionMakers.clear();
            selected = null;
            GroupedFieldMap fields = MessageParser.parseGroups(msg.getDecoded());
            String payload = MessageFields.DECISION_PAYLOAD.read(fields, 0);
            if (payload != null) {
                try {
                    JSONObject json = new JSONObject(payload);
                    String selectedName = json.optString("default_decision_maker");
                    final JSONArray array = json.optJSONArray("decision_makers");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            // getString throws when code or name is missing, which ends the loop
                            // and leaves only the entries read so far.
                            DecisionMaker dm = new DecisionMaker(array.getJSONObject(i));
                            decisionMakers.add(dm);
                            if (AppLog.isNotEmpty(dm.getCode()) && AppLog.areEqual(dm.getCode(), selectedName)) {
                                selected = dm;
                            }
                        }
                    }
                } catch (JSONException e) {
                    AppLog.logError(e.getMessage(), e);
                } finally {
                    // Runs in finally so that waiting callbacks still fire after a parse error.
                    markLoaded();
                }
            } else {
                markLoaded();
            }
        }
        /**
         * An error reply still counts as loaded, with an empty list, so queued callers are not
         * left waiting.
         */
        @Override
        protected void showMessage(String message) {
            decisionMakers.clear();
            selected = null;
            markLoaded();
            AppLog.logAlert("Decision Makers error response received" + ", error: " + message);
        }
    }

    /**
     * A code and name pair; both are passed through AppLog.nullToEmpty before equals and hashCode
     * dereference them.
     */
    public static class DecisionMaker {

        private String code;
        private String name;

        public String getCode() {
            return code;
        }
        public String getName() {
            return name;
        }

        public DecisionMaker(JSONObject dm) throws JSONException {
            this(dm.getString("code"), dm.getString("name"));
        }
        public DecisionMaker(String code, String name) {
            this.code = AppLog.nullToEmpty(code);
            this.name = AppLog.nullToEmpty(name);
        }

        /**
         * Checks identity with NONE only; another instance with an empty code and name is equal to
         * NONE under equals, but isNone still returns false for it.
         */
        public static boolean isNone(DecisionMaker dm) {
            return dm == null || dm == NONE;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DecisionMaker bean = (DecisionMaker) o;
            if (!code.equals(bean.code)) return false;
            return name.equals(bean.name);
        }
        @Override
        public int hashCode() {
            int result = code.hashCode();
            return result * 31 + name.hashCode();
        }
    }

    public DecisionMakerManager() {
        handler = new DecisionMakerHandler();
        started = new AtomicBoolean(false);
        loaded = new AtomicBoolean(false);
        this.decisionMakers = new CopyOnWriteArrayList<>();
        this.callbacks = new CopyOnWriteArrayList<>();
    }

}
