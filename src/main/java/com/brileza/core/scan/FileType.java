package com.brileza.core.scan;

import java.nio.file.Path;
import java.util.Locale;

/**
 * The mail container types a scan looks for, named by the file name's extension in any case.
 */
public enum FileType {
    /** Outlook personal folders file ({@code .pst}). */
    PST,
    /** Outlook offline folders file ({@code .ost}). */
    OST,
    /** A single Outlook message ({@code .msg}). */
    MSG,
    /** Any other file; skipped by the scan. */
    UNKNOWN;

    /** The type of {@code path} by its extension, ignoring case; {@link #UNKNOWN} otherwise. */
    public static FileType fromPath(Path path) {
        Path fileName = path.getFileName();
        String name = fileName == null ? "" : fileName.toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".pst")) {
            return PST;
        }
        if (name.endsWith(".ost")) {
            return OST;
        }
        return name.endsWith(".msg") ? MSG : UNKNOWN;
    }
}
