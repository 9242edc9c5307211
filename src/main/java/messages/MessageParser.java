package messages;

import app.core.ExpiryData;
import app.core.LocalizedItem;
import app.core.ObjectList;
import messages.fields.FixTag;

import java.util.Enumeration;

/**
 * Splits FIX text into groups, each started by a chosen tag.
 */
public class MessageParser {

// Discards duplicate instances of the SAME grouping message

    public static ObjectList parseFiltered(int[] includeTags, String text) {

        // Final results
        ObjectList groups = new ObjectList();
        GroupedFieldMap current = null;

        TokenReader rdr = new TokenReader(text);
        while (rdr.hasNext()) {

            // get tagName-tagValue string pair
            FixToken parser = rdr.next();
            int tagName = parser.getTag();

            // check if we've hit another one of the tags we are looking for
            boolean foundMatch = containsInt(includeTags, tagName);
            if (foundMatch) {

                // close previous instance if necessary
                if (current != null) {
                    groups.addElement(current);
                }

                // prepare to parse a new one
                current = new GroupedFieldMap();
            }

            // item has at least size 1
            if (current != null) {

                // insert just the string value of the tag/value pair
                // repeating values are collected in a list under the same tagName
                Object oldValue = current.put(tagName, parser.getValue());
                if (oldValue != null) {
                    ExpiryData values;
                    if (oldValue instanceof ExpiryData) {
                        values = (ExpiryData) oldValue;
                    } else {
                        values = new ExpiryData();
                        values.addValue((String) oldValue);
                    }
                    values.addElement(parser.getValue());
                    current.put(tagName, values);
                }
            }
        }

        // close previous instance if necessary
        if (current != null && !groups.contains(current)) {
            groups.addElement(current);
        }

        return groups;
    }

