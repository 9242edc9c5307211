/*
 * Keeps the alert's conditions as an ordered list of parcels and mirrors them as rows inserted
 * into the parent of the "new condition" holder, just before it. Each change through add, set,
 * remove or setConditions rebuilds the rows and then runs the change listener, while
 * showConditions only rebuilds, so filling the form from a loaded alert does not mark it modified.
 * Clicking the holder or a row opens the condition editor activity for a result. Rows are found
 * again by their ConditionParcel tag, so the container may hold other views too.
 */
package atws.shared.activity.alert;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import alerts2.AlertInfo;

import app.core.ObjectList;

import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The conditions of the alert on the form, one row each, shown in the holder's parent above the
 * holder of the "new condition" control. At most maxConditions conditions can be added; the
 * condition groups are the presets the form can take its conditions from.
 */
public class ConditionList {

    private final ConditionView m_host;
    private final ArrayList<ConditionGroup> m_groups;
    private final View m_newConditionHolder;
    /**
     * Caps add: once the list holds this many conditions, add ignores new parcels and the holder
     * is hidden.
     */
    private final int m_maxConditions;
    private final ArrayList<ConditionParcel> m_conditions = new ArrayList<ConditionParcel>();
    /**
     * When false, rows are shown without delete icons and the holder is hidden, but clicking a row
     * still opens the editor with EDIT_MODE false.
     */
    private boolean m_editable = true;
    private Runnable m_changeListener;

