// Stand-in for android.support.v7.preference.CheckBoxPreference (com.android.support:preference-v7, not served by
// Maven Central), with the members that the project calls: a preference with a check box that keeps a boolean.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CheckBox;

public class CheckBoxPreference extends Preference {

    private boolean m_checked;
    private boolean m_checkedSet;

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return m_checked;
    }

    /**
     * Sets and stores the state.
     */
    public void setChecked(boolean checked) {
        boolean changed = m_checked != checked;
        if (changed || !m_checkedSet) {
            m_checked = checked;
            m_checkedSet = true;
            persistBoolean(checked);
            if (changed) {
                notifyChanged();
            }
        }
    }

    @Override
    protected void onClick() {
        boolean newValue = !isChecked();
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setChecked(restorePersistedValue ? getPersistedBoolean(m_checked) : (Boolean) defaultValue);
    }

    @Override
    void onCreateWidget(ViewGroup widgetFrame) {
        CheckBox checkBox = new CheckBox(widgetFrame.getContext());
        checkBox.setId(android.R.id.checkbox);
        checkBox.setFocusable(false);
        checkBox.setClickable(false);
        widgetFrame.addView(checkBox);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        CheckBox checkBox = (CheckBox) holder.findViewById(android.R.id.checkbox);
        if (checkBox != null) {
            checkBox.setChecked(m_checked);
        }
    }
}
