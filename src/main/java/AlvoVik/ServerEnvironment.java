package AlvoVik;

/**
 * The key's servers, with the URL of their authenticator manager.
 */
public enum ServerEnvironment {
  PROD("https://www.vendor-one.example/sso/AuthenticatorMgr");

  private final String url;

  ServerEnvironment(String url) {
    this.url = url;
  }

  String getUrl() {
    return url;
  }
}
