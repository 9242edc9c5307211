/*
 * Describes the sections that can be shown in CD and keeps a static registry of them. Fixed
 * sections are constants; resetSections puts all but RATINGS into the default list and records,
 * for some sections, the web-app section ids that replace them. When web-app sections are allowed,
 * initializeSections adds RATINGS and one section per qd_sections JSON entry, drops RESEARCH, and
 * then swaps each section that has dependencies for the dependent sections that exist. findById,
 * isVisible and getVisibleSections all read the current list, so their answers change after each
 * initialization.
 */
package atws.shared.persistent;

import app.control.AllowedFeatures;
import app.control.Control;
import app.core.AppLog;
import app.core.BiMultiMap;
import atws.shared.app.BaseClient;
import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.StringIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdSectionWrapperId {

    /**
     * id is the lookup key used by findById and in stored settings. tag is set only for sections
     * built from JSON, whose id is that tag with the r2_ prefix.
     */
    private final String id;
    private final String tag;
    /**
     * captionId is Integer.MIN_VALUE for JSON-built sections, which take their text from caption
     * instead.
     */
    private int captionId;
    private String caption;
    private SectionUrls urls;
    private String type;
    private final boolean removable;
    private final boolean onByDefault;

    public String getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public int getCaptionId() {
        return captionId;
    }

    /**
     * Prefers the explicit caption; otherwise resolves captionId, falling back to the UNKNOWN
     * string when captionId holds the Integer.MIN_VALUE marker.
     */
    public String getCaption() {
        return AppLog.isNotEmpty(caption) ? caption : AppResources.getString(captionId != Integer.MIN_VALUE ? captionId : StringIds.UNKNOWN);
    }

    public SectionUrls getUrls() {
        return urls;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isOnByDefault() {
        return onByDefault;
    }

    public String getType() {
        return type;
    }

    /**
     * Fixed sections default to non-removable and on by default, with no tag, URLs or type.
     */
    private CdSectionWrapperId(String id, int captionId) {
        this(id, /*tag*/ null, captionId, /*caption*/ null, /*url*/ null, /*type*/ null, /*removable*/ false, /*onByDefault*/ true);
    }

    CdSectionWrapperId(String id, int captionId, boolean removable) {
        this(id, /*tag*/ null, captionId, /*caption*/ null, /*url*/ null, /*type*/ null, removable, /*onByDefault*/ true);
    }

    private CdSectionWrapperId(String id, String tag, int captionId, String caption, SectionUrls urls, String type, boolean removable,
            boolean onByDefault) {
        this.id = id;
        this.tag = tag;
        this.captionId = captionId;
        this.caption = caption;
        this.urls = urls;
        this.type = type;
        this.removable = removable;
        this.onByDefault = onByDefault;
    }

    /**
     * URLs of a JSON-built section. baseUrl comes from the webapps entry matching the section's
     * type and is null when no entry matched; url and moreUrl come from the section's own entry.
     */
    public static class SectionUrls {
        private final String baseUrl;
        private final String url;
        private final String moreUrl;

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getUrl() {
            return url;
        }

        public String getMoreUrl() {
            return moreUrl;
        }

        private SectionUrls(String baseUrl, String url, String moreUrl) {
            this.baseUrl = baseUrl;
            this.url = url;
            this.moreUrl = moreUrl;
        }

        /**
         * Null-safe value equality over all three URLs; CdSectionWrapperId.equals relies on it to
         * compare sections.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SectionUrls))
                return false;

            SectionUrls oth = (SectionUrls) obj;
            return AppLog.equalsNullSafe(baseUrl, oth.baseUrl) &&
                   AppLog.equalsNullSafe(url, oth.url) &&
                   AppLog.equalsNullSafe(moreUrl, oth.moreUrl);
        }

        @Override
        public int hashCode() {
            // XORs the three hashes, with null counting as 0, so equal objects always hash alike.
            return ((baseUrl == null) ? 0 : baseUrl.hashCode()) ^
                   ((url == null) ? 0 : url.hashCode()) ^
                   ((moreUrl == null) ? 0 : moreUrl.hashCode());
        }
    }

    /**
     * Only RATINGS is left out of the default list; it enters sections only through
     * initializeSections. PERFORMANCE_DETAILS uses the full constructor to be removable, while the
     * three-argument constants pass removable directly.
     */
    public static final CdSectionWrapperId LEGS = new CdSectionWrapperId("legs", StringIds.LEGS_HEADER);
    public static final CdSectionWrapperId PERFORMANCE_DETAILS = new CdSectionWrapperId("performance_details", /*tag*/ null, StringIds.PERFORMANCE_DETAILS, /*caption*/ null, /*url*/ null, /*type*/ null,
            /*removable*/ true, /*onByDefault*/ true);
    public static final CdSectionWrapperId MKT_DATA = new CdSectionWrapperId("mkt_data", StringIds.MARKET_DATA, true);
    public static final CdSectionWrapperId POSITION = new CdSectionWrapperId("position", StringIds.POSITION);
    public static final CdSectionWrapperId ORDERS = new CdSectionWrapperId("orders", StringIds.ORDERS);
    public static final CdSectionWrapperId RELATED_POSITIONS = new CdSectionWrapperId("related_positions", StringIds.RELATED_POSITIONS, true);
    public static final CdSectionWrapperId UNDERLYING = new CdSectionWrapperId("underlying", StringIds.UNDERLYING, true);
    public static final CdSectionWrapperId BOND = new CdSectionWrapperId("bond", StringIds.BOND_DETAILS);
    public static final CdSectionWrapperId FUND = new CdSectionWrapperId("fund", StringIds.FUND_DESCRIPTION);
    public static final CdSectionWrapperId CALENDAR = new CdSectionWrapperId("calendar", StringIds.CALENDAR, true);
    public static final CdSectionWrapperId IBOT = new CdSectionWrapperId("ibot", StringIds.ASK_IBOT_TXT, true);
    public static final CdSectionWrapperId NEWS = new CdSectionWrapperId("news", StringIds.NEWS, true);
    public static final CdSectionWrapperId RESEARCH = new CdSectionWrapperId("research", StringIds.RESEARCH_, true);
    public static final CdSectionWrapperId REPORTS = new CdSectionWrapperId("reports", StringIds.REPORTS, true);
    public static final CdSectionWrapperId RATINGS = new CdSectionWrapperId("ratings", StringIds.ANALYST_RATINGS, true);

    /**
     * sectionsJson keeps the last JSON given to initializeSections so reInitSections can replay
     * it. sections is the current list and is replaced as a whole by resetSections and at the end
     * of initializeSections. dependencies maps a section to the ids of the sections that replace
     * it.
     */
    private static String sectionsJson;
    private static List<CdSectionWrapperId> sections = new CopyOnWriteArrayList<CdSectionWrapperId>();
    private static final List<CdSectionWrapperId> defaultSections = new CopyOnWriteArrayList<CdSectionWrapperId>();
    private static final BiMultiMap<CdSectionWrapperId, String> dependencies = new BiMultiMap<CdSectionWrapperId, String>();

    public static void reInitSections() {
        // resetSections replaces sections with a fresh copy of the defaults before
        // initializeSections rebuilds the list.
        resetSections();

        // Replays the stored JSON with reset false, because the reset has just run. With no stored
        // JSON the defaults are left as they are, and a JSON error is logged here instead of
        // reaching the caller.
        if (AppLog.isNotEmpty(sectionsJson)) {
            try {
                initializeSections(sectionsJson, /*reset*/ false);
            } catch (JSONException e) {
                AppLog.logError("CdSectionWrapperId.reInitSections: JSON error", e);
            }
        }
    }

    /**
     * Rebuilds the defaults in display order and copies them into a fresh sections list.
     * Dependencies depend on features: NEWS maps to r2_news only when the news web app is allowed,
     * and FUND maps to r2_keyProfile only when key profile is allowed. REPORTS and RATINGS are
     * always mapped, RATINGS to two ids.
     */
    private static void resetSections() {
        defaultSections.clear();
        defaultSections.add(LEGS);
        defaultSections.add(PERFORMANCE_DETAILS);
        defaultSections.add(MKT_DATA);
        defaultSections.add(POSITION);
        defaultSections.add(ORDERS);
        defaultSections.add(RELATED_POSITIONS);
        defaultSections.add(UNDERLYING);
        defaultSections.add(BOND);
        defaultSections.add(FUND);
        defaultSections.add(CALENDAR);
        defaultSections.add(IBOT);
        defaultSections.add(NEWS);
        defaultSections.add(RESEARCH);
        defaultSections.add(REPORTS);

        sections = new CopyOnWriteArrayList<CdSectionWrapperId>(defaultSections);

        // define dependencies
        dependencies.clear();
        if(Control.instance().allowedFeatures().isNewsWebAppAllowed()) {
            dependencies.addValue(NEWS, withPrefix("news"));
        }
        dependencies.addValue(REPORTS, withPrefix("analyst_reports"));
        dependencies.put(RATINGS,
                new String[] {withPrefix("analyst_ratings"), withPrefix("analyst_forecast") });
        if(Control.instance().allowedFeatures().isKeyProfileAllowed()) {
            dependencies.addValue(FUND, withPrefix("keyProfile"));
        }
    }

    /**
     * Adds r2_ at most once: "news" gives "r2_news", "r2_news" stays as it is, and null or empty
     * input comes back unchanged.
     */
    public static String withPrefix(String id) {
        return AppLog.isEmpty(id) || id.startsWith("r2_") ? id : "r2_" + id;
    }

    /**
     * Scans the current list for an exact id match. Empty input returns null silently, while an
     * unknown non-empty id is logged as an alert before null is returned.
     */
    public static CdSectionWrapperId findById(String id) {
        if (AppLog.isEmpty(id)) {
            return null;
        }
        for (CdSectionWrapperId sectionId : sections) {
            if (sectionId.getId().equals(id)) {
                return sectionId;
            }
        }
        AppLog.logAlert("Unknown CdSectionWrapperId:" + id + " !");
        return null;
    }

    /**
     * Checks a feature flag per section by equality against the constants; any section not
     * matched, such as ORDERS or POSITION, is visible. NEWS and REPORTS also need BaseClient to
     * report a first run. The last two branches look up r2_news and r2_keyProfile in the current
     * list, and each lookup logs an alert when that section is absent.
     */
    public boolean isVisible() {
        AllowedFeatures allowed = Control.instance().allowedFeatures();
        if (AppLog.areObjectsEqual(this, CdSectionWrapperId.IBOT)) {
            return allowed.isIbotAllowed();
        } else if (AppLog.areObjectsEqual(this, CdSectionWrapperId.PERFORMANCE_DETAILS)) {
            return AllowedFeatures.isPerformanceDetailsAllowed();
        } else if (AppLog.areObjectsEqual(this, CdSectionWrapperId.BOND)) {
            return allowed.isBondDetailsAllowed();
        } else if (AppLog.areObjectsEqual(this, CdSectionWrapperId.CALENDAR)) {
            return allowed.isCalendarAllowed();
        } else if (AppLog.areObjectsEqual(this, CdSectionWrapperId.RESEARCH)) {
            return allowed.isResearchAllowed();
        } else if (AppLog.areObjectsEqual(this, CdSectionWrapperId.NEWS)) {
            return allowed.isNewsAllowed() && BaseClient.getInstance().isFirstRun();
        } else if (AppLog.areObjectsEqual(this, CdSectionWrapperId.REPORTS)) {
            return allowed.isResearchAllowed() && BaseClient.getInstance().isFirstRun();
        } else if (AppLog.areObjectsEqual(this, CdSectionWrapperId.findById(withPrefix("news")))) {
            return allowed.isNewsWebAppAllowed();
        } else if (AppLog.areObjectsEqual(this, CdSectionWrapperId.findById(withPrefix("keyProfile")))) {
            return allowed.isKeyProfileAllowed();
        }
        return true;
    }

    /**
     * Keeps list order in a LinkedHashMap whose values are each section's onByDefault.
     * CdSectionStorage uses it for first-time defaults and to append sections missing from
     * storage.
     */
    public static Map<CdSectionWrapperId, Boolean> getVisibleSections() {
        Map<CdSectionWrapperId, Boolean> map = new LinkedHashMap<CdSectionWrapperId, Boolean>();
        for (CdSectionWrapperId sectionId : sections) {
            if (sectionId.isVisible()) {
                map.put(sectionId, sectionId.isOnByDefault());
            }
        }
        return map;
    }

    /**
     * With reset false it works on the current list, which reInitSections has just reset. If
     * web-app sections are not allowed, the list is restored to the defaults (copied back only
     * when the sizes differ) and the JSON is not used. Otherwise, malformed top-level JSON throws
     * JSONException to the caller, while an error inside either array is logged and the later
     * steps still run.
     */
    public static void initializeSections(String sectionsJson, boolean reset) throws JSONException {
        CdSectionWrapperId.sectionsJson = sectionsJson;
        if (reset) {
            resetSections();
        }
        if (!Control.instance().allowedFeatures().isWebAppSectionsAllowed()) {
            if (sections.size() != defaultSections.size()) {
                sections.clear();
                sections.addAll(defaultSections);
            }
            return;
        }
        JSONObject json = new JSONObject(sectionsJson);
        // Maps each web-app type to its base URL. Entries missing either field are logged and
        // skipped, and a later entry with the same type overwrites an earlier one.
        Map<String, String> baseUrls = new HashMap<String, String>();
        try {
            JSONArray webapps = json.getJSONArray("webapps");
            if (webapps != null) {
                for (int i = 0; i < webapps.length(); i++) {
                    JSONObject descr = webapps.getJSONObject(i);
                    String type = descr.optString("type");
                    String baseUrl = descr.optString("url");
                    if (AppLog.isNotEmpty(type) && AppLog.isNotEmpty(baseUrl)) {
                        baseUrls.put(type, baseUrl);
                    } else {
                        AppLog.logAlert("CdSectionWrapperId.initializeAllSections: wrong URL description=" + descr);
                    }
                }
            }
        } catch (JSONException e) {
            AppLog.logAlert("CdSectionWrapperId.initializeAllSections: JSON parse error. Data = " + sectionsJson);
        }

        if(!sections.contains(RATINGS)) {
            sections.add(RATINGS);
        }

        try {
            json = new JSONObject(sectionsJson);
            JSONArray array = json.getJSONArray("qd_sections");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject descr = array.getJSONObject(i);
                    String type = descr.optString("type");
                    String url = descr.optString("url");
                    String moreUrl = descr.optString("more_url");
                    String baseUrl = baseUrls.get(type);
                    if (AppLog.isEmpty(baseUrl)) {
                        AppLog.logAlert(String.format("CdSectionWrapperId.initializeDynamicSections: didn't find base URL for type=%s(%s)", type, descr));
                    }

                    // Each qd_sections entry becomes a removable, on-by-default section whose id
                    // is its tag with r2_ added and whose caption is its name; tag
                    // analyst_ratings, for example, gives id r2_analyst_ratings, one of RATINGS'
                    // dependencies. contains uses equals, which ignores tag and type, so an entry
                    // matching a listed section in id, caption, URLs and flags is not added again.
                    String tag = descr.optString("tag");
                    CdSectionWrapperId section = new CdSectionWrapperId(withPrefix(tag), tag, Integer.MIN_VALUE, descr.optString("name"),
                            new SectionUrls(baseUrl, url, moreUrl), type, /* removable */ true, /* onByDefault */ true);
                    if (!sections.contains(section)) {
                        sections.add(section);
                    }
                }
            }
        } catch (JSONException e) {
            AppLog.logAlert("CD sections JSON parse error. Data = " + sectionsJson);
        }

        // RESEARCH is taken out whenever web-app sections are on, so findById stops finding it.
        sections.remove(RESEARCH);

        // Expands dependencies in list order: each section with dependencies is replaced, at its
        // position, by every dependent section found. With RATINGS depending on r2_analyst_ratings
        // and r2_analyst_forecast and both present, those two take RATINGS' place. If none is
        // found, the section stays.
        List<CdSectionWrapperId> result = new ArrayList<CdSectionWrapperId>();
        for(CdSectionWrapperId section : sections) {
            Set<String> deps = dependencies.getValues(section);
            if(deps != null) {
                boolean added = false;
                for (String id : deps) {
                    CdSectionWrapperId subSection = findById(id);
                    if (subSection != null) {
                        result.add(subSection);
                        added = true;
                    }
                }
                if(!added) {
                    result.add(section);
                }
            }  else {
                result.add(section);
            }
        }
        // The list is swapped only after the loop, so the findById calls above search the list as
        // it was before expansion.
        sections = result;
    }

    /**
     * Resolves each id through findById and skips unknown ones; it always returns a set, which is
     * empty when no id resolves.
     */
    public static Set<CdSectionWrapperId> sectionsFor(Set<String> tags) {
        Set<CdSectionWrapperId> result = new LinkedHashSet<CdSectionWrapperId>();
        if (!AppLog.isEmptyCollection(tags)) {
            for (String id : tags) {
                CdSectionWrapperId section = findById(id);
                if (section != null) {
                    result.add(section);
                }
            }
        }
        return result;
    }

    /**
     * Returns null for a null section, otherwise the ids registered for it; CdSectionStorage.load
     * passes these to sectionsFor.
     */
    public static Set<String> getDependencies(CdSectionWrapperId section) {
        return section != null ? dependencies.getValues(section) : null;
    }

    /**
     * Reverse lookup of the sections whose dependencies include tag; returns null for an empty
     * tag.
     */
    public static  Set<CdSectionWrapperId> getSectionsByTag(String tag) {
        return AppLog.isNotEmpty(tag) ? dependencies.getKeys(tag) : null;
    }

    /**
     * Compares id, captionId, caption, URLs and the two flags, but not tag or type; hashCode
     * combines the same fields so the two agree.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CdSectionWrapperId))
            return false;

        CdSectionWrapperId oth = (CdSectionWrapperId) obj;
        return AppLog.equalsNullSafe(id, oth.id) &&
               captionId == oth.captionId &&
               AppLog.equalsNullSafe(caption, oth.caption) &&
               AppLog.areObjectsEqual(urls, oth.urls) &&
               removable == oth.removable &&
               onByDefault == oth.onByDefault;
    }

    @Override
    public int hashCode() {
        return
            (AppLog.nullToEmpty(id).hashCode() * 2) +
            (captionId * 3) +
            (AppLog.nullToEmpty(caption).hashCode() * 5) +
            (((urls != null) ? urls.hashCode() : "".hashCode()) * 7) +
            (removable ? 11 : (0 - 11)) +
            (onByDefault ? 13 : (0 - 13)) +
            0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("id=" + id);
        if(AppLog.isNotEmpty(caption)) {
            sb.append(",").append("caption=").append(caption);
        }
        if(AppLog.isNotEmpty(type)) {
            sb.append(",").append("type=").append(type);
        }

        if(urls != null) {
            sb.append(",").append("url=").append(urls.baseUrl).append(urls.url).append("/moreUrl=").append(urls.moreUrl);
        }

        sb.append(removable ? ", removable" : "none-removable").
                append(onByDefault ? ", ON by default" : "OFF by default");
        return sb.toString();
    }
}
