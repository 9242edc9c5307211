/*
 * Message2 subclass of type "v" that collects parsed scanner result fields.
 */
package alerts;

import messages.Message2;

public class ScannerMessage extends Message2 {

    public ScannerMessage() { super("v"); }

}
