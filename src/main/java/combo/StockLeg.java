package combo;

public class StockLeg {
}
