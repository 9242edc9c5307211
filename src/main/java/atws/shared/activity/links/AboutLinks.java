/*
 * Help-section links controller that requests the "about" link set only when the server reports
 * support for it. Its adapter keeps the full list in the superclass and a second copy without
 * bulletin markers. It decides which list to show each time items are read, based on a
 * bulletins-only flag and on whether the host has bulletins. openLink sends each link to one of
 * three places: the help tool, a contact-us dialog in privacy mode, or the external browser.
 * openContactUsUrl finishes the dialog path.
 */
package atws.shared.activity.links;

import android.app.Activity;
import android.os.Bundle;

import app.control.Control;

import app.core.AppLog;
import app.core.ObjectList;

import atws.shared.R;
import atws.shared.bulletin.BulletinHandler;
import atws.shared.connection.Providers;
import atws.shared.util.PrivacyModeUtils;
import atws.shared.util.TwsLinkUtil;

import java.util.List;

import links.LinkItem;

public class AboutLinks extends LinksController {

    /**
     * getItems is redirected through getVisibleItems, so row counts and clicks follow whichever
     * list is currently visible.
     */
    public static class AboutLinksAdapter extends LinksAdapter {

        /**
         * When true, the full list including bulletin markers is always shown.
         */
        private boolean bulletinsOnly;
        private final ObjectList bulletins = new ObjectList();

        @Override
        protected ObjectList getItems() {
            return getVisibleItems();
        }

        public AboutLinksAdapter(LinksView linksView) {
            super(linksView);
        }

        public void setBulletinsOnly(boolean bulletinsOnly) {
            this.bulletinsOnly = bulletinsOnly;
        }


        /**
         * Markers are removed one at a time by repeated findIndex, so a list with n markers takes
         * n+1 scans. The unfiltered list still goes to the superclass unchanged.
         */
        @Override
        public void setItems(ObjectList objectList) {
            // The marker-free copy is rebuilt from each new list.
            bulletins.clear();
            if (objectList != null && objectList.size() > 0) {
                bulletins.appendAll(objectList);
            }
            // drop every bulletin marker from the collected items
            while (true) {
                int bulletinIndex = bulletins.findIndex(LinkItem.BULLETIN_MARKER);
                if (bulletinIndex >= 0) {
                    bulletins.remove(bulletinIndex);
                } else {
                    super.setItems(objectList);
                    return;
                }
            }
        }

        /**
         * The full list is used when bulletins-only mode is on, when no marker was removed (equal
         * sizes), or when the host reports bulletins. Otherwise the marker-free copy is used.
         * Example: 5 items containing 1 marker, host without bulletins, flag off: sizes 4 and 5
         * differ, so 4 rows show.
         */
        protected ObjectList getVisibleItems() {
            if (bulletinsOnly || bulletins.size() == super.getItems().size() || getHost().hasBulletins()) {
                return super.getItems();
            }
            return bulletins;
        }
    }

    @Override
    public int getSectionId() {
        return R.string.HELP;
    }

    @Override
    public void openLink(LinkItem linkItem) {
        final String linkUrl = linkItem.getUrl();
        // The URL check runs before every branch, so even a help-tool link needs a non-empty URL.
        if (AppLog.isNullOrEmpty((CharSequence) linkUrl)) {
            AppLog.logAlert("Failed to open since URL is null.");
            return;
        }
        if (linkItem.isHelpTool()) {
            Providers.getFyiController().openHelpTool(getHost().getActivity(), -1);
        } else if (PrivacyModeUtils.isPrivacyMode(getHost().getActivity()) && TwsLinkUtil.isAutoHelpLink(linkUrl)) {
            Activity activity = getHost().getActivity();
            // With no activity attached, the click does nothing.
            if (activity != null) {
                Bundle bundle = new Bundle();
                bundle.putString("INTENT_EXTRA_CONTACT_US_URL", linkUrl);
                activity.showDialog(157, bundle);
            }
        } else {
            AppLog.logWithFlag("open external link: " + linkUrl, true);
            Providers.getAppFacade().openUrl(linkUrl, true);
        }
    }

    /**
     * Opens the URL stored by openLink's privacy-mode branch. A missing or empty value is ignored.
     */
    public void openContactUsUrl(Bundle bundle) {
        String contactUsUrl = bundle.getString("INTENT_EXTRA_CONTACT_US_URL");
        if (AppLog.isNotEmpty((CharSequence) contactUsUrl)) {
            AppLog.logWithFlag("open external link: " + contactUsUrl, true);
            Providers.getAppFacade().openUrl(contactUsUrl, true);
        }
    }

    @Override
    public void loadLinks() {
        setLinksType(getDefaultLinksType());
        // When about links are unsupported, no request is made. showLinks(null) then sets NO_DATA
        // only if no links were shown earlier, such as a user-agent seed.
        if (Control.getInstance().stopAuth().isAboutSupported()) {
            super.loadLinks();
        } else {
            AppLog.logWithFlag("about links not supported - skipped request", true);
            showLinks((List) null);
    	}
    }

    @Override
    public LinksAdapter createAdapter() {
        return new AboutLinksAdapter(getHost());
    }

    /**
     * Only redraws the list, so getVisibleItems checks hasBulletins again with the current
     * bulletin state.
     */
    public void onLinksChanged(BulletinHandler bulletinHandler) {
        LinksAdapter linksAdapter = getAdapter();
        if (linksAdapter != null) {
            linksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Protected hook; loadLinks resets the type to this value on every load.
     */
    protected String getDefaultLinksType() {
        return "about";
    }
}
