package atws.shared.activity.optionchain;

import android.view.View;

import combo.ComboModel;
import combo.SelectedLeg;

/**
 * The bottom sheet of the legs picked on the option chain: its buttons that add the legs to a
 * watchlist or order them work only while legs are picked, and not while the legs are edited.
 */
public class ComboLegsViewHolder implements ComboModel.LegSelectionListener {
    private final View m_sheet;
    private final View m_addToWatchlistButton;
    private final View m_orderButton;
    private final OptionChainListener m_subscription;
    private boolean m_editMode;

    public ComboLegsViewHolder(View sheet, View addToWatchlistButton, View orderButton, OptionChainListener subscription) {
        m_sheet = sheet;
        m_addToWatchlistButton = addToWatchlistButton;
        m_orderButton = orderButton;
        m_subscription = subscription;
        subscription.getComboModel().addListener(this);
        refresh(false);
    }

    public void setEditMode(boolean editMode) {
        m_editMode = editMode;
        refresh(false);
    }

    public void reset() {
        m_editMode = false;
        refresh(false);
    }

    public void refresh(boolean animate) {
        boolean hasLegs = !m_subscription.getComboModel().isEmpty();
        m_addToWatchlistButton.setEnabled(hasLegs && !m_editMode);
        m_orderButton.setEnabled(hasLegs && !m_editMode);
        if (animate) {
            m_sheet.requestLayout();
        }
    }

    @Override
    public void onLegChanged(SelectedLeg leg) {
        refresh(false);
    }

    @Override
    public void onLegCountChanged(int count) {
        refresh(true);
    }

    @Override
    public void onSelectionCleared(int countBeforeClear) {
        refresh(true);
    }
}
