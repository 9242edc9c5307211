/*
 * Keeps one current UI state for a subscription (a progress dialog, a text or button dialog, a
 * toast or a deferred action) and shows it on whichever activity or fragment host is bound at the
 * time. A state's start submits work to the WorkerThread. That work makes the state current under
 * stateLock, runs onExecute and posts checkStates through the Handler. checkStates compares
 * currentState with boundState: it dismisses and releases the old state, then prepares and shows
 * the new one. Binding calls checkStates directly, so a re-created activity gets a fresh dialog,
 * and unbinding releases the shown one. The class also opens URLs, builds web-view intents and
 * fetches links from the cache or the server behind a blocking progress.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import atws.activity.base.ActivityHost;
import atws.activity.base.FragmentMode;
import atws.shared.localization.AppResources;
import atws.shared.app.WorkerThread;
import atws.shared.connection.Providers;
import atws.shared.dialogs.DetailedErrorDialog;
import atws.shared.dialogs.IconDialog;
import atws.shared.dialogs.SuppressibleDialog;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.SafeProgressDialog;
import atws.shared.util.ExternalUrls;
import atws.shared.util.TwsLinkUtil;
import atws.shared.util.UiUtils;

import com.connection.util.ServerResponse;

import app.control.Control;
import app.control.LinksCache;
import app.control.LoginError;
import app.control.ResponseCode;

import app.core.AppLog;
import app.core.AsyncLogger;
import app.core.HtmlFormatter;
import app.core.SsoError;

import java.util.List;
import java.util.Map;

import links.LinkItem;
import links.LinkRequest;
import links.LinksCallback;
import links.LinksRequestCallback;

import app.sso.SsoAction;

import text.TextTemplates;

/**
 * Keeps the current state (dialog, progress, deferred action) and shows it on the bound activity,
 * re-creating it whenever the activity is bound again.
 */
public abstract class ActivityStateBinder<T extends Activity> extends BaseSubscription<T> {

    /**
     * Posts checkStatesTask and other tasks. Apart from the case with no WorkerThread, it is only
     * assigned from worker tasks. It becomes null on unregisterActivity or when children go
     * inactive, and then scheduleCheck and post do nothing.
     */
    protected Handler handler;

    /**
     * A shared no-op given as the follow-up by showMessage, so showMessageThen can always call
     * onDone.run() without a null check.
     */
    private static final Runnable emptyAction = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * One instance is reused for every post. Several posts queue several runs, which stay cheap
     * because checkStates returns early when nothing changed.
     */
    private final Runnable checkStatesTask = new Runnable() {
        @Override
        public void run() {
            checkStates();
        }
    };

