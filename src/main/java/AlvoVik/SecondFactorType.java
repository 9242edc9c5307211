package AlvoVik;

/**
 * Second factor device types with the version string the server names them by.
 */
public enum SecondFactorType {
  BINGO("3"),
  SWTK("4.1"),
  SMS("4.2"),
  SWCR("5"),
  SWCR_1("5.1"),
  SWCR_ANDROID("5.2a"),
  SWCR_IOS("5.2i"),
  IBTK("6");

  private final String version;

  SecondFactorType(String v) {
    version = v;
  }

  public String getVersion() {
    return version;
  }

  /**
   * @param version the server's version string of the type
   * @return the type of that version
   */
  public static SecondFactorType fromVersion(String version) {
    for (SecondFactorType type : values()) {
      if (type.version.equalsIgnoreCase(version)) {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown second factor type: " + version);
  }
}
