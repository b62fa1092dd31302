package com.brileza.core.archive;

/**
 * Receives the addresses of each message that {@code PstExtractor.scan} sweeps; the caller of
 * the scan hands one in.
 */
public interface EmailCounter {

    /**
     * One message: {@code {sender or null, the recipients' SMTP addresses separated by spaces}}.
     */
    void add(String[] addresses);
}
