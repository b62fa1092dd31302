package com.brileza.core.extract;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

/**
 * Assembles an RFC 822 message from a {@link MailItem}.
 *
 * <p>The message without attachments is single-part (text or HTML, or
 * multipart/alternative when both exist); with attachments, multipart/mixed. The
 * emptiness checks use {@code !isBlank()}, not {@code != null}.</p>
 *
 * <p>The shared Mail {@link Session} is a process-wide singleton and
 * {@link #buildMessage} touches no mutable instance state.</p>
 */
public final class MessageBuilder {
    /** Shared, process-wide mail session (used only to format MIME). */
    private static final Session session = Session.getInstance(new Properties());

    /**
     * Build the RFC 822 bytes for one item.
     *
     * @param item the message to render
     * @return the serialized MIME bytes
     * @throws Exception if MIME composition or serialization fails
     */
    public byte[] buildMessage(MailItem item) throws Exception {
        // saveChanges calls updateMessageID; this override keeps the item's own Message-ID instead
        // of minting a new one.
        MimeMessage message = new MimeMessage(session) {
            @Override
            protected void updateMessageID() throws MessagingException {
                if (item.messageId() != null && !item.messageId().isBlank()) {
                    setHeader("Message-ID", item.messageId().trim());
                } else {
                    // Only a missing or blank ID gets a generated Message-ID.
                    super.updateMessageID();
                }
            }
        };

        // Replay raw header lines if available.
        if (item.headers() != null) {
            for (String header : item.headers()) {
                // Raw header lines go in first. setSentDate and setSubject below replace a
                // replayed Date or Subject, while From/To/Cc are added with addHeader.
                message.addHeaderLine(header);
            }
        }

        if (hasText(item.from())) {
            message.addHeader("From", formatAddresses(item.from()));
        }

        // A raw To/Cc value is folded and written as-is; otherwise the parsed list is used.
        if (hasText(item.toRaw())) {
            // The 4 is the length of "To: " (and of "Cc: "), so folding accounts for the header
            // name on the first line.
            message.addHeader("To", MimeUtility.fold(4, item.toRaw()));
        } else if (hasText(item.to())) {
            message.addHeader("To", formatAddresses(item.to()));
        }
        if (hasText(item.ccRaw())) {
            message.addHeader("Cc", MimeUtility.fold(4, item.ccRaw()));
        } else if (hasText(item.cc())) {
            message.addHeader("Cc", formatAddresses(item.cc()));
        }

        if (item.sentDate() != null) {
            message.setSentDate(item.sentDate());
        }
        // A null subject is written as an empty Subject header; the UTF-8 charset lets non-ASCII
        // subjects be encoded.
        message.setSubject(item.subject() == null ? "" : item.subject(), "UTF-8");

        boolean hasAttachments = item.attachments() != null && !item.attachments().isEmpty();
        if (hasAttachments) {
            MimeMultipart mixed = new MimeMultipart("mixed");
            MimeBodyPart bodyPart = new MimeBodyPart();
            // The body is always the first part of the mixed multipart, ahead of the attachments.
            fillBody(bodyPart, item);
            mixed.addBodyPart(bodyPart);
            for (MailItem.Attachment att : item.attachments()) {
                MimeBodyPart part = new MimeBodyPart();
                // A blank content type falls back to application/octet-stream.
                String contentType = hasText(att.contentType()) ? att.contentType()
                        : "application/octet-stream";
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(att.bytes(), contentType)));
                part.setFileName(att.fileName() == null ? "attachment" : att.fileName());
                part.setDisposition("attachment");
                // Embedded messages declare 7bit or 8bit so their bytes pass through unchanged.
                if (MailItem.MESSAGE_RFC822.equals(contentType)) {
                    part.setHeader("Content-Transfer-Encoding",
                            isSevenBit(att.bytes()) ? "7bit" : "8bit");
                }
                mixed.addBodyPart(part);
            }
            message.setContent(mixed);
        } else {
            fillBody(message, item);
        }

        // saveChanges fills in MIME headers and the Message-ID before serialization.
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
        message.writeTo(out);
        return out.toByteArray();
    }

    /**
     * Fill in the text/html body. If both are present → alternative; otherwise just one.
     *
     * @param part the content-bearing part to fill (a {@link MimeMessage} or body part)
     * @param item the source message carrying the plain/HTML bodies
     * @throws Exception if MIME composition fails
     */
    private void fillBody(MimePart part, MailItem item) throws Exception {
        boolean hasText = hasText(item.textBody());
        boolean hasHtml = hasText(item.htmlBody());
        if (hasText && hasHtml) {
            MimeMultipart alternative = new MimeMultipart("alternative");
            MimeBodyPart text = new MimeBodyPart();
            text.setText(item.textBody(), "UTF-8");
            MimeBodyPart html = new MimeBodyPart();
            html.setContent(item.htmlBody(), "text/html; charset=UTF-8");
            alternative.addBodyPart(text);
            alternative.addBodyPart(html);
            // The multipart's own content type is passed so the alternative boundary parameter is
            // kept.
            part.setContent(alternative, alternative.getContentType());
        } else if (hasHtml) {
            part.setContent(item.htmlBody(), "text/html; charset=UTF-8");
        } else {
            // With neither body present, an empty text part is written so the message always has a
            // body.
            part.setText(hasText ? item.textBody() : "", "UTF-8");
        }
    }

    /**
     * Parse an address list into a header value whose non-ASCII names are encoded
     * (RFC 2047). A list that cannot be parsed is passed through verbatim.
     *
     * @param raw the raw address list
     * @return an RFC 822 header value, or the input verbatim if it cannot be parsed
     */
    private String formatAddresses(String raw) {
        try {
            // Non-strict parsing accepts lenient address syntax; on a parse failure the raw text
            // is returned.
            InternetAddress[] parsed = InternetAddress.parse(raw, false);
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < parsed.length; i++) {
                if (i > 0) {
                    value.append(", ");
                }
                value.append(parsed[i].toString());
            }
            return value.toString();
        } catch (Exception e) {
            // Unparseable address list: better the raw string than dropping the recipients.
            return raw;
        }
    }

    /**
     * A payload is 7-bit if every byte is below 0x80.
     */
    private static boolean isSevenBit(byte[] bytes) {
        for (byte b : bytes) {
            // Java bytes are signed, so any byte 0x80 or above is negative.
            if (b < 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasText(String s) {
        return s != null && !s.isBlank();
    }
}
