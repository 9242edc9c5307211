/*
 * Shows an X509 certificate in a dialog. Two principal blocks list common name, organization and
 * organizational unit, parsed from the subject and the issuer names. A tail block lists the
 * validity dates and the certificate's host names. Each block binds exactly three header/value
 * rows into views row1 to row3, and the dialog's minimum width is derived from the display size
 * and orientation.
 */
package atws.shared.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import atws.shared.ResourceIds.LayoutIds;
import atws.shared.ResourceIds.StringIds;
import atws.shared.ResourceIds.ViewIds;
import atws.shared.dialogs.IconDialog;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

/**
 * Dialog to show a certificate.
 *
 * Each item shows its header and the value found in the certificate, or `<not part of the certificate>`.
 * Issued to and issued by show fields found in the certificate subject or issuerDN.
 */
public class SslCertificateDialog extends IconDialog {
    /**
     * Binds exactly three rows, so nameValuePairs must hold at least three header/value pairs.
     */
    private static class CertificateRows {
        public CertificateRows(View tail_, String issuedOn_, String issuedOnValue_, String expiresOn_, String expiresOnValue_, String alternativeNames_, String alternativeNamesValue_) {
            this(tail_, new String[][] {
                    {issuedOn_, issuedOnValue_},
                    {expiresOn_ , expiresOnValue_},
                    {alternativeNames_, alternativeNamesValue_}
            });
        }

        public CertificateRows(View rowsView_, final String[][] nameValuePairs_) {
            bindRow(rowsView_.findViewById(ViewIds.row1), nameValuePairs_[0]);
            bindRow(rowsView_.findViewById(ViewIds.row2), nameValuePairs_[1]);
            bindRow(rowsView_.findViewById(ViewIds.row3), nameValuePairs_[2]);
        }

        private static void bindRow(View row_, String[] pair_) {
            UiUtils.findTextViewById(row_, ViewIds.header).setText(pair_[0]);
            // Only null triggers the marker; a value that is present but empty, such as an empty
            // host list, is shown blank.
            String rowValue_ = pair_[1] != null ? pair_[1] : new String("<" + AppResources.getString(StringIds.NOT_PART_OF_CERTIFICATE) + ">");
            UiUtils.findTextViewById(row_, ViewIds.value).setText(rowValue_);
        }
    }

    /**
     * Besides its three rows, a principal block sets its own header view, for example the
     * issued-to label.
     */
    private static class PrincipalRows extends CertificateRows {
        public PrincipalRows(View rowsView_, String header_, Principal p_) {
            super(rowsView_, buildRows(p_));
            UiUtils.findTextViewById(rowsView_, ViewIds.header).setText(header_);
        }

        /**
         * The principal's string form is parsed as a key/value list; only CN, O and OU are read,
         * any other keys are ignored, and a key that is absent gives null and so the marker.
         */
        private static String[][] buildRows(Principal p_) {
            Map map_ = AppConnectionHelper.parseKeyValueList(p_.toString());
            String[][] firstRows_ = {
                    {AppResources.getString(StringIds.COMMON_NAME) + ":", (String) map_.get("CN")},
                    {AppResources.getString(StringIds.ORGANIZATION) + ":", (String) map_.get("O")},
                    {AppResources.getString(StringIds.ORGANIZATIONAL_UNIT) + ":", (String) map_.get("OU")},
            };
            return firstRows_;
        }
    }

    private final Runnable backAction;

    public SslCertificateDialog(Activity activity_, Runnable onOk_, X509Certificate certificate_) {
        // OK-only variant: it passes Integer.MAX_VALUE as the cancel text id and no cancel action,
        // and onOk also becomes the back action.
        this(activity_, StringIds.OK, Integer.MAX_VALUE, onOk_, null, certificate_);
    }

    public SslCertificateDialog(Activity activity_, int alertDlgTextId_, int alertDlgCancelTextId_, Runnable onOk_, Runnable onCanceled, X509Certificate certificate_) {
        super(activity_, "", null, alertDlgTextId_, alertDlgCancelTextId_, Integer.MAX_VALUE, onOk_, onCanceled, null);
        // The OK action doubles as the back action in both constructors.
        this.backAction = onOk_;
        setTitle(AppResources.getString(StringIds.SSL_CERTIFICATE));
        int width_ = UiUtils.getRealDisplayMetrics((Context) activity_).widthPixels;
        View contentView_ = getContentView();
        // Portrait uses the full width minus 30 px, and landscape uses two thirds: 1080 px
        // portrait gives 1050, and 1920 px landscape gives 1280.
        if (UiUtils.isPortrait((Context) activity_)) {
            width_ -= 30;
        } else {
            width_ = width_ * 2 / 3;
        }
        contentView_.setMinimumWidth(width_);
        fillCertificateRows(certificate_);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.ssl_certificate_dialog;
    }

    private void fillCertificateRows(X509Certificate certificate_) {
        View layout_ = getContentView();
        new PrincipalRows(layout_.findViewById(ViewIds.issued_to), AppResources.getString(StringIds.ISSUED_TO) + ":", certificate_.getSubjectDN());
        new PrincipalRows(layout_.findViewById(ViewIds.issued_by), AppResources.getString(StringIds.ISSUED_BY) + ":", certificate_.getIssuerDN());
        String hostnames_ = Arrays.toString(HostnameVerifier.getCertificateHostnames(certificate_));
        // Arrays.toString gives "[a.com, b.com]"; cutting the first and last character leaves
        // "a.com, b.com", and an empty array ends up as an empty string.
        hostnames_ = hostnames_.substring(1, hostnames_.length() - 1);
        new CertificateRows(layout_.findViewById(ViewIds.tail),
                AppResources.getString(StringIds.ISSUED_ON) + ":", certificate_.getNotBefore().toString(),
                AppResources.getString(StringIds.EXPIRES_ON) + ":", certificate_.getNotAfter().toString(),
                AppResources.getString(StringIds.SUBJECT_ALTERNATIVE_NAME) + ":", hostnames_);
    }

    /**
     * Back runs the OK action when one is given, otherwise the default handling.
     */
    @Override
    public void onBackPressed() {
        if (backAction != null)
            backAction.run();
        else
            super.onBackPressed();
    }
}
