/*
 * Reads incoming secure-connection responses and routes them to a SecureSession handler by message
 * type. parseBodyLength gets the total frame length from an 8-byte header, and writeBodyLength
 * fills the length field of an outgoing array in place. ParsedMessage keeps the text, the type
 * delimiter and its position, and a tokenizer already past the version and type tokens, so
 * handlers read the remaining fields in order.
 */
package com.connection.message;

import com.connection.auth2.AuthenticationMessage;
import com.connection.auth2.ByteUtils;
import com.connection.util.CharSetTokenizer;

public class SecureResponseParser
{

    /**
     * headerBytes needs at least 8 bytes; bytes 4 to 7 hold the body length, and 8 is added so the
     * result counts the header too.
     */
    public int parseBodyLength(byte[] headerBytes)
    {
        byte[] bodyLengthBytes = new byte[4];

        for (int i = 0; i < 4; ++i) {
            bodyLengthBytes[i] = headerBytes[4 + i];
        }
        return AuthenticationMessage.bytesToInt(bodyLengthBytes) + 8;
    }

    public static void writeBodyLength(byte[] outgoingMessageBytes, boolean includesHeader)
    {
        // With a header the length field sits at offset 4 and excludes all 8 header bytes; without
        // one it sits at offset 0 and excludes only its own 4 bytes. E.g. a 20-byte array with
        // header gets 12 written at offsets 4 to 7.
        int headerLength = includesHeader ? 8 : 4;
        byte[] bodyLengthBytes = ByteUtils.intToBytes(outgoingMessageBytes.length - headerLength);

        for (int i = 0; i < 4; ++i) {
            outgoingMessageBytes[(includesHeader ? 4 : 0) + i] = bodyLengthBytes[i];
        }
    }

    private static String decodeText(byte[] message, int length)
    {
        // Skips the 8-byte header and decodes with the platform default charset.
        return new String(message, 8, length - 8);
    }

    public void dispatch(byte[] data, int length, boolean includesHeader, SecureSession sess)
    {
        String messageText = includesHeader ? decodeText(data, length) : new String(data, 0, length);

        CharSetTokenizer fields = new CharSetTokenizer(messageText, Message2.delimiter);

        String versionString = fields.nextToken();

        // A non-numeric type token makes parseInt throw before any handler runs.
        int msgType = Integer.parseInt(fields.nextToken());

        // Example: text "8;533;abc" gives delimiter ";533;" at position 1, so the data after the
        // type starts at index 6.
        String delimiter = Message2.delimiter + msgType + Message2.delimiter;

        int delimiterPos = messageText.indexOf(delimiter);

        ParsedMessage message = new ParsedMessage(messageText, delimiter, delimiterPos, fields, msgType, versionString);
        
        switch (msgType) {
        case 519: // NS_ERROR_RESPONSE
            sess.handleErrorResponse(message);
            break;

        case 524: // NS_SECURE_REDIRECT
            sess.handleRedirect(message);
            break;

        case 533: // NS_SECURE_CONNECTION_START
            sess.handleSecureStart(message);
            break;

        case 535: // NS_SECURE_ERROR
            sess.handleSecureError(message);
            break;

        case 534: // NS_SECURE_MESSAGE
            sess.handleUnexpected(message);
            break;

        default:
            sess.handleUnknown(message);
            break;
        }
    }

    public static class ParsedMessage
    {
        private final String text;
        private final String delimiter;
        private final int position;
        private final CharSetTokenizer fields;
        private final int msgType;
        private final String versionString;

        public String getText()
        {
            return text;
        }

        public String getDelimiter()
        {
            return delimiter;
        }

        public int getPosition()
        {
            return position;
        }

        public CharSetTokenizer getFields()
        {
            return fields;
        }

        private ParsedMessage(String text, String delimiter, int position, CharSetTokenizer fields, int msgType, String versionString)
        {
            this.text = text;
            this.delimiter = delimiter;
            this.position = position;
            this.fields = fields;
            this.msgType = msgType;
            this.versionString = versionString;
        }

        @Override
        public String toString()
        {
            return String.format("str=%s delim=%s pos=%s msgType=%s versionStr=%s",
                    text, delimiter, position, msgType, versionString);
        }

    }

}
