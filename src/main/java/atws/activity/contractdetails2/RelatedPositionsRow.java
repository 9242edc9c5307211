/*
 * Represents one related-position row backed by a ContractRecord obtained for its symbol. The
 * model supplies the requested fields through applySortIds. addListener and removeListener attach
 * the row to its record and detach it. Each record event is forwarded to the model as a row
 * refresh. getDisplayName prefers the part of getPhone() before '@' and falls back to the record
 * label.
 */
package atws.activity.contractdetails2;

import java.util.List;

import app.control.BaseItem;
import app.control.Control;
import app.control.ContractRecord;
import app.control.RequestSource;
import app.core.AppLog;
import app.prompt.ContractSpec;
import app.table.QuoteHolder;
import app.table.RowBase;
import fields.FieldSet;

class RelatedPositionsRow extends RowBase implements QuoteHolder, RequestSource {

    private static final String SEPARATOR = Character.toString( '@' );

    @Override public BaseItem getPrimaryQuote() {
        return getRecordCopy();
    }

    @Override public BaseItem getQuote() {
        return getRecord();
    }

    /**
     * Returned by getRequest; empty until the model calls applySortIds.
     */
    private final FieldSet settings = new FieldSet();

    private final ContractRecord record;
    private final RelatedPositionsModel model;

    RelatedPositionsRow( RelatedPositionsModel model, String symbol ) {
        super();
        this.model = model;
        // Each row obtains its own record from a contract spec built from its symbol.
        this.record = Control.getInstance().obtainRecord( new ContractSpec( symbol ), "0" );
    }

    public ContractRecord getRecord() {
        return record;
    }

    public ContractRecord getRecordCopy() {
        return record;
    }

    void applySortIds( List<Integer> ids ) {
        // Replaces any earlier field ids rather than adding to them.
        settings.clear();
        settings.addAll( ids );
    }

    void removeListener() {
        record.removeList( this, true );
    }

    void addListener() {
        record.addList( this, true );
    }

    @Override public void onEvent( ContractRecord dataRecord ) {
        model.notifyRowChanged( this );
    }

    @Override public FieldSet getRequest() {
        return settings;
    }

    public String getDisplayName() {
        String phone = stripSuffix( record.getPhone() );
        // A phone value without text, or reduced to none, falls back to the record label.
        return !AppLog.hasText( phone )
                ? record.getLabel()
                : (phone);
    }

    @Override public String toString() {
        return "RelatedPositionsTableRow[" + "record=" + record + ']';
    }

    private String stripSuffix( String phone ) {
        // Example: "ABC @ XYZ" becomes "ABC"; a value without '@' is returned unchanged.
        return AppLog.hasText( phone ) && phone.contains( SEPARATOR )
                ? phone.split( SEPARATOR )[0].trim()
                : phone;
    }
}
