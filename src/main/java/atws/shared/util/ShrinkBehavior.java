/*
 * Sizes a scrolling child in a CoordinatorLayout so that it fits between an AppBarLayout and a
 * bottom sheet. During measure it finds the first app-bar and bottom-sheet dependencies, subtracts
 * the bar's scroll range while the bar is unscrolled and the sheet's peek or full height, and
 * remeasures the child with what is left. When a dependency changes, it recomputes the target
 * height from laid-out sizes and requests a layout if a MATCH_PARENT child no longer matches. The
 * four dependency fields are filled at the start of those callbacks and cleared before they
 * return.
 */
package atws.shared.util;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Scrolling view behavior that also depends on a sibling with {@link BottomSheetBehavior}. The child is shrunk so that it fits between the
 * {@link AppBarLayout} and the bottom sheet (its peek height, or its full height when expanded).
 */
public class ShrinkBehavior extends AppBarLayout.ScrollingViewBehavior
{
  /**
   * Filled by collectDependencies and cleared by resetDependencies within a single callback.
   */
  private AppBarLayout.Behavior appBarBehavior;
  private BottomSheetBehavior bottomSheetBehavior;
  private AppBarLayout appBarLayout;
  private View bottomSheetView;

  public ShrinkBehavior(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  /**
   * Collects all dependencies of behavior's view - only capturing first {@link BottomSheetBehavior} and {@link AppBarLayout.Behavior}
   * @param dependencies Dependencies to collect from
   */
  private void collectDependencies(List<View> dependencies)
  {
    // Fields already set are never overwritten, so the first match of each kind wins; the loop
    // stops as soon as both kinds are set.
    for (int i = 0, count = dependencies.size(); i < count; i++)
    {
      View dependency = dependencies.get(i);
      CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) dependency.getLayoutParams()).getBehavior();
      if (appBarBehavior == null && behavior instanceof AppBarLayout.Behavior)
      {
        appBarBehavior = (AppBarLayout.Behavior) behavior;
        appBarLayout = (AppBarLayout) dependency;
        if (bottomSheetBehavior != null)
        {
          break;
        }
      }
      else if (bottomSheetBehavior == null && behavior instanceof BottomSheetBehavior)
      {
        bottomSheetBehavior = (BottomSheetBehavior) behavior;
        bottomSheetView = dependency;
        if (appBarBehavior != null)
        {
          break;
        }
      }
    }
  }

  private void resetDependencies()
  {
    appBarLayout = null;
    appBarBehavior = null;
    bottomSheetView = null;
    bottomSheetBehavior = null;
  }

  @Override
  public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
  {
    // Bottom-sheet siblings are added to the app-bar dependencies the superclass accepts, so sheet
    // changes reach onDependentViewChanged.
    return ((CoordinatorLayout.LayoutParams) dependency.getLayoutParams()).getBehavior() instanceof BottomSheetBehavior || super.layoutDependsOn(parent, child, dependency);
  }

  @Override
  public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec,
      int widthUsed, int parentHeightMeasureSpec, int heightUsed)
  {
    boolean isResultHandled = super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed,
        parentHeightMeasureSpec, heightUsed);
    // The custom height applies only when the superclass handled the measurement.
    if (isResultHandled)
    {

      collectDependencies(parent.getDependencies(child));

      // Until both views exist and are laid out, false is returned and the measurement is left to
      // the CoordinatorLayout.
      if (appBarLayout == null || bottomSheetView == null || !appBarLayout.isLaidOut() || !bottomSheetView.isLaidOut())
      {
        resetDependencies();
        return false;
      }

      // For example, measured 1000, expanded bar with scroll range 200, collapsed sheet with peek
      // 150: the child is remeasured at 650.
      final int parentHeight = child.getMeasuredHeight();
      int heightUsed2 = parentHeight;
      // A zero offset means the app bar has not scrolled; once it has scrolled, the range is not
      // subtracted.
      if (appBarBehavior.getTopAndBottomOffset() == 0)
      {
        /**
         * AppBarLayout is expanded, therefore subtract its total scroll range
         */
        heightUsed2 -= appBarLayout.getTotalScrollRange();
      }

      if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
      {
        heightUsed2 -= bottomSheetBehavior.getPeekHeight();
      }
      else
      {
        heightUsed2 -= bottomSheetView.getMeasuredHeight();
      }
      // MATCH_PARENT children get exactly this height; any other layout height gets it as a
      // maximum.
      final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(heightUsed2,
          (child.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) ? View.MeasureSpec.EXACTLY
              : View.MeasureSpec.AT_MOST);
      // heightUsed is passed on as received, so space the parent already reserved is subtracted as
      // well.
      parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);
      resetDependencies();
      return true;
    }
    return false;
  }

  /**
   * @param parentHeight Parent height
   * @return computed maximum height
   */
  private int computeTargetHeight(int parentHeight)
  {
    // Unlike the measure pass, this starts from the full app bar height and adds the scroll range
    // back once the bar has scrolled. For example, parent 1200, bar 300 with range 200 scrolled,
    // expanded sheet 400: 1200-300+200-400 = 700.
    int height = parentHeight;

    height -= appBarLayout.getHeight();
    if (appBarBehavior.getTopAndBottomOffset() != 0)
    {
      height += appBarLayout.getTotalScrollRange();
    }
    if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
    {
      height -= bottomSheetBehavior.getPeekHeight();
    }
    else
    {
      height -= bottomSheetView.getHeight();
    }
    return height;
  }

  @Override
  public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
  {
    final int childLayoutHeight = child.getLayoutParams().height;
    // Fixed-height children skip the check and go straight to the superclass.
    if (childLayoutHeight == ViewGroup.LayoutParams.MATCH_PARENT || childLayoutHeight == ViewGroup.LayoutParams.WRAP_CONTENT)
    {
      collectDependencies(parent.getDependencies(child));
      final int parentHeight = parent.getHeight();
      final int maxHeight = computeTargetHeight(parentHeight);
      if (childLayoutHeight == ViewGroup.LayoutParams.MATCH_PARENT)
      {
        // A mismatch requests a layout, whose measure pass applies the new height, and returns
        // false; a match falls through to the superclass.
        if (maxHeight != child.getHeight())
        {
          child.requestLayout();
          resetDependencies();
          return false;
        }
      }
      else
      {
        throw new UnsupportedOperationException("Child with WRAP_CONTENT is not supported by ShrinkBehavior. It should be implemented if needed.");
      }
      resetDependencies();
    }
    return super.onDependentViewChanged(parent, child, dependency);
  }
}
