package remote.mobile.tools.model;

/**
 * The tools that a link can open by their catalog name.
 */
public final class ToolCatalog {
    /** A tool of the catalog; its name is the key in the link. */
    public enum Tool {
        MTA
    }

    private ToolCatalog() {
    }
}
