package AlvoVik;

/**
 * A debit card: its number and its flag, which the screens show as disabled (locked) when true.
 */
public class AccountInfo {
    public String number;
    public boolean enabled;

    public AccountInfo(String number, boolean enabled) {
        this.number = number;
        this.enabled = enabled;
    }
}
