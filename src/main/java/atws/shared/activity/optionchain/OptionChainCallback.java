package atws.shared.activity.optionchain;

import atws.shared.recordupdate.RecordListener;

/**
 * Takes the records of the chain's underlying while the chain screen shows them.
 */
public interface OptionChainCallback extends RecordListener {
    void setActive(boolean active);
}
