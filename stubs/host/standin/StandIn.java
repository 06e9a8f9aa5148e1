// Host side of the stand-ins: starts and stops the stand-in server as its own java process (a
// server inside Robolectric's sandbox resets its connections), for the start command and the tests.
package standin;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class StandIn {
    private static Process server;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (server != null) server.destroy();
        }));
    }

    private StandIn() { }

    /** (Re)starts the server with the given settings and waits until it answers on port 443. */
    public static synchronized void start(String... settings) throws Exception {
        stop();
        String[] command = new String[settings.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = new File("target/test-classes").getAbsolutePath();
        command[3] = StandInServer.class.getName();
        System.arraycopy(settings, 0, command, 4, settings.length);
        server = new ProcessBuilder(command).redirectOutput(new File("target/standin-server.log"))
                .redirectErrorStream(true).start();
        for (int i = 0; i < 200 && server.isAlive(); i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
                return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("stand-in server did not start, see target/standin-server.log");
    }

    public static synchronized void stop() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }
}
