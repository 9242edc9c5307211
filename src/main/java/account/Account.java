/*
 * Models one account, group, model or the synthetic ALL entry by its code, display name and
 * allocation id. It also holds mutable active and pending state, a type, and optional
 * AllocationProperties that decide restriction and visibility. Instance predicates combine the
 * type and the details. Allocation-tree lookups go through the AllocationDataHolder of the Control
 * singleton and return false or an empty list when that holder is null. Static resolvers map a
 * code or an account onto the one that trading or selection should use, falling back to the first
 * allocation.
 */
package account;

import app.control.AllowedFeatures;
import app.control.Control;
import app.core.AppLog;
import text.TextTemplates;

import java.util.Collections;
import java.util.List;

public class Account {

    /**
     * Sentinel for the ALL choice: its code and display name are the localized ALL text,
     * upper-cased and wrapped in angle brackets, and its allocation id is Integer.MAX_VALUE as
     * text, so isAllAccount can recognise it through equals.
     */
    public static final Account ALL_ACCOUNT = new Account("<" + TextTemplates.get(TextTemplates.ALL).toUpperCase() + ">", String.valueOf(Integer.MAX_VALUE));

    private final String m_code;
    private final String m_allocationId;
    private final String m_displayName;

    private boolean     m_active;
    private boolean     m_pending;

    /**
     * Starts as UNKNOWN, so isAccount and isGroupOrModel are false until setType is called.
     */
    private AllocationDetailsHolder.AllocationType m_type = AllocationDetailsHolder.AllocationType.UNKNOWN;

    /**
     * May stay null; every details-based check then returns false, except isViewable when the
     * enforcement flag is on.
     */
    private AllocationProperties m_details;

    public String getCode() {
        return m_code;
    }

