package atws.shared.activity.account;

import android.view.View;
import android.widget.TextView;

import account.AccountSubscriber;
import atws.shared.R;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.AccountChoicerView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The account data line of the portfolio screen: keeps the account data values that the portfolio
 * subscription delivers and shows them under the account chooser while the setting asks for it.
 */
public class AccountDataAdapter {
    private static final String[] BASE_KEYS = {AccountSubscriber.ACCOUNT_KEY_1, AccountSubscriber.ACCOUNT_KEY_2, AccountSubscriber.ACCOUNT_KEY_3,
            AccountSubscriber.ACCOUNT_KEY_4, AccountSubscriber.ACCOUNT_KEY_5, AccountSubscriber.ACCOUNT_KEY_6, AccountSubscriber.ACCOUNT_KEY_7,
            AccountSubscriber.ACCOUNT_KEY_8, AccountSubscriber.ACCOUNT_KEY_9, AccountSubscriber.ACCOUNT_KEY_10, AccountSubscriber.ACCOUNT_KEY_11,
            AccountSubscriber.ACCOUNT_KEY_12, AccountSubscriber.ACCOUNT_KEY_13};
    private static final String[] GREEKS_KEYS = {AccountSubscriber.ACCOUNT_KEY_14, AccountSubscriber.ACCOUNT_KEY_15, AccountSubscriber.ACCOUNT_KEY_16};

    private View m_root;
    private AccountChoicerView m_descView;
    private final Map<String, String> m_values = new LinkedHashMap<String, String>();
    private boolean m_accountDataVisible;

    public AccountDataAdapter(View root, AccountChoicerView descView) {
        m_root = root;
        m_descView = descView;
        m_accountDataVisible = isShowAccountData();
        notifyChanged(false);
    }

    public static boolean isShowAccountData() {
        return ApplicationSettings.instance.isPortfolioShowAccountData();
    }

    /**
     * The account data keys that the portfolio subscribes for the current settings: none while the
     * account data is hidden, the greeks keys only while the greeks are shown.
     */
    public static String[] getDataMode() {
        if (!isShowAccountData()) {
            return new String[0];
        }
        if (!ApplicationSettings.instance.isPortfolioShowDeltaTheta2()) {
            return BASE_KEYS.clone();
        }
        String[] keys = new String[BASE_KEYS.length + GREEKS_KEYS.length];
        System.arraycopy(BASE_KEYS, 0, keys, 0, BASE_KEYS.length);
        System.arraycopy(GREEKS_KEYS, 0, keys, BASE_KEYS.length, GREEKS_KEYS.length);
        return keys;
    }

    public void onAccountData(String key, String value, String currency) {
        if (value == null) {
            m_values.remove(key);
        } else {
            m_values.put(key, currency == null || currency.length() == 0 ? value : value + " " + currency);
        }
        notifyChanged(false);
    }

    public void setAccountDataVisible(boolean visible) {
        m_accountDataVisible = visible;
        notifyChanged(true);
    }

    /**
     * @param keysChanged true when the shown keys changed: values of keys no longer shown are dropped
     */
    public void notifyChanged(boolean keysChanged) {
        if (keysChanged) {
            m_values.keySet().retainAll(java.util.Arrays.asList(getDataMode()));
        }
        if (m_descView == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (m_accountDataVisible) {
            for (String key : getDataMode()) {
                String value = m_values.get(key);
                if (value == null) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append("  ");
                }
                text.append(value);
            }
        }
        m_descView.setPrompt(text);
        m_descView.setContentDescription(text);
        TextView dataView = (TextView) m_root.findViewById(R.id.account_data);
        if (dataView != null) {
            dataView.setText(text);
        }
    }

    /**
     * Drops the values shown, the portfolio delivers them again after its refresh.
     */
    public void refresh() {
        m_values.clear();
        notifyChanged(false);
    }

    public void dispose() {
        m_values.clear();
        m_descView = null;
        m_root = null;
    }
}
