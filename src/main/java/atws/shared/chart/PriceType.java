package atws.shared.chart;

import atws.shared.R;
import atws.shared.localization.AppResources;

/**
 * The prices of an order that chart trader lines stand for; the label is the short name of the
 * price selector, the description the text of the line.
 */
public enum PriceType {
    limit(R.string.LIMIT, R.string.LIMIT_PRICE),
    stop(R.string.STOP, R.string.STOP_PRICE),
    trigger(R.string.TRIGGER_PRICE, R.string.TRIGGER_PRICE),
    priceCap(R.string.PRICE_CAP, R.string.PRICE_CAP);

    private final int m_labelId;
    private final int m_descriptionId;

    PriceType(int labelId, int descriptionId) {
        m_labelId = labelId;
        m_descriptionId = descriptionId;
    }

    public String getLabel() {
        return AppResources.getString(m_labelId);
    }

    public String getDescription() {
        return AppResources.getString(m_descriptionId);
    }
}
