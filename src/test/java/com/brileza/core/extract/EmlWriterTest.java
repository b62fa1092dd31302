/*
 * Checks how EmlWriter names the files it writes and how slugify turns a subject into the middle
 * part of a name.
 */
package com.brileza.core.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmlWriterTest {

    @TempDir
    Path dir;

    @Test
    void writeEmlNamesByDateSlugAndHashAndCountsUpOnAClash() throws Exception {
        // GregorianCalendar counts months from zero, so 0 is January.
        Date date = new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime();
        byte[] bytes = "x".getBytes();
        // SHA-256("x") starts with 2d711642.
        String name = "20240102-030405_re-q3-plan_2d711642";
        EmlWriter writer = new EmlWriter();

        assertEquals(dir.resolve("sub/" + name + ".eml"), writer.writeEml(dir.resolve("sub"), date, "Re: Q3 plan!", bytes));
        // The same name again gets -1 and then -2 before the extension, rather than overwriting.
        assertEquals(dir.resolve("sub/" + name + "-1.eml"), writer.writeEml(dir.resolve("sub"), date, "Re: Q3 plan!", bytes));
        assertEquals(dir.resolve("sub/" + name + "-2.eml"), writer.writeEml(dir.resolve("sub"), date, "Re: Q3 plan!", bytes));
        // A null date gives zeros, and a null subject gives no-subject.
        Path plain = writer.writeEml(dir, null, null, bytes);
        assertEquals("00000000-000000_no-subject_2d711642.eml", plain.getFileName().toString());
        assertEquals("x", Files.readString(plain));
    }

    @Test
    void slugifyKeepsLowercaseAlphanumericsAndCapsTheLength() {
        // Non-ASCII letters are dropped and each run of other characters becomes one dash, so
        // "Größe" gives "gr-e".
        assertEquals("gr-e", EmlWriter.slugify("  Größe  "));
        assertEquals("no-subject", EmlWriter.slugify("!!!"));
        assertEquals("no-subject", EmlWriter.slugify(" "));
        // Slugs are cut at 40 characters. Here the cut falls after the dash that replaced the
        // space, so the dash stays at the end.
        assertEquals("a".repeat(39) + "-", EmlWriter.slugify("a".repeat(39) + " b"));
    }
}
