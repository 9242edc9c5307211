/*
 * Pairs a fixed integer tag with a name for subclasses such as PresetField.
 */
package app.order;

public class SrpUtils {

    private final int tag;
    private final String name;

    public int getTag() {
        return tag;
    }

    public SrpUtils(int tag, String name) {
        this.tag = tag;
        this.name = name;
    }

}
