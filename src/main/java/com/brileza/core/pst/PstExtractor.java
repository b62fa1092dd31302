/*
 * Reads PST/OST files with java-libpst and offers three walks over the folder tree:
 * exportToDirectory writes each message as an .eml file into a mirrored directory tree, extract
 * hands each MailItem to a consumer and records problems in ExtractStats, and scan collects only
 * sender and recipient addresses into an EmailCounter up to a limit. Every entry point opens the
 * file through openPst and closes it in a finally block. Each walk is depth-first, handling a
 * folder's messages before its subfolders. buildDocument is shared by export and extract and
 * recurses into embedded messages up to MAX_DEPTH, recording skips, errors and stats in a
 * RunState.
 */
package com.brileza.core.pst;

import com.brileza.core.archive.EmailCounter;
import com.brileza.core.extract.AddressFormatter;
import com.brileza.core.extract.EmlWriter;
import com.brileza.core.extract.ExtractStats;
import com.brileza.core.extract.MailItem;
import com.brileza.core.extract.MessageBuilder;
import com.pff.PSTAttachment;
import com.pff.PSTFile;
import com.pff.PSTFolder;
import com.pff.PSTMessage;
import com.pff.PSTRAFileContent;
import com.pff.PSTRecipient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/**
 * Walks every folder of a PST/OST and converts each message to the library's
 * cross-format {@link MailItem} model. Attachments over the size ceiling are
 * skipped (counted, reported).
 */
public final class PstExtractor {

    /** In-memory ceiling for a single attachment, in bytes (512 MB). */
    private static final int MAX_ATTACHMENT_BYTES = 512 * 1024 * 1024;

    /**
     * The builder and the writer are shared by every message this instance handles.
     */
    private final MessageBuilder messageBuilder = new MessageBuilder();
    /**
     * Used only by exportToDirectory; the streaming and scanning paths write no files.
     */
    private final EmlWriter emlWriter = new EmlWriter();

    /** Result counters for one export run. */
    public record Summary(int total, int saved, int attachments, List<String> errors) {
    }

    /** Drops "Unknown message type:" lines written to stderr. */
    static {
        // Runs once, when this class is initialised, and replaces System.err for the whole JVM.
        FilteredErrorStream.install();
    }

    /**
     * Opens a PST/OST, closing the file content again if opening fails.
     */
    static PSTFile openPst(File source) throws Exception {
        // Opening the content opens the file; if building the PSTFile then fails, the content is
        // closed before the original throwable is rethrown.
        PSTRAFileContent content = new PSTRAFileContent(source);
        try {
            return new PSTFile(content);
        } catch (Throwable t) {
            try {
                content.close();
            } catch (IOException ignored) {
                // Best effort; the original failure is what matters.
            }
            throw t;
        }
    }

    /** One-shot export: writes every message as an .eml into a directory tree. */
    public Summary exportToDirectory(File pstFile, Path outputDir, Consumer<Integer> progress)
            throws Exception {
        PSTFile pst = openPst(pstFile);
        try {
            // One RunState spans the whole tree, so message numbers in error lines and progress
            // counts run on across folders.
            RunState state = new RunState();
            exportFolder(pst.getRootFolder(), outputDir, "", state, progress);
            // Skipped-attachment counts and stats are gathered in the RunState but are not part of
            // the Summary.
            return new Summary(state.processed, state.saved, state.attachments, state.errors);
        } finally {
            closeFile(pst);
        }
    }

    /**
     * Streaming read: builds the {@link MailItem} for each message in turn and hands it to
     * {@code onMessage}. No output files are written here.
     */
    public void extract(File pstFile, Consumer<MailItem> onMessage, List<String> errors) throws Exception {
        // The one-element array only absorbs the problem count, which this overload discards.
        extract(pstFile, onMessage, errors, new int[1]);
    }

    /** As {@link #extract(File, Consumer, List)}; adds this run's problem count to {@code problemCount[0]}. */
    public void extract(File pstFile, Consumer<MailItem> onMessage, List<String> errors,
            int[] problemCount) throws Exception {
        ExtractStats stats = new ExtractStats();
        try {
            extract(pstFile, onMessage, errors, stats);
        } finally {
            // Added in finally, so a run that throws still reports the problems found so far; e.g.
            // 3 already in the array plus 2 found leaves 5.
            problemCount[0] += stats.totalProblems();
        }
    }

