/*
 * Pan direction of a chart request; its int value goes into the pan direction field, and NONE
 * means no pan.
 */
package study;

public enum PanDirection {
  NONE(0), FORWARD(1), BACKWARD(-1);

  private final int value;
  public int getValue() {
    return value;
  }

  public boolean isActive() {
    return this != NONE;
  }

  private PanDirection(int value) {
    this.value = value;
  }
  
  public boolean isBackward() {
    return this == BACKWARD;
  }
}
