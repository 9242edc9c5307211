/*
 * Holds a config type and an insertion-ordered map from property type to bounds. The getter hands
 * out the live map, and putPropertyBounds merges entries into it, replacing any existing key.
 */
package app.fyi.config;

import java.util.LinkedHashMap;
import java.util.Map;

import app.fyi.model.ConfigType;

public class ConfigurationDescriptor implements Cloneable {


  private final Map<FyiPropertyType, FyiPropertyBounds> propertyBounds = new LinkedHashMap<>();

  @Override
  public Object clone() {
    return copy();
  }

  private final ConfigType type;

  public ConfigurationDescriptor(ConfigType type) {
    this.type=type;
  }

  public ConfigType getType() {
    return type;
  }

  public Map<FyiPropertyType, FyiPropertyBounds> getPropertyBounds() {
    return propertyBounds;
  }

  public void putPropertyBounds(Map<FyiPropertyType, FyiPropertyBounds> m) {
    propertyBounds.putAll(m);
  }

  @Override
  public String toString() {
    return "FYIConfigurationDescriptor [type=" + type.getName() + ", propertyBounds(k,v)=" + propertyBounds + "]";
  }

  /**
   * Builds a new descriptor of the same type and fills it with a copy of each bounds value, so
   * later changes to either map leave the other alone. clone returns the same result, and a
   * subclass that overrides copy changes what clone returns too.
   */
  public ConfigurationDescriptor copy() {
    ConfigurationDescriptor result = new ConfigurationDescriptor(type);

    Map<FyiPropertyType, FyiPropertyBounds> boundsCopy = new LinkedHashMap<>();
    for (FyiPropertyType t : propertyBounds.keySet()) {
      FyiPropertyBounds prev = propertyBounds.get(t);
      FyiPropertyBounds copy = prev.copy();
      boundsCopy.put(t, copy);
    }
    result.putPropertyBounds(boundsCopy);

    return result;
  }

}
