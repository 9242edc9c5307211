/*
 * A record listener that also supplies its field set and option set.
 */
package atws.shared.recordupdate;

import fields.FieldSet;
import app.fix.OptionSet;

public interface RecordSource extends RecordListener {

    FieldSet getRecordSet();

    OptionSet getRecordInfo();

}
