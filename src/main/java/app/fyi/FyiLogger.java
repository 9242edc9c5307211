/*
 * Abstract log sink for the notification code. Subclasses implement the six abstract methods. The
 * short-named methods below each forward to one of them, and error(String) goes to logFatal.
 */
package app.fyi;

/**
 * Where the notification protocol logs; the host program supplies the writing.
 */
public abstract class FyiLogger {

  public abstract void logInfo(String message);

  public abstract void logDebug(String message);

  public abstract boolean isDebugEnabled();

  public abstract void logWarn(String message);

  public abstract void logFatal(String message);

  public abstract void logException(Exception exception);

  public boolean isDebug() {
    return isDebugEnabled();
  }

  public void debug(String message) {
    logDebug(message);
  }

  public void warn(String message) {
    logWarn(message);
  }

  public void error(String message) {
    logFatal(message);
  }

  public void error(Exception exception) {
    logException(exception);
  }
}
