package app.ui.base;

import app.table.Row;
import app.table.OrderRow;
import atws.shared.connection.TextFormatter;
import atws.shared.row.ToggleState;
import atws.shared.ui.tooltip.Tooltip;
import app.control.ContractRecord;
import app.control.Control;
import app.core.AppLog;
import app.fix.OrderNode;
import app.fix.SymbolInfo;
import app.prompt.SecType;

/**
 * Base row for instrument lines; view flags live in a lazily created holder so rows that never set
 * them carry no extra object.
 */
abstract public class BaseItem extends Row implements SymbolInfo, TextFormatter
{
    // ── Null-safe view state ──────────────

    private static class ViewState
    {
        private boolean active, ready, loading;
        private Tooltip model;

        /**
         * A row still loading never counts as ready, even if the ready flag is set.
         */
        boolean isReady()      { return ready && !loading; }
        boolean isActive()     { return active; }
        boolean isLoading()    { return loading; }
        Tooltip getModel()     { return model; }
        void setActive(boolean b)   { active  = b; }
        void setReady(boolean b)    { ready   = b; }
        void setLoading(boolean b)  { loading = b; }
        void setModel(Tooltip m)    { model   = m; }
    }

    /**
     * Stays null until a setter stores a true flag or a non-null model; the getters treat null as
     * all false and no model.
     */
    private ViewState state; // created lazily by the setters

    /** Returns {@code true} when the row is ready and not loading */
    public boolean isReady()
    {
        return state != null && state.isReady();
    }

    public boolean isActive()
    {
        return state != null && state.isActive();
    }

    public boolean isLoading()
    {
        return state != null && state.isLoading();
    }

    public Tooltip getTooltipModel()
    {
        return state != null ? state.getModel() : null;
    }

    /**
     * Returns the cached title, or builds one as "symbol@exchange" from the position when logged in;
     * otherwise the plain symbol
     */
    @Override
    public String getDisplayName() {
        // Only the "symbol@exchange" form is cached; the plain-symbol results are rebuilt on every
        // call.
        if (!AppLog.isEmpty(title))
            return title;

        SecType sec = getContract();
        OrderNode pos = getPosition();
        // Logged out, no contract, or a special symbol code all yield the raw currency field (null
        // without a position), with no fallback to the trading class.
        if (pos == null || !Control.getInstance().stopAuth().isLoggedInOrDemo() || sec == null || OrderRow.isSpecialSymbol(sec.getCode())) {
            return pos != null ? pos.getCurrency() : null;
        }

        String symbol = pos.getCurrency();

        if (AppLog.isEmpty(symbol)) {
            symbol = pos.getTradingClass();
        }

        // Still nothing? just return current symbol..
        if (!AppLog.isEmpty(symbol)) {
            // Forex rows never get an exchange suffix, so they always fall through to the plain
            // symbol.
            String exchange = (sec == SecType.FOREX) ? "" : pos.getLocalSymbol();
            if (!AppLog.isEmpty(exchange)) {
                title = symbol + "@" + exchange;
                return title;
            }
        }

        // no exchange: plain symbol
        return symbol;
    }

    private String title; // cached generated title

    /**
     * Clearing a flag never allocates the holder; with no holder there is nothing to clear.
     */
    public void setReady(boolean b)   { ViewState s = b ? ensureState() : state; if (s != null) s.setReady(b);   }
    public void setActive(boolean b)  { ViewState s = b ? ensureState() : state; if (s != null) s.setActive(b);  }
    public void setLoading(boolean b) { ViewState s = b ? ensureState() : state; if (s != null) s.setLoading(b); }
    /**
     * Storing a null model likewise never allocates the holder.
     */
    public void setModel(Tooltip m)   { ViewState s = m != null ? ensureState() : state; if (s != null) s.setModel(m); }

    private ViewState ensureState()
    {
        if (state == null) state = new ViewState();
        return state;
    }

    // ── Column data access ─

    /**
     * Returns the value of the given field.
     *
     * Looks up the field in {@link OrderNode} first, then in the associated {@link ContractRecord}.
     *
     * @param rowTitle field to look up
     * @param enumType not used
     * @return value formatted for given field
     */
    @Override
    public String formatTitle(int rowTitle, ToggleState enumType/*not used*/)
    {
        // Returns null when there is no position, or when neither the position nor its contract
        // has a value.
        String result = null;
        OrderNode pos = getPosition();
        if (pos != null) {
            result = pos.getFieldValue(rowTitle);
        }
        // An empty string from the position counts as missing and falls back to the contract
        // record.
        if (AppLog.isEmpty(result) && pos != null) {
            ContractRecord record = pos.getContract();
            if (record != null) {
                result = record.getFieldValue(rowTitle);
            }
        }
        return result;
    }

    /** Per-instrument action availability */
    @Override
    public boolean isActionAllowed()
    {
        // Every check can only narrow what the parent class allows.
        if (!super.isActionAllowed()) return false;
        if (SecType.isFund(getContract())) return false;
        if ( !Control.getInstance().stopAuth().isFullAccess() && hasChildren()) return false;
        // Actions stay allowed with no position; a position of type T or a pseudo symbol blocks
        // them.
        if ( getPosition() == null || !getPosition().hasTypeT() && !getPosition().isPseudoSymbol()) return true;
        return false;
    }

    public static boolean isDisabled(BaseItem item)
    {
        // A null item counts as disabled, so callers need not check for null first.
        if (item == null || (!Control.getInstance().stopAuth().isFullAccess() && item.hasChildren())) {
            return true;
        }


        if (item.getPosition() != null && (item.getPosition().hasTypeT() || item.getPosition().isPseudoSymbol()))
            // disabled for special types
            return true;

        // Highlighted rows with children are disabled, even with full access.
        if (item.hasChildren() && item.isHighlighted())
            return true;

        // disabled for unknown instruments
        return !item.hasChildren() && item.getPosition() != null && SecType.isUnknownCode(item.getPosition().getSecType());
    }


    public boolean canExpand()
    {
        return false;
    }

    /** Rows of this base class cannot expand, so they are never expanded and have no parent row. */
    public boolean isExpanded()
    {
        return false;
    }

    public boolean isChildRow()
    {
        return false;
    }

    public String getExpandKey()
    {
        return getKey();
    }

    /** A row of a currency (cash) position. */
    public boolean isCashRow()
    {
        return getContract() == SecType.FOREX;
    }

    public OrderNode getOrder()
    {
        return getPosition();
    }

    public String getLocalSymbolOrNull()
    {
        return getPosition() != null ? getPosition().getLocalSymbol() : null;
    }

    public String getTitle()
    {
        return getDisplayName();
    }

    public boolean canSelect()
    {
        return true;
    }
}
