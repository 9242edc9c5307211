/*
 * Builds account-related dialogs through static factories: suppressible notices, a pending-account
 * prompt, HTML disclaimers on custom layouts, confirmation dialogs, offers to finish an
 * application, and a navigation-menu hint. Many of them remove the managed dialog by its id
 * through activity.removeDialog when a button is used or the dialog is cancelled, so the activity
 * builds it again next time. Dismissing the complete-application dialog while logged in starts a
 * chain of prompts. That chain shows dialog 107 when shouldShowPendingDialog allows it, otherwise
 * an FYI, otherwise a feature intro. It reads and sets the partition-info-seen flag in
 * ApplicationSettings and state held by the Control singleton.
 */
package atws.shared.activity.alert;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.FeatureIntroManager;
import atws.shared.app.InNutshellFyiHandler;
import atws.shared.connection.Providers;
import atws.shared.dialogs.AbstractSuppressibleDialog;
import atws.shared.dialogs.ConfirmDialog;
import atws.shared.dialogs.HintDialog;
import atws.shared.dialogs.SuppressibleDialog2;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.localization.AppResources.AnimationIds;
import atws.shared.localization.AppResources.DimenIds;
import atws.shared.localization.AppResources.DrawableIds;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.util.UiUtils;
import callback.MapCallback;
import app.control.Control;
import app.core.AppLog;
import text.TextTemplates;

import java.util.Map;

public class AccountDialogs {

    /**
     * The same dialogCompleted runnable is attached both to the OK button and as the dismiss
     * action.
     */
    public static SuppressibleDialog2 createEmailDialog(final Activity activity, final int dialogId, final String email, final Runnable dialogCompleted) {
        final SuppressibleDialog2 dialog = new SuppressibleDialog2(activity, dialogId);

        // When AppLog.isNotEmpty accepts the address, it is put into the email message; a null or
        // empty address gives the missing-mail text instead.
        dialog.setMessage(AppLog.isNotEmpty(email) ? AppResources.getFormattedString(StringIds.ALERT_EMAIL_DIALOG_MSG, email) : AppResources.getString(StringIds.ALERT_MISSING_MAIL_MSG));

        dialog.setPositiveButton(AppResources.getString(StringIds.OK), dialogCompleted);
        dialog.setDismissAction(dialogCompleted);
        return dialog;
    }

    /**
     * Uses the fixed dialog id 35, and its OK action passes that same id to
     * AbstractSuppressibleDialog.suppress.
     */
    public static SuppressibleDialog2 createAllOrdersSwitchDialog(Activity activity) {
        final SuppressibleDialog2 dialog = new SuppressibleDialog2(activity, 35, false, false);
        dialog.setMessageId(StringIds.ORDERS_ALL_SWITCH_INFO);

        dialog.setPositiveButton(AppResources.getString(StringIds.OK), new Runnable() {
            @Override
            public void run() {
                AbstractSuppressibleDialog.suppress(35);
            }
        });

        return dialog;
    }

