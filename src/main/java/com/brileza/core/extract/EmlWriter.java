package com.brileza.core.extract;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Write one mail item as an .eml file with a collision-free name.
 *
 * <p>Name pattern: {@code yyyyMMdd-HHmmss_<subject-slug>_<8-hex-id>.eml}.
 * Date first → alphabetical order = chronological order. The ID is taken from a
 * SHA-256 of the message bytes.</p>
 */
public final class EmlWriter {

    /** Cap the subject-derived slug so file names stay short. */
    private static final int MAX_SLUG_LENGTH = 40;

    /**
     * Write one item as an .eml, avoiding name collisions by suffixing {@code -N}.
     *
     * @param folder  target directory (created if missing)
     * @param date    sent date used for the sortable name prefix ({@code null} → zero stamp)
     * @param subject subject used for the human-readable slug
     * @param bytes   the serialized RFC 822 message
     * @return the path actually written
     * @throws IOException if the directory cannot be created or the file cannot be written
     */
    public Path writeEml(Path folder, Date date, String subject, byte[] bytes) throws IOException {
        Files.createDirectories(folder);
        // A null date gives an all-zero stamp, so such files sort first. The stamp uses the JVM's
        // default time zone.
        String stamp = date == null ? "00000000-000000"
                : new SimpleDateFormat("yyyyMMdd-HHmmss").format(date);
        // Example: the subject "Re: Q3 plan!" becomes the slug "re-q3-plan".
        String name = stamp + "_" + slugify(subject) + "_" + shortHash(bytes) + ".eml";
        Path out = folder.resolve(name);
        int dup = 1;
        // Name already taken → -N.
        while (Files.exists(out)) {
            // The slug and hash contain no '.', so replace only affects the extension: x.eml, then
            // x-1.eml, x-2.eml, and so on.
            out = folder.resolve(name.replace(".eml", "-" + dup++ + ".eml"));
        }
        Files.write(out, bytes);
        return out;
    }

    /**
     * Normalize a subject to a filesystem-safe slug: lowercase alphanumerics, runs of
     * other characters collapsed to one {@code '-'}, leading and trailing dashes stripped,
     * length capped at {@value #MAX_SLUG_LENGTH}. A {@code null} or blank subject — or one
     * that reduces to nothing (e.g. pure punctuation) — yields {@code "no-subject"}.
     *
     * @param subject the raw subject (may be {@code null})
     * @return a safe slug, never {@code null}/blank
     */
    static String slugify(String subject) {
        if (subject == null || subject.isBlank()) {
            return "no-subject";
        }
        String slug = subject.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-+|-+$)", "");
        if (slug.isEmpty()) {
            return "no-subject";
        }
        // The cut is made after the dashes are stripped, so a capped slug can end in '-'.
        return slug.length() > MAX_SLUG_LENGTH ? slug.substring(0, MAX_SLUG_LENGTH) : slug;
    }

    /**
     * Short hex discriminator derived from the content hash, used to disambiguate
     * same-timestamp/same-subject files.
     *
     * @param bytes the message bytes to hash
     * @return the first 4 bytes of the SHA-256 as 8 lowercase hex characters
     */
    static String shortHash(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            // Four digest bytes give 8 hex characters.
            return HexFormat.of().formatHex(digest, 0, 4);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
