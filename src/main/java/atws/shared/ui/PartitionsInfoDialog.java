/*
 * Shows a non-cancelable disclaimer dialog whose message first names the two features in plain
 * text and, once the dialog is shown, is rebuilt with HTML links fetched from LinksCache.
 * createDialog fills the subheader and message and installs the show listener through setupLinks.
 * The links are requested only on show, and the rebuilt text is applied inside a runnable posted
 * through BaseTwsPlatform. Closing the dialog with OK or back dismisses it, and the dismiss
 * listener then asks FeatureIntroManager to show an intro if needed.
 */
package atws.shared.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.control.LinksCache;
import app.core.AppLog;
import atws.shared.R;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.FeatureIntroManager;
import atws.shared.app.SafeAlertDialog;
import atws.shared.util.UiUtils;
import links.LinkItem;
import links.LinkKeys;
import links.LinksCallback;

import java.util.List;
import java.util.Map;

import static atws.shared.localization.AppResources.getFormattedString;
import static atws.shared.localization.AppResources.getString;

/**
 * Shows a disclaimer info dialog for "account partitions" feature.
 *
 */
public class PartitionsInfoDialog extends SafeAlertDialog {
    /**
     * Inflated in a field initializer, which runs after super(activity) but before the constructor
     * body, so setView already has the view; an overriding getLayoutId runs before the subclass's
     * own fields are set.
     */
    private View contentView = getLayoutInflater().inflate(getLayoutId(), null);

    /**
     * Any layout returned here must contain views with the ids subheader and message, because
     * createDialog looks both up and casts them to TextView.
     */
    @LayoutRes
    protected int getLayoutId() {
        return R.layout.partition_info_disclaimer;
    }

    @Override
    public View getDialogView() {
        return contentView;
    }

    public static Dialog createDialog(@NonNull final Activity a) {
        final PartitionsInfoDialog dialog = new PartitionsInfoDialog(a);
        final TextView subheader = (TextView) dialog.getDialogView().findViewById(R.id.subheader);
        subheader.setText("(" + getString(R.string.ACCOUNT_PARTITIONS) + ")");
        final TextView message = (TextView) dialog.getDialogView().findViewById(R.id.message);
        // The format's arguments are the separator, the partitions text and the marketplace text;
        // setupLinks passes link markup in the same positions, so the argument order must stay the
        // same in both calls.
        message.setText(UiUtils.fromHtmlText(getFormattedString(R.string.PARTITIONS_INFO_MESSAGE, "<br/><br/>", getString(R.string.ACCOUNT_PARTITIONS), getString(R.string.INVERSTORS_MARKETPLACE))));
        setupLinks(dialog, message);
        return dialog;
    }

    /**
     * Once the dialog is shown, requests the links and rebuilds the message with them.
     * A link that is not available is shown as plain text.
     */
    private static void setupLinks(@NonNull final Dialog dialog, @NonNull final TextView message) {
        // Links are requested only when the dialog appears, so until they arrive the plain-text
        // message set by createDialog is what the user sees.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                LinksCache.getInstance().requestLinksFor(LinkKeys.keys, new LinksCallback() {
                    @Override
                    public void onLinksLoaded(final Map<String, List<LinkItem>> map) {
                        // The TextView is changed only inside this posted runnable, not directly
                        // in the callback.
                        BaseTwsPlatform.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null map leaves the plain-text message unchanged.
                                if (map != null) {
                                    String plainLink0 = getString(R.string.INVERSTORS_MARKETPLACE);
                                    String plainLink1 = getString(R.string.ACCOUNT_PARTITIONS);
                                    String link0;
                                    // keys[0] supplies the marketplace link and keys[1] the
                                    // partitions link. Each one falls back to its plain name on
                                    // its own; for example, if only keys[1] has an item, the
                                    // partitions text becomes an anchor and the marketplace text
                                    // stays plain.
                                    LinkItem linkItem0 = LinksCache.findFirstLink(LinkKeys.keys[0], map);
                                    if (linkItem0 != null) {
                                        link0 = "<a href=\"" + linkItem0.getUrl() + "\">" + getString(R.string.INVERSTORS_MARKETPLACE) + "</a>";
                                    } else {
                                        link0 = plainLink0;
                                    }
                                    String link1;
                                    LinkItem linkItem1 = LinksCache.findFirstLink(LinkKeys.keys[1], map);
                                    if (linkItem1 != null) {
                                        link1 = "<a href=\"" + linkItem1.getUrl() + "\">" + getString(R.string.ACCOUNT_PARTITIONS) + "</a>";
                                    } else {
                                        link1 = plainLink1;
                                    }
                                    // Without clickable and LinkMovementMethod, the anchors would
                                    // render but would not respond to taps.
                                    message.setClickable(true);
                                    message.setText(UiUtils.fromHtmlText(getFormattedString(R.string.PARTITIONS_INFO_MESSAGE, "<br/><br/>", link1, link0)));
                                    message.setMovementMethod(LinkMovementMethod.getInstance());
                                }
                            }
                        });
                    }

                    @Override
                    public void onLinksFailed(String message) {
                        AppLog.logAlert("getting Investors' Marketplace link and Account Partition link failed due to " + message);
                    }
                });
            }
        });
    }

    @SuppressLint("InflateParams")
    public PartitionsInfoDialog(@NonNull final Activity activity) {
        super(activity);
        setView(contentView);
        setCancelable(false);
        setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // Both the OK button and back end in dismiss(), so the intro check runs after the
        // disclaimer closes in either case, using the activity's current intent.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FeatureIntroManager.instance.showIntroIfNeeded(activity, activity.getIntent());
            }
        });
    }

    /**
     * Because setCancelable(false) stops the base call from closing the dialog, this dismiss() is
     * what lets back close it, which also fires the dismiss listener.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }
}
