/*
 * Exercises PstExtractor on a copy of a seven-message PST fixture through three entry points.
 * exportToDirectory writes each message as an .eml file under a folder-named directory. extract
 * hands MailItems to a callback while filling an error list and ExtractStats. scan passes sender
 * and recipient rows to a consumer up to a limit. The static helpers headerValue and
 * receivedHeaders are checked on a literal header block.
 */
package com.brileza.core.pst;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brileza.core.TestDocuments;
import com.brileza.core.extract.ExtractStats;
import com.brileza.core.extract.MailItem;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PstExtractorTest {

    /**
     * Name of the fixture's top folder: export writes messages into a directory of this name, and
     * extracted items report it as their folder.
     */
    private static final String TOP = "Début du fichier de données Outlook";

    @TempDir
    Path dir;

    private Path pst;

    /**
     * A fresh copy is made for each test because one test overwrites bytes of the file in place.
     */
    @BeforeEach
    void copyPst() throws Exception {
        pst = TestDocuments.copy("testPST.pst", dir.resolve("test.pst"));
    }

    @Test
    void exportToDirectoryWritesEveryMessageAsEml() throws Exception {
        Path out = dir.resolve("out");

        PstExtractor.Summary summary = new PstExtractor().exportToDirectory(pst.toFile(), out, null);

        assertEquals(7, summary.total());
        assertEquals(7, summary.saved());
        assertEquals(1, summary.attachments());
        assertEquals(List.of(), summary.errors());
        List<Path> emls;
        try (Stream<Path> files = Files.list(out.resolve(TOP))) {
            emls = files.toList();
        }
        assertEquals(7, emls.size());
        // The file is found by a slug of its subject, "FW: First email" becoming "fw-first-email"
        // between underscores, so the rest of the file name does not matter to the test.
        Path forward = emls.stream()
                .filter(p -> p.getFileName().toString().contains("_fw-first-email_")).findFirst().orElseThrow();
        try (InputStream in = Files.newInputStream(forward)) {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), in);
            assertEquals("FW: First email", message.getSubject());
            // The forwarded message is the second body part, written as a message/rfc822
            // attachment named from its subject.
            Part attachment = ((Multipart) message.getContent()).getBodyPart(1);
            assertEquals("First email.eml", attachment.getFileName());
            assertEquals(true, attachment.isMimeType("message/rfc822"));
        }
    }

    @Test
    void extractStreamsItemsWithTheirFolderPath() throws Exception {
        List<MailItem> items = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        ExtractStats stats = new ExtractStats();

        new PstExtractor().extract(pst.toFile(), items::add, errors, stats);

        assertEquals(7, items.size());
        assertEquals(List.of(), errors);
        assertEquals(0, stats.totalProblems());
        MailItem first = items.getFirst();
        assertEquals(TOP, first.folder());
        assertEquals("<530D9CAC.5080901@gmail.com>", first.messageId());
        assertEquals("kottmann@gmail.com", first.from());
        MailItem forward = items.getLast();
        assertEquals("FW: First email", forward.subject());
        assertEquals("First email.eml", forward.attachments().getFirst().fileName());

        // The heap signature of the one attachment object (its block starts at byte 25856) is
        // broken, so that attachment can't be read while its message still can.
        try (RandomAccessFile file = new RandomAccessFile(pst.toFile(), "rw")) {
            // 25856 + 2 = 25858; the two zero bytes written there leave the rest of the block as
            // it was.
            file.seek(25856 + 2);
            file.write(new byte[2]);
        }
        items.clear();
        stats = new ExtractStats();
        // The errors list is reused without clearing; it was asserted empty after the first run,
        // so the single entry checked below comes from this run.
        new PstExtractor().extract(pst.toFile(), items::add, errors, stats);

        // All seven messages still arrive. The damaged attachment counts once in damaged() and
        // yields one error prefixed with the folder path and " attachment: ".
        assertEquals(7, items.size());
        assertEquals(1, stats.damaged());
        assertEquals(1, errors.size());
        assertTrue(errors.getFirst().startsWith(TOP + " attachment: "));
    }

    @Test
    void scanSweepsSendersAndRecipientsUpToTheLimit() throws Exception {
        List<String[]> seen = new ArrayList<>();

        // Each row holds a sender and a recipient string, and the recipient string puts a space
        // before every address. A limit of 100 is above the seven messages, so all of them are
        // reported.
        new PstExtractor().scan(pst.toFile(), 100, seen::add);

        assertEquals(7, seen.size());
        assertArrayEquals(new String[]{"oldcanine@yahoo.com", " kottmann@gmail.com users@opennlp.apache.org"},
                seen.get(1));
        // The Exchange X.500 sender is dropped.
        assertNull(seen.getLast()[0]);

        seen.clear();
        new PstExtractor().scan(pst.toFile(), 3, seen::add);
        assertEquals(3, seen.size());
    }

    @Test
    void headerValueJoinsFoldedLinesAndReceivedHeadersKeepFolding() {
        // Mixes CRLF and bare LF endings, a folded From line whose name is upper case, and two
        // Received headers, the first one folded with a tab.
        String headers = "Received: from a\r\n\tby b\r\nFROM: Ann\r\n <ann@x.org>\r\nReceived: from c\nSubject: s\n";

        assertEquals("Ann <ann@x.org>", PstExtractor.headerValue(headers, "From"));
        assertNull(PstExtractor.headerValue(headers, "To"));
        assertNull(PstExtractor.headerValue(null, "From"));
        // Received headers keep their inner CRLF and tab but lose the trailing line ending,
        // whether CRLF or LF.
        assertEquals(List.of("Received: from a\r\n\tby b", "Received: from c"),
                PstExtractor.receivedHeaders(headers));
    }
}
