package atws.shared.activity.alert;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import alerts2.AlertInfo;

import atws.shared.activity.orderparam.EditRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The form of one alert: its name, email and message fields and its conditions. The views are
 * built by the subclass; what is being edited stays in a {@link FormState}, which a recreated
 * form takes over through {@link #attachState(FormState)}.
 */
public abstract class AlertFormBase {

    protected final ConditionView host;

    /**
     * Every field edit marks the form changed, unless the form itself is filling the fields.
     */
    protected final EditRow.ValueListener valueListener = new EditRow.ValueListener() {
        @Override
        public void onValueChanged(Object newValue, Object oldValue) {
            onChanged();
        }
    };

    private final List<EditRow<?>> m_items = new ArrayList<EditRow<?>>();
    private final TextFieldEditor m_nameItem;
    private final ConditionList m_conditionList;
    private FormState m_state = new FormState();
    private boolean m_updating;

    /**
     * The subclass hooks run from here, before the subclass's own fields are initialized.
     */
    protected AlertFormBase(ConditionView host) {
        this.host = host;
        createSections();
        createEmailAndMessageItems(host, host.getActivity());
        m_nameItem = createNameItem(host);
        m_conditionList = createConditionList(host);
        m_conditionList.setChangeListener(new Runnable() {
            @Override
            public void run() {
                onChanged();
            }
        });
        addItems();
    }

    protected abstract TextView getConditionTitle();

    protected abstract TextView getSettingsTitle();

    protected abstract String getEmailText();

    protected abstract String getMessageText();

    protected abstract ConditionList createConditionList(ConditionView host);

    protected abstract TextFieldEditor createNameItem(ConditionView host);

    public abstract void setEmailAndMessage(String message, String email, boolean alreadyUpdating);

    protected void createSections() {
    }

    protected void createEmailAndMessageItems(ConditionView host, Activity activity) {
    }

    protected void addItems() {
        add(m_nameItem);
    }

    protected void add(EditRow<?> item) {
        m_items.add(item);
    }

    protected void setUpdating(boolean updating) {
        m_updating = updating;
    }

    protected View getFormView() {
        return host.findViewById(android.R.id.content);
    }

    public FormState getState() {
        return m_state;
    }

    public void attachState(FormState state) {
        m_state = state;
        updateViews();
    }

    /**
     * A recreated form takes over what the subscription kept of the form before.
     */
    public void setSubscription(SubscriptionCallbacks subscription) {
        FormState state = subscription.getFormState();
        if (state != null) {
            attachState(state);
        }
    }

    /**
     * A condition group chosen for the alert gives it its conditions.
     */
    public void onConditionGroup(ConditionGroup group) {
        m_conditionList.setConditions(group.getConditions());
    }

    /**
     * A new alert made from the given group: its name, then its conditions.
     */
    public void setAlertData(ConditionGroup group) {
        setUpdating(true);
        m_nameItem.assignValue(group.getName());
        setUpdating(false);
        onConditionGroup(group);
    }

    /**
     * The alert is being loaded: nothing can be edited until it is shown.
     */
    public void loadAlert() {
        setEditable(false);
    }

    public void setEditable(boolean editable) {
        for (EditRow<?> item : m_items) {
            item.setEditable(editable);
        }
        m_conditionList.setEditable(editable);
        getConditionTitle().setEnabled(editable);
        getSettingsTitle().setEnabled(editable);
    }

    public void addCondition(ConditionParcel parcel, String conjunction) {
        m_conditionList.add(parcel, conjunction);
    }

    public void updateCondition(int index, ConditionParcel parcel) {
        m_conditionList.set(index, parcel);
    }

    public void onRemove(int index) {
        m_conditionList.remove(index);
    }

    public void onChanged() {
        if (!m_updating) {
            m_state.setModified(true);
            host.checkButtons();
        }
    }

    public boolean isModified() {
        return m_state.isModified();
    }

    /**
     * Keeps what the fields hold in the form state.
     */
    public void flush() {
        m_state.setAlertInfo(getAlertInfo());
    }

    /**
     * The alert as the form shows it: the loaded alert (or a new one) with the name, email,
     * message and conditions of the fields.
     */
    public AlertInfo getAlertInfo() {
        AlertInfo alert = (m_state.getAlertInfo() != null) ? m_state.getAlertInfo().copy() : new AlertInfo();
        alert.setName(m_nameItem.getValue());
        alert.setEmail(getEmailText());
        alert.setMessage(getMessageText());
        alert.getConditions().clear();
        alert.getConditions().addAll(m_conditionList.toConditionList());
        return alert;
    }

    /**
     * The alert loaded from the server; the form edits a copy and starts unchanged.
     */
    public void setAlertInfo(AlertInfo alert) {
        m_state.setOriginalAlert(alert);
        m_state.setAlertInfo(alert != null ? alert.copy() : null);
        m_state.setModified(false);
    }

    public void setOriginalAlert(AlertInfo alert) {
        m_state.setOriginalAlert(alert);
    }

    /**
     * Drops the edits: the form goes back to the loaded alert.
     */
    public void reset() {
        AlertInfo original = m_state.getOriginalAlert();
        m_state.setAlertInfo(original != null ? original.copy() : null);
        m_state.setModified(false);
    }

    /**
     * Fills the fields and the conditions from the alert being edited.
     */
    public void updateViews() {
        AlertInfo alert = m_state.getAlertInfo();
        if (alert == null) {
            return;
        }
        setUpdating(true);
        for (EditRow<?> item : m_items) {
            item.applyModel(alert);
        }
        m_conditionList.showConditions(alert.getConditions());
        setUpdating(false);
    }
}
