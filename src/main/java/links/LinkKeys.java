package links;

/**
 * Keys of the links that the partitions info dialog asks the links cache for.
 */
public final class LinkKeys {
    public static final String INVESTORS_MARKETPLACE = "investors_marketplace";
    public static final String ACCOUNT_PARTITIONS = "account_partitions";

    /** The marketplace link first, then the partitions link: the dialog reads them in this order. */
    public static final String[] keys = {INVESTORS_MARKETPLACE, ACCOUNT_PARTITIONS};

    private LinkKeys() {
    }
}
