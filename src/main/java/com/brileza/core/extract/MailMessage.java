package com.brileza.core.extract;

import java.util.Date;
import java.util.List;

/**
 * Modell einer E-Mail, aus dem der {@link MessageBuilder} eine Nachricht zusammensetzt:
 * Kopfzeilen, Text- und HTML-Koerper sowie Dateianhaenge.
 *
 * <p>{@code headers} sind rohe {@code Name: Wert}-Zeilen zusaetzlicher Original-Kopfzeilen.
 */
public record MailMessage(
        String messageId,
        String from,
        String to,
        String cc,
        String subject,
        Date sentDate,
        List<String> headers,
        String textBody,
        String htmlBody,
        List<Attachment> attachments,
        String bcc) {

    /** Ein Dateianhang: Original-Dateiname, MIME-Typ und die Roh-Bytes. */
    public record Attachment(String fileName, String contentType, byte[] data) {
    }
}
