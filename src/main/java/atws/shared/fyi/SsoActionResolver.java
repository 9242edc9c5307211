package atws.shared.fyi;

public class SsoActionResolver {
}
