package combo;

public class OptionChainRequest {
}
