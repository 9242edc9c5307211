/*
 * Web app processor that runs without the handshake step, since needsHandshake always returns
 * false.
 */
package atws.activity.webdrv.restapiwebapp;

import atws.activity.webdrv.WebDrivenView;
import atws.activity.webdrv.WebDrivenWebAppProcessor;

public class NoSsoWebAppSubscription extends WebDrivenWebAppProcessor{
    public NoSsoWebAppSubscription(WebDrivenView url) {
        super(url);
    }
    @Override
    protected boolean needsHandshake() {
        return false;
    }
}
