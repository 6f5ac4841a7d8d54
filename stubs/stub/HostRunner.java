// The start: the host stand-in's runner, not the host. Reads a scenario file (JSON), runs it through
// stub.Host and prints what the screen shows after each step and the rows asked for at the end.
package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class HostRunner {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: HostRunner scenario.json");
            System.exit(2);
        }
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Host host = Host.start(json).run();
        System.out.println(host.text());
    }
}
