package combo;

public class LegContract {
}
