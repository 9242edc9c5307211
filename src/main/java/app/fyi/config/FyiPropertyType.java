/*
 * Keeps one shared instance per code in a concurrent registry. getOrCreate returns the registered
 * instance or creates and stores it, so the title given first wins. Equality and hashCode go by
 * code alone, so instances built directly with the constructor still match registered ones of the
 * same code.
 */
package app.fyi.config;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class FyiPropertyType {


  private static final Map<String, FyiPropertyType> registry = new ConcurrentHashMap<>();


  /**
   * Returns null for a code that has not been registered.
   */
  public static FyiPropertyType lookup(String code) {
    return registry.get(code);
  }

  public static FyiPropertyType getOrCreate(String code, String title) {
    FyiPropertyType result = registry.get(code);
    if (result == null) {
      // The second lookup inside the lock stops two threads that both missed the first lookup from
      // storing different instances for one code.
      synchronized (registry) {
        result = registry.get(code);
        if (result == null) {
          result = new FyiPropertyType(code, title);
          registry.put(code, result);
        }
      }
    }
    return result;
  }

  private final String code;
  private final String name;
  private final int hash;


  public String getCode() {
    return code;
  }

  public String getName() {
    return name;
  }

  @Override
  public int hashCode() { return hash; }

  public FyiPropertyType(String code, String name) {
    this.code = code;
    this.name = name;
    this.hash = code.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    FyiPropertyType other = (FyiPropertyType) obj;
    if (code == null) {
      if (other.code != null) {
        return false;
      }
    } else if (!code.equals(other.code)) {
      return false;
    }
    return true;
  }


  @Override
  public String toString() {
    return "FYIPropertyType [" + "code=" + code + ", " + "name=" + name + "]";
  }


}
