package atws.shared.activity.booktrader;

public interface BookTraderSubscriptionHost {
}