    /** As {@link #extract(File, Consumer, List, int[])}; reports a per-category breakdown. */
    public void extract(File pstFile, Consumer<MailItem> onMessage, List<String> errors,
            ExtractStats stats) throws Exception {
        PSTFile pst = openPst(pstFile);
        try {
            // The root folder gets an empty path, so top-level subfolders have plain names with no
            // leading slash.
            extractFolder(pst.getRootFolder(), "", onMessage, errors, stats);
        } finally {
            closeFile(pst);
        }
    }

    /** Cheap header-only sweep (no bodies/attachments) of senders and recipients. */
    public void scan(File pstFile, int limit, EmailCounter counter)
            throws Exception {
        // With no count listener, progress is not reported.
        scan(pstFile, limit, counter, null);
    }

    /** Header-only sweep, reporting the running scanned-message count to {@code onCount}. */
    public void scan(File pstFile, int limit, EmailCounter counter,
            LongConsumer onCount) throws Exception {
        PSTFile pst = openPst(pstFile);
        try {
            // The shared one-element counter makes the limit global: with limit 100, a first
            // folder of 60 messages leaves room for 40 from the next.
            scanFolder(pst.getRootFolder(), limit, new int[]{0}, counter, onCount);
        } finally {
            closeFile(pst);
        }
    }

    private void scanFolder(PSTFolder folder, int limit, int[] seen,
            EmailCounter counter, LongConsumer onCount) throws Exception {
        if (folder.getContentCount() > 0) {
            PSTMessage message = (PSTMessage) folder.getNextChild();
            // The limit is checked before each message is counted, so at most limit messages are
            // read across the whole tree.
            while (message != null && seen[0] < limit) {
                seen[0]++;
                try {
                    // The sent-representing address is preferred; null when both addresses are
                    // blank.
                    String sender = firstNonBlank(message.getSentRepresentingEmailAddress(),
                            message.getSenderEmailAddress(), null);
                    // An address starting with "/" is set to null, so only the recipient string is
                    // recorded for that message.
                    if (sender != null && sender.startsWith("/")) {
                        sender = null; // Exchange X.500 path, not usable
                    }
                    StringBuilder rcpt = new StringBuilder();
                    int count = message.getNumberOfRecipients();
                    // Only the first 25 recipients of a message are read.
                    for (int i = 0; i < count && i < 25; i++) {
                        try {
                            String addr = message.getRecipient(i).getSmtpAddress();
                            if (addr != null) {
                                rcpt.append(' ').append(addr);
                            }
                        } catch (Exception ignored) {
                            // Skip an unreadable recipient.
                        }
                    }
                    counter.add(new String[]{sender, rcpt.toString()});
                } catch (Exception ignored) {
                    // Skip an unreadable message.
                }
                // Reported after every message, including ones that threw and were skipped.
                if (onCount != null) {
                    onCount.accept(seen[0]);
                }
                message = (PSTMessage) folder.getNextChild();
            }
        }
        // Once the limit is reached, no further subfolders are entered at this level or below.
        if (seen[0] < limit && folder.hasSubfolders()) {
            for (PSTFolder sub : folder.getSubFolders()) {
                scanFolder(sub, limit, seen, counter, onCount);
            }
        }
    }

    static void closeFile(PSTFile pst) {
        try {
            // Closes the underlying file handle; any failure is swallowed so it cannot hide an
            // earlier exception from the walk.
            pst.getFileHandle().close();
        } catch (Exception ignored) {
            // Best effort.
        }
    }

    /**
     * Streams one folder's messages to the consumer, then recurses into subfolders with "/"-joined
     * paths; errors thrown while building a message or inside the consumer are recorded as "path:
     * exception" and the walk continues.
     */
    private void extractFolder(PSTFolder folder, String folderPath, Consumer<MailItem> onMessage,
            List<String> errors, ExtractStats stats) throws Exception {
        // Counters are per folder here; only stats and attachment error lines reach the caller.
        RunState state = new RunState();
        // The declared count is kept to compare with the number of messages the cursor actually
        // returns.
        int contentCount = folder.getContentCount();
        if (contentCount > 0) {
            PSTMessage message = (PSTMessage) folder.getNextChild();
            int enumerated = 0;
            while (message != null) {
                enumerated++;
                try {
                    onMessage.accept(buildDocument(message, folderPath, state));
                } catch (Exception e) {
                    errors.add(folderPath + ": " + e);
                }
                message = (PSTMessage) folder.getNextChild();
            }
            // Fewer messages were enumerated than the folder declares.
            if (enumerated < contentCount) {
                state.skipped++;
                if (isSearchFolder(folder)) {
                    // A Search Folder only aliases messages of other folders.
                    state.stats.addSearchHits(contentCount - enumerated);
                } else {
                    state.stats.addMissing(contentCount - enumerated);
                }
            }
        }
        // The folder's stats and attachment errors are passed up before its subfolders are walked,
        // so they follow this folder's message errors in the list.
        stats.merge(state.stats);
        errors.addAll(state.errors);
        if (folder.hasSubfolders()) {
            for (PSTFolder sub : folder.getSubFolders()) {
                String safeName = sanitizeFolderName(sub.getDisplayName());
                // Builds paths such as "Inbox/Projects" from sanitised display names.
                String subPath = folderPath.isEmpty() ? safeName : folderPath + "/" + safeName;
                extractFolder(sub, subPath, onMessage, errors, stats);
            }
        }
    }

