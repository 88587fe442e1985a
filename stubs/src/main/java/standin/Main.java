// Stand-in server's console entry point: java -jar standin-server.jar [rootDir]; one action a line on standard input, EOF stops.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : ".");
        StandInServer server = StandInServer.start(root);
        server.loadPlugins();
        server.startLoop();
        server.getLogger().info("Done: stand-in server in " + server.rootDir() + "; type 'help' for the actions");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            Out.println("> " + line.strip());
            server.run(line);
            if (line.strip().equalsIgnoreCase("stop")) break;
        }
        server.shutdown();
        System.exit(0);
    }
}
