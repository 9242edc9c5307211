/*
 * Holds an account's property bits, separately settable client-side flags and default allocation
 * method, and applies them to account lists. applyToAccounts parses a delimited string of numeric
 * property values and, optionally, a string of one-character method keys. It pairs both with the
 * accounts by index.
 */
package account;

import messages.BaseMessage;

import java.util.Arrays;
import java.util.List;

import static app.core.AppLog.isNotEmpty;
import static app.core.AppLog.logAlert;

/**
 * Allocation property bits, client-side flags and default allocation method of an account
 */
public class AllocationProperties   {
    /**
     * Mutable and set after construction through setFlags, whereas bits and method are fixed once
     * the object is built.
     */
    private long flags;
    private final long bits;
    private final AllocationMethod method;

    public boolean isOptionA() {
        return hasBit(1);
    }

    public boolean isEditable() {
        return hasBit(2);
    }

    public boolean isViewable() {
        return hasFlag(1);
    }

    public boolean isLimited() {
        return hasFlag(2);
    }

    public boolean isSelectable() {
        return hasBit(4);
    }

    public boolean hasAllocation() {
        return hasBit(16);
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public AllocationMethod getMethod() {
        return method;
    }

    public AllocationProperties(long propBits) {
        this (propBits, null);
    }

    public AllocationProperties(long bits, AllocationMethod method) {
        this.bits = bits;
        this.method = method;
    }

    /**
     * Each part must parse as a decimal long. Otherwise Long.parseLong throws, and applyToAccounts
     * ends with that exception.
     */
    private static Long[] parseIds(String pendingIds) {
        String[] parts = pendingIds.split("\u001e");

        Long[] newPendings = new Long[parts.length];
        for (int i = 0; i < newPendings.length; i++) {
            newPendings[i] = Long.parseLong(parts[i]);
        }

        return newPendings;
    }

    /**
     * Only the first character of each part is used as the key. An unknown key yields a null
     * method.
     */
    private static AllocationMethod[] parseMethods(String pendings) {
        String[] parts = pendings.split(BaseMessage.RECORD_SEPARATOR);

        AllocationMethod[] result = new AllocationMethod[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = AllocationMethod.fromKey(parts[i].charAt(0));
        }

        return result;
    }

    /**
     * True only when every set bit of the mask is present. For bits 22 (16+4+2), isEditable,
     * isSelectable and hasAllocation hold while isOptionA does not.
     */
    private boolean hasBit(long bit) {
        return (bits & bit) == bit;
    }

    /**
     * Checks the client-side flag bits (State=1/2)
     */
    private boolean hasFlag(int key) {
        return (flags & key) == key;
    }

    public static  void applyToAccounts(List<Account> allocations, String propertiesInfo, String groupCode) {

        Long[] newPendings = parseIds(propertiesInfo);
        // On a count mismatch the method logs and returns before any account is touched, so no
        // account gets partial properties.
        if (allocations.size() != newPendings.length) {
            logAlert("Allocation Properties list does not match Accounts list!: " + Arrays.asList(newPendings) + "<->" + allocations);
            return;
        }

        if (isNotEmpty(groupCode)) {
            AllocationMethod[] methods = parseMethods(groupCode);
            if (methods.length != newPendings.length) {
                logAlert("Default Allocation Methods list does not match Allocation Properties list!: " + Arrays.asList(methods) + "<->" + Arrays.asList(newPendings));
                return;
            }

            // Account i receives property value i and method i.
            for (int i = 0; i < allocations.size(); i++) {
                allocations.get(i).setDetails(new AllocationProperties(newPendings[i], methods[i]));
            }

        } else {
            for (int i = 0; i < allocations.size(); i++) {
                allocations.get(i).setDetails(new AllocationProperties(newPendings[i]));
            }
        }
    }
}
