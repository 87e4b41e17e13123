// Part of the stand-in ad SDKs, written for this project (not any vendor's code).
package standin;

/**
 * Addresses of files that the stand-in ad server serves, so that the stand-in SDKs' ads name
 * pictures that a load can fetch. The server's address is the setting that points the library at
 * it, the system property welrenex.server.
 */
public final class ServedFiles {

    /** A served icon. */
    public static final String ICON = "creative/companion.png";

    /** A served main image. */
    public static final String IMAGE = "creative/image.png";

    private ServedFiles() {
    }

    /** The address of the served file at path, such as {@link #ICON}. */
    public static String url(String path) {
        String server = System.getProperty("welrenex.server", "");
        return (server.endsWith("/") ? server : server + "/") + path;
    }
}