    /**
     * Shows a title-less dialog whose link button stays hidden until an account-info request
     * returns a completion link; every way of closing it goes through one cancel listener that
     * removes the dialog by dialogId.
     */
    public static Dialog createPendingAccountDialog(final Activity activity, final int dialogId) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.pending_account_oe_dialog);
        final OnCancelListener listener = new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                activity.removeDialog(dialogId);
            }
        };
        dialog.setOnCancelListener(listener);
        final Button button = (Button)dialog.findViewById(ViewIds.sso_ib_link);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link click reuses the cancel listener, so the dialog is removed before the
                // application flow starts.
                listener.onCancel(dialog);
                AssoAuthenticator.completeApplication();
            }
        });

        // Hidden until the asynchronous account-info reply supplies a label; if no usable value
        // arrives it never appears.
        button.setVisibility(View.GONE);

        Control.instance().requestAccountInfo(new MapCallback() {
            @Override
            public void onResult(final Map<String, String> map){
                // The view changes are made in a Runnable handed to BaseTwsPlatform.post, not
                // directly inside the callback.
                BaseTwsPlatform.post(new Runnable() {
                    public void run() {
                        // The value stored under COMPLETE_IB_APPLICATION becomes the button label;
                        // a missing or empty value logs an alert and keeps the button gone.
                        String ib_link = map.get("COMPLETE_IB_APPLICATION");
                        if (AppLog.isNotEmpty(ib_link)) {
                            button.setVisibility(View.VISIBLE);
                            button.setText(ib_link);
                        } else {
                            AppLog.logAlert("PendingAccountAdapter: failed to get disclaimer text for key=" + "COMPLETE_IB_APPLICATION");
                            button.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        final Button noThanksButton = (Button)dialog.findViewById(ViewIds.button_no_thanks);
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel(dialog);
            }
        });
        // The transparent window background leaves only the layout's own background visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // a dialog spanning the whole screen width is narrowed to 90% of it
                if (UiUtils.getRealDisplayMetrics(dialog.getContext()).widthPixels == dialog.getWindow().getDecorView().getMeasuredWidth()) {
                    // Copying the current attributes means only the width changes; for example, on
                    // a 1080-pixel-wide display the dialog becomes 972 pixels wide.
                    final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = (int)(UiUtils.getDisplayMetrics2().widthPixels * 0.9f);
                    dialog.getWindow().setAttributes(lp);
                }
            }
        });
        return dialog;
    }

    /**
     * The OK action turns on competition in Control and then runs onLogin on the UI thread; the
     * dialog uses the fixed id 93, has no cancel button, and its text gets HTML wrapping and
     * paragraph breaks.
     */
    public static Dialog createPaperAccountDisclaimerDialog(final Activity activity, final Runnable onCancel, final Runnable onLogin) {
        return createCustomLayoutDialog(activity,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Control.instance().setAllowCompetition(true);
                                                activity.runOnUiThread(onLogin);
                                            }
                                        },
                onCancel, false, 93,
                AppResources.getFormattedString(StringIds.PAPER_ACCOUNT_DISCLAIMER_TEXT, "<html>", "<br/><br/>", "</html>"),
                AppResources.getString(StringIds.WARNING),
                LayoutIds.paper_account_disclaimer_dlg);
    }

    public static Dialog createPaperAccountPreviewDialog(final Activity activity, final Runnable onOKClicked, final Runnable onCancel, boolean showCancelButton, final int dialogId) {
        return createCustomLayoutDialog(activity,
                new Runnable() {
                    @Override
                    public void run() {
                        // Acceptance is recorded only when user storage exists; with no storage,
                        // onOKClicked is not run, and the OK click only removes the dialog.
                        final PersistentStore previewStorage = UserPersistentStorage.getInstance();
                        if (previewStorage != null) {
                            previewStorage.setPaperAccountNoLongerPreviewAccepted(true);
                            onOKClicked.run();
                        }
                    }
                },
                onCancel, showCancelButton, dialogId,
                AppResources.getFormattedString(StringIds.PAPER_TRADING_ACCOUNT_NO_LONGER_OPERATING_IN_PREVIEW_MODE, "<html>", "<br/><br/>", "<br/><br/>", "<br/><br/>", "</html>"),
                AppResources.getString(StringIds.WARNING),
                LayoutIds.paper_account_no_longer_preview_dlg);
    }

    /**
     * Every confirmation built here shares the fixed dialog id 164.
     */
    public static Dialog createConfirmDialog(Activity activity, Runnable onConfirm, Runnable onCancel, String message) {
        final SuppressibleDialog2 dialog = new ConfirmDialog(activity, 164, onConfirm, onCancel, AppResources.getString(StringIds.OK), AppResources.getString(StringIds.CANCEL));
        dialog.setMessage(message);
        return dialog;
    }

    /**
     * The inflated layout must contain btn_ok, btn_cancel and label views, or the findViewById
     * results below are null. OK removes the dialog and then runs onOKClicked. A back or outside
     * cancel runs onCancel only when it is non-null, and the message is rendered as HTML.
     */
    public static Dialog createCustomLayoutDialog(final Activity activity, final Runnable onOKClicked, final Runnable onCancel, boolean showCancelButton, final int dialogId, String message, String title, int layoutId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Inflating with the builder's context gives the custom view the dialog's theme.
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());

        View customView = inflater.inflate(layoutId, null);

        AlertDialog dialog = builder.setView(customView)
                .setTitle(title)
                .setCancelable(true)
                .create();

        // Without onCancel, a back or outside cancel just closes the dialog and runs nothing.
        if (onCancel != null) {
            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    onCancel.run();
                }
            });
        }

        final Button okButton = (Button)customView.findViewById(ViewIds.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is removed before the action runs, so the action can open a new
                // dialog with the same id.
                activity.removeDialog(dialogId);
                onOKClicked.run();
            }
        });
        final Button cancelButton = (Button)customView.findViewById(ViewIds.btn_cancel);
        if (showCancelButton) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.removeDialog(dialogId);
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }
            });
        } else {
            // When hidden, the cancel button gets no listener, and back or outside cancel remains
            // the only way to cancel.
            cancelButton.setVisibility(View.GONE);
        }
        final TextView textView = (TextView)customView.findViewById(ViewIds.label);
        textView.setText(UiUtils.fromHtmlText(message));
        return dialog;
    }

    /**
     * An anonymous subclass swaps in the layout with a green button and a close button and
     * redefines setPositiveButton to wire both. The green button runs the given action, and "Not
     * now" only dismisses. A cancel removes the dialog by dialogId.
     */
    public static Dialog createImmediateAccessDialog(final Activity activity, final Runnable completeApplication, final int dialogId) {
        final SuppressibleDialog2 dialog = new SuppressibleDialog2(activity, dialogId, false, false, AppResources.getString(StringIds.NOT_CLIENT_YET)) {

            @Override
            protected int getLayoutId() {
                return LayoutIds.suppressible_dlg_with_close_and_green_button;
            }

            @Override
            public void setPositiveButton(final String labelText, final Runnable action) {
                final Button greenButton = (Button)getContentView().findViewById(ViewIds.green_button_id);
                greenButton.setText(labelText);
                greenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null action leaves the green button doing nothing when tapped.
                        if (action != null) {
                            action.run();
                        }
                    }
                });
                final Button closeButton = (Button)getContentView().findViewById(ViewIds.close_button_id);
                closeButton.setText(AppResources.getString(StringIds.NOT_NOW));
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }
        };

        final Runnable dialogRemover = new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(dialogId);
            }
        };
        dialog.setDismissAction(null);
        // The IB access text is passed to TextTemplates.apply with "${mobileTws}" as its only
        // template argument.
        dialog.setMessage(TextTemplates.apply(AppResources.getString(StringIds.IMMEDIATE_ACCESS_TO_IB), new String[]{"${mobileTws}"}));
        dialog.setPositiveButton(AppResources.getString(StringIds.START_FREE_TRIAL), completeApplication);

        dialog.setCancelable(true);
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogRemover.run();
            }
        });

        return dialog;
    }

    /**
     * Uses the fixed id 101 and the green-button layout, wiring its buttons directly instead of
     * through setPositiveButton. Its dismiss listener is what leads on to the post-login prompts.
     */
    public static Dialog createCompleteApplicationDialog(final Activity activity) {
        final Runnable completeApplication = new Runnable() {
            @Override
            public void run() {
                AssoAuthenticator.completeApplication();
            }
        };
        final SuppressibleDialog2 dialog = new SuppressibleDialog2(activity, 101, false, false, AppResources.getString(StringIds.COMPLETE_YOUR_APPLICATION)) {

            @Override
            protected int getLayoutId() {
                return LayoutIds.suppressible_dlg_with_close_and_green_button;
            }
        };
        dialog.setIcon(null);
        dialog.setCancelable(true);
        dialog.setExtraText(AppResources.getString(StringIds.COMPLETE_APPLICATION_EXTRA));

        dialog.setMessage(AppResources.getString(StringIds.READY_TRADING));
        final Button greenButton = (Button)dialog.getContentView().findViewById(ViewIds.green_button_id);
        greenButton.setText(AppResources.getString(StringIds.COMPLETE_APPLICATION));
        greenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (completeApplication != null) {
                    completeApplication.run();
                }
            }
        });
        final Button closeButton = (Button)dialog.getContentView().findViewById(ViewIds.close_button_id);
        closeButton.setText(AppResources.getString(StringIds.NOT_NOW));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        final View iconView = dialog.getContentView().findViewById(ViewIds.icon);
        // Adds the standard inset as right padding only, to separate the icon from the text beside
        // it.
        iconView.setPadding(0, 0, AppResources.getDimensionPixels(DimenIds.standart_inset), 0);
        // The follow-up runs only when Control reports a logged-in session: a pending switch is
        // flagged and the prompt chain is started.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                Control ctrl = Control.instance();
                if (ctrl.isLoggedIn()) {
                    ctrl.setPendingSwitch(true);
                    showPostLoginPrompt(activity);
                }
            }
        });
        return dialog;
    }

    public static Dialog createNavMenuHintDialog(Activity activity) {
        final String title = AppResources.getString(StringIds.NAVMENU_HINT_TITLE);
        final String message = AppResources.getString(StringIds.NAVMENU_HINT_MESSAGE);
        final Drawable icon = AppResources.getDrawable(DrawableIds.swipeedge);
        final String buttonText = AppResources.getString(StringIds.NAVMENU_HINT_BUTTONTEXT);
        HintDialog dialog = new HintDialog(activity, title, message, buttonText, icon, null, null);
        dialog.startAnimationOnShow(AnimationUtils.loadAnimation(activity, AnimationIds.slide_right_in_navmenu_hint));
        return dialog;
    }

    /**
     * Tries prompts in order and shows at most one: the pending dialog 107, then the FYI handler,
     * then the feature intro.
     */
    private static void showPostLoginPrompt(Activity activity) {
        if (shouldShowPendingDialog(activity)) {
            // The seen flag is set before showing dialog 107, so shouldShowPendingDialog returns
            // false on later calls.
            ApplicationSettings.instance.setPartitionInfoSeen(true);
            activity.showDialog(107);
        }
        else {
            if (!tryShowMenuPrompt(activity)) {
                FeatureIntroManager.instance.showIntroIfNeeded(activity, activity.getIntent());
            }
        }
    }

    /**
     * Returns false when the settings have no FYI handler, so the caller moves on to the feature
     * intro.
     */
    private static boolean tryShowMenuPrompt(Activity activity) {
        final InNutshellFyiHandler manager = Providers.getAppFacade().getSettings().getFyiHandler();
        if (manager != null) {
            return manager.showFyiIfNeeded(activity);
        }
        return false;
    }

    /**
     * True only when all of these hold: the activity's class is the main activity class, partition
     * info has not been seen, skip is false, and either read-only mode or trading is enabled. For
     * example, on the main activity with the flag unseen and only trading enabled, it returns true
     * when skip is false.
     */
    public static boolean shouldShowPendingDialog(Activity activity) {
        final boolean ac = activity.getClass().equals(Providers.getNavigation().getMainActivityClass());
        final boolean pi = ApplicationSettings.instance.isPartitionInfoSeen();
        final boolean ro = Control.instance().stopAuth().isReadOnlyEnabled();
        final boolean cst = Control.instance().getOrderManager().isTradingEnabled();
        // The skip flag compares two fixed strings, so its value is the same on every call.
        final boolean skip = AppLog.equalsIgnoreEmpty("FALSE", Boolean.toString(true));

        return ac && !pi && !skip && (ro || cst);
    }
}
