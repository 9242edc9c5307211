/*
 * Static helpers shared by the app's screens. They build intents aimed at the app package, start
 * contract search and the full-access login, build rename, exit and cancel-orders dialogs, add
 * menu actions to a page's action list, and switch views' visibility and autofill. The action
 * helpers add PageConfigItem entries to a list the caller owns, most of them only after a Control
 * permission check passes. Each entry wraps its work in a Runnable that runs later, when the item
 * is chosen. Whether a dialog may show depends on a package-wide suppression flag and on the
 * activity collapser. In rename dialogs, the enter key, the keyboard's done action and the OK
 * button all run the same validator step.
 */
package atws.activityhelper;

import account.Account;
import account.AllocationProperties;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.control.AllowedFeatures;
import app.control.Control;
import app.core.AppLog;
import app.core.PrefixedLogger;
import app.prompt.SecType;
import app.sso.SsoAction;

import atws.activity.base.ActivityCollapser;
import atws.activity.base.BaseActivity;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.converter.CloseCurrenciesActivity;
import atws.activity.converter.ConverterActivity;
import atws.activity.image.StartupActivity;
import atws.activity.login.FullAccessLoginActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.ClientManager;
import atws.app.Platform;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.app.AutoLogoutManager;
import atws.shared.connection.Providers;
import atws.shared.dialogs.InfoDialog;
import atws.shared.dialogs.SuppressibleDialog2;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.EntryValidator;
import atws.shared.util.UiUtils;

import com.connection.auth2.AuthConfig;
import com.connection.util.BaseUtils;

import java.util.List;

/**
 * Helpers for launching activities and building common dialogs and actions.
 */
public class ActivityHelper extends UiUtils {
    /** Package of the application, as the manifest names it. */
    public static final String APP_PACKAGE = "atws.app";

    /** Set to simulate that every activity is collapsing, so that no dialog may show. */
    static boolean suppressDialogs;

    /**
     * Logger used only by the two autofill methods at the end of the class.
     */
    private static PrefixedLogger log = new PrefixedLogger("AFLL", 10, 20000L);

    /**
     * Reads the real display metrics through the application instance rather than a screen's
     * context, so the result does not depend on which activity calls it.
     */
    public static DisplayMetrics getNaText() {
        return getRealDisplayMetrics(TwsApp.getInstance()); //use application context
    }

    /**
     * Larger of height and width in pixels, so the result is the same in portrait and landscape: a
     * 1080 by 2340 screen gives 2340 either way.
     */
    public static int getMaxScreenDimension() {
        DisplayMetrics dm = getNaText();
        return Math.max(dm.heightPixels, dm.widthPixels);
    }

    // The standard side inset, in pixels.
    public static float getInset() {
        return AppResources.getDimension(R.dimen.standart_inset);
    }

    /**
     * A last value of -1 means none was stored yet, which is no change.
     */
    public static boolean isHeightChanged(int lastMaxDimension, int currentMaxDimension) {
        // Example: last 2340 and current 1080 gives true, last 2340 and current 2340 gives false,
        // and last -1 gives false whatever the current value.
        return lastMaxDimension != -1 && lastMaxDimension != currentMaxDimension;
    }


    /**
     * The extra is added only when the intent was built and both key and value are non-null;
     * otherwise the intent comes back without it, or null if createIntent failed.
     */
    public static Intent createIntentWithExtra(Context ctx, Class<? extends Activity> activity, String extraKey, String extraValue) {
        Intent intent = createIntent(ctx, activity);
        if (intent != null && extraKey != null && extraValue != null) {
            intent.putExtra(extraKey, extraValue);
        }
        return intent;
    }

    /**
     * A null bundle returns the plain intent; a null intent from createIntent is passed through
     * unchanged, so callers must check for null.
     */
    public static Intent createIntentWithExtras(Context ctx, Class<? extends Activity> activity, Bundle extras) {
        Intent res = createIntent(ctx, activity);
        if (res != null && extras != null) {
            res.putExtras(extras);
        }
        return res;
    }

