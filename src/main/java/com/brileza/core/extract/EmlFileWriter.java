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
 * Schreibt einzelne Nachrichten als {@code .eml}-Dateien in einen Zielordner.
 */
public final class EmlFileWriter {

    private static final int MAX_SLUG_LENGTH = 40;

    /**
     * Schreibt die Nachricht {@code eml} in den Ordner {@code dir} und gibt den Pfad zur
     * Datei zurück. Namensschema: {@code datumZeit_betreff-slug_hash.eml}.
     *
     * @param sentDate  Sendedatum für den Dateinamen ({@code null} → Platzhalter)
     * @param subject   Betreff für den Dateinamen-Slug
     * @param eml       Roh-Bytes der Nachricht (für den Inhalts-Hash)
     */
    public Path write(Path dir, Date sentDate, String subject, byte[] eml) throws IOException {
        Files.createDirectories(dir);
        // A new SimpleDateFormat is made per call because the class is not thread-safe. It uses
        // the default time zone. A missing date gives zeros, which sort first.
        String base = (sentDate == null)
                ? "00000000-000000"
                : new SimpleDateFormat("yyyyMMdd-HHmmss").format(sentDate);
        // Example: no date and subject "Re: Hi!" give "00000000-000000_re-hi_" plus 8 hex digits
        // plus ".eml".
        String name = base + "_" + slugify(subject) + "_" + shortHash(eml) + ".eml";
        Path target = dir.resolve(name);
        int counter = 1;
        while (Files.exists(target)) {
            // Only the final ".eml" can match, because the date part, slug and hash contain no
            // dots. Clashes become "-1", "-2", and so on, before the extension.
            target = dir.resolve(name.replace(".eml", "-" + counter++ + ".eml"));
        }
        Files.write(target, eml);
        return target;
    }

    /** dateisystemtauglicher Auszug des Betreffs */
    static String slugify(String subject) {
        if (subject == null || subject.isBlank()) {
            return "no-subject";
        }
        // Non-ASCII letters turn into dashes. Example: "Größe" becomes "gr-e".
        String slug = subject.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-+|-+$)", "");
        if (slug.isEmpty()) {
            return "no-subject";
        }
        // The cut at 40 characters can leave a trailing dash.
        return slug.length() > MAX_SLUG_LENGTH ? slug.substring(0, MAX_SLUG_LENGTH) : slug;
    }

    /** kurzer Hex-Suffix (4 Bytes) des SHA-256 als Eindeutigkeits-Suffix */
    static String shortHash(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            // The first 4 bytes give 8 hex characters.
            return HexFormat.of().formatHex(digest, 0, 4);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
