package atws.shared.activity.optionchain;

import atws.shared.recordupdate.RecordDispatcher;

/**
 * The option chain screen as its price header sees it: the header keeps its record subscription
 * with the screen so it outlives a recreation.
 */
public interface OptionChainScreen {
    RecordDispatcher getRecordDispatcher();

    void setRecordDispatcher(RecordDispatcher recordDispatcher);
}
