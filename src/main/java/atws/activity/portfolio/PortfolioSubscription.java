/*
 * Binds a PortfolioModel to PortfolioActivity under a subscription key, and labels its log output
 * "Portfolio".
 */
package atws.activity.portfolio;

import atws.shared.activity.base.BaseSubscription;

public class PortfolioSubscription extends PortfolioController<PortfolioActivity, PortfolioModel> {

    PortfolioSubscription(PortfolioModel model, BaseSubscription.SubscriptionKey key) {
        super(model, key);
    }

    @Override
    protected String getLogName() {
        return "Portfolio";
    }
}
