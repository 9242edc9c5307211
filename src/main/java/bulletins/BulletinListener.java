package bulletins;

/**
 * Callback that receives each bulletin.
 */
public interface BulletinListener {

    void onBulletin(Bulletin bulletin);

}
