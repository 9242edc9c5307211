package prompt;

import app.core.AppLog;
import app.core.ObjectList;
import app.prompt.TypeGroup;
import app.prompt.TypeGroup.ValuesWithDefault;

import messages.FieldMap;
import messages.fields.MessageFields;

/**
 * The contract specifications the server sends for a selected contract group: which exchanges and
 * expirations it offers and whether trading it needs a permission first.
 */
public class ContractSpecs {

    /**
     * Expiry value that stands for every expiration of the group.
     */
    public static final String ANY_EXPIRY = "*";

    public static class ContractSpec {
        private final String secTypeCode;
        private final ValuesWithDefault<String> exchanges;
        private final ObjectList expirations;
        private final boolean permitted;
        private final String tradingPermissionLink;

        public ContractSpec(String secTypeCode, ValuesWithDefault<String> exchanges, ObjectList expirations,
                            boolean permitted, String tradingPermissionLink) {
            this.secTypeCode = secTypeCode;
            this.exchanges = exchanges;
            this.expirations = expirations;
            this.permitted = permitted;
            this.tradingPermissionLink = tradingPermissionLink;
        }

        /**
         * Reads a spec reply: the exchanges list with its default, the expiry list and the
         * permission flag; a reply without the flag counts as permitted.
         */
        public static ContractSpec parse(String secTypeCode, FieldMap map) {
            String secType = MessageFields.SEC_TYPE.get(map);
            ValuesWithDefault<String> exchanges = TypeGroup.parseStringValues(MessageFields.EXCHANGES.get(map));
            ValuesWithDefault<String> expiries = TypeGroup.parseStringValues(MessageFields.EXPIRY_LIST.get(map));
            Boolean permitted = MessageFields.PERMISSION_FLAG.get(map);
            return new ContractSpec(AppLog.isNotEmpty(secType) ? secType : secTypeCode,
                    exchanges,
                    expiries != null ? new ObjectList(expiries.values()) : new ObjectList(),
                    permitted == null || permitted,
                    MessageFields.HEADER.get(map));
        }

        public String secTypeCode() {
            return secTypeCode;
        }

        public ValuesWithDefault<String> exchanges() {
            return exchanges;
        }

        /**
         * The expirations to choose from; the any-expiry marker is not one of them.
         */
        public ObjectList expirations() {
            ObjectList list = new ObjectList();
            for (Object expiry : expirations) {
                if (!ANY_EXPIRY.equals(expiry)) {
                    list.add(expiry);
                }
            }
            return list;
        }

        public boolean allowsAnyExpiry() {
            return expirations.contains(ANY_EXPIRY);
        }

        public boolean needsTradingPermission() {
            return !permitted;
        }

        public String tradingPermissionLink() {
            return tradingPermissionLink;
        }
    }
}
