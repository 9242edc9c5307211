package atws.shared.ui.table;

import text.TextTemplates;

/**
 * Labels that the price panels show for the kind of their market data.
 */
public final class TableText {
    /** Data of the primary exchange. */
    public static final String PRIMARY_LABEL = TextTemplates.get(TextTemplates.PRIMARY_TEXT);
    /** Data of a secondary exchange. */
    public static final String SECONDARY_LABEL = TextTemplates.get(TextTemplates.SECONDARY_TEXT);

    private TableText() {
    }
}
