/*
 * Creates or reuses the CalendarSubscription behind the web calendar and feeds it the conid
 * exchange from the fragment's arguments. changeConidEx writes a new value into both the arguments
 * and the subscription, then resubscribes so the web app is sent a new request.
 */
package atws.activity.calendar;

import android.os.Bundle;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;

public class CalendarFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T> {

    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        String conidExchange = null;

        if (getArguments() != null) {
            conidExchange = getArguments().getString("atws.activity.conidExchange");

        }

        CalendarSubscription s;
        // An existing subscription for this fragment is reused, so its state, such as
        // filtersShown, survives being recreated.
        CalendarSubscription existed = (CalendarSubscription) locateSubscription();
        if (existed != null) {
            s = existed;
        } else {
            s = new CalendarSubscription(createSubscriptionKey());
        }
        // Only a non-null argument overwrites the value, so a reused subscription keeps its
        // earlier conid exchange when the arguments have none.
        if (conidExchange != null) {
            s.setConidExchange(conidExchange);
        }

        return s;
    }

    public void changeConidEx(String conidExchange) {
        // The value is also stored in the arguments, so a later locateOrCreateSubscription
        // restores the new contract rather than the first one.
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putString("atws.activity.conidExchange", conidExchange);

        CalendarSubscription subscription = (CalendarSubscription) getSubscription();
        subscription.setConidExchange(conidExchange);
        // Resubscribing forces the subscribe to send a fresh request with the new conid
        // exchange.
        subscription.resubscribeAll();
    }
}
