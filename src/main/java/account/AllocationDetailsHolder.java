/*
 * Holds one allocation list of a single type, together with per-position group codes and a map of
 * sub-allocation lists per parent account. Instances are built from a parsed message field map,
 * from an account list, or by filtering another holder. Unless partial, construction stamps the
 * type on every account, applies property values and methods, and marks pending accounts. Lookups
 * search the main list by ID, name, code or active state, and the sub-allocation lists by ID or
 * name. refreshPendingStates flips pending flags and reports which accounts changed.
 */
package account;

import app.control.Control;
import messages.BaseMessage;
import messages.GroupedFieldMap;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static app.core.AppLog.equalsIgnoreEmpty;
import static app.core.AppLog.isEmpty;
import static app.core.AppLog.isNotEmpty;
import static app.core.AppLog.logAlert;
import static app.core.AppLog.logWithFlag;
import static java.lang.String.format;

public class AllocationDetailsHolder {
    /**
     * allocations and codes are parallel lists: when codes is non-empty, codes.get(i) belongs to
     * allocations.get(i). filterByCodes and findAccountByCode depend on that.
     */
    private CopyOnWriteArrayList<Account> allocations;
    private List<String> codes;
    private AllocationType type;

    /**
     * Starts empty for every constructor and is filled only through putSubAllocations.
     * filterByCodes does not carry it over.
     */
    private final Map<Account, List<Account>> subAllocations = new ConcurrentHashMap<Account, List<Account>>();

    /**
     * Used by filterByCodes. It skips initialize, so account types, properties and pending flags
     * are left as they are.
     */
    private AllocationDetailsHolder(AllocationType type, CopyOnWriteArrayList<Account> allocations, List<String> codes) {
        this.type = type;
        this.allocations = allocations;
        this.codes = codes;
    }

    /**
     * The pendingIds argument reaches initialize as its defaultMethods parameter. When not
     * partial, each account that nonparsed contains (by List.contains) is then marked pending.
     */
    public AllocationDetailsHolder(CopyOnWriteArrayList<Account> allocations, List<Account> nonparsed, String pendingIds, AllocationType type, boolean isPartial) {
        initialize(type, allocations, new ArrayList<String>(), new ArrayList<String>(), pendingIds, null, isPartial);

        if (!isEmpty(nonparsed) && !isPartial) {
            for (Account account : allocations) {
                if (nonparsed.contains(account)) {
                    account.setPending(true);
                }
            }
        }
    }

    public AllocationDetailsHolder(GroupedFieldMap map, String defaultMethodsCSV) {
        // An absent type field gives UNKNOWN, which is logged but still used.
        Character allocTypeChar = MessageFields.ALLOCATION_TYPE.get(map);
        AllocationType type = allocTypeChar == null ? AllocationType.UNKNOWN : AllocationType.fromKey(allocTypeChar);
        if (type == AllocationType.UNKNOWN) {
            logAlert("AllocationDetailsHolder.parseAllocationDetails: unknown allocation Type=" + allocTypeChar);
        }

        String allocationName = MessageFields.ALLOCATION_NAME.get(map);
        CopyOnWriteArrayList<Account> allocations = AllocationDataHolder.parseAllocations(MessageFields.ALLOCATIONS.get(map), allocationName, defaultMethodsCSV);

        List<String> nonParsedPending = new ArrayList<String>();
        String pendingIds = MessageFields.PENDING_ACCOUNT_IDS.get(map);
        if (isNotEmpty(pendingIds)) {
            // Pending IDs are split on ';' and kept as strings. initialize compares them with each
            // account's allocation ID.
            String[] parts = pendingIds.split(";");

            for (String part : parts) {
                try {
                    nonParsedPending.add(part);
                } catch (Exception e) {
                    logAlert("AllocationDetailsHolder.parseAllocationDetails: Alloc ID for Pending Account with wrong format=" + part);
                }
            }
        }

        String groupCodes = MessageFields.ALLOCATION_GROUP_CODES.get(map);
        // Group codes split on RECORD_SEPARATOR form the codes list that runs parallel to the
        // allocations, one code per account.
        List<String> codes = !isEmpty(groupCodes) ? new ArrayList<String>(Arrays.asList(groupCodes.split(BaseMessage.RECORD_SEPARATOR))) : new ArrayList<String>();
        String allocationMethods = MessageFields.ALLOCATION_METHODS.get(map);
        // The group code is read only for GROUP allocations. It reaches applyToAccounts as that
        // method's string of method keys.
        String groupCode = type == AllocationType.GROUP ? MessageFields.GROUP_CODE.get(map) : null;
        initialize(type, allocations, nonParsedPending, codes, allocationMethods, groupCode, false);
    }

    public List<Account> getAllocations() {
        return allocations;
    }
    public List<String> getCodes() {
        return codes;
    }
    public AllocationType getType() {
        return type;
    }

    public boolean hasSubAllocations() {
        return !isEmpty(subAllocations);
    }

    /**
     * Returns the live map itself, so changes made by callers affect this holder.
     */
    public Map<Account, List<Account>> getSubAllocationMap() {
        return subAllocations;
    }

