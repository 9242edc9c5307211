package prompt;

/**
 * Told when trading in a contract is halted.
 */
public interface HaltListener {
    void onHalted(String contractId);

    /**
     * False while no screen could show the halt.
     */
    boolean isAvailable();
}
