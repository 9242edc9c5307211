/*
 * Connects the embedded watchlist.html web app to native watchlist and scanner storage in
 * WatchlistToCcpStorageMgr. Messages from the web app pass through buildMessage, which handles
 * button and prompt messages natively and returns only the payloads it does not consume. Outgoing
 * user actions pass through getUserActionParam, which dispatches on the action name to add, close,
 * run or create operations. Asynchronous results go back to the web app as actionResponse messages
 * keyed by requestID, and signOff reloads the quote pages. The shared dialogTask progress state is
 * started before slow work and cleared in the callbacks, and source decides what happens after a
 * scanner runs.
 */
package atws.activity.ccpcloud;

import alerts.ScannerDescription;
import alerts.ScannerProfile;
import alerts.SettingsStore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import app.control.Control;
import app.core.AppLog;

import atws.activity.menu.ActivityNavMenuHandler;
import atws.activity.quotes.QuotesFromScannerActivity;
import atws.activity.quotes.QuotesSubscription;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.scanner.ScannerManager;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.scanner.WatchlistToCcpStorageMgr;
import atws.shared.util.EntryValidator;
import atws.shared.util.RequestCodes;
import atws.shared.util.ResultCallback;
import atws.shared.util.UiUtils;

import com.connection.util.BaseUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.request.DownloadPayload;
import web.request.HandshakePayload;
import web.request.NameValuePair;
import web.request.TabRequest;

/**
 * Binds to WatchlistLibraryWebAppActivity, so getActivity() returns that type and header, tab and
 * dialog calls need no cast.
 */
public class WatchlistLibraryWebAppSubscription extends WebDrivenSubscription<WatchlistLibraryWebAppActivity> {

