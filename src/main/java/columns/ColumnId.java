package columns;

import fields.FieldIds;

/**
 * Ids of the live order columns that a screen asks for, by the field each column shows.
 */
public class ColumnId {
    public static final Integer status = FieldIds.STATUS;
    public static final Integer qty = FieldIds.QUANTITY;
    public static final Integer side = FieldIds.SIDE;
    public static final Integer position = FieldIds.POSITION;
    public static final Integer type = FieldIds.ORDER_TYPE;
    public static final Integer close_asof_price = FieldIds.CLOSE_PRICE;
}
