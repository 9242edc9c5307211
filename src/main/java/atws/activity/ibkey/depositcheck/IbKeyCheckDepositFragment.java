/*
 * Collects a check deposit: it lets the user pick an account, optionally mark one as the default,
 * enter an amount and photograph both sides of the check, then hands it all to a host listener.
 * createFragment puts the accounts and a default index into the arguments. onCreateGuarded copies
 * the accounts and sets up the photo placeholders, and onCreateViewGuarded wires the views and
 * restores the default index and validity flags. CheckSlot keeps each photo across view
 * recreation, AccountSelector shows a spinner or a label, and DefaultAccountBox tracks the default
 * index through a check box fed by the spinner position.
 */
package atws.activity.ibkey.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.core.AppLog;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.directdebit.DirectDebitAccount;

import com.ib.ibkey.Labeled;

import java.text.NumberFormat;
import java.text.ParseException;

public class IbKeyCheckDepositFragment extends IbKeyBaseFragment {
    /**
     * Callbacks to the host. Each photo callback fires from either the image or the text button of
     * its slot. onSubmit receives the parsed amount, which is NaN when the text does not parse,
     * and the default account id or null.
     */
    interface OnDepositListener {
        void onCheckFrontClicked();

        void onCheckBackClicked();

        void onSubmit(DirectDebitAccount account, double amount, String defaultAccount);
    }

    /**
     * Set by the host. Every callback checks it for null, so clicks made before it is set are
     * ignored.
     */
    private OnDepositListener m_listener;
    private DirectDebitAccount[] m_accounts;
    private Button m_submitBtn;
    private final CheckSlot m_checkFront = new CheckSlot();
    private final CheckSlot m_checkBack = new CheckSlot();
    private AccountSelector m_accountSelector;
    private DefaultAccountBox m_defaultAccount;
    /**
     * Holds the default index while m_defaultAccount is gone between onDestroyView and a new view;
     * -1 means no default.
     */
    private int m_defaultAccountIndex = -1;
    private TextInputLayout m_amountIL;
    private static final String ACCOUNTS = "IbKeyCheckDepositFragment.accounts";
    private static final String ACCOUNT_DEFAULT = "IbKeyCheckDepositFragment.accountDefault";
    private static final String CHECK_FRONT_VALIDITY = "IbKeyCheckDepositFragment.checkFrontValidity";
    private static final String CHECK_BACK_VALIDITY = "IbKeyCheckDepositFragment.checkBackValidity";

    /**
     * Uses the default locale, so the amount is parsed with the device's grouping and decimal
     * rules.
     */
    private final NumberFormat m_numberFormat = NumberFormat.getInstance();

    public void setOnIbKeyCheckDepositFragmentListener(OnDepositListener listener) {
        m_listener = listener;
    }

    /**
     * Sets or clears the error state of the amount field from the given notice.
     */
    public void setAmountValidation(Labeled notice) {
        setEditTextErrorState(m_amountIL, notice);
    }

    public void setCheckFront(Bitmap bitmap) {
        m_checkFront.setImage(bitmap);
    }

    public void setCheckFrontValid(boolean isValid) {
        m_checkFront.setValid(isValid);
    }

    public void setCheckBack(Bitmap bitmap) {
        m_checkBack.setImage(bitmap);
    }

    public void setCheckBackValid(boolean isValid) {
        m_checkBack.setValid(isValid);
    }

