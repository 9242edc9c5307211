package atws.shared.accountchooser;

import java.util.List;

/**
 * ChooserCallback of the order entry account chooser, which names the offered accounts the chooser
 * items and the closing its dismissal.
 */
public interface AccountChooserCallback extends ChooserCallback {
    List<String> getChooserItems();

    void onDismiss();

    @Override
    default List<String> getAccountCodes() {
        return getChooserItems();
    }

    @Override
    default void onClosed() {
        onDismiss();
    }
}
