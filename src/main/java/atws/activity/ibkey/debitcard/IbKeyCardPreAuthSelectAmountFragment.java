/*
 * Collects a merchant, an integer amount and a currency for a pre-authorization and passes them to
 * a MerchantSelectionListener when the action button is tapped. Merchants arrive through
 * setMerchants, possibly after the view is built. Until then the ViewSwitcher shows its first
 * child, the description is hidden and the button is disabled. The merchant list and selected
 * position survive recreation through onSaveInstanceGuarded and onCreateGuarded. Each edit clears
 * the amount field's error, and setAmountValidity sets it again.
 */
package atws.activity.ibkey.debitcard;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.core.AppLog;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.IbKeyValidationResult;
import atws.ibkey.debitcard.Merchant;
import atws.shared.localization.AppResources;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.UiUtils;

import com.ib.ibkey.Labeled;

import java.util.ArrayList;

/**
 * Fragment displaying a panel for entering pre-authorization details:
 * merchant, amount and currency.
 */
public class IbKeyCardPreAuthSelectAmountFragment extends IbKeyBaseFragment {
    /**
     * Keys for the saved instance state; the title key is used in the arguments.
     */
    private static final String MERCHANT_POSITION_SELECTED = "merchantPositionSelected";
    private static final String MERCHANTS = "merchants";
    private static final String TITLE = "title";

    /**
     * Currency codes in spinner order; the ArrayAdapter shows the first entry, USD, as the initial
     * selection.
     */
    public final static String[] CURRENCIES = new String[]{"USD", "EUR", "AUD", "CAD", "CHF", "CNH", "CZK", "DKK", "GBP", "ILS", "INR", "JPY", "HKD", "HUF", "MXN", "NOK", "NZD", "RUB", "SEK", "SGD"};

    private MerchantSelectionListener m_listener;
    private Spinner m_currencySpinner;

    private TextInputLayout m_amountIL;
    private View m_descriptionPanel;
    private View m_actionBtn;
    private ViewSwitcher m_merchantPanel;
    private Spinner m_merchantSpinner;
    private TextView m_infoTV;
    /**
     * Null until setMerchants runs or a saved list is restored; null keeps the merchant panel in
     * its placeholder state.
     */
    private ArrayList<Merchant> m_merchants;
    /**
     * -1 means no spinner selection has happened yet; the spinner listener overwrites it with the
     * chosen row.
     */
    private int m_merchantPositionSelected;

    public void setOnIbKeyCardPreAuthSelectAmountFragmentListener(MerchantSelectionListener listener) {
        m_listener = listener;
    }

    public static IbKeyCardPreAuthSelectAmountFragment createFragment(String title) {

        IbKeyCardPreAuthSelectAmountFragment fragment = new IbKeyCardPreAuthSelectAmountFragment();

        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        if (savedInstanceState == null) {
            m_merchantPositionSelected = -1;
        } else {
            // A list saved as null comes back as null, so the placeholder state survives
            // recreation too.
            m_merchants = savedInstanceState.getParcelableArrayList(MERCHANTS);
            m_merchantPositionSelected = savedInstanceState.getInt(MERCHANT_POSITION_SELECTED);
        }
    }

