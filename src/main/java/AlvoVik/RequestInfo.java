package AlvoVik;

import java.io.Serializable;

/**
 * A direct debit request: its id, state, amount and dates, and the requests related to it.
 */
public class RequestInfo implements Serializable {

    /**
     * The state of a request with the server's message about it.
     */
    public static class RequestState implements Serializable {

        public enum RequestStatus {
            PENDING,
            AFFIRMED,
            CANCELED,
            REJECTED,
            CONFIRMED,
            PROCESSING,
            PROCESSED
        }

        private final RequestStatus status;
        private final String message;

        public RequestState(RequestStatus status, String message) {
            this.status = status;
            this.message = message;
        }

        public RequestStatus getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }

    public long requestId;
    public RequestState state;
    /** null when the server names none */
    public Float amount;
    public String currency;
    /** epoch milliseconds, negative when unknown */
    public long requestDate = -1;
    /** until when the request can be changed, in epoch milliseconds */
    public long dueDate = -1;
    public String bankName;
    public RequestInfo[] related;
}
