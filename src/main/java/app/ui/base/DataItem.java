/*
 * A row item whose position, security type, contract spec, title and local symbol all come from
 * one PositionData holder. The row's value is the contract spec. Child and expand checks read
 * flags on the holder's position, and these rows can never be selected.
 */
package app.ui.base;

import app.control.ContractRecord;
import app.fix.OrderNode;
import app.prompt.ContractDetails;
import app.fix.PositionData;
import app.prompt.ContractSpec;
import app.prompt.SecType;

public abstract class DataItem extends BaseItem
{
    @Override
    public Object getValue() { return getSessionData(); }

    /**
     * Built by the field initializer. The PositionData constructor then replaces it, while the
     * OrderNode constructor fills it in.
     */
    private PositionData holder = new PositionData();

    // ── Session implementation (delegates to holder) ─────────────────────────

    public DataItem(OrderNode position) { holder.setPosition(position); }

    /**
     * The given holder is used as it is, so changes through setSession reach whoever else holds
     * it.
     */
    public DataItem(PositionData position) { this.holder = position; }

    public PositionData getHolder()
    {
        return holder;
    }

    @Override
    public SecType getContract()
    {
        return holder.getSecType();
    }

    @Override
    public OrderNode getPosition()
    {
        return holder.getPosition();
    }

    @Override
    public boolean hasChildren()
    {
        // A row has children only when its position carries the special flag; no position means no
        // children.
        return holder.getPosition() != null && holder.getPosition().hasSpecialFlag();
    }

    @Override
    public boolean isExpandable()
    {
        // A row is expandable only when its position is a pseudo symbol.
        return holder.getPosition() != null && holder.getPosition().isPseudoSymbol();
    }

    public void setSession(OrderNode position)
    {
        holder.setPosition(position);
    }

    @Override
    public String getTooltip()
    {
        // With no contract spec there is no tooltip.
        return holder.getContractSpec() == null ? null : holder.getContractSpec().getSpecString();
    }

    public ContractDetails getContractDetails()
    {
        // Returns null if any step is missing: the position, its contract record, or the details.
        ContractRecord record = getPosition() != null ? getPosition().getContract() : null;
        return record != null ? record.getContractDetails() : null;
    }

    public ContractSpec getSessionData()
    {
        return holder.getContractSpec();
    }

    @Override
    public String getLocalSymbolOrNull()
    {
        // Reads from the holder instead of BaseItem's position-based lookup.
        return holder.getLocalSymbolOrNull();
    }

    @Override
    public String getTitle()
    {
        return holder.getTitle();
    }

    @Override
    public boolean canSelect()
    {
        // These rows are never selectable, while BaseItem rows are.
        return false;
    }
}
