/*
 * Shows an unread count on the app's home-screen icon by finding the current home launcher and
 * using that launcher's own badge protocol: a broadcast intent for most launchers, a
 * content-provider write for two of them. setBadgeCount is the only public entry point. It checks
 * the 0–99 range, picks a sender by launcher package and handles every error in one place. Each
 * sender names the app by its package, and most also pass the class of its launch activity from
 * getLauncherClassName. The resolved launcher package and the flag that turns off the older
 * provider path are static and shared by all calls in the process.
 */
package atws.shared.util;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import atws.shared.connection.Providers;
import app.core.AppLog;

public class BadgeUtils
{
  /**
   * Column 0 is the row id that the update selects on; "class" is compared with the launch
   * activity's class.
   */
  private static final String[] SAMSUNG_PROJECTION = new String[]{"_id", "class"};
  /**
   * Becomes true once the provider denies access, and from then on the pre-Lollipop provider path
   * returns at once for the rest of the process.
   */
  private static boolean samsungUnsupported = false;

  /**
   * Resolved on first use and never cleared, so a later launcher change is not picked up until the
   * process restarts.
   */
  private static String cachedLauncherPackage = null;

  /**
   * Returns the activity class the system starts for this app's icon. If getLaunchIntentForPackage
   * returns null, the next line throws NullPointerException, which setBadgeCount only logs.
   */
  protected static String getLauncherClassName(Context context)
  {
    PackageManager pm = context.getPackageManager();
    Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
    ComponentName component = intent.getComponent();
    return component.getClassName();
  }

  protected static String getAppPackageName(Context context)
  {
    return context.getPackageName();
  }

  /**
   * Returns normally for unsupported launchers and out-of-range counts; both cases are only
   * logged.
   */
  public static void setBadgeCount(int count)
  {
    try
    {
      // If either lookup yields null, the resulting NullPointerException goes to the handler
      // below.
      Application context = Providers.getServiceProvider().getApplication();
      // Valid counts are 0 to 99 inclusive; 100 or -1 skips the whole dispatch, while 0 is sent
      // like any other value.
      if (count >= 0 && count <= 99)
      {
        // The launcher is resolved before the manufacturer check, so a failed lookup ends the call
        // even on the excluded manufacturer.
        final String launcher = getDefaultLauncherPackage(context);
        // One manufacturer is excluded by a case-insensitive substring match on
        // Build.MANUFACTURER, whatever its launcher package.
        if (Build.MANUFACTURER.toLowerCase().contains("meizu"))
        {
          AppLog.debug("meizu badge not supported");
        }
        else
        {
          // Package names are compared exactly; a launcher missing from this chain falls through
          // to the final else and gets no badge.
          if (launcher.equals("com.sec.android.app.launcher") || launcher.equals("com.sec.android.app.twlauncher"))
          {
            // This sender can rethrow SecurityException, which the generic catch below logs and
            // passes on to the caller.
            setBadgeCountSamsung(context, count);
          }
          else if (launcher.equals("com.android.launcher") || launcher.equals("com.android.launcher2") || launcher.equals("com.google.android.googlequicksearchbox"))
          {
            // no badge is sent to these launchers
          }
          else if (launcher.equals("com.sonyericsson.home") || launcher.equals("com.sonyericsson.xhome"))
          {
            setBadgeCountSony(context, count);
          }
          else if (launcher.equals("com.lge.launcher") || launcher.equals("com.lge.launcher2"))
          {
            setBadgeCountDefault(context, count);
          }
          else if (launcher.equals("com.asus.launcher"))
          {
            setBadgeCountAsus(context, count);
          }
          else if (launcher.equals("com.htc.launcher"))
          {
            setBadgeCountHtc(context, count);
          }
          else if (launcher.equals("org.adw.launcher") || launcher.equals("org.adwfreak.launcher"))
          {
            setBadgeCountAdw(context, count);
          }
          else if (launcher.equals("com.anddoes.launcher"))
          {
            setBadgeCountApex(context, count);
          }
          else if (launcher.equals("com.teslacoilsw.launcher"))
          {
            // This sender catches its own exceptions, so a failure here never reaches the handlers
            // below.
            setBadgeCountNova(context, count);
          }
          else if (launcher.equals("com.majeur.launcher"))
          {
            setBadgeCountSolid(context, count);
          }
          else
          {
            AppLog.debug("not supported badge for launcher: " + launcher);
          }
        }
      }
      else
      {
        AppLog.debug("badge count must be between 0 and 99 input=" + count);
      }
    }
    // a NullPointerException is only logged, anything else is logged and rethrown
    catch (NullPointerException npe)
    {
      AppLog.logError("error setting badgeCount: " + npe, npe);
    }
    catch (Exception e)
    {
      AppLog.logError("error setting badgeCount: " + e, e);
      throw e;
    }
  }

