/*
 * Reacts to connectivity broadcasts by updating the session's online state. When offline, it also
 * disconnects the active connection with a connectivity-lost reason. Network details are only
 * logged; the decision uses the broadcast's no-connectivity extra and the network identity.
 */
package atws.shared.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.connection.connect.Connection;
import com.connection.util.BaseUtils;
import app.control.Control;
import app.core.AppLog;
import session.SessionStateBase;
import text.TextTemplates;

/**
 * Broadcast receiver to monitor connectivity changes.
 */
public class NetworkStateReciever extends BroadcastReceiver {
    /**
     * Broadcasts with any other action are ignored.
     */
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // A missing NetworkIdentity instance counts as having coverage.
            boolean coverage = (app.core.NetworkIdentity.getInstance() == null || app.core.NetworkIdentity.getInstance().isConnected());
            NetworkInfo networkInfo = BaseUtils.getNetworkInfo(context);
            if (networkInfo != null) {
                boolean isConnected = networkInfo.isConnected();
                NetworkInfo.State state = networkInfo.getState();
                AppLog.logWithFlag("ConnectionStateChanged Network=" + networkInfo.getTypeName() + ":" + networkInfo.getSubtypeName() + ";state=" + state
                        + ";noConnectivity=" + noConnectivity + "; isConnected=" + isConnected + "; hasCoverage=" + coverage, true);
            }

            // Being online requires coverage and no no-connectivity flag in the broadcast; the
            // NetworkInfo state logged above does not affect it.
            boolean online = coverage && !noConnectivity;

            SessionStateBase.getInstance().setOnline(online);
            if (!online) {
                // The dispatcher can be null, in which case only the online flag changes.
                Connection connection = Control.getInstance().getDispatcher();
                if (connection != null) {
                    connection.disconnectWithReason(TextTemplates.getText(TextTemplates.CONNECTIVITY_LOST));
                }
            }
        }
    }
}
