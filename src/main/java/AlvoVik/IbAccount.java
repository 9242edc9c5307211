package AlvoVik;

/**
 * An account that checks can be deposited to.
 */
public class IbAccount {
    public final String ibAccountId;

    IbAccount(String ibAccountId) {
        this.ibAccountId = ibAccountId;
    }
}
