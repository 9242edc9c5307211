package atws.shared.accountchooser;

/**
 * Defines the behaviour of the expandable list
 */
public enum ChooserMode {
    /**
     * Primary chooser, does not expand groups
     */
    PRIMARY_CHOOSER() {
        // Only this mode disables group expansion; the other two keep the default true.
        @Override
        public boolean allowsGroupExpansion() {
            return false;
        }

    },
    /**
     * Primary chooser in the order placement context (can expand groups)
     */
    PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT() {
        @Override
        public boolean isPrimaryForOrder() {
            return true;
        }
    },
    /**
     * Secondary allocation chooser which also shows sub-accounts
     */
    SECONDARY_CHOOSER_WITH_SUB_ACCOUNTS() {
        // Sub-account mode also selects which saved expanded-group setting the dialog uses.
        @Override
        public boolean isPrimaryForOrder() {
            return true;
        }

        @Override
        public boolean hasSubAccounts() {
            return true;
        }
    };

    /**
     * Indicates if the current chooser can handle expansion of Allocations groups (profiles) in rows
     */
    public boolean allowsGroupExpansion() {
        return true;
    }

    public boolean isPrimaryForOrder() {
        return false;
    }

    public boolean hasSubAccounts() {
        return false;
    }
}
