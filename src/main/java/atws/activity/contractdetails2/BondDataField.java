package atws.activity.contractdetails2;

import app.control.ContractRecord;

import atws.app.R;

import fields.FieldIds;
import fields.FieldSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A value of a bond's data, which the record holds as JSON: its label, its icon (for the features,
 * which are "true" or "false") and its path in the JSON. The lists give the items of the bond
 * sections of the contract details and of the bond order.
 */
public class BondDataField {

    public static final BondDataField NAME = new BondDataField(R.string.NAME, 0, FieldIds.BOND_GENERAL, "general", "name");
    public static final BondDataField ISSUER = new BondDataField(R.string.ISSUER, 0, FieldIds.BOND_GENERAL, "general", "issuer");
    public static final BondDataField ISSUED_ON = new BondDataField(R.string.ISSUED_ON, 0, FieldIds.BOND_GENERAL, "general", "issue_date");
    public static final BondDataField AMOUNT = new BondDataField(R.string.AMOUNT, 0, FieldIds.BOND_GENERAL, "general", "amount");
    public static final BondDataField EXCHANGE = new BondDataField(R.string.EXCHANGE, 0, FieldIds.BOND_GENERAL, "general", "exchange");
    public static final BondDataField TYPE = new BondDataField(R.string.TYPE, 0, FieldIds.BOND_DESCRIPTION, "description", "type");
    public static final BondDataField DESCRIPTION = new BondDataField(R.string.BOND_DESCRIPTION, 0, FieldIds.BOND_DESCRIPTION, "description", "text");
    public static final BondDataField CALLABLE = new BondDataField(R.string.CALLABLE, 0, FieldIds.BOND_FEATURES, "features", "callable");
    public static final BondDataField PUTTABLE = new BondDataField(R.string.PUTTABLE, 0, FieldIds.BOND_FEATURES, "features", "puttable");
    public static final BondDataField CONVERTIBLE = new BondDataField(R.string.CONVERTIBLE, 0, FieldIds.BOND_FEATURES, "features", "convertible");

    public static final List<BondDataField> generalItemsA = list(NAME, ISSUER);
    public static final List<BondDataField> generalItemsB = list(NAME, ISSUER, ISSUED_ON, AMOUNT, EXCHANGE);
    public static final List<BondDataField> descriptionItemsA = list(TYPE);
    public static final List<BondDataField> descriptionItemsB = list(TYPE, DESCRIPTION);
    public static final List<BondDataField> featureItems = list(CALLABLE, PUTTABLE, CONVERTIBLE);
    public static final List<BondDataField> ORDER_FIELDS = list(NAME, ISSUER, AMOUNT);

    private final int m_labelRes;
    private final int m_iconRes;
    private final Integer m_fieldId;
    private final String[] m_path;

    private BondDataField(int labelRes, int iconRes, Integer fieldId, String... path) {
        m_labelRes = labelRes;
        m_iconRes = iconRes;
        m_fieldId = fieldId;
        m_path = path;
    }

    private static List<BondDataField> list(BondDataField... fields) {
        return Collections.unmodifiableList(Arrays.asList(fields));
    }

    public int getLabelRes() {
        return m_labelRes;
    }

    /**
     * @return the icon's drawable, or 0 for none
     */
    public int getIconRes() {
        return m_iconRes;
    }

    /**
     * @return the value in the record's bond data, or null when it has none
     */
    public String getValue(ContractRecord record) {
        return record.formatValues(m_path);
    }

    /**
     * The fields to request for the items: the bond data and the sections they come from.
     */
    public static FieldSet fromItems(List<BondDataField> items) {
        FieldSet fields = new FieldSet(FieldIds.BOND_DATA);
        for (BondDataField item : items) {
            fields.add(item.m_fieldId);
        }
        return fields;
    }

    public static FieldSet getFieldSet(List<BondDataField> items) {
        return fromItems(items);
    }
}
