package app.control;

/**
 * A request source that wants to refresh once the legs of a combo are removed from it.
 */
public interface RefreshListener {
    void refresh();
}
