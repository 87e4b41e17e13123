package standin;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import welrenex.ConfigStore;

/**
 * A test class that runs against the stand-in ad server: the server is started on loopback before
 * the class's tests, the library's server setting points at it, and it stops after them. With
 * -Dexample.log the library's log goes to standard output.
 */
public abstract class WithStandInServer {

    protected static StandInAdServer server;

    static {
        // Android has no content handlers for images, so an image's URLConnection.getContent() is its
        // stream, as ImageDownloadTask expects. The host JVM's own handlers would give an AWT image
        // source instead; here images give their stream, as on a device. Set once, as the class loads.
        URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws IOException {
                return connection.getInputStream();
            }
        });
    }

    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("example.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        // The path is relative to the working directory the tests run in.
        server = new StandInAdServer(new File("stubs/server/data"));
        // What start returns becomes the system property the library reads for its server. It must
        // be set before any test builds library objects.
        System.setProperty(ConfigStore.SERVER_SETTING, server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
