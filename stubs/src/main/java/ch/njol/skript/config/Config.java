// Stand-in for Skript's API: a script file's text as Skript parses it (here only its lines).
package ch.njol.skript.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class Config {

    private final String fileName;
    private final List<String> lines;

    public Config(InputStream source, String fileName, File file, boolean simple, boolean allowEmptySections,
            String defaultSeparator) throws IOException {
        this.fileName = fileName;
        // Keeps raw lines and ignores the other arguments; Skript parses the text into nodes.
        this.lines = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8)).lines().toList();
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getLines() {
        return lines;
    }
}
