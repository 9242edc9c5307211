/*
 * Sets up the page configuration dialog as a wrap-content window anchored at the top-right corner,
 * and supplies the layout and item container ids that the base PageConfigurationDialog inflates
 * and fills. The style is picked when the dialog is constructed.
 */
package atws.activity.pageconfig;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import atws.activity.base.PageConfigurationDialog;
import atws.app.R;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.util.UiUtils;

public class PageConfigDialog extends PageConfigurationDialog {

    public PageConfigDialog(Activity context, PageConfigHost host, boolean useDarkTheme) {
        // The dark style is used only when the app theme is dark and the caller also asks for it.
        // If either is false, the light config style is used.
        super(context, host, UiUtils.isDarkTheme() && useDarkTheme ?
                R.style.AppCompatConfigDialogDark : R.style.AppCompatConfigDialog);
    }

    @Override
    protected void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With top-right gravity, x and y are offsets from that corner, so zero keeps the panel
        // flush against it.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.y = 0;
        params.x = 0;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.page_config_menu_new;
    }

    @Override
    protected int getContainerId() {
        return R.id.page_items_container_new;
    }

}
