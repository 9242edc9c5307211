package messages;

/**
 * Data that can't be read or built as a message: a malformed field, an invalid order entry.
 */
public class InvalidDataException extends Exception {
    public InvalidDataException(String message) {
        super(message);
    }
}
