/*
 * Adds to a descriptor the per-type flags enabled, canDisable and mta, plus a fixed mtaDefault and
 * an sso string. Incoming ConfigChange messages are merged into the live state through
 * applyChange, which can also replace property bounds in the inherited map. copy, and so clone, go
 * through copyConfiguration, which deep-copies the bounds. NULL is a shared instance whose getters
 * return false, null or an empty map and whose setters do nothing.
 */
package app.fyi.config;

import static app.fyi.protocol.FyiKeys.ENABLED;
import static app.fyi.protocol.FyiKeys.MTA;
import static app.fyi.protocol.FyiKeys.PROPERTY_BOUNDS;
import static app.fyi.protocol.FyiKeys.PROPERTY_TYPE;

import java.util.Collections;
import java.util.Map;

import app.fyi.message.MessageField;
import app.fyi.model.ConfigType;
import app.fyi.model.ConfigUpdate.ConfigChange;

public class FyiConfiguration extends ConfigurationDescriptor {

  private boolean enabled;
  private boolean canDisable;
  private boolean mta;
  private final boolean mtaDefault;
  private final String sso;

  /**
   * Routes the inherited copy, and with it clone, to copyConfiguration so that a copy keeps the
   * subclass and its flags.
   */
  @Override
  public ConfigurationDescriptor copy() {
    return copyConfiguration();
  }

  /**
   * Writes to this instance are ignored, and applyChange reports success without changing
   * anything.
   */
  public static final FyiConfiguration NULL = new FyiConfiguration(ConfigType.NULL, false) {
    @Override
    public Map<FyiPropertyType, FyiPropertyBounds> getPropertyBounds() { return Collections.EMPTY_MAP;};
    @Override
    public void putPropertyBounds(Map<FyiPropertyType, FyiPropertyBounds> m) {};
    @Override
    public void setEnabled(boolean e) {};
    @Override
    public boolean getEnabled() {return false;};
    @Override
    public boolean applyChange(ConfigChange change) {return true;}
    @Override
    public void setMta(boolean mta) {};
    @Override
    public boolean getMta() {return false;};
    @Override
    public boolean getMtaDefault() { return false; };
    @Override
    public String getSso() { return null; };
    @Override
    public String toString() { return "FYIConfigurationDescriptor NULL"; }
  };

  public ConfigType getConfigType() { return getType(); }

  public Map<FyiPropertyType, FyiPropertyBounds> getBounds() { return getPropertyBounds(); }

  public void setEnabled(boolean e) { enabled=e;};
  public void setMta(boolean m) { mta=m; }

  public void setCanDisable(boolean cd) { canDisable = cd; };

  public boolean getEnabled() { return enabled; };

  public boolean getCanDisable() { return canDisable; }

  public boolean getMta() { return mta; }

  public boolean getMtaDefault() { return mtaDefault; }

  public String getSso() { return sso; }

  public FyiConfiguration(ConfigType type, boolean canDisable) {
    this(type, canDisable, false, null);
  }

  public FyiConfiguration(ConfigType type, boolean canDisable, boolean mtaDefault, String sso) {
    super(type);
    this.mta=canDisable;
    this.mtaDefault = mtaDefault;
    this.sso = sso;
  }

  /**
   * Copies the entries of the given descriptor's map into this one with putAll, so the bounds
   * values are shared with that descriptor rather than copied.
   */
  public FyiConfiguration(ConfigurationDescriptor desc, boolean canDisable, boolean mta, String sso) {
    this(desc.getType(), canDisable, mta, sso);
    putPropertyBounds(desc.getPropertyBounds());
  }

  /**
   * super.copy() supplies a fresh descriptor with copied bounds. enabled and canDisable are set
   * afterwards because the constructor does not take them.
   */
  public FyiConfiguration copyConfiguration() {
    ConfigurationDescriptor fd = super.copy();
    FyiConfiguration result = new FyiConfiguration(fd, mta, mtaDefault, sso);
    result.setEnabled(enabled);
    result.setCanDisable(canDisable);
    return result;
  }

  @Override
  public String toString() {
    return "FYIConfiguration [enabled=" + getEnabled() + ", canDisable=" + getCanDisable() + ", mta=" + getMtaDefault() + ", sso=" + getSso() + ", descriptor=[" + super.toString() + "] ]";
  }


  /**
   * Returns false for a null change or one of another config type and leaves the state untouched.
   * Otherwise each flag present in the change is applied. Bounds are replaced only when both the
   * property type and the bounds are present; when bounds already exist for that type, the old
   * step is kept. Example: old step 0.5 and incoming 1|10|2 are stored as min 1, max 10, step 0.5.
   */
  public boolean applyChange(ConfigChange change) {
    if (change == null || (! change.getConfigType().equals(getType()))) {return false;}
    if (change.hasField(ENABLED)) {
      enabled = change.getEnabled();
    }
    if (change.hasField(MTA)) {
      mta = change.getMta();
    }
    if (change.hasField((MessageField<?>) PROPERTY_TYPE) && change.hasField((MessageField<?>) PROPERTY_BOUNDS)) {
      FyiPropertyBounds old = getPropertyBounds().get(change.getPropertyType());
      FyiPropertyBounds update;
      if (old == null) {
        update = change.getBounds();
      } else {
        update = new FyiPropertyBounds(change.getBounds().getMin(), change.getBounds().getMax(), old.getStep());
      }
      getPropertyBounds().put(change.getPropertyType(), update);
    }
    return true;
  }
}
