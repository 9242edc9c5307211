package prompt;

import app.prompt.ContractDetails;

import contract.ContractCallback;

/**
 * Gets the details of a requested contract, or the error; a ContractCallback that answers under
 * onResult.
 */
public interface ContractDetailsListener extends ContractCallback {
    void onResult(ContractDetails details);

    @Override
    default void onDetails(ContractDetails details) {
        onResult(details);
    }
}
