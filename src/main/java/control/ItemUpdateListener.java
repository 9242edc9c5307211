package control;

/**
 * Told of each scanner entry that an update changed, by the entry's description.
 */
public interface ItemUpdateListener {

    void onUpdate(String description);
}
