package atws.shared.bulletin;

/**
 * Marks the login's screen (AuthActivity), over which no bulletin popup, FYI or paper-trading disclaimer is shown.
 */
public interface ActivityMarker {

}