  /**
   * Keeps the package of the activity that handles the HOME intent. If resolveActivity returns
   * null, this throws and setBadgeCount's NullPointerException handler ends the call.
   */
  private static String getDefaultLauncherPackage(Context context)
  {
    if (cachedLauncherPackage == null)
    {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      final ResolveInfo mInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
      cachedLauncherPackage = mInfo.activityInfo.packageName;
    }
    return cachedLauncherPackage;
  }

  private static void setBadgeCountSamsung(Context context, int count)
  {
    // From Lollipop on, this launcher family gets the generic broadcast instead of the badge
    // provider.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      setBadgeCountDefault(context, count);
    }
    else
    {
      if (samsungUnsupported)
      {
        // set once the badge provider has thrown a SecurityException
        return;
      }

      try
      {
        final Uri URI_BADGE = Uri.parse("content://com.sec.badge/apps?notify=true");
        ContentResolver contentResolver = context.getContentResolver();
        // Selects every badge row stored for this app's package; a null cursor ends the method
        // without writing.
        Cursor cursor = contentResolver.query(URI_BADGE, SAMSUNG_PROJECTION, "package=?", new String[]{getAppPackageName(context)}, null);
        if (cursor != null)
        {
          try
          {
            String launcherClassName = getLauncherClassName(context);
            boolean isRecordUpdated = false;
            // Every row for the package gets the new count, but a row counts as found only if its
            // class equals the launch activity. For example, with two rows for other classes, both
            // are updated and then a third, full row is inserted.
            while (cursor.moveToNext())
            {
              int _id = cursor.getInt(0);
              // Update values carry only badgecount, because package and class already exist on
              // the row.
              contentResolver.update(URI_BADGE, buildBadgeValues(context, count, false), "_id=?", new String[]{String.valueOf(_id)});
              if (launcherClassName.equals(cursor.getString(cursor.getColumnIndex("class"))))
              {
                isRecordUpdated = true;
              }
            }
            if (!isRecordUpdated)
            {
              contentResolver.insert(URI_BADGE, buildBadgeValues(context, count, true));
            }
            AppLog.warn("setBadgeCountSamsung OK");
          }
          finally
          {
            // Closing in finally stops an exception from update or insert from leaking the cursor.
            if (!cursor.isClosed())
            {
              cursor.close();
            }
          }
        }
      }
      catch (SecurityException e)
      {
        // The flag stops later calls from retrying, while this first failure still reaches the
        // caller.
        samsungUnsupported = true;
        throw e;
      }
    }
  }

  /**
   * insertFullRecord adds the package and class columns that a new provider row needs to identify
   * the app.
   */
  private static ContentValues buildBadgeValues(Context context, int count, boolean insertFullRecord)
  {
    ContentValues values = new ContentValues();
    if (insertFullRecord)
    {
      values.put("package", getAppPackageName(context));
      values.put("class", getLauncherClassName(context));
    }

    values.put("badgecount", count);
    return values;
  }

  private static void setBadgeCountSony(Context context, int count)
  {
    Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
    intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", getAppPackageName(context));
    intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", getLauncherClassName(context));
    intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count));
    // The count travels as a string; the badge is hidden for 0 and shown for 1–99.
    intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count > 0);
    context.sendBroadcast(intent);
    AppLog.warn("setBadgeCountSony OK");
  }

  private static void setBadgeCountDefault(Context context, int count)
  {
    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
    intent.putExtra("badge_count", count);
    intent.putExtra("badge_count_package_name", getAppPackageName(context));
    intent.putExtra("badge_count_class_name", getLauncherClassName(context));
    context.sendBroadcast(intent);
    AppLog.warn("setBadgeCountDefault OK");
  }

  private static void setBadgeCountAsus(Context context, int count)
  {
    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
    intent.putExtra("badge_count", count);
    intent.putExtra("badge_count_package_name", getAppPackageName(context));
    intent.putExtra("badge_count_class_name", getLauncherClassName(context));
    // Same as the default broadcast plus a second count fixed at 0.
    intent.putExtra("badge_vip_count", 0);
    context.sendBroadcast(intent);
    AppLog.warn("setBadgeCountAsus OK");
  }

  private static void setBadgeCountHtc(Context context, int count)
  {
    // Sends two broadcasts: one addressed to the launch component in short flattened form, one
    // addressed only to the package.
    Intent notificationIntent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
    ComponentName componentName = new ComponentName(getAppPackageName(context), getLauncherClassName(context));
    notificationIntent.putExtra("com.htc.launcher.extra.COMPONENT", componentName.flattenToShortString());
    notificationIntent.putExtra("com.htc.launcher.extra.COUNT", count);
    context.sendBroadcast(notificationIntent);
    Intent shortcutIntent = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
    shortcutIntent.putExtra("packagename", getAppPackageName(context));
    shortcutIntent.putExtra("count", count);
    context.sendBroadcast(shortcutIntent);
    AppLog.warn("setBadgeCountHtc OK");
  }

  private static void setBadgeCountAdw(Context context, int count)
  {
    Intent intent = new Intent("org.adw.launcher.counter.SEND");
    intent.putExtra("PNAME", getAppPackageName(context));
    intent.putExtra("COUNT", count);
    context.sendBroadcast(intent);
    AppLog.warn("setBadgeCountAdw OK");
  }

  private static void setBadgeCountApex(Context context, int count)
  {
    Intent intent = new Intent("com.anddoes.launcher.COUNTER_CHANGED");
    intent.putExtra("package", getAppPackageName(context));
    intent.putExtra("count", count);
    intent.putExtra("class", getLauncherClassName(context));
    context.sendBroadcast(intent);
    AppLog.warn("setBadgeCountApex OK");
  }

  private static void setBadgeCountNova(Context context, int count)
  {
    try
    {
      ContentValues cv = new ContentValues();
      // The row key is "package/class" of the launch activity.
      cv.put("tag", getAppPackageName(context) + "/" + getLauncherClassName(context));
      cv.put("count", count);
      context.getContentResolver().insert(Uri.parse("content://com.teslacoilsw.notifier/unread_count"), cv);
      Log.d("BadgeUtils", "setBadgeCountNova OK");
    }
    catch (IllegalArgumentException e)
    {
      // ContentResolver.insert throws IllegalArgumentException for an unknown provider URI, so
      // this case is only an alert; any other exception is logged as an error and also swallowed.
      AppLog.logAlert("TeslaUnread is not installed: "+e);
    }
    catch (Exception e)
    {
      AppLog.logError("BadgeCountNova error: " + e, e);
    }
  }

  private static void setBadgeCountSolid(Context context, int count)
  {
    Intent intent = new Intent("com.majeur.launcher.intent.action.UPDATE_BADGE");
    intent.putExtra("com.majeur.launcher.intent.extra.BADGE_PACKAGE", getAppPackageName(context));
    intent.putExtra("com.majeur.launcher.intent.extra.BADGE_COUNT", count);
    intent.putExtra("com.majeur.launcher.intent.extra.BADGE_CLASS", getLauncherClassName(context));
    context.sendBroadcast(intent);
    Log.d("BadgeUtils", "setBadgeCountSolid OK");
  }
}
