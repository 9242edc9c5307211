package app.source;

import app.prompt.ContractSpec;

/**
 * The contract data that a table row shows.
 */
public interface Source {

    ContractSpec getContractSpec();

    String getTitle();

    String formatText(boolean isChecked);

    String getSecType();

    String getLongName();

    String getAlias();

    String getSymbol();

    String getLocalSymbol();

    String getExchange(boolean full);

    boolean hasAccount();

    /** The market data availability code of the contract's quote, or null. */
    String getQuoteState();
}
