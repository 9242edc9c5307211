/*
 * Callback for a fifth click, with two deprecated setup methods.
 */
package atws.activity.base;

import android.view.View;

public interface FifthClickListener {

    @Deprecated
    boolean installFifthClick();

    @Deprecated
    View fifthClickView();

    void onFifthClick();

}