    @Override
    protected final View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.ibkey_card_preauth_selectamount_fragment, container, false);

        ((TextView) rootView.findViewById(R.id.titleTextView)).setText(getArguments().getString(TITLE));

        m_descriptionPanel = rootView.findViewById(R.id.descriptionPanel);
        m_infoTV = (TextView) m_descriptionPanel.findViewById(R.id.descriptionTextView);

        m_merchantPanel = (ViewSwitcher) rootView.findViewById(R.id.merchantPanel);
        m_merchantSpinner = (Spinner) m_merchantPanel.findViewById(R.id.merchantSpinner);

        m_amountIL = (TextInputLayout) rootView.findViewById(R.id.amountHolder);
        // Any keystroke resets the field to VALID, so an error from setAmountValidity lasts only
        // until the user types again.
        m_amountIL.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEditTextErrorState(m_amountIL, IbKeyValidationResult.VALID);
            }
        });

        m_currencySpinner = (Spinner) rootView.findViewById(R.id.currencySpinner);

        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.support_simple_spinner_dropdown_item, CURRENCIES);
        m_currencySpinner.setAdapter(adapter);

        // Hides the keyboard when a spinner is pressed and returns false, so the spinner still
        // gets the touch and opens its dropdown.
        View.OnTouchListener onTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    UiUtils.hideSoftKeyboardForView(v);
                }
                return false;
            }
        };
        m_merchantSpinner.setOnTouchListener(onTouch);
        m_currencySpinner.setOnTouchListener(onTouch);

        m_actionBtn = rootView.findViewById(R.id.actionButton);
        m_actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });

        // Runs after all views are found, so restored merchants appear in the new view right away.
        initMerchantPanel();

        return rootView;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        outState.putParcelableArrayList(MERCHANTS, m_merchants);
        outState.putInt(MERCHANT_POSITION_SELECTED, m_merchantPositionSelected);
        super.onSaveInstanceGuarded(outState);
    }

    private void initMerchantSpinner() {
        // A new adapter is made on each call, so a new merchant list replaces the old rows
        // completely.
        m_merchantSpinner.setAdapter(new MerchantAdapter(getContext(), m_merchants));

        m_merchantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                m_merchantPositionSelected = position;
                Merchant merchant = (Merchant) parent.getSelectedItem();
                // A merchant with a customized display name gets the standard text with only its
                // expiration; any other merchant gets a text that also names it.
                if (merchant.isDisplayNameCustomized()) {
                    m_infoTV.setText(AppResources.getFormattedString(R.string.IBKEY_DEBITCARD_SELECTAMOUNT_INFO_STANDARD, merchant.getExpiration()));
                } else {
                    m_infoTV.setText(AppResources.getFormattedString(R.string.IBKEY_DEBITCARD_SELECTAMOUNT_INFO_MERCHANT, merchant.getDisplayName(), merchant.getExpiration()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
    }

    /**
     * Uses the views found in onCreateViewGuarded, so it must run after that method has assigned
     * them.
     */
    private void initMerchantPanel() {
        if (m_merchants == null) {
            m_descriptionPanel.setVisibility(View.GONE);
            // With no merchants the switcher shows its first child and the button cannot submit;
            // otherwise it switches to the second child and enables the button.
            m_merchantPanel.setDisplayedChild(0);
            m_actionBtn.setEnabled(false);
        } else {
            m_descriptionPanel.setVisibility(View.VISIBLE);
            m_merchantPanel.setDisplayedChild(1);
            initMerchantSpinner();
            m_actionBtn.setEnabled(true);
        }
    }

    /**
     * Does nothing when no listener is set; otherwise it reads all three inputs at the moment of
     * the tap.
     */
    private void onNextClicked() {
        if (m_listener != null) {
            Merchant submittedMerchant = (Merchant) m_merchantSpinner.getSelectedItem();

            String currency = m_currencySpinner.getSelectedItem().toString();

            String amountText = m_amountIL.getEditText().getText().toString();
            // Amount parsing: an empty field gives 0, "250" gives 250, and "12.50", "abc" or a
            // value beyond the int range throw NumberFormatException, are logged, and also give 0.
            // No further check happens here; the caller can report an error through
            // setAmountValidity.
            int amount = 0;
            if (!amountText.isEmpty()) {
                try {
                    amount = Integer.parseInt(amountText);
                } catch (NumberFormatException e) {
                    AppLog.debug("Unexpected input text arrived for amount at IB Key/Debit Card/Pre-Auth/Select Amount screen. text=" + amountText);
                }
            }

            m_listener.onAmountSubmitted(submittedMerchant, amount, currency);
        }
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.IBKEY_DEBITCARD_PRE_AUTHORIZE;
    }

    public void setMerchants(ArrayList<Merchant> merchants) {
        m_merchants = merchants;
        initMerchantPanel();
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

    public interface MerchantSelectionListener {
        void onAmountSubmitted(Merchant merchant, int amount, String currency);
    }

    public void setAmountValidity(Labeled validationResult) {
        setEditTextErrorState(m_amountIL, validationResult);
    }

    /**
     * Spinner adapter whose closed view shows only the merchant name, while dropdown rows also
     * show the expiration and a separator at the group boundary.
     */
    private static class MerchantAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final ArrayList<Merchant> merchants;
        /**
         * Row after which the separator is drawn, or -1 when all merchants fall in one group.
         */
        private int dividerPosition;

        public MerchantAdapter(Context context, ArrayList<Merchant> merchants) {
            this.inflater = LayoutInflater.from(context);
            this.merchants = merchants;
            dividerPosition = -1;
            // With fewer than two merchants there can be no boundary, so the divider stays at -1.
            if (this.merchants.size() < 2) {
                return;
            }

            // the divider goes after the last merchant of the first group
            for (int i = 1; i < this.merchants.size(); i++) {
                if (this.merchants.get(i - 1).isDisplayNameCustomized() != this.merchants.get(i).isDisplayNameCustomized()) {
                    dividerPosition = i - 1;
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return merchants.size();
        }

        @Override
        public Object getItem(int position) {
            return merchants.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private static class ViewHolder {
            TextView name;
        }

        private static class DropDownViewHolder extends ViewHolder {
            View separator;
            TextView period;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            DropDownViewHolder holder;
            Merchant merchant = merchants.get(position);

            View view;
            // Recycled rows carry their holder in the view tag, so the lookups by id happen only
            // when a row is inflated.
            if (convertView == null) {
                view = inflater.inflate(R.layout.merchant_spinner_dropdown_item, parent, false);

                holder = new DropDownViewHolder();
                holder.separator = view.findViewById(R.id.separator);
                holder.name = (TextView) view.findViewById(R.id.nameTextView);
                holder.period = (TextView) view.findViewById(R.id.periodTextView);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (DropDownViewHolder) view.getTag();
            }

            // Set on every bind because a recycled row may come from the divider position and
            // still show its separator.
            holder.separator.setVisibility((dividerPosition == position) ? View.VISIBLE : View.GONE);

            holder.name.setText(merchant.getDisplayName());
            holder.period.setText(merchant.getExpiration());

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Merchant merchant = merchants.get(position);

            ViewHolder holder;
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.simple_spinner_dropdown_item_unified, parent, false);

                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(android.R.id.text1);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            holder.name.setText(merchant.getDisplayName());

            return view;
        }
    }
}
