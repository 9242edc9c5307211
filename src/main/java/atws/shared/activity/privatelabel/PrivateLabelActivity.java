/*
 * Shows a help section listing private-label phones and links requested from Control, with phones
 * first and then links. Tapping an item whose value is a URL opens it through the app facade. A
 * callable value opens the dialer with the number filled in. An item with a missing or empty value
 * falls back to the base LinksController handling. Callable items get a localized call suffix in
 * their row text.
 */
package atws.shared.activity.privatelabel;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.core.AppLog;
import app.core.ObjectList;
import app.core.StringUtils;
import app.control.Control;
import app.marketdata.QuoteListener;

import atws.shared.localization.AppResources;
import atws.shared.activity.links.LinksController;
import atws.shared.connection.Providers;

import links.LinkItem;

public class PrivateLabelActivity extends LinksController {
    @Override
    public AdapterView.OnItemClickListener createClickListener() {
        return new LinkClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // A null item gives a null link, so it goes to the base handler in the same way as
                // an empty value.
                LinkItem linkItem = getLinkAt(position);
                String link = linkItem != null ? linkItem.getValue() : null;
                if (AppLog.isNotNullOrEmpty(link)) {
                    // A non-empty value that is neither a URL nor callable is ignored.
                    if (linkItem.isUrl()) {
                        try {
                            Providers.getAppFacade().openUrl(link, true);
                        } catch (final Exception e) {
                            // An open failure is only logged; the user sees no message.
                            AppLog.logError("Failed to open URL '" + link + "'", e);
                        }
                    } else if (linkItem.isCallable()) {
                        dialNumber(link);
                    }
                } else {
                    super.onItemClick(parent, view, position, id);
                }
            }
        };
    }

    @Override
    public int getSectionId() {
        return AppResources.StringIds.HELP;
    }

    /**
     * Empty or null numbers do nothing. The tel URI goes to ACTION_DIAL, which opens the dialer
     * with the number filled in rather than placing a call. NEW_TASK allows the start outside an
     * activity task. Any failure is logged and shown as a short toast of the FAILED_TO_CALL text
     * followed by the number.
     */
    final void dialNumber(final String phoneNumber) {
        if (AppLog.isNullOrEmpty(phoneNumber)) {
            return;
        }

        try {
            Uri telUri = Uri.fromParts("tel", phoneNumber, null);
            Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startLinkActivity(intent);
        } catch (Exception e) {
            AppLog.logError("Activity to make a call could not be created", e);
            String toShow = AppResources.getString(AppResources.StringIds.FAILED_TO_CALL) + " " + phoneNumber;
            Toast.makeText(Providers.getServiceProvider().getContext(), toShow, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public LinksAdapter createAdapter() {
        return new LinksAdapter(getHost()) {
            @Override
            protected String getItemText(ObjectList links, int position) {
                Object o = links.get(position);

                if (o instanceof LinkItem) {
                    LinkItem link = (LinkItem) o;

                    if (link.isCallable()) {
                        // Example: a callable item titled Support is shown as "Support (X)", where
                        // X is the MAKE_CALL string.
                        return StringUtils.concat(link.getTitle(),
                                " (",
                                AppResources.getString(AppResources.StringIds.MAKE_CALL),
                                ")");
                    } else {
                        return link.getTitle();
                    }
                } else {
                    return super.getItemText(links, position);
                }
            }
        };
    }

    @Override
    public void loadLinks() {
        Control.getInstance().requestPrivateLabelInfo(new QuoteListener() {
            @Override
            public void onResult(final ObjectList links, final ObjectList phones) {
                // A null or empty list is logged as "empty list" instead of its contents.
                AppLog.info(StringUtils.concat("requestPrivateLabelInfo.OK: ",
                        "links=", links != null && links.size() > 0 ? links : "empty list",
                        "phones=", phones != null && phones.size() > 0 ? phones : "empty list"));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Phones are added before links, and a null list is skipped, so two null
                        // lists show an empty list.
                        final ObjectList toShow = new ObjectList();

                        if (phones != null) {
                            toShow.addAll(phones);
                        }

                        if (links != null) {
                            toShow.addAll(links);
                        }

                        showLinks(toShow);
                    }
                });
            }

            @Override
            public void onError(final String errorString) {
                AppLog.debug("requestPrivateLabelInfo.failed: " + errorString);
                // An error shows an empty list, posted to the UI thread as in onResult.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLinks(new ObjectList());
                    }
                });
            }
        });
    }
}
