package atws.shared.activity.alert;

import alerts2.AlertInfo;

/**
 * What the alert form is editing: the alert as loaded, its working copy and whether the user
 * changed it. Kept apart from the views so that a recreated form can take it over.
 */
public class FormState {

    private AlertInfo m_originalAlert;
    private AlertInfo m_alertInfo;
    private boolean m_modified;

    AlertInfo getOriginalAlert() {
        return m_originalAlert;
    }

    void setOriginalAlert(AlertInfo originalAlert) {
        m_originalAlert = originalAlert;
    }

    AlertInfo getAlertInfo() {
        return m_alertInfo;
    }

    void setAlertInfo(AlertInfo alertInfo) {
        m_alertInfo = alertInfo;
    }

    boolean isModified() {
        return m_modified;
    }

    void setModified(boolean modified) {
        m_modified = modified;
    }
}
