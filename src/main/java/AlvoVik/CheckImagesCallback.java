package AlvoVik;

/**
 * Response callback for the images of a deposited check.
 */
public interface CheckImagesCallback extends Callback {
  void onCheckImages(CheckRequest checkRequest, byte[] data, byte[] signature);
}
