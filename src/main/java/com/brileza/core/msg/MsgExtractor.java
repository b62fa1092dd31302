/*
 * Converts one Outlook .msg stream, parsed with Apache POI HSMF, into a MailItem. extract resets
 * the per-call counters and starts convertMessage at depth 0. convertMessage reads headers,
 * sender, date, bodies and attachments. An embedded message is converted by the same method at
 * depth + 1, serialised to .eml bytes by the shared MessageBuilder, and attached as
 * message/rfc822. skippedAttachments and stats are instance state that nested conversions add to,
 * so the getters describe only the most recent extract call.
 */
package com.brileza.core.msg;

import com.brileza.core.extract.AddressFormatter;
import com.brileza.core.extract.ExtractStats;
import com.brileza.core.extract.MailItem;
import com.brileza.core.extract.MessageBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.RecipientChunks;

/**
 * Reader for single {@code .msg} files, converting each to the cross-format
 * {@link MailItem} model.
 */
public final class MsgExtractor {

    /**
     * Counts attachments left out of the result at every nesting level of the last file; extract
     * sets it back to zero.
     */
    private int skippedAttachments;
    /**
     * Replaced by a new object on each extract, so a reference taken earlier from getStats keeps
     * describing the earlier file.
     */
    private ExtractStats stats = new ExtractStats();

    public int getSkippedAttachments() {
        return skippedAttachments;
    }

    /** Breakdown of problems encountered while converting the last file. */
    public ExtractStats getStats() {
        return stats;
    }

    /**
     * Shared by every nested conversion in this instance; it turns a converted embedded message
     * into the bytes of a nested .eml.
     */
    private final MessageBuilder messageBuilder = new MessageBuilder();

    /**
     * Parsing happens in the MAPIMessage constructor, so unreadable input throws from here before
     * any attachment is looked at.
     */
    public MailItem extract(InputStream in, String folderPath) throws Exception {
        // The counters are reset before parsing, so a failed call still leaves them zeroed rather
        // than holding the previous file's counts.
        skippedAttachments = 0;
        stats = new ExtractStats();
        return convertMessage(new MAPIMessage(in), folderPath, 0);
    }

    private MailItem convertMessage(MAPIMessage msg, String folderPath, int depth) throws Exception {
        // Makes POI getters return null for absent chunks instead of throwing, which the null
        // checks below rely on; nested messages pass through here too.
        msg.setReturnNullOnMissingChunk(true);
        String[] headerLines = msg.getHeaders();
        String transportMessageId = findHeader(headerLines, "Message-ID");
        // The raw From header wins; the MAPI display sender is used only when the header is
        // missing or blank.
        String from = firstNonBlank(findHeader(headerLines, "From"), displayFrom(msg));
        // POI returns a Calendar or null; only its instant is kept.
        Date sentDate = msg.getMessageDate() == null ? null : msg.getMessageDate().getTime();

        List<MailItem.Attachment> atts = new ArrayList<>();
        int embedded = 0;
        // An attachment without data is either an embedded message, expanded as a nested
        // .eml, or counted as skipped.
        for (AttachmentChunks chunk : msg.getAttachmentFiles()) {
            // A null data chunk is the branch point between an embedded message, an empty
            // attachment and a normal file.
            if (chunk.getAttachData() == null) {
                if (chunk.isEmbeddedMessage()) {
                    // The depth limit stops expansion: a message at depth 8 (MAX_DEPTH) has its
                    // embedded messages counted as skipped instead of converted, so at most eight
                    // nested levels are expanded below the top message.
                    MailItem.Attachment a = depth < MAX_DEPTH
                            ? convertEmbedded(chunk, folderPath, depth) : null;
                    if (a != null) {
                        atts.add(a);
                        embedded++;
                    } else {
                        skippedAttachments++;
                        // The stats entry is labelled with the nested subject when it can be read,
                        // else with the attachment file name.
                        stats.countEmbedded(embeddedSubject(chunk));
                    }
                } else {
                    skippedAttachments++;
                    stats.countEmpty(attachmentName(chunk));
                }
                continue;
            }
            // Name order is long file name, then short file name, then the literal "attachment".
            String name = chunk.getAttachLongFileName() != null
                    ? chunk.getAttachLongFileName().getValue()
                    : chunk.getAttachFileName() != null
                            ? chunk.getAttachFileName().getValue() : "attachment";
            String contentType = chunk.getAttachMimeTag() == null ? null
                    : chunk.getAttachMimeTag().getValue();
            atts.add(new MailItem.Attachment(name, contentType, chunk.getAttachData().getValue()));
        }

        // The MSG path passes null in the slot that the PST path fills with the message class;
        // embedded is the number of nested messages actually expanded.
        return new MailItem(
                transportMessageId,
                from,
                msg.getDisplayTo(),
                msg.getDisplayCC(),
                msg.getSubject(),
                sentDate,
                receivedHeaders(headerLines),
                textBody(msg),
                htmlBody(msg),
                atts,
                folderPath,
                null,
                embedded,
                buildRecipients(msg, true),
                buildRecipients(msg, false)
        );
    }

