package atws.shared.activity.mta;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import alerts2.AlertInfo;

import atws.shared.activity.alert.AlertHelper;
import atws.shared.localization.AppResources;

/**
 * The trading assistant's alert on its screen: the switch that turns it on, the button that adds a
 * contract and one row per alert item, built into the screen's scroll view.
 */
public class MtaAlertPanel {

    private final CheckBox m_enabledSwitch;
    private final LinearLayout m_itemRows;
    private MtaSubscription m_subscription;
    private AlertInfo m_alert;
    private boolean m_stopped;

    public MtaAlertPanel(MtaView view) {
        Activity activity = view.getActivity();
        ViewGroup scroll = view.findViewById(AppResources.ViewIds.scroll);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        m_enabledSwitch = new CheckBox(activity);
        m_enabledSwitch.setId(AppResources.ViewIds.mta_mkt);
        m_enabledSwitch.setChecked(true);
        m_enabledSwitch.setText(AppResources.getString(AppResources.StringIds.TRADING_ASSISTANT));
        content.addView(m_enabledSwitch);
        Button addContract = new Button(activity);
        addContract.setText(AppResources.getString(atws.shared.R.string.ADD_INSTRUMENT));
        addContract.setOnClickListener(v -> view.addContract());
        content.addView(addContract);
        m_itemRows = new LinearLayout(activity);
        m_itemRows.setOrientation(LinearLayout.VERTICAL);
        content.addView(m_itemRows);
        scroll.addView(content);
    }

    /**
     * Shows the subscription's flag and writes every change of the switch back to it.
     */
    public void bind(MtaSubscription subscription) {
        m_subscription = subscription;
        Boolean flag = subscription.getFlag(AppResources.ViewIds.mta_mkt);
        m_enabledSwitch.setChecked(flag == null || flag.booleanValue());
        m_enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (m_subscription != null) {
                    m_subscription.setFlag(AppResources.ViewIds.mta_mkt, isChecked);
                }
            }
        });
        m_stopped = false;
        showItems();
    }

    public void saveState(MtaSubscription subscription) {
        subscription.setFlag(AppResources.ViewIds.mta_mkt, isEnabled());
    }

    public boolean isEnabled() {
        return m_enabledSwitch.isChecked();
    }

    /**
     * Puts the panel's state into the alert; with store set the alert is also kept for the
     * screens that open later.
     */
    public void show(AlertInfo alert, boolean store) {
        alert.setEnabled(isEnabled());
        m_alert = alert;
        if (store) {
            AlertHelper.storeAlert(alert);
        }
        showItems();
    }

    /**
     * Also called on the thread of the server's reply, so the rows are built on the screen's thread.
     */
    public void update(AlertInfo alert) {
        m_alert = alert;
        m_itemRows.post(this::showItems);
    }

    /**
     * Drops the rows shown and builds them again from the subscription's alert.
     */
    public void clear() {
        m_itemRows.removeAllViews();
        if (m_subscription != null) {
            m_alert = m_subscription.getAlertInfo();
        }
        showItems();
    }

    public void pause() {
        m_enabledSwitch.setOnCheckedChangeListener(null);
        m_subscription = null;
    }

    public void stop() {
        m_stopped = true;
    }

    private void showItems() {
        if (m_stopped) {
            return;
        }
        m_itemRows.removeAllViews();
        if (m_alert != null) {
            for (AlertInfo.AlertItem item : m_alert.getItems()) {
                TextView row = new TextView(m_itemRows.getContext());
                row.setText(item.getMessage() + " " + item.getOperator() + " " + item.getValue());
                m_itemRows.addView(row);
            }
        }
    }
}
