/*
 * Notices come in through the listener methods and join the queue under the queue's own lock. Each
 * arrival asks the login subscription to show pending dialogs. A screen becomes the host through
 * showPending and stops being the host through pause. createDialog builds the dialog for the head
 * of the queue, and dismissing it drops that notice and asks again, so the queue drains one dialog
 * at a time.
 */
package atws.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import app.core.AppLog;

import atws.shared.util.UiUtils;

import bulletins.Notice;
import bulletins.UserMessage;
import bulletins.UserMessageListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Notices that arrive while no screen may show them: they are queued and shown one at a time, the
 * oldest first, on the screen the login subscription is bound to (dialog id 145).
 */
public class AsyncMessageManager implements UserMessageListener {
    private final List<Notice> pendingNotices = new ArrayList<>();
    private final LoginSubscription listener;
    /**
     * This is the current host screen. It is null between pause and the next showPending, and
     * createDialog builds nothing while it is null.
     */
    private Activity activity;

    AsyncMessageManager(LoginSubscription listener) {
        this.listener = listener;
    }

    @Override
    public void onUserMessage(UserMessage message) {
        onMessageReceived(Notice.fromUserMessage(message));
    }

    @Override
    public void onMessageReceived(Notice notice) {
        AppLog.logWithFlag("Async notice received: " + notice.getTitle(), true);
        synchronized (pendingNotices) {
            pendingNotices.add(notice);
        }
        listener.showPendingDialogs();
    }

    public void showPending(Activity activity) {
        this.activity = activity;
        // With an empty queue no dialog is requested, so a screen can register as host early and
        // simply wait.
        if (currentNotice() != null) {
            activity.showDialog(145);
        }
    }

    public void pause(Activity activity) {
        activity.removeDialog(145);
        // Only the registered host is cleared. If another screen has already called showPending, a
        // late pause of the old screen must not drop the new host.
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    public void reset() {
        synchronized (pendingNotices) {
            pendingNotices.clear();
        }
    }

    /**
     * The dialog of the oldest notice; closing it drops the notice and shows the next one.
     */
    public Dialog createDialog() {
        final Notice notice = currentNotice();
        final Activity host = activity;
        // The notice and host are captured once, so the dismiss listener acts on this exact notice
        // and screen even if the queue or host changes meanwhile.
        if (notice == null || host == null) {
            return null;
        }
        Dialog dialog = UiUtils.createAlertBuilder(host)
                .setTitle(notice.getTitle())
                .setMessage(notice.getBody())
                .setPositiveButton(R.string.OK, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // A dismissal after the host has changed leaves the notice queued, so it shows
                // again on the next host instead of being lost.
                if (activity != host) {
                    return;
                }
                // Removing the dialog makes the next request build a new one rather than reuse
                // this one. With notices A and B queued, dismissing A leaves B at the head.
                host.removeDialog(145);
                synchronized (pendingNotices) {
                    pendingNotices.remove(notice);
                }
                listener.showPendingDialogs();
            }
        });
        return dialog;
    }

    /**
     * Returns the oldest notice without removing it, or null when the queue is empty.
     */
    private Notice currentNotice() {
        synchronized (pendingNotices) {
            return pendingNotices.isEmpty() ? null : pendingNotices.get(0);
        }
    }
}
