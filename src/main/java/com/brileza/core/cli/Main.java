/*
 * Runs a developer command-line tool that picks a subcommand from the first argument and hands the
 * remaining arguments to one handler per command. The handlers cover scanning folders for
 * duplicate containers, probing or extracting a PST, archiving mail, and generating, signing and
 * checking licenses. Each handler checks its own argument count and prints a usage line instead of
 * failing when arguments are missing. Results go to standard output; exceptions other than those
 * caught in license-verify propagate out of main.
 */
package com.brileza.core.cli;

import com.brileza.core.archive.MailArchiver;
import com.brileza.core.i18n.LanguagePacks;
import com.brileza.core.license.LicenseManager;
import com.brileza.core.pst.PstExtractor;
import com.brileza.core.pst.PstProbe;
import com.brileza.core.scan.FileScanner;
import com.brileza.core.scan.ScannedFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Developer CLI: exercises the core against real paths from the shell.
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            printUsage();
            return;
        }
        // Runs only after the empty-argument check, so a bare invocation prints usage without this
        // step, while every other path runs it before dispatch.
        LanguagePacks.applyLanguage();
        switch (args[0]) {
            case "scan" -> runScan(args);
            case "pst-info" -> runPstInfo(args);
            case "extract" -> runExtract(args);
            case "archive" -> runArchive(args);
            case "license-keygen" -> runLicenseKeygen(args);
            case "license-sign" -> runLicenseSign(args);
            case "license-verify" -> runLicenseVerify(args);
            // An unknown subcommand falls back to the general usage text rather than an error.
            default -> printUsage();
        }
    }

    /** Vendor tool: generate a keypair; the private key goes to a file, the public key is printed. */
    private static void runLicenseKeygen(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: license-keygen <private-key-out-file>");
            return;
        }
        KeyPair kp = LicenseManager.generateKeyPair();
        Base64.Encoder b64 = Base64.getEncoder();
        Path privateFile = Path.of(args[1]);
        // The path is made absolute first because a bare relative file name has no parent, and
        // createDirectories would then receive null; writeString fails if the parent directory is
        // missing.
        Files.createDirectories(privateFile.toAbsolutePath().getParent());
        Files.writeString(privateFile, b64.encodeToString(kp.getPrivate().getEncoded()));
        System.out.println("PRIVATE key written to " + privateFile + " - guard it; it mints licenses.");
        System.out.println("PUBLIC key (embed in LicenseManager.PUBLIC_KEY_B64):");
        System.out.println(b64.encodeToString(kp.getPublic().getEncoded()));
    }

    /**
     * Vendor tool: mint a license. Entitlement is either a single major (BrileZa only)
     * or a multi-product spec "EML:2,PIC:1,DOC:1".
     */
    private static void runLicenseSign(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("usage: license-sign <private-key-file> <email> <edition> [issued] [entitlement]");
            System.out.println("  entitlement is either a single major version (BrileZa only, e.g. 2)");
            System.out.println("  or a multi-product spec CODE:ver,CODE:ver (e.g. EML:2,PIC:1,DOC:1).");
            System.out.println("  codes: EML=BrileZa PIC=PictureAttic DOC=DocAttic CHT=ChatAttic CON=ContactAttic");
            return;
        }
        // Trimming drops the trailing newline a text editor may add, since the basic Base64
        // decoder rejects whitespace.
        byte[] privateKey = Base64.getDecoder().decode(Files.readString(Path.of(args[1])).trim());
        // Without an explicit issued argument, today's date in the JVM's default time zone is
        // used, formatted yyyy-MM-dd.
        String issued = args.length > 4 ? args[4]
                : new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // Omitting the entitlement argument issues a single-major entitlement of 1.
        String entitlementArg = args.length > 5 ? args[5] : "1";
        String license;
        // Any colon or comma selects the multi-product form: "EML:2,PIC:1" goes to
        // parseEntitlements, while "2" goes to Integer.parseInt, which throws
        // NumberFormatException on other text and ends the command.
        if (entitlementArg.contains(":") || entitlementArg.contains(",")) {
            java.util.Map<String, Integer> ents = LicenseManager.parseEntitlements(entitlementArg);
            license = LicenseManager.issue(args[2], args[3], issued, ents, privateKey);
        } else {
            license = LicenseManager.issue(args[2], args[3], issued, Integer.parseInt(entitlementArg), privateKey);
        }
        System.out.println(license);
    }

    /** Vendor tool: verify a pasted license. */
    private static void runLicenseVerify(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: license-verify <license-string>");
            return;
        }
        try {
            // Any exception from verification, whatever its type, is reported as INVALID with its
            // message instead of propagating.
            LicenseManager.LicenseInfo info = new LicenseManager().verify(args[1]);
            // Each entitlement becomes a product name plus its maximum version, joined with
            // commas, for example a name followed by " (up to v2)".
            String ents = info.entitlements().entrySet().stream()
                    .map(e -> com.brileza.core.license.ProductCodes.name(e.getKey())
                            + " (up to v" + e.getValue() + ")")
                    .collect(java.util.stream.Collectors.joining(", "));
            System.out.println("VALID: " + info.email() + " (" + info.edition()
                    + ", issued " + info.issued() + ")");
            System.out.println("  unlocks: " + ents);
        } catch (Exception e) {
            System.out.println("INVALID: " + e.getMessage());
        }
    }

    private static void runArchive(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: archive <output-dir> <source> [source...]");
            return;
        }
        // Skips the subcommand and the output directory; every remaining argument is a source.
        List<Path> sources = Arrays.stream(args)
                .skip(2).map(Path::of).toList();
        var report = new MailArchiver()
                .archive(sources, Path.of(args[1]), System.out::println);
        System.out.printf("%nTOTAL: read %d, kept %d unique, %d duplicates, %d errors%n",
                report.read(), report.kept(), report.duplicates(), report.errors());
        System.out.println("report: " + Path.of(args[1]).resolve("report.txt"));
    }

    private static void runExtract(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: extract <file.pst> <output-dir>");
            return;
        }
        var summary = new PstExtractor().exportToDirectory(
                new File(args[1]),
                Path.of(args[2]),
                i -> System.out.println("  " + i + " messages..."));
        System.out.println("messages:    " + summary.total());
        System.out.println("written:     " + summary.saved());
        System.out.println("attachments: " + summary.attachments());
        System.out.println("errors:      " + summary.errors().size());
        // The error count covers all errors, but at most the first five are printed.
        summary.errors().stream().limit(5).forEach(e -> System.out.println("  " + e));
    }

    private static void runScan(String[] args) throws Exception {
        // All arguments after the subcommand are directories; an empty list triggers the usage
        // message.
        List<Path> dirs = Arrays.stream(args).skip(1).map(Path::of).toList();
        if (dirs.isEmpty()) {
            System.out.println("usage: scan <dir> [dir...]");
            return;
        }
        List<ScannedFile> files = new FileScanner()
                .scan(dirs, p -> System.out.println("  hashing " + p));

        // LinkedHashMap keeps groups in the order each hash is first seen, so output follows scan
        // order and the first file of each group stands for it; for hashes A, B, A this prints "3
        // containers, 2 byte-distinct", and the A line ends "(+1 identical)".
        Map<String, List<ScannedFile>> groups = new LinkedHashMap<>();
        for (ScannedFile f : files) {
            groups.computeIfAbsent(f.hash(), k -> new ArrayList<>()).add(f);
        }
        System.out.printf("%n%d containers, %d byte-distinct%n%n", files.size(), groups.size());
        for (var group : groups.entrySet()) {
            ScannedFile first = group.getValue().getFirst();
            // The type is left-padded to six columns and the size right-aligned in fourteen with
            // grouping separators.
            System.out.printf("%-6s %,14d bytes  %s%s%n",
                    first.type(), first.size(), first.path(),
                    group.getValue().size() > 1
                            ? "  (+" + (group.getValue().size() - 1) + " identical)" : "");
        }
    }

    private static void runPstInfo(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: pst-info <file.pst>");
            return;
        }
        PstProbe.ProbeResult r = new PstProbe().probe(new File(args[1]), 5);
        System.out.println("file:      " + r.file());
        System.out.println("format:    " + r.format());
        System.out.println("folders:   " + r.folders());
        System.out.println("messages:  " + r.messages());
        System.out.printf("message-id coverage: %d/%d (%.1f%%)%n",
                r.messagesWithId(), r.messages(),
                r.messages() == 0 ? 0.0 : 100.0 * r.messagesWithId() / r.messages());
        System.out.println("sample subjects: " + r.sampleSubjects());
        if (!r.errors().isEmpty()) {
            System.out.println("errors (" + r.errors().size() + "): "
                    + r.errors().subList(0, Math.min(5, r.errors().size())));
        }
    }

    private static void printUsage() {
        System.out.println("brileza-core developer CLI\n"
                + "  scan <dir> [dir...]   inventory mail containers with content signatures\n"
                + "  pst-info <file.pst>   probe a PST: format, counts, Message-ID coverage");
    }
}
