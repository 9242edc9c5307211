package atws.shared.util;

/**
 * An editor, dialog or page that can be put back to its first state.
 */
public interface Resettable {
    /** Puts the object back to its first state; by default it clears it. */
    default void reset() {
        clear2();
    }

    /** Clears what the object holds. */
    default void clear2() {
    }

    /** Called when the value shown is taken (OK pressed). */
    default void onOkClicked() {
    }
}
