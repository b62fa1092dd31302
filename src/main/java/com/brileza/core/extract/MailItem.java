package com.brileza.core.extract;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One mail object (message OR embedded attached item), already decoded:
 * {@code headers} is the raw header block when available; the builder replays it.
 *
 * <p>{@code messageClass} is the Outlook item class (e.g. {@code IPM.Note},
 * {@code IPM.Appointment}); {@code null} means it is unknown. {@code depth} is the
 * embedding level (0 = mail in the container, 1+ = attached item).</p>
 */
public record MailItem(
        String messageId,
        String from,
        String to,          // "To" list, or null
        String cc,          // "Cc" list, or null
        String subject,
        Date sentDate,
        List<String> headers,   // raw header lines; may be null
        String textBody,
        String htmlBody,
        List<Attachment> attachments,
        String folder,
        String messageClass,    // e.g. "IPM.Note"; null when unknown
        int depth,              // 0 = message in the container; 1+ = embedded item
        String toRaw,           // raw To display string, or null -- written folded as the To header
        String ccRaw            // raw Cc display string, or null -- written folded as the Cc header
) {

    /**
     * Convenience constructor without item class, depth and raw recipient fields;
     * delegates to the canonical constructor with defaults.
     */
    public MailItem(String messageId, String from, String to, String cc, String subject,
                    Date sentDate, List<String> headers, String textBody, String htmlBody,
                    List<Attachment> attachments, String folder) {
        // Defaults: a null class (treated as mail), depth 0 (top-level), and no raw To/Cc.
        this(messageId, from, to, cc, subject, sentDate, headers, textBody, htmlBody,
                attachments, folder, null, 0, null, null);
    }

    /**
     * Mail item with an Outlook item class but no raw recipient fields.
     */
    public MailItem(String messageId, String from, String to, String cc, String subject,
                    Date sentDate, List<String> headers, String textBody, String htmlBody,
                    List<Attachment> attachments, String folder, String messageClass,
                    int depth) {
        this(messageId, from, to, cc, subject, sentDate, headers, textBody, htmlBody,
                attachments, folder, messageClass, depth, null, null);
    }

    /**
     * True when this item is an actual mail, not an embedded
     * appointment/contact/task. Unknown class = mail.
     */
    public boolean isMailMessage() {
        return isMailMessageClass(messageClass);
    }

    /**
     * Classify an Outlook item-class string as a mail message. {@code null} or blank is
     * treated as mail. A class counts as non-mail when it is an appointment/contact/
     * distribution-list/freebusy/task/sticky-note/activity item, matched as a name or a
     * dot-prefixed sub-class (e.g. {@code IPM.Task.Recurrence}).
     *
     * @param messageClass the Outlook item class, or {@code null}
     * @return {@code true} unless the class is a known non-mail item type
     */
    public static boolean isMailMessageClass(String messageClass) {
        if (messageClass == null || messageClass.isBlank()) {
            return true; // no class -> assume mail
        }
        String cls = messageClass.trim().toLowerCase(Locale.ROOT);
        for (String nonMail : NON_MESSAGE_CLASSES) {
            // Requiring the '.' after the prefix means "ipm.task.recurrence" is non-mail, but
            // "ipm.taskx" still counts as mail.
            if (cls.equals(nonMail) || cls.startsWith(nonMail + ".")) {
                return false;
            }
        }
        return true;
    }

    /**
     * MIME type carrying an embedded mail.
     */
    public static final String MESSAGE_RFC822 = "message/rfc822";

    /** Item-class prefixes (lowercase) for non-mail items. */
    private static final String[] NON_MESSAGE_CLASSES = {
            "ipm.appointment", "ipm.contact", "ipm.distlist",
            "ipm.microsoft.scheduledata.freebusy", "ipm.task", "ipm.stickynote",
            "ipm.activity"};

    /**
     * For an embedded item (depth &gt; 0), the file name of its first message/rfc822
     * attachment without a trailing ".eml". Null otherwise.
     */
    public String embeddedFileName() {
        // Top-level items (depth 0) always return null.
        if (depth <= 0 || attachments == null) {
            return null;
        }
        for (Attachment a : attachments) {
            // Only the first attachment with an exact message/rfc822 type and a file name is used.
            if (MESSAGE_RFC822.equals(a.contentType()) && a.fileName() != null) {
                String name = a.fileName();
                // The extension check ignores case, so "Note.EML" becomes "Note".
                if (name.toLowerCase(Locale.ROOT).endsWith(".eml")) {
                    name = name.substring(0, name.length() - 4);
                }
                return name;
            }
        }
        return null;
    }

    /**
     * The portable file name ({@code <base>.eml}) for an item: control characters and
     * {@code \ / : * ? " < > |} are each replaced by {@code _}, a base that is blank apart
     * from underscores falls back to {@code "attached item"}, and the base is cut to 100
     * characters.
     *
     * @param base the subject or title to turn into a file name (may be null/blank)
     * @return the portable {@code .eml} file name
     */
    public static String toSafeFileName(String base) {
        String name = base == null ? "" : base.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_").trim();
        // Example: "???" becomes "___", which falls back to "attached item".
        if (name.replace("_", "").isBlank()) {
            name = "attached item";
        }
        if (name.length() > 100) {
            // The trim after the cut can make the base shorter than 100; ".eml" is appended
            // afterwards, so names stay at most 104 characters.
            name = name.substring(0, 100).trim();
        }
        return name + ".eml";
    }

    /**
     * An embedded file; {@code contentType} carries the MIME type.
     */
    public record Attachment(String fileName, String contentType, byte[] bytes) {
    }
}