    /** Structured recipients, formatted; null when the display list is blank or unreadable. */
    private static String buildRecipients(MAPIMessage msg, boolean to) {
        String display;
        try {
            // A failure reading the display list yields null for the whole field rather than an
            // exception.
            display = to ? msg.getDisplayTo() : msg.getDisplayCC();
        } catch (Exception e) {
            return null;
        }
        if (display == null || display.isBlank()) {
            return null;
        }
        // Every recipient chunk is listed here, TO and CC alike; only the display string differs
        // between the two calls.
        List<AddressFormatter.AddressEntry> structured = new ArrayList<>();
        try {
            // If reading a chunk throws, the entries gathered before it are still passed on below.
            for (RecipientChunks r : msg.getRecipientDetailsChunks()) {
                String name = r.getRecipientDisplayNameChunk() != null
                        ? r.getRecipientDisplayNameChunk().getValue() : r.getRecipientName();
                structured.add(new AddressFormatter.AddressEntry(name, r.getRecipientEmailAddress()));
            }
        } catch (Exception ignored) {
            // Fall back to the unstructured display list below.
        }
        return AddressFormatter.formatRecipients(display, structured);
    }

    /**
     * Maximum depth that still expands embedded messages; both extractors use 8.
     */
    private static final int MAX_DEPTH = 8;

    /** Embedded {@code .msg} nested in a {@code .msg}: expand it as a nested {@code .eml}. */
    private MailItem.Attachment convertEmbedded(AttachmentChunks chunk, String folderPath, int depth) {
        try {
            // Null when POI cannot supply the embedded message; the caller then counts the
            // attachment as skipped.
            MAPIMessage nested = chunk.getEmbeddedMessage();
            if (nested == null) {
                return null;
            }
            // The nested item shares the parent's folder path and adds its own skips to the same
            // counters.
            MailItem item = convertMessage(nested, folderPath, depth + 1);
            byte[] eml = messageBuilder.buildMessage(item);
            // The subject becomes the attachment name, with the attachment file name as fallback,
            // then passed through toSafeFileName.
            String name = item.subject();
            if (name == null || name.isBlank()) {
                name = attachmentName(chunk);
            }
            return new MailItem.Attachment(MailItem.toSafeFileName(name), MailItem.MESSAGE_RFC822, eml);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Returns the long file name, else the short one, else null; any error also yields null.
     */
    private static String attachmentName(AttachmentChunks chunk) {
        try {
            if (chunk.getAttachLongFileName() != null) {
                return chunk.getAttachLongFileName().getValue();
            }
            return chunk.getAttachFileName() == null ? null : chunk.getAttachFileName().getValue();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Subject of an embedded MSG, else its attachment filename. */
    private static String embeddedSubject(AttachmentChunks chunk) {
        // Used only to label a skipped embedded message in the stats.
        try {
            MAPIMessage nested = chunk.getEmbeddedMessage();
            if (nested != null) {
                // The nested message has not been through convertMessage, so missing chunks must
                // be switched to null here too.
                nested.setReturnNullOnMissingChunk(true);
                String subject = nested.getSubject();
                if (subject != null && !subject.isBlank()) {
                    return subject;
                }
            }
        } catch (Exception ignored) {
            // fall through to filename
        }
        return attachmentName(chunk);
    }

    private static String displayFrom(MAPIMessage msg) {
        try {
            return msg.getDisplayFrom();
        } catch (Exception e) {
            return null;
        }
    }

    private static String textBody(MAPIMessage msg) {
        try {
            return msg.getTextBody();
        } catch (Exception e) {
            return null;
        }
    }

    private static String htmlBody(MAPIMessage msg) {
        try {
            return msg.getHtmlBody();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the trimmed value of the first header whose name matches case-insensitively, e.g.
     * "Message-ID: <a@b> " gives "<a@b>"; folded continuation lines are not joined, and null input
     * or no match yields null.
     */
    static String findHeader(String[] headerLines, String name) {
        if (headerLines == null) {
            return null;
        }
        // The colon is part of the prefix, so "From" does not match a header named "From-Extra".
        String prefix = name.toLowerCase(Locale.ROOT) + ":";
        for (String line : headerLines) {
            if (line != null && line.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    /**
     * Collects each line starting with "Received:" (any case) as-is; continuation lines are not
     * appended, and null input gives an empty list.
     */
    private static List<String> receivedHeaders(String[] headerLines) {
        List<String> received = new ArrayList<>();
        if (headerLines == null) {
            return received;
        }
        for (String line : headerLines) {
            if (line != null && line.regionMatches(true, 0, "Received:", 0, "Received:".length())) {
                received.add(line);
            }
        }
        return received;
    }

    private static String firstNonBlank(String a, String b) {
        // Only the first value is tested: b is returned unchanged even when it is null or blank.
        return a != null && !a.isBlank() ? a : b;
    }
}
