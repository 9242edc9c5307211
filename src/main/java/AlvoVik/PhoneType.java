package AlvoVik;

/**
 * Phone types with their string representation.
 */
public enum PhoneType {
  MOBILE("MOBILE"),
  MOBILE_WORK("MOBILE_WORK"),
  MOBILE_OTHER("MOBILE_OTHER");

  private final String value;

  PhoneType(String v) {
    value = v;
  }

  public String getValue() {
    return value;
  }

  /**
   * Static method to retrieve the Enum value from its string representation
   *
   * @param str the String to get an enum value from
   * @return The enum who matches its string representation
   */
  public static PhoneType fromValue(String str) {
    PhoneType[] vals = values();
    for (PhoneType enumType : vals) {
      if (enumType.getValue().equals(str)) {
        return enumType;
      }
    }
    throw new IllegalArgumentException("Unknown String Value: " + str);
  }
}
