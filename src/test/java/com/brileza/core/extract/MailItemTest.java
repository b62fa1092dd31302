/*
 * Covers MailItem's message-class filter, its file-name helpers, and how ExtractStats adds up
 * problem counts when stats are merged.
 */
package com.brileza.core.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class MailItemTest {

    @Test
    void isMailMessageClassDropsKnownNonMailClassesOnly() {
        // A null class counts as mail. As these cases show, "IPM.TaskX" is kept while
        // "IPM.Task.Recurrence" is dropped, and surrounding spaces are ignored.
        assertTrue(MailItem.isMailMessageClass(null));
        assertTrue(MailItem.isMailMessageClass("IPM.Note"));
        assertTrue(MailItem.isMailMessageClass("IPM.TaskX"));
        assertFalse(MailItem.isMailMessageClass(" IPM.Appointment "));
        assertFalse(MailItem.isMailMessageClass("IPM.Task.Recurrence"));
    }

    @Test
    void toSafeFileNameReplacesReservedCharactersAndCapsTheLength() {
        // Each reserved character becomes an underscore. A name made only of reserved characters,
        // or null, gives "attached item", and a longer base is cut to 100 characters.
        assertEquals("a_b_c_.eml", MailItem.toSafeFileName("a/b:c?"));
        assertEquals("attached item.eml", MailItem.toSafeFileName("???"));
        assertEquals("attached item.eml", MailItem.toSafeFileName(null));
        assertEquals("x".repeat(100) + ".eml", MailItem.toSafeFileName("x".repeat(150)));
    }

    @Test
    void embeddedFileNameIsTheFirstRfc822AttachmentOfAnEmbeddedItem() {
        List<MailItem.Attachment> atts = List.of(new MailItem.Attachment("a.pdf", "application/pdf", new byte[0]),
                new MailItem.Attachment("Note.EML", MailItem.MESSAGE_RFC822, new byte[0]));
        MailItem top = new MailItem(null, null, null, null, "s", null, null, null, null, atts, "", null, 0);
        // The two items differ only in the last constructor argument, 0 versus 1. Only the item
        // with 1 reports an embedded file name.
        MailItem embedded = new MailItem(null, null, null, null, "s", null, null, null, null, atts, "", null, 1);

        assertNull(top.embeddedFileName());
        // The name is taken from the first message/rfc822 attachment, with its extension removed
        // whatever its case.
        assertEquals("Note", embedded.embeddedFileName());
    }

    @Test
    void extractStatsMergeSumsAndKeepsTheFirstExample() {
        ExtractStats run = new ExtractStats();
        run.addMissing(-3);
        ExtractStats first = new ExtractStats();
        first.countTooBig(" ");
        first.countDamaged(" big.zip ");
        first.addSearchHits(2);
        ExtractStats second = new ExtractStats();
        second.countEmpty("empty.txt");
        second.countEmbedded("Fwd");

        // Worked numbers: 1 too big, 1 damaged, 1 empty and 1 embedded give 4 skipped, and 2
        // search hits make 6 problems in all. The negative missing count leaves missing at 0. The
        // example is the first non-blank name, trimmed, and merging null changes nothing.
        run.merge(first);
        run.merge(second);
        run.merge(null);

        assertEquals(0, run.missing());
        assertEquals(4, run.skipped());
        assertEquals(6, run.totalProblems());
        assertEquals("big.zip", run.example());
    }
}
