package com.brileza.core.scan;

import com.brileza.core.i18n.Messages;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/**
 * Traverses one or more folders and returns the files of a supported type.
 *
 * <p>Traversal is best-effort rather than fail-fast: a file or folder that cannot
 * be read is counted in {@link #describeSkipped()} instead of aborting the whole scan.
 */
public final class FileScanner {

    /** Optional observer for long scans. */
    public interface ScanListener {
        /** Called while walking the selected folders; {@code visited} counts regular files seen. */
        default void onFileVisited(long visited, Path current) {
            // No-op by default.
        }

        /** Called while hashing a discovered supported file. */
        default void onHashProgress(Path file, long bytesRead, long totalBytes) {
            // No-op by default.
        }
    }

    /** Chunk size for streaming a file through the digest (64 KiB). */
    private static final int BUFFER_SIZE = 64 * 1024;

    private int folderCount;
    private int fileCount;

    /**
     * Walks each folder in {@code folders} and returns every supported file found,
     * sorted by path within each folder.
     *
     * @param progress optional callback invoked with each supported file.
     */
    public List<ScannedFile> scan(List<Path> folders, Consumer<Path> progress) throws IOException {
        return scan(folders, progress, null);
    }

    /**
     * Convenience for callers that only need the running count of regular files visited.
     */
    public List<ScannedFile> scanWithByteProgress(List<Path> folders, Consumer<Path> progress,
                                                  Consumer<Long> visitedProgress) throws IOException {
        ScanListener listener = visitedProgress == null ? null : new ScanListener() {
            @Override
            public void onFileVisited(long visited, Path current) {
                visitedProgress.accept(visited);
            }
        };
        return scan(folders, progress, listener);
    }

    /** Scan with optional callbacks for visited files and hashing progress. */
    public List<ScannedFile> scan(List<Path> folders, Consumer<Path> progress,
                                  ScanListener scanListener) throws IOException {
        List<ScannedFile> results = new ArrayList<>();
        long[] visitedCount = new long[]{0};
        folderCount = 0;
        fileCount = 0;

        for (Path folder : folders) {
            int start = results.size();
            Files.walkFileTree(folder, new SimpleFileVisitor<>() {

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Prune OS recycle bin / trash and system folders at the directory level
                    // so the walk never descends into them.
                    if (isSystemFolder(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (!attrs.isRegularFile()) {
                        return FileVisitResult.CONTINUE;
                    }

                    visitedCount[0]++;
                    if (scanListener != null) {
                        scanListener.onFileVisited(visitedCount[0], file);
                    }

                    FileType type = FileType.fromPath(file);
                    if (type == FileType.UNKNOWN) {
                        // Unsupported types are skipped silently.
                        return FileVisitResult.CONTINUE;
                    }

                    if (progress != null) {
                        progress.accept(file);
                    }
                    try {
                        long size = Files.size(file);
                        String hash = scanListener == null
                                ? hashFile(file)
                                : hashFile(file, processed -> scanListener.onHashProgress(file, processed, size));
                        results.add(new ScannedFile(file, type, size, hash));
                    } catch (IOException e) {
                        recordError(file, false);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    recordError(file, Files.isDirectory(file));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    if (exc != null) {
                        recordError(dir, true);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });

            results.subList(start, results.size())
                    .sort(Comparator.comparing(f -> f.path().toString()));
        }

        return results;
    }

    /**
     * {@code true} for directories that are reserved OS / volume system folders —
     * the Windows recycle bin ({@code $Recycle.Bin}), per-volume system-volume data
     * ({@code System Volume Information}), its recovery companions
     * ({@code Config.Msi}, {@code $WinREAgent}, {@code $SysReset}), and the
     * Linux/macOS trash (`.Trash`, `.trash-<uid>`).
     */
    private static boolean isSystemFolder(Path dir) {
        Path fileName = dir.getFileName();
        if (fileName == null) {
            return false;
        }
        String name = fileName.toString().toLowerCase(Locale.ROOT);
        return switch (name) {
            case "$recycle.bin", "system volume information",
                    "$winreagent", "$sysreset", "config.msi",         // Windows system volume / its recovery metadata
                    ".trash" -> true;                                 // Linux/macOS trash
            default -> name.startsWith(".trash-");                    // Linux/KDE per-user trash
        };
    }

    private void recordError(Path ignored, boolean directory) {
        if (directory) {
            folderCount++;
        } else {
            fileCount++;
        }
    }

    public int getFolderCount() { return folderCount; }
    public int getFileCount() { return fileCount; }
    public int getTotalCount() { return folderCount + fileCount; }

    /** Human-readable summary of anything skipped, or an empty string if nothing was. */
    public String describeSkipped() {
        int total = getTotalCount();
        if (total == 0) {
            return "";
        }
        String folders = folderCount == 0 ? null
                : Messages.get(folderCount == 1 ? "scan.folders.one" : "scan.folders.many", folderCount);
        String files = fileCount == 0 ? null
                : Messages.get(fileCount == 1 ? "scan.files.one" : "scan.files.many", fileCount);
        String detail = folders == null ? files
                : files == null ? folders : Messages.get("scan.skipped.and", folders, files);
        return Messages.get(total == 1 ? "scan.skipped.one" : "scan.skipped.many", detail);
    }

    /**
     * Streams a file through SHA-256 and returns its lowercase hex digest.
     *
     * <p>Streaming (not {@code Files.readAllBytes}) keeps memory flat for large files.
     */
    static String hashFile(Path file) throws IOException {
        return hashFile(file, null);
    }

    /** Hashes a file and reports every ~1 MiB read, plus a final event for the remainder. */
    static String hashFile(Path file, LongConsumer progress) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is mandated by the Java platform spec; this is unreachable in practice.
            throw new IllegalStateException(e);
        }
        long processed = 0;
        long lastReported = 0;
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // DigestInputStream updates the digest; the buffer just drains the stream.
                processed += read;
                // Coarse MB-level callbacks keep callback overhead low even for large files.
                if (progress != null && processed - lastReported >= 1024 * 1024) {
                    lastReported = processed;
                    progress.accept(processed);
                }
            }
        }
        if (progress != null && processed > lastReported) {
            progress.accept(processed);
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
