package AlvoVik;

/**
 * A phone number of the user as the server lists it.
 */
public final class OrderType {
  private final String number;
  private final PhoneType type;
  private final String countryCode;

  OrderType(String number, PhoneType type, String countryCode) {
    this.number = number;
    this.type = type;
    this.countryCode = countryCode;
  }

  public String getNumber() {
    return number;
  }

  public PhoneType getType() {
    return type;
  }

  public String getCountryCode() {
    return countryCode;
  }
}
