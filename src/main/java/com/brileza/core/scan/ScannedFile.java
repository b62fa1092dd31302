package com.brileza.core.scan;

import java.nio.file.Path;

/**
 * A file discovered during a scan: where it lives, its type, its size in bytes,
 * and its SHA-256 content fingerprint.
 */
public record ScannedFile(Path path, FileType type, long size, String hash) {
}
