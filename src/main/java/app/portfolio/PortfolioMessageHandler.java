/*
 * Turns incoming messages of type "uportfolio" into PortfolioRowMessage objects and hands them to
 * a single MessageListener: handleMessage goes to onMessage, and dispatchText goes to
 * onKeyedMessage with the type string. showMessage ignores its phrase. The nested default class
 * only adds the StatusListener type.
 */
package app.portfolio;

import handlers.Checkable;
import handlers.MessageHandler;
import handlers.StatusListener;
import handlers.Typed;
import messages.MessageProxy;

public class PortfolioMessageHandler extends MessageHandler implements Checkable, Typed
{
  private final MessageListener listener;

  public PortfolioMessageHandler(MessageListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected void handleMessage(MessageProxy msg)
  {
    listener.onMessage(new PortfolioRowMessage(msg));
  }

  @Override
  protected void dispatchText(String type, MessageProxy msg)
  {
    listener.onKeyedMessage(type, new PortfolioRowMessage(msg));
  }

  @Override
  protected void showMessage(String phrase)
  {
  }

  @Override
  public String getType()
  {
    return "uportfolio";
  }

  public static class DefaultPortfolioMessageHandler extends PortfolioMessageHandler implements StatusListener
  {
    public DefaultPortfolioMessageHandler(MessageListener listener)
    {
      super(listener);
    }
  }
}