    /**
     * Writes one folder's messages as .eml files under root plus the folder path, then recurses; a
     * failing message is recorded as "path msg#N: exception" and does not stop the run.
     */
    private void exportFolder(PSTFolder folder, Path root, String folderPath,
            RunState state, Consumer<Integer> progress) throws Exception {
        // The top folder writes into root itself; others resolve their "/"-joined relative path
        // against it.
        Path folderDir = folderPath.isEmpty() ? root : root.resolve(folderPath);

        if (folder.getContentCount() > 0) {
            PSTMessage message = (PSTMessage) folder.getNextChild();
            while (message != null) {
                state.processed++;
                try {
                    MailItem document = buildDocument(message, folderPath, state);
                    byte[] eml = messageBuilder.buildMessage(document);
                    emlWriter.writeEml(folderDir, document.sentDate(), document.subject(), eml);
                    state.saved++;
                } catch (Exception e) {
                    state.errors.add(folderPath + " msg#" + state.processed + ": " + e);
                }
                // Progress fires at every hundredth message of the whole run (100, 200, ...), not
                // per folder.
                if (progress != null && state.processed % 100 == 0) {
                    progress.accept(state.processed);
                }
                message = (PSTMessage) folder.getNextChild();
            }
        }

        if (folder.hasSubfolders()) {
            for (PSTFolder sub : folder.getSubFolders()) {
                String safeName = sanitizeFolderName(sub.getDisplayName());
                String subPath = folderPath.isEmpty() ? safeName : folderPath + "/" + safeName;
                exportFolder(sub, root, subPath, state, progress);
            }
        }
    }

    private MailItem buildDocument(PSTMessage message, String folderPath, RunState state) {
        return buildDocument(message, folderPath, state, 0);
    }

    private MailItem buildDocument(PSTMessage message, String folderPath, RunState state, int depth) {
        // The raw transport headers feed both the Received list and the From fallback below.
        String transportHeaders = message.getTransportMessageHeaders();
        List<String> received = receivedHeaders(transportHeaders);

        String from = firstNonBlank(
                message.getSentRepresentingEmailAddress(),
                message.getSenderEmailAddress(),
                null);
        // Fall back to the transport-header From when the item carries an internal
        // (X.500 / "/") address.
        if (from == null || from.startsWith("/")) {
            // headerValue unfolds continuation lines, so a folded From header comes back as one
            // line.
            String headerFrom = headerValue(transportHeaders, "From");
            if (headerFrom != null && !headerFrom.isBlank()) {
                from = headerFrom;
            }
        }

        List<MailItem.Attachment> atts = new ArrayList<>();
        int embedded = 0;
        // Each attachment is handled in its own try, so one unreadable attachment is recorded as
        // damaged without losing the message.
        int count = message.getNumberOfAttachments();
        for (int i = 0; i < count; i++) {
            try {
                PSTAttachment att = message.getAttachment(i);
                if (att.getAttachMethod() == PSTAttachment.ATTACHMENT_METHOD_EMBEDDED) {
                    // An embedded message expands to its own nested .eml (recursively).
                    MailItem.Attachment nested = depth < MAX_DEPTH
                            ? embeddedDocument(att, folderPath, state, depth) : null;
                    if (nested != null) {
                        atts.add(nested);
                        embedded++;
                    } else {
                        state.skipped++;
                        state.stats.countEmbedded(embeddedSubject(att));
                    }
                    continue;
                }
                // Null covers both negative sizes and sizes above the ceiling, and both are
                // counted as too big.
                byte[] data = readAttachmentBytes(att);
                if (data == null) {
                    state.skipped++;
                    state.stats.countTooBig(attachmentName(att));
                    continue;
                }
                // Name order is long file name, then short file name, then "attachment".
                String name = firstNonBlank(att.getLongFilename(), att.getFilename(), "attachment");
                atts.add(new MailItem.Attachment(name, att.getMimeTag(), data));
                // Counts plain attachments only; expanded embedded messages are counted in
                // embedded instead.
                state.attachments++;
            } catch (Exception e) {
                state.errors.add(folderPath + " attachment: " + e);
                state.skipped++;
                // The name is looked up again by index because the attachment object may never
                // have been obtained.
                state.stats.countDamaged(attachmentNameAt(message, i));
            }
        }

        // Sent date is the delivery time, else the client submit time; either may be null.
        return new MailItem(
                message.getInternetMessageId(),
                from,
                message.getDisplayTo(),
                message.getDisplayCC(),
                message.getSubject(),
                message.getMessageDeliveryTime() != null
                        ? message.getMessageDeliveryTime()
                        : message.getClientSubmitTime(),
                received,
                message.getBody(),
                message.getBodyHTML(),
                atts,
                folderPath,
                messageClass(message),
                embedded,
                AddressFormatter.formatRecipients(message.getDisplayTo(),
                        recipientsOfType(message, PSTRecipient.MAPI_TO)),
                AddressFormatter.formatRecipients(message.getDisplayCC(),
                        recipientsOfType(message, PSTRecipient.MAPI_CC))
        );
    }

