/*
 * Runs a sender thread that drains a FIFO queue of outgoing messages into the connection. enqueue
 * and shutdown take the queue lock, add a message or set closing, and wake the thread. execute
 * takes the head under the lock and sends it outside the lock. After shutdown, queued messages are
 * still sent before the loop ends, and on exit the connection's monitor is notified. A failed send
 * logs the connection out.
 */
package com.connection.connect;

import com.connection.message.SecureResponseParser;
import com.connection.thread.DumpableThread;
import com.connection.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public abstract class MessageSender extends DumpableThread implements SenderThread {

    private boolean closing;
    /**
     * Raw list guarded by its own monitor; its entries are OutgoingMessage instances.
     */
    private final List queue = new ArrayList();
    private final Connection connection;

    public MessageSender(String name, Connection connection) {
        super(name);
        this.connection = connection;
    }

    @Override
    public void shutdown() {
        synchronized (queue) {
            closing = true;
            queue.notify();
        }
    }

    @Override
    public void enqueue(OutgoingMessage msg) {
        // The unlocked check skips the lock when already closing; the locked recheck covers a
        // shutdown that races with this call.
        if (closing) return;
        synchronized (queue) {
            if (closing) return; // if shutting down meanwhile - go home
            // queue message for sending
            queue.add(msg);
            queue.notify();
        }

    }

    @Override
    public void execute() {
        if (AppLog.isDebug()) AppLog.logInfo("Sender started");
        while (isAlive() && isRunning()) {
            OutgoingMessage msgToSend = null;

            //wait for next element from queue
            synchronized (queue) {

                int queueSize = queue.size(); //number of elements in queue
                if (AppLog.isTrace()) logMessage("Sender. msgsNum=" +
                        Integer.toString(queueSize));
                // The loop exits only once closing is set and the queue is empty, so pending
                // messages are flushed first.
                if (closing && queueSize == 0) {
                    AppLog.logMessage("Messages flushed, dying", true);
                    break;
                }
                if (queueSize > 0) {
                    msgToSend = (OutgoingMessage) queue.get(0);

                    if (AppLog.isTrace()) logMessage("Sender.  msg to send=" +
                            msgToSend);
                    //now remove element from queue
                    queue.remove(0);

                } else {
                    if (AppLog.isTrace()) logMessage("Sender.  WAITing...");
                    try {
                        // An interrupt while waiting ends the loop without waiting for shutdown.
                        queue.wait();
                    } catch (InterruptedException e) {
                        if (AppLog.isDebug()) AppLog.logInfo("Sender interrupted concurrently: " + e.getMessage());
                        break;
                    }
                }
            } // end of synchronized (queue)

            if (msgToSend != null) {
                // Sending happens outside the lock, so enqueue is not blocked during network
                // writes.
                sendMessage(msgToSend);
            }
        }

        // done
        synchronized (connection) {
            // Notifies one thread waiting on the connection's monitor that the sender has stopped.
            connection.notify();
        }

        if (AppLog.isDebug()) AppLog.logInfo("Sender finished");
    }

    private void sendMessage(OutgoingMessage msg) {
        try {
            String msgtext = msg.getPayload(); // message text

            byte[] bytesToSend = toBytes(msg);

            // The signed text serves only as the description passed along with the bytes; the
            // bytes themselves come from toBytes.
            String msgDesc = msg.needsSigning() ? msg.signBody(msgtext) : msgtext;

            // send bytes
            if (connection.sendBytes(bytesToSend, msgDesc, msg.needsSigning())) {
                // onMessageSent runs only when sendBytes reports success.
                onMessageSent(msg);
            }
            if (AppLog.isTrace()) logMessage("Sender. bytes sent=" + Integer.toString(bytesToSend.length));
        } catch (Exception e) {
            String error = AppLog.describeThrowable(e);
            AppLog.logThrowable("Exception while sending message: " + error, e);
            // Any exception logs the connection out with its description, and the send loop then
            // keeps running.
            connection.logout(error);
        }

    }

    private static byte[] toBytes(OutgoingMessage msg) {
        // Binary payloads supply their own bytes; otherwise the text is encoded with the platform
        // default charset.
        byte[] bytesToSend = (msg instanceof OutgoingMessage.BinaryPayload) ? ((OutgoingMessage.BinaryPayload) msg).getBytes2() : msg
                .getPayload().getBytes();
        // message is sent in binary, prepare header for it
        if (msg.needsCompression()) {
            // For compressed messages, the body length is written into the byte array in place
            // before sending.
            SecureResponseParser.writeBodyLength(bytesToSend, true);
        }
        return bytesToSend;
    }

    protected abstract void onMessageSent(OutgoingMessage msg);
}
