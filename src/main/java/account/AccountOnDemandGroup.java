/*
 * Outgoing ag message that asks for account groups on demand and can carry an allocation type. The
 * static helpers classify message keys as on-demand group, model or account keys.
 */
package account;

import app.core.AppLog;
import com.connection.connect.Sendable;
import messages.Message2;
import messages.fields.MessageFields;

import java.util.Arrays;

public class AccountOnDemandGroup extends Message2 implements Sendable {
    private final AllocationDetailsHolder.AllocationType accountType;


    /**
     * Matches the key this class passes to its superclass.
     */
    public static boolean isGroupKey(String key) {return AppLog.areEqual(key, "ag");}
    public static boolean isOnDemandKey(String key) {return isGroupKey(key) || AccountOnDemandRequest.isModelOrAccountKey(key);}

    public AccountOnDemandGroup() {
        this(AllocationDetailsHolder.AllocationType.UNKNOWN);
    }

    /**
     * Logs an alert for any type other than unknown, groups and profiles.
     * @param accountType
     */
    public AccountOnDemandGroup(AllocationDetailsHolder.AllocationType accountType) {
        super("ag");
        this.accountType = accountType;
        // Any other type is only logged, not rejected, and still gets its type field added below.
        if (this.accountType != AllocationDetailsHolder.AllocationType.UNKNOWN &&
                this.accountType != AllocationDetailsHolder.AllocationType.GROUP && this.accountType != AllocationDetailsHolder.AllocationType.PROFILE) {
            AppLog.logAlert(String.format("AccountOnDemandGroupAndProfile: %s are expected only", Arrays.asList(AllocationDetailsHolder.AllocationType.GROUP, AllocationDetailsHolder.AllocationType.PROFILE)));
        }

        // UNKNOWN, the default, sends the request without a type field.
        if (this.accountType != AllocationDetailsHolder.AllocationType.UNKNOWN) {
            addField(MessageFields.ALLOCATION_TYPE.parseValue(this.accountType.getKey()));
        }
    }

}
