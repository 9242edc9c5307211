/*
 * Lists the eight kinds of partitioned portfolio row, each tagged with an integer code from 0 to
 * 7.
 */
package atws.shared.activity.partitions;

public enum RowType {
    POSITION(0), LEG(1), CASH(2), SUBSECTION(3), SECTION(4), PIE(5), WIZARD(6), CASH_HEADER_ROW(7);

    private int code;

    RowType(int code) {
        this.code = code;
    }
}
