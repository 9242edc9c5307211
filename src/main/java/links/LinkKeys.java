package links;

/**
 * Keys of the links that the partitions info dialog asks the links cache for.
 */
public final class LinkKeys {
    /** The marketplace link first, then the partitions link: the dialog reads them in this order. */
    public static final String[] keys = {"investors_marketplace", "account_partitions"};

    private LinkKeys() {
    }
}
