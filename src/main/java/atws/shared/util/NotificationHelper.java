/*
 * Posts status-bar notifications that open a given Intent when tapped. The public overloads
 * resolve title and message resource ids into strings and fall through to
 * showNotificationWithIntent with the key icon. That method wraps the Intent in a PendingIntent,
 * and postNotification builds and posts the notification. showDebugNotification goes the same path
 * with an empty Intent and the regular app icon.
 */
package atws.shared.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import app.core.AppLog;
import atws.shared.R;

import atws.shared.connection.Providers;

import atws.shared.localization.AppResources;

import java.util.ArrayList;

public class NotificationHelper {

    public static void showNotification( final Application application, final Intent intent, final String packageName,
        final String id, final int titleResId, final int messageResId, final String traceTag )
    {
        // Only the message id is resolved here; the next overload resolves the title id.
        showNotification( application, intent, packageName, id, titleResId, AppResources.getString( messageResId ), traceTag );
    }

    public static void showNotification( final Application application, final Intent intent, final String packageName,
        final String id, final int titleResId, final String message, final String traceTag )
    {
        showNotification( application, intent, packageName, id, AppResources.getString( titleResId ), message, traceTag );
    }

    public static void showNotification( final Application application, final Intent intent, final String packageName,
        final String id, final String title, final String message, final String traceTag )
    {
        showNotificationWithIntent( application, intent, packageName, id, R.drawable.ib_key_icon, title, message, traceTag );
    }

    public static void showDebugNotification( final String tag, final String title, final String message ) {
        final Application application = Providers.getServiceProvider().getApplication();
        // The tag doubles as the package name, so debug notifications sharing a tag replace one
        // another.
        showNotificationWithIntent( application, new Intent(), tag, "debug", R.drawable.ib_icon, title, message, "debug" );
    }

    private static void showNotificationWithIntent(
        final Application application,
        final Intent intent,
        final String packageName,
        final String id,
        final int iconResId,
        final String title,
        final String message,
        final String traceTag )
    {
        Bundle extras = intent.getExtras();
        // Logs only the extra keys, never their values, under the caller's trace tag.
        AppLog.log( traceTag + " intent.extras.keys=" + ( extras == null ? null : new ArrayList<String>( extras.keySet() ) ) );
        // The request code comes from the id, so distinct ids get separate PendingIntents, while a
        // repeated id reuses one whose extras FLAG_UPDATE_CURRENT replaces.
        int iReq = id.hashCode();
        // setFlags replaces any flags the caller set on the Intent with SINGLE_TOP alone.
        intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
        intent.setAction( Intent.ACTION_MAIN );
        PendingIntent pendingIntent = PendingIntent.getActivity(
            application,
            iReq,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT );
        postNotification(
            application,
            packageName,
            iconResId,
            title,
            message,
            pendingIntent );
    }

    private static void postNotification(
        final Application application,
        final String packageName,
        final int iconResId,
        final String title,
        final String message,
        final PendingIntent pendingIntent )
    {
        // The post time is shown as the notification timestamp.
        long when = System.currentTimeMillis();

        // Posted on the "default" channel; auto-cancel removes the notification once tapped.
        Notification n = new NotificationCompat.Builder( application, "default" )
            .setSmallIcon( iconResId )
            .setContentTitle( title )
            .setContentText( message )
            .setContentIntent( pendingIntent )
            .setWhen( when )
            .setAutoCancel( true )
            .setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS )
            .build();
        NotificationManager nm = ( NotificationManager ) application.getSystemService( Context.NOTIFICATION_SERVICE );
        // Tag "KEY" plus the package name hash form the notification identity, so
        // cancel-then-notify leaves one notification per package name and a new one replaces the
        // old.
        nm.cancel( "KEY", packageName.hashCode() );
        nm.notify( "KEY", packageName.hashCode(), n );
    }
}
