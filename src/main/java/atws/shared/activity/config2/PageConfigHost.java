/*
 * Contract for a page that supplies its configuration menu items and can dismiss the dialog
 * showing them.
 */
package atws.shared.activity.config2;

import java.util.List;

public interface PageConfigHost {
    List<PageConfigItem<? extends Object>> configItemsList();
    void dismissPageConfigurationDialog();
}
