package atws.shared.util;

/**
 * An editor, dialog or page that can be put back to its first state, letting go of what it follows.
 */
public interface Resettable {
    /** Puts the object back to its first state: clears it, then takes its value (which ends what it follows). */
    default void reset() {
        clear2();
        onOkClicked();
    }

    /** Clears what the object holds. */
    default void clear2() {
    }

    /** Called when the value shown is taken (OK pressed): the object stops following updates. */
    default void onOkClicked() {
        unsubscribe();
    }

    /** Stops the updates (quotes) that the object follows. */
    default void unsubscribe() {
    }
}
