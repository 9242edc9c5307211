package AlvoVik;

/**
 * A deposited check, with the numbers read from it.
 */
public class CheckRequest extends RequestInfo {
    public String routingNumber;
    public String accountNumber;
    public String checkNumber;
}
