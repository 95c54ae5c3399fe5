// Stand-in for the Insight host framework, which is not published: appends log lines to files.
package com.evvatro.framework.insight.component;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class LogComponent {

    private static final LogComponent LOG_COMPONENT = new LogComponent();

    public static LogComponent get() {
        return LOG_COMPONENT;
    }

    /** Appends the line to the file, making its folders first. */
    public synchronized void log(String file, String line) {
        Path path = Paths.get(file);
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.write(path, (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write log file " + file, e);
        }
    }
}
