package data.watchlist;

import app.prompt.ContractSpec;

import data.quote.Quote;

/**
 * Watchlist row for an instrument given by its conid and exchange.
 */
public class ConidExchange extends Quote {

    public ConidExchange(ContractSpec spec) {
        super(spec);
    }
}
