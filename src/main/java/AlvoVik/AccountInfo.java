package AlvoVik;

/**
 * A debit card: its number and whether it is enabled.
 */
public class AccountInfo {
    public String number;
    public boolean enabled;

    public AccountInfo(String number, boolean enabled) {
        this.number = number;
        this.enabled = enabled;
    }
}
