package atws.shared.util;

import android.util.Log;

import app.core.AppLog;
import app.core.AsyncLogger;
import atws.shared.app.BaseTwsPlatform;
import com.ib.ibkey.model.IbKeyModel;

public class PlatformLog
{
  /**
   * Logs an info message to logcat, or to the app log once the platform or logger exists.
   */
  public static void logInfo(String text)
  {
    // Once either the platform or the logger exists, the app log is used; info is then written
    // only while IbKeyModel is active and is otherwise dropped.
    if (BaseTwsPlatform.getCurrent() != null || AsyncLogger.getInstance() != null)
    {
      if (IbKeyModel.isActive())
      {
        AppLog.logWithFlag(text, true);
      }
    }
    else
    {
      Log.i("aTws", text);
    }
  }

  /**
   * Logs an error message with optional exception to logcat, or to the app log once the platform or logger exists.
   */
  public static void logError(String msg, Throwable e)
  {
    if (BaseTwsPlatform.getCurrent() != null || AsyncLogger.getInstance() != null)
    {
      // Without a throwable, the message is logged as an alert.
      if (e != null)
      {
        AppLog.logError(msg, e);
      }
      else
      {
        AppLog.logAlert(msg);
      }
    }
    else
    {
      if (e != null)
      {
        Log.e("aTws", msg, e);
      }
      else
      {
        Log.e("aTws", msg);
      }
    }
  }
}
