/*
 * Ping test tab: the Start button reads the interval field in seconds, converts it to milliseconds
 * and asks the DebugPingController to start pinging, and Stop asks it to stop. status and
 * statsUpdated push text into views bound in onCreateViewGuarded, so they need that view to exist
 * first.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.activity.menu.DebugPingController;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;

public class DebugPingFragment<T extends DebugPingController> extends BaseFragment<T> {
    private TextView m_status;
    private TextView m_stats;
    private EditText m_pingInterval;
    private DebugPingController m_subscription;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.debugKey;
    }

    @Override
    public DebugPingController getSubscription() {
        return m_subscription;
    }

    @Override
    protected void onCreateGuarded(final Bundle savedInstanceState) {
        // Reuses the subscription that locateSubscription returns, or creates a new
        // DebugPingController when it returns null.
        m_subscription = null == locateSubscription() ? new DebugPingController() : (DebugPingController) locateSubscription();
    }

    @Override
    protected View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.debug_ping_fragment, container, false);

        Button pingStart = (Button) rootView.findViewById(R.id.start);

        pingStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept when the field cannot be parsed, e.g. when it is empty.
                long pingInterval = 2000L; // default

                try {
                    // Seconds to milliseconds, truncated toward zero: "1.5" gives 1500 and "0.25"
                    // gives 250.
                    pingInterval = (long) (Double.parseDouble(m_pingInterval.getText().toString()) * 1000.0);
                } catch (NumberFormatException ignoreAndUseDefault) {
                    // use default we declared
                }
                // Clamps to at least one second: 250 becomes 1000, and so does a negative entry
                // such as "-2", which parses to -2000.
                getSubscription().startPing(Math.max(pingInterval, 1000L));
            }
        });

        Button pingStop = (Button) rootView.findViewById(R.id.stop);
        pingStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_subscription.stopPing();
            }
        });

        m_status = (TextView) rootView.findViewById(R.id.status);
        m_stats = (TextView) rootView.findViewById(R.id.stats_data);
        m_pingInterval = (EditText) rootView.findViewById(R.id.ping_interval_text);

        return rootView;
    }

    public void status(String status) {
        m_status.setText(status);
    }

    public void statsUpdated(DebugPingController.PingStats stats) {
        m_stats.setText(formatStats(stats));
    }

    /**
     * Builds one value per line, with a blank line after the message count; every time is printed
     * in ms.
     */
    private String formatStats(DebugPingController.PingStats stats) {
        final StringBuilder sb = new StringBuilder();

        sb.append("Msg processed: " + stats.getCount()).append("\n\n");
        sb.append("Average time: " + stats.getAverage()).append(" ms\n");
        // Fastest is paired with getMin and slowest with getMax.
        sb.append("Fastest time: " + stats.getMin()).append(" ms\n");
        sb.append("Slowest time: " + stats.getMax()).append(" ms \n");
        sb.append("Last time: " + stats.getLast()).append(" ms \n");

        return sb.toString();
    }

    @Override
    public String toString() {
        return "Ping";
    }
}
