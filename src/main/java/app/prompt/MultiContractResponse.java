/*
 * Parses a flat token list into response-level fields followed by a run of ContractItems. Each sec
 * type token opens a new item. attachItems then marks an item complete when its sec type code
 * appears in the response's csv list, and attaches the split value at the same index as its note.
 * absorbGroup merges another parsed group into this one. The flag and filter methods then answer
 * questions over the combined item list.
 */
package app.prompt;

import app.core.AppLog;
import app.core.Predicate;
import com.connection.fix.FixUtils;
import messages.FixToken;
import messages.Message2;
import messages.fields.FixTag;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MultiContractResponse extends ResponseBase {
    private final List<ContractItem> items = new ArrayList<>();

    public String getLabel5() {
        return MessageFields.DESCRIPTION2.get(this);
    }

    public List<ContractItem> getItems() {
        return items;
    }

    public boolean hasFlagB() {
        return matchesType(SecType.STOCK);
    }

    public boolean hasFlagE() {
        return matchesType(SecType.INDEX);
    }

    public boolean hasFlagH() {
        return matchesType(SecType.FOREX);
    }

    public String getRoutingInfo() {
        return MessageFields.ROUTING_INFO.get(this);
    }

    public String[] getSplitValues() {
        String value = MessageFields.SPLIT_VALUES.get(this);
        // The -1 limit keeps trailing empty strings, so note indices stay aligned with csv list
        // entries.
        return value == null ? null : value.split(FixUtils.RS, -1);
    }

    /**
     * A null or empty item list gives false.
     */
    private boolean matchesType(final SecType type) {
        if (!(AppLog.isNullOrEmpty(items))) {
            Predicate matcher = new TypeMatcher(type);
            for (ContractItem item : items) {
                if (matcher.test(item))
                    return true;
            }
        }
        return false;
    }

    public List<String> getCsvList() {
        String value = MessageFields.CSV_LIST.get(this);
        // The -1 limit keeps empty trailing entries, so their positions match the split values.
        return value == null ? null : Arrays.asList(value.split(",", -1));
    }

    /**
     * Counts complete items from the start and stops at the first incomplete one, so the result is
     * true only if every item is complete. An empty list gives true because 0 equals 0.
     */
    public boolean allComplete() {
        int count = 0;
        for (ContractItem item : getItems()) {
            if (item.isComplete())
                count++;
            else
                break;
        }
        return count == getItems().size();
    }

    /**
     * Without a csv list the answer is false, whatever the items' flags say.
     */
    public boolean anyComplete() {
        if (AppLog.isNullOrEmpty(getCsvList()))
            return false;
        else {
            for (ContractItem item : getItems())
                if (item.isComplete())
                    return true;
        }
        return false;
    }

    /**
     * When select is true or there is no csv list, the live list is returned, not a copy.
     * Otherwise a copy without the complete items is returned. A null select throws on unboxing.
     */
    public List<ContractItem> getItemsFiltered(Boolean select) {
        if (select) {
            return getItems();
        } else if (AppLog.isNullOrEmpty(getCsvList())) {
            return getItems();
        } else {
            List<ContractItem> items = new ArrayList<>(getItems());
            for (Iterator<ContractItem> i = items.iterator(); i.hasNext(); ) {
                ContractItem item = i.next();
                if (item.isComplete())
                    i.remove();
            }
            return items;
        }
    }

    // Marks each item found in the csv list as complete and attaches its note
    private void attachItems(List<ContractItem> items) {
        List<String> csvList = getCsvList();
        String[] splitValues = getSplitValues();
        for (ContractItem item : items) {
            int idx;
            if (csvList != null) {
                // With csv "STK,OPT", an item whose route is "OPT" gets idx 1 and, if split values
                // exist, the note at splitValues[1]. This requires at least as many split values
                // as csv entries.
                idx = csvList.indexOf(item.getRoute());
                // For bag types with no direct match, the item's symbol prefix selects a
                // SourceType (DEFAULT when empty or unknown) whose key is looked up instead.
                if (idx == -1 && SecType.forCode(item.getRoute()).isBag()) {
                    SourceType del = SourceType.fromKey(item.getSymbolPrefix());
                    idx = csvList.indexOf(del.getKey());
                }
            } else
                idx = -1;

            item.setComplete(idx != -1);

            if (splitValues != null && idx != -1)
                item.setNote(splitValues[idx]);
        }
        // New items are appended after marking. Items already held are not marked again.
        this.items.addAll(items);
    }

    public void absorbGroup(MultiContractResponse source) {
        // Source fields are appended before the items are marked, so marking reads the csv list
        // and split values visible on this response after the merge.
        super.absorb(source);
        attachItems(source.getItems());
    }

    public static MultiContractResponse fromMessages(List<FixToken> messages) {
        MultiContractResponse result = new MultiContractResponse();
        int sz = messages.size();
        List<ContractItem> list = new ArrayList<>();
        Message2 holder = null;
        for (int i = 0; i < sz; i++) {
            FixToken token = messages.get(i);
            MessageFields.FieldValueParser parser = MessageFields.parserFor(token.getTag());
            // The sec type token starts the new item and is then stored in it, so each item's
            // route is its own sec type.
            if (parser == MessageFields.SEC_TYPE) {
                holder = new ContractItem();
                list.add((ContractItem) holder);
            }
            FixTag tag = parser.parse(token.getValue());
            // Tokens before the first sec type token belong to the response itself.
            if (holder == null)
                result.addField(tag);
            else
                holder.addField(tag);
        }
        result.attachItems(list);
        return result;
    }

    /**
     * Matches ContractItems whose route decodes to the given SecType. Any other object gives
     * false.
     */
    private static class TypeMatcher implements Predicate {
        private final SecType type;

        private TypeMatcher(SecType type) {
            this.type = type;
        }

        @Override
        public boolean test(Object obj) {
            if (obj instanceof ContractItem) {
                SecType secType = SecType.forCode(((ContractItem) obj).getRoute());
                return AppLog.areEqual(type, secType);
            } else
                return false;
        }
    }
}