    /**
     * Builds the "new watchlist" entry dialog with id 103, the same id that the new_watchlist
     * action shows. The validator accepts any name that is not blank after trimming, which closes
     * the dialog, and then creates the watchlist asynchronously. A blank or null name shows an
     * error toast and returns false, so the dialog stays open.
     */
    Dialog updateActivityKey(Activity activity) {
        final EntryValidator entryValidator = new EntryValidator() {
            @Override
            public boolean validate(String newName) {
                // nullToEmpty runs before trim, so a null name counts as blank instead of
                // throwing.
                if (BaseUtils.isNotBlank(AppLog.nullToEmpty(newName).trim())) {
                    WatchlistToCcpStorageMgr.createWatchlist(newName, new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            showWatchlistAddedToast(newName);
                            signOff();
                        }

                        @Override
                        public void onFailure(String errorStr) {
                        }
                    });
                    // True is returned as soon as creation starts, before createWatchlist reports
                    // back, so validation only checks that the name is non-blank.
                    return true;
                } else {
                    showToast(AppResources.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY), false);
                    return false;
                }
            }
        };

        EntryValidator.EntryDialogResult r = ActivityHelper.buildRenameDialog(
                R.layout.page_add_dialog,
                activity,
                103,
                AppResources.getString(R.string.NEW_WATCHLIST),
                null,
                null,
                entryValidator
        );

        // setFilters replaces any input filters the layout set, so WatchlistNameFilter becomes the
        // only filter on the name field.
        r.getEditText().setFilters(new InputFilter[]{new WatchlistNameFilter(getActivity())});

        return r.getDialog();
    }

    /**
     * Converts a JSON array of header items into entries, reading TXT as the display text, COD as
     * the code and SEL as the selection flag (false if missing). Elements that are not objects are
     * skipped, so [{"TXT":"A","COD":"a"}, 5] yields one entry. A missing TXT or COD becomes an
     * empty string through optString.
     */
    private ArrayList<WatchlistEntry> parseTabs(JSONArray arr) {
        ArrayList<WatchlistEntry> list = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            JSONObject elm = arr.optJSONObject(i);

            if (elm == null) {
                continue;
            }

            String text = elm.optString("TXT");
            String name = elm.optString("COD");
            boolean isSelected = elm.optBoolean("SEL", false);

            list.add(new WatchlistEntry(text, name, isSelected));
        }

        return list;
    }

    /**
     * Progress state shared by the add, run and new-scanner flows. It is started before the async
     * work and cleared in every callback path. The runnable given to it finishes the attached
     * activity, if there is one, when ProgressDialogState invokes it.
     */
    protected final ActivityStateBinder.ProgressDialogState dialogTask =
            new ActivityStateBinder.ProgressDialogState(true, new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });

    /**
     * COD of the single left-side action from the last native_header message. While it is
     * non-null, a back press is forwarded to the web app instead of being handled by the base
     * class.
     */
    private String headerActionCode;
    /**
     * Created on first use in runScannerFromConfiguration and reused by later runs.
     */
    private ResultCallback<ScannerDescription> scannerCallback;

    /**
     * Where the screen was opened from; runScanner and createOpenScannerTask branch on it. It
     * defaults to FROM_MONITOR.
     */
    EntryPoint source = EntryPoint.FROM_MONITOR;
    /**
     * Passed into the handshake built by getStorageProvider. If setServiceHandler was not called
     * first, null is passed.
     */
    protected WatchlistToCcpStorageMgr.WatchlistSource serviceHandler;
    /**
     * Last root_menu flag from native_header, or true when the key is missing.
     */
    protected boolean rootMenu = true;
    /**
     * A native_header message that arrived while no activity was attached. takePendingMessage
     * hands it out once.
     */
    private JSONObject pendingMessage;
    private ActivityStateBinder<WatchlistLibraryWebAppActivity>.ActionState openScannerTask;
    private ActivityStateBinder<WatchlistLibraryWebAppActivity>.ActionState errorTask;

    public WatchlistLibraryWebAppSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void setServiceHandler(WatchlistToCcpStorageMgr.WatchlistSource serviceHandler) {
        this.serviceHandler = serviceHandler;
    }

    public void clearProgressDialog() {
        clearState(dialogTask);
    }

    protected void setSource(EntryPoint source) {
        this.source = source;
    }

    /**
     * Labels identify each entry point as a string; fromLabel maps a label back to its constant.
     */
    public enum EntryPoint {
        FROM_MONITOR("FromMonitor"),
        FROM_CONFIGURATION("FromConfiguration"),
        FROM_MANAGE_TABS("FromManageTabs");

        private final String label;

        EntryPoint(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Compares labels with AppLog.isSameText and returns null when no constant matches, so
         * callers must handle null.
         */
        public static EntryPoint fromLabel(String label) {
            for (EntryPoint ep : values()) {
                if (AppLog.isSameText(ep.label, label)) {
                    return ep;
                }
            }
            return null;
        }
    }

    /**
     * Each mode supplies a prefix; DUAL has an empty one. getStorageProvider always uses DUAL.
     */
    public enum ListMode {
        DUAL {
            @Override
            public String getPrefix() {
                return "";
            }
        },
        SCANNERS {
            @Override
            public String getPrefix() {
                return "SCANNER";
            }
        },
        WATCHLISTS {
            @Override
            public String getPrefix() {
                return "WATCHLIST";
            }
        };

        public abstract String getPrefix();
    }

    /**
     * Receives the result of runScannerFromConfiguration. Both branches clear the progress state
     * before starting their follow-up task, so the spinner is gone before the quotes screen or the
     * error toast appears.
     */
    class InstrumentsLoadCallback implements ResultCallback<ScannerDescription> {

        @Override
        public void onSuccess(ScannerDescription scanner) {
            // Kept in a field so the started task is still referenced after this callback returns.
            openScannerTask = createOpenScannerTask(scanner);
            clearState(dialogTask);
            openScannerTask.start();
        }

        @Override
        public void onFailure(final String error) {
            // The error task shows the message and then releases itself, so it runs once.
            errorTask = new ActivityStateBinder<WatchlistLibraryWebAppActivity>.ActionState() {
                @Override
                protected void onAction() {
                    showToast(error, false);
                    releaseCurrent();
                }
            };

            clearState(dialogTask);

            errorTask.start();
        }
    }

    @Override
    protected String getWebAppName() {
        // Page name of the web app this subscription loads.
        return "watchlist.html";
    }

    protected boolean isRootMenu() {
        return rootMenu;
    }

    /**
     * Returns the stored header message and clears it, so a second call returns null until another
     * header arrives while no activity is attached.
     */
    protected JSONObject takePendingMessage() {
        JSONObject jo = pendingMessage;
        pendingMessage = null;
        return jo;
    }

    @Override
    protected HandshakePayload getStorageProvider() {
        // The handshake carries the service handler and the DUAL list mode, so both watchlists and
        // scanners are offered.
        return new ScannerWatchlistRequest(serviceHandler, ListMode.DUAL);
    }

    @Override
    protected DownloadPayload getRequestBuilder() {
        // Download request with id "1" and a single name/value pair, the subscription data.
        ArrayList<NameValuePair> list = new ArrayList<>();
        list.add(getSubscriptionData());
        return new DownloadPayload("1", list, null);
    }

    /**
     * Reads type T and payload P. A missing P or T throws JSONException, which is logged, and the
     * method returns null. HS and IN are consumed, BT and PR are partly handled natively, and
     * other types are logged and dropped. The payload string is returned only when no branch
     * nulled it.
     */
    @Override
    protected String buildMessage(final JSONObject obj) {
        try {
            JSONObject p = obj.getJSONObject("P");
            String messageType = obj.getString("T");

            if (AppLog.isEnabled()) {
                AppLog.info(String.format("WatchlistLibraryWebAppSubscription.preProcessReceivedData: type=%s (data=%s)", messageType, obj));
            }

            // Handshake and IN messages need no payload forwarded, so both are consumed.
            if (AppLog.isSameText(messageType, "HS") || AppLog.equalsIgnoreEmpty(messageType, "IN")) {
                p = null;
            } else if (AppLog.equalsIgnoreEmpty(messageType, "BT")) {
                String action = p.getString("action");
                JSONObject data = p.getJSONObject("data");

                if (AppLog.isSameText(action, "add_watchlist")) {
                    JSONObject watchlist = data.getJSONObject("watchlist");
                    final String watchlistId = watchlist.optString("id");
                    final String watchlistName = watchlist.optString("name");
                    boolean watchlistReadOnly = watchlist.getBoolean("read_only");
                    final String messageText = data.optString("confirm_text");
                    final String requestId = data.optString("requestID");

                    // With no confirm text, the watchlist is added directly, subject to the page
                    // limit. With confirm text, the values go to dialog 142 in a Bundle, under the
                    // same key names as the JSON.
                    if (AppLog.isEmptyText(messageText)) {
                        if (WatchlistToCcpStorageMgr.isBelowWatchlistLimit()) {
                            addWatchlist(watchlistId, watchlistName, watchlistReadOnly, requestId);
                        } else {
                            showMaxPagesExceeded();
                        }
                    } else {
                        final WatchlistLibraryWebAppActivity activity = getActivity();
                        if (activity != null) {
                            final Bundle b = new Bundle();
                            b.putString("confirm_text", messageText);
                            b.putString("id", watchlistId);
                            b.putString("name", watchlistName);
                            b.putBoolean("read_only", watchlistReadOnly);
                            b.putString("requestID", requestId);

                            // Clearing the progress state and showing the dialog run in one
                            // UI-thread runnable, so the dialog always appears after the progress
                            // state is cleared.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    clearState(dialogTask);
                                    activity.showDialog(142, b);
                                }
                            });
                        }
                    }
                    // add_watchlist is consumed whether it was added, refused by the limit or
                    // deferred to the dialog.
                    p = null;
                } else if (AppLog.isSameText(action, "add_scanner")) {
                    JSONObject scanner = data.getJSONObject("scanner");
                    String requestId = data.optString("requestID");
                    String disabledText = scanner.optString("disabled_text");
                    // A non-empty disabled_text means the scanner cannot be added. It is treated
                    // as an add error: the text is shown as a toast and FAIL is sent for the
                    // request id.
                    if (AppLog.isNotEmptyText(disabledText)) {
                        onScannerAddError(requestId, disabledText);
                    } else {
                        final String scannerId = scanner.optString("id");
                        final String scannerName = scanner.optString("name");
                        boolean watchlistReadOnly = scanner.optBoolean("read_only");
                        addScanner(scannerId, scannerName, watchlistReadOnly, requestId);
                    }
                    p = null;
                } else if (AppLog.isSameText(action, "context")) {
                    JSONObject watchlist = data.optJSONObject("updated_watchlist");
                    if (watchlist == null) {
                        watchlist = data.optJSONObject("updated_scanner");
                    }
                    if (watchlist != null) {
                        String watchlistId = watchlist.optString("id");
                        String watchlistName = watchlist.optString("name");
                        if (BaseUtils.isNotBlank(watchlistId) && BaseUtils.isNotBlank(watchlistName)) {
                            if (WatchlistToCcpStorageMgr.renameWatchlist(watchlistId, watchlistName) != null) {
                                signOff();
                            }
                        }
                    }
                }
            } else if (messageType.equals("PR")) {
                String action = p.getString("action");
                JSONObject data = p.getJSONObject("data");

                if (AppLog.isSameText(action, "prompt")) {
                    showAlert(data);
                    p = null;
                }
            } else {
                // Unknown message types are logged and dropped.
                AppLog.warn(String.format("WatchlistLibraryWebAppSubscription.preProcessReceivedData: unexpected message type=\"%s\", %s", messageType, obj));
                p = null;
            }

            // Example: for {"T":"BT","P":{"action":"context","data":{}}}, no branch nulls p, so
            // the P object is returned as a string. For T "HS", null is returned.
            return p != null ? p.toString() : null;
        } catch (JSONException e) {
            AppLog.logWithFlag(e.getMessage(), true);
        }

        return null;
    }

    /**
     * Starts the progress state and adds the library watchlist. Both callbacks clear the progress
     * state. Success shows a toast, reloads quotes and sends SUCCESS. Failure sends FAIL. Either
     * response is sent only when requestId is non-empty.
     */
    void addWatchlist(final String id, final String name, final boolean isReadOnly, final String requestId) {
        dialogTask.start();
        WatchlistToCcpStorageMgr.addWatchlistToCcp(id, name, isReadOnly, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                clearState(dialogTask);

                showWatchlistAddedToast(name);
                signOff();

                if (AppLog.isNotEmptyText(requestId)) {
                    sendActionSuccess(requestId);
                }
            }

            @Override
            public void onFailure(String error) {
                clearState(dialogTask);
                if (AppLog.isNotEmptyText(requestId)) {
                    sendActionFailure(requestId);
                }
            }
        });
    }

    @Override
    protected void onSubscribed() {
        // Progress and open dialogs are dismissed before the base class handles the subscription,
        // so stale spinners from earlier requests do not stay visible.
        clearProgressDialog();

        Activity activity = getActivity();

        if (activity instanceof WatchlistLibraryWebAppActivity) {
            ((WatchlistLibraryWebAppActivity) activity).closeDialogsIfNeeded();
        }

        super.onSubscribed();
    }

    /**
     * Deletes the watchlist. On success the result is cast to the watchlist name and used for the
     * toast after SUCCESS is sent and quotes reload. On failure nothing is sent to the web app.
     */
    void closeWatchlist(final String id, final String requestId) {
        WatchlistToCcpStorageMgr.deleteWatchlist(id, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                onClosed((String) result);
            }

            @Override
            public void onFailure(String error) {

            }

            private void onClosed(String name) {
                sendActionSuccess(requestId);
                signOff();
                showWatchlistRemovedToast(name);
            }
        });
    }

    /**
     * Callback for scanner creation. Both outcomes call onSubscribed, which clears the progress
     * state and closes dialogs. Success then reloads quotes and shows the name, and failure logs
     * the error and shows its text.
     */
    protected ResultCallback createScannerCallback(final String scannerName) {
        return new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                onSubscribed();
                signOff();
                showScannerAddedToast(scannerName);
            }

            @Override
            public void onFailure(String errorMessage) {
                onSubscribed();
                AppLog.warn("WatchlistLibraryWebAppActivity: Create new scanner failed. Error occurred: " + errorMessage);
                showToast(errorMessage, false);
            }
        };
    }

    /**
     * Dispatches outgoing web-app actions. Branches that return null were handled natively.
     * manage_tabs, unmatched actions, and add_scanner or add_watchlist paths that do not return,
     * fall through to the base implementation.
     */
    @Override
    protected String getUserActionParam(final JSONObject obj, String action) throws JSONException {
        // These four actions only need the object wrapped and forwarded, with no native check.
        if (AppLog.equalsIgnoreEmpty(action, "rename_watchlist")
                || AppLog.equalsIgnoreEmpty(action, "get_scanner")
                || AppLog.equalsIgnoreEmpty(action, "delete")
                || AppLog.equalsIgnoreEmpty(action, "rename_scanner")) {
            return wrapGetWatchlist(obj);
        } else if (AppLog.equalsIgnoreEmpty(action, "save_scanner") || AppLog.equalsIgnoreEmpty(action, "save_watchlist")) {
            if (WatchlistToCcpStorageMgr.isBelowWatchlistLimit()) {
                return wrapGetWatchlist(obj);
            } else {
                showToast(AppResources.getFormattedString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, Integer.toString(QuotesPageTracker.MAX_PAGES)), false);
                return null;
            }
        } else if (AppLog.equalsIgnoreEmpty(action, "add_scanner")) {
            // Over the limit, the web app is told FAIL when a requestID exists. Under the limit,
            // the progress state starts before forwarding, and the result path is expected to
            // clear it.
            final JSONObject data = obj.optJSONObject("data");
            if (data == null) {
                AppLog.warn("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add scanner): unexpected data format:" + obj);
            } else {
                if (WatchlistToCcpStorageMgr.isBelowWatchlistLimit()) {
                    dialogTask.start();
                    return wrapGetWatchlist(obj).toString();
                } else {
                    showMaxPagesExceeded();
                    String requestId = data.optString("requestID");
                    if (BaseUtils.isNotBlank(requestId)) {
                        sendActionFailure(requestId);
                    } else {
                        AppLog.warn("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add scanner): failed to send fail-callback since no requestID " + obj);
                    }
                }
            }
        } else if (AppLog.equalsIgnoreEmpty(action, "add_watchlist")) {
            // The forwarded object is rebuilt with only action and data, so any other keys in obj
            // are dropped.
            JSONObject data = obj.optJSONObject("data");
            if (data == null) {
                AppLog.warn("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add watchlist): unexpected data format:" + obj);
            } else {
                if (WatchlistToCcpStorageMgr.isBelowWatchlistLimit()) {
                    dialogTask.start();
                    JSONObject jo = new JSONObject();
                    jo.put("action", "add_watchlist");
                    jo.put("data", data);
                    return wrapGetWatchlist(jo);
                } else {
                    showMaxPagesExceeded();
                    String requestId = data.optString("requestID");
                    if (BaseUtils.isNotBlank(requestId)) {
                        sendActionFailure(requestId);
                    } else {
                        AppLog.warn("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add scanner): failed to send fail-callback since no requestID " + obj);
                    }
                }
            }
            return null;
        } else if (AppLog.equalsIgnoreEmpty(action, "new_watchlist")) {
            // The limit check and dialog display run later on the app thread, so the limit is read
            // at that time, not when the action arrived.
            UiUtils.runOnAppThread(new Runnable() {
                @Override
                public void run() {
                    if (WatchlistToCcpStorageMgr.isBelowWatchlistLimit()) {
                        if (getActivity() != null) {
                            getActivity().showDialog(103);
                        } else {
                            AppLog.warn(String.format("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: failed to process %s, no activity.", action));
                        }
                    } else {
                        showMaxPagesExceeded();
                    }
                }
            });
            return null;
        } else if (AppLog.equalsIgnoreEmpty(action, "close_watchlist")) {
            JSONObject data = obj.optJSONObject("data");
            if (data == null) {
                AppLog.warn("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: close watchlist unexpected data format:" + obj);
            } else {
                closeWatchlist(data.optString("id"), data.optString("requestID"));
            }
            return null;
        } else if (AppLog.equalsIgnoreEmpty(action, "manage_tabs")) {
            // Opens the tab editor and then continues to the base implementation.
            QuoteTabEditActivity.openTabEditPage(getActivity());
        } else if (AppLog.equalsIgnoreEmpty(action, "new_scanner")) {
            // Opening the scanner editor is fully native, so nothing is forwarded.
            newScanner();
            return null;
        } else if (AppLog.equalsIgnoreEmpty(action, "close_scanner")) {
            final JSONObject data = obj.optJSONObject("data");
            if (data == null) {
                AppLog.warn("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: close scanner unexpected data format:" + obj);
            } else {
                closeScanner(data.optString("id"), data.optString("requestID"));
            }
            return null;
        } else if (AppLog.equalsIgnoreEmpty(action, "run_scanner")) {
            JSONObject data = obj.optJSONObject("data");
            // Passes the id, name, read-only flag and request id from data to runScanner.
            runScanner(data.optString("id"), data.optString("name"), data.optBoolean("read_only"), data.optString("requestID"));
            return null;
        } else if (AppLog.equalsIgnoreEmpty(action, "native_header")) {
            // The header has three parts: center (title or tabs), right (actions) and left (back
            // action). With an activity attached, the header is rebuilt at once. Otherwise the
            // whole message waits in pendingMessage. headerActionCode is updated in both cases.
            JSONObject header = obj.optJSONObject("data");
            final WatchlistLibraryWebAppActivity watchlistLibraryActivity = getActivity();

            if (header != null) {
                final JSONArray tabs = header.optJSONArray("center");
                final JSONArray headerActions = header.optJSONArray("right");
                final JSONArray backAction = header.optJSONArray("left");
                rootMenu = header.optBoolean("root_menu", true);

                if (watchlistLibraryActivity != null) {
                    pendingMessage = null;
                    watchlistLibraryActivity.onWebAppRootChange(rootMenu);
                    watchlistLibraryActivity.resetHeaderTitle();
                    watchlistLibraryActivity.removeTabs();

                    if (tabs != null) {
                        // Example: center [{"TXT":"Lists"}] only sets the title "Lists". Two or
                        // more items, or an empty array, go through addTabs. The tabs are already
                        // removed above, so an empty array leaves no tabs.
                        if (tabs.length() == 1) {
                            JSONObject jo = tabs.optJSONObject(0);
                            watchlistLibraryActivity.setHeaderTitle(jo != null ? jo.optString("TXT") : null);
                        } else {
                            watchlistLibraryActivity.addTabs(parseTabs(tabs));
                        }
                    }

                    // Header actions are removed before being re-added, so a header without a
                    // right array clears them.
                    watchlistLibraryActivity.removeHeaderActions();
                    if (headerActions != null) {
                        watchlistLibraryActivity.addHeaderActions(parseTabs(headerActions));
                    }
                } else {
                    pendingMessage = obj;
                }

                // Only a left array with exactly one element sets the back action. For example,
                // [{"COD":"back"}] gives "back", and an empty or two-item array gives null.
                if (backAction != null && backAction.length() == 1) {
                    JSONObject jo = backAction.optJSONObject(0);
                    headerActionCode = jo != null ? jo.optString("COD") : null;
                } else {
                    headerActionCode = null;
                }
            }
            return null;
        } else {
            AppLog.warn(String.format("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: action=%s, data=%s", action, obj));
        }

        return super.getUserActionParam(obj, action);
    }

    /**
     * Runs only when requestAccountSummary() returns true. Otherwise nothing happens and no
     * response is sent for requestId. Success reloads quotes before reporting, and failure goes
     * through onScannerAddError.
     */
    void addScanner(final String id, final String scannerName, final boolean isReadOnly, final String requestId) {
        if (Control.getInstance().stopAuth().requestAccountSummary()) {
            AppLog.info("WatchlistLibraryWebAppSubscription.addScanner [id = " + id + ", scannerName = " + scannerName + ", readOnly = " + isReadOnly + ", reqId = " + requestId + "]");
            WatchlistToCcpStorageMgr.addScannerFromLibrary(id, scannerName, isReadOnly, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    signOff();
                    onScannerAdded(scannerName, requestId);
                }

                @Override
                public void onFailure(String error) {
                    onScannerAddError(requestId, error);
                }
            });
        }
    }

    /**
     * Gated like addScanner. FROM_CONFIGURATION runs the scanner directly. Other sources first add
     * it to the library, and on success FROM_MONITOR reloads quotes and finishes the activity,
     * while FROM_MANAGE_TABS reloads and navigates to the home activity. Success sends no
     * actionResponse; failure toasts the error and sends FAIL.
     */
    void runScanner(
            final String id,
            final String name,
            final boolean isReadOnly,
            final String requestId
    ) {
        if (Control.getInstance().stopAuth().requestAccountSummary()) {
            if (source == EntryPoint.FROM_CONFIGURATION) {
                runScannerFromConfiguration(id, isReadOnly, requestId);
            } else {
                WatchlistToCcpStorageMgr.addScannerFromLibrary(id, name, isReadOnly, new ResultCallback<ScannerDescription>() {
                    @Override
                    public void onSuccess(ScannerDescription result) {
                        if (source == EntryPoint.FROM_MONITOR) {
                            signOff();

                            UiUtils.runOnAppThread(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            });
                        } else if (source == EntryPoint.FROM_MANAGE_TABS) {
                            signOff();
                            UiUtils.runOnAppThread(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        Intent i = new Intent(activity,
                                                Providers.getNavigation().getHomeActivityClass());
                                        ActivityNavMenuHandler
                                                .startNavigation(activity, i);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        onScannerAddError(requestId, error);
                    }
                });

            }
        }
    }

    /**
     * Starts the progress state on the app thread, then sends FAIL for requestId right away,
     * before the scanner runs. InstrumentsLoadCallback handles the outcome and clears the progress
     * state.
     */
    protected void runScannerFromConfiguration(final String id, final boolean isReadOnly, final String requestId) {
        UiUtils.runOnAppThread(new Runnable() {
            @Override
            public void run() {
                dialogTask.start();
            }
        });

        if (scannerCallback == null) {
            scannerCallback = new InstrumentsLoadCallback();
        }

        sendActionFailure(requestId);

        WatchlistToCcpStorageMgr.runScanner(id, isReadOnly, scannerCallback);
    }

    /**
     * Gated by requestAccountSummary(). Success reloads quotes and shows the removed name, and
     * failure shows a generic close-error message. requestID is only logged; no actionResponse is
     * sent.
     */
    void closeScanner(final String id, final String requestID) {
        if (Control.getInstance().stopAuth().requestAccountSummary()) {
            AppLog.info("WatchlistLibraryWebAppSubscription.closeScanner [id = " + id + ", reqId = " + requestID + "]");
            WatchlistToCcpStorageMgr.deleteScanner(id, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    onClosed((String) result);
                }

                @Override
                public void onFailure(String error) {
                    onScannerCloseError(error);
                }

                private void onClosed(String name) {
                    signOff();
                    showScannerRemovedToast(name);
                }
            });
        }
    }

    /**
     * Clears the progress state started by the forwarded add_scanner, shows the toast and reports
     * SUCCESS when a request id is present.
     */
    protected void onScannerAdded(final String name, final String requestId) {
        clearState(dialogTask);
        showScannerAddedToast(name);
        if (AppLog.isNotEmptyText(requestId)) {
            sendActionSuccess(requestId);
        }
    }

    /**
     * Mirrors onScannerAdded for failures: it logs, clears progress, shows the error text and
     * sends FAIL when a request id is present.
     */
    protected void onScannerAddError(final String requestId, String error) {
        AppLog.warn("Add scanner error: " + error);
        clearState(dialogTask);
        showToast(error, false);
        if (AppLog.isNotEmptyText(requestId)) {
            sendActionFailure(requestId);
        }
    }

    protected void onScannerCloseError(String error) {
        AppLog.warn("Close scanner error: " + error);
        showToast(AppResources.getString(R.string.SCANNER_CLOSE_ERROR), false);
    }

    /**
     * Checks authorization and the page limit, shows progress while scanner settings load, then
     * opens the new-scanner screen for a NEW_SCANNER_REQUEST result. A load failure clears
     * progress and shows the error.
     */
    private void newScanner() {
        if (Control.getInstance().stopAuth().requestAccountSummary()) {
            if (WatchlistToCcpStorageMgr.isBelowWatchlistLimit()) {
                AppLog.info("WatchlistLibraryWebAppSubscription.newScanner");
                dialogTask.start();
                ScannerManager.getInstance().requestLoad(new SettingsStore.Callback() {
                    @Override
                    public void onFailed(String error) {
                        AppLog.warn("Failed to get scanner instruments. Error occured: " + error);
                        clearState(dialogTask);
                        showToast(error, false);
                    }

                    @Override
                    public void onDone() {
                        clearState(dialogTask);
                        Intent i = new Intent(getActivity(), Providers.getNavigation().getNewScannerActivityClass());
                        getActivity().startActivityForResult(i, RequestCodes.NEW_SCANNER_REQUEST);
                    }
                });
            } else {
                showMaxPagesExceeded();
            }
        }
    }

    // Reloads the quote pages on the UI thread, if the quotes subscription exists.
    private void signOff() {
        final QuotesSubscription quotesSubscription = SubscriptionManager.getQuotes();
        if (quotesSubscription != null) {
            UiUtils.runOnAppThread(new Runnable() {
                @Override
                public void run() {
                    quotesSubscription.reloadPages(false);
                }
            });
        }
    }

    /**
     * Tells the user the page limit was reached, with QuotesPageTracker.MAX_PAGES filled into the
     * message.
     */
    private void showMaxPagesExceeded() {
        showToast(AppResources.getFormattedString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, QuotesPageTracker.MAX_PAGES), false);
    }

    /**
     * Replies to a web-app request with an actionResponse message; the web app matches it by
     * reqId.
     */
    private void sendActionSuccess(String reqId) {
        directSendMessage(buildActionMessage(reqId, "actionResponse", "SUCCESS"));
    }

    void sendActionFailure(String reqId) {
        directSendMessage(buildActionMessage(reqId, "actionResponse", "FAIL"));
    }

    /**
     * This and the next three helpers skip empty names and show a success-styled message built
     * from a format string.
     */
    private void showWatchlistAddedToast(String name) {
        if (AppLog.isNotEmptyText(name)) {
            showToast(String.format(AppResources.getString(R.string.WATCHLIST_HAS_BEEN_ADDED_TO_YOUR_TABS), name), true);
        }
    }

    private void showWatchlistRemovedToast(String name) {
        if (AppLog.isNotEmptyText(name)) {
            showToast(String.format(AppResources.getString(R.string.WATCHLIST_HAS_BEEN_REMOVED_FROM_YOUR_TABS), name), true);
        }
    }

    void showScannerAddedToast(String name) {
        if (AppLog.isNotEmptyText(name)) {
            showToast(String.format(AppResources.getString(R.string.SCANNER_HAS_BEEN_ADDED_TO_YOUR_TABS), name), true);
        }
    }

    void showScannerRemovedToast(String name) {
        if (AppLog.isNotEmptyText(name)) {
            showToast(String.format(AppResources.getString(R.string.SCANNER_HAS_BEEN_REMOVED_FROM_YOUR_TABS), name), true);
        }
    }

    /**
     * Always posts to the app thread, so callbacks on any thread may call it. It uses a snackbar
     * in the activity's coordinator view when there is one, falls back to a long Toast on the
     * service provider context, and shows nothing if neither exists.
     */
    public void showToast(final String text, final boolean success) {
        UiUtils.runOnAppThread(new Runnable() {
            @Override
            public void run() {
                WatchlistLibraryWebAppActivity activity = getActivity();
                View coordinatorLayout = null;
                if (activity != null) {
                    coordinatorLayout = activity.findViewById(R.id.coordinator);
                }
                if (coordinatorLayout != null) {
                    UiUtils.showCheckSnackbar(activity, coordinatorLayout, text, success);
                } else if (Providers.getServiceProvider().getContext() != null) {
                    Toast.makeText(Providers.getServiceProvider().getContext(), text, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Deferred scanner creation bound to the activity state. Only a non-null profile is sent, as
     * its JSON form, to addScannerToCcp and then released.
     */
    class ScannerCreateTask extends ActivityStateBinder<WatchlistLibraryWebAppActivity>.ActionState {
        private final ScannerProfile request;

        ScannerCreateTask(ScannerProfile request) {
            this.request = request;
        }

        @Override
        protected void onAction() {
            if (request != null) {
                final String name = request.getName();
                WatchlistToCcpStorageMgr.addScannerToCcp(name, false, null, request.toJson().toString(), createScannerCallback(name));
                releaseCurrent();
            }
        }
    }

    protected void startCreateScannerTask(ScannerProfile profile) {
        new ScannerCreateTask(profile).start();
    }

    /**
     * Only FROM_CONFIGURATION opens the scanner quotes screen. The window is made untouchable
     * before the start so this screen takes no touches while the next one opens. A null intent
     * shows an empty-result message, and the task releases itself in every case.
     */
    protected ActivityStateBinder<WatchlistLibraryWebAppActivity>.ActionState createOpenScannerTask(final ScannerDescription scanner) {
        return new ActivityStateBinder<WatchlistLibraryWebAppActivity>.ActionState() {
            @Override
            protected void onAction() {
                if (source == EntryPoint.FROM_CONFIGURATION) {
                    Intent quotesToShow = QuotesFromScannerActivity.createStartIntent(getActivity(), scanner, true);
                    if (quotesToShow != null) {
                        getActivity().getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        );
                        getActivity().startActivityForResult(quotesToShow, RequestCodes.SCANNER_QUOTES_REQUEST);
                    } else {
                        showToast(AppResources.getString(R.string.SCANNER_RESULT_IS_EMPTY), false);
                    }
                }
                releaseCurrent();
            }
        };
    }

    /**
     * Sends {"action":"native_header_action","data":{"COD":actionCode}}. If a put fails, the error
     * is logged and the partly built object is still sent.
     */
    public void sendHeaderAction(String actionCode) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", "native_header_action");
            JSONObject data = new JSONObject();
            data.put("COD", actionCode);
            obj.put("data", data);
        } catch (JSONException je) {
            AppLog.logError("WebDrivenSubscription.sendHeaderActionToWebApp: " + je, je);
        }

        directSendMessage(obj);
    }

    @Override
    public boolean sendBackPress() {
        // Returns false after forwarding the header action instead of using the base back
        // handling.
        if (headerActionCode != null) {
            sendHeaderAction(headerActionCode);
            return false;
        } else {
            return super.sendBackPress();
        }
    }

    /**
     * No files are loaded by this subscription; the request and requester are ignored.
     */
    @Override
    public void loadFiles(JSONArray filesList, WebDrivenHost requester) {

    }

    @Override
    protected void handleUserAction(JSONObject obj) {

    }

    @Override
    protected TabRequest.TabType getSubscriptionParams() {
        // Subscribes as the WATCHLIST tab type.
        return TabRequest.TabType.WATCHLIST;
    }

    /**
     * Holder for one header tab or action parsed by parseTabs. The fields are set only in the
     * constructor.
     */
    class WatchlistEntry {
        private String text;
        private boolean selected;
        private String code;

        String getText() {
            return text;
        }

        String getCode() {
            return code;
        }

        boolean isSelected() {
            return selected;
        }

        WatchlistEntry(String text, String code, boolean selected) {
            this.text = text;
            this.code = code;
            this.selected = selected;
        }
    }
}
