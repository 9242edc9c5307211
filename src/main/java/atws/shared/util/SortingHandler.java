package atws.shared.util;

import app.core.EventHandler;
import app.core.ObjectComparator;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implementation of {@link EventHandler}
 * Sorts a {@link List} object with a {@link java.util.Comparator} backed by the given {@link ObjectComparator}
 */
public class SortingHandler implements EventHandler
{
  @Override
  public void handle(Object object, final ObjectComparator comparator)
  {
    // Anything that is not a List is ignored, and the list is sorted in place.
    if (object instanceof List)
    {
      List list = (List) object;
      Collections.sort(list, createComparator(comparator));
    }
  }

  /**
   * Creates new comparator for the sort operation
   * @param comparator {@link ObjectComparator} object that can compare different {@link Object}
   * @return Instance of  {@link java.util.Comparator} that will compare objects
   */
  protected Comparator createComparator(final ObjectComparator comparator)
  {
    // Adapts ObjectComparator to java.util.Comparator; Collections.sort needs a consistent
    // ordering from it.
    return new Comparator()
    {
      @Override
      public int compare(Object o1, Object o2)
      {
        return comparator.compare(o1, o2);
      }
    };
  }
}
