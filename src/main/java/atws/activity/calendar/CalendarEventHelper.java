/*
 * Opens the device's calendar app with a prefilled one-hour event. If no app can handle the insert
 * intent, the user sees a toast instead. Before leaving for the other app, the helper extends the
 * app's logout and auto-unsubscribe timeouts.
 */
package atws.activity.calendar;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.Toast;

import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.app.AutoLogoutManager;

import java.util.SimpleTimeZone;

public final class CalendarEventHelper {

    public static final void insertEvent(String title, String notes, long timestamp, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, timestamp)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, timestamp + 1 * 60 * 60 * 1000)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, notes)
                .putExtra(CalendarContract.Events.EVENT_TIMEZONE, new SimpleTimeZone(0, "GMT").getID());

        // A null resolveActivity means no calendar app is installed; calling startActivity then
        // would throw ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            AutoLogoutManager.extendDropTimeout();
            SubscriptionManager.extendAutoUnsubscribeTimeout();
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, R.string.NO_CALENDAR_FOUND, Toast.LENGTH_SHORT).show();
        }
    }
}
