/*
 * Caches colors by inlet index; lookups return a nullable Integer.
 */
package atws.shared.util;

public interface ColorCache
{
  Integer getColorFromCache(int inletIndex);

  void saveColorToCache(int inletIndex, int color);
}
