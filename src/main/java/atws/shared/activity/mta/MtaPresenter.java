/*
 * Drives the trading-assistant screen, linking the view's lifecycle callbacks to the subscription
 * and to an MtaAlertPanel. Picking a contract goes through startActivityForResult into
 * onActivityResult, which adds the contract's items through the subscription and may show the
 * future-roll dialog. Leaving the screen goes through validateAlert: it decides whether to proceed
 * at once, show the email prompt (dialog 108) or save the alert first with onProceed queued to run
 * afterwards. The pending save flag and action shared by onBackKey and validateAlert hold what was
 * asked for most recently.
 */
package atws.shared.activity.mta;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import alerts2.AlertInfo;

import app.control.Control;
import app.core.AppLog;
import data.quote.Quote;
import app.prompt.SecType;

import atws.shared.localization.AppResources;
import atws.shared.activity.alert.AlertHelper;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.connection.Providers;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.FeatureIntro;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

public abstract class MtaPresenter {

    private final MtaView view;
    private final MtaSubscription subscription;
    private final MtaAlertPanel alertPanel;
    private final View focusRequester;
    private final InputMethodManager inputMethodManager;
    private final ScrollView scrollView;

    public MtaPresenter(MtaView view, MtaSubscription subscription) {
        this.view = view;
        this.subscription = subscription;
        alertPanel = new MtaAlertPanel(view);
        focusRequester = view.findViewById(AppResources.ViewIds.hidden_focus_requester);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        scrollView = (ScrollView) view.findViewById(AppResources.ViewIds.scroll);
        // A touch that starts anywhere on the scroll view hides the soft keyboard; returning false
        // leaves normal scrolling untouched.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    inputMethodManager.hideSoftInputFromWindow(scrollView.getApplicationWindowToken(), 0);
                }
                return false;
            }
        });
    }

    public void onResume() {
        focusRequester.requestFocus();
        // The "take a moment" dialog (id 120) is shown only once, since the flag is set before the
        // dialog is shown.
        if (!ApplicationSettings.instance.isMtaShown()) {
            ApplicationSettings.instance.setMtaShown(true);
            view.getActivity().showDialog(120);
        }
        if (!FeatureIntro.MTA.isShown()) {
            FeatureIntro.MTA.markShown();
        }
        // The panel is filled with the current alert before being bound to the subscription.
        setAlert(subscription.getAlertInfo());
        alertPanel.bind(subscription);
    }

    public void onSaveInstanceState(Bundle saveInstanceState) {
        // The panel's state is saved first, then the alert is shown in the panel if it has loaded.
        alertPanel.saveState(subscription);
        AlertInfo alert = subscription.getAlertInfo();
        if (alert != null) {
            alertPanel.show(alert, true);
        } else {
            AppLog.debug("onSaveInstanceStateGuarded MTA alert not yet loaded");
        }
    }

    public void onPause() {
        alertPanel.pause();
    }


    public void setAlert(AlertInfo alertInfo) {
        alertPanel.update(alertInfo);
    }

    public void selectContract() {
        Intent toRun = new Intent(getActivity(), Providers.getNavigation().getSelectContractActivityClass());
        toRun.putExtra("atws.form.selectcontract.returnToParent", true);
        toRun.putExtra("atws.activity.transparent", true);
        // Passes the BAG type code as the contract picker's security-type filter.
        toRun.putExtra("atws.form.selectcontract.secTypeFilter", new String[]{SecType.BAG.getCode()});
        getActivity().startActivityForResult(toRun, RequestCodes.SELECT_CONTRACT);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful result of the contract-picker request that carries data.
        if (requestCode == RequestCodes.SELECT_CONTRACT && resultCode == Activity.RESULT_OK && data != null) {
            ContractSelectedParcelable csp = null;
            final Bundle extras = data.getExtras();
            if (extras != null) {
                csp = ContractSelectedParcelable.fromIntent(data);
            }

            if (csp != null) {
                // Items are added to the alert before the panel is cleared, then a chosen future
                // triggers the future-roll confirmation.
                subscription.buildAlertMessage(csp);
                alertPanel.clear();
                checkContractType(csp);
            }
        }

    }

    private void checkContractType(ContractSelectedParcelable csp) {
        Quote quote = csp.getQuote();
        SecType sectType = SecType.forCode(quote.getSecTypeCode());
        if (SecType.FUTURE.equals(sectType)) {
            subscription.showFutureRoll();
        }
    }

    public Dialog onCreateDialog(int id) {
        // Id 72 is the future-roll dialog's id, 108 the email prompt and 120 the "take a moment"
        // notice; any other id gives null.
        if (id == 72) {
            return subscription.createFutureRollDialog();
        } else if (id == 108) {
            final Runnable onAckRunnable = new Runnable() {
                @Override
                public void run() {
                    // Removing the dialog on acknowledge makes the next showDialog(108) build it
                    // again with a fresh message.
                    view.getActivity().removeDialog(108);
                }
            };

            String msg = AppResources.getString(Control.getInstance().getAccountInfo().isMultiAccount()
                    ? AppResources.StringIds.PLEASE_ENTER_EMAIL_TO_RECEIVE_TRADE_NOTIFICATIONS
                    : AppResources.StringIds.PLEASE_ENTER_EMAIL_TO_RECEIVE_NOTIFICATIONS);

            return UiUtils.createMessageDialogText(view.getActivity(), msg, onAckRunnable);
        } else if (id == 120) {
            return UiUtils.createAlertBuilder(view.getActivity())
                    .setTitle(AppResources.StringIds.TRADING_ASSISTANT)
                    .setMessage(AppResources.StringIds.MTA_TAKE_A_MOMENT)
                    .setPositiveButton(AppResources.StringIds.OK, null)
                    .create();
        }
        return null;
    }

    public boolean onBackKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always requests a save with no extra action, and the key is consumed whatever
            // validateAlert decides.
            pendingSave = true;
            pendingAction = null;
            validateAlert(pendingSave, pendingAction);
            return true;
        }
        return false;
    }


    private boolean pendingSave;
    private Runnable pendingAction;

    /**
     * Returns true only when the caller may leave at once: no alert has loaded yet, or the alert
     * is suppressed by the subscription's config. In those cases onProceed also runs if
     * dialMtaIfNoAlert is set. When shouldShowMta fails, dialog 108 is shown and nothing is saved.
     * Otherwise the alert is saved and the action, or onProceed when none was given, runs after
     * the save.
     */
    public boolean validateAlert(boolean dialMtaIfNoAlert, Runnable errMtaAction) {
        pendingSave = dialMtaIfNoAlert;
        pendingAction = errMtaAction;
        AlertInfo alert = subscription.getAlertInfo();
        if (alert == null) {
            if (dialMtaIfNoAlert) {
                onProceed();
            }
            return true;
        }
        // The panel shows the alert with false here, while onSaveInstanceState passes true.
        alertPanel.show(alert, false);

        final boolean isSuppressed = AlertHelper.isSuppressed(subscription.getMtaConfig(), alert);
        if (isSuppressed) {
            if (dialMtaIfNoAlert) {
                onProceed();
            }
            return true;
        }
        if (!shouldShowMta(alert)) {
            view.getActivity().showDialog(108);
            return false;
        }
        if (pendingAction == null) {
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    onProceed();
                }
            };
        }
        subscription.saveAlert(false, pendingAction);
        return false;
    }


    private Activity getActivity() {
        return view.getActivity();
    }

    /**
     * A disabled panel always passes. Multi-account users pass for alerts that are not contract
     * level. Otherwise an alert with a symbol passes only if that symbol's type is supported, and
     * one with a blank symbol passes only if it is visible.
     */
    private boolean shouldShowMta(final AlertInfo alert) {
        if (!alertPanel.isEnabled()) {
            return true;
        }

        String alertSymbol = alert.getSymbol();
        if (Control.getInstance().getAccountInfo().isMultiAccount() && !alert.isContractLevel()) {
            return true;
        }

        if (!AppLog.isBlank(alertSymbol)) {
            return AlertHelper.isTypeSupported(alertSymbol);
        } else {
            return alert.isVisible();
        }
    }

    protected abstract void onProceed();

    public void onStart() {
        alertPanel.update(subscription.getAlertInfo());
    }

    public void onStop() {
        alertPanel.stop();
    }
}
