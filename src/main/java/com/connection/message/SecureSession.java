/*
 * Holds one connection's handshake state and handles the responses SecureResponseParser.dispatch
 * routes to it, reporting each outcome to a SecureConnectionListener. The CipherContext is created
 * up front from the connection parameters. The encryptor and decryptor channels exist only after a
 * start message initializes that context successfully. Every handler logs under the connection
 * name.
 */
package com.connection.message;

import com.connection.connect.ConnectionParams;
import com.connection.message.SecureResponseParser.ParsedMessage;
import com.connection.crypto.CipherContext;
import com.connection.crypto.CipherFactory;
import com.connection.crypto.CipherResult;
import com.connection.crypto.SecureChannel;
import com.connection.util.AppLog;

public class SecureSession
{
    public static boolean verbose = false;
    
    private final CipherContext cipherFactory;
    /**
     * Null until handleSecureStart succeeds, as is decryptor.
     */
    private SecureChannel encryptor;
    private SecureChannel decryptor;

    private final SecureConnectionListener listener;
    private final String connectionName;
    
    
    
    
    public CipherContext getCipherFactory()
    {
        return cipherFactory;
    }

    public SecureChannel getDecryptor()
    {
        return decryptor;
    }

    public SecureChannel getEncryptor()
    {
        return encryptor;
    }



    public SecureSession(SecureConnectionListener asession, String name, ConnectionParams params)
    {
        connectionName = name;
        cipherFactory = CipherFactory.createHandshakeContext(params);
        listener = asession;
    }

    public void handleSecureStart(ParsedMessage msg)
    {
        if (msg.getPosition() >= 0) {
            // Takes everything after the type delimiter; e.g. "8;533;XYZ" with position 1 and
            // delimiter ";533;" gives "XYZ".
            String data = msg.getText().substring(msg.getPosition() + msg.getDelimiter().length());

            CipherResult res = cipherFactory.initialize(data);

            if (res.isSuccess()) {
                // Both channels are built from the context just initialized, with false for the
                // decryptor and true for the encryptor.
                decryptor = CipherFactory.createChannel(cipherFactory, false);
                encryptor = CipherFactory.createChannel(cipherFactory, true);

                // A channel that is not ready is only logged; onSecureConnect is still called.
                if (!decryptor.isReady() || !encryptor.isReady())
                    AppLog.logInfo(connectionName + ": Decryptor or Encryptor is not valid");

                listener.onSecureConnect();
            } else {
                AppLog.logError(connectionName + ": Cannot init CipherContext for:" + msg);
                listener.onCertificateError(res.getStatus());
            }
        } else {
            AppLog.logWarning(connectionName + ": Cannot parse NS_SECURE_CONNECTION_START for:" + msg);
            listener.onSecureConnectError();
        }
    }

    public void handleSecureError(ParsedMessage msg)
    {
        String reason = msg.getFields().nextToken();

        // Any second field other than "1" counts as a failure.
        boolean okToProceed = "1".equals(msg.getFields().nextToken());
        AppLog.logError(connectionName + ".NS_SECURE_ERROR: " + reason + "; okToProceed: " + okToProceed);
        if (okToProceed) {
            listener.onSecureConnect();
        } else {
            listener.onSecureConnectError();
        }
    }

    public void handleErrorResponse(ParsedMessage msg)
    {
        // A non-numeric type field makes parseInt throw, and the listener is then not notified.
        int type = Integer.parseInt((msg.getFields().nextToken()));
        String message = msg.getFields().nextToken();

        AppLog.logError(connectionName + ": Received NS_ERROR_RESPONSE type=" + type + "  msg=" + message);

        listener.onSecureConnectError();
    }

    public void handleRedirect(ParsedMessage msg)
    {
        String redirect = msg.getFields().nextToken();

        AppLog.logInfo(connectionName + ": NS_SECURE_REDIRECT redirect " + redirect);

        listener.onRedirect(redirect);
    }

    /**
     * Unknown and unexpected messages are only logged, and the listener hears nothing.
     */
    public void handleUnknown(ParsedMessage msg)
    {
        AppLog.logError(connectionName + ": Unknown message in:" + msg);
    }

    public void handleUnexpected(ParsedMessage msg)
    {
        AppLog.logWarning(connectionName + ": Received NS_SECURE_MESSAGE in unexpected context:" + msg);
    }
}
