/*
 * Receives row messages from the handler, either plain or paired with their message type key.
 */
package app.portfolio;

public interface MessageListener
{
  void onMessage(PortfolioRowMessage portfolioRowMessage);

  void onKeyedMessage(String key, PortfolioRowMessage message);
}
