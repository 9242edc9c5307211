package orders;

public class OrderRulesCache {
}
