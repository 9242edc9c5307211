package atws.shared.activity.mta;

/**
 * The pick of a value (a time zone) in an MTA alert's selection dialog.
 */
public interface MtaSelection {

    /**
     * Hears the value that the user picked.
     */
    interface Listener {
        void onSelected(String value);
    }

    /**
     * The selection dialog, which is told when a value was picked.
     */
    interface SelectionDialog extends Listener {
        void setSelected(boolean selected);
    }
}
