package data.contracts;

/**
 * Key of a contract as a contract id with its route (exchange), parsed from a "conid@route" string.
 */
public class ContractKey {
    private final int m_conid;
    private final String m_route;

    public ContractKey(int conid, String route) {
        m_conid = conid;
        m_route = route;
    }
}
