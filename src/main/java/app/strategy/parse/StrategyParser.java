/*
 * Turns a nested JSON strategy message into model objects through four parser classes, one per
 * level: expiries, expiry, contract group and contract. Each parser hands its JSON and its key
 * list to writeFields, and when an array key is applied, the overridden applyArrayField builds a
 * child parser from the JSON object it receives and keeps it in a list created on first use.
 * toModel then walks down the tree and converts the children first. The three lower levels cache
 * their result, so repeated calls return the same object.
 */
package app.strategy.parse;

import app.fyi.message.Message2;
import app.fyi.message.MessageField;
import app.fyi.message.MessageKind;
import app.strategy.keys.StrategyKeys;
import app.strategy.model.ContractGroup;
import app.strategy.model.ContractInfo;
import app.strategy.model.ExpiryGroup;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class StrategyParser {

    /**
     * All four parsers pass this kind to their super constructor through BaseParser.
     */
    public static final MessageKind ACTION_A = new MessageKind()
    {
        @Override
        public String getName() {
            return "A";
        }

        @Override
        public int getVersion() {
            return 32;
        }
    };

    private static abstract class BaseParser extends Message2
    {
        BaseParser(final int version) {
            super(ACTION_A, version, false);
        }

        @Override
        public MessageKind getKind() {
            return getType();
        }
    }

    public static class ContractParser extends BaseParser
    {
        private static final MessageField<?>[] FIELD_KEYS = {
                StrategyKeys.CONID_KEY,
                StrategyKeys.RDESC_KEY,
                StrategyKeys.LDESC_KEY,
                StrategyKeys.REGULAR_KEY,
                StrategyKeys.STRATEGY_KEY
        };

        private ContractInfo built;

        public ContractParser(final int version, final JSONObject data) {
            super(version);
            writeFields(data, FIELD_KEYS);
        }

        public ContractInfo toModel() {
            // Built once and cached; regular falls back to its field default through
            // getValueOrDefault, while the string fields use getValue.
            if (built == null) {
                String ldesc = StrategyKeys.LDESC_KEY.getValue(this);
                String rdesc = StrategyKeys.RDESC_KEY.getValue(this);
                boolean regular = StrategyKeys.REGULAR_KEY.getValueOrDefault(this);
                String conid = StrategyKeys.CONID_KEY.getValue(this);
                String strategy = StrategyKeys.STRATEGY_KEY.getValue(this);
                return built = new ContractInfo(conid, rdesc, ldesc, regular, strategy);
            }
            return built;
        }
    }

    public static class ContractGroupParser extends BaseParser
    {
        private static final MessageField<?>[] FIELD_KEYS = {
                StrategyKeys.GROUP_EXPIRY_KEY,
                StrategyKeys.CONTRACTS_KEY,
                StrategyKeys.DESC_KEY
        };

        private List<ContractParser> contracts;

        private ContractGroup built;

        public ContractGroupParser(final int version, final JSONObject data) {
            super(version);
            writeFields(data, FIELD_KEYS);
        }

        @Override
        public void applyArrayField(MessageField.ArrayField field, JSONObject obj) {
            // This is an identity check against the shared key, and any other array field goes to
            // the base handling. Each contract element gets its own ContractParser, always built
            // with version 1 whatever the parent's version.
            if (field == StrategyKeys.CONTRACTS_KEY) {
                ContractParser contract = new ContractParser(1, obj);
                ensureContracts().add(contract);
            }
            else {
                super.applyArrayField(field, obj);
            }
        }

        public ContractGroup toModel() {
            if (built == null) {
                // Children are converted in arrival order; a group with no contracts yields an
                // empty list, because ensureContracts creates one.
                List<ContractInfo> contracts = new ArrayList<>();
                for (ContractParser contract : ensureContracts()) {
                    contracts.add(contract.toModel());
                }
                // The primitive long from getValueOrDefault is boxed into ContractGroup's Long
                // expiry, so a built group never holds a null expiry.
                long expiry = StrategyKeys.GROUP_EXPIRY_KEY.getValueOrDefault(this);
                String description = StrategyKeys.DESC_KEY.getValue(this);
                return built = new ContractGroup(contracts, description, expiry);
            }
            return built;
        }

        /**
         * Creates the list on first use, so toModel and applyArrayField never see null.
         */
        private List<ContractParser> ensureContracts() {
            if (contracts == null) {
                return contracts = new ArrayList<>();
            }
            return contracts;
        }
    }

    public static class ExpiryParser extends BaseParser
    {
        private static final MessageField<?>[] FIELD_KEYS = {
                StrategyKeys.EXPIRY_KEY,
                StrategyKeys.BACK_KEY
        };

        private List<ContractGroupParser> groups;

        private ExpiryGroup built;

        public ExpiryParser(final int version, final JSONObject data) {
            super(version);
            writeFields(data, FIELD_KEYS);
        }

        @Override
        public void applyArrayField(MessageField.ArrayField field, JSONObject obj) {
            // Each element of 'back' becomes one ContractGroupParser child, built with version 1.
            if (field == StrategyKeys.BACK_KEY) {
                ContractGroupParser group = new ContractGroupParser(1, obj);
                ensureGroups().add(group);
            }
            else {
                super.applyArrayField(field, obj);
            }
        }

        public ExpiryGroup toModel() {
            if (built == null) {
                List<ContractGroup> groups = new ArrayList<>();
                // An expiry without a 'back' array yields an empty group list.
                for (ContractGroupParser group : ensureGroups()) {
                    groups.add(group.toModel());
                }
                long expiry = StrategyKeys.EXPIRY_KEY.getValueOrDefault(this);
                return built = new ExpiryGroup(expiry, groups);
            }
            return built;
        }

        private List<ContractGroupParser> ensureGroups() {
            if (groups == null) {
                return groups = new ArrayList<>();
            }
            return groups;
        }
    }

    public static class ExpiriesParser extends BaseParser
    {
        private static final MessageField<?>[] FIELD_KEYS = {
                StrategyKeys.EXPIRIES_KEY
        };

        private List<ExpiryParser> expiries;

        public ExpiriesParser(final int version, final JSONObject data) {
            super(version);
            writeFields(data, FIELD_KEYS);
        }

        @Override
        public void applyArrayField(MessageField.ArrayField field, JSONObject obj) {
            if (field == StrategyKeys.EXPIRIES_KEY) {
                ExpiryParser expiry = new ExpiryParser(1, obj);
                ensureExpiries().add(expiry);
            }
            else {
                super.applyArrayField(field, obj);
            }

        }

        /**
         * Unlike the lower levels, this result is not cached: each call builds a new list. Each
         * ExpiryParser still returns its cached ExpiryGroup, so the elements are the same objects
         * across calls.
         */
        public List<ExpiryGroup> toModel() {
            List<ExpiryGroup> groups = new ArrayList<>();
            for (ExpiryParser expiry : ensureExpiries()) {
                groups.add(expiry.toModel());
            }
            return groups;
        }

        private List<ExpiryParser> ensureExpiries() {
            if (expiries == null) {
                return expiries = new ArrayList<>();
            }
            return expiries;
        }
    }
}
