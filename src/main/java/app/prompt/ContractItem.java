/*
 * Represents one item of a multi-contract response as a Message2 whose fields come from the wire.
 * Most getters read those fields directly; getRoute reads the sec type field and getItemCount
 * reads the conid field. The plain Java members (flag, label, note, complete, alternate value) are
 * set after parsing; MultiContractResponse.attachItems sets complete and note.
 */
package app.prompt;

import app.core.AppLog;
import app.core.ObjectList;
import app.core.StringUtils;
import messages.BaseMessage;
import messages.Message2;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.List;

public class ContractItem extends Message2 {
    private boolean flagged2;
    private String label;
    private String altValue;
    private boolean complete;
    private String note;

    public void setFlaggedAndLabel(boolean flagged, String label) {
        this.flagged2 = flagged;
        this.label = label;
    }

    public boolean isFlagged() {
        return flagged2;
    }

    public String getLabel4() {
        return label;
    }

    public ContractItem() {
        super("");
    }

    public String getRoute() {
        return MessageFields.SEC_TYPE.get(this);
    }

    public String getSymbolPrefix() {
        return MessageFields.SYMBOL_PREFIX.get(this);
    }

    public String getLegString() {
        return MessageFields.EXCHANGE.get(this);
    }

    public String getItemString() {
        return MessageFields.ITEM_LIST.get(this);
    }

    public int getItemCount() {
        return MessageFields.CONID.get(this);
    }

    public String getTypeName() {
        return MessageFields.TYPE_NAME.get(this);
    }

    public boolean isComplete() {
        return complete;
    }

    public String getNote() {
        return note;
    }

    public String getAltValue() {
        return altValue;
    }

    /**
     * Stores the alternate value.
     */
    public void setAltValue(String value) {
        this.altValue = value;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public ObjectList getLegs() {
        String legString = getLegString();
        // A null or empty leg field gives an empty ObjectList instead of a split.
        return AppLog.isNotEmpty(legString) ? StringUtils.split(legString, ";") : new ObjectList();
    }

    public TypeGroup.ValuesWithDefault getEntries() {
        String itemString = getItemString();
        if (AppLog.isNotEmpty(itemString)) {
            // A record separator or a ";true" marker means the richer form that carries defaults,
            // so TypeGroup parses it. Otherwise a plain ';' split is used, so "A;B" gives the
            // values A and B with no default.
            if (itemString.contains(BaseMessage.RS) || itemString.contains(";true")) {
                return TypeGroup.parseStringValues(itemString);
            } else {
                return new TypeGroup.ValuesWithDefault<>(StringUtils.split(itemString, ";"));
            }
        } else {
            return new TypeGroup.ValuesWithDefault<String>(new ArrayList<String>(0));
        }
    }

    public List<BondFilteringCommand.FilterValue<String>> getIssuers() {
        List<BondFilteringCommand.FilterValue<String>> list = new ArrayList<>();
        String itemString = MessageFields.ISSUER_LIST.get(this);
        if (AppLog.isNotEmpty(itemString)) {
            // Records are split on RS and their parts on GS. The first part is the value and the
            // optional second part is the display name. "X" GS "Name" gives FilterValue("X",
            // "Name"), while a lone "Y" gives ("Y", "Y").
            List<String> separate = StringUtils.splitToList(itemString, BaseMessage.RS);
            for (String s : separate) {
                List<String> tokens = StringUtils.splitToList(s, BaseMessage.GS);
                // An empty token list is logged as an alert and skipped; the other records are
                // still returned.
                if (!AppLog.isNullOrEmpty(tokens)) {
                    String fieldValue = tokens.get(0);
                    String fieldName = tokens.size() > 1 ? tokens.get(1) : fieldValue;
                    list.add(new BondFilteringCommand.FilterValue<String>(fieldValue, fieldName));
                } else
                    AppLog.logAlert(String.format("contract.TypeGroupSection.issuerList failed to parse \"%s\" from \"%s\"", (Object) tokens, (Object) itemString));
            }
        }
        return list;
    }
}
