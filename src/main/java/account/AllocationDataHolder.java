/*
 * Keeps the allocation data parsed from a server message: accounts, groups and models, each group
 * stored as an AllocationDetailsHolder. The message constructor turns grouped or inline entries
 * into holders, picks a default account and caches the account-type list. merge later folds newly
 * parsed holders into this one and tells the request manager. applyAllocationData writes
 * per-account flag values. The static helpers read whichever holder the controller returns, and
 * getAllocationsByFlagsAndNames builds chooser lists from bit flags. Every list is a
 * CopyOnWriteArrayList, so loops see a fixed snapshot while merge or cleanup change the list.
 */
package account;

import account.AllocationDetailsHolder.AllocationType;
import account.AllocationDetailsHolder.MatchBy;
import atws.shared.accountchooser.ChooserMode;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import app.control.Control;
import messages.BaseMessage;
import messages.FixToken;
import messages.GroupedFieldMap;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;
import messages.fields.StringRangeTag;
import app.core.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AllocationDataHolder {

    /**
     * Splits ALLOCATION_IDS in applyAllocationData, and splits model code lists when the account
     * selector feature is on.
     */
    public static final String separator = BaseMessage.RS;

    /**
     * One holder per parsed group entry, or a single holder for inline data. Many lookups use only
     * the first holder of the ACCOUNT type.
     */
    private final List<AllocationDetailsHolder> allocationDetails = new CopyOnWriteArrayList<>();
    /**
     * Holding ALL lets every type through isAllowedAccount, filterDetails and
     * getVisibleAllocationsFor.
     */
    private final List<AllocationDetailsHolder.AllocationType> allowedTypes = new CopyOnWriteArrayList<>();
    /**
     * Cached accounts of the first ACCOUNT-type holder, with no code filter applied. Its size
     * drives hasMultipleGroups and isSimple.
     */
    private final List<Account> allocations = new CopyOnWriteArrayList<>();

    private final String allocationName;
    private final String groupCode;

    /**
     * First account of the first holder that has any accounts. merge copies it over only while
     * this holder is still empty.
     */
    private Account defaultAllocation;
    /**
     * Set only by the no-argument constructor, so holders parsed from a message carry null here.
     */
    private final AllocationDataRequestManager listener;

    /**
     * Empty holder with a request manager. Parsed holders are merged into it.
     */
    public AllocationDataHolder() {
        groupCode = allocationName = null;
        listener = new AllocationDataRequestManager();
    }

    public AllocationDataHolder(MessageProxy msg) {
        listener = null;
        GroupedFieldMap fields = msg.getFieldMap();

        // The name is read straight from field 35 of the field map. merge later matches this name
        // against request keys.
        allocationName = StringRangeTag.readString(fields, 35);
        groupCode = MessageFields.GROUP_CODE.getValue(fields);

        // A comma-separated list in which only the first character of each item is the key. For
        // example, "X,Yz" gives the keys 'X' and 'Y'.
        String typeList = fields.getString(MessageFields.ALLOCATION_TYPE_TAG.getTag());
        if (!AppLog.isEmptyText(typeList)) {
            for (String allocationType : typeList.split(",")) {
                AllocationType aType = AllocationType.fromKey(allocationType.charAt(0));
                if (aType != null) {
                    allowedTypes.add(aType);
                } else {
                    // Unknown keys are logged and dropped. The other keys are still kept.
                    AppLog.logAlert("AllocationDetailsHolder.parseAllocationDetails: unknown allocation Type=" + allocationType);
                }
            }
        } else {
            // With no type list, every type is allowed.
            allowedTypes.add(AllocationType.ALL);
        }

        // accounts come either in grouped entries or inline in the main message
        List<List<FixToken>> groupedTokens = MessageParser.parseGrouped(new int[]{MessageFields.ALLOCATION_GROUP_TAG.getTag()}, msg.getDecoded(), false);
        // Passed to each holder and to parseAllocations. There, an account becomes active when its
        // model codes contain this value.
        String primaryAllocation = MessageFields.ACCOUNT_ID.readValue(fields);
        // A local value that shadows the field. It is written to the field only after all holders
        // are built.
        Account defaultAllocation = null;

        for (List<FixToken> group : groupedTokens) {
            // Each group's tokens become their own field map, so AllocationDetailsHolder can read
            // a group the way it reads a whole message.
            GroupedFieldMap groupFields = buildMessage(group);
            AllocationDetailsHolder details = new AllocationDetailsHolder(groupFields, primaryAllocation);
            // Only the first group with a non-empty account list sets the default. Later groups
            // never replace it.
            if (defaultAllocation == null && !AppLog.isEmptyList(details.getAllocations())) {
                defaultAllocation = details.getAllocations().get(0);
            }
            allocationDetails.add(details);
        }

        if (groupedTokens.isEmpty()) {
            // no grouped entries: read the allocations from the main message
            CopyOnWriteArrayList<Account> allocations = parseAllocations(MessageFields.ACCOUNTS.readValue(fields), null, primaryAllocation);
            CopyOnWriteArrayList<Account> allocationCodes = parseAllocations(MessageFields.ACCOUNT_CODES.readValue(fields), null, primaryAllocation);
            String modelCode = MessageFields.MODEL_CODE.readValue(fields);
            allocationDetails.add(new AllocationDetailsHolder(allocations, allocationCodes, modelCode));
            if (defaultAllocation == null && !AppLog.isEmptyList(allocations)) {
                defaultAllocation = allocations.get(0);
            }
        }

        // With no filter codes, this caches the full account list of the first ACCOUNT-type
        // holder. It stays empty when no such holder exists.
        this.allocations.addAll(getAccountAllocations((List<String>) null));
        this.defaultAllocation = defaultAllocation;
    }

    public List<AllocationDetailsHolder> getAllocationDetails() {
        return allocationDetails;
    }

    public Account getDefaultAllocation() {
        return defaultAllocation;
    }

    public String getAllocationName() {
        return allocationName;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public List<Account> getAllocations() {
        return getAllocationsFor(null);
    }

    /**
     * A non-empty filter recomputes the list from the ACCOUNT-type holder. A null or empty filter
     * returns the cached field list itself, not a copy.
     */
    public List<Account> getAllocationsFor(List<String> filterByModelCodes) {
        return !AppLog.isEmptyList(filterByModelCodes) ? getAccountAllocations(filterByModelCodes) : allocations;
    }

    public AllocationDataRequestManager getListener() {
        return listener;
    }

    private static Control getController() {
        return Control.getInstance();
    }

    private static String getListSeparator() {
        // Uses the record separator when the account selector is on, and ";" otherwise.
        return getController().features().isAccountSelectorEnabled() ? separator : ";";
    }

    /**
     * Logout always wipes the data. A disconnect wipes it only when the account selector is on.
     * The request manager is cleared only on logout.
     */
    public void cleanup(CleanupType type) {
        boolean accountSelector = getController().features().isAccountSelectorEnabled();
        if (type == CleanupType.CLEAN_ON_LOGOUT || accountSelector) {
            allocationDetails.clear();
            allocations.clear();
            allowedTypes.clear();
            defaultAllocation = null;
            if (type == CleanupType.CLEAN_ON_LOGOUT) {
                listener.clear();
            }
            if (AppLog.isEnabled()) AppLog.info("AllocationDataHolder.cleanup");
        }
    }

    /**
     * Iterates every non-GROUP holder in stored order and appends each holder's accounts after
     * applying the code filter.
     */
    private List<Account> collectNonGroupAllocations(List<String> filterByModelCodes) {
        // allocations of all types except the group ones
        List<Account> list = new ArrayList<>();
        for (AllocationDetailsHolder details : allocationDetails) {
            if (details.getType() == AllocationType.GROUP) {
                continue;
            }
            // A local name that shadows the field. It holds the filtered copy of one holder.
            AllocationDetailsHolder allocationDetails = details.filterByCodes(filterByModelCodes);
            list.addAll(allocationDetails.getAllocations());
        }
        return list;
    }

    /**
     * A null account, or one with no type, is allowed only when ALL is present.
     */
    public boolean isAllowedAccount(Account account) {
        AllocationType accountType = account != null ? account.getType() : null;
        return allowedTypes.contains(AllocationType.ALL) || (accountType != null && allowedTypes.contains(accountType));
    }

    /**
     * Begins from a copy of the cached account list. The labeled break stops both loops at the
     * first group-of-all account, so at most one is put in front. For example, cached [A, B] plus
     * a GROUP holder with [G], where G is group-of-all, gives [G, A, B].
     */
    private List<Account> findParentGroupAllocations(List<String> filterByModelCodes) {
        // the first group-of-all allocation found is put in front
        List<Account> list = new ArrayList<>(allocations);
        List<AllocationDetailsHolder> allocation = getDetailsOfType(AllocationType.GROUP);
        groups:
        for (AllocationDetailsHolder details : allocation) {
            AllocationDetailsHolder allocationDetails = details.filterByCodes(filterByModelCodes);
            for (Account a : allocationDetails.getAllocations()) {
                if (a.isGroupOfAll()) {
                    list.add(0, a);
                    break groups;
                }
            }
        }

        return list;
    }

    /**
     * Only the first ACCOUNT-type holder is used. Any extra ones are logged and ignored.
     */
    private List<Account> getAccountAllocations(List<String> filterByModelCodes) {
        List<AllocationDetailsHolder> allocationsOfType = getDetailsOfType(AllocationType.ACCOUNT);
        if (AppLog.isEmptyList(allocationsOfType)) {
            return Collections.emptyList();
        } else if (allocationsOfType.size() > 1) {
            AppLog.logAlert("Control.parseAllocationsList: received more than one Account Allocations list" + allocationsOfType);
        }

        AllocationDetailsHolder details = allocationsOfType.get(0);
        details = details.filterByCodes(filterByModelCodes);
        return details.getAllocations();
    }

    /**
     * Sets the selected account first, then reads the ids, split by separator, and the
     * comma-separated values. For example, ids "X" and "Y" with values "1,2,3" and a default id
     * present: the first account gets 1, X gets 2 and Y gets 3. Without a default id, X gets 1, Y
     * gets 2 and 3 is unused.
     */
    public void applyAllocationData(MessageProxy proxy) {
        GroupedFieldMap fields = proxy.getFieldMap();
        applyDefaultAccount(fields);
        String defaultAllocationId = MessageFields.ACCOUNT_ID.readValue(fields);
        String allocationIds = MessageFields.ALLOCATION_IDS.readValue(fields);
        List<String> ids = new ArrayList<>();
        if (!AppLog.isEmptyText(allocationIds)) {
            ids = new ArrayList<>(Arrays.asList(allocationIds.split(separator)));
        }

        String values = MessageFields.ALLOCATION_VALUES.readValue(fields);
        String[] flags = values.split(",");

        if (!AppLog.isEmptyText(defaultAllocationId)) {
            // the first value belongs to the default account
            Account defaultAccount = getFirstAllocation();
            if (defaultAccount != null) {
                applyValue(defaultAccount, flags[0]);
            }
            // A single value means that no per-id values follow.
            if (flags.length > 1) {
                applyAccountValues(ids, Arrays.copyOfRange(flags, 1, flags.length));
            }
        } else {
            applyAccountValues(ids, flags);
        }
    }

    /**
     * The account list and the code list of the first ACCOUNT-type holder are parallel. An id's
     * position in the codes picks its account. Ids with no matching code are skipped. An id with
     * no value left gets "", which clears its flags to 0.
     */
    private void applyAccountValues(List<String> ids, String[] flags) {
        List<AllocationDetailsHolder> allocationsOfType = getDetailsOfType(AllocationType.ACCOUNT);
        if (AppLog.isEmptyList(allocationsOfType)) {
            return;
        }
        AllocationDetailsHolder details = allocationsOfType.get(0);
        List<Account> niceList = details.getAllocations();
        List<String> codes = details.getCodes();

        for (int i = 0; i < ids.size(); i++) {
            int idx = codes.indexOf(ids.get(i));
            if (idx != -1) {
                String flag = flags.length > i ?  flags[i] : "";
                applyValue(niceList.get(idx), flag);
            }
        }
    }

    /**
     * An empty value sets the flags to 0. A value that is not a number makes Long.parseLong throw
     * NumberFormatException. Accounts without details are left unchanged.
     */
    private void applyValue(Account account, String value) {
        AllocationProperties allocationProperties = account.getDetails();
        if (allocationProperties != null) {
            long flags = AppLog.isNotEmptyText(value) ? Long.parseLong(value) : 0;
            allocationProperties.setFlags(flags);
        }
    }

    /**
     * The selected account changes only when the field is non-empty.
     */
    private void applyDefaultAccount(GroupedFieldMap fields) {
        String defaultAllocation = MessageFields.SELECTED_ACCOUNT.getValue(fields);
        if (AppLog.isNotEmptyText(defaultAllocation)) {
            Control.getInstance().setSelectedAccount(defaultAllocation);
        }
    }

    /**
     * An empty holder takes over all of the new data. Otherwise the new data's name decides the
     * path: "A", a group key, or a model key with no group code is merged by type. A model or
     * account key with a group code becomes sub-allocations of a local parent. Anything else is
     * logged. The request manager is notified whenever the new data has details, even when the
     * update is ignored.
     */
    public void merge(AllocationDataHolder newData) {
        if (AppLog.isEmptyList(allocationDetails)) {
            allocationDetails.addAll(newData.allocationDetails);
            if (!AppLog.isEmptyList(newData.allowedTypes)) {
                allowedTypes.addAll(newData.allowedTypes);
            }
            if (!AppLog.isEmptyList(newData.allocations)) {
                allocations.addAll(newData.allocations);
            }
            // Copied even when the new default is null.
            this.defaultAllocation = newData.defaultAllocation;
            AllocationDataRequestManager allocationListener = listener;
            if (allocationListener != null) {
                allocationListener.onAccountDataUpdate(newData);
            }
            return;
        }
        if (!newData.allocationDetails.isEmpty()) {
            String newName = newData.getAllocationName();
            String groupCode = newData.getGroupCode();
            if (AppLog.equalsIgnoreEmpty(newName, "A") || AccountOnDemandGroup.isGroupKey(newName) ||
                    (AccountOnDemandRequest.isModelKey(newName) && AppLog.isEmptyText(groupCode))) {
                mergeDetails(newData);
            } else if (AccountOnDemandRequest.isModelOrAccountKey(newName)) {
                if (!AppLog.isEmptyText(groupCode)) {
                    // response for a particular group code: attach it to the local parent allocation
                    Account parent = findAllocationByKeyOrName(groupCode);
                    if (parent == null) {
                        parent = findAllocation(groupCode);
                    }
                    if (parent != null) {
                        // Sub-allocations are stored in the first ACCOUNT-type holder, keyed by
                        // the parent account.
                        AllocationDetailsHolder allocationDetailsHolder = getDetailsOfType(AllocationType.ACCOUNT).get(0);
                        for (AllocationDetailsHolder adDetails : newData.getAllocationDetails()) {
                            allocationDetailsHolder.putSubAllocations(parent, adDetails.getAllocations());
                        }
                    } else {
                        AppLog.logAlert(String.format("AllocationDataHolder.updateAllocations: didn't find locally parent allocation ID=\"%s\", ignoring \"%s\"", groupCode, newData));
                    }
                } else {
                    AppLog.logAlert(String.format("AllocationDataHolder.updateAllocations: parent allocation is missing, ignoring update \"%s\"", newData));
                }
            } else {
                AppLog.logAlert(String.format("AllocationDataHolder.updateAllocations: unknown \"%s\" request, ignoring update \"%s\"", newName, newData));
            }
            AllocationDataRequestManager allocationListener = listener;
            if (allocationListener != null) {
                allocationListener.onAccountDataUpdate(newData);
            }
        }
        // add the allowed types that are new
        List<AllocationType> newTypes = newData.allowedTypes;
        // Adds each new allowed type once and keeps existing types in their order. The
        // empty-holder path above returns before this and takes all the new types as they are.
        if (!AppLog.isEmptyList(newTypes)) {
            for (AllocationType type : newTypes) {
                if (!allowedTypes.contains(type)) {
                    allowedTypes.add(type);
                }
            }
        }
    }

    /**
     * Each new holder's accounts are appended to the first local holder of the same type, skipping
     * accounts already present by equals. The code list is kept parallel to the account list. For
     * example, local [A, B] with no codes plus new [B, C] with codes [cb, cc] gives accounts [A,
     * B, C] and codes [null, null, cc].
     */
    private void mergeDetails(AllocationDataHolder newData) {
        for (AllocationDetailsHolder details : newData.allocationDetails) {
            List<AllocationDetailsHolder> detailsOfType = getDetailsOfType(details.getType());
            if (!AppLog.isEmptyList(detailsOfType)) {
                AllocationDetailsHolder allocationDetailsHolder = detailsOfType.get(0);
                List<Account> niceList = allocationDetailsHolder.getAllocations();
                List<String> codes = allocationDetailsHolder.getCodes();
                if (codes.isEmpty() && !details.getCodes().isEmpty()) {
                    // if we do not have codes but new details do, pad out so the lengths match
                    for (int i = niceList.size(); i > 0; i--) {
                        codes.add(null);
                    }
                }
                for (int i = 0; i < details.getAllocations().size(); i++) {
                    Account allocation = details.getAllocations().get(i);
                    if (!niceList.contains(allocation)) {
                        niceList.add(allocation);

                        // If the local holder has no codes and the new one has none either, the
                        // code list stays empty and is not padded.
                        if (!codes.isEmpty()) {
                            if (details.getCodes().isEmpty()) {
                                codes.add(null);
                            } else {
                                codes.add(details.getCodes().get(i));
                            }
                        }
                    }
                }
            } else {
                // its a separate details holder
                allocationDetails.add(details);
            }
        }
    }

    /**
     * Searches the controller's holder, not this instance, and looks only at holders that have
     * sub-allocations. It returns the first account whose allocation or code equals the key.
     */
    static Account findAllocation(String key) {
        for (AllocationDetailsHolder allocationDetailsHolder : getController().getAllocationHolder().getAllocationDetails()) {
            if (allocationDetailsHolder.hasSubAllocations()) {
                List<Account> allAccounts = allocationDetailsHolder.getAllAccounts();
                for (Account a : allAccounts) {
                    if (AppLog.equalsIgnoreEmpty(a.getAllocationOrCode(), key)) {
                        return a;
                    }
                }
            }
        }
        return null;
    }

    public boolean hasSubAccount(Account account) {
        return hasChildOfType(account, AllocationType.ACCOUNT);
    }

    public List<Account> getSubAccounts(Account account) {
        return getChildrenOfType(account, AllocationType.ACCOUNT);
    }

    public boolean hasSubModel(Account account) {
        return hasChildOfType(account, AllocationType.MODEL);
    }

    public List<Account> getSubModels(Account account) {
        return getChildrenOfType(account, AllocationType.MODEL);
    }

    /**
     * Looks through every holder. The parent itself and entries of another type do not count as
     * children.
     */
    private boolean hasChildOfType(Account parent, AllocationType type) {
        if (parent == null) {
            return false;
        }

        for (AllocationDetailsHolder allocationDetailsHolder : allocationDetails) {
            List<Account> allSub = allocationDetailsHolder.getSubAllocationsOf(type, parent);
            if (!AppLog.isEmptyList(allSub)) {
                for (Account subAccount : allSub) {
                    if (subAccount.getType() == type && !AppLog.isSameAccount(parent, subAccount)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A null parent gives an empty list. Children are gathered from all holders, so a child listed
     * by two holders is added twice.
     */
    private List<Account> getChildrenOfType(Account parent, AllocationType type) {
        List<Account> list = new ArrayList<>(1);
        if (parent == null) {
            return list;
        }

        for (AllocationDetailsHolder allocationDetailsHolder : allocationDetails) {
            List<Account> allSub = allocationDetailsHolder.getSubAllocationsOf(type, parent);
            if (!AppLog.isEmptyList(allSub)) {
                for (Account subAccount : allSub) {
                    if (subAccount.getType() == type && !AppLog.isSameAccount(parent, subAccount)) {
                        list.add(subAccount);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Copies each token's tag and value, in list order, into a fresh map.
     */
    private static GroupedFieldMap buildMessage(List<FixToken> tokenList) {
        GroupedFieldMap fields = new GroupedFieldMap();
        for (FixToken token : tokenList) {
            fields.setValue(token.getTag(), (Object) token.getValue());
        }
        return fields;
    }

    public static Account addAccount(String values, String modelCodes, String selectedCode) {
        // value is either "<code>/<allocation>" or a single value used for both
        int slashIdx = values.indexOf('/');
        String allocationCode = slashIdx == -1 ? values : values.substring(0, slashIdx);
        String allocation = slashIdx != -1 ? values.substring(slashIdx + 1) : values;
        Account account = new Account(allocationCode, allocation, modelCodes);
        // This is a substring test on the whole model code string, not a match on a single code.
        if (AppLog.isNotEmptyText(modelCodes) && AppLog.isNotEmptyText(selectedCode) && modelCodes.contains(selectedCode)) {
            account.setActive(true);
        }
        return account;
    }

    /**
     * Accounts are split on ";" and the codes on the list separator, then paired by index. Empty
     * input gives a new empty list.
     */
    public static CopyOnWriteArrayList<Account> parseAllocations(String allocations, String allocationCodes, String selectedAllocation) {
        if (AppLog.isEmptyText(allocations)) {
            return new CopyOnWriteArrayList<>();
        }
        CopyOnWriteArrayList<Account> newAllocations = new CopyOnWriteArrayList<>();
        String[] accountsArray = allocations.split(";");
        String[] modelCodesArray = AppLog.isNotEmptyText(allocationCodes) ? allocationCodes.split(getListSeparator()) : null;
        for (int i = 0; i < accountsArray.length; i++) {
            String acct = accountsArray[i];
            String modelCode = modelCodesArray != null ? modelCodesArray[i] : null;
            newAllocations.add(addAccount(acct, modelCode, selectedAllocation));
        }
        return newAllocations;
    }

    /**
     * Returns a new list that keeps the stored order.
     */
    public List<AllocationDetailsHolder> getDetailsOfType(AllocationType type) {
        List<AllocationDetailsHolder> tmpList = new ArrayList<>();
        for (AllocationDetailsHolder details : allocationDetails) {
            if (details.getType() == type) {
                tmpList.add(details);
            }
        }
        return tmpList;
    }

    /**
     * Pending states come from the first ACCOUNT-type holder only. Without one, the result is
     * empty and an alert is logged.
     */
    public List<Account> getAccountAllocationsFor(String selectedModelCode) {
        List<AllocationDetailsHolder> detailsOfType = getDetailsOfType(AllocationType.ACCOUNT);
        List<Account> pendingAccounts = new ArrayList<>(1);
        if (!AppLog.isEmptyList(detailsOfType)) {
            pendingAccounts.addAll(detailsOfType.get(0).refreshPendingStates(selectedModelCode));
        } else {
            AppLog.logAlert("Control.parseAndUpdatePendingAccounts: no Account type allocations found.");
        }
        return pendingAccounts;
    }

    public enum CleanupType {
        CLEAN_ON_LOGOUT,    // we logged out, and need to cleanup everything
        CLEAN_ON_DISCONNECT // the connection was lost
    }

    @Override
    public String toString() {
        // The header is appended first, so the builder is never empty. Each details entry
        // therefore starts on a new line.
        StringBuilder sb = new StringBuilder(String.format("Allocation Details %s {", !AppLog.isEmptyText(allocationName) ? allocationName : ""));
        for (AllocationDetailsHolder details : allocationDetails) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(details);
        }
        if (!AppLog.isEmptyList(allowedTypes)) {
            sb.append("\n");
            sb.append("Allowed To Activated:");
            sb.append(allowedTypes);
        }
        
        sb.append("}");
        return sb.toString();
    }

    /**
     * With filter codes, each holder is filtered by the codes whatever its type, and empty results
     * are dropped. Without codes, only holders of an allowed type are kept. It iterates a copy of
     * the list.
     */
    public List<AllocationDetailsHolder> filterDetails(List<String> filterByModelCodes) {
        List<AllocationDetailsHolder> result = new ArrayList<>();
        for (final AllocationDetailsHolder details : new ArrayList<>(allocationDetails)) {
            if (!AppLog.isEmptyList(filterByModelCodes)) {
                AllocationDetailsHolder allocationDetails = details.filterByCodes(filterByModelCodes);
                if (!AppLog.isEmptyList(allocationDetails.getAllocations())) {
                    result.add(allocationDetails);
                }
            } else if ((allowedTypes.contains(details.getType()) || allowedTypes.contains(AllocationType.ALL))) {
                result.add(details);
            }

        }
        return result;
    }

    /**
     * Puts the selected account's group members, then its children, into one ACCOUNT holder. The
     * result is empty when nothing is selected or the holder has no accounts.
     */
    public List<AllocationDetailsHolder> getCurrentDetails() {
        List<AllocationDetailsHolder> result = new ArrayList<>();
        Account account = Control.getInstance().getSelectedAccount();
        if (account != null) {
            List<Account> accounts = new ArrayList<>();
            if (!AppLog.isEmptyList(account.getAllocationGroup())) {
                accounts.addAll(account.getAllocationGroup());
            }
            List<Account> allocationChildren = account.getAllocationChildren();
            if (!AppLog.isEmptyList(allocationChildren)) {
                accounts.addAll(allocationChildren);
            }
            AllocationDetailsHolder details = AllocationDetailsHolder.createFrom(accounts, AllocationType.ACCOUNT);
            if (!AppLog.isEmptyList(details.getAllocations())) {
                result.add(details);
            }
        }
        return result;
    }

    public static List<Account> getAllAllocations() {
        return getFirstAllocationsOf(getController().getSelectedAccount());
    }

    /**
     * Depth-first. Sub-accounts come first, then each sub-account's own descendants, then the
     * direct sub-models, which are not expanded. For example, S with sub-accounts [A, B], where A
     * has sub-account C, and with sub-model M gives [A, B, C, M].
     */
    private static List<Account> getFirstAllocationsOf(Account account) {
        AllocationDataHolder holder = getController().getAllocationHolder();
        List<Account> list = new ArrayList<>();
        List<Account> subaccounts = new ArrayList<>(holder.getSubAccounts(account));
        list.addAll(subaccounts);
        for (Account a : subaccounts) {
            list.addAll(getFirstAllocationsOf(a));
        }

        List<Account> subModels = holder.getSubModels(account);
        if (!AppLog.isEmptyList(subModels)) {

            list.addAll(subModels);
        }
        return list;
    }

    public List<Account> getVisibleAllocations() {
        return getVisibleAllocationsFor(Collections.emptyList());
    }

    /**
     * When allocations are keyed by id, the list is built per holder, like filterDetails.
     * Otherwise it is a copy of the cached account list.
     */
    private List<Account> getVisibleAllocationsFor(List<String> filterByModelCodes) {
        List<Account> result = new ArrayList<>();
        if (getController().features().allocationsById()) {
            for (final AllocationDetailsHolder details : new ArrayList<>(allocationDetails)) {
                if (!AppLog.isEmptyList(filterByModelCodes)) {
                    AllocationDetailsHolder allocationDetails = details.filterByCodes(filterByModelCodes);
                    if (!AppLog.isEmptyList(allocationDetails.getAllocations())) {
                        result.addAll(allocationDetails.getAllocations());
                    }
                } else if (allowedTypes.contains(details.getType()) || allowedTypes.contains(AllocationType.ALL)) {
                    result.addAll(details.getAllocations());
                }
            }
        } else {
            result.addAll(allocations);
        }
        return result;
    }

    /**
     * Simple means at most one visible allocation and at most one cached account.
     */
    public boolean isSimple() {
        return !hasMultipleGroups() && getVisibleAllocations().size() <= 1 && allocations.size() <= 1;
    }

    /**
     * True when there is more than one allocation to choose from.
     */
    public boolean isAllocated() {
        return !isSimple();
    }

    public boolean canShow(ChooserMode mode) {
        return canShowFor(mode, Collections.emptyList());
    }

    /**
     * A non-simple holder can always be shown. A simple one needs a mode that allows group
     * expansion, plus a sub-account or sub-model of the default. With filter codes, that
     * sub-account or sub-model must also match one of the codes by allocation or code.
     */
    public boolean canShowFor(ChooserMode mode, List<String> filterByModelCodes) {
        if (!isSimple()) {
            return true;
        }

        if (!mode.allowsGroupExpansion()) {
            return false;
        }

        List<Account> subAllocations = new ArrayList<>(getSubAccounts(defaultAllocation));
        subAllocations.addAll(getSubModels(defaultAllocation));
        if (AppLog.isEmptyList(filterByModelCodes) && !AppLog.isEmptyList(subAllocations)) {
            return true;
        }

        for (Account a : subAllocations) {
            if (filterByModelCodes.contains(a.getAllocationOrCode())) {
                // found a account
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a simple holder whose default account has an allocation but no account
     * children.
     */
    public boolean isSingleAccountWithSubAllocation() {
        if (isSimple()) {
            if (defaultAllocation == null) {
                AppLog.logAlert("account.AllocationDataHolder.singleAccountWithoutSubAccWithSubAllocMarker: default account is null.");
                return false;
            }

            return AppLog.isEmptyList(getChildrenOfType(defaultAllocation, AllocationType.ACCOUNT)) && defaultAllocation.hasAllocation();
        }

        return false;
    }

    /**
     * True only for a simple holder whose default account has model children.
     */
    public boolean hasModelAllocations() {
        if (isSimple()) {
            if (defaultAllocation == null) {
                AppLog.logAlert("account.AllocationDataHolder.singleAccountWithoutSubAccWithSubAllocMarker: default account is null.");
                return false;
            }

            return !AppLog.isEmptyList(getChildrenOfType(defaultAllocation, AllocationType.MODEL));
        }

        return false;
    }

    public boolean hasMultipleGroups() {
        return allocations.size() > 1;
    }

    public static Account findAllocationByKey(String key) {
        // Matches by id when allocations are keyed by id, and by name otherwise.
        return findAllocationByLookup(key, getController().features().allocationsById() ? MatchBy.ID : MatchBy.NAME);
    }

    /**
     * Returns null only for an empty id. An unknown id gives a new Account built from the id
     * twice, and that account is not added to any list.
     */
    public static Account findAllocationByLookup(String id, MatchBy matchBy) {
        if (AppLog.isEmptyText(id)) {
            return null;
        } else if (AppLog.equalsIgnoreEmpty(Account.ALL_ACCOUNT.getAllocationId(), id)) {
            return Account.ALL_ACCOUNT;
        }

        Account result = searchAllocation(id, matchBy);
        return result == null ? new Account(id, id) : result;
    }

    /**
     * Unlike findAllocationByKey, this returns null when nothing matches.
     */
    public static Account findAllocationByKeyOrName(String ac) {
        return searchAllocation(ac, getController().features().allocationsById() ? MatchBy.ID : MatchBy.NAME);
    }

    /**
     * Returns the first account, in holder order, whose code matches. It returns null when the
     * controller has no holder.
     */
    static Account findAllocationInDetails(String value) {
        AllocationDataHolder holder = getController().getAllocationHolder();
        if (holder == null) {
             return null;
        }
        Account result = null;
        for (AllocationDetailsHolder d : holder.getAllocationDetails()) {
            Account tmp = d.findAccountByCode(value);
            if (tmp != null) {
               result = tmp;
               break;
            }
        }
        return result;
    }

    public static Account findAllocationByName(String ac) {
        return searchAllocation(ac, MatchBy.NAME);
    }

    /**
     * Returns the primary account of the first holder that has one.
     */
    public static Account getFirstAllocation() {
        AllocationDataHolder holder = getController().getAllocationHolder();
        if (holder == null) {
            return null;
        }
        for (AllocationDetailsHolder d : holder.getAllocationDetails()) {
            Account tmp = d.getPrimaryAccount();
            if (tmp != null) {
                return tmp;
            }
        }
        return null;
    }

    /**
     * The ALL account id is checked first. Then each holder's top level is searched before its
     * sub-allocations, and the first hit wins.
     */
    private static Account searchAllocation(String id, MatchBy matchBy) {
        if (AppLog.equalsIgnoreEmpty(Account.ALL_ACCOUNT.getAllocationId(), id)) {
            return Account.ALL_ACCOUNT;
        }
        AllocationDataHolder allocationHolder =  getController().getAllocationHolder();
        if (allocationHolder != null && !AppLog.isEmptyText(id)) {
            for (AllocationDetailsHolder details : allocationHolder.getAllocationDetails()) {
                Account result = details.findAccount(id, matchBy);
                if (result != null) {
                    return result;
                } else if (details.hasSubAllocations()) {
                    result = details.findSubAccount(id, matchBy);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    public static List<Account> getAllocationsByFlags(long flags) {
        return getAllocationsByFlagsAndNames(flags, null);
    }

    /**
     * Bits 2, 4 and 8 pick the base list in that order of priority, and the visible list is used
     * when none is set. Then 0x10 removes the all-code entry, 0x20 adds the ALL account if the
     * feature is on, 0x80 adds it unconditionally, and 0x40 appends every account. For example,
     * flags 18 takes the cached accounts and removes the all-code entry.
     */
    public static List<Account> getAllocationsByFlagsAndNames(long flags, List<String> filterByModelCodes) {
        AllocationDataHolder holder = getController().getAllocationHolder();
        List<Account> list = new ArrayList<>();
        if (holder == null) {
            return list;
        }

        // the low bits pick the base list, the higher bits add or remove entries
        if ((flags & 2L) == 2L) {
           // addAll copies into the new list, so the changes below never touch the holder's own
           // lists.
           list.addAll(holder.getAllocationsFor(filterByModelCodes));
        } else if ((flags & 4L) == 4L){
            list.addAll(holder.findParentGroupAllocations(filterByModelCodes));
        } else if ((flags & 8L) == 8L) {
            list.addAll(holder.collectNonGroupAllocations(filterByModelCodes));
        } else {
            list.addAll(holder.getVisibleAllocationsFor(filterByModelCodes));
        }

        if ((flags & 0x10L) == 16L) {
            removeCashAllocation(list);
        }
        if ((flags & 0x20L) == 32L) {
            addDefaultIfNeeded(list);
        }
        if ((flags & 0x80L) == 128L) {
            addDefaultAllocation(list);
        }
        if ((flags & 0x40L) == 64L) {
            // Runs after the ALL account is added, so the appended accounts follow it.
            addAccountAllocations(list, filterByModelCodes);
        }
        return list;
    }

    /**
     * Appends every account of the first ACCOUNT-type holder, or only those whose allocation or
     * code is in the filter. It does not check for entries already in the list.
     */
    private static void addAccountAllocations(List<Account> list, List<String> filterByModelCodes) {
        List<AllocationDetailsHolder> allocationsOfType = getController().getAllocationHolder().getDetailsOfType(AllocationType.ACCOUNT);
        AllocationDetailsHolder details = null;
        if (!AppLog.isEmptyList(allocationsOfType)) {
            details = allocationsOfType.get(0);
        }
        List<Account> allAccounts = null;
        if (details != null) {
            allAccounts = details.getAllAccounts();
        }

        if (!AppLog.isEmptyList(allAccounts)) {
            if (AppLog.isEmptyList(filterByModelCodes)) {
                list.addAll(allAccounts);
            } else {
                for (Account a : allAccounts) {
                    if (filterByModelCodes.contains(a.getAllocationOrCode())) {
                        list.add(a);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the list is empty or the order manager is enabled. Otherwise it removes
     * only the first all-code entry.
     */
    private static void removeCashAllocation(List<Account> list) {
        Account cashToremove = null;
        if (AppLog.isEmptyList(list) || getController().getOrderManager().isEnabled()) {
            return;
        }
        for (Account a : list) {
            if (a.isAllCode()) {
                cashToremove = a;
                break;
            }
        }

        if (cashToremove != null) {
            list.remove(cashToremove);
        }
    }

    /**
     * Returns null without changing the list when the list is empty or the feature is off.
     */
    private static Account addDefaultIfNeeded(List<Account> existing) {
        if (!AppLog.isEmptyList(existing) && isFeatureEnabled()) {
            return addDefaultAllocation(existing);
        }
        return null;
    }

    /**
     * The ALL account is appended only to a non-empty list that lacks it, but it is always
     * returned.
     */
    private static Account addDefaultAllocation(List<Account> existing) {
        if (!AppLog.isEmptyList(existing) && !existing.contains(Account.ALL_ACCOUNT)) {
            existing.add(Account.ALL_ACCOUNT);
        }
        return Account.ALL_ACCOUNT;
    }

    /**
     * Needs the order manager to be enabled, a primary chooser to be set, and a user store that
     * exists and is not empty.
     */
    public static boolean isFeatureEnabled() {
        if (Control.getInstance().getOrderManager().isEnabled() &&
                getController().isPrimaryChooserSet()) {
            PersistentStore store = UserPersistentStorage.getInstance();
            return store != null && !store.isEmptyStore();
        }
        return false;
    }
}