    private static boolean containsInt(int[] ints, int value) {
        for (int i = 0; i < ints.length; i++) {
            if (ints[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static ObjectList parseTag(int tag, String input) {
        int[] tags = new int[]{tag};
        return MessageParser.parseFiltered(tags, input);
    }

    public static ObjectList parseGrouped(int[] includeTags, String input, boolean sequential) {
        TagPredicate filter = new IncludeTagFilter(includeTags);
        return parseWith(filter, input, sequential);
    }

    /**
     * @param sequential when true, MEANS THAT EVERY INSTANCE OF THE TAG CONTAINS A NEW GROUP
     */
    public static ObjectList parseWith(TagPredicate filter, String input, boolean sequential) {

        // accumulates consecutive instances of the group
        ObjectList item = (sequential ? new ObjectList() : null);

        // accumulates repeating groups
        ObjectList groups = new ObjectList();

        TokenReader rdr = new TokenReader(input);

        // main data parsing loop
        while (rdr.hasNext()) {
            // get pair of tag: tagName - value
            FixToken parser = rdr.next();
            if (sequential) {

                // add pair
                item.addElement(parser);

                // We're done with this group if the group ID is present
                // note that the group ID is not the first entry!
                if (filter.matches(parser.getTag())) {

                    // So end it.  Stash the current group item in the list
                    groups.addElement(item);

                    // we're done, so create a new group item
                    item = new ObjectList();
                }

            } else {

                // we're building up a list of ObjectLists
                // when the group ID is found, a new subgroup is started

                // check if we've hit another one of the tags we are looking for
                boolean foundMatch = filter.matches(parser.getTag());
                if (foundMatch) {

                    // Found match, So close the group
                    if (item != null) {
                        groups.addElement(item);
                    }

                    // we're done, so create a new group item
                    item = new ObjectList();
                }

                // item has at least size 1
                if (item != null) {

                    // insert everything
                    item.addElement(parser);
                }
            }
        }

        // Return whatever is left
        if (sequential) {
            // Trailing tokens after the last matching tag still form a group.
            if (!item.isEmpty()) {
                groups.addElement(item);
            }

        } else if (item != null && !groups.contains(item)) {
            groups.addElement(item);
        }

        return groups;
    }

    /**
     * Returns one column per tag, all padded with nulls to the same length.
     */
    public static GroupedFieldMap parseGroups(String input) {

        GroupedFieldMap items = new GroupedFieldMap();
        int max = 0;

        TokenReader rdr = new TokenReader(input);

        // main data parsing loop
        while (rdr.hasNext()) {
            // get pair of tag - value
            FixToken parser = rdr.next();

            Integer tag = new Integer(parser.getTag());
            ExpiryData list = (ExpiryData) items.get(tag);
            if (list == null) {
                list = new ExpiryData();
                items.put(tag, list);
            }
            // Pads a tag that appeared less often, so that its new value lines up with the latest
            // row. For example, if max is 3 and the list is empty, two nulls go in before the
            // value.
            while (list.size() + 1 < max) {
                list.add(null);
             }
            list.add(parser.getValue());
            max = Math.max(max, list.size());
        }

        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            ExpiryData list = (ExpiryData) e.nextElement();
            while (list.size() < max) {
                list.add(null);
            }
        }

        return items;
    }

// Split a message's fields into groups led by the given tag

    public static ObjectList parseMessages(int tag, Message2 m) {
        return splitOn(tag, m);
    }

    public static ObjectList splitOn(int tag, Message2 m) {

        ObjectList out = new ObjectList();
        Message2 current = null;
        // Fields before the first leader are dropped. The field objects are shared with m.
        for (FixTag field : m.getFieldList()) {
            // create the group object with the leader
            if (field.getTagNumber() == tag) {
                current = new Message2("?");
                current.addField(field);
                out.add(current);

                // add the field to the group
            } else if (current != null) {
                current.addField(field);
            }
        }

        return out;
    }

    /*
     * Output field data to a set of lists
     */

    public static GroupedFieldMap parseSelected(String input, Integer[] tags) {

        // convert the tags to a query set
        ObjectList worklist = new ObjectList();
        // Same alignment as parseGroups, limited to the given tags.
        int max = 0;
        for (int i = 0; i < tags.length; i++) {
            worklist.add(tags[i]);
        }

        GroupedFieldMap items = new GroupedFieldMap();

        TokenReader rdr = new TokenReader(input);

        // main data parsing loop
        while (rdr.hasNext()) {
            // get pair of tag - value
            FixToken parser = rdr.next();
            Integer tag = new Integer(parser.getTag());

            if (worklist.contains(tag)) {
                ExpiryData list = (ExpiryData) items.get(tag);
                if (list == null) {
                    list = new ExpiryData();
                    items.put(tag, list);
                }
                while (list.size() + 1 < max) {
                    list.add(null);
                }
                list.add(parser.getValue());
                max = Math.max(max, list.size());
            }
        }

        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            ExpiryData list = (ExpiryData) e.nextElement();
            while (list.size() < max) {
                list.add(null);
            }
        }

        return items;
    }

    /*
     * Reorders field data into the provided model
     */

    public static ObjectList fillFromTokens(String input, ObjectList pattern) {

        ObjectList transformed = new ObjectList();

        Integer[] keys = new Integer[pattern.size()];
        for (int i = 0; i < keys.length; i++) {
            // getCount() is used as the tag number of each column in the pattern.
            keys[i] = new Integer(((LocalizedItem) pattern.get(i)).getCount());
        }

        GroupedFieldMap items = parseSelected(input, keys);

        for (int q = 0; q < pattern.size(); q++) {
            LocalizedItem item = (LocalizedItem) pattern.get(q);
            Integer key = new Integer(item.getCount());
            ExpiryData list = (ExpiryData) items.get(key);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    Message2 target;
                    // Row i of every column goes into the i-th message, which is created when
                    // first needed.
                    if (transformed.size() < i + 1) {
                        target = new Message2("?");
                        transformed.add(target);
                    } else {
                        target = (Message2) transformed.get(i);
                    }

                    // add the field to the group
                    String value = list.get(i);
                    // A null value passes a null row to show().
                    FixTag row = (value != null ? item.lookup(value) : null);
                    item.show(target, row);
                }
            }
        }

        return transformed;
    }

    /*
     * Matches any of the given tags
     */

    private static class IncludeTagFilter extends TagPredicate {
        private final int[] tags;

        public IncludeTagFilter(int[] tags) {
            this.tags = tags;
        }

        @Override
        public boolean matches(int tag) {
            for (int i = 0; i < tags.length; i++) {
                if (tag == tags[i]) {
                    return true;
                }
            }
            return false;
        }
    }

    public static abstract class TagPredicate {
        public abstract boolean matches(int tag);
    }

}
