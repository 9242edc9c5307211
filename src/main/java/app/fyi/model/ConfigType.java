/*
 * Holds one notification type as an immutable key and display name whose identity is the key
 * alone: equals, hashCode and toString use only the key. Two instances with the same key but
 * different names are therefore equal and collapse into one entry in sets and maps.
 */
package app.fyi.model;

/**
 * A type of notification, by its key, with its name.
 */
public class ConfigType {

  public static final ConfigType NULL = new ConfigType("", "");

  private final String key;
  private final String name;

  public ConfigType(String key, String name) {
    this.key = key;
    this.name = name;
  }

  public String getKey() {
    return key;
  }

  /**
   * getCode and getTypeName return the same fields as getKey and getName.
   */
  public String getCode() {
    return key;
  }

  public String getName() {
    return name;
  }

  public String getTypeName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ConfigType && key.equals(((ConfigType) o).key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public String toString() {
    return key;
  }
}
