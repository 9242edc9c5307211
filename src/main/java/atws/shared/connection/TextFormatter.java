/*
 * Turns the row at a given index, together with its ToggleState, into title and subtitle text.
 */
package atws.shared.connection;

import atws.shared.row.ToggleState;

public interface TextFormatter {
    String formatTitle(int index, ToggleState state);

    String formatSubtitle(int index, ToggleState state);
}
