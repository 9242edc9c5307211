package AlvoVik;

/**
 * The files of the key library, kept by the platform.
 */
final class ProxyHelper {
    private final Logger2 platform;

    ProxyHelper(Logger2 platform) {
        this.platform = platform;
    }

    boolean write(String fileName, String text, String knownPin) {
        return platform.writeToFile(fileName, text, knownPin);
    }

    /**
     * @return the file's text, or null when there is no such file
     */
    String read(String fileName) {
        return platform.readFromFile(fileName);
    }

    boolean deleteFile(String fileName) {
        return platform.deleteFile(fileName);
    }
}
