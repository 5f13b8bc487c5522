// Stand-in for the Paper server: not part of the API the plug-in sees.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Starts a server in the working folder with plugins/*.jar and runs the console lines of standard input. */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(System.getProperty("user.dir")), System.out, 50);
        server.print("[server] Stand-in Paper server; " + StandInServer.USAGE);
        server.loadPluginJars();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            server.run(line);
            if (line.trim().equals("stop")) break;
        }
        server.shutdown();
        System.exit(0);
    }
}
