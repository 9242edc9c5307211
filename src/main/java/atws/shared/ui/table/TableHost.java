package atws.shared.ui.table;

import android.app.Activity;
import android.view.View;

import atws.activity.base.ActivityHost;

/**
 * What a table needs of the screen that shows it: its activity, its views and its UI thread.
 * An activity is a host of itself; ActivityTableHost and ActivityHostTableHost make one of an activity or of an
 * activity host (a fragment or an activity).
 */
public interface TableHost {
    Activity activity();

    void runOnUiThread(Runnable runnable);

    <T extends View> T findViewById(int id);

    /** The activity as a table host. */
    class ActivityTableHost implements TableHost {
        private final Activity m_activity;

        public ActivityTableHost(Activity activity) {
            m_activity = activity;
        }

        @Override
        public Activity activity() {
            return m_activity;
        }

        @Override
        public void runOnUiThread(Runnable runnable) {
            m_activity.runOnUiThread(runnable);
        }

        @Override
        public <T extends View> T findViewById(int id) {
            return m_activity.findViewById(id);
        }
    }

    /** An activity host (an activity or a fragment) as a table host; its views are looked up in its own view. */
    class ActivityHostTableHost implements TableHost {
        private final ActivityHost m_host;

        public ActivityHostTableHost(ActivityHost host) {
            m_host = host;
        }

        @Override
        public Activity activity() {
            return m_host.getActivity();
        }

        @Override
        public void runOnUiThread(Runnable runnable) {
            activity().runOnUiThread(runnable);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends View> T findViewById(int id) {
            return (T) m_host.findViewById(id);
        }
    }
}
