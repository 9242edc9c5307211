/*
 * Probes a host over a plain socket. It sends fixed request bytes, reads the reply until end of
 * stream, parses it into a map of newline-separated trimmed pairs and passes that map to a
 * Callback. The singleton keeps at most one CheckThread under lock, and starting a new check stops
 * the previous one. A 10-second scheduled task disconnects a thread that is still running and
 * reports onComplete. A failed exchange gives onResponse an empty map if the thread is still
 * running.
 */
package session;

import app.core.AppLog;
import app.core.Scheduler;
import app.params.ParamMap;

import com.connection.connect.ConnectionParams;
import com.connection.connect.MessageBuffer;
import com.connection.thread.DumpableThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class MiscUrlChecker
{
  private static MiscUrlChecker instance = new MiscUrlChecker();
  /**
   * Guards connectionThread, which is replaced by callers of checkSsl and cleared by the check
   * thread and the timeout task.
   */
  private final Object lock = new Object();
  /**
   * The check now in progress, or null once it has been disconnected.
   */
  private CheckThread connectionThread;

  private MiscUrlChecker()
  {
  }

  public static MiscUrlChecker getInstance()
  {
    return instance;
  }

  public void checkSsl(ConnectionParams connectionParams, final Callback callback)
  {
    AppLog.logDebug("checkConmanSslStatus() connectionParams=" + connectionParams);

    // switch from the SSL port to the plain one
    int port = connectionParams.getPort();
    // Only port 4001 is remapped, to 4000. Any other port is reused unchanged.
    if (port == 4001) {
      port = 4000;
    }
    ConnectionParams nonSSLParams = new ConnectionParams("", connectionParams.getHost(), port,
        false, false);
    AppLog.logDebug(" nonSSLParams=" + nonSSLParams);
    CheckThread thread;
    synchronized (lock)
    {
      // A previous thread that is still running is stopped with onTimer=true, so its callback gets
      // onComplete. disconnect takes the same lock again, which Java's reentrant monitors allow.
      disconnect(connectionThread, true);
      connectionThread = thread = new CheckThread(nonSSLParams, callback);
    }
    logInfo("Connect and request MiscUrls support");
    thread.start();
  }

  /**
   * Parses the reply with a newline separator and the trimmed pair parser, then delivers the map
   * to onResponse. It then stops the thread with onTimer=false, so onComplete is not called on
   * this path.
   */
  private void sendAndNotify(final String data, CheckThread thread) {
    ParamMap paramMap = new ParamMap()
    {
      @Override
      protected String getSeparator()
      {
        return "\n";
      }

      @Override
      protected ParamMap.ParamParser getPairParser()
      {
        return ParamMap.trimmedParser;
      }
    };
    paramMap.load(data);

    Callback cb = thread.getCallback();
    if (cb != null)
    {
      cb.onResponse(paramMap);
    }
    disconnect(thread, false);
  }

  /**
   * Stops a running thread and reports onComplete when onTimer is true. It clears connectionThread
   * only if the field still refers to this thread, so a newer check started meanwhile is kept.
   */
  private void disconnect(CheckThread thread, boolean onTimer)
  {
    if (null != thread && thread.isRunning())
    {
      thread.stopThread();
      if( onTimer && thread.getCallback() != null ) {
        thread.getCallback().onComplete();
      }
    }
    synchronized (lock)
    {
      if (connectionThread == thread) {
        connectionThread = null;
      }
    }
  }

  private static void logInfo(String msg) {
    AppLog.logWithFlag("MiscUrls: " + msg, true);
  }

  private static void logError(String msg, Throwable ex) {
    AppLog.logError(msg, ex);
  }

  public interface Callback
  {
    void onResponse(Map paramMap);

    void onComplete();
  }

  private class CheckThread extends DumpableThread
  {
    private final ConnectionParams params;
    private final Callback callback;
    /**
     * Handle of the pending disconnect task; cancelTimeout sets it back to null.
     */
    private Scheduler timeout;

    Callback getCallback() {
      return callback;
    }

    CheckThread(ConnectionParams params, Callback callback)
    {
      super("MiscUrlsConnectionThread");
      this.params = params;
      this.callback = callback;
    }

    /**
     * Interrupts the thread and cancels its timeout. Any exception is logged, not rethrown.
     */
    public void stopThread()
    {
      try
      {
        interrupt();
        cancelTimeout();
      } catch (Exception ex)
      {
        logError("Failed to interrupt!", ex);
      }
    }

    @Override
    public void execute()
    {
      // Bails out before scheduling the timeout if isRunning is already false.
      if (!isRunning())
      {
        return;
      }

      // After 10000 ms the task disconnects the thread if it is still running, using onTimer=true
      // so the callback gets onComplete. A completed read cancels the task first.
      timeout = Scheduler.schedule("ConmanSslChecker disconnect", 10 * 1000, new Runnable() {
        @Override
        public void run() {
          if (CheckThread.this.isRunning()) {
            logInfo("Disconnecting by timeout!");
            disconnect(CheckThread.this, true);
          }
        }
      });

      String data = "MMMM";
      ConnectionProvider socket = null;
      InputStream inputStream = null;
      OutputStream outputStream = null;

      try
      {
        // The isRunning checks between blocking steps let a stop or timeout end the exchange
        // early. The finally block still closes whatever was opened.
        if (!isRunning()) return;
        socket = ConnectionProvider.create(params);
        logInfo("Connecting to " + params);
        socket.connect();
        if (!isRunning()) return;

        byte[] buffer = new byte[1024];
        // getBytes uses the platform default charset.
        byte[] bytes = data.getBytes();
        outputStream = socket.getOutputStream();
        outputStream.write(bytes, 0, bytes.length);
        outputStream.flush();

        if (!isRunning()) return;

        MessageBuffer resp = new MessageBuffer(new byte[1024], 0);
        inputStream = socket.getInputStream();
        int len = 0;
        // Reading ends only at end of stream (-1), so the wait lasts until the peer closes the
        // connection or the timeout stops the thread.
        while (len > -1)
        {
          if(!isRunning()) {
            return;
          }
          len = inputStream.read(buffer, 0, buffer.length);
          if (len > -1)
          {
            resp.append(buffer, len);
          }
        }

        if (!isRunning()) {
          return;
        }
        // Cancelling here keeps the timer from disconnecting and calling onComplete after a full
        // reply has been read.
        cancelTimeout();

        if (!isRunning()) {
          return;
        }
        len = resp.getLength();
        logInfo("readed " + len + " bytes");
        // The reply bytes are decoded with the platform default charset, up to the recorded
        // length.
        String respS = new String(resp.getData(), 0, len);
        logInfo("readed " + respS);
        sendAndNotify(respS, this);

      } catch (Exception ex)
      {
        logError("Exception during Misc Urls check: " + ex, ex);
        // An empty map reports the failure to the callback, but only while the thread is still
        // running. A stopped or timed-out check therefore does not also report an error.
        if ((isRunning()) && (callback != null))
        {
          callback.onResponse(new ParamMap());
        }
        disconnect(this, false);
      } finally
      {
        // The streams and the socket are closed on every exit, including the early returns. Each
        // close failure is logged on its own, so one failure does not skip the other closes.
        if (inputStream != null)
        {
          try
          {
            inputStream.close();
          } catch (IOException ex)
          {
            logError("inputStreamCloseFailed", ex);
          }
        }
        if (outputStream != null)
        {
          try
          {
            outputStream.close();
          } catch (IOException ex)
          {
            logError("outputStreamCloseFailed", ex);
          }
        }
        if (socket != null)
        {
          try
          {
            socket.closeSocket();
          } catch (IOException ex)
          {
            logError("SocketCloseFailed", ex);
          }
        }
      }


    }

    /**
     * Sets the field to null before cancelling, so later calls find null and do nothing.
     */
    protected void cancelTimeout() {
      Scheduler timeout2cancel = timeout;
      timeout = null;
      if (timeout2cancel != null) {
        timeout2cancel.cancel();
      }
    }

  }
}
