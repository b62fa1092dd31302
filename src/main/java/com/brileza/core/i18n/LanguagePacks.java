package com.brileza.core.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Sprachpakete: mitgelieferte (in der JAR unter {@code i18n/packs/}) und vom Nutzer
 * installierte (im Verzeichnis {@link #packDir()}). Ermittelt die einzustellende Sprache -
 * Systemeigenschaft, gespeicherte Wahl, Systemsprache - und stellt sie in {@link Messages} ein.
 *
 * <p>Gibt es zu einer Sprache ein mitgeliefertes und ein installiertes Paket, gilt das
 * installierte nur, wenn seine {@code pack.version} hoeher ist.
 */
public final class LanguagePacks {

    /** Dateiendung der Sprachpakete. */
    public static final String PACK_EXTENSION = ".lang";

    /** Englisch: die Grundtexte, ohne Paketdatei. */
    public static final LanguagePack ENGLISH = new LanguagePack("en", "English", null, false);

    /**
     * Ein Sprachpaket. {@link #path()} ist die installierte Datei oder {@code null};
     * {@link #installed()} ist {@code true}, wenn zu dieser Sprache ein Paket in der JAR
     * mitgeliefert wird.
     */
    public record LanguagePack(String code, String name, Path path, boolean installed) {
    }

    /**
     * Ein ungueltiges Sprachpaket. {@link #getApp()} nennt die Anwendung, fuer die das Paket
     * gedacht ist, wenn es fuer eine andere ist; sonst {@code null}.
     */
    public static final class InvalidPackException extends Exception {

        /**
         * Set only when pack.app is present but names another program.
         */
        private final String app;

        InvalidPackException(String message, String app) {
            super(message);
            this.app = app;
        }

        public String getApp() {
            return app;
        }
    }

    private LanguagePacks() {
    }

    /** Systemeigenschaft, die die Sprache vorgibt. */
    static final String LANG_PROPERTY = "brileza.lang";

    /** Systemeigenschaft fuer ein abweichendes Paketverzeichnis. */
    static final String LANGDIR_PROPERTY = "brileza.langdir";

    /** Erlaubte Sprachcodes, z. B. {@code de} oder {@code pt-BR}. */
    private static final Pattern LANG_CODE_PATTERN = Pattern.compile("[a-z]{2,3}(-[A-Za-z0-9]{2,8})*");

    /** Mindestanzahl an Schluesseln, die ein Paket mit den Grundtexten teilen muss. */
    private static final int MIN_SHARED_KEYS = 20;

    /** Ordner der mitgelieferten Pakete neben {@code messages.properties}. */
    private static final String PACKS_DIR = "packs";

    /** Datei im Paketverzeichnis mit der gespeicherten Sprachwahl. */
    private static final String SELECTED_FILE = "selected";

    /** Sprachen, die in der Liste der mitgelieferten Pakete zuerst stehen. */
    private static final List<String> PRIORITY_LANGS = List.of("de", "fr", "es", "pt", "ja");

    /** Zwischenspeicher der mitgelieferten Pakete. */
    private static volatile Map<String, Properties> bundledCache;

    /** Das Verzeichnis der installierten Pakete. */
    public static Path packDir() {
        String override = System.getProperty(LANGDIR_PROPERTY);
        // A blank property is ignored, and the path falls back to the home directory.
        if (override != null && !override.isBlank()) {
            return Path.of(override);
        }
        return Path.of(System.getProperty("user.home"), ".brileza", "lang");
    }

    /** Die in der JAR mitgelieferten Sprachpakete. */
    public static List<LanguagePack> listBundled() {
        List<LanguagePack> packs = new ArrayList<>();
        for (Map.Entry<String, Properties> entry : bundledPacks().entrySet()) {
            // The path is null for bundled packs. scanBundled guarantees pack.name is set.
            packs.add(new LanguagePack(entry.getKey(), packProperty(entry.getValue(), "pack.name"), null, true));
        }
        return packs;
    }

    /** Die gueltigen installierten Pakete, nach Dateiname geordnet. */
    public static List<LanguagePack> listInstalled() {
        List<LanguagePack> packs = new ArrayList<>();
        Path dir = packDir();
        if (!Files.isDirectory(dir)) {
            return packs;
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Sorting makes the order stable. Non-.lang files, such as the "selected" file, are
            // skipped.
            for (Path file : files.sorted().toList()) {
                if (!file.getFileName().toString().endsWith(PACK_EXTENSION)) {
                    continue;
                }
                try {
                    Properties pack = readPack(file);
                    // The code comes from pack.lang inside the file, not from the file name. Two
                    // files with the same code are both listed.
                    String code = packProperty(pack, "pack.lang");
                    packs.add(new LanguagePack(code, packProperty(pack, "pack.name"), file, bundledPacks().containsKey(code)));
                } catch (InvalidPackException | IOException e) {
                    // ungueltige Dateien werden uebersprungen
                }
            }
        } catch (IOException e) {
            // Verzeichnis nicht lesbar: bisher gefundene Pakete bleiben
        }
        return packs;
    }

    /**
     * Alle Sprachen: Englisch, dann die mitgelieferten Pakete, dann die nur installierten
     * Pakete nach Name sortiert.
     */
    public static List<LanguagePack> listAll() {
        List<LanguagePack> all = new ArrayList<>();
        all.add(ENGLISH);
        // Keyed by code, so among installed files with the same code the later file name wins.
        Map<String, LanguagePack> installed = new LinkedHashMap<>();
        for (LanguagePack pack : listInstalled()) {
            installed.put(pack.code(), pack);
        }
        for (LanguagePack pack : listBundled()) {
            // Removing it here keeps a bundled code out of the installed-only list below.
            LanguagePack file = installed.remove(pack.code());
            // auch installiert: Name aus dem geltenden Paket
            all.add(file == null ? pack : new LanguagePack(pack.code(), displayName(pack.code()), file.path(), true));
        }
        List<LanguagePack> installedOnly = new ArrayList<>(installed.values());
        // Names are never null, because readPack requires pack.name.
        installedOnly.sort(Comparator.comparing(LanguagePack::name));
        all.addAll(installedOnly);
        return all;
    }

    /**
     * Das Paket zu einem Sprachcode, mitgeliefert oder installiert; {@code null} fuer
     * Englisch oder wenn es keines gibt.
     */
    public static Properties findPack(String code) {
        if (code == null || "en".equals(code)) {
            return null;
        }
        Properties bundled = bundledPacks().get(code);
        Properties file = null;
        try {
            // Only the file named after the code is read here, and it is read again on every call.
            file = readPack(packDir().resolve(code + PACK_EXTENSION));
        } catch (InvalidPackException | IOException notUsable) {
            // keine oder ungueltige Datei
        }
        if (file == null) {
            return bundled;
        }
        if (bundled == null) {
            return file;
        }
        // die hoehere Version gewinnt, bei Gleichstand das mitgelieferte Paket
        return compareVersions(packProperty(file, "pack.version"), packProperty(bundled, "pack.version")) > 0
                ? file : bundled;
    }

    /** Vergleicht punktgetrennte Versionen teilweise numerisch; fehlende Teile zaehlen als 0. */
    static int compareVersions(String a, String b) {
        String[] left = a == null ? new String[0] : a.trim().split("\\.");
        String[] right = b == null ? new String[0] : b.trim().split("\\.");
        for (int index = 0; index < Math.max(left.length, right.length); index++) {
            // Example: "1.2" equals "1.2.0", and "2.x" equals "2.0".
            int comparison = Integer.compare(versionPart(left, index), versionPart(right, index));
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        try {
            // A part too large for an int also throws NumberFormatException and so counts as 0.
            return Integer.parseInt(parts[index].trim());
        } catch (NumberFormatException ex) {
            // nicht numerische Teile zaehlen als 0
            return 0;
        }
    }

    /**
     * Liest und prueft eine Paketdatei: {@code pack.app}, {@code pack.lang} und
     * {@code pack.name} muessen gesetzt sein, die Anwendung stimmen, der Sprachcode gueltig
     * sein und genug Schluessel mit den Grundtexten uebereinstimmen.
     */
    public static Properties readPack(Path file) throws InvalidPackException, IOException {
        // A null path or a directory is reported as InvalidPackException, not IOException.
        if (file == null || !Files.isRegularFile(file)) {
            throw new InvalidPackException("not a file", null);
        }
        Properties pack;
        try {
            pack = Messages.load(file);
        } catch (IllegalArgumentException ex) {
            throw new InvalidPackException("not a properties file", null);
        }
        String app = packProperty(pack, "pack.app");
        String code = packProperty(pack, "pack.lang");
        String name = packProperty(pack, "pack.name");
        if (app == null || code == null || name == null) {
            throw new InvalidPackException("missing pack.app / pack.lang / pack.name", null);
        }
        // This is the only check that passes the app name on, so callers can tell a pack for
        // another program apart from a broken one.
        if (!Messages.APP_NAME.equals(app)) {
            throw new InvalidPackException("pack is for " + app, app);
        }
        if (!LANG_CODE_PATTERN.matcher(code).matches()) {
            throw new InvalidPackException("bad language code: " + code, null);
        }
        Properties reference = Messages.copyDefaults();
        int overlap = 0;
        for (String key : pack.stringPropertyNames()) {
            // pack.* metadata does not count, and keys unknown to the defaults are allowed but not
            // counted. Values are not checked, so empty values count.
            if (!key.startsWith("pack.") && reference.containsKey(key)) {
                overlap++;
            }
        }
        if (overlap < MIN_SHARED_KEYS) {
            throw new InvalidPackException("too few BrileZa strings", null);
        }
        return pack;
    }

    /**
     * Prueft ein Paket und kopiert es als {@code <code>.lang} ins Paketverzeichnis; eine
     * vorhandene Datei wird ersetzt.
     */
    public static LanguagePack install(Path source) throws InvalidPackException, IOException {
        // Validation runs before any directory is created, so an invalid pack leaves the pack
        // directory untouched.
        Properties pack = readPack(source);
        String code = packProperty(pack, "pack.lang");
        Path directory = packDir();
        Files.createDirectories(directory);
        // The target is named after pack.lang, not the source name, so findPack finds it. The code
        // pattern allows only letters, digits and dashes.
        Path target = directory.resolve(code + PACK_EXTENSION);
        // The source bytes are copied as they are. A pack for the same code is replaced.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        return new LanguagePack(code, packProperty(pack, "pack.name"), target, bundledPacks().containsKey(code));
    }

    /** Die per Systemeigenschaft vorgegebene Sprache oder {@code null}. */
    static String systemLanguage() {
        String language = System.getProperty(LANG_PROPERTY);
        // The forced code is trimmed but not checked against the code pattern.
        return language == null || language.isBlank() ? null : language.trim();
    }

    /** Die gespeicherte Sprachwahl oder {@code null}. */
    public static String savedLanguage() {
        try {
            Path file = packDir().resolve(SELECTED_FILE);
            if (!Files.exists(file)) {
                return null;
            }
            // The trim drops a trailing newline from a hand-edited file. The stored code is not
            // validated.
            String code = Files.readString(file).trim();
            return code.isEmpty() ? null : code;
        } catch (IOException e) {
            return null;
        }
    }

    /** Ob eine Sprachwahl gespeichert ist. */
    public static boolean hasSavedLanguage() {
        return savedLanguage() != null;
    }

    /** Die vorgegebene, sonst die gespeicherte Sprache, sonst Englisch. */
    public static String currentLanguage() {
        // Unlike applyLanguage, this does not check whether a pack exists for the code.
        String forced = systemLanguage();
        if (forced != null) {
            return forced;
        }
        String saved = savedLanguage();
        return saved == null ? "en" : saved;
    }

    /** Speichert die Sprachwahl; Fehler beim Schreiben werden ignoriert. */
    public static void saveLanguage(String code) {
        try {
            Files.createDirectories(packDir());
            Files.writeString(packDir().resolve(SELECTED_FILE), code);
        } catch (IOException e) {
            // Wahl wird nicht gespeichert
        }
    }

    /** Die Sprache der Systemanzeige; ohne Angabe {@code en}. */
    public static String systemLanguageCode() {
        // The language is empty when the display locale has none.
        String language = Locale.getDefault(Locale.Category.DISPLAY).getLanguage();
        return language == null || language.isEmpty() ? "en" : language;
    }

    /** Die Systemsprache, wenn es dafuer ein Paket gibt, sonst {@code en}. */
    public static String defaultLanguage() {
        String code = systemLanguageCode();
        // Each call reads the installed pack from disk.
        return findPack(code) != null ? code : "en";
    }

    /**
     * Ob nach der Sprache gefragt werden soll: keine vorgegeben oder gespeichert, und fuer die
     * Systemsprache (nicht Englisch) gibt es kein Paket.
     */
    public static boolean shouldPromptLanguage() {
        if (systemLanguage() != null || hasSavedLanguage()) {
            return false;
        }
        String code = systemLanguageCode();
        // An English system is never prompted. Neither is a system language that has a pack, since
        // applyLanguage picks it.
        return !"en".equals(code) && findPack(code) == null;
    }

    /**
     * Ermittelt die Sprache (vorgegeben, gespeichert, Systemsprache) und stellt sie in
     * {@link Messages} ein; ohne passendes Paket Englisch. Liefert den eingestellten Code.
     */
    public static String applyLanguage() {
        // Priority: system property, then saved choice, then system display language.
        String code = systemLanguage();
        if (code == null) {
            code = savedLanguage();
        }
        if (code == null) {
            code = defaultLanguage();
        }
        // A forced or saved code without any pack falls back to English instead of failing.
        if (!"en".equals(code)) {
            Properties pack = findPack(code);
            if (pack != null) {
                // The pack's Properties object is handed over to Messages itself.
                Messages.setLanguage(code, packProperty(pack, "pack.name"), pack);
                return code;
            }
        }
        Messages.reset();
        return "en";
    }

    /**
     * Der Text eines Schluessels in einer bestimmten Sprache, ohne die eingestellte zu
     * aendern; fehlt er dort, der englische Grundtext oder der Schluessel selbst.
     */
    public static String translate(String code, String key, Object... values) {
        Properties pack = findPack(code);
        if (pack != null) {
            String text = pack.getProperty(key);
            if (text != null) {
                return Messages.format(text, values);
            }
        }
        // Each call copies the defaults again.
        return Messages.format(Messages.copyDefaults().getProperty(key, key), values);
    }

    /** Der Name einer Sprache aus {@code pack.name}; ohne Paket der Code selbst. */
    public static String displayName(String code) {
        if ("en".equals(code)) {
            return ENGLISH.name();
        }
        Properties pack = findPack(code);
        String name = pack == null ? null : packProperty(pack, "pack.name");
        return name == null ? code : name;
    }

    /** Die mitgelieferten Pakete, beim ersten Aufruf gesucht und dann zwischengespeichert. */
    private static Map<String, Properties> bundledPacks() {
        // Two first callers may both scan. Each publishes a complete map through the volatile
        // field, and the map is never rescanned.
        Map<String, Properties> packs = bundledCache;
        if (packs == null) {
            packs = scanBundled();
            bundledCache = packs;
        }
        return packs;
    }

    private static Map<String, Properties> scanBundled() {
        Map<String, Properties> packs = new LinkedHashMap<>();
        // Example: "com/brileza/core/i18n/packs/".
        String directory = Messages.class.getPackageName().replace('.', '/') + "/" + PACKS_DIR + "/";
        try {
            URL marker = Messages.class.getResource(Messages.RESOURCE_PATH);
            if (marker == null) {
                return packs;
            }
            List<String> entries = new ArrayList<>();
            // Only jar: and file: locations are searched. Any other protocol finds no bundled
            // packs.
            if ("jar".equals(marker.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) marker.openConnection();
                // Without caches the connection gets its own JarFile, so closing it below leaves
                // the class loader's JarFile open.
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    Enumeration<JarEntry> items = jar.entries();
                    while (items.hasMoreElements()) {
                        String name = items.nextElement().getName();
                        if (name.startsWith(directory) && name.endsWith(PACK_EXTENSION)) {
                            // The leading slash makes getResourceAsStream resolve from the
                            // classpath root.
                            entries.add("/" + name);
                        }
                    }
                }
            } else if ("file".equals(marker.getProtocol())) {
                // Klassen als Verzeichnis: die Pakete liegen neben messages.properties
                Path folder = Path.of(marker.toURI()).resolveSibling(PACKS_DIR);
                if (Files.isDirectory(folder)) {
                    try (Stream<Path> files = Files.list(folder)) {
                        for (Path file : files.sorted().toList()) {
                            if (file.getFileName().toString().endsWith(PACK_EXTENSION)) {
                                entries.add("/" + directory + file.getFileName());
                            }
                        }
                    }
                }
            }
            for (String entry : entries) {
                try (InputStream in = Messages.class.getResourceAsStream(entry)) {
                    if (in == null) {
                        continue;
                    }
                    Properties pack = Messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String app = packProperty(pack, "pack.app");
                    String code = packProperty(pack, "pack.lang");
                    // Bundled packs skip readPack's shared-key minimum and are checked only for
                    // app, code and name.
                    if (!Messages.APP_NAME.equals(app) || code == null || !LANG_CODE_PATTERN.matcher(code).matches()
                            || packProperty(pack, "pack.name") == null) {
                        continue;
                    }
                    // If two entries share a code, the later one wins.
                    packs.put(code, pack);
                }
            }
        } catch (Exception ex) {
            // Suche abgebrochen: bis dahin gefundene Pakete bleiben
        }
        // zuerst die bevorzugten Sprachen, dann die uebrigen alphabetisch
        Map<String, Properties> ordered = new LinkedHashMap<>();
        // The priority languages come first in list order, then the rest alphabetically by code.
        for (String code : PRIORITY_LANGS) {
            if (packs.containsKey(code)) {
                ordered.put(code, packs.get(code));
            }
        }
        packs.keySet().stream().sorted()
                .filter(code -> !ordered.containsKey(code))
                .forEach(code -> ordered.put(code, packs.get(code)));
        return ordered;
    }

    private static String packProperty(Properties pack, String key) {
        // Values are trimmed, so a blank value counts as missing.
        String value = pack.getProperty(key);
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.isEmpty() ? null : value;
    }
}