    /**
     * Builds the component against a context created for the app package. Returns null when the
     * class is null or that package cannot be found; the lookup failure is logged and not thrown.
     */
    public static Intent createIntent(Context ctx, Class<? extends Activity> activity) {
        Intent res = null;
        if (activity != null) {
            try {
                res = new Intent(ctx.createPackageContext(appPackage, 0), activity);
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.logError("Activity could not be created: " + activity.getSimpleName(), e);
            }
        }
        return res;
    }

    /**
     * When logged out, the login screen is launched first. After that the caller is still
     * finished, except for a StartupActivity once the app is initialized, which is left running.
     * Every other path logs the event and finishes the activity.
     */
    public static void finishActivityForced(Activity activity) {
        if (AutoLogoutManager.isLoggedOut()) {
            AutoLogoutManager.launchLogin(activity);
            // Once the app is initialized, a StartupActivity is not finished here
            if (TwsApp.isInitialized() && activity instanceof StartupActivity) {
                return;
            }
        }
        logActivityEvent("Finish activity forced: logout=" + AutoLogoutManager.isLoggedOut() + " corrStart=" + TwsApp.isInitialized(), activity);
        activity.finish();
    }

    /**
     * Full-auth start with no single-sign-on action; in non-live mode that always returns false,
     * because a null action is never enough there.
     */
    public static boolean startFullAuth(Activity caller) {
        return startFullAuthProcedure(caller, null);
    }

    /**
     * Returns whether the full-access login applies. In live mode it applies unless the action
     * reports isIbKeyHelpOrWebApp. Otherwise it applies only when auth is configured and an action
     * is given. Once it applies, true is returned even when the caller is null or the package
     * lookup fails, so callers stop their own flow either way.
     */
    public static boolean startFullAuthProcedure(Activity caller, SsoAction ssoAction) {
        boolean isLive = ClientManager.initAlertService().isLiveMode();
        boolean isAuthConfigured = AuthConfig.isConfigured();
        if (isLive) {
            if (ssoAction != null && ssoAction.isIbKeyHelpOrWebApp()) {
                return false;
            }
        } else {
            if (!isAuthConfigured) {
                return false;
            } else if (ssoAction == null) {
                return false;
            }
        }
        try {
            if (caller != null) {
                Intent intent = new Intent(caller.createPackageContext(appPackage, 0), FullAccessLoginActivity.class);
                intent.putExtra("atws.activity.transparent", true);
                caller.startActivity(intent);
            } else {
                AppLog.logAlert("Unable to start full auth procedure due to missing caller activity!");
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logException(e);
        }
        return true;
    }

    /**
     * Opens contract search, which redirects to order entry once a contract is picked. INDEX and
     * BAG go in the security-type filter extra, and the option types, joined as codes, go in the
     * company-search types.
     */
    public static void startSelectContract(Activity fromActivity, char orderSide, String contractQuery, boolean isInlineSearchEnabled) {
        Intent intent = new Intent(fromActivity, QueryContractActivity.class);
        if (contractQuery != null) {
            intent.putExtra("atws.form.selectcontract.contractQuery", contractQuery);
        }
        intent.putExtra("atws.selectcontract.redirect_to", OrderEditActivity.class.getName());

        String[] blocked = {SecType.INDEX.toString(), SecType.BAG.toString()};
        intent.putExtra("atws.form.selectcontract.secTypeFilter", blocked);
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", SecType.joinCodes(SecType.getOptionTypes()));
        // Only 'B' or 'S' is forwarded as the order side; any other char, for example '\0', leaves
        // the extra out.
        if (orderSide == 'B' || orderSide == 'S') {
            intent.putExtra("atws.act.contractdetails.orderSide", orderSide);
        }

        intent.putExtra("atws.form.selectcontract.inlineSearchMode", isInlineSearchEnabled);

        fromActivity.startActivity(intent);
    }

    /**
     * Rename dialog built on the standard page rename layout.
     */
    public static EntryValidator.EntryDialogResult createRenameDialog(Activity activity, int dialogId, String title, String hintText, String imeActionLabel, EntryValidator validator) {
        return buildRenameDialog(R.layout.page_rename_dialog, activity, dialogId, title, hintText, imeActionLabel, validator);
    }

    /**
     * Builds, but does not show, an entry dialog. The layout must contain an EditText with id
     * entry_edit, or the setHint call fails on null. The enter key and the keyboard's done action
     * both validate and then call dismissDialog. OK validates, and the dialog closes as button
     * presses do. Cancel only closes it. The result pairs the dialog with its field so callers can
     * reach the text.
     */
    public static EntryValidator.EntryDialogResult buildRenameDialog(int layout, final Activity activity, final int dialogId, String title, String hintText, String imeActionLabel, final EntryValidator validator) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater li = LayoutInflater.from(builder.getContext());
        View view = li.inflate(layout, null);
        final EditText editText = (EditText) view.findViewById(R.id.entry_edit);

        editText.setHint(hintText);
        editText.requestFocus();
        // A label is applied only when one is given; a null or empty label keeps the keyboard's
        // default text.
        if (AppLog.isNotEmpty(imeActionLabel)) {
            editText.setImeActionLabel(imeActionLabel, EditorInfo.IME_ACTION_DONE);
            editText.setImeActionLabel(imeActionLabel, EditorInfo.IME_ACTION_GO);
            editText.setImeActionLabel(imeActionLabel, EditorInfo.IME_ACTION_SEARCH);
        }

        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((v.getId() == R.id.entry_edit) && (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitEntry(activity, dialogId, editText, validator);
                    // dismissDialog throws IllegalArgumentException when no managed dialog with
                    // this id was shown through showDialog; that case is logged and ignored.
                    try {
                        activity.dismissDialog(dialogId);
                    } catch (IllegalArgumentException e) {
                        AppLog.info("Dialog dismiss error: " + e.getMessage());
                    }
                    return true;
                }
                return false;
            }
        };

        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = false;

