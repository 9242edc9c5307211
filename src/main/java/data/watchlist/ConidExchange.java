package data.watchlist;

import app.prompt.ContractSpec;

import quotes.model.QuoteRow;

/**
 * Watchlist row for an instrument given by its conid and exchange.
 */
public class ConidExchange extends QuoteRow {

    public ConidExchange(ContractSpec spec) {
        super(spec.getSpecString());
    }
}
