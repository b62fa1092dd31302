package com.brileza.core.dedupe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/**
 * A merge key for one message. Preferred: the normalized Message-ID. Fallback
 * (absent/blank Message-ID): a SHA-256 over the sender, recipients, subject and body.
 *
 * <p>Case, whitespace and the angle brackets are normalized before comparing.</p>
 */
public final class DedupeKey {
    /**
     * The prefixes keep the two key kinds apart, so a Message-ID that happens to equal a hex
     * digest never matches a content key.
     */
    private static final String ID_PREFIX = "id:";
    private static final String SHA_PREFIX = "sha:";

    private final String value;

    private DedupeKey(String value) {
        this.value = value;
    }

    /**
     * Merge key for one message. Preferred: normalized Message-ID. Fallback: a
     * field-separated SHA-256 over sender/recipients/subject plus the body bytes.
     */
    public static DedupeKey forMessage(String messageId, String from, String to,
                                       String cc, String subject, byte[] body) {
        String normalized = normalizeMessageId(messageId);
        if (normalized != null) {
            return new DedupeKey(ID_PREFIX + normalized);
        }
        return new DedupeKey(SHA_PREFIX + contentHash(from, to, cc, subject, body));
    }

    /**
     * Normalize a Message-ID for comparison: trim, strip surrounding angle brackets,
     * lowercase. Returns null when there is no usable ID. The surrounding whitespace
     * is trimmed before AND after stripping the brackets.
     */
    static String normalizeMessageId(String messageId) {
        if (messageId == null) {
            return null;
        }
        String id = messageId.trim();
        // At most one bracket is stripped from each end, so "<<a>>" becomes "<a>".
        if (id.startsWith("<")) {
            id = id.substring(1);
        }
        if (id.endsWith(">")) {
            id = id.substring(0, id.length() - 1);
        }
        // The second trim handles spaces inside the brackets. Example: "  < ABC@X >  " becomes
        // "abc@x".
        id = id.trim().toLowerCase(Locale.ROOT);
        // Blank input and "<>" give null, which makes forMessage fall back to the content hash.
        return id.isEmpty() ? null : id;
    }

    /**
     * Content hash over sender, recipients, subject and the body bytes. Each field is
     * written with an explicit separator so ("ab","c") never collides with
     * ("a","bc"); a missing field is treated as empty, not as the word "null".
     */
    static String contentHash(String from, String to, String cc, String subject,
                              byte[] body) {
        MessageDigest sha = sha256Digest();
        for (String field : new String[]{from, to, cc, subject}) {
            sha.update(normalizeText(field).getBytes(StandardCharsets.UTF_8));
            // The zero byte ends each field, so moving characters between adjacent fields changes
            // the digest.
            sha.update((byte) 0);
        }
        // The body comes last and needs no separator; a null body hashes the same as an empty one.
        if (body != null) {
            sha.update(body);
        }
        return HexFormat.of().formatHex(sha.digest());
    }

    private static String normalizeText(String s) {
        // Whitespace runs collapse to one space, so "A  B" and "a b" hash alike. Body bytes are
        // not normalized.
        return s == null ? "" : s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM without SHA-256", e);
        }
    }

    public String getValue() {
        return value;
    }

    /** True when the key is built from a Message-ID. */
    public boolean isIdKey() {
        return value.startsWith(ID_PREFIX);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DedupeKey other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
