package states;

/**
 * States of a quote record, as UiUtils.getQuoteStatusCode gives them.
 */
public final class RecordStates {
    /** The market is closed: the record shows frozen data, its close price. */
    public static final Integer CLOSE = 6;

    private RecordStates() {
    }
}
