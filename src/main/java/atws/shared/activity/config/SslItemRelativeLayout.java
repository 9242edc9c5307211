/*
 * Once inflated, this preference row shows a lock drawable based on the current connection's peer
 * certificate. lock_ssl_03 appears when no certificate is available, lock_ssl_02 when
 * SslCertificateStore accepts the certificate for the host name or address, and lock_ssl_01
 * otherwise.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import atws.shared.localization.AppResources;
import atws.shared.app.SocketConnectionWrapper;
import atws.shared.app.SslCertificateStore;

import app.control.Control;

import java.security.cert.X509Certificate;

public class SslItemRelativeLayout extends RelativeLayout {

    public SslItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View v = findViewById(AppResources.ViewIds.state_image);
        // A layout without a state_image view keeps its default look.
        if (v == null) {
            return;
        }

        v.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView)v;
        X509Certificate certificate = null;
        // The dispatcher's connection wrapper is cast to SocketConnectionWrapper; a null wrapper
        // leaves the certificate null and selects lock_ssl_03.
        SocketConnectionWrapper socketConnection = ((SocketConnectionWrapper) Control.getInstance().getDispatcher().getConnectionWrapper());
        if (socketConnection != null) {
            certificate = socketConnection.getPeerCertificate();
        }

        int rId;
        if (certificate == null) {
            rId = AppResources.DrawableIds.lock_ssl_03;
        } else if (SslCertificateStore.isAccepted(socketConnection.getHostName(), certificate) || SslCertificateStore.isAccepted(socketConnection.getHostAddress(), certificate)) {
            rId = AppResources.DrawableIds.lock_ssl_02;
        } else {
            rId = AppResources.DrawableIds.lock_ssl_01;
        }
        imageView.setImageDrawable(AppResources.getDrawable(rId));
    }
}
