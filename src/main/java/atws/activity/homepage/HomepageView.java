/*
 * Adds an optional account chooser container to a web-driven view.
 */
package atws.activity.homepage;

import android.view.ViewGroup;

import atws.activity.webdrv.WebDrivenView;

public interface HomepageView extends WebDrivenView {
    boolean showAccountChooser();

    ViewGroup accountChooserContainer();
}
