/*
 * Builds messages with MessageBuilder and parses the bytes back with Jakarta Mail, checking the
 * MIME structure, headers and transfer encodings a mail reader would see.
 */
package com.brileza.core.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class MessageBuilderTest {

    /**
     * Every item has the same addresses, subject and a raw Received header line, so only the ID,
     * bodies and attachments vary.
     */
    private static MimeMessage build(String id, String text, String html, List<MailItem.Attachment> atts)
            throws Exception {
        MailItem item = new MailItem(id, "Ann <ann@x.org>", "bob@x.org", null, "Hello", null,
                List.of("Received: from a by b"), text, html, atts, "");
        byte[] eml = new MessageBuilder().buildMessage(item);
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(eml));
    }

    @Test
    void textAndHtmlGiveAlternativeAndTheMessageIdIsKept() throws Exception {
        // With both bodies, the message is multipart/alternative with the plain text first. The ID
        // is trimmed and kept, and the raw Received line is copied.
        MimeMessage message = build(" <id-1@x.org> ", "plain", "<p>html</p>", List.of());

        assertTrue(message.isMimeType("multipart/alternative"));
        Multipart parts = (Multipart) message.getContent();
        assertTrue(parts.getBodyPart(0).isMimeType("text/plain"));
        assertTrue(parts.getBodyPart(1).isMimeType("text/html"));
        assertEquals("<id-1@x.org>", message.getMessageID());
        assertEquals("from a by b", message.getHeader("Received")[0]);
        // A blank ID is replaced by a generated one that contains an "@".
        assertTrue(build(" ", "plain", null, List.of()).getMessageID().contains("@"));
    }

    @Test
    void attachmentsGiveMixedWithEmbeddedMessagesIn7or8bit() throws Exception {
        byte[] ascii = "Subject: inner\r\n\r\nhi\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] utf8 = "Subject: größe\r\n\r\nhi\r\n".getBytes(StandardCharsets.UTF_8);
        // Attachments make the message multipart/mixed, with the body first and then each
        // attachment in order.
        MimeMessage message = build(null, "plain", null, List.of(
                new MailItem.Attachment("a.eml", MailItem.MESSAGE_RFC822, ascii),
                new MailItem.Attachment("b.eml", MailItem.MESSAGE_RFC822, utf8),
                new MailItem.Attachment(null, " ", new byte[]{1, 2})));

        assertTrue(message.isMimeType("multipart/mixed"));
        Multipart parts = (Multipart) message.getContent();
        assertEquals(4, parts.getCount());
        assertTrue(parts.getBodyPart(0).isMimeType("text/plain"));
        // The ASCII embedded message is sent as 7bit and the UTF-8 one as 8bit. An attachment with
        // no name and a blank type becomes application/octet-stream named "attachment".
        assertEquals("7bit", parts.getBodyPart(1).getHeader("Content-Transfer-Encoding")[0]);
        assertEquals("8bit", parts.getBodyPart(2).getHeader("Content-Transfer-Encoding")[0]);
        BodyPart other = parts.getBodyPart(3);
        assertTrue(other.isMimeType("application/octet-stream"));
        assertEquals("attachment", other.getFileName());
        assertNotNull(message.getMessageID());
    }
}
