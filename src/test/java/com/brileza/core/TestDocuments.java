package com.brileza.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** The PST and MSG files of the Tika test jar, read from the test class path. */
public final class TestDocuments {

    private TestDocuments() {
    }

    public static InputStream open(String name) {
        InputStream in = TestDocuments.class.getResourceAsStream("/test-documents/" + name);
        if (in == null) {
            throw new IllegalStateException("test document missing: " + name);
        }
        return in;
    }

    /** Copies a test document to {@code target} (a file that java-libpst can open). */
    public static Path copy(String name, Path target) throws IOException {
        Files.createDirectories(target.toAbsolutePath().getParent());
        try (InputStream in = open(name)) {
            Files.copy(in, target);
        }
        return target;
    }
}
