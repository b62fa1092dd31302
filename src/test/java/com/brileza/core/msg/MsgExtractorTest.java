/*
 * Runs MsgExtractor over two fixture messages opened through TestDocuments and checks the
 * resulting MailItem. It covers the header fields and body of a plain message, and how a message
 * embedded in another is turned into an attachment.
 */
package com.brileza.core.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brileza.core.TestDocuments;
import com.brileza.core.extract.MailItem;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class MsgExtractorTest {

    /**
     * The stream is closed once extraction returns. The empty second argument matches the empty
     * folder() checked in the first test.
     */
    private static MailItem read(String name) throws Exception {
        try (InputStream in = TestDocuments.open(name)) {
            return new MsgExtractor().extract(in, "");
        }
    }

    @Test
    void extractReadsHeadersAndBody() throws Exception {
        MailItem item = read("testMSG.msg");

        assertEquals("MIME registry use cases", item.subject());
        assertEquals("<510143ac0901291116s5f368dfby9d6423ce61acc36a@mail.gmail.com>", item.messageId());
        assertEquals("Jukka Zitting <jukka.zitting@gmail.com>", item.from());
        assertTrue(item.textBody().startsWith("Hi,"), item.textBody());
        assertEquals("", item.folder());
    }

    @Test
    void anEmbeddedMessageBecomesAnRfc822AttachmentNamedBySubject() throws Exception {
        MailItem item = read("testMSG_att_msg.msg");

        // The first attachment is the embedded message, named from its subject with .eml appended;
        // the fixture carries a second attachment besides it.
        MailItem.Attachment embedded = item.attachments().getFirst();
        assertEquals("Test Attachment.eml", embedded.fileName());
        assertEquals("message/rfc822", embedded.contentType());
        assertTrue(new String(embedded.bytes(), StandardCharsets.UTF_8).contains("Subject: Test Attachment"));
        assertEquals(2, item.attachments().size());
    }
}
