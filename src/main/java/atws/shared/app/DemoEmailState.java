package atws.shared.app;

import java.util.HashMap;
import java.util.Map;

/**
 * The states of the e-mail addresses given for demo logins, as the server reported them.
 */
public class DemoEmailState {

    public enum Status {
        UNKNOWN,
        PENDING,
        VERIFIED
    }

    private final Map<String, Status> m_statuses;

    public DemoEmailState(Map<String, Status> statuses) {
        m_statuses = new HashMap<>(statuses);
    }

    /**
     * UNKNOWN for an address the server did not report.
     */
    public Status getStatus(String email) {
        Status status = m_statuses.get(email);
        return status != null ? status : Status.UNKNOWN;
    }
}
