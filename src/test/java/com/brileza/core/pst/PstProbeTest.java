/*
 * Checks PstProbe.probe on a copy of the PST fixture and on a plain text file. A valid file yields
 * its format, message counts, sample subjects and no errors, while a non-PST file makes probe
 * throw.
 */
package com.brileza.core.pst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brileza.core.TestDocuments;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PstProbeTest {

    @TempDir
    Path dir;

    @Test
    void probeReportsFormatCountsAndSampleSubjects() throws Exception {
        Path pst = TestDocuments.copy("testPST.pst", dir.resolve("test.pst"));

        PstProbe.ProbeResult r = new PstProbe().probe(pst.toFile(), 5);

        assertEquals("Unicode", r.format());
        assertEquals(7, r.messages());
        assertEquals(7, r.messagesWithId());
        // The second argument to probe caps the sample list, so five of the seven subjects are
        // kept.
        assertEquals(5, r.sampleSubjects().size());
        assertEquals("Re: Feature Generators", r.sampleSubjects().getFirst());
        assertEquals(List.of(), r.errors());
    }

    @Test
    void probeThrowsOnAFileThatIsNotAPst() throws Exception {
        Path bad = Files.writeString(dir.resolve("bad.pst"), "not a pst at all");
        assertThrows(Exception.class, () -> new PstProbe().probe(bad.toFile(), 5));
    }
}
