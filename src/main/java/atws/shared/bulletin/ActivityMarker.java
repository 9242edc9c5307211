package atws.shared.bulletin;

/**
 * Marks the login's screen (AuthActivity), over which no bulletin popup or FYI is shown.
 */
public interface ActivityMarker {

}
