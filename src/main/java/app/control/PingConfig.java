package app.control;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the last values that the incoming data delivered (record descriptions, order sizes), for
 * the diagnostics of the connection.
 */
public class PingConfig implements control.ItemUpdateListener {
    private static final int MAX_VALUES = 50;

    private final Deque<String> m_values = new ArrayDeque<String>();

    public synchronized void record(String value) {
        if (value != null) {
            m_values.addLast(value);
            while (m_values.size() > MAX_VALUES) {
                m_values.removeFirst();
            }
        }
    }

    public void deliver(String value) {
        record(value);
    }

    @Override
    public void onUpdate(String description) {
        deliver(description);
    }

}
