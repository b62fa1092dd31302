/*
 * Runs MailArchiver end to end on test documents copied into a temporary folder. Each test checks
 * the returned Report, the files written and report.txt. The tests cover duplicates across two
 * copies of one PST, a broken container next to a missing source, and a report translated by a
 * language pack chosen through system properties.
 */
package com.brileza.core.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brileza.core.TestDocuments;
import com.brileza.core.i18n.LanguagePacks;
import com.brileza.core.i18n.Messages;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailArchiverTest {

    @TempDir
    Path dir;

    @Test
    void archiveKeepsEachMessageOnceAndWritesTheReport() throws Exception {
        // The same PST sits twice under in, once in a subfolder. Scanning the folder finds both,
        // and every message of the second copy is a duplicate of the first.
        TestDocuments.copy("testPST.pst", dir.resolve("in/a.pst"));
        TestDocuments.copy("testPST.pst", dir.resolve("in/copy/b.pst"));
        Path msg = TestDocuments.copy("testMSG.msg", dir.resolve("single.msg"));
        Path out = dir.resolve("out");
        List<String> log = new ArrayList<>();

        MailArchiver.Report report = new MailArchiver().archive(List.of(dir.resolve("in"), msg), out, log::add);

        // Worked numbers: 7 messages from each PST copy plus the MSG make 15 read. The first
        // copy's 7 plus the MSG make 8 kept, and the second copy's 7 are duplicates.
        assertEquals(new MailArchiver.Report(15, 8, 7, 0), report);
        // There is one log line per container: two PSTs and one MSG.
        assertEquals(3, log.size());
        // The seven kept PST messages land in the folder named after the PST's top folder.
        try (Stream<Path> files = Files.list(out.resolve("Début du fichier de données Outlook"))) {
            assertEquals(7, files.count());
        }
        // The MSG message is written directly in out, and its file name carries the slug of its
        // subject.
        try (Stream<Path> files = Files.list(out)) {
            assertEquals(1, files.filter(p -> p.toString().contains("_mime-registry-use-cases_")).count());
        }
        String text = Files.readString(out.resolve("report.txt"));
        // No pack is applied here, so the report uses the English defaults.
        for (String line : List.of("Messages read: 15", "Messages kept: 8", "Duplicates left out: 7", "Errors: 0")) {
            assertTrue(text.contains(line), line);
        }
    }

    @Test
    void aBrokenContainerIsOneErrorAndAMissingSourceIsSkipped() throws Exception {
        // The .pst extension is enough for the scan to take this file. Its content makes reading
        // fail, which gives one container error.
        Path bad = Files.writeString(dir.resolve("bad.pst"), "not a pst");
        Path msg = TestDocuments.copy("testMSG.msg", dir.resolve("single.msg"));
        Path out = dir.resolve("out");

        // The missing path gives no error line. The scan counts it as skipped, and the report
        // shows the skip summary.
        MailArchiver.Report report = new MailArchiver()
                .archive(List.of(bad, dir.resolve("gone"), msg), out, line -> { });

        // Only the MSG is read and kept, and bad.pst gives the single error.
        assertEquals(new MailArchiver.Report(1, 1, 0, 1), report);
        String text = Files.readString(out.resolve("report.txt"));
        assertTrue(text.contains(bad + ": "), text);
        assertTrue(text.contains("1 file could not be read and was skipped."), text);
    }

    @Test
    void anInstalledPackChosenByPropertyTranslatesTheReport() throws Exception {
        Properties pack = new Properties();
        // Every default key gets a "DE " prefix. The pack.* entries name the app, the language
        // code and its display name.
        Messages.copyDefaults().forEach((key, value) -> pack.put(key, "DE " + value));
        pack.put("pack.app", "BrileZa");
        pack.put("pack.lang", "de");
        pack.put("pack.name", "Deutsch");
        Path langDir = Files.createDirectories(dir.resolve("lang"));
        try (Writer w = Files.newBufferedWriter(langDir.resolve("de.lang"))) {
            pack.store(w, null);
        }
        Path msg = TestDocuments.copy("testMSG.msg", dir.resolve("single.msg"));
        // The properties point LanguagePacks at the temporary folder and choose de. The finally
        // block clears them and resets Messages, so later tests see English again.
        System.setProperty("brileza.langdir", langDir.toString());
        System.setProperty("brileza.lang", "de");
        try {
            assertEquals("de", LanguagePacks.applyLanguage());
            new MailArchiver().archive(List.of(msg), dir.resolve("out"), line -> { });
        } finally {
            System.clearProperty("brileza.langdir");
            System.clearProperty("brileza.lang");
            Messages.reset();
        }
        List<String> lines = Files.readAllLines(dir.resolve("out/report.txt"));
        assertEquals("DE BrileZa archive report", lines.getFirst());
        assertTrue(lines.contains("DE Messages read: 1"), lines.toString());
    }
}
