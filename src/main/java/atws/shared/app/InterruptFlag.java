package atws.shared.app;

/**
 * Marks that the user interrupted the running login.
 */
public class InterruptFlag {
    private static volatile boolean s_interrupted;

    public static void set(boolean interrupted) {
        s_interrupted = interrupted;
    }
}
