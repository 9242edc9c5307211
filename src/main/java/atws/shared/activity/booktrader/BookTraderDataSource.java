package atws.shared.activity.booktrader;

public class BookTraderDataSource {
}
