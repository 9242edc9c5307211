package app.user;

/**
 * The contract id and the route that a user link names.
 */
public class UserInfo {
    private final int m_conid;
    private final String m_route;

    public UserInfo(int conid, String route) {
        m_conid = conid;
        m_route = route;
    }

    public int getConid() {
        return m_conid;
    }

    public String getRoute() {
        return m_route;
    }
}
