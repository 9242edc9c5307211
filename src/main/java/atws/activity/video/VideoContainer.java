package atws.activity.video;

/**
 * Screen that hosts a VideoFragment and follows the video web app's size, PIP and back requests.
 */
public interface VideoContainer {

    void toggleWebAppSize(boolean webAppFullScreen, String title);

    void requestPip();

    void onWebAppBack();
}
