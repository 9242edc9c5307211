/*
 * Holds the state shared by portfolio screens: the column set requested from the server, the
 * visible row range, and a cash-row partition helper created from the holder at construction. The
 * column set is the fixed default columns plus the subclass's partition columns and any
 * feature-gated extras. refreshKeysIfChanged rebuilds that set and calls onKeysChanged only when
 * it differs. buildParams turns user settings into the subscription parameter string. The
 * partition methods forward to the helper and do nothing when it is null.
 */
package atws.shared.portfolio;

import fields.FieldIds;
import fields.FieldSet;

import atws.shared.activity.partitions.CashRowIntro;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;

import java.util.Collection;

import messages.BaseMessage;

import app.control.Control;

public abstract class AbstractPortfolioLogic {

    //Columns to show in the portfolio screen
    private static final FieldSet defaultColumns = new FieldSet(
            FieldIds.CONTRACT_DESCRIPTION,
            FieldIds.POSITION,
            FieldIds.MARKET_VALUE,
            FieldIds.AVERAGE_PRICE,
            FieldIds.DELTA_NEUTRAL,
            FieldIds.UNREALIZED_PNL,
            FieldIds.REALIZED_PNL,
            FieldIds.DAILY_PNL,
            FieldIds.LAST_PRICE,
            FieldIds.CURRENCY);

    // visible row range passed to the partitions
    protected int firstRow, lastRow;

    private CashRowIntro partitions;
    private FieldSet currentKeys;

    /**
     * Returns the column set built at construction or by the last refresh, not a fresh rebuild.
     */
    protected FieldSet getCurrentKeys() {
        return currentKeys;
    }

    /**
     * getPartitionColumns is called here, before a subclass's own field assignments have run.
     */
    protected AbstractPortfolioLogic(CashRowIntro.PortfolioHolder holder) {
        partitions = CashRowIntro.create(holder);
        currentKeys = buildCurrentKeys();
    }

    /**
     * Example: with cash rows displayed and zero positions shown, the result is C, the RS
     * separator, then z=1. With no persistent store the result is empty.
     */
    protected final String buildParams() {
        StringBuilder result = new StringBuilder();
        appendState(result);
        return result.toString();
    }

    protected void appendState(StringBuilder result) {
        appendCFlag(result);
        appendZFlag(result);
    }

    protected void appendZFlag(StringBuilder result) {
        PersistentStore store = UserPersistentStorage.getStore();
        if (store != null) {
            // The RS separator goes only between flags, so the string never starts with one.
            if (result.length() > 0) {
                result.append(BaseMessage.RS);
            }
            result.append(ApplicationSettings.instance.isPortfolioShowZeroPositions() ? "z=1" : "z=0");
        }
    }

    protected void appendCFlag(StringBuilder result) {
        PersistentStore store = UserPersistentStorage.getStore();
        if (store != null && store.isDisplayCashRows()) {
            if (result.length() > 0) {
                result.append(BaseMessage.RS);
            }
            result.append("C");
        }
    }

    protected FieldSet buildCurrentKeys() {
        //create copy. Do not modify original static.
        FieldSet result = new FieldSet(defaultColumns);
        result.addAll(getPartitionColumns());
        // Each optional column depends on a feature flag read at build time, so toggling a feature
        // changes the keys only on the next rebuild.
        if (Control.getInstance().getFeatures().isSettlementCurrencyShortEnabled()) {
            result.add(FieldIds.SETTLEMENT_CURRENCY_SHORT);
        }

        if (Control.getInstance().getFeatures().isLastTradeInstrumentEnabled()) {
            result.add(FieldIds.LAST_TRADE_INSTRUMENT);
        }

        if (Control.getInstance().getFeatures().isTradingClassEnabled()) {
            result.add(FieldIds.TRADING_CLASS);
        }

        return result;
    }

    public void refreshKeys() {
        currentKeys = buildCurrentKeys();
    }

    /**
     * Does nothing while inactive. Otherwise the keys are replaced, and onKeysChanged fires, only
     * when FieldIds.differ reports a difference, so an unchanged layout causes no resubscription.
     */
    public void refreshKeysIfChanged() {
        if (!isActive()) {
            return;
        }

        FieldSet newFs = buildCurrentKeys();

        if (FieldIds.differ(currentKeys, newFs)) {
            currentKeys = newFs;
            onKeysChanged();
        }
    }

    protected abstract boolean isActive();

    protected abstract void onKeysChanged();

    protected abstract Collection<Integer> getPartitionColumns();

    protected void releasePartitions() {
        if (partitions != null) {
            partitions.stop();
        }
    }


    /**
     * Passes the current firstRow..lastRow range so the helper can recheck which cash rows are
     * visible.
     */
    public void updatePartitionRange() {
        if (partitions != null) {
            partitions.recheckCashRowsVisibility(firstRow, lastRow);
        }
    }

    /**
     * The flag is passed straight to setPaused, so true pauses the partitions.
     */
    public void setPartitionsEnabled(boolean paused) {
        if (partitions != null) {
            partitions.setPaused(paused);
        }
    }

    public void disposePartitions() {
        if (partitions != null) {
            partitions.onDetach();
        }
    }
}
