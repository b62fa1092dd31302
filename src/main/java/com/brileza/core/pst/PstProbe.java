package com.brileza.core.pst;

import com.pff.PSTFile;
import com.pff.PSTFolder;
import com.pff.PSTMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Quick look into a PST/OST without converting anything: its format, how many folders and
 * messages it holds, and how many of those carry an Internet Message-ID.
 */
public final class PstProbe {

    /** What one probe found; {@code errors} names the folder of each unreadable entry. */
    public record ProbeResult(File file, String format, int folders, int messages,
            int messagesWithId, List<String> sampleSubjects, List<String> errors) {
    }

    /**
     * Probes {@code pstFile}, keeping the first {@code sampleSize} non-blank subjects. A file
     * that cannot be opened throws; unreadable folders and messages become error lines.
     */
    public ProbeResult probe(File pstFile, int sampleSize) throws Exception {
        PSTFile pst = PstExtractor.openPst(pstFile);
        try {
            Counts counts = new Counts(sampleSize);
            probeFolder(pst.getRootFolder(), "", counts);
            return new ProbeResult(pstFile, formatName(pst.getPSTFileType()), counts.folders,
                    counts.messages, counts.messagesWithId, counts.subjects, counts.errors);
        } finally {
            PstExtractor.closeFile(pst);
        }
    }

    private static String formatName(int type) {
        return switch (type) {
            case PSTFile.PST_TYPE_ANSI -> "ANSI";
            case PSTFile.PST_TYPE_UNICODE -> "Unicode";
            case PSTFile.PST_TYPE_2013_UNICODE -> "Unicode (4K pages, 2013)";
            default -> String.valueOf(type);
        };
    }

    private static void probeFolder(PSTFolder folder, String folderPath, Counts counts) {
        try {
            if (folder.getContentCount() > 0) {
                PSTMessage message = (PSTMessage) folder.getNextChild();
                while (message != null) {
                    counts.messages++;
                    try {
                        String id = message.getInternetMessageId();
                        if (id != null && !id.isBlank()) {
                            counts.messagesWithId++;
                        }
                        String subject = message.getSubject();
                        if (subject != null && !subject.isBlank() && counts.subjects.size() < counts.sampleSize) {
                            counts.subjects.add(subject);
                        }
                    } catch (Exception e) {
                        counts.errors.add(folderPath + " msg#" + counts.messages + ": " + e);
                    }
                    message = (PSTMessage) folder.getNextChild();
                }
            }
            if (folder.hasSubfolders()) {
                for (PSTFolder sub : folder.getSubFolders()) {
                    counts.folders++;
                    String name = sub.getDisplayName();
                    probeFolder(sub, folderPath.isEmpty() ? name : folderPath + "/" + name, counts);
                }
            }
        } catch (Exception e) {
            // The folder's remaining entries are given up; its siblings are still probed.
            counts.errors.add(folderPath + ": " + e);
        }
    }

    /** Running totals of one probe. */
    private static final class Counts {
        final int sampleSize;
        int folders;
        int messages;
        int messagesWithId;
        final List<String> subjects = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        Counts(int sampleSize) {
            this.sampleSize = sampleSize;
        }
    }
}
