package standin;

import java.io.File;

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

    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("example.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new StandInAdServer(new File("stubs/server/data"));
        System.setProperty(ConfigStore.SERVER_SETTING, server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