    /**
     * Stores the accounts and the index of defaultAccount in the arguments. The search walks down
     * from the last index and stops at the first match or at 0, so index 0 is used when nothing
     * matches. With ids [A, B, C] and default B it checks 2 and stops at 1; with default Z it ends
     * at 0. With a null default or no accounts the key is left out, and later reads fall back to
     * -1.
     */
    public static IbKeyCheckDepositFragment createFragment(
            DirectDebitAccount[] accounts,
            String defaultAccount) {

        IbKeyCheckDepositFragment fragment = new IbKeyCheckDepositFragment();
        Bundle args = createBundle(0);
        args.putParcelableArray(ACCOUNTS, accounts);
        if (defaultAccount != null && accounts.length > 0) {
            int accountIndex = accounts.length - 1;
            while (accountIndex > 0 && !accounts[accountIndex].getAccountId().equals(defaultAccount)) {
                --accountIndex;
            }
            args.putInt(ACCOUNT_DEFAULT, accountIndex);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // The bundle returns the array typed as Parcelable[], so the elements are copied into a
        // DirectDebitAccount[] made by the creator rather than cast.
        Parcelable[] accountParcelables = getArguments().getParcelableArray(ACCOUNTS);
        m_accounts = DirectDebitAccount.CREATOR.newArray(accountParcelables.length);
        System.arraycopy(accountParcelables, 0, m_accounts, 0, accountParcelables.length);

        // Placeholders and labels are loaded once per fragment instance, not once per view,
        // because the slots outlive view recreation. Both slots share the same camera drawable.
        Drawable emptyImage = AppCompatResources.getDrawable(getContext(), R.drawable.tws_camera);
        CharSequence emptyFrontLabel = getResources().getText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_CHECK_FRONT);
        CharSequence retakeFrontLabel = getResources().getText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_CHECK_FRONT_RETAKE);
        m_checkFront.setPlaceholder(emptyImage, emptyFrontLabel, retakeFrontLabel);
        CharSequence emptyBackLabel = getResources().getText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_CHECK_BACK);
        CharSequence retakeBackLabel = getResources().getText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_CHECK_BACK_RETAKE);
        m_checkBack.setPlaceholder(emptyImage, emptyBackLabel, retakeBackLabel);
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ibkey_check_deposit_fragment, container, false);

        CheckBox defaultAccountCB = (CheckBox) view.findViewById(R.id.defaultCheckbox);
        // On first creation the index comes from the arguments. After a restore it is the value
        // saved by onSaveInstanceGuarded, which reflects any ticks the user made.
        int defaultAccountIndex;
        if (savedInstanceState == null) {
            defaultAccountIndex = getArguments().getInt(ACCOUNT_DEFAULT, -1);
        } else {
            defaultAccountIndex = savedInstanceState.getInt(ACCOUNT_DEFAULT, -1);
        }
        m_defaultAccount = new DefaultAccountBox(defaultAccountCB, defaultAccountIndex);

        ViewSwitcher accountPanel = (ViewSwitcher) view.findViewById(R.id.accountPanel);
        // Needs m_defaultAccount first, since the selector shows or hides its check box and feeds
        // it the spinner position.
        m_accountSelector = new AccountSelector(accountPanel, m_accounts, m_defaultAccount);

        m_amountIL = (TextInputLayout) view.findViewById(R.id.amountHolder);

        ImageButton checkFrontIB = (ImageButton) view.findViewById(R.id.checkFrontImage);
        Button checkFrontBtn = (Button) view.findViewById(R.id.checkFrontButton);
        // bind also redraws any photo set earlier, so a photo taken before the view was recreated
        // reappears.
        m_checkFront.bind(checkFrontIB, checkFrontBtn, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onCheckFrontClicked();
                }
            }
        });

        ImageButton checkBackIB = (ImageButton) view.findViewById(R.id.checkBackImage);
        Button checkBackBtn = (Button) view.findViewById(R.id.checkBackButton);
        m_checkBack.bind(checkBackIB, checkBackBtn, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onCheckBackClicked();
                }
            }
        });

        m_submitBtn = (Button) view.findViewById(R.id.actionButton);
        m_submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onSubmitClicked();
            }
        });

        // Only the first creation preselects the default account, and with a single account
        // position 0 is a no-op. The spinner then reports the position, which ticks the check box
        // because the pending and default indices match.
        if (savedInstanceState == null) {
            if (defaultAccountIndex != -1) {
                m_accountSelector.selectAccount(defaultAccountIndex);
            }
        } else {
            // Restored validity defaults to true when the key is absent.
            m_checkFront.setValid(savedInstanceState.getBoolean(CHECK_FRONT_VALIDITY, true));
            m_checkBack.setValid(savedInstanceState.getBoolean(CHECK_BACK_VALIDITY, true));
        }
        return view;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // m_defaultAccount is null after onDestroyView; the index kept there is saved instead.
        outState.putInt(ACCOUNT_DEFAULT, m_defaultAccount != null ? m_defaultAccount.getDefaultIndex() : m_defaultAccountIndex);
        outState.putBoolean(CHECK_FRONT_VALIDITY, m_checkFront.isValid());
        outState.putBoolean(CHECK_BACK_VALIDITY, m_checkBack.isValid());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the views are dropped; images, labels and validity stay for the next bind.
        m_checkFront.unbind();
        m_checkBack.unbind();

        m_accountSelector = null;
        // Copied out so onSaveInstanceGuarded can still save the user's choice while no view
        // exists.
        if (m_defaultAccount != null) {
            m_defaultAccountIndex = m_defaultAccount.getDefaultIndex();
        }
        m_defaultAccount = null;
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();

        m_accounts = null;

        // release recycles the held bitmaps, so the slots must not be drawn again after this
        // point.
        m_checkFront.release();
        m_checkBack.release();
    }

    /**
     * Gathers the form and passes it to the listener without validating anything.
     * NumberFormat.parse reads the leading number, so in an English locale "1,234.50" gives 1234.5
     * and "12abc" gives 12. Text with no leading number, including empty text, throws, and the
     * amount becomes NaN after the message is logged.
     */
    private void onSubmitClicked() {
        if (m_listener != null) {
            DirectDebitAccount selectedAccount = m_accountSelector.getSelectedAccount();
            double amount;
            try {
                amount = m_numberFormat.parse(m_amountIL.getEditText().getText().toString()).doubleValue();
            } catch (ParseException e) {
                AppLog.logAlert(e.getMessage());
                amount = Double.NaN;
            }
            // A default index of -1 yields null. Any other index is mapped to an account id
            // through the selector, so index 1 with ids [A, B] sends B.
            int defaultAccountIndex = m_defaultAccount.getDefaultIndex();
            String defaultAccountId = defaultAccountIndex >= 0
                    ? m_accountSelector.getAccount(defaultAccountIndex).getAccountId()
                    : null;
            m_listener.onSubmit(selectedAccount, amount, defaultAccountId);
        }
    }

    /**
     * Holds one side of the check: its photo, placeholder, labels and validity, plus the two views
     * it draws into while bound. The data lives as long as the fragment, while the views come and
     * go with bind and unbind.
     */
    private static class CheckSlot {
        private Drawable placeholder;
        private CharSequence emptyLabel;
        private CharSequence retakeLabel;
        private Bitmap image;
        /**
         * Stored inverted so that the default false means valid.
         */
        private boolean invalid;
        private ImageButton imageButton;
        private Button textButton;

        boolean isValid() {
            return !invalid;
        }

        /**
         * Both show methods need bound views, so callers check imageButton first.
         */
        private void showEmptyState() {
            imageButton.setImageDrawable(placeholder);
            textButton.setText(emptyLabel);
        }

        private void showImageState() {
            imageButton.setImageBitmap(image);
            textButton.setText(retakeLabel);
        }

        void setPlaceholder(Drawable emptyImage, CharSequence emptyLabel, CharSequence retakeLabel) {
            this.placeholder = emptyImage;
            this.emptyLabel = emptyLabel;
            this.retakeLabel = retakeLabel;
        }

        /**
         * Both buttons share the listener, so tapping either the photo or its label requests a
         * capture.
         */
        void bind(ImageButton imageButton, Button textButton, View.OnClickListener listener) {
            this.imageButton = imageButton;
            this.imageButton.setOnClickListener(listener);
            this.textButton = textButton;
            this.textButton.setOnClickListener(listener);
            if (this.image == null) {
                showEmptyState();
            } else {
                showImageState();
            }
        }

        void unbind() {
            this.imageButton = null;
            this.textButton = null;
        }

        /**
         * Recycles the bitmap, after which it must not be drawn. It is called only when the
         * fragment is destroyed.
         */
        void release() {
            placeholder = null;
            emptyLabel = null;
            retakeLabel = null;
            if (image != null) {
                image.recycle();
            }
            image = null;
        }

        /**
         * The image button is set activated when the slot is invalid. While unbound, only the flag
         * changes.
         */
        void setValid(boolean isValid) {
            invalid = !isValid;
            if (imageButton != null) {
                imageButton.setActivated(invalid);
            }
        }

        /**
         * Null clears the photo and restores the placeholder only when a photo was present. While
         * unbound, a new bitmap is just stored and shown at the next bind.
         */
        void setImage(Bitmap image) {
            if (image == null) {
                if (this.image != null) {
                    if (imageButton != null) {
                        showEmptyState();
                    }
                    this.image = null;
                }
            } else {
                this.image = image;
                if (imageButton != null) {
                    showImageState();
                }
            }
        }
    }

    /**
     * Shows a spinner, ViewSwitcher child 0, for more than one account, and a plain label, child
     * 1, for a single account. It needs at least one account, since an empty array fails at
     * accounts[0].
     */
    private static class AccountSelector {
        private final Spinner spinner;
        private final DirectDebitAccount singleAccount;
        private final DefaultAccountBox defaultAccountBox;

        AccountSelector(ViewSwitcher viewSwitcher, DirectDebitAccount[] accounts, DefaultAccountBox defaultAccountBox) {
            this.defaultAccountBox = defaultAccountBox;
            // The default check box is shown only in spinner mode, since a single account offers
            // no choice.
            if (accounts.length > 1) {
                this.defaultAccountBox.show();
                singleAccount = null;
                // create spinner
                viewSwitcher.setDisplayedChild(0);
                spinner = (Spinner) viewSwitcher.getChildAt(0);
                AccountAdapter adapter = new AccountAdapter(viewSwitcher.getContext(), accounts);
                // The listener is set before the adapter, so the first selection also reaches the
                // check box through setPendingIndex.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        AccountSelector.this.defaultAccountBox.setPendingIndex(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                spinner.setAdapter(adapter);
            } else {
                this.defaultAccountBox.hide();
                // create label
                singleAccount = accounts[0];
                spinner = null;
                viewSwitcher.setDisplayedChild(1);
                ((TextView) viewSwitcher.getChildAt(1)).setText(singleAccount.getDisplayName());
            }
        }

        DirectDebitAccount getAccount(int position) {
            if (spinner != null) {
                return (DirectDebitAccount) spinner.getItemAtPosition(position);
            }
            // In label mode only position 0 exists, and any other position throws.
            if (position != 0) {
                throw new IndexOutOfBoundsException("Account at position="
                        + position
                        + " is requested, but there is only one account.");
            }
            return singleAccount;
        }

        DirectDebitAccount getSelectedAccount() {
            return spinner != null ? (DirectDebitAccount) spinner.getSelectedItem() : singleAccount;
        }

        void selectAccount(int position) {
            if (spinner != null) {
                spinner.setSelection(position);
            } else if (position != 0) {
                throw new IndexOutOfBoundsException("Account position to select is "
                        + position
                        + ", but there is only one account.");
            }
        }
    }

    /**
     * Tracks the account index marked as default, -1 for none, and the index the spinner currently
     * shows (pendingIndex). The box shows whether the shown account is the default.
     */
    private static class DefaultAccountBox {
        private final CheckBox checkBox;
        private int defaultIndex;
        private int pendingIndex = -1;

        DefaultAccountBox(CheckBox checkBox, int defaultIndex) {
            this.checkBox = checkBox;
            this.defaultIndex = defaultIndex;
            // Ticking makes the shown account the default, while unticking clears the default only
            // if the shown account is the default. The setChecked call in setPendingIndex also
            // lands here but changes nothing. For example, with default 1, moving the spinner to 2
            // unticks the box, and since 1 ≠ 2 the default stays 1.
            this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean checked) {
                    if (checked) {
                        DefaultAccountBox.this.defaultIndex = pendingIndex;
                    } else if (DefaultAccountBox.this.defaultIndex == pendingIndex) {
                        DefaultAccountBox.this.defaultIndex = -1;
                    }
                }
            });
        }

        int getDefaultIndex() {
            return defaultIndex;
        }

        /**
         * CompoundButton fires its listener only when the checked state actually changes.
         */
        void setPendingIndex(int pendingIndex) {
            this.pendingIndex = pendingIndex;
            checkBox.setChecked(defaultIndex == pendingIndex);
        }

        void show() {
            checkBox.setVisibility(View.VISIBLE);
        }

        void hide() {
            checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter over the account array that uses the position as the item id. By BaseAdapter's
     * default, getView also serves the drop-down list.
     */
    private static class AccountAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final DirectDebitAccount[] accounts;

        @Override
        public Object getItem(int position) {
            return getAccount(position);
        }

        @Override
        public int getCount() {
            return accounts.length;
        }

        public DirectDebitAccount getAccount(int position) {
            return accounts[position];
        }

        AccountAdapter(Context context, DirectDebitAccount[] accounts) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.accounts = accounts;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
// inflate OR cast `convertView` to the instance of the known type
            TextView textView;
            // A reused row is assumed to be the TextView this adapter inflated.
            if (convertView != null) {
                textView = (TextView) convertView;
            } else {
                textView = (TextView) inflater.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
            }
// modify the content
            textView.setText(getAccount(position).getDisplayName());
            return textView;
        }
    }
}
