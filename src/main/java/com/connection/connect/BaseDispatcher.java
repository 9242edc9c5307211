package com.connection.connect;

import com.connection.auth2.MobileAuthParams;
import com.connection.fix.FixField;
import com.connection.fix.FixUtils;
import com.connection.message.KeyExchangeMessage;
import com.connection.message.SecureConnectionListener;
import com.connection.message.SecureResponseParser;
import com.connection.message.SecureSession;
import com.connection.thread.CallbackThread;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.ByteSource;
import com.connection.util.Counter;
import com.connection.util.DecompressingSource;
import com.connection.util.DelimitedTokenizer;
import com.connection.util.ServerResponse;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseDispatcher extends CallbackThread implements SecureConnectionListener {

    private static final String secureOnTag = FixUtils.SOH + "8098=1" + FixUtils.SOH;
    private static final String secureOffTag = FixUtils.SOH + "8098=0" + FixUtils.SOH;
    public static final Counter LOG = new Counter("BaseDispatcher - decrypt: ", false);
    private volatile boolean stopRequested;


    private final MessageBuffer writeBuffer;
    // this is reading buffer

    private final MessageBuffer readBuffer = new MessageBuffer();


    protected final AtomicBoolean plainMode = new AtomicBoolean(true);

    private final SecureResponseParser cipher = new SecureResponseParser();

    private final SecureSession encryptor;

    private MessageHandler listener;

    public BaseDispatcher(String name, MessageBuffer write, ConnectionParams params, String user) {
        super(name);
        writeBuffer = write;
        this.encryptor = (params.isSecureConnect()) ? new SecureSession(this, user, params) : null;
    }

    protected MessageBuffer getWriteBuffer() {
        return writeBuffer;
    }

    protected MessageBuffer getReadBuffer() {
        return readBuffer;
    }

    protected boolean isStopRequested() {
        return stopRequested;
    }

    protected SecureSession getEncryptor() {
        return encryptor;
    }

    public abstract void setPeer(BaseDispatcher peer);

    public abstract void handleMessage(ServerResponse msg);

    /**
     * Ends the login that runs with the error.
     */
    public void failLogin(ServerResponse error) {
        handleMessage(error);
    }

    protected abstract void handleText(String text, boolean copyOnWrite);

    protected abstract void handleBytes(byte[] buf, int offset, int len);

    protected abstract void handleSecureBytes(byte[] buf, MobileAuthParams.Encoding encoding);

    protected abstract void disconnect(String reason);

    protected MessageHandler getListener() {
        return listener;
    }

    public void setListener(MessageHandler listener) {
        this.listener = listener;
    }

    public void startDispatcher() {
        if (AppLog.isDebug()) AppLog.logInfo("Start " + getName());
        start();
    }

    public void requestStop() {
        synchronized (writeBuffer) {
            stopRequested = true;
            writeBuffer.notifyAll();
        }
    }

    protected int drainPending() {
        int count = 0;
        while (isAlive() && isRunning() && processFixStream(readBuffer)) {
            ++count;
            Thread.yield(); // small pause after each chunk not to hog CPU
        }
        return count;
    }

    public KeyExchangeMessage createRequest() {
        plainMode.set(true);
        return new KeyExchangeMessage(encryptor.getCipherFactory());
    }

    protected boolean processBuffer(MessageBuffer buf) {
        if (buf.getLength() >= 8) {
            byte[] data = buf.getData();
            int msgLen = cipher.parseBodyLength(data);
            if (msgLen <= 0) {
                AppLog.logError(String.format("Invalid message length %d: dropping connection", msgLen));
                disconnect("invalid message length");
                return false;
            }
            if (buf.getLength() >= msgLen) {
                cipher.dispatch(data, msgLen, true, this.getEncryptor());
                buf.consume(msgLen);
                return true;
            }
        }
        return false;
    }

    /**
     * Parses an auth message. If the value of its first field is X, the rest of
     * the message is passed on as plain bytes for decryption.
     */
    protected void processAuthMsg(byte[] data, int offset, int len) {
        String body = new String(data, offset, len);
        // type is the value of the first field
        int idx = body.indexOf(FixUtils.FIELD_DELIM_CHAR);
        DelimitedTokenizer fieldTokenizer = new DelimitedTokenizer(body.substring(0, idx),
                "=");
        if (fieldTokenizer.hasMoreTokens()) fieldTokenizer.nextToken();
        String type = fieldTokenizer.hasMoreTokens() ? fieldTokenizer.nextToken() : null;


        if (BaseUtils.areEqual(type, "X")) {
            // skip X= and extract rest of the msg as bytes - as is
            byte[] encData = new byte[len - 2 - 2 - 1];
            int eoffset = offset + 2 + 2 + 1; // X= and "=
            System.arraycopy(data, eoffset, encData, 0, len - 2 - 2 - 1);
            handleSecureBytes(encData, MobileAuthParams.Encoding.PLAIN_BYTES);
        } else {
            AppLog.logError(String.format("Dispatcher.processAuthMsg failed to parse message with type = \"%s\" body:%s",
                    type, body));
        }
    }

    /**
     * @return true if a FIX message has been extracted
     */

    protected boolean processFixStream(MessageBuffer buf) {

        if (plainMode.get()) {
            return processBuffer(buf);
        }

        byte[] data = buf.getData();
        int msglen = buf.getLength();

        //find where message header starts
        int firsti = 0;

        // quit if no full header is present
        int buflen = buf.findSecondSeparator();
        if (buflen == 0) return false;

        String bufStart = new String(data, firsti, buflen);
        boolean onOffTag = bufStart.indexOf(secureOnTag) >= 0 || bufStart.indexOf(secureOffTag) >= 0;

        // with a secure on/off tag the header spans three fields
        if (onOffTag) {
            buflen = buf.findSeparator(3);
            if (buflen <= 0) return false;
            bufStart = new String(data, firsti, buflen);
        }
        if ((bufStart.indexOf("8=") != -1 && bufStart.indexOf("9=") != -1) || onOffTag) {
            DelimitedTokenizer ht = new DelimitedTokenizer(bufStart, "\u0001");
            FixField f8 = new FixField(ht.nextToken());
            FixField f9 = new FixField(ht.nextToken());
            FixField f35 = (ht.hasMoreTokens()) ? new FixField(ht.nextToken()) : f9; // fictive, to avoid test for null-ness below

            int payloadlen = f35.getIntValue();
            if (payloadlen < 0 || payloadlen > Integer.MAX_VALUE - buflen - 7) {
                AppLog.logError(String.format("Invalid FIX body length %d: dropping connection", payloadlen));
                disconnect("invalid FIX body length");
                return false;
            }
            int totalLen = payloadlen + buflen;

            if (msglen >= totalLen) {
                String type = BaseUtils.nullToEmpty(f8.getValue());

                if ("FIXCOMP".equals(type)) {
                    // decompress and process the embedded messages
                    if (processCompressedMsg(data, buflen, buf.isCopyOnWrite())) {
                        buf.consume(totalLen);
                    } else {
                        return false;
                    }

                } else if ("O".equals(type)) {
                    try {
                        handleBytes(data, buflen, payloadlen);
                    } catch (Exception e) {
                        AppLog.logThrowable("Error processing out-of-band msg", e);
                    }
                    buf.consume(totalLen);

                } else if ("1".equals(type)) {

                    if (msglen < totalLen) {
                        // we need more data to proceed - return
                        if (AppLog.isDebug()) AppLog.logInfo("Need more data for auth msg");
                        return false;
                    } else {
                        try {
                            // decode the msg - on exception go out, dropping
                            // the connection
                            processAuthMsg(data, buflen, payloadlen);
                            // consume message data
                            buf.consume(totalLen);

                        } catch (Throwable t) {
                            disconnect("auth error");
                            AppLog.logError("Error processing auth msg: " + AppLog.describeThrowable(t));
                        }
                    }
                } else if ("FIX.4.1".equals(type)) {
                    int msgEnd = totalLen + 7; // last 3 is tag 10 and 4 is checksum
                    if (msglen < msgEnd) {
                        //data in buffer is needed to proceed.
                        return false;
                    } else {
                        String body = null;
                        try {
                            if (data[msgEnd - 1] != 1) {
                                AppLog.logError("Error: last character of fix msg must be separator");
                            }
                            // skip tags 8 and 9, CRC and closing SOH
                            body = new String(data, buflen, msgEnd - buflen - 7);
                            handleText(body, buf.isCopyOnWrite());
                        } catch (Exception e) {/* catch and continue */
                            AppLog.logThrowable("Error processing FIX msg :" + AppLog.describeThrowable(e) + " : '" + body + "'", e);
                        } catch (Throwable t) {/* catch all other critical errors */
                            AppLog.logThrowable("----- Unhandled error during processing FIX msg: "
                                    + AppLog.describeThrowable(t) + " : '" + body + "'", t);
                        }
                        // consume message data
                        buf.consume(msgEnd);

                    }


                } else {
                    AppLog.logError("Error: unknown fix type " + type);
                    int x = bufStart.indexOf((char) 1);
                    //consume possible prefix data, until first separator
                    buf.consume(x + 1);
                }
                //msgs continue to be in buffer
                return true;
            } else {
                //data in buffer is needed to proceed
                return false;
            }
        } else {
            //buffer does not start with proper header. display error and then close connection
            AppLog.logError(String.format("NOT a FIX header: '%s' dropping connection", bufStart));
            disconnect("invalid FIX header");
            return false;
        }

    }

    protected boolean processSecureMsg(String data, String checkLengthStr) {
        if (!BaseUtils.isNotEmpty(data) || !BaseUtils.isNotEmpty(checkLengthStr)) return false;
        if (!BaseUtils.areEqual("" + data.length(), checkLengthStr)) {
            AppLog.logError(String.format("BaseDispatcher.processSecureMsg failed: Data length=\"%s\" doesn't match to check-length=\"%s\"",
                    data.length(), checkLengthStr));
            return false;
        }

        MessageBuffer decryptedData;
        try {
            if (LOG.enabled) LOG.start();
            byte[] datadecr = getEncryptor().getDecryptor().decrypt2(data);
            if (LOG.enabled) LOG.stop();
            if (LOG.enabled) AppLog.logMessage(LOG.report(), true);
            decryptedData = new MessageBuffer(datadecr, datadecr.length, true);
        } catch (Throwable t) {
            AppLog.logThrowable("BaseDispatcher.processFixMsg: failed to read encrypted data", t);
            throw new SecurityException("Encryption failed");
        }

        while (isAlive() && isRunning() && processFixStream(decryptedData)) ;
        return true;
    }

    protected boolean processCompressedMsg(byte[] data, int offset, boolean copyOnWrite) {
        try {
            int initialSize = data.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream(initialSize);
            ByteSource ins = DecompressingSource.createSource(data);
            ins.skip(offset);
            int len = ins.readInto(out);
            byte[] decompressed = out.toByteArray();
            MessageBuffer buf = new MessageBuffer(decompressed, len, copyOnWrite);
            while (isAlive() && isRunning() && processFixStream(buf)) ;
            return true;
        } catch (Exception ex) {
            AppLog.logError("Error processing compressed msg: " + AppLog.describeThrowable(ex));

            // the stream cannot be recovered here, so disconnecting

            AppLog.logError("Unable to recover the stream - disconnecting");
            disconnect("decompressing error");
            return false;
        }
    }


}