    public AllocationDetailsHolder(CopyOnWriteArrayList<Account> allocs, List<Account> nonparsed, String pendingIds) {
        this(allocs, nonparsed, pendingIds, AllocationType.ACCOUNT, false);
    }

    /**
     * This is just way to init static, complete AD
     * @param allocs allocation accounts in created details
     * @param type, type of allocation accounts
     */
    public static AllocationDetailsHolder createFrom(List<Account> allocs, AllocationType type) {
        // Copies the list and passes isPartial as true, so no type, properties or pending flags
        // are applied to the accounts.
        CopyOnWriteArrayList<Account>allocations = new CopyOnWriteArrayList<Account>(allocs);
        return new AllocationDetailsHolder(allocations,null,null, type, true);
    }

    public List<Account> getAllAccounts() {
        return getAccountsOfType(null);
    }

    /**
     * Flattens every sub-allocation list. A null type returns all of them, and an account listed
     * under two parents appears twice. The main allocations list is not included.
     */
    public List<Account> getAccountsOfType(AllocationType type) {
        List<Account> result = new ArrayList<>(1);

        for (List<Account> list : subAllocations.values()) {
            if (type == null) {
                result.addAll(list);
            } else {
                for (Account account : list) {
                    if (account.getType() == type) {
                        result.add(account);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Stores type and allocations; unless partial, also:
     * - setting the type on all accounts,
     * - applying allocation properties,
     * - setting "pending" flag for accounts listed in nonParsedPending
     */
    private void initialize(AllocationType type, CopyOnWriteArrayList<Account> allocations, List<String> nonParsedPending, List<String> codes, String defaultMethods, String groupName, boolean isPartial) {
        this.type = type;
        this.allocations = allocations;

        // A partial holder only stores its fields; nothing on the accounts changes.
        if (!isPartial) {
            for (Account account : this.allocations) {
                account.setType(this.type);
            }

            if (!isEmpty(defaultMethods)) {
                // applyToAccounts reads defaultMethods as one numeric property value per account,
                // and groupName, when non-empty, as one method key per account. On a count
                // mismatch it logs and changes nothing.
                AllocationProperties.applyToAccounts(this.allocations, defaultMethods, groupName);
            }

            if (!isEmpty(nonParsedPending)) {
                for (Account account : this.allocations) {
                    String allocationId = account.getAllocationId();

                    if (allocationId != null && nonParsedPending.contains(allocationId)) {
                        account.setPending(true);
                    }
                }
            }
        }
        // codes is assigned in both the partial and the full path.
        this.codes = codes;
    }

    public AllocationDetailsHolder filterByCodes(List<String> acceptableCodes) {
        // With no filter, the same instance is returned, not a copy.
        if (isEmpty(acceptableCodes)) {
            return this;
        }

        LinkedList<Account> accounts = new LinkedList<>();
        List<String> matchCodes = new ArrayList<>();

        for (int i = 0; i < allocations.size(); i++) {
            Account account = allocations.get(i);
            String keyToCheck = account.getAllocationId();
            // Accounts without an allocation ID are matched by code instead.
            if (isEmpty(keyToCheck)) {
                keyToCheck = account.getCode();
            }
            if (acceptableCodes.contains(keyToCheck)) {
                accounts.add(account);
                if (!isEmpty(codes)) {
                    // Example: allocations [a1,a2,a3] with codes [c1,c2,c3] and a filter accepting
                    // only a3's ID yields accounts [a3] and codes [c3].
                    matchCodes.add(codes.get(i));
                }
            }
        }

        CopyOnWriteArrayList<Account> copyOnWriteAccounts = new CopyOnWriteArrayList<Account>(accounts);
        return new AllocationDetailsHolder(type, copyOnWriteAccounts, matchCodes);
    }

    public Account findAccount(String idOrName, MatchBy matchBy) {
        return findAccountIn(idOrName, matchBy, allocations);
    }

    public Account getPrimaryAccount() {
        // Returns the first active account in list order, or null when none is active.
        for (Account details : allocations) {
            if (details.isActive()) {
                return details;
            }
        }
        return null;
    }

    private static Account findAccountIn(String idOrName, MatchBy matchBy, List<Account> totalCollection) {
        for (Account account : totalCollection) {
            String currentId = account.getAllocationId();
            // ID matching skips accounts with an empty allocation ID. NAME matching compares
            // display names.
            if ((matchBy == MatchBy.ID && isNotEmpty(currentId) && equalsIgnoreEmpty(currentId, idOrName)) ||
                    (matchBy == MatchBy.NAME && equalsIgnoreEmpty(account.getDisplayName(), idOrName))) {
                return account;
            }
        }
        return null;
    }

    public Account findAccountByCode(String groupCode) {
        Account result = null;
        // The code's position in codes is used as the index into allocations. Returns null when
        // the code is absent.
        if (codes.contains(groupCode)) {
            int index = codes.indexOf(groupCode);

            if (index != -1) {
                result = allocations.get(index);
            }
        }
        return result;
    }

    public Account findSubAccount(String idOrName, MatchBy matchBy) {
        // Parents are searched in the map's iteration order, and the first hit wins.
        for (Account part : subAllocations.keySet()) {
            Account result = findAccountIn(idOrName, matchBy, subAllocations.get(part));
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public List<Account> refreshPendingStates(String pendingIds) {
        List<Account> refreshedList = new ArrayList<>();

        // The two branches compare different forms. The first parses integer IDs and compares them
        // with allocation ID strings. The second parses the string into accounts and compares them
        // with List.contains.
        if (Control.getInstance().stopAuth().getAccountState()) {
            String[] parts = pendingIds.split(";");
            List<String> newPendings = new ArrayList<String>();

            for (String part : parts) {
                try {
                    // Round-tripping through Integer normalises each ID, so "007" becomes "7".
                    // Parts that are not integers are logged and skipped.
                    Integer i = Integer.parseInt(part);
                    newPendings.add(String.valueOf(i));
                } catch (Exception e) {
                    logAlert("AllocationDetailsHolder.parseAlocationDetails: Alloc ID for Pending Account with wrong format=" + part);
                }
            }

            // If no part parses, nothing changes and an empty list is returned.
            if (!isEmpty(newPendings)) {
                for (Account acc : allocations) {
                    // Only accounts whose flag actually flips are changed and returned. A pending
                    // account that is absent becomes ready, and a ready account that is present
                    // becomes pending.
                    if (acc.isPending() && !newPendings.contains(acc.getAllocationId())) {
                        logWithFlag(format("Account '%s' state changed: from PENDING to READY", acc.getAllocationOrCode()), true);
                        acc.setPending(false);
                        refreshedList.add(acc);
                    } else if (!acc.isPending() && newPendings.contains(acc.getAllocationId())) {
                        logAlert(format("Account '%s' state changed: from READY to PENDING", acc.getAllocationOrCode()));
                        acc.setPending(true);
                        refreshedList.add(acc);
                    }
                }
            }

        } else {
            List<Account> pending = AllocationDataHolder.parseAllocations(pendingIds, null, null);

            for (Account acc : allocations) {
                if (acc.isPending() && !pending.contains(acc)) {
                    logWithFlag(format("Account '%s' state changed: from PENDING to READY", acc.getAllocationOrCode()), true);
                    acc.setPending(false);
                    refreshedList.add(acc);
                } else if (!acc.isPending() && pending.contains(acc)) {
                    logAlert(format("Account '%s' state changed: from READY to PENDING", acc.getAllocationOrCode()));
                    acc.setPending(true);
                    refreshedList.add(acc);
                }
            }
        }

        return refreshedList;
    }

    public void putSubAllocations(Account part, List<Account> subAccounts) {
        List<Account> existing = subAllocations.get(part);
        // Existing entries equal to incoming ones are removed and then re-added, so updates
        // replace the old copies and move to the end.
        if (existing != null) {
            existing.removeAll(subAccounts);
            existing.addAll(subAccounts);
        } else {
            subAllocations.put(part, new CopyOnWriteArrayList<Account>(subAccounts));
        }
    }

    /**
     * @param type the type of sub-accounts
     * @return sub-accounts of the given type under the given allocation, empty if none
     */
    List<Account> getSubAllocationsOf(AllocationType type, Account partOfAllocation) {
        List<Account> result = new ArrayList<>(1);

        // A null parent, or a parent with no list, gives an empty result.
        if (partOfAllocation == null) {
            return result;
        }

        List<Account> list = subAllocations.get(partOfAllocation);
        if (!isEmpty(list)) {
            for (Account ci : list) {
                if (ci.getType() == type) {
                    result.add(ci);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Type=").append(type.label).append(":");

        if (!isEmpty(allocations)) {
            sb.append(allocations);
        }

        if (!isEmpty(codes)) {
            sb.append(";").append(type.getLabel()).append(" Codes:").append(codes);
        }

        if (!isEmpty(subAllocations)) {
            sb.append("\n").append(type.getLabel()).append("Sub-allocations:");
            for (Account key : subAllocations.keySet()) {
                sb.append("\n").append(key).append("=").append(subAllocations.get(key));
            }
        }

        return sb.toString();
    }

    public enum MatchBy  { ID, NAME }

    /**
     * Each constant pairs a one-character key with a label used by toString.
     */
    public enum AllocationType {
        ALL('0', "all"),
        ACCOUNT('A', "accounts"),
        MODEL('M', "models"),
        GROUP('G', "groups"),
        PROFILE('P', "profiles"),
        UNKNOWN('-', "unknown");

        private final char key;

        public char getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        private final String label;

        AllocationType(Character key, String label) {
            this.key = key;
            this.label = label;
        }

        /**
         * Only A, M, G and P map back to a type. Any other key, including ALL's '0', gives
         * UNKNOWN.
         */
        public static AllocationType fromKey(char key) {
            AllocationType result = UNKNOWN;
            switch (key) {
                case 'A':
                    result = ACCOUNT;
                    break;
                case 'M':
                    result = MODEL;
                    break;
                case 'G':
                    result = GROUP;
                    break;
                case 'P':
                    result = PROFILE;
                    break;
            }

            return result;
        }
    }

}
