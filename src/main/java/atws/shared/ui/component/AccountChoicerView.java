/*
 * Presents the accounts or allocations picked by a flag value as a spinner, but a touch opens an
 * account chooser dialog instead of the spinner's own popup. onResume registers an inner listener
 * with the global Control and builds the adapter, and onPause removes it and clears the local
 * selection, so the two calls must be paired. Choices made in the dialog and the fallback chosen
 * by updateAdapterSelection both go through m_allocationDialogListener. That listener moves the
 * spinner through a handler message, tells the registered listeners and stores the account.
 * Control callbacks either move the selection or post a runnable that re-runs updateAdapter.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import account.Account;
import account.AccountChangeListener;
import account.AccountUpdateListener;
import account.AllocationDataHolder;
import account.CompletionListener;

import app.control.Control;
import app.core.AppLog;

import atws.shared.R;
import atws.shared.accountchooser.AccountChooserDialog;
import atws.shared.accountchooser.AllocationDialogListener;
import atws.shared.accountchooser.ChooserMode;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner to switch between accounts/allocations.
 */
public class AccountChoicerView extends AppCompatSpinner {
    /**
     * Message code handled by AccountListener's handler; arg1 carries the adapter position to
     * select.
     */
    protected static final int ACCOUNT_CHANGED = 1;

