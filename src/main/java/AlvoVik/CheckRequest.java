/*
 * Holds one deposited check: the RequestInfo fields (id, state, amount, currency, request date)
 * together with the routing, account and check numbers read from it, all set by the one
 * constructor and left public.
 */
package AlvoVik;

/**
 * A deposited check, with the numbers read from it.
 */
public class CheckRequest extends RequestInfo {
    public String routingNumber;
    public String accountNumber;
    public String checkNumber;

    public CheckRequest(long requestId, RequestState state, float amount, String currency, long requestDate,
                        String routingNumber, String accountNumber, String checkNumber) {
        this.requestId = requestId;
        this.state = state;
        this.amount = amount;
        this.currency = currency;
        this.requestDate = requestDate;
        this.routingNumber = routingNumber;
        this.accountNumber = accountNumber;
        this.checkNumber = checkNumber;
    }
}
