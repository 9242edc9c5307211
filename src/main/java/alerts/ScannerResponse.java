/*
 * Splits a decoded response into section records and profile records. A tag predicate marks where
 * each record starts; when the profiles flag appears it creates the profile list and changes the
 * rule. Before the flag, records split at SECTION tags; after it, they split at the flag or a NAME
 * tag. Each group is then parsed by its first tag into a ScannerCategory or a ScannerProfile.
 */
package alerts;

import messages.FixToken;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerResponse {

    public List<ScannerCategory> getCategories() { return categories; }

    public List<ScannerProfile> getProfiles() { return profiles; }

    private List<ScannerProfile> profiles;
    private List<ScannerCategory> categories;

    public ScannerResponse(MessageProxy proxy) {
        List<List<FixToken>> groups = MessageParser.parseWith(new MessageParser.TagPredicate() {
            @Override
            public boolean matches(int tag) {
                // Creating the list here is the mode switch; a message with no flag leaves
                // profiles null, so getProfiles returns null.
                if (tag == MessageFields.PROFILES_FLAG.getTag()) {
                    profiles = new CopyOnWriteArrayList<ScannerProfile>();
                }
                // a record starts at a section, or, once profiles are announced, at the flag or a profile name
                boolean isNewRec = (profiles == null) ? tag == MessageFields.SECTION.getTag() :
                        tag == MessageFields.PROFILES_FLAG.getTag() || tag == MessageFields.NAME.getTag();
                return isNewRec;
            }
        }, proxy.getDecoded(), false);
        // Categories always end up as a list, empty if no group starts with SECTION.
        categories = new CopyOnWriteArrayList<ScannerCategory>();
        for (List<FixToken> tokens : groups) {
            // A group that starts with the flag or any other tag is ignored; NAME-led groups occur
            // only after the flag, so profiles exists by then.
            int tag = tokens.get(0).getTag();
            if (tag == MessageFields.SECTION.getTag()) {
                categories.add(parseCategory(tokens));
            } else if (tag == MessageFields.NAME.getTag()) {
                profiles.add(parseProfile(tokens));
            }
        }
    }

    private ScannerProfile parseProfile(List<FixToken> tokens) {
        List<FilterOption> options = new CopyOnWriteArrayList<FilterOption>();
        // Fields missing from a record stay as empty strings; because a SECTION tag no longer
        // starts a record after the flag, here it gives the instrument.
        String name = "", instrument = "", type = "", exclusion = "";
        for (FixToken token : tokens) {
            String value = token.getValue();
            int tag = token.getTag();
            if (tag == MessageFields.SECTION.getTag()) {
                instrument = value;
            } else if (tag == MessageFields.TYPE.getTag()) {
                type = value;
            } else if (tag == MessageFields.EXCLUSION.getTag()) {
                exclusion = value;
            } else if (tag == MessageFields.NAME.getTag()) {
                name = value;
            } else if (tag == MessageFields.FILTER.getTag()) {
                // Every FILTER token in the record is handed the same options list.
                ParamUtils.parseParams(options, value);
            }
        }
        return new ScannerProfile(name, instrument, type, exclusion, options);
    }

    /**
     * The first token is the section, whose value becomes the category code; the second token sets
     * the display name only when it is a NAME tag, and is skipped otherwise.
     */
    private static ScannerCategory parseCategory(List<FixToken> tokens) {
        FixToken section = tokens.get(0);
        ScannerCategory category = new ScannerCategory(section.getValue());
        FixToken nameToken = tokens.get(1);
        if (nameToken.getTag() == MessageFields.NAME.getTag()) category.setValue(nameToken.getValue());
        List<FilterOption> typeOptions =
                new CopyOnWriteArrayList<FilterOption>();
        List<ListFilterOption> listOptions = new CopyOnWriteArrayList<ListFilterOption>();
        List<DataTypeOption> dataTypeOptions = new CopyOnWriteArrayList<DataTypeOption>();
        // TYPE, FILTER and EXCLUSION tokens each open a new option of the matching kind, and the
        // NAME, DATA_TYPE and LIST_VALUE tokens after them apply to the most recently opened
        // option.
        FilterOption currentOption = null;
        for (int i = 2; i < tokens.size(); i++) {
            FixToken token = tokens.get(i);
            if (token.getTag() == MessageFields.TYPE.getTag()) {
                currentOption = new FilterOption(token.getValue());
                typeOptions.add(currentOption);
            } else if (token.getTag() == MessageFields.FILTER.getTag()) {
                currentOption = new ListFilterOption(token.getValue());
                listOptions.add((ListFilterOption) currentOption);
            } else if (token.getTag() == MessageFields.EXCLUSION.getTag()) {
                currentOption = new DataTypeOption(token.getValue());
                dataTypeOptions.add((DataTypeOption) currentOption);
            } else if (currentOption != null) {
                if (token.getTag() == MessageFields.NAME.getTag()) {
                    currentOption.setValue(token.getValue());
                } else if (token.getTag() == MessageFields.DATA_TYPE.getTag() && currentOption instanceof DataTypeOption) {
                    ((DataTypeOption) currentOption).setDataType(DataType.fromCode(token.getValue()));
                } else if (token.getTag() == MessageFields.LIST_VALUE.getTag() && currentOption instanceof ListFilterOption) {
                    ((ListFilterOption) currentOption).parseOptions(token.getValue());
                }
            }

        }
        // For example, SECTION=S1, NAME=N, FILTER=f, NAME=F, LIST_VALUE="A|B" yields category S1
        // named N, with one list filter f valued F holding choices A and B.
        category.setFilters(typeOptions, listOptions, dataTypeOptions);
        return category;
    }
}
