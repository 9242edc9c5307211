package atws.shared.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch delegate allowing to handle touch on list of views. It can be used to provide list of views that might be touched even if touch is performed
 * outside of original view bounds. Each touch is passed to every registered delegate.
 */
public class ExpandedTouchDelegate extends TouchDelegate
{
  private final static Rect EMPTY_RECT = new Rect();
  private final List<TouchDelegate> delegates = new ArrayList<>();

  /**
   * See {@link TouchDelegate#TouchDelegate(Rect, View)}
   */
  public ExpandedTouchDelegate(View delegateView)
  {
    // The empty rect makes the base delegate claim nothing; all hit testing is done by the added
    // delegates.
    super(EMPTY_RECT, delegateView);
  }

  /**
   * @param bounds Offsets added to each side of the view's hit rect
   */
  public void addTouchArea(final View delegateView, final Rect bounds)
  {
    addExpandedArea(delegateView, bounds.top, bounds.left, bounds.bottom, bounds.right);
  }

  public void addExpandedArea(final View delegateView, final int top, final int left, final int bottom, final int right)
  {
    // Posting waits until the view is laid out, since the hit rect is empty before that; the area
    // is therefore added asynchronously.
    delegateView.post(new Runnable()
    {
      @Override
      public void run()
      {
        Rect delegateArea = new Rect();
        delegateView.getHitRect(delegateArea);
        // Offsets are added as given, so negative left and top values enlarge the area outward.
        delegateArea.right += right;
        delegateArea.left += left;
        delegateArea.top += top;
        delegateArea.bottom += bottom;
        TouchDelegate touchDelegate = new TouchDelegate(delegateArea, delegateView);
        delegates.add(touchDelegate);
      }
    });
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    boolean res = false;
    float x = event.getX();
    float y = event.getY();
    for (TouchDelegate delegate : delegates)
    {
      // Each delegate may relocate the event into its own view's coordinates, so the original
      // position is restored before every call.
      event.setLocation(x, y);
      // Every delegate sees the event, even after an earlier delegate has handled it.
      res |= delegate.onTouchEvent(event);
    }
    return res;
  }

  public void clearDelegates()
  {
    delegates.clear();
  }
}
