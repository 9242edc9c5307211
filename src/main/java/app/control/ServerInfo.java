package app.control;

import app.prompt.ContractSpec;

/**
 * A selected contract as the server knows it: its spec, the code of its security type and its
 * label.
 */
public interface ServerInfo {
    ContractSpec getContractSpec();

    String getSecTypeCode();

    String getLabel();
}