    /**
     * Finishes the bound activity unless it is missing or already finishing.
     */
    public final Runnable finishIfNeeded = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            finishActivity();
        }
    };

    /**
     * Guards every write to currentState and the compare-and-clear in releaseCurrent and
     * clearState. Because currentState is volatile, getCurrentState can read it without the lock.
     */
    private final Object stateLock = new Object();
    private volatile AbstractState currentState;

    /**
     * The state whose dialog is currently shown on the bound activity; it lags behind currentState
     * until checkStates runs.
     */
    private ActivityStateBinder<T>.AbstractState boundState;

    /**
     * Static, so it is shared by all binders, and the last failed URL wins. openUrl sets it just
     * before asking the activity for dialog 76, and the code that builds that dialog can read it
     * through getUrlOpenError.
     */
    private static SsoError urlOpenError;


    public static SsoError getUrlOpenError() {
        return urlOpenError;
    }

    public T getActivity6() {
        return getActivity();
    }

    public T getBoundActivity() {
        return getActivity();
    }

    protected AbstractState getBoundState() {
        return boundState;
    }

    public AbstractState getCurrentState() {
        return currentState;
    }

    /**
     * Makes the state the current one; a state that starts comes here, so until this returns
     * getCurrentState still gives the state that it replaces.
     */
    public void setState(AbstractState state) {
        // Taking the lock keeps this write from interleaving with a releaseCurrent that is
        // checking whether currentState is still its own state.
        synchronized (stateLock) {
            currentState = state;
        }
    }

    private ContactUsHelper dialogHelper;

    public ContactUsHelper getDialogHelper() {
        // Created lazily on first use, and then the same helper is returned every time.
        if (dialogHelper == null) dialogHelper = new ContactUsHelper(this);
        return dialogHelper;
    }

    protected ActivityStateBinder(SubscriptionKey key) {
        super(key);
        initHandler();
    }

    protected ActivityStateBinder(Activity activity) {
        super(activity);
        initHandler();
    }

    /**
     * The Handler is created on the calling thread, so it posts to that thread's Looper. The field
     * is assigned through the worker when one exists, so the assignment is ordered with the other
     * worker tasks that replace or null the handler.
     */
    public void initHandler() {
        final Handler handler = new Handler();
        if (WorkerThread.getInstance() == null)
            this.handler = handler;
        else
            WorkerThread.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    ActivityStateBinder.this.handler = handler;
                }
            });
    }

    @Override
    public void setChildrenActive(boolean on) {
        // The handler is created here, on the calling thread, for the same Looper reason as in
        // initHandler. Turning children off leaves the handler null, so checks stop until they are
        // turned on again. The scheduleCheck right after the assignment re-posts a check when on
        // is true.
        final Handler newHandler = on ? new Handler() : null;
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                handler = newHandler;
                scheduleCheck();
            }
        });
        super.setChildrenActive(on);
    }

    @Override
    protected final void onBind(T activity) {
        onBindActivity(activity);
        logState(".bind()->", currentState, activity);
        checkStates();
    }

    @Override
    protected final void onUnbind(T activity) {
        logState(".unbind()->", boundState, activity);
        releaseBoundState();
        onUnbindActivity(activity);
    }

    @Override
    protected final void onFragmentAttached(ActivityHost activity) {
        onAttachBase(activity);
        logState(".bind()->", currentState, activity);
        checkStates();
    }

    @Override
    protected final void onFragmentDetached(ActivityHost activity) {
        logState(".unbind()->", boundState, activity);
        releaseBoundState();
        onUnbindBaseHook(activity);
    }

    protected void onAttachBase(ActivityHost activity) {
    }

    protected void onUnbindBaseHook(ActivityHost activity) {
    }

    protected void onUnbindActivity(T activity) {
    }

    protected void onBindActivity(T activity) {
    }

    /**
     * Dismiss comes before onRelease because onRelease clears the dialog reference that dismiss
     * needs. boundState is nulled so the next checkStates sees a change.
     */
    private void releaseBoundState() {
        if (boundState != null) {
            boundState.dismiss();
            boundState.onRelease();
            boundState = null;
        }
    }

    /**
     * Runs on the handler's thread or directly from a bind. currentState is copied under the lock,
     * so the whole method works on one consistent snapshot.
     */
    private void checkStates() {
        final AbstractState state;

        synchronized (stateLock) {
            state = currentState;
        }

        logState(".checkStates()->", state, null);
        // The early return happens only when nothing changed and the bound state is not stale. For
        // example, a TextDialogState given a new message has hasMessage true, so isStale is true.
        // It falls through and is released and re-prepared, even though it is the same object, so
        // the dialog is rebuilt with the new text.
        if (boundState == state && (boundState == null || !boundState.isStale())) {
            return;
        }

        logState(".checkStates()=", boundState, null);
        releaseBoundState();
        // With no activity bound, boundState stays null, so the next bind sees a difference and
        // shows the state then.
        if (getActivity() != null) {
            boundState = state;
            if (boundState != null) {
                boundState.onPrepare();
                boundState.show();
            }
        } else {
            boundState = null;
            logState("checkState() on unbinded activity: ", currentState, null);
        }
    }


    /**
     * Builds output only when AppLog is enabled. A line reads, for example, "<activity
     * class>(<activity>)->.bind()->ProgressDialogState", and the activity prefix is left out when
     * activity is null.
     */
    private void logState(String op, ActivityStateBinder<T>.AbstractState state, Object activity) {
        if (AppLog.isEnabled()) {
            StringBuilder line = new StringBuilder();
            if (activity != null) {
                line.append(activity.getClass().getName()).append("(").append(activity).append(")->");
            }
            line.append(op).append(state == null ? "null" : state.getClass().getSimpleName());
            AppLog.info(line.toString());
        }
    }

    /**
     * Does nothing once the handler is null, for example after unregisterActivity or while children
     * are inactive.
     */
    public void scheduleCheck() {
        if (handler != null) {
            handler.post(checkStatesTask);
        }
    }

    /**
     * The task is dropped without notice when the handler is null.
     */
    public void post(Runnable task) {
        if (handler != null) {
            handler.post(task);
        }
    }

    /**
     * On the worker, this clears the current state only when state is null (meaning clear whatever
     * is current) or when state is still the current one. So a late clear from a state that has
     * been replaced leaves the newer state alone. The scheduled check then dismisses the dialog.
     */
    public void clearState(final AbstractState state) {
        Runnable clearTask = new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (currentState != null && (state == null || state == currentState)) {
                        currentState.releaseCurrent();
                    }
                }
                scheduleCheck();
            }
        };
        WorkerThread.getInstance().submit(clearTask);
    }

    /**
     * checkStates runs synchronously first. The worker task then clears the current state and
     * nulls the handler, so no later check is posted. super.unregisterActivity is called at once
     * and does not wait for that task.
     */
    @Override
    protected void unregisterActivity(T activity) {
        checkStates();
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (currentState != null) {
                        currentState.releaseCurrent();
                    }
                }

                handler = null;
            }
        });
        super.unregisterActivity(activity);
    }

    /**
     * Lifecycle of a state. start queues the runnable on the worker, which runs markCurrent, then
     * onExecute, then scheduleCheck. checkStates later calls onPrepare and show. When the state is
     * replaced or cleared, checkStates calls dismiss and then onRelease.
     */
    abstract public class AbstractState {
        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                markCurrent();
                onExecute();
                scheduleCheck();
            }
        };

        /**
         * Compare-and-clear: it returns true only if this state was current. It dismisses nothing
         * itself; the dialog goes away on the next checkStates.
         */
        public boolean releaseCurrent() {
            synchronized (stateLock) {
                if (currentState == this) {
                    AppLog.info("StatefullSubscription: clearing state - " + getClass().getSimpleName());
                    currentState = null;
                    return true;
                }
            }
            return false;
        }

        protected void markCurrent() {
            ActivityStateBinder.this.setState(this);
            AppLog.info("StatefullSubscription: setting current state - " + getClass().getSimpleName());
        }

        /**
         * When no WorkerThread exists, the state never becomes current and only an alert is
         * logged. The alert goes through AppLog when an AsyncLogger instance exists, otherwise
         * through android.util.Log.
         */
        public void start() {
            final WorkerThread worker = WorkerThread.getInstance();
            if (worker != null) {
                worker.submit(runnable);
            } else {
                final AsyncLogger logger = AsyncLogger.getInstance();
                String msg = String.format("AbstractState.startAction(%s) failed" +
                        " since AWorker has been already destroyed", getClass().getName());
                if (logger != null) {
                    AppLog.logAlert(msg);
                } else {
                    Log.e("aTws", msg);
                }
            }
        }

        /**
         * Identical to start.
         */
        public void start2() {
            start();
        }

        /**
         * Identical to start.
         */
        public void start3() {
            start();
        }

        abstract public void show();

        abstract public void dismiss();

        abstract protected void onExecute();

        protected void onPrepare() {
        }

        protected void onRelease() {
        }

        /**
         * Returning true makes checkStates recreate and re-show this state even when it is already
         * bound.
         */
        protected boolean isStale() {
            return false;
        }
    }

    /**
     * A new dialog is created on each onPrepare, so every bind gets a dialog owned by the activity
     * bound at that moment. createDialog may return null; show and dismiss then do nothing.
     */
    public abstract class DialogState extends AbstractState {
        private Dialog dialog;

        abstract protected Dialog createDialog();

        public Dialog getDialog() {
            return dialog;
        }


        public boolean isDialogShowing() {
            return dialog != null && dialog.isShowing();
        }

        @Override
        public void show() {
            if (dialog != null) {
                dialog.show();
            }
        }

        @Override
        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onPrepare() {
            dialog = createDialog();
        }

        @Override
        protected void onRelease() {
            dialog = null;
        }

        @Override
        protected void onExecute() {
        }
    }


    /**
     * createDialog must return a SuppressibleDialog or null, because dismiss and onRelease cast
     * the dialog to that type. show displays it only through showIfNeeded.
     */
    public abstract class ManagedDialogState extends DialogState {
        private boolean wasShowing;

        @Override
        public void show() {
            if (getDialog() instanceof SuppressibleDialog) {
                ((SuppressibleDialog) getDialog()).showIfNeeded();
            }
        }

        @Override
        public void dismiss() {
            // The dialog is also removed from its owner activity's managed dialogs, under
            // getDialogId, after it is dismissed.
            super.dismiss();
            SuppressibleDialog dialog = (SuppressibleDialog) getDialog();
            if (dialog != null) {
                Activity owner = dialog.getOwnerActivity();
                if (owner != null) {
                    owner.removeDialog(getDialogId());
                }
            }
        }

        @Override
        protected void onRelease() {
            // Reads isCheckedNow before super.onRelease drops the dialog reference. The read is
            // skipped when the state is stale, so a rebuild keeps the earlier value.
            SuppressibleDialog dialog = (SuppressibleDialog) getDialog();
            if (dialog != null && !isStale()) {
                wasShowing = dialog.isCheckedNow();
            }
            super.onRelease();
        }

        protected boolean isWasShowing() {
            return wasShowing;
        }

        protected void setWasShowing(boolean wasShowing) {
            this.wasShowing = wasShowing;
        }

        abstract protected int getDialogId();

    }

    /**
     * A state with no UI; its work runs in execute, on the worker thread inside onExecute. With
     * finishAfterRun set, the state clears itself right after execute, so the scheduleCheck that
     * follows usually finds nothing to show.
     */
    abstract public class DeferredState extends AbstractState {
        private final boolean finishAfterRun;

        protected DeferredState(boolean finishAfterRun) {
            this.finishAfterRun = finishAfterRun;
        }

        @Override
        protected void onExecute() {
            execute();
            if (finishAfterRun) {
                releaseCurrent();
            }
        }

        protected abstract void execute();

        @Override
        public void show() {
        }

        @Override
        public void dismiss() {
        }
    }

    /**
     * onAction needs an activity, so it runs from show, which checkStates calls on the handler's
     * thread, and not from the worker. If show runs with no activity, deferred makes isStale true,
     * so a later checkStates shows it again. After the action, completeAction clears the state.
     */
    public abstract class ActionState extends DeferredState {
        private boolean deferred;

        protected void completeAction() {
            clearState(this);
        }

        public ActionState() {
            super(false);
        }

        @Override
        protected boolean isStale() {
            return deferred;
        }

        @Override
        public void show() {
            if (getActivity() != null) {
                deferred = false;
                onAction();
                completeAction();
            } else {
                deferred = true;
            }
        }

        protected abstract void onAction();

        @Override
        protected void execute() {
        }
    }

    public class ActivityFinishState extends ActionState {
        @Override
        protected void onAction() {
            finishActivity();
        }
    }

    /**
     * Shows a toast once per start, through the ActionState path. setToast replaces the text and
     * duration and then starts the state. The no-argument constructor leaves an empty text and
     * duration 0, which is Toast.LENGTH_SHORT.
     */
    public class ToastState extends ActionState {
        private String message;

        private int duration;

        public ToastState(int messageId, int duration) {
            message = AppResources.getString(messageId);
            this.duration = duration;
        }

        public ToastState() {
            this.message = "";
            this.duration = 0;
        }

        @Override
        protected void onAction() {
            makeToast().show();
        }

        protected Toast makeToast() {
            return Toast.makeText(getActivity(), message, duration);
        }

        public void setToast(String text, int aDuration) {
            message = text;
            duration = aDuration;
            start();
        }
    }

    public class ProgressDialogState extends DialogState {

        /**
         * Looks up cancelCallback when the cancel happens, so a callback set later through
         * setCancelCallback is used. A null callback is ignored.
         */
        private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface theDialog) {
                if (cancelCallback != null) {
                    cancelCallback.run();
                }
            }
        };

        private Runnable cancelCallback;

        private final boolean cancelable;

        public ProgressDialogState(boolean cancelable, Runnable aCancelCallback) {
            this.cancelable = cancelable;
            cancelCallback = aCancelCallback;
        }

        public ProgressDialogState(boolean cancelabe) {
            this(cancelabe, null);
        }

        protected void setCancelCallback(Runnable aCancelCallback) {
            cancelCallback = aCancelCallback;
        }

        /**
         * Shows the progress (starts the state); the callers name this in several ways.
         */
        public void showProgress() {
            start();
        }

        public void startProgress() {
            start();
        }

        /**
         * Takes the progress away again.
         */
        public void hideProgress() {
            clearState(this);
        }

        /**
         * Returns null when no activity is bound. Otherwise it builds an indeterminate spinner
         * with the WAIT text; cancelable decides whether the user can cancel it, and cancelling
         * runs cancelListener.
         */
        @Override
        protected Dialog createDialog() {
            Dialog theProgress = null;
            if (getActivity() != null) {
                theProgress = new SafeProgressDialog(getActivity());
                ((ProgressDialog) theProgress).setMessage(AppResources.getString(AppResources.StringIds.WAIT));
                theProgress.setCancelable(cancelable);
                theProgress.setOnCancelListener(cancelListener);
                ((ProgressDialog) theProgress).setIndeterminate(true);
            }
            return theProgress;
        }
    }

    /**
     * The added window flags keep the progress window from taking focus or touches, so input
     * reaches the activity underneath while the spinner shows.
     */
    public final class FlaggedProgressState extends ProgressDialogState {
        public FlaggedProgressState(boolean aCancelable, Runnable aCancelCallback) {
            super(aCancelable, aCancelCallback);
        }

        @Override
        protected Dialog createDialog() {
            Dialog theProgressDlg = super.createDialog();
            if (theProgressDlg != null) {
                theProgressDlg.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            }
            return theProgressDlg;
        }
    }

    /**
     * completed works as a user-cancelled flag. onExecute resets it on each start, and a cancel
     * sets it and clears the state. fetchLink reads it to decide whether to deliver its result.
     */
    public class BlockingProgressState extends ProgressDialogState {
        private boolean completed;

        public boolean isCompleted() {
            return completed;
        }

        public BlockingProgressState() {
            super(true);
            setCancelCallback(new Runnable() {
                @Override
                public void run() {
                    completed = true;
                    clearState(BlockingProgressState.this);
                }
            });
        }

        @Override
        protected void onExecute() {
            completed = false;
        }
    }

    /**
     * Cancelling this progress runs finishIfNeeded, which finishes the bound activity.
     */
    public class DefaultProgressState extends ProgressDialogState {
        public DefaultProgressState() {
            super(true, finishIfNeeded);
        }
    }

    /**
     * A message dialog whose text can change while it is shown. setMessage sets hasMessage, and
     * that makes the state stale. onPrepare clears the flag before building. Example:
     * showText("A") while bound, then checkStates rebuilds once with "A", and the next checkStates
     * returns early.
     */
    public class TextDialogState extends DialogState {
        private String message;
        private  boolean hasMessage;
        private Runnable cancelAction;
        /**
         * Used by showText as the cancel action. It only clears this state, which removes the
         * dialog.
         */
        private Runnable refreshAction = new Runnable() {
            @Override
            public void run() {
                clearState(TextDialogState.this);
            }
        };

        @Override
        protected boolean isStale() {
            return hasMessage;
        }

        protected String getMessage() {
            return message;
        }

        protected Runnable getCancelAction() {
            return cancelAction;
        }

        @Override
        protected void onPrepare() {
            hasMessage = false;
            super.onPrepare();
        }

        public void showText(String message) {
            setMessage(message, refreshAction);
        }

        public void setMessage(final String message, Runnable cancelAction) {

            // Runs on the worker, so the new text, the action and markCurrent are applied in one
            // task, and the scheduled check then rebuilds the dialog with them.
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    TextDialogState.this.message = message;
                    TextDialogState.this.cancelAction = cancelAction;
                    hasMessage = true;
                    markCurrent();
                    scheduleCheck();
                }
            };
            WorkerThread.getInstance().submit(action);
        }

        @Override
        protected Dialog createDialog() {
            // No dialog is built when no activity is bound or the message is empty. The cancel
            // listener also runs cancelAction, so cancelling the dialog reaches the same action as
            // the dismiss button.
            if (getActivity() != null && AppLog.isNotEmpty(message)) {

                Dialog dialog = buildDialog(getActivity(), HtmlFormatter.htmlToText(message),
                        cancelAction
                );
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelAction.run();
                    }
                });
                return dialog;
            }
            return null;
        }

        protected Dialog buildDialog(Activity activity, String message, Runnable dismissAction) {
            return UiUtils.createMessageDialogText(activity, message, dismissAction);
        }
    }

    /**
     * A message dialog that can show server response text with clickable links. A special response
     * code, as judged by ResponseCode.isSpecial, selects an image dialog. When the response has a
     * body, the dialog's label is replaced by the HTML of getMessage with link movement enabled.
     * This needs the built dialog to be an IconDialog.
     */
    public class LinkDialogState extends MessageState {

        private ServerResponse linkInfo;

        @Override
        protected Dialog buildDialog(Activity activity, String message, Runnable dismissAction) {
            Dialog theResult;
            if (hasLinkInfo()) {
                theResult = UiUtils.createImageDialog(activity, message, dismissAction, AppResources.DrawableIds.paper_tabs_mobile);
            } else {
                theResult = super.buildDialog(activity, message, dismissAction);
            }
            if (linkInfo != null && AppLog.isNotEmpty(linkInfo.getBody())) {
                TextView theBody = (TextView) ((IconDialog) theResult).getContentView().findViewById(AppResources.ViewIds.label);
                theBody.setAutoLinkMask(0);
                theBody.setMovementMethod(LinkMovementMethod.getInstance());
                theBody.setText(UiUtils.fromHtmlText(linkInfo.getMessage()));
            }
            return theResult;
        }

        public void setLinkInfo(ServerResponse aLinkInfo) {
            aLinkInfo = withHtmlLink(aLinkInfo);
            linkInfo = aLinkInfo;
        }

        /**
         * For the matching response codes, replaces the message with an HTML text linking to the default misc URL.
         */
        private ServerResponse withHtmlLink(ServerResponse aLinkInfo) {
            if (aLinkInfo == null) {
                return aLinkInfo;
            }
            int code = aLinkInfo.getCode();
            if (code == LoginError.ERROR_300.getCode() || code == ResponseCode.OK.getCode()) {
                String link = SharedPersistentStorage.getInstance().getMiscUrlsDefault();
                if (AppLog.isNotEmpty(link)) {
                    String linkStart = "<a href=\"" + link + "\">";
                    String linkEnd = "</a>";
                    String theMessage = TextTemplates.format(TextTemplates.LINK_TEMPLATE, new Object[]{linkStart, linkEnd}).replaceAll("\n", "<br/>");
                    theMessage = "<html>" + theMessage + "</html>";
                    return new LoginError(code, theMessage, aLinkInfo.isRetryable(), link);
                }
            }
            return aLinkInfo;
        }

        private boolean hasLinkInfo() {
            return ResponseCode.isSpecial(linkInfo);
        }
    }

    /**
     * Progress shown while a task of the screen runs; clearing the state ends it.
     */
    public class TaskState extends DefaultProgressState {
    }

    /**
     * Progress shown while the screen's subscription is being set up.
     */
    public class SubscriptionState extends DefaultProgressState {
    }

    /**
     * Message about the screen's data, such as a failed request for it.
     */
    public class DataState extends MessageState {
    }

    /**
     * Progress shown while an action with its own time limit runs; the action given is run when
     * the progress is cancelled.
     */
    public class TimeoutState extends ProgressDialogState {
        /**
         * cancelAction becomes the progress cancel callback. onExecute runs doAction on the worker
         * after the base step.
         */
        public TimeoutState(boolean cancelable, Runnable cancelAction) {
            super(cancelable, cancelAction);
        }

        @Override
        protected void onExecute() {
            super.onExecute();
            doAction();
        }

        protected void doAction() {
        }
    }

    /**
     * showMessageThen wraps onDone so that dismissing first clears this state and then runs
     * onDone.
     */
    public class MessageState extends TextDialogState {
        public void showMessage(String text) {
            showMessageThen(text, emptyAction);
        }

        public void showMessageThen(String text, final Runnable onDone) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    clearState(MessageState.this);
                    onDone.run();
                }
            };
            setMessage(text, action);
        }
    }

    public class ErrorDialogState extends MessageState {

        private String message2;
        private final int titleId;
        private final boolean hasCallback;

        public ErrorDialogState(int aTitleId) {
            this(aTitleId, true);
        }

        public ErrorDialogState(int aTitleId, boolean hasCallback) {
            titleId = aTitleId;
            this.hasCallback = hasCallback;
        }

        /**
         * status becomes the main message and message is kept as the second text. Closing runs
         * showMessageThen's clear and then finishes the activity if one is still bound.
         */
        public void showError(String status, String message) {
            message2 = message;
            Runnable closeAction = new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        finishActivity();
                    }
                }
            };
            showMessageThen(status, closeAction);
        }

        /**
         * Builds a warning dialog from an SsoError of the two texts. The extra callback button
         * action, which clears this state, exists only when hasCallback is true; otherwise null is
         * passed.
         */
        @Override
        protected Dialog createDialog() {
            Dialog theResult = null;
            if (getActivity() != null) {
                SsoError sso = new SsoError(getMessage(), message2);
                Runnable callbackAction = hasCallback ? new Runnable() {
                    @Override
                    public void run() {
                        clearState(ErrorDialogState.this);
                    }
                } : null;
                theResult = UiUtils.createCallbackDialogWithCancel(getActivity(), titleId, AppResources.getDrawable(AppResources.DrawableIds.warning), sso, getCancelAction(), callbackAction);
            }
            return theResult;
        }

    }

    /**
     * Each of the three button actions clears this state and then calls its hook. clearState only
     * clears when this is still current, so a new state started by the hook is not removed.
     */
    abstract public class ButtonDialogState extends TextDialogState {
        private final int okButtonId;
        private final int cancelButtonId;
        private int thirdButtonId;

        protected void setThirdButtonId(int thirdButtonId) {
            this.thirdButtonId = thirdButtonId;
        }

        public ButtonDialogState() {
            this(AppResources.StringIds.OK, AppResources.StringIds.CANCEL, Integer.MAX_VALUE);
        }

        public ButtonDialogState(int theOkBtnYesId, int theCancelBtnNoId, int thirdButtonId) {
            okButtonId = theOkBtnYesId;
            cancelButtonId = theCancelBtnNoId;
            this.thirdButtonId = thirdButtonId;
        }

        private Runnable positiveAction = new Runnable() {
            @Override
            public void run() {
                clearState(ButtonDialogState.this);
                onPositive();
            }
        };

        abstract protected void onPositive();

        abstract protected void onNeutral();

        protected void onCancel() {
        }

        private Runnable neutralAction = new Runnable() {
            @Override
            public void run() {
                clearState(ButtonDialogState.this);
                onNeutral();
            }
        };

        private Runnable cancelAction = new Runnable() {
            @Override
            public void run() {
                clearState(ButtonDialogState.this);
                onCancel();
            }
        };

        /**
         * Returns null when no activity is bound, so nothing is shown until one is.
         */
        @Override
        protected Dialog createDialog() {
            return (getActivity() != null) ?
                    buildDialog(getActivity(), getMessage(), okButtonId, cancelButtonId, thirdButtonId,
                            positiveAction, neutralAction, cancelAction) : null;
        }

        protected Dialog buildDialog(Activity activity, String message, int okId, int cancelId, int thirdButtonId
                , Runnable positiveAction, Runnable neutralAction,
                                     Runnable cancelAction) {
            return UiUtils.createDialogFull(
                    activity, message, okId, cancelId, thirdButtonId, positiveAction, neutralAction, cancelAction
            );
        }
    }

    /**
     * The URL is tried in order: an external http or file URL opens in the in-app web view, an
     * auto-help link opens contact-us, a trading-settings scheme goes through the navigation
     * intent, and anything else goes to any app that can resolve it. An exception or an
     * unresolvable intent leaves opened false, which stores urlOpenError and shows dialog 76. An
     * empty URL or an unbound activity is only logged.
     */
    public void openUrl(String url, boolean external, SsoAction aSsoAction) {
        if (AppLog.isNotEmpty(url)) {
            boolean opened = false;
            final T activity = getActivity();
            if (activity != null) {
                try {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    if (external && (TwsLinkUtil.isHttpScheme(scheme) || TwsLinkUtil.isFileScheme(scheme))) {
                        startWebView(activity, url, aSsoAction, true);
                        opened = true;
                    } else if (TwsLinkUtil.isAutoHelpLink(url)) {
                        getDialogHelper().contactUs(null);
                        opened = true;
                    } else if (TwsLinkUtil.isTradingSettingsLink(scheme)) {
                        launchUriActivity(activity, uri);
                        opened = true;
                    } else {
                        final Intent intent = UiUtils.createUrlIntent(url);
                        if (UiUtils.canResolveIntent(intent)) {
                            activity.startActivity(intent);
                            opened = true;
                        } else {
                            AppLog.logAlert(
                                    String.format("Failed to open URL %s since no appropriate application found.", url)
                            );
                        }
                    }
                } catch (Exception e) {
                    AppLog.logError("Failed to open URL:" + url, e);
                }
                if (!opened) {
                    String errorMsg = AppResources.getString(AppResources.StringIds.URL_OPEN_FAILED);
                    urlOpenError = new SsoError(errorMsg, url);
                    activity.showDialog(76);
                }
            } else {
                AppLog.logWithFlag("Failed to open url '" + url + "' due unbinded activity", true);
            }
        } else {
            AppLog.logAlert("Attempt to open empty link in browser!");
        }
    }

    /**
     * The reqId query parameter becomes the request code. Example: reqId=5 starts the activity for
     * result with code 5. A missing, non-numeric (logged) or non-positive value gives 0 and a
     * plain startActivity.
     */
    private void launchUriActivity(final T activity, Uri uri) {
        final String reqId = uri.getQueryParameter("reqId");
        final int requestCode;
        if (AppLog.isNotEmpty(reqId)) {
            int temporaryCode = 0;
            try {
                temporaryCode = Integer.parseInt(reqId);
            } catch (NumberFormatException ex) {
                AppLog.logError(ex.getMessage(), ex);
            }
            requestCode = temporaryCode;
        } else {
            requestCode = 0;
        }
        if (requestCode > 0) {
            activity.startActivityForResult(
                    Providers.getNavigation().buildUriIntent(activity, uri), requestCode
            );
        } else {
            activity.startActivity(
                    Providers.getNavigation().buildUriIntent(activity, uri)
            );
        }

    }

    public void dismissDialog() {
        getDialogHelper().contactUsDefault();
    }

    /**
     * Needs a bound activity. Outside single-fragment mode, the activity must implement
     * BackStackNavigator, and its back stack is popped instead of finishing it.
     */
    protected void finishActivity() {
        if (FragmentMode.isSingleFragment()) {
            getActivity().finish();
        } else {
            ((BackStackNavigator) getActivity()).popBackStack();
        }
    }

    /**
     * The target activity comes from the navigation provider. showInternal is always true, and the
     * SsoAction callback extra is added only when it is non-null.
     */
    public Intent createWebViewIntent(Context context, String url, SsoAction aSsoAction, boolean showExternalBrowser) {
        Intent intent = new Intent(context, Providers.getNavigation().getWebViewActivity());
        intent.putExtra("atws.activity.links.webviewUrl", url);
        intent.putExtra("showInternal", true);
        intent.putExtra("atws.activity.allow.navigation.to.external.browser", showExternalBrowser);
        intent.putExtra("atws.activity.transparent", true);
        if (aSsoAction != null) {
            intent.putExtra("atws.activity.links.webview.callback", aSsoAction);
        }
        return intent;
    }

    public void startWebView(Context context, String url, SsoAction aSsoAction, boolean showExternalBrowser) {
        context.startActivity(createWebViewIntent(context, url, aSsoAction, showExternalBrowser));
    }

    /**
     * A cached link is delivered at once on the calling thread. Otherwise a BlockingProgressState
     * is shown while the link is requested. Both outcomes read the cancel flag and clear the
     * progress. A cancelled request delivers nothing. An empty result or a failure delivers
     * fallbackUrl.
     */
    public void fetchLink(final String linkType, final String fallbackUrl, final ExternalUrls.UrlFetchCallback callback) {
        LinkItem link = LinksCache.findFirstLink(linkType, LinksCache.getInstance().getLinks());
        if (link != null) {
            callback.onResult(link.getUrl());
        } else {
            // Create progress state
            final BlockingProgressState progress = new BlockingProgressState();
            progress.start();
            // And send request
            Control.getInstance().sendLinkRequest(
                    LinkRequest.create(linkType),
                    new LinksRequestCallback(new LinksCallback() {
                        @Override
                        public void onLinksLoaded(Map<String, List<LinkItem>> resultMap) {
                            // completed is true only when the user cancelled the progress. In that
                            // case the result is dropped, so the callback never fires after a
                            // cancel.
                            final boolean isUserCanceledProgress = progress.isCompleted();
                            clearState(progress);
                            if (!isUserCanceledProgress) {
                                LinkItem link = LinksCache.findFirstLink(linkType, resultMap);
                                if (link != null) {
                                    callback.onResult(link.getUrl());
                                } else {
                                    callback.onResult(fallbackUrl);
                                    AppLog.logAlert("Could not fetch link of type: " + linkType + ". Got empty link in response");
                                }
                            }
                        }

                        @Override
                        public void onLinksFailed(String status) {
                            final boolean isUserCanceledProgress = progress.isCompleted();
                            clearState(progress);
                            AppLog.logAlert("Could not fetch link of type: " + linkType + ". Reason: " + status);
                            if (!isUserCanceledProgress) {
                                callback.onResult(fallbackUrl);
                            }
                        }
                    }, linkType
                    ));
        }
    }
}
