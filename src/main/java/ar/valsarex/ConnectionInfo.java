/*
 * Holds connection details: a capability map, host and token fixed at construction, plus user and
 * client ids that can be set later. Every constructor chains down to the four-argument one.
 */
package ar.valsarex;

import app.fix.OrderNode;
import chart.CapabilityMap;

public class ConnectionInfo
{
  private String        userId;
  private String        clientId;
  private final CapabilityMap session;
  private final String  host;
  private final String  token;


  public CapabilityMap getSession()
  {
    return session;
  }

  public String getHost()
  {
    return host;
  }

  public String getToken()
  {
    return token;
  }

  public String getUserId()
  {
    return userId;
  }

  public String getClientId()
  {
    return clientId;
  }

  public void setUserId(String userId)
  {
    this.userId = userId;
  }

  public void setClientId(String clientId)
  {
    this.clientId = clientId;
  }

  public ConnectionInfo(OrderNode session)
  {
    // Takes the capability map from getTickFormatter, the host from getSecType and the token from
    // getLocalSymbol, then the user id from getMinSize and the client id from getEffectiveDate.
    this(session.getTickFormatter(), session.getSecType(), session.getLocalSymbol());
    setUserId(session.getMinSize());
    setClientId(session.getEffectiveDate());
  }

  public ConnectionInfo(CapabilityMap node, String host)
  {
    this(node, host, null);
  }

  public ConnectionInfo(CapabilityMap node, String host, String token)
  {
    // Passes 0 as the security value.
    this(node, host, 0, token);
  }

  public ConnectionInfo(CapabilityMap node, String host, int security, String token)
  {
    this.session = node;
    this.host = host;
    this.token = token;
  }
}