    /**
     * Replaced by updateAdapter whenever the account set changes, so each style setter stores its
     * value in a field for later adapters as well as pushing it to this one.
     */
    private AccountAdapter m_adapter;
    private boolean m_boldAppearance;
    /**
     * One shared instance, so onComplete can remove a refresh still queued on the handler before
     * it schedules another. It rebuilds the adapter and then calls UiUtils.fixExpanderWidth on
     * this view.
     */
    private Runnable UPDATE_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            updateAdapter();
            UiUtils.fixExpanderWidth(AccountChoicerView.this);
        }
    };
    /**
     * Used as the sendRequest argument when switchAccount runs and written into the dialog bundle.
     */
    private boolean m_sendRequest = true;
    /**
     * Notified on every selection passed through m_allocationDialogListener, including the one
     * that updateAdapterSelection makes on each adapter update.
     */
    private final List<AccountChangeListener> m_accountListenerList = new ArrayList<AccountChangeListener>();
    private float m_customTextSize;
    /**
     * Handed unchanged to AllocationDataHolder.getAllocationsByFlags by accounts(); changing it
     * through showAllocations has no effect until the next updateAdapter.
     */
    private long m_showAllocMode = 65L;
    /**
     * Theme text color taken when the view is built; readAttributes uses it as the default for the
     * text_color attribute.
     */
    private int m_mainColor = UiUtils.getThemeColorForView(this, R.attr.primary_text);
    /**
     * Screen-local selection; while it is null, the global selected account from Control is used
     * instead, and onPause resets it to null.
     */
    private Account m_selectedAccount;
    /**
     * Non-null only while the chooser dialog is open; it blocks a second dialog and is cleared on
     * dismiss or detach.
     */
    private AccountChooserDialog m_expandableAllocationDialog;
    private boolean m_respectPrivacyMode = true;
    private final AccountListener m_accountListener = new AccountListener();

    /**
     * Order matters: the spinner selection is queued first, then the external listeners are told,
     * and the account is stored as the local selection last.
     */
    protected final AllocationDialogListener m_allocationDialogListener = new AllocationDialogListener() {
        @Override
        public void onAccountSelected(Account selectedAccount) {
            m_accountListener.onAccountChanged(selectedAccount);

            for (AccountChangeListener accountChangeListener : m_accountListenerList) {
                accountChangeListener.onAccountChanged(selectedAccount);
            }

            selectedAccount(selectedAccount);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public List<String> getAllowedAccountIds() {
            List<String> accountIds = new ArrayList<String>();
            for (Account acct : accounts()) {
                String accountId = acct.getAllocationOrCode();
                if (AppLog.isNullOrEmpty(m_allowedAllocIds) || m_allowedAllocIds.contains(accountId)) {
                    accountIds.add(accountId);
                }
            }
            return accountIds;
        }
    };

    /**
     * When true, a fallback choice in updateAdapterSelection switches the application account;
     * when false it only becomes the local selection.
     */
    private boolean m_changeAccount = true;
    private ChooserMode m_allocationDisplayMode = ChooserMode.PRIMARY_CHOOSER;
    /**
     * Empty means every listed account is offered by the dialog listener.
     */
    private List<String> m_allowedAllocIds = new ArrayList<String>(1);

    protected AccountAdapter adapter() {
        return m_adapter;
    }

    protected Account selectedAccount() {
        return m_selectedAccount;
    }

    protected boolean respectPrivacyMode() {
        return m_respectPrivacyMode;
    }

    /**
     * The color is kept for later adapters and set on the current one; already drawn views change
     * only when getView runs again.
     */
    public void mainColor(int mainColor) {
        m_mainColor = mainColor;

        if (adapter() != null) {
            adapter().setTextColor(mainColor);
        }
    }

    public void addAccounListener(AccountChangeListener listener) {
        m_accountListenerList.add(listener);
    }

    public void removeAccounListener(AccountChangeListener listener) {
        m_accountListenerList.remove(listener);
    }

    public void setBoldAppearance(boolean boldAppearance) {
        m_boldAppearance = boldAppearance;

        if (adapter() != null) {
            adapter().setBold(boldAppearance);
        }
    }

    public void setCustomtextSize(float customtextSize) {
        m_customTextSize = customtextSize;

        if (adapter() != null) {
            adapter().setTextSize(customtextSize);
        }
    }

    public void changeAccount(boolean changeAccount) {
        m_changeAccount = changeAccount;
    }

    void sendRequest(boolean sendRequest) {
        m_sendRequest = sendRequest;
    }

    /**
     * Only stores the flags; call updateAdapter to load the matching accounts.
     */
    public void showAllocations(long consts) {
        m_showAllocMode = consts;
    }

    public void selectedAccount(Account selectedAccount) {
        m_selectedAccount = selectedAccount;
    }

    public void allocationDisplayMode(ChooserMode mode) {
        m_allocationDisplayMode = mode;
    }

    public void allowedAllocIds(List<String> allowedAllocIds) {
        m_allowedAllocIds = allowedAllocIds;
    }

    public void respectPrivacyMode(boolean respectPrivacyMode) {
        m_respectPrivacyMode = respectPrivacyMode;
    }

    /**
     * Prepares and initializes a new instance of the {@see AccountChoicerView} class.
     */
    public AccountChoicerView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Prepares and initializes a new instance of the {@see AccountChoicerView} class.
     */
    public AccountChoicerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Prepares and initializes a new instance of the {@see AccountChoicerView} class.
     */
    public AccountChoicerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    protected static Control control() {
        return Control.getInstance();
    }

    /**
     * Returns the local choice if there is one, otherwise the account selected in Control.
     */
    public static Account getSelectedAccountOrGlobal(Account selectedAccount) {
        return selectedAccount != null ? selectedAccount : control().getSelectedAccount();
    }

    /**
     * Chooses the layout with the privacy variant while privacy mode is respected.
     */
    protected int customComboTextResid() {
        return m_respectPrivacyMode ? R.layout.custom_combo_text_with_privacy : R.layout.custom_combo_text;
    }

    protected void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        // Long clicks are turned off; onTouchEvent turns each touch release into a click that
        // opens the chooser.
        setLongClickable(false);
    }

    /**
     * If an allocation holder exists and disallows the account, an alert is logged and nothing
     * changes. With no holder, any account goes through. On success Control activates it, sending
     * a request only if asked, and a short toast is shown.
     */
    public static void switchAccount(Account newAccount, boolean sendRequest, Context context) {
        Control control = control();
        AllocationDataHolder allocationDataHolder = control.getAllocationHolder();
        if (!(allocationDataHolder == null || allocationDataHolder.isAllowedAccount(newAccount))) {
            AppLog.logAlert(String.format("Ignored to switch application to allocation %s since %s isn't allowed", newAccount, newAccount.getType()));
            return;
        }

        control.activateAccount(newAccount, sendRequest);
        Toast.makeText(context, R.string.SWITCH_ACCOUNT, Toast.LENGTH_SHORT).show();
    }

    /**
     * The adapter is rebuilt only if the size or content differs. For example, an adapter holding
     * [A, B] and a new list [A, C] have the same count, but containsAll fails, so it is rebuilt.
     * [B, A] passes both checks and is kept, even though the order differs.
     */
    public void updateAdapter() {
        List<Account> acoountList = accounts();
        // recreate the adapter only when the account list has changed
        if (m_adapter == null || m_adapter.getCount() == 0 || m_adapter.getCount() != acoountList.size() || !m_adapter.getAccounts().containsAll(acoountList)) {
            m_adapter = new AccountAdapter(
                    getContext(),
                    customComboTextResid(),
                    R.id.custom_combo_text,
                    acoountList,
                    m_mainColor,
                    m_customTextSize,
                    m_boldAppearance);

            m_adapter.setDropDownViewResource(R.layout.drop_down_with_extra_text_item);
            setAdapter(m_adapter);
        }

        // Queued positions were computed against the previous adapter, so they are dropped;
        // updateAdapterSelection sends a fresh one.
        m_accountListener.handler.removeMessages(ACCOUNT_CHANGED);

        updateAdapterSelection();
    }

    public void updateAdapterSelection() {
        Account selectedAccount = getSelectedAccountOrGlobal(m_selectedAccount);
        // The fallback applies only with no local selection and a non-empty list that lacks the
        // global account. For example, a global account X with the list [A, B] picks A. A local
        // selection missing from the list is left alone, and its position of -1 is ignored by the
        // handler.
        if (m_selectedAccount == null && adapter().getCount() > 0 && adapter().getPosition(selectedAccount) < 0) {
            Account acceptedAccount = adapter().getItem(0);

            if (m_changeAccount) {
                switchAccount(acceptedAccount, m_sendRequest, getContext());
            } else {
                selectedAccount(acceptedAccount);
            }

            String message = String.format(
                    "AccountChoicerView.updateAdapter: application global account %s is out of range for displaying screen, switching to %s",
                    selectedAccount,
                    acceptedAccount);

            AppLog.logWithFlag(message, true);
            selectedAccount = acceptedAccount;
        }

        // Runs on every call, even when nothing changed, so listeners hear the selection after
        // each updateAdapter.
        m_allocationDialogListener.onAccountSelected(selectedAccount);
    }

    protected List<Account> accounts() {
        return AllocationDataHolder.getAllocationsByFlags(m_showAllocMode);
    }

    /**
     * @see View#onTouchEvent(MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed without calling the spinner's own handling; only a release leads
        // to the dialog.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Replaces the spinner popup with the chooser dialog and reports the click as handled.
        showAllocationDialog();
        return true;
    }

    /**
     * Shows dialog which displays account list.
     */
    protected void showAllocationDialog() {
        if (m_expandableAllocationDialog != null) {
            return;
        }

        // The dialog reports choices and cancel through m_allocationDialogListener and is set up
        // from the bundle built below.
        m_expandableAllocationDialog = new AccountChooserDialog(getContext(), createAllocationDialogBundle(), m_allocationDialogListener);
        m_expandableAllocationDialog.show();
        // Clearing the field on dismiss lets the next click open a new dialog.
        m_expandableAllocationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_expandableAllocationDialog = null;
            }
        });

        // Anchors the dialog at the top, shifted down to this view's screen Y minus its height.
        // For example, a view 48 px tall at screen y 300 gives y 252.
        int[] location = new int[2];
        getLocationOnScreen(location);
        Window window = m_expandableAllocationDialog.getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        // The window parameters are copied into a new object and set back, so the window takes the
        // changed position.
        WindowManager.LayoutParams result = new WindowManager.LayoutParams();
        result.copyFrom(layout);
        result.y = location[1] - getHeight();
        result.gravity = Gravity.TOP;
        window.setAttributes(result);
    }

    protected Bundle createAllocationDialogBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(AccountChooserDialog.sendAccountChangeRequestKey, m_sendRequest);
        bundle.putBoolean(AccountChooserDialog.changeAccountKey, m_changeAccount);
        bundle.putString("expandable_allocation_display_mode", m_allocationDisplayMode.name());

        // The selected id is sent only for a local selection; otherwise the dialog receives none.
        if (m_selectedAccount != null) {
            bundle.putString(AccountChooserDialog.selectedAllocationIdKey, m_selectedAccount.getAllocationOrCode());
        }

        bundle.putBoolean(AccountChooserDialog.respectPrivacyModeKey, m_respectPrivacyMode);
        return bundle;
    }

    /**
     * View is not attached to window, close dialog.
     *
     * @see AppCompatSpinner#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        // Closing the dialog here keeps it from staying open after this view has left its window.
        super.onDetachedFromWindow();

        if (m_expandableAllocationDialog != null) {
            m_expandableAllocationDialog.dismiss();
            m_expandableAllocationDialog = null;
        }
    }

    /**
     * Loads the attributes defined in layout file.
     */
    protected void readAttributes(Context context, AttributeSet attrs) {
        // Text size is read as an int, and 0 keeps the layout's own size, since getView applies
        // only sizes above 0. Errors are logged, and the array is recycled in every case.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AccountChoicerView, 0, 0);
        try {
            m_mainColor = a.getColor(R.styleable.AccountChoicerView_text_color, m_mainColor);
            m_customTextSize = a.getInt(R.styleable.AccountChoicerView_text_size, 0);
            m_boldAppearance = a.getBoolean(R.styleable.AccountChoicerView_bold, false);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            a.recycle();
        }
    }

    /**
     * Stops Control callbacks and drops the local choice, so the next onResume falls back to the
     * global account.
     */
    public void onPause() {
        control().removeListener(m_accountListener);
        selectedAccount(null);
    }

    /**
     * Registers before rebuilding, so account events that arrive during the rebuild are not lost.
     */
    public void onResume() {
        control().addListener(m_accountListener);
        updateAdapter();
    }

    /**
     * Keeps its own copy of the accounts for updateAdapter's comparison. It restyles the closed
     * spinner text in getView, while drop-down rows are decorated by AccountItemDecorator.
     */
    protected static class AccountAdapter extends ArrayAdapter<Account> {
        private int textColor;
        private float textSize;
        private boolean bold;
        private final List<Account> accounts;
        private final AccountItemDecorator itemDecorator;

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        public void setTextSize(float textSize) {
            this.textSize = textSize;
        }

        public void setBold(boolean bold) {
            this.bold = bold;
        }

        public List<Account> getAccounts() {
            return accounts;
        }

        public AccountAdapter(Context context, int layoutId, int textViewResourceId, List<Account> objects, int textColor, float textSize, boolean bold) {
            super(context, layoutId, textViewResourceId, objects);
            // A separate copy, so later changes to the list passed in do not alter what
            // updateAdapter compares against.
            this.accounts = new ArrayList<Account>(objects);
            this.textColor = textColor;
            this.textSize = textSize;
            this.bold = bold;
            itemDecorator = new AccountItemDecorator(context);
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            Account account = getItem(position);
            itemDecorator.decorate(view, account);
            return view;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Account account = getItem(position);
            TextView item = (TextView) view.findViewById(R.id.custom_combo_text);
            // While the stopAuth account state is false, the all-accounts entry shows the
            // ALL_ACCOUNTS string instead of its label; a null item shows empty text.
            if (!AccountChoicerView.control().stopAuth().getAccountState() && account != null && account.isAllCode()) {
                item.setText(R.string.ALL_ACCOUNTS);
            } else {
                item.setText(account != null ? account.getDisplayLabel() : "");
            }
            if (item instanceof PrivacyModeTextView) {
                PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) item, account);
            }
            item.setTextColor(textColor);
            // The size is in pixels; 0 or less leaves the layout's size untouched.
            if (textSize > 0) {
                item.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            // Bold is turned on or off here, so recycled views follow the current flag.
            if (bold) {
                item.setTypeface(item.getTypeface(), Typeface.BOLD);
            } else {
                item.setTypeface(Typeface.create(item.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            }
            return view;
        }

    }

    /**
     * Listens to Control. Selection changes go through the handler as ACCOUNT_CHANGED messages, so
     * updateAdapter can drop stale ones, and list changes are posted as runnables that call
     * updateAdapter.
     */
    protected class AccountListener implements CompletionListener, AccountUpdateListener {

        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    case ACCOUNT_CHANGED:
                        // A position of -1, for an account that is not listed, is ignored.
                        if (msg.arg1 >= 0 && msg.arg1 < getAdapter().getCount()) {
                            setSelection(msg.arg1);
                        }
                        break;
                }
            }
        };

        @Override
        public void onAccountChanged(final Account ac) {
            // Nothing is sent when the account is already selected; getPosition yields -1 for an
            // account not in the adapter, which the handler skips.
            if (!AppLog.isEqual(getSelectedItem(), ac)) {
                Message m = new Message();
                m.what = ACCOUNT_CHANGED;
                m.arg1 = ((ArrayAdapter<Account>) getAdapter()).getPosition(ac);
                handler.sendMessage(m);
            }
        }

        @Override
        public void onComplete() {
            handler.removeCallbacks(UPDATE_RUNNABLE);
            if (accounts().contains(control().getSelectedAccount())) {
                BaseTwsPlatform.post(UPDATE_RUNNABLE);
            } else {
                // selected account is not in the list yet, retry a bit later
                handler.postDelayed(UPDATE_RUNNABLE, 1500);
            }
        }

        @Override
        public void onAccountUpdated(Account account) {
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    updateAdapter();
                }
            });
        }
    }
}
