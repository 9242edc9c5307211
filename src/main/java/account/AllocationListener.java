/*
 * Callback contract delivering either allocation details or an error text.
 */
package account;

public interface AllocationListener {

    void onDetails(AccountAllocation allocation);

    void onError(String error);
}
