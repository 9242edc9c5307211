package combo;

public class LegDetailsResult {
}
