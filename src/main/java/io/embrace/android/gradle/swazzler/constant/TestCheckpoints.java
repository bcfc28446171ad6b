package io.embrace.android.gradle.swazzler.constant;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.*;

/** Appends a line a step to the file named by embrace.checkpoints, if any. */
public final class TestCheckpoints {

    private static Path file;

    private TestCheckpoints() {
    }

    public static void init(String path) {
        file = path == null ? null : Paths.get(path);
    }

    public static void started() {
        write("started");
    }

    public static void finished() {
        write("finished");
    }

    public static void exception(Exception exception) {
        write("exception: " + exception.getMessage());
    }

    private static void write(String line) {
        try {
            if (file != null) {
                Files.writeString(file, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