    public String getAllocationOrCode() {
        // A null or empty allocation id falls back to the code.
        return !AppLog.isEmpty(m_allocationId) ? m_allocationId : m_code;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public boolean isPending() {
        return m_pending;
    }

    public boolean isActive() {
        return m_active;
    }

    public String getAllocationId() {
        return m_allocationId;
    }

    public AllocationProperties getDetails() {
        return m_details;
    }

    public AllocationDetailsHolder.AllocationType getType() {
        return m_type;
    }

    public void setActive(boolean active) {
        m_active = active;
    }

    public void setPending(boolean pending) {
        m_pending = pending;
    }

    public void setDetails(AllocationProperties details) {
        m_details = details;
    }

    public void setType(AllocationDetailsHolder.AllocationType type) {
        m_type = type;
    }

    /**
     * The display name defaults to the code, so getFullName prints the code alone.
     */
    public Account(String code, String allocationId) {
        this(code, code, allocationId);
    }

    public Account(String code, String displayName, String allocationId) {
        m_code = code;
        m_displayName = displayName;
        m_allocationId = allocationId;
    }

    public boolean isAllOrGroup() {
        return isGroupOfAll() || isAllCode();
    }

    /**
     * Needs both the GROUP type and the ALL display name; isAllOrGroup also accepts an ALL name
     * with any type.
     */
    public boolean isGroupOfAll() {
        return m_type == AllocationDetailsHolder.AllocationType.GROUP && isAllCode();
    }

    public boolean isAllCode() {
        return isAllAccountCode(m_displayName);
    }

    public static boolean isAllAccountCode(String displayName) {
        return AppLog.equalsIgnoreEmpty(displayName, "ALL");
    }

    public boolean isAccount() {
        return m_type == AllocationDetailsHolder.AllocationType.ACCOUNT;
    }

    public boolean isGroupOrModel() {
        return m_type == AllocationDetailsHolder.AllocationType.GROUP || m_type == AllocationDetailsHolder.AllocationType.MODEL;
    }

    public static boolean isAllocationGroup(Account account) {
        return account != null && account.isGroupOrModel();
    }

    public boolean isRestricted() {
        // Restricted means the details grant view-only or limited access; with null details the
        // account counts as unrestricted, which resolveAccount and resolveTradingAccount rely on.
        return m_details != null && (m_details.isViewable() || m_details.isLimited());
    }

    public boolean isViewable() {
        // Operator precedence groups this as (details viewable) OR enforcement flag, so an
        // enforced flag makes every account viewable, even one with null details.
        return m_details != null && m_details.isViewable() || AllowedFeatures.enforceOatsFlag.isEnforced();
    }

    public boolean isLimited() {
        return m_details != null && m_details.isLimited();
    }

    public boolean isEditable() {
        return m_details != null && m_details.isEditable();
    }

    public boolean isSelectable() {
        return m_details != null && m_details.isSelectable();
    }

    public boolean isVisible() {
        // With the flag enforced and null details this is true, because isLimited is then false.
        return isViewable() && !isLimited();
    }

    public static boolean isAllAccount(Account a) {
        return a != null && AppLog.areEqual(a, ALL_ACCOUNT);
    }

    public String getDisplayLabel() {
        // Groups named ALL show the localized group label instead of their raw display name.
        return isGroupOfAll() ? TextTemplates.get(TextTemplates.ALL_GROUP_LABEL) : getDisplayName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Account account = (Account) o;
        // A null allocation id on this side skips the id check, so only the codes are compared;
        // hashCode uses the code alone, which matches both paths.
        if (m_allocationId != null) {
            if (!AppLog.areEqual(m_allocationId, account.m_allocationId)) {
                return false;
            }
        }

        return AppLog.areEqual(m_code, account.m_code);
    }

    @Override
    public int hashCode() {
        return m_code.hashCode();
    }

    @Override
    public String toString() {
        // Prints, for example, Account[U1/Main, PENDING, alloc ID=7,k], where k is the type's key;
        // the pending and alloc parts are left out when pending is false or the id is null.
        return "Account[" +
                getFullName() + (m_pending ? ", PENDING" : "") + (m_allocationId != null ? ", alloc ID=" + m_allocationId : "")
                + "," + m_type.getKey() +
                ']';
    }

    public String getFullName() {
        // Shows code/displayName only when they differ; with code U1 and display name U1 it prints
        // just U1.
        return m_code.equals(m_displayName)
                ? m_displayName
                : (m_code + "/" + m_displayName);
    }

    public boolean hasAllocation() {
        return m_details != null && m_details.hasAllocation();
    }

    public boolean canAllocate() {
        Control control = Control.getInstance();
        // Requires stopAuth to allow on-demand account lists, and then either membership in some
        // allocation or allocation details of its own.
        return control.stopAuth().isOnDemandAccountListAllowed() && (isAllocationMember() || hasAllocation());
    }

    public boolean isAllocationMember() {
        AllocationDataHolder allocationHolder = Control.getInstance().getAllocationHolder();
        // Each allocation-tree query reads the holder from Control at call time; a null holder
        // gives false here and an empty list in the getters.
        return allocationHolder != null && allocationHolder.hasSubAccount(this);
    }

    public List<Account> getAllocationGroup() {
        AllocationDataHolder allocationHolder = Control.getInstance().getAllocationHolder();
        return allocationHolder != null ? allocationHolder.getSubAccounts(this) : Collections.emptyList();
    }

    public boolean isAllocationParent() {
        AllocationDataHolder allocationHolder = Control.getInstance().getAllocationHolder();
        return allocationHolder != null && allocationHolder.hasSubModel(this);
    }

    public List<Account> getAllocationChildren() {
        AllocationDataHolder allocationHolder = Control.getInstance().getAllocationHolder();
        return allocationHolder != null ? allocationHolder.getSubModels(this) : Collections.emptyList();
    }

    /**
     * Resolves the account for trading and checks that it is visible.
     *
     * @param account - Account to check.
     * @return true if the resolved account is visible
     */
    public static boolean isVisibleAccount(Account account) {
        // Resolution may substitute the first allocation, so visibility is checked on the
        // substitute, not on the argument.
        account = resolveTradingAccount(account);
        return account != null && account.isVisible();
    }

    public static boolean isVisibleAccountCode(String acctCode) {
        Account account = getManualOrderAccount(acctCode);
        return account != null && account.isVisible();
    }

    public static Account getManualOrderAccount(String acctCode) {
        // A code with no match falls back to the first allocation and logs which one replaced it;
        // the result still goes through resolveTradingAccount, and null comes back only when
        // neither lookup finds anything.
        Account account = AllocationDataHolder.findAllocationInDetails(acctCode);
        if (account == null) {
            account = AllocationDataHolder.getFirstAllocation();
            if (account != null) {
                AppLog.info(String.format("Account.getManualOrderTimeAccount: didn't find %s ,using master " +
                        " %s", acctCode, account));
            } else {
                AppLog.info(String.format("Account.getManualOrderTimeAccount: didn't find %s", acctCode));
            }
        }
        return resolveTradingAccount(account);
    }

    // Plain accounts, the ALL account, restricted and active accounts are kept;
    // anything else falls back to the first allocation when there is one.
    public static Account resolveTradingAccount(Account account) {
        if (account == null) {
            return null;
        } else if (account.isAccount() || isAllAccount(account)) {
            return account;
        } else if (account.isRestricted() || account.isActive()) {
            return account;
        }
        // Example: an inactive, unrestricted GROUP is swapped for the first allocation; if there
        // is none, the group itself is returned, so this returns null only for null input.
        Account newAccount = AllocationDataHolder.getFirstAllocation();
        return newAccount != null ? newAccount : account;
    }

    public static boolean isSelectableAccountCode(String acctCode) {
        // Unlike isVisibleAccountCode, this goes through findAccount, so an empty code checks the
        // currently selected account.
        Account account = findAccount(acctCode);
        return account != null && account.isVisible();
    }

    public static boolean isSelectableAccount(Account account) {
        account = resolveAccount(account);
        return account != null && account.isVisible();
    }

    public static Account findAccount(String acctCode) {
        Control control = Control.getInstance();
        if (AppLog.isEmpty(acctCode)) {
            // A null or empty code means the current selection, which is returned without
            // resolution.
            return control.getSelectedAccount();
        }

        Account account = AllocationDataHolder.findAllocationByKeyOrName(acctCode);
        return resolveAccount(account);
    }

    // Active accounts are kept; a missing account or an unrestricted group or model
    // is replaced by the first allocation.
    public static Account resolveAccount(Account account) {
        // Order matters: an active group or model is kept here before the group test below could
        // replace it.
        if (account != null && account.isActive()) {
            return account;
        }
        // Restricted groups and models, and inactive non-group accounts, are returned unchanged;
        // the replacement from the first allocation may itself be null.
        if (account == null || (account.isGroupOrModel() && !account.isRestricted())) {
            return AllocationDataHolder.getFirstAllocation();
        }
        return account;
    }
}
