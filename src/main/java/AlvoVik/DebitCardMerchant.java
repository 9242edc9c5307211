package AlvoVik;

/**
 * A merchant that debit card transactions can be pre-authorized for, with the time in seconds that
 * a pre-authorization lasts.
 */
public class DebitCardMerchant {
    public final String name;
    public final boolean standard;
    public final int timeout;

    DebitCardMerchant(String name, boolean standard, int timeout) {
        this.name = name;
        this.standard = standard;
        this.timeout = timeout;
    }
}
