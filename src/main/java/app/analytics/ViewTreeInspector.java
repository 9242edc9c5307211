/*
 * Turns a touch event into a readable path of the views under the finger, ordered from the top
 * child of the content root down to the touched view. collectViewPath finds the deepest shown view
 * at the raw screen point through findTouchedView and isPointInView. It then walks that view's
 * parents up to the content root and labels each one with describeView, prefixing the class name
 * of any support fragment whose id matches. stackTraceToString is a separate helper that flattens
 * a throwable into text.
 */
package app.analytics;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewTreeInspector {
  public static String getClassName(Object o) {
    return o != null ? o.getClass().getSimpleName() : "null";
  }

  public static ArrayList<String> collectViewPath(Activity activity, MotionEvent event) {
    ArrayList<String> paths = new ArrayList<String>();
    // Stays null unless the activity is a FragmentActivity with at least one fragment, and null
    // turns off the fragment prefix below.
    Map<Integer, String> idMap = null;
    Window window = activity.getWindow();
    View decorView = window.getDecorView();
    ViewGroup rootView = (ViewGroup)decorView.findViewById(android.R.id.content);
    if (activity instanceof FragmentActivity) {
      FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
      List<Fragment> fragments = fragmentManager.getFragments();
      
      if (fragments != null && !fragments.isEmpty()) {
        idMap = new HashMap<Integer, String>();
        for (Fragment f : fragments) {
          if (f != null) {
            // Keyed by each fragment's getId(), so a view whose id equals that value gets the
            // fragment's class as a prefix. A later fragment with the same id replaces an earlier
            // one.
            idMap.put(f.getId(), getClassName(f));
          }
        }
      }
    }
    // Raw coordinates are relative to the screen, which matches the getLocationOnScreen bounds
    // used by isPointInView.
    int x = (int)event.getRawX();
    int y = (int)event.getRawY();
    View view = findTouchedView(rootView, x, y, 1);
    
    // The content root itself is never added. If nothing is hit, the list stays empty.
    while (view != null && view != rootView) {
      String fragmentClass = (idMap != null) && (view.getId() != View.NO_ID) ? idMap.get(view.getId()) : null;
      paths.add(describeView(view, fragmentClass));
      ViewParent p = view.getParent();
      if (p instanceof View) {
        view = (View)p;
      } else {
        view = null;
      }
    }
    
    // Parents were added after their children, so reversing the list yields root-first order.
    Collections.reverse(paths);
    return paths;
  }
  
  public static String stackTraceToString(Throwable t) {
    StackTraceElement[] stack = t.getStackTrace();
    String message = AppLog.nullToEmpty(t.getMessage());
    StringBuilder traceBuilder = new StringBuilder(message);
    // At most 50 frames are appended, so a 120-frame trace yields the message line plus 50 "at"
    // lines.
    int max = 50;
    for (int i = 0; (i < stack.length) && (i < max); i++) {
      traceBuilder.append("\n at " + stack[i]);
    }
    return traceBuilder.toString();
  }

  private static View findTouchedView(ViewGroup parent, int x, int y, int recursionDepth) {
    // Past 50 levels of nesting this returns null, which makes the caller fall back to the
    // enclosing group as the touched view.
    if (recursionDepth > 50) return null;
    // A group with more than 2000 children is reported as the hit itself, without scanning them.
    if (parent.getChildCount() > 2000) return parent;

    View touchedChild = null;
    // Children are scanned in index order and the first one containing the point wins, even if a
    // later child also contains it.
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      if (isPointInView(child, x, y)) {
        if (child instanceof ViewGroup) {
          View innerView = findTouchedView((ViewGroup)child, x, y, recursionDepth + 1);
          if (innerView != null) {
            touchedChild = innerView;
          } else {
            touchedChild = child;
          }
        } else {
          touchedChild = child;
        }
        break;
      }
    }
    // Null when no child contains the point.
    return touchedChild;
  }

  private static boolean isPointInView(View v, int x, int y) {
    // Views that are not shown never match, and that includes views whose ancestor is hidden.
    if (!v.isShown()) {
      return false;
    }
    int[] locations = new int[2];
    v.getLocationOnScreen(locations);
    Rect bounds = new Rect(locations[0], locations[1], locations[0] + v.getWidth(), locations[1] + v.getHeight());
    return bounds.contains(x, y);
  }

  private static String describeView(View view, String fragmentClass) {
    StringBuilder viewString = new StringBuilder();
    int id = view.getId();
    if (AppLog.isNotEmpty(fragmentClass)) {
      // Labels take the form "FragmentClass|ViewClass|idName", with each optional part left out
      // when unavailable.
      viewString.append(fragmentClass).append("|");
    }
    viewString.append(getClassName(view));
    // -1 is View.NO_ID.
    if (id != -1) {
      Resources resources = view.getContext().getResources();
      // Only ids with a non-zero top byte are looked up as resource names. For example, 0x7f0a0012
      // is looked up, while a small generated id such as 5 is skipped.
      if ((id > 0) && (id >>> 24 != 0) && (resources != null)) {
        try {
          String idName = resources.getResourceEntryName(id); 
          viewString.append("|").append(idName);
        } catch(android.content.res.Resources.NotFoundException e){}
      }
    }
    return viewString.toString();
  }
}
