/*
 * Gives empty start and repeat callbacks so that subclasses need to implement only onAnimationEnd
 * of the listener.
 */
package atws.shared.ui;

import android.view.animation.Animation;

public abstract class AnimationAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
