package io.embrace.android.gradle.swazzler.util;

import java.io.FileNotFoundException;
import java.io.InputStream;

public final class FileUtils {

    private FileUtils() {
    }

    /** A resource of the plugin's own jar. */
    public static InputStream readFileFromResources(String path) throws FileNotFoundException {
        InputStream stream = FileUtils.class.getResourceAsStream(path);
        if (stream == null) {
            throw new FileNotFoundException("No resource " + path);
        }
        return stream;
    }
}
