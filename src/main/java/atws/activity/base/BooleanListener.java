/*
 * Callback that receives the new state when something is toggled on or off.
 */
package atws.activity.base;

public interface BooleanListener {

    public void onToggled(boolean status);
}