    public ConditionList(ConditionView host, ArrayList<ConditionGroup> groups, View newConditionHolder, int maxConditions) {
        m_host = host;
        m_groups = groups;
        m_newConditionHolder = newConditionHolder;
        m_maxConditions = maxConditions;
        if (m_newConditionHolder != null) {
            m_newConditionHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null parcel means no condition extras are sent, and the ADD_CONDITION
                    // request code tells this apart from editing a row.
                    openEditor(null, -1, RequestCodes.ADD_CONDITION);
                }
            });
        }
    }

    public List<ConditionParcel> getConditions() {
        return m_conditions;
    }

    void setChangeListener(Runnable changeListener) {
        m_changeListener = changeListener;
    }

    public void setEditable(boolean editable) {
        m_editable = editable;
        rebuildRows();
    }

    /**
     * Adds a condition; the conjunction, when given, goes to the condition that was last until now.
     */
    public void add(ConditionParcel parcel, String conjunction) {
        // A null parcel or a full list is dropped silently, with no rebuild and no change
        // notification.
        if (parcel == null || m_conditions.size() >= m_maxConditions) {
            return;
        }
        // The conjunction joins the old last condition to the new one, e.g. with A and B shown,
        // adding C with a conjunction sets it on B; with an empty list it is ignored.
        if (conjunction != null && !m_conditions.isEmpty()) {
            m_conditions.get(m_conditions.size() - 1).getCondition().setLogicBind(conjunction);
        }
        m_conditions.add(parcel);
        rebuildRows();
        notifyChanged();
    }

    /**
     * Replaces the condition at index; a null parcel removes it.
     */
    public void set(int index, ConditionParcel parcel) {
        if (index < 0 || index >= m_conditions.size()) {
            return;
        }
        if (parcel == null) {
            remove(index);
            return;
        }
        m_conditions.set(index, parcel);
        rebuildRows();
        notifyChanged();
    }

    public void remove(int index) {
        if (index < 0 || index >= m_conditions.size()) {
            return;
        }
        m_conditions.remove(index);
        // The new last condition binds to nothing.
        if (!m_conditions.isEmpty()) {
            m_conditions.get(m_conditions.size() - 1).getCondition().setLogicBind("n");
        }
        rebuildRows();
        notifyChanged();
    }

    /**
     * Shows the conditions of the alert (none for a null list) without telling of a change.
     */
    public void showConditions(ObjectList conditions) {
        m_conditions.clear();
        if (conditions != null) {
            // Each element is cast to AlertInfo.Condition, so a list holding anything else throws
            // ClassCastException here.
            for (Object condition : conditions) {
                m_conditions.add(new ConditionParcel((AlertInfo.Condition) condition));
            }
        }
        rebuildRows();
    }

    public void setConditions(List<ConditionParcel> conditions) {
        m_conditions.clear();
        if (conditions != null) {
            // The parcels are copied into this list, so later changes to the caller's list do not
            // reach it.
            m_conditions.addAll(conditions);
        }
        rebuildRows();
        notifyChanged();
    }

    public ObjectList toConditionList() {
        ObjectList list = new ObjectList();
        // The list holds the conditions themselves, in display order, so the alert built from it
        // shares those objects with this list.
        for (ConditionParcel parcel : m_conditions) {
            list.add(parcel.getCondition());
        }
        return list;
    }

    private void notifyChanged() {
        if (m_changeListener != null) {
            m_changeListener.run();
        }
    }

    private void updateHolder() {
        if (m_newConditionHolder != null) {
            UiUtils.setVisibleOrGone(m_newConditionHolder, m_editable && m_conditions.size() < m_maxConditions);
        }
    }

    private ViewGroup getContainer() {
        // With no holder there is no container: the conditions are still kept, but no rows are
        // ever shown.
        return (m_newConditionHolder != null) ? (ViewGroup) m_newConditionHolder.getParent() : null;
    }

    /**
     * Drops the rows shown before the holder and adds one row per condition in their place.
     */
    private void rebuildRows() {
        ViewGroup container = getContainer();
        if (container != null) {
            int holderIndex = container.indexOfChild(m_newConditionHolder);
            // Walking backwards keeps the indexes not yet visited valid while rows are removed.
            for (int i = holderIndex - 1; i >= 0; i--) {
                if (container.getChildAt(i).getTag() instanceof ConditionParcel) {
                    container.removeViewAt(i);
                }
            }
            LayoutInflater inflater = LayoutInflater.from(m_host.getActivity());
            // Looked up again because removing rows moved the holder, e.g. a holder at 5 after two
            // old rows is at 3, so new rows go to 3 and 4 and it ends back at 5.
            int index = container.indexOfChild(m_newConditionHolder);
            for (int i = 0; i < m_conditions.size(); i++) {
                container.addView(createRow(inflater, container, i), index + i);
            }
        }
        updateHolder();
    }

    private View createRow(LayoutInflater inflater, ViewGroup container, final int index) {
        final ConditionParcel parcel = m_conditions.get(index);
        View row = inflater.inflate(AppResources.LayoutIds.alert_condition_row, container, false);
        row.setTag(parcel);
        TextView text = row.findViewById(AppResources.ViewIds.text_view_condition);
        text.setText(AlertInfo.describe(parcel.getCondition()));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up by parcel when clicked, not taken from the index the
                // row was built with.
                openEditor(parcel, m_conditions.indexOf(parcel), RequestCodes.EDIT_CONDITION);
            }
        });
        View delete = row.findViewById(AppResources.ViewIds.delete_icon);
        if (delete != null) {
            UiUtils.setVisibleOrGone(delete, m_editable);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the parcel is no longer listed, indexOf gives -1 and remove ignores it.
                    remove(m_conditions.indexOf(parcel));
                }
            });
        }
        return row;
    }

    private void openEditor(ConditionParcel parcel, int index, int requestCode) {
        Activity activity = m_host.getActivity();
        Intent intent = new Intent(activity, Providers.getNavigation().getConditionEditorActivity());
        // Only an existing condition sends its parcel and position; EDIT_MODE carries m_editable
        // in both cases.
        if (parcel != null) {
            intent.putExtra("CONDITION_PARCELABLE", parcel);
            intent.putExtra("CONDITION_INDEX", index);
        }
        intent.putExtra("EDIT_MODE", m_editable);
        activity.startActivityForResult(intent, requestCode);
    }
}
