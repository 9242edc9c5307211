package pdf;

/**
 * What a PDF request is made for; its mode goes into the request.
 */
public interface Payload {

    String getMode();
}
