package com.brileza.core.extract;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Format a To/Cc field onto one header line with non-ASCII names encoded per RFC 2047.
 *
 * <p>{@link InternetAddress#toString()} and {@link MimeUtility#encodeWord} encode
 * non-ASCII names.</p>
 *
 * <p>{@link #formatRecipients} combines a raw recipient field with an ordered recipient
 * table (name + address): names in the raw field are resolved to the table's addresses,
 * and when the raw field is blank the table alone supplies the recipients.</p>
 */
public final class AddressFormatter {

    /**
     * A recipient from a recipient table: a display name (possibly blank) and an
     * address (which may itself be a plain display name or an X.400-style path).
     */
    public record AddressEntry(String name, String address) {
    }

    private AddressFormatter() {
    }

    /**
     * Build one addressed-recipient header value (To or Cc).
     *
     * <ul>
     *   <li>If {@code raw} is non-blank, its {@code ';'}-separated names are matched against
     *       {@code entries} (case-insensitive on name OR address); matched entries contribute
     *       their real address, unmatched names keep the raw value.</li>
     *   <li>If {@code raw} is blank, every usable {@code entries} row becomes a recipient via
     *       {@code Name <address>} (or quoted name when only a display name is known).</li>
     * </ul>
     *
     * @param raw     the raw header field, or {@code null}/blank
     * @param entries the ordered recipient table for this message, or {@code null}
     * @return the combined header value, or {@code null} when nothing is known
     */
    public static String formatRecipients(String raw, List<AddressEntry> entries) {
        // collectUsable returns a new list, so the removals made by takeMatchingEntry never touch
        // the caller's list.
        List<AddressEntry> candidates = collectUsable(entries);
        List<String> addresses = new ArrayList<>();
        if (hasText(raw)) {
            addMatchedRecipients(raw, candidates, addresses);
        } else {
            addAllFromUnmatchedEntries(candidates, addresses);
        }
        // formatAddress returns null for a row with neither a name nor an address; those nulls are
        // dropped here.
        addresses.removeIf(a -> a == null || a.isBlank());
        // A null result, rather than an empty string, signals that no recipient is known.
        return addresses.isEmpty() ? null : String.join(", ", addresses);
    }

    /**
     * Resolve each {@code ';'} name in {@code raw} to an address (table match or raw name),
     * mutating {@code out}.
     *
     * @param raw        the raw address-list field
     * @param candidates the usable recipient-table rows matched against the raw names
     * @param out        accumulator the resolved addresses are appended to
     */
    private static void addMatchedRecipients(String raw, List<AddressEntry> candidates,
                                             List<String> out) {
        // Empty segments from "a;;b" or a trailing ';' are skipped below.
        for (String part : raw.split(";")) {
            String needle = part.trim();
            if (needle.isEmpty()) {
                continue;
            }
            AddressEntry match = takeMatchingEntry(candidates, needle);
            // An unmatched name is passed with a null address; it still becomes the address if it
            // contains '@' and no space.
            out.add(formatAddress(needle, match == null ? null : match.address()));
        }
    }

    /**
     * Drop null rows and keep only rows with a name or a mail-like address.
     *
     * @param entries the raw recipient-table list, or {@code null}
     * @return a new list with only usable rows (never {@code null})
     */
    private static List<AddressEntry> collectUsable(List<AddressEntry> entries) {
        List<AddressEntry> usable = new ArrayList<>();
        if (entries != null) {
            for (AddressEntry entry : entries) {
                // A row with a blank name and only an X.400 path or other non-mail address is
                // dropped.
                if (entry != null && (hasText(entry.name()) || mailIsh(entry.address()))) {
                    usable.add(entry);
                }
            }
        }
        return usable;
    }

    /**
     * With no raw field, emit every usable recipient from the ordered table.
     *
     * @param candidates the usable rows
     * @param out        accumulator the formatted addresses are appended to
     */
    private static void addAllFromUnmatchedEntries(List<AddressEntry> candidates,
                                                   List<String> out) {
        for (AddressEntry entry : candidates) {
            out.add(formatAddress(entry.name(), entry.address()));
        }
    }

    /**
     * Find and remove the first remaining entry whose name or address matches
     * {@code needle} (case-insensitive), so the same address is not reused for
     * two different names.
     *
     * @param entries the mutable candidate list being scanned (matched entry is removed)
     * @param needle  the raw To/Cc name to match, case-insensitively
     * @return the matched entry, or {@code null} when none matches
     */
    private static AddressEntry takeMatchingEntry(List<AddressEntry> entries, String needle) {
        String n = needle.toLowerCase(Locale.ROOT);
        for (int i = 0; i < entries.size(); i++) {
            AddressEntry e = entries.get(i);
            // needle is already trimmed; both sides are lowercased with Locale.ROOT for the
            // comparison.
            boolean byName = e.name() != null && e.name().trim().toLowerCase(Locale.ROOT).equals(n);
            boolean byAddress = e.address() != null
                    && e.address().trim().toLowerCase(Locale.ROOT).equals(n);
            if (byName || byAddress) {
                // Removing the matched row means repeated names take successive rows. Example:
                // "Ann;Ann" with two Ann rows yields both addresses in table order.
                return entries.remove(i);
            }
        }
        return null;
    }

    /**
     * Build one RFC 5322 address. A mail-like {@code address} wins; otherwise a name that
     * contains {@code @} and no space is used as the address. Non-ASCII names are
     * word-encoded (RFC 2047); a pure-ASCII name is kept as a quoted phrase.
     *
     * @param name    the display name (may be blank)
     * @param address the address, which may itself be mail-ish or a plain display name
     * @return the formatted address, or the best-effort fallback when encoding fails
     */
    private static String formatAddress(String name, String address) {
        String cleanedName = cleanName(name);
        // A mail-like table address takes precedence; otherwise the name is used only if it has
        // '@' and no space.
        String mail = mailIsh(address) ? address.trim()
                : cleanedName.contains("@") && !cleanedName.contains(" ") ? cleanedName : null;
        try {
            if (mail != null) {
                // When the name equals the address, it is omitted to avoid output like "a@x
                // <a@x>".
                if (cleanedName.isEmpty() || cleanedName.equalsIgnoreCase(mail)) {
                    return new InternetAddress(mail, false).toString();
                }
                // The charset argument makes InternetAddress encode a non-ASCII personal name.
                return new InternetAddress(mail, cleanedName, "UTF-8").toString();
            }
            if (cleanedName.isEmpty()) {
                return null;
            }
            String encoded = MimeUtility.encodeWord(cleanedName, "UTF-8", null);
            // encodeWord returns pure-ASCII input unchanged, so equality means the name is plain
            // ASCII and gets quoted instead.
            return encoded.equals(cleanedName) ? quoteDisplayName(cleanedName) : encoded;
        } catch (Exception e) {
            // If encoding fails, the bare address or name is returned rather than losing the
            // recipient.
            return mail != null ? mail : cleanedName;
        }
    }

    /**
     * Quote a plain ASCII display name.
     *
     * @param name the cleaned display name
     * @return the name wrapped in {@code "..."} with quotes/backslashes escaped
     */
    private static String quoteDisplayName(String name) {
        // Backslashes are escaped before quotes; the reverse order would double the backslashes
        // just added for quotes. Example: a"b becomes "a\"b".
        String escaped = name.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + escaped + "\"";
    }

    /**
     * Trim, and unwrap a whole-string single-quoted name ({@code 'x'} → {@code x}).
     *
     * @param name the raw display name (may be blank)
     * @return the normalized name, possibly empty
     */
    private static String cleanName(String name) {
        String value = name == null ? "" : name.trim();
        // The length check keeps a lone "'" from being unwrapped by an invalid substring(1, 0).
        if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value;
    }

    /**
     * True when {@code value} looks like a usable mail address: contains an
     * {@code @}, is non-blank, and is not an X.400-style {@code /o=..} path.
     *
     * @param value the candidate address string
     * @return {@code true} when it looks like an SMTP-style mail address
     */
    private static boolean mailIsh(String value) {
        // A leading '/' marks an X.400-style path even when it contains '@'.
        return value != null && !value.isBlank() && !value.trim().startsWith("/")
                && value.contains("@");
    }

    /**
     * Null/blank-safe string test.
     *
     * @param s the string to test, or {@code null}
     * @return {@code true} when {@code s} is non-null and not whitespace-only
     */
    private static boolean hasText(String s) {
        return s != null && !s.isBlank();
    }
}
