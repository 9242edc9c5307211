/*
 * Builds an account chooser panel inside a fragment's content view and keeps it in step with the
 * globally selected account held by Control. setupView must run first: it finds the holder layout,
 * creates the item listener and builds the chooser. When the stopAuth account data flag is on, it
 * also subscribes to allocation data so the chooser is rebuilt after each full data delivery.
 * Picking an item forwards the account to AccountSelectionLogic and refreshes the fragment
 * watermark. The pause, resume and release methods forward lifecycle events, and release also
 * drops the allocation subscription.
 */
package atws.activity.base;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDataListener;

import app.control.Control;

import atws.app.R;
import atws.shared.accountchooser.ChooserMode;
import atws.shared.activity.account.AccountSelectionLogic;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.UiUtils;

import java.util.Collections;
import java.util.List;

public class AccountChooserHelper {

    /**
     * Applied to the chooser view on every rebuild, not only when the panel is first created.
     */
    private final boolean privacyMode;
    private LinearLayout accountHolderView;
    private BaseFragment fragment;
    private AccountChoicerHolder accountChoicerPanel;
    private AdapterView.OnItemSelectedListener itemSelectedListener;
    private AccountSelectionLogic accountSelectionLogic;
    /**
     * Null when the account data flag is off, so releaseChooser unsubscribes only when a
     * subscription was made.
     */
    private AllocationDataListener chooserTask;

    public AccountChooserHelper(BaseFragment fragment, boolean privacyMode) {
        this.fragment = fragment;
        this.privacyMode = privacyMode;
    }

    protected void setupView(View contentView) {
        accountHolderView = (LinearLayout) contentView.findViewById(R.id.view_acc_holder);

        // Items can be Account objects or other entries; for those, the string form is looked up
        // as an allocation name. If no account is found, the selection stays unchanged, but the
        // watermark is still refreshed.
        itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AccountChoicerView sub = accountChoicerPanel.getChoicerView();
                Object selAcc = sub.getItemAtPosition(position);
                // For example, a non-Account entry whose text matches no allocation yields null,
                // so only setWatermark runs.
                Account account = (selAcc instanceof Account) ? (Account) selAcc : AllocationDataHolder.findAllocationByName(selAcc.toString());
                if (account != null) {
                    sub.selectedAccount(account);
                    accountSelectionLogic.selectAccount(account);
                }
                fragment.setWatermark();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        setupChooser();

        accountSelectionLogic = new AccountSelectionLogic(contentView, null);

        // With the flag off, the chooser is built only once above and never rebuilt from
        // allocation updates.
        if (Control.getInstance().stopAuth().getAccountDataHolder()) {

            // rebuild the chooser whenever the allocation data changes
            chooserTask = new AllocationDataListener("AccountChooserLogic") {
                @Override
                protected void onAllDataReceived() {
                    // setupChooser is posted to run later rather than called directly from the
                    // data callback.
                    BaseTwsPlatform.post(new Runnable() {
                        @Override
                        public void run() {
                            setupChooser();
                        }
                    });
                }
            };
            chooserTask.subscribe();
        } else {
            chooserTask = null;
        }
    }


    /**
     * Does nothing unless canShowFor accepts the primary chooser mode with an empty allowed-id
     * list. In that case the panel stays null, and pause and resume do nothing. The panel is
     * created once, and its view is reconfigured on every call.
     */
    protected void setupChooser() {
        List<String> allowedIds = Collections.emptyList();
        if (Control.getInstance().getAllocationHolder().canShowFor(ChooserMode.PRIMARY_CHOOSER, allowedIds)) {
            if (accountChoicerPanel == null) {
                FragmentActivity activity = fragment.getActivity();
                accountChoicerPanel = AccountChoicerHolder.createForLayout(activity, fragment.accountSelectorLayout(), false, true,
                        UiUtils.resolveThemeColor(activity, R.attr.secondary_text), true);
                accountChoicerPanel.addTo(accountHolderView);
            }
            AccountChoicerView sub = accountChoicerPanel.getChoicerView();
            // The same flag mask is used below to count allocations, so what is shown and the
            // preselection rule agree.
            sub.showAllocations(130L);
            sub.changeAccount(true);
            sub.respectPrivacyMode(privacyMode);
            if (AllocationDataHolder.getAllocationsByFlags(130L).size() > 1) {
                // with several allocations preselect the selected account, or "All" if it is not a single account
                Account allocation = Control.getInstance().getSelectedAccount();
                // For example, a null selection or one that is not a single account preselects
                // ALL_ACCOUNT.
                if (allocation == null || !allocation.isAccount()) {
                    allocation = Account.ALL_ACCOUNT;
                }
                sub.selectedAccount(allocation);
            }
            sub.allocationDisplayMode(ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
            sub.allowedAllocIds(allowedIds);
            sub.setOnItemSelectedListener(itemSelectedListener);

            updateSelection();
        }
    }

    /**
     * Refreshes the adapter and resets to position 0 with the listener detached, so the reset
     * never reaches selectAccount. It then reattaches the listener and selects the first item
     * equal to the current account.
     */
    private void updateSelection() {
        AccountChoicerView sub = accountChoicerPanel.getChoicerView();
        Account selAccount = Control.getInstance().getSelectedAccount();
        sub.updateAdapter();
        if (selAccount != null) {
            sub.setOnItemSelectedListener(null);
            sub.setSelected(false);
            sub.setSelection(0, false);
            sub.setOnItemSelectedListener(itemSelectedListener);
            // If no item equals the selected account, position 0 stays selected.
            for (int i = 0, len = sub.getCount(); i < len; i++) {
                if (sub.getItemAtPosition(i).equals(selAccount)) {
                    sub.setSelection(i);
                    break;
                }
            }
        }
        sub.updateAdapterSelection();
    }

    /**
     * The panel exists only after setupChooser passed its canShowFor check.
     */
    protected void pauseChooser() {
        if (accountChoicerPanel != null) {
            accountChoicerPanel.pause();
        }
    }

    protected void resumeChooser() {
        if (accountChoicerPanel != null) {
            accountChoicerPanel.resume();
        }
    }

    /**
     * Either field may still be null if setupView never ran or the flag was off.
     */
    protected void releaseChooser() {
        if (accountSelectionLogic != null) {
            accountSelectionLogic.release();
        }
        if (chooserTask != null) {
            chooserTask.unsubscribe();
        }
    }
}
