package atws.shared.activity.booktrader;

public class PriceBackgroundDrawable {
}
