package com.brileza.core.pst;

import java.io.PrintStream;

/**
 * A standard-error stream that drops lines starting with {@code "Unknown message type:"}.
 * Everything else written to the original stream passes through unchanged.
 *
 * {@link #install()} is idempotent and can be called from any extractor entry point.
 */
final class FilteredErrorStream extends PrintStream {

    static final String UNKNOWN_TYPE_PREFIX = "Unknown message type:";

    private FilteredErrorStream(PrintStream original) {
        // autoflush so console/log ordering stays correct
        super(original, true);
    }

    /** Installs the filtering stream once; safe to call repeatedly. */
    static synchronized void install() {
        // The type check keeps repeated calls from wrapping the stream twice.
        if (!(System.err instanceof FilteredErrorStream)) {
            System.setErr(new FilteredErrorStream(System.err));
        }
    }

    @Override
    public void println(String line) {
        // Only println(String) is filtered; other print and write calls pass through.
        if (line != null && line.startsWith(UNKNOWN_TYPE_PREFIX)) {
            return; // dropped
        }
        super.println(line);
    }
}
