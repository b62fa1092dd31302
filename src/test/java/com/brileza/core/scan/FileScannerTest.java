/*
 * Checks that FileScanner walks the given roots and keeps PST and MSG files with their type and a
 * content hash. It also checks that describeSkipped reports the roots that could not be read in
 * the latest scan.
 */
package com.brileza.core.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileScannerTest {

    @TempDir
    Path dir;

    @Test
    void scanFindsContainersAndLeavesOutOtherFilesAndTheRecycleBin() throws Exception {
        Files.write(dir.resolve("a.pst"), new byte[]{1, 2, 3});
        Files.createDirectories(dir.resolve("sub"));
        Files.write(dir.resolve("sub/b.pst"), new byte[]{1, 2, 3});
        Files.write(dir.resolve("m.MSG"), new byte[]{4});
        Files.writeString(dir.resolve("notes.txt"), "x");
        Files.createDirectories(dir.resolve("$Recycle.Bin"));
        Files.write(dir.resolve("$Recycle.Bin/old.pst"), new byte[]{5});

        // Extensions match regardless of case, so m.MSG is kept, while notes.txt and everything
        // under $Recycle.Bin are left out.
        List<ScannedFile> files = new FileScanner().scan(List.of(dir), null);

        assertEquals(List.of(dir.resolve("a.pst"), dir.resolve("m.MSG"), dir.resolve("sub/b.pst")),
                files.stream().map(ScannedFile::path).toList());
        assertEquals(List.of(FileType.PST, FileType.MSG, FileType.PST),
                files.stream().map(ScannedFile::type).toList());
        // a.pst and sub/b.pst hold the same bytes {1, 2, 3} and share a hash, and m.MSG differs,
        // which gives two distinct hashes.
        assertEquals(2, files.stream().map(ScannedFile::hash).distinct().count());
    }

    @Test
    void describeSkippedCountsUnreadableEntries() throws Exception {
        FileScanner scanner = new FileScanner();
        scanner.scan(List.of(dir), null);
        assertEquals("", scanner.describeSkipped());

        // A missing root counts as one skipped entry. The next scan reports 2, not 3, so the count
        // restarts with each scan, and the wording switches between singular and plural.
        scanner.scan(List.of(dir.resolve("gone.pst")), null);
        assertEquals("1 file could not be read and was skipped.", scanner.describeSkipped());

        scanner.scan(List.of(dir.resolve("gone.pst"), dir.resolve("gone.msg")), null);
        assertEquals("2 files could not be read and were skipped.", scanner.describeSkipped());
    }
}
