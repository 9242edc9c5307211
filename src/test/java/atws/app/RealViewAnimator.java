package atws.app;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: as on a device, a ViewAnimator (the quotes screen's page flipper) switches its child through its
 * real code, which runs the in and out animations whose end the app listens for; Robolectric's own shadow switches
 * without them. This shadow implements nothing, so each call runs the real code.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
