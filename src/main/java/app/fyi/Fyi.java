package app.fyi;

/**
 * The notification protocol's shared state: its logger. The host program installs it once at start.
 */
public class Fyi {

  private static Fyi instance;

  private final FyiLogger logger;

  public Fyi(FyiLogger logger) {
    this.logger = logger;
  }

  public static synchronized void install(Fyi fyi) {
    instance = fyi;
  }

  public static synchronized Fyi getInstance() {
    return instance;
  }

  public FyiLogger getLogger() {
    return logger;
  }
}
