/*
 * Base for messages whose serialized form starts with "#%#%0000" followed by the version and the
 * message type, each ended by ';'. Subclasses call super.serialize and append their own fields
 * after it.
 */
package com.connection.message;

public class Message2
{
    public static final String delimiter = String.valueOf(';');
    private final int messageType;
    private final int version;
    
    int getVersion()
    {
        return version;
    }

    Message2(int msgType, int version)
    {
        this.messageType = msgType;
        this.version = version;
    }

    public String serialize()
    {
        StringBuffer msg = new StringBuffer("#%#%");
          msg.append("0000");
        // getExtra always returns null, so nothing is inserted here; e.g. version 8 and type 534
        // give "#%#%00008;534;".
        if (getExtra() != null) {
            msg.append(getExtra());
        }
        msg.append(Integer.toString(version)).append(';');
        msg.append(Integer.toString(messageType)).append(';');

        return msg.toString();
    }

    @Override
    public String toString()
    {
        return serialize();
    }

    private String getExtra()
    {
        return null;
    }
    
    int  zeroIfEqual(int value, int equalToValue) {
        return value == equalToValue? 0: value;
    }
}
