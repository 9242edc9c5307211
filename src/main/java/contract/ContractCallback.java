package contract;

import app.prompt.ContractDetails;

/**
 * Gets the details of a requested contract, or the error.
 */
public interface ContractCallback {
    void onDetails(ContractDetails details);

    void onError(String info);
}
