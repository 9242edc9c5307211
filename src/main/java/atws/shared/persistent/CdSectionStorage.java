/*
 * Persists the section choices for CD as one delimited string made of three groups: a map from
 * section to checked flag, the ordered ids of shown sections, and the recently picked ids. load
 * splits the string into those groups and rebuilds all three collections. It resolves stored ids
 * through CdSectionWrapperId and then merges in any visible section not yet stored. encode writes
 * the collections back in the same group order. A stored value only round-trips if load and encode
 * keep the same separator roles and group order.
 */
package atws.shared.persistent;

import app.core.AppLog;
import app.params.Encodable;
import app.params.Loadable;
import messages.BaseMessage;
import messages.fields.FixTag;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CdSectionStorage implements Loadable, Encodable {

    /**
     * Groups are split by SECTION_SEPARATOR, items within a group by ITEM_SEPARATOR, and the id
     * and flag of a checked entry by FIELD_SEPARATOR. All three are passed to String.split, which
     * reads its argument as a regular expression.
     */
    private static final String ITEM_SEPARATOR = BaseMessage.RS;
    private static final String SECTION_SEPARATOR = BaseMessage.GS;
    private static final String FIELD_SEPARATOR = new String(new char[]{'\u001f'});

    /**
     * Section IDs and their checked state.
     */
    private Map<CdSectionWrapperId, Boolean> checked = new LinkedHashMap<CdSectionWrapperId, Boolean>();

    /**
     * Sections shown in CD.
     */
    private LinkedHashSet<String> sectionIds = new LinkedHashSet<String>();

    /**
     * Recently selected sections.
     */
    private LinkedHashSet<String> recentSectionIds = new LinkedHashSet<String>();

    /**
     * Hands out the live map, unlike the two set getters below, which return copies; a caller that
     * changes it changes what encode writes.
     */
    Map<CdSectionWrapperId, Boolean> getChecked() {
        return checked;
    }

    LinkedHashSet<String> getSectionIds() {
        return new LinkedHashSet<String>(sectionIds);
    }

    LinkedHashSet<String> getRecentSectionIds() {
        return new LinkedHashSet<String>(recentSectionIds);
    }

    /**
     * Each setter stores a copy, so later changes to the caller's collection don't reach this
     * storage.
     */
    void setChecked(Map<CdSectionWrapperId, Boolean> checked) {
        this.checked = new LinkedHashMap<CdSectionWrapperId, Boolean>(checked);
    }

    void setSectionIds(LinkedHashSet<String> sectionIds) {
        this.sectionIds = new LinkedHashSet<String>(sectionIds);
    }

    void setRecentSectionIds(LinkedHashSet<String> recentSectionIds) {
        this.recentSectionIds = new LinkedHashSet<String>(recentSectionIds);
    }

    /**
     * Builds all three collections in locals and assigns the fields only at the end, so any loaded
     * value replaces the whole previous state. Group 0 holds checked entries, group 1 shown ids
     * and group 2 recent ids; the switch ignores any later group. A null value means nothing was
     * stored: only MKT_DATA is shown, and checked receives every visible section at its default.
     */
    @Override
    public void load(String value) {
        LinkedHashSet<String> sectionIds = new LinkedHashSet<String>();
        LinkedHashSet<String> recentSections = new LinkedHashSet<String>();
        LinkedHashMap<CdSectionWrapperId, Boolean> checkedSections = new LinkedHashMap<CdSectionWrapperId, Boolean>();

        if (value != null) {
            String[] groups = value.split(SECTION_SEPARATOR);
            for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
                String[] items = groups[groupIndex].split(ITEM_SEPARATOR);
                for (String item : items) {
                    if (AppLog.isEmpty(item)) {
                        continue;
                    }

                    switch (groupIndex) {
                        case 0:  // values = fieldId FIELD_SEPARATOR flag
                            String[] fields = item.split(FIELD_SEPARATOR);
                            String fieldId = fields.length > 0 ? fields[0] : null;
                            String flag = fields.length > 1 ? fields[1] : null;

                            // A known id is expanded through its dependencies. For example, a
                            // stored RATINGS entry depends on r2_analyst_ratings and
                            // r2_analyst_forecast, so both of those sections get the stored flag
                            // when they exist in the current list. When none of them exists, the
                            // section itself is put back.
                            CdSectionWrapperId sectionId = CdSectionWrapperId.findById(fieldId);
                            Set<String> deps = CdSectionWrapperId.getDependencies(sectionId);
                            if(sectionId != null) {
                                Set<CdSectionWrapperId> sections = CdSectionWrapperId.sectionsFor(deps);
                                if(sections.size() > 0) {
                                    for(CdSectionWrapperId section: sections) {
                                        putSection(checkedSections, section, flag);
                                    }
                                } else {
                                    addSectionByTag(checkedSections, fieldId, flag);
                                }
                            } else {
                                // unknown id: try treating it as tag
                                Set<CdSectionWrapperId> sections = CdSectionWrapperId.getSectionsByTag(fieldId);
                                // The reverse lookup returns null for an empty id, so the result
                                // is null-checked before iterating; each section found inherits
                                // this entry's flag.
                                if(sections != null) {
                                    for(CdSectionWrapperId section: sections) {
                                        putSection(checkedSections, section, flag);
                                    }
                                }
                            }
                            break;
                        case 1:
                            sectionIds.add(item);
                            break;
                        case 2:
                            recentSections.add(item);
                            break;
                    }
                }
            }
        } else {
            // first time data load. Leave only Mkt data by default
            sectionIds.add(CdSectionWrapperId.MKT_DATA.getId());
        }

        // include new sections if any
        checked = includeNewSections(checkedSections);
        this.sectionIds = sectionIds;
        recentSectionIds = recentSections;
    }

    /**
     * Looks the id up again and puts whatever it finds, which through findById is the same section
     * already found in load, or nothing.
     */
    private void addSectionByTag(Map<CdSectionWrapperId, Boolean> checkedSections, String tag, String flag) {
        CdSectionWrapperId section = CdSectionWrapperId.findById(tag);
        putSection(checkedSections, section, flag);
    }

    /**
     * Drops null and currently invisible sections, so a section whose feature is off loses its
     * stored flag at the next encode. A missing or empty flag counts as checked; otherwise
     * FixTag.fromFlag decodes the value that FixTag.toFlag wrote in encode.
     */
    private void putSection(Map<CdSectionWrapperId, Boolean> checkedSections, CdSectionWrapperId sectionId, String flag) {
        if(sectionId != null && sectionId.isVisible()) {
            checkedSections.put(sectionId, AppLog.isNotEmpty(flag) ? FixTag.fromFlag(flag) : true);
        }
    }

    // inserts Orders after Position when Orders is missing, then adds any visible section not stored yet
    private static Map<CdSectionWrapperId, Boolean> includeNewSections(Map<CdSectionWrapperId, Boolean> checked) {
        // A LinkedHashMap keeps the stored order. Example: stored {MKT_DATA, POSITION, NEWS}
        // without ORDERS becomes {MKT_DATA, POSITION, ORDERS, NEWS}. If POSITION is also absent,
        // ORDERS is not inserted here and arrives only through the visibility pass below, at the
        // end.
        Map<CdSectionWrapperId, Boolean> sections = new LinkedHashMap<CdSectionWrapperId, Boolean>();
        if (!checked.keySet().contains(CdSectionWrapperId.ORDERS)) {
            for (CdSectionWrapperId id : checked.keySet()) {
                sections.put(id, checked.get(id));

                if (id.equals(CdSectionWrapperId.POSITION)) {
                    sections.put(CdSectionWrapperId.ORDERS, CdSectionWrapperId.ORDERS.isOnByDefault());
                }
            }
        } else {
            sections.putAll(checked);
        }

        // include new sections if any
        for (CdSectionWrapperId id : CdSectionWrapperId.getVisibleSections().keySet()) {
            if (!sections.keySet().contains(id)) {
                sections.put(id, id.isOnByDefault());
                AppLog.logWithFlag(String.format("CdSectionIdsStorage.includeNewSectionsIfNeeded: added new \"%s\" checked %s by default.", id, id.isOnByDefault() ? "ON" : "OFF"), true);
            }
        }
        return sections;
    }

    /**
     * Writes the checked entries as id FIELD_SEPARATOR flag, then the shown ids, then the recent
     * ids. The groups are separated by SECTION_SEPARATOR, so the output holds two of them even
     * when every collection is empty, and load still finds the group positions.
     */
    @Override
    public String encode() {
        StringBuilder encoded = new StringBuilder();

        for (CdSectionWrapperId id : checked.keySet()) {
            if (encoded.length() > 0) {
                encoded.append(ITEM_SEPARATOR);
            }
            Boolean flag = checked.get(id);
            encoded.append(id.getId());
            encoded.append(FIELD_SEPARATOR);
            encoded.append(FixTag.toFlag(flag));
        }

        encoded.append(SECTION_SEPARATOR); // __GS__
        // beginIndex marks where the current group starts, so ITEM_SEPARATOR goes only between
        // items of the same group and never directly after a group separator.
        int beginIndex = encoded.length();

        for (String id : sectionIds) {
            if (encoded.length() > beginIndex) {
                encoded.append(ITEM_SEPARATOR);
            }
            encoded.append(id);
        }

        encoded.append(SECTION_SEPARATOR); // __GS__
        beginIndex = encoded.length();

        // preserve only last 50 values
        int skipOldIndex = Math.max(0, recentSectionIds.size() - 50);

        // Insertion order is kept, so skipping the first size minus 50 entries writes only the
        // last 50 added. For example, with 53 recent ids the first 3 are skipped and ids 4 to 53
        // are written.
        for (String id : recentSectionIds) {
            if (skipOldIndex > 0) {
                skipOldIndex--;
                continue;
            }

            if (encoded.length() > beginIndex) {
                encoded.append(ITEM_SEPARATOR);
            }
            encoded.append(id);
        }

        return encoded.toString();
    }
}
