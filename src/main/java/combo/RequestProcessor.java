package combo;

public class RequestProcessor {
}
