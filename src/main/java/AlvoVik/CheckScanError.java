package AlvoVik;

/**
 * An error that the server found in a scanned check.
 */
public class CheckScanError {
    public final String code;
    public final String localizedDescription;

    CheckScanError(String code, String localizedDescription) {
        this.code = code;
        this.localizedDescription = localizedDescription;
    }
}
