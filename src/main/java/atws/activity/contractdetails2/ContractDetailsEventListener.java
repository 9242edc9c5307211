/*
 * Callbacks fired when a section begins and finishes expanding or collapsing, with its key.
 */
package atws.activity.contractdetails2;

public interface ContractDetailsEventListener {
    void onStateChangeStarted(String key, ContractDetailsSection section, boolean expand);
    void onStateChangeFinished(String key, ContractDetailsSection section, boolean expand);
}
