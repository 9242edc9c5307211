package app.control;

import app.prompt.ContractSpec;

/**
 * A selected contract as the server knows it: its spec, the code of its security type as host and
 * its label as path.
 */
public interface ServerInfo {
    ContractSpec getConfig();

    String getHost();

    String getPath();
}
