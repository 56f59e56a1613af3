// Stand-in for a Minecraft server's start: a console program, not a game server. Run it in the
// server's folder; it loads each plug-in jar in plugins/ and reads console commands from standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Server;

public final class ServerMain {

    private ServerMain() {}

    public static void main(String[] args) throws IOException {
        Server server = new Server(Path.of(""), System.out);
        Files.createDirectories(server.getPluginsFolder());
        List<ClassLoader> jars = new ArrayList<>();
        try (Stream<Path> files = Files.list(server.getPluginsFolder())) {
            for (Path jar : files.filter(f -> f.toString().endsWith(".jar")).sorted().toList()) {
                // Each plug-in gets a class loader of its own over the server's classes.
                jars.add(new URLClassLoader(new URL[] {jar.toUri().toURL()}, ServerMain.class.getClassLoader()));
            }
        }
        server.start(jars);

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            if (!line.isBlank()) {
                server.dispatch(line);
            }
        }
        server.stop();
        System.exit(0);
    }
}
