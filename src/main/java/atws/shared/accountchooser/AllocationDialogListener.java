package atws.shared.accountchooser;

import java.util.List;

/**
 * ChooserCallback of the account spinner, which names the offered accounts the allowed account ids
 * and the closing a cancel.
 */
public interface AllocationDialogListener extends ChooserCallback {
    List<String> getAllowedAccountIds();

    void onCancel();

    @Override
    default List<String> getAccountCodes() {
        return getAllowedAccountIds();
    }

    @Override
    default void onClosed() {
        onCancel();
    }
}
