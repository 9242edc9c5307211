/*
 * Opens a link or symbol through UiUtils; when nothing handles it, the user sees a long toast and
 * the URL is logged as an alert.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import atws.shared.R;
import atws.shared.util.UiUtils;
import com.connection.util.BaseUtils;

public class ExternalLinkOpener {

    public static void openLink(Activity activity, String link) {
        final boolean opened = UiUtils.openLinkOrSymbol(activity, link);
        if (!opened) {
            showOpenFailure(activity, link);
        }
    }

    public static void showOpenFailure(Context context, String url) {
        Toast.makeText(context, R.string.FAILED_TO_OPEN_LINK_NO_APPLICATION, Toast.LENGTH_LONG).show();
        BaseUtils.logAlert(String.format("Failed to open URL %s since no appropriate application found.", url));
    }
}
