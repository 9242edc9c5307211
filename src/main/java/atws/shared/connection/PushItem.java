package atws.shared.connection;

import android.content.Intent;

/**
 * Starts a screen for a result on behalf of the shared code.
 */
public interface PushItem {
    void launch(Intent intent, int requestCode);
}
