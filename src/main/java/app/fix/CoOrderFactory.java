package app.fix;

import messages.Message2;
import messages.fields.MessageFields;

/**
 * Message for CO order.
 */
public class CoOrderFactory extends Message2 {

  // Creates a message of type CO.
  public CoOrderFactory() {
    super("CO");
  }

  // Creates CO order package with specific flags; leaves other fields at defaults.
  public static CoOrderFactory create(boolean transmit, boolean keepUpdated) {
    var result = new CoOrderFactory();
    result.addIdentifier();
    // The wire flag is the inverse of transmit: transmit false sets do-not-transmit.
    result.addField(MessageFields.DO_NOT_TRANSMIT.toFlag(!transmit));
    result.addField(MessageFields.KEEP_UP_TO_DATE.toFlag(keepUpdated));
    return result;
  }
}