                // Only the done action submits here, and res stays false, so the event is reported
                // as not consumed in every case.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitEntry(activity, dialogId, editText, validator);
                    try {
                        activity.dismissDialog(dialogId);
                    } catch (IllegalArgumentException e) {
                        AppLog.info("Dialog dismiss error: " + e.getMessage());
                    }
                }

                return res;
            }
        };

        editText.setOnKeyListener(keyListener);
        editText.setOnEditorActionListener(editorActionListener);

        // @formatter:off

        final AlertDialog renameDialog = builder.setView(view)
                    // @formatter:on
                    .setTitle(title)
                    .setPositiveButton(AppResources.getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    submitEntry(activity, dialogId, editText, validator);
                                }
                            })
                    // @formatter:off
                    .setNegativeButton(AppResources.getString(R.string.CANCEL),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Do nothing
                                }
                            })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AlertDialog ad = dialog != null ? (AlertDialog) dialog : null;
                            // Edit cursors inside the window are turned off while it closes and
                            // turned back on in the show listener, so each showing starts with
                            // cursors restored.
                            if (ad.getWindow() != null) {
                                UiUtils.disableEditTextCursors(ad.getWindow().getDecorView());
                            }

                            // removeDialog drops the managed instance, so the next showDialog with
                            // this id builds a new dialog and field through onCreateDialog.
                            activity.removeDialog(dialogId);
                        }
                    })

                    // @formatter:on
                    .create();

        renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog ad = dialog != null ? (AlertDialog) dialog : null;
                if (ad.getWindow() != null) {
                    UiUtils.restoreEditTextCursors(ad.getWindow().getDecorView());
                }
            }
        });

        // Asks for the soft keyboard to be shown whenever the dialog window gets input focus, so
        // typing can start at once.
        renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return new EntryValidator.EntryDialogResult(renameDialog, editText);
    }


    /**
     * The validator must be non-null. It decides whether the text is accepted and acts on it. The
     * keyboard is hidden only on acceptance; on rejection it stays up for correction.
     */
    private static void submitEntry(Activity activity, int dialogId, final EditText editText, final EntryValidator validator) {
        if (validator.validate(editText.getText().toString())) {
            UiUtils.hideSoftInput(activity, editText.getWindowToken());
        }
    }

    /**
     * Appends the activity's toString in brackets and logs with the flag set.
     */
    private static void logActivityEvent(String message, Activity activity) {
        AppLog.logWithFlag(message + " [" + activity + "]", true);
    }

    /**
     * Dialogs may show unless they are suppressed for all.
     */
    public static boolean canShowDialogs() {
        return !suppressDialogs;
    }

    /**
     * An alert is logged when dialogs are suppressed for all. Otherwise the collapser is asked,
     * and a true from tryCollapse blocks the dialog. Because && short-circuits, tryCollapse is not
     * called while suppression is on.
     */
    public static boolean canShowDialog(Activity activity) {
        if (suppressDialogs) {
            AppLog.logAlert("not allowed to show - s_simulateCollapseAll on " + activity);
        }
        return canShowDialogs() && !ActivityCollapser.getInstance().tryCollapse(activity);
    }

    /**
     * "Are you sure you want to exit" dialog.
     */
    public static Dialog createExitDialog(final Activity activity) {

        // Removes managed dialog 2, finishes the activity and then marks the platform as exiting.
        Runnable action = new Runnable() {

            @Override
            public void run() {
                AppLog.logWithFlag("ARE_YOU_SURE_YOU_WANT_TO_EXIT dlg OK selected", true);
                activity.removeDialog(2);
                activity.finish();
                Platform.getInstance().setExiting(true);
            }

        };

        SuppressibleDialog2 d;

        // Id 2 matches the removeDialog call in the exit runnable above.
        d = new InfoDialog(activity, 2, true, false);
        // The same runnable serves as the dismiss action and as the Exit button's action.
        d.setDismissAction(action);
        d.setTitle(AppResources.getString(R.string.EXIT_APPLICATION) + "?");
        d.setMessage("");

        d.setPositiveButton(AppResources.getString(R.string.EXIT), action);
        d.setNegativeButton(AppResources.getString(R.string.CANCEL), null);

        // The view with id main is hidden, leaving the title question and the buttons.
        View mainView = d.getDialogView();
        View main = mainView.findViewById(R.id.main);
        main.setVisibility(View.GONE);

        return d;
    }


    /**
     * Inflates the screen's layout into a full-size frame and puts the overlay views above it, in
     * order. debugBuild is the build flag that the standalone PDF screens pass.
     */
    public static ViewGroup createLayout(Activity activity, int layoutId, boolean debugBuild, View... overlays) {
        // The screen layout is inflated into the frame first, and the overlays are added after it
        // in argument order, so later overlays draw on top. Each overlay fills the frame; with no
        // overlays only the layout is shown.
        FrameLayout frame = new FrameLayout(activity);
        LayoutInflater.from(activity).inflate(layoutId, frame, true);
        for (View overlay : overlays) {
            frame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return frame;
    }

    /**
     * Same frame as createLayout, returned as a View.
     */
    public static View createContentView(Activity activity, int layoutId, boolean debugBuild, View... overlays) {
        return createLayout(activity, layoutId, debugBuild, overlays);
    }

    /**
     * Runs the action when the user presses enter in the field or ends the input with the soft
     * keyboard's action key.
     */
    public static void setEnterKeyHandler(Activity activity, EditText editText, final Runnable action) {
        // Both listeners on the field are replaced, so any earlier key or editor listener is lost.
        // The key-down of enter runs the action and consumes the event; the done, go and search
        // keyboard actions run it as well.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    action.run();
                    return true;
                }
                return false;
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    action.run();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The cast assumes the found view is a TextView; a missing id gives null.
     */
    public static TextView findTextView(View parent, int viewId) {
        return (TextView) parent.findViewById(viewId);
    }

    /**
     * Null views are ignored, and setVisibility is skipped when the view already has the wanted
     * state.
     */
    public static void setViewVisibleOrGone(View targetView, boolean show) {
        if (targetView == null) {
            return;
        }
        int value = show ? View.VISIBLE : View.GONE;
        if (value != targetView.getVisibility()) {
            targetView.setVisibility(value);
        }
    }

    /**
     * Like setViewVisibleOrGone, but a hidden view keeps its space in the layout.
     */
    public static void setViewVisibleOrInvisible(View targetView, boolean show) {
        if (targetView == null) {
            return;
        }
        int value = show ? View.VISIBLE : View.INVISIBLE;
        if (value != targetView.getVisibility()) {
            targetView.setVisibility(value);
        }
    }

    /**
     * Added only when close-all is allowed. The item is enabled only when the selected account has
     * details and they report isOptionA; no account or no details leaves it disabled. Choosing it
     * in live mode goes through startFullAuthIfNeeded instead of opening the close-all screen
     * directly.
     */
    public static void addCloseAllPositionsAction(final BaseActivity baseActivity, List<PageConfigItem<? extends Object>> actions) {
        if (Control.getInstance().stopAuth().isCloseAllAllowed()) {
            Runnable closeAllRunnable = new Runnable() {
                @Override
                public void run() {
                    if (Providers.getAppFacade().isLiveMode()) {
                        baseActivity.startFullAuthIfNeeded();
                    } else {
                        baseActivity.startActivity(new Intent(baseActivity, CloseAllPositionsActivity.class));
                    }
                }
            };
            Account selectedAccount = Control.getInstance().getSelectedAccount();
            AllocationProperties aprop = selectedAccount != null ? selectedAccount.getDetails() : null;
            boolean enabled = (aprop != null) && aprop.isOptionA();
            actions.add(new PageConfigItem(AppResources.getString(R.string.CLOSE_POSITIONS), PageConfigItem.ItemType.ACTION, closeAllRunnable, null, enabled, "CloseAllPositions"));
        }
    }

    /**
     * Added only when FX conversion is allowed; opening the converter passes null as its second
     * argument.
     */
    public static void addConvertCurrencyAction(final BaseActivity baseActivity, List<PageConfigItem<? extends Object>> actions) {
        if (Control.getInstance().stopAuth().isFxConversionAllowed()) {
            Runnable convertCurrencyRunnable = new Runnable() {
                @Override
                public void run() {
                    ConverterActivity.startActivity(baseActivity, null);
                }
            };
            actions.add(new PageConfigItem(AppResources.getString(R.string.CONVERT_CURRENCY), PageConfigItem.ItemType.ACTION, convertCurrencyRunnable, null, "Convert currency"));
        }
    }

    /**
     * Uses the same FX permission as the converter action; currentCurrency is captured when the
     * item is added and passed on when the item is chosen.
     */
    public static void addCloseCurrencyAction(final BaseActivity baseActivity, List<PageConfigItem<? extends Object>> actions, final String currentCurrency) {
        if (Control.getInstance().stopAuth().isFxConversionAllowed()) {
            Runnable convertCurrencyRunnable = new Runnable() {
                @Override
                public void run() {
                    CloseCurrenciesActivity.startActivity(baseActivity, currentCurrency);
                }
            };
            actions.add(new PageConfigItem(AppResources.getString(R.string.CLOSE_CASH_POSITIONS), PageConfigItem.ItemType.ACTION, convertCurrencyRunnable, null, "CloseCashPositions"));
        }
    }

    /**
     * Uses the account selected when the dialog is built; a null selection leaves the account name
     * out of the message.
     */
    public static Dialog createCancelAllDialog(Runnable cancelAllAction, Activity activity) {
        return createCancelAllDialogFor(cancelAllAction, activity, Control.getInstance().getSelectedAccount());
    }

    /**
     * "Cancel orders?" confirmation; the account, when given, is named in the message.
     */
    public static Dialog createCancelAllDialogFor(Runnable cancelAllAction, Activity activity, Account account) {
        // The message is the localized cancel text plus "?", then a space and the display name
        // when an account is given; YES runs cancelAllAction and NO does nothing.
        String message = AppResources.getString(R.string.CANCEL_ORDERS) + "?";
        if (account != null) {
            message += " " + account.getDisplayName();
        }
        return UiUtils.createDialogWithButtons(activity, message, R.string.YES, R.string.NO, cancelAllAction, null);
    }

    /**
     * Always adds the item, enabled as the caller says. When chosen, the full-access login takes
     * over if startFullAuth returns true; otherwise managed dialog 134 is shown, which the
     * activity must build in onCreateDialog.
     */
    public static void addCancelAllOrdersAction(final Activity activity, List<PageConfigItem<? extends Object>> actions, boolean enabled) {

        Runnable cancelAllOrdersRunnable = new Runnable() {
            @Override
            public void run() {
                if (startFullAuth(activity)) {
                    return;
                }
                activity.showDialog(134);
            }
        };
        actions.add(new PageConfigItem(AppResources.getString(R.string.CANCEL_ORDERS), PageConfigItem.ItemType.ACTION, cancelAllOrdersRunnable, null, enabled, "CancelAllOrders"));
    }

    /**
     * Not added when the privacy-mode feature flag is off. Choosing it flips the stored setting,
     * then passes the new value to the activity's two privacy hooks, applies its setup again, and
     * broadcasts through PrivacyModeTextView. The check box starts from the current setting, and
     * the tooltip runnable shows the explanation dialog.
     */
    public static void addPrivacyModeAction(final BaseActivity baseActivity, List<PageConfigItem<? extends Object>> actions) {
        if (!AllowedFeatures.privacyModeFlag.isEnabled(true)) {
            return;
        }
        Runnable action = new Runnable() {
            @Override
            public void run() {
                ApplicationSettings.instance.setPrivacyMode(!ApplicationSettings.instance.isPrivacyMode());

                baseActivity.privacyMode(ApplicationSettings.instance.isPrivacyMode());
                baseActivity.privacyModeConfig(ApplicationSettings.instance.isPrivacyMode());
                baseActivity.setupPrivacyMode();

                PrivacyModeTextView.sendBroadcast(baseActivity);
            }
        };
        Runnable showTooltip = new Runnable() {
            public void run() {
                UiUtils.createMessageDialog((Activity) baseActivity, R.string.PRIVACY_MODE_SETTING_TOOLTIP_, (Runnable) null).show();
            }
        };
        actions.add(new PageConfigItem(AppResources.getString(R.string.PRIVACY_MODE), PageConfigItem.ItemType.CHECK_BOX_DISMISS, action, Boolean.valueOf(ApplicationSettings.instance.isPrivacyMode()), "PrivacyMode", showTooltip));
    }

    // Applies the requested orientation on each global layout of the toolbar.
    public static void lockOrientation(final BaseActivity baseActivity, final int orientation) {

        // The listener is never removed, so the orientation is requested again after every layout
        // pass of the toolbar for the rest of the activity's life; the toolbar must be non-null.
        baseActivity.getTwsToolbar().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                baseActivity.setRequestedOrientation(orientation);
            }
        });
    }

    public static void addEmptyAction(Activity baseActivity, String emptyTitle, List<PageConfigItem<? extends Object>> actions) {
    }

    /**
     * Call this method if you do not want certain views to be possible targets of Autofill attempts.
     */

    public static void disableViewAutofill(View view) {
        // The autofill API exists only from Android 8.0 (API 26); on older versions the method
        // returns at once.
        if (!BaseUtils.isOreoOrNewer()) {
            return;
        }

        if (view != null) {

            // NO_EXCLUDE_DESCENDANTS also removes every child view from autofill, so one call on a
            // container covers a whole form.
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

            log.logDebug("global disableAutofill ok");
        }
    }

    /**
     * Call this method when you want to disable Autofill completely at the context data level.
     * Clearly, this method is not aimed at excluding particular views from autofill attempts, for that there is
     * disableViewAutofill(View) method.
     */
    public static void disableContextAutofill(Context context) {
        if (!BaseUtils.isOreoOrNewer()) {
            return;
        }

        // getSystemService may return null; in that case nothing is disabled and nothing is
        // logged.
        AutofillManager afm = context.getSystemService(AutofillManager.class);
        if (afm != null) {
            afm.disableAutofillServices();
            log.logDebug("disableAutofillServices DONE");
        }
    }
}
