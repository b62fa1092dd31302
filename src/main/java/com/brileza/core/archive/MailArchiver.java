/*
 * Merges the messages of PST, OST and MSG containers, found by a file scan over the given sources,
 * into one output tree of .eml files, writing each message once, and then writes a plain-text
 * report. archive scans the sources and runs each container through the reader for its type. Every
 * message read passes to one shared callback, which counts it, builds a dedupe key and writes the
 * message only when the key is new. The key set, counters, error list and extract stats are locals
 * of one call, so duplicates are found across all containers of a run but not between runs. Report
 * lines are gathered during the loop and written last, after the output folder is created.
 */
package com.brileza.core.archive;

import com.brileza.core.dedupe.DedupeKey;
import com.brileza.core.extract.EmlWriter;
import com.brileza.core.extract.ExtractStats;
import com.brileza.core.extract.MailItem;
import com.brileza.core.extract.MessageBuilder;
import com.brileza.core.i18n.Messages;
import com.brileza.core.msg.MsgExtractor;
import com.brileza.core.pst.PstExtractor;
import com.brileza.core.scan.FileScanner;
import com.brileza.core.scan.FileType;
import com.brileza.core.scan.ScannedFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Merges the mail of several containers (PST, OST, MSG) into one folder of .eml files, each
 * message once, and writes {@code report.txt} beside them.
 */
public final class MailArchiver {

    /** The totals of one run; {@code errors} counts every error line. */
    public record Report(int read, int kept, int duplicates, int errors) {
    }

    /**
     * Both helpers are created once per archiver and reused for every message of every run.
     */
    private final MessageBuilder messageBuilder = new MessageBuilder();
    private final EmlWriter emlWriter = new EmlWriter();

    /**
     * Reads every container found in {@code sources} (files or folders), writes each message
     * not seen before under {@code outputDir} and logs one line per container.
     */
    public Report archive(List<Path> sources, Path outputDir, Consumer<String> log) throws IOException {
        // Kept in a local because its summary of skipped files is read again after the loop, for
        // the report.
        FileScanner scanner = new FileScanner();
        List<ScannedFile> containers = scanner.scan(sources, null);
        ExtractStats stats = new ExtractStats();
        List<String> errors = new ArrayList<>();
        Set<DedupeKey> seen = new HashSet<>();
        // An array rather than int locals, because the lambda below may only capture effectively
        // final variables. Each message the callback gets raises read, then either duplicates,
        // kept, or the error list.
        int[] counts = new int[3]; // read, kept, duplicates
        Consumer<MailItem> onMessage = item -> {
            counts[0]++;
            // The key uses the plain-text body, or the HTML body when the text is null or blank.
            String body = item.textBody() != null && !item.textBody().isBlank()
                    ? item.textBody() : item.htmlBody();
            // As DedupeKeyTest shows, a usable Message-ID alone makes the key. Without one, the
            // sender, recipients, subject and body bytes are hashed. A missing body is passed as
            // null, not as empty bytes.
            DedupeKey key = DedupeKey.forMessage(item.messageId(), item.from(), item.to(), item.cc(),
                    item.subject(), body == null ? null : body.getBytes(StandardCharsets.UTF_8));
            // Set.add returns false when an equal key is already there. The first copy read, in
            // container order, is written, and later copies are only counted.
            if (!seen.add(key)) {
                counts[2]++;
                return;
            }
            try {
                // The message goes under its source folder path, resolved against the output
                // folder. EmlWriter picks the file name and adds a numbered suffix on a clash.
                emlWriter.writeEml(outputDir.resolve(item.folder()), item.sentDate(), item.subject(),
                        messageBuilder.buildMessage(item));
                counts[1]++;
            } catch (Exception e) {
                // A message that fails to build or write costs one error line, and the run goes on
                // with the next message.
                errors.add(item.folder() + " \"" + item.subject() + "\": " + e);
            }
        };

        List<String> report = new ArrayList<>();
        report.add(Messages.get("report.title"));
        report.add(Messages.get("report.output", outputDir.toAbsolutePath()));
        // Containers are handled in scan order. The container line is logged and added to the
        // report before reading, so a container that then fails is still named.
        for (ScannedFile container : containers) {
            String line = Messages.get("report.container", container.path());
            log.accept(line);
            report.add(line);
            try {
                if (container.type() == FileType.MSG) {
                    MsgExtractor reader = new MsgExtractor();
                    try (InputStream in = Files.newInputStream(container.path())) {
                        // An MSG file holds a single message. It is given an empty folder path, so
                        // it is written straight into the output folder.
                        onMessage.accept(reader.extract(in, ""));
                    }
                    stats.merge(reader.getStats());
                } else {
                    // PstExtractor calls onMessage for each message, and adds its own error lines
                    // and stats directly to the shared list and stats.
                    new PstExtractor().extract(container.path().toFile(), onMessage, errors, stats);
                }
            } catch (Exception e) {
                // A container that cannot be opened or read becomes one error line with its path.
                // Messages it already handed to the callback stay counted and written.
                errors.add(container.path() + ": " + e);
            }
        }

        report.add(Messages.get("report.read", Messages.formatCount(counts[0])));
        report.add(Messages.get("report.kept", Messages.formatCount(counts[1])));
        report.add(Messages.get("report.duplicates", Messages.formatCount(counts[2])));
        report.add(Messages.get("report.errors", Messages.formatCount(errors.size())));
        // The left-out section appears only when some category is non-zero, and addCount leaves
        // out the zero ones.
        if (stats.totalProblems() > 0) {
            report.add(Messages.get("report.leftout"));
            addCount(report, "report.missing", stats.missing());
            addCount(report, "report.search", stats.search());
            addCount(report, "report.toobig", stats.tooBig());
            addCount(report, "report.damaged", stats.damaged());
            addCount(report, "report.embedded", stats.embedded());
            addCount(report, "report.empty", stats.empty());
            if (stats.example() != null) {
                report.add("  " + Messages.get("report.example", stats.example()));
            }
        }
        String skipped = scanner.describeSkipped();
        // describeSkipped returns an empty string when the scan skipped nothing.
        if (!skipped.isEmpty()) {
            report.add(skipped);
        }
        report.addAll(errors);
        // When no message was written, nothing has created the output folder yet, so it is made
        // here before the report is written.
        Files.createDirectories(outputDir);
        Files.write(outputDir.resolve("report.txt"), report, StandardCharsets.UTF_8);
        // The error total counts every line in the list: per message, per container, and those
        // PstExtractor added.
        return new Report(counts[0], counts[1], counts[2], errors.size());
    }

    private static void addCount(List<String> report, String key, int count) {
        if (count != 0) {
            report.add("  " + Messages.get(key, Messages.formatCount(count)));
        }
    }
}