    /** Recipients of one type, with their best SMTP address (empty list on any failure). */
    private static List<AddressFormatter.AddressEntry> recipientsOfType(PSTMessage message, int type) {
        // Keeps only recipients of the given MAPI type, preferring the SMTP address over the
        // stored email address; unreadable recipients are skipped, and any wider failure returns
        // what was gathered so far.
        List<AddressFormatter.AddressEntry> out = new ArrayList<>();
        try {
            int n = message.getNumberOfRecipients();
            for (int i = 0; i < n; i++) {
                try {
                    PSTRecipient r = message.getRecipient(i);
                    if (r.getRecipientType() == type) {
                        String smtp = r.getSmtpAddress();
                        String mail = (smtp != null && !smtp.isBlank()) ? smtp : r.getEmailAddress();
                        out.add(new AddressFormatter.AddressEntry(r.getDisplayName(), mail));
                    }
                } catch (Exception ignored) {
                    // Skip an unreadable recipient.
                }
            }
        } catch (Exception ignored) {
            // Fall back to the display string alone.
        }
        return out;
    }

    /** Builds a message/rfc822 attachment from an embedded-message attachment, or null. */
    private MailItem.Attachment embeddedDocument(PSTAttachment att, String folderPath, RunState state, int depth) {
        try {
            // Null when the embedded message cannot be read, which the caller counts as skipped.
            PSTMessage nested = att.getEmbeddedPSTMessage();
            if (nested == null) {
                return null;
            }
            // The nested message shares the parent's RunState, so its attachment counts, skips and
            // errors add to the same run or folder.
            MailItem item = buildDocument(nested, folderPath, state, depth + 1);
            byte[] eml = messageBuilder.buildMessage(item);
            String name = item.subject();
            if (name == null || name.isBlank()) {
                name = attachmentName(att);
            }
            return new MailItem.Attachment(MailItem.toSafeFileName(name), MailItem.MESSAGE_RFC822, eml);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    private static final int MAX_DEPTH = 8;

    private static String messageClass(PSTMessage message) {
        try {
            // A failure reading the class yields null rather than dropping the message.
            return message.getMessageClass();
        } catch (Exception e) {
            return null;
        }
    }

    /** Node type of Search Folder descriptors (low five bits of the node id). */
    private static final long SEARCH_FOLDER_TYPE = 3L;

    private static boolean isSearchFolder(PSTFolder folder) {
        try {
            // Masks the low five bits of the node id; e.g. 0x23 & 0x1F = 3, which marks a search
            // folder.
            return (folder.getDescriptorNodeId() & 0x1FL) == SEARCH_FOLDER_TYPE;
        } catch (Exception e) {
            return false;
        }
    }

    private static String attachmentName(PSTAttachment att) {
        try {
            // Long file name, then short file name, then display name; the display name is
            // returned unchecked even if blank.
            return firstNonBlank(att.getLongFilename(), att.getFilename(), att.getDisplayName());
        } catch (Exception e) {
            return null;
        }
    }

    private static String attachmentNameAt(PSTMessage message, int index) {
        try {
            // Returns null if the attachment cannot be fetched again at this index.
            return attachmentName(message.getAttachment(index));
        } catch (Exception e) {
            return null;
        }
    }

    /** Subject of an embedded message, falling back to the filename. */
    private static String embeddedSubject(PSTAttachment att) {
        try {
            PSTMessage nested = att.getEmbeddedPSTMessage();
            // The subject labels the stats entry; a blank or unreadable subject falls back to the
            // attachment name.
            if (nested != null && nested.getSubject() != null && !nested.getSubject().isBlank()) {
                return nested.getSubject();
            }
        } catch (Exception ignored) {
            // Embedded message unreadable; fall through to the filename.
        }
        return attachmentName(att);
    }

    /**
     * Returns the first header whose name matches case-insensitively, joining folded lines with
     * single spaces; e.g. "From: A\r\n <a@x>" gives "A <a@x>". The scan stops at the next line
     * that is not a continuation.
     */
    static String headerValue(String transportHeaders, String name) {
        if (transportHeaders == null || transportHeaders.isBlank()) {
            return null;
        }
        String prefix = name.toLowerCase(Locale.ROOT) + ":";
        StringBuilder out = null;
        for (String line : transportHeaders.split("\r?\n")) {
            if (out != null) {
                if (line.startsWith(" ") || line.startsWith("\t")) {
                    out.append(' ').append(line.trim());
                    continue;
                }
                break;
            }
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith(prefix)) {
                out = new StringBuilder(line.substring(prefix.length()).trim());
            }
        }
        return out == null ? null : out.toString();
    }

    /**
     * Groups each Received header with its continuation lines, keeping the folds as CRLF, so
     * "Received: a\r\n b" yields one entry "Received: a\r\n b"; other headers end the current
     * group.
     */
    static List<String> receivedHeaders(String transportHeaders) {
        List<String> received = new ArrayList<>();
        if (transportHeaders == null || transportHeaders.isBlank()) {
            return received;
        }
        StringBuilder current = null;
        for (String line : transportHeaders.split("\r?\n")) {
            // Matches "Received:" in any case at the start of the line; a new Received header
            // closes the previous group.
            boolean isReceived = line.regionMatches(true, 0, "Received:", 0, "Received:".length());
            if (isReceived) {
                if (current != null) {
                    received.add(current.toString());
                }
                current = new StringBuilder(line);
                continue;
            }
            if (current != null && (line.startsWith(" ") || line.startsWith("\t"))) {
                current.append("\r\n").append(line);
                continue;
            }
            if (current != null) {
                received.add(current.toString());
                current = null;
            }
        }
        // Flushes a Received group that runs to the end of the headers.
        if (current != null) {
            received.add(current.toString());
        }
        return received;
    }

    private static byte[] readAttachmentBytes(PSTAttachment attachment) throws Exception {
        long size = attachment.getFilesize();
        // The declared size decides: 0 gives an empty array, while a negative size or one above
        // 536,870,912 bytes gives null without reading the stream.
        if (size <= 0 || size > MAX_ATTACHMENT_BYTES) {
            // Empty, negative or over the ceiling: nothing to buffer.
            return size == 0 ? new byte[0] : null;
        }
        // The stream is read fully into memory and closed by try-with-resources.
        try (InputStream in = attachment.getFileInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String sanitizeFolderName(String name) {
        if (name == null || name.isBlank()) {
            return "folder";
        }
        // Replaces characters that are reserved in Windows file names with "_", then trims; e.g.
        // "Q1/Q2: plans" becomes "Q1_Q2_ plans".
        String cleaned = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // "." and ".." would name the current or parent directory.
        return cleaned.matches("\\.+") ? cleaned.replace('.', '_') : cleaned;
    }

    /**
     * a and b must be non-blank to be chosen; c is the fallback and is returned unchecked.
     */
    private static String firstNonBlank(String a, String b, String c) {
        if (a != null && !a.isBlank()) {
            return a;
        }
        if (b != null && !b.isBlank()) {
            return b;
        }
        return c;
    }

    /**
     * Mutable counters for one export run, or for one folder during extract; embedded messages add
     * to the RunState of the message that holds them.
     */
    private static final class RunState {
        int processed;
        int saved;
        int attachments;
        int skipped;
        final ExtractStats stats = new ExtractStats();
        final List<String> errors = new ArrayList<>();
    }
}
