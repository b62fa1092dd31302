/*
 * Checks how DedupeKey builds keys. A message with a Message-ID is keyed by the normalised ID. One
 * without an ID falls back to a hash of its address, subject and body fields.
 */
package com.brileza.core.dedupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class DedupeKeyTest {

    private static final byte[] BODY = "body".getBytes(StandardCharsets.UTF_8);

    @Test
    void messageIdsAreComparedWithoutBracketsCaseAndSpaces() {
        DedupeKey plain = DedupeKey.forMessage("abc@x", "a", "b", null, "s", BODY);
        // Every field but the ID differs, yet the keys are equal. Brackets, surrounding spaces and
        // case are stripped before comparing.
        DedupeKey bracketed = DedupeKey.forMessage("  < ABC@X >  ", "other", null, null, "t", null);

        assertTrue(plain.isIdKey());
        assertEquals(plain, bracketed);
        assertEquals("id:abc@x", bracketed.getValue());
        // Only the outermost pair of brackets is removed. An ID that is empty after stripping
        // gives null.
        assertEquals("<a>", DedupeKey.normalizeMessageId("<<a>>"));
        assertNull(DedupeKey.normalizeMessageId(" < > "));
    }

    @Test
    void blankOrEmptyIdsFallBackToTheContentHash() {
        DedupeKey blank = DedupeKey.forMessage(" ", "A  B", "to", null, "Subj", BODY);
        // "<>" counts as no ID, like blank. The hash ignores case, repeated and surrounding
        // spaces, and a null cc equals an empty one.
        DedupeKey empty = DedupeKey.forMessage("<>", "a b", "to", "", " subj ", BODY);

        assertFalse(blank.isIdKey());
        assertEquals(blank, empty);
        assertNotEquals(blank, DedupeKey.forMessage(null, "a b", "to", null, "subj", "other".getBytes()));
    }

    @Test
    void contentHashSeparatesFields() {
        // Fields are kept apart in the hash, so moving text across a field boundary, or writing
        // the text "null", changes it. Null strings equal empty ones, and an empty body equals a
        // null body.
        assertNotEquals(DedupeKey.contentHash("ab", "c", null, null, null),
                DedupeKey.contentHash("a", "bc", null, null, null));
        assertNotEquals(DedupeKey.contentHash(null, null, null, "null", null),
                DedupeKey.contentHash(null, null, null, null, null));
        assertEquals(DedupeKey.contentHash(null, null, null, null, new byte[0]),
                DedupeKey.contentHash("", "", "", "", null));
    }
}
