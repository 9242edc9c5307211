package atws.activity.base;

/**
 * This is marker interface
 */
public interface ActivityMarker {

}
