package com.brileza.core.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * UI-Texte der Software, abgefragt ueber {@link #get(String, Object...)}. Die englischen
 * Grundtexte liegen in {@code messages.properties}; eine eingestellte Uebersetzung wird
 * zuerst gefragt, fehlende Schluessel fallen auf die Grundtexte zurueck.
 *
 * <p>{@link #format(String, Object...)} ist kein printf: es ersetzt nur {@code {0}},
 * {@code {1}} ... durch die Argumente und laesst alle anderen Zeichen stehen.
 *
 * @see LanguagePacks
 */
public final class Messages {

    /** Der Programmname. */
    public static final String APP_NAME = "BrileZa";

    /** Klassenpfad der englischen Grundtexte. */
    static final String RESOURCE_PATH = "/com/brileza/core/i18n/messages.properties";

    /** Die eingebauten englischen Grundtexte. */
    private static final Properties defaults = loadDefaults();

    /** Die aktuell eingestellte Uebersetzung. */
    private static volatile Properties overrides = new Properties();

    private static volatile String language = "en";

    private static volatile String languageName = "English";

    /** Das Gebietsschema der Zahlendarstellung; {@code null}, solange keine Sprache gesetzt ist. */
    private static volatile Locale locale;

    private Messages() {
    }

    /**
     * Der Text zum Schluessel aus der Uebersetzung, sonst aus den Grundtexten, mit
     * {@code {0}}, {@code {1}} ... gefuellt; ohne Text der Schluessel selbst.
     */
    public static String get(String key, Object... args) {
        // overrides is read once per call. setLanguage swaps in a whole Properties object instead
        // of editing the current one.
        String text = overrides.getProperty(key);
        if (text == null) {
            text = defaults.getProperty(key);
        }
        if (text == null) {
            // A missing key returns the key itself, never null.
            return key;
        }
        return format(text, args);
    }

    /** Ob der Schluessel einen Text hat. */
    public static boolean has(String key) {
        return overrides.containsKey(key) || defaults.containsKey(key);
    }

    /**
     * Die Zahl mit Tausendertrennern im Gebietsschema der eingestellten Sprache; ohne
     * eingestellte Sprache im Standard-Gebietsschema der JVM.
     */
    public static String formatCount(long n) {
        Locale locale = Messages.locale;
        // Example: 1234567 gives "1,234,567" in en and "1.234.567" in de.
        return locale == null ? String.format("%,d", n) : String.format(locale, "%,d", n);
    }

    /**
     * Die Groesse als Text in B/KB/MB (ganzzahlig, je 1024) oder GB mit einer
     * Nachkommastelle.
     */
    public static String formatSize(long bytes) {
        // Without a language, ROOT keeps the decimal point as ".".
        Locale locale = Messages.locale == null ? Locale.ROOT : Messages.locale;
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024) {
            // Integer shifts truncate. Example: 1536 gives "1 KB", and 1048575 gives "1023 KB".
            // Negative counts always take the " B" branch.
            return (bytes >> 10) + " KB";
        }
        if (bytes < 1024L * 1024 * 1024) {
            return (bytes >> 20) + " MB";
        }
        // Example: 1610612736 gives "1.5 GB" under ROOT and "1,5 GB" under de.
        return String.format(locale, "%.1f GB", bytes / (1024d * 1024 * 1024));
    }

    /** Der Sprachcode der eingestellten Sprache. */
    public static String language() {
        return language;
    }

    /** Der Name der eingestellten Sprache. */
    public static String languageName() {
        return languageName;
    }

    /** Stellt eine Uebersetzung ein; {@code null} als Uebersetzung heisst: keine eigenen Texte. */
    public static void setLanguage(String iso, String packName, Properties translation) {
        overrides = translation == null ? new Properties() : translation;
        language = iso;
        languageName = packName;
        // A tag such as "pt-BR" gives Portuguese (Brazil) number formatting.
        locale = Locale.forLanguageTag(iso);
    }

    /** Kehrt zum Englischen zurueck. */
    public static void reset() {
        overrides = new Properties();
        language = "en";
        languageName = "English";
        locale = null;
    }

    /** Eine Kopie der englischen Grundtexte. */
    public static Properties copyDefaults() {
        Properties copy = new Properties();
        copy.putAll(defaults);
        return copy;
    }

    /**
     * Fuellt {@code {0}}, {@code {1}} ... (0 bis 99) mit den Argumenten; alles andere,
     * auch Klammern ohne gueltigen Index, bleibt stehen.
     */
    public static String format(String pattern, Object... args) {
        // Without arguments the pattern is returned unchanged, including any "{0}".
        if (args == null || args.length == 0 || pattern.indexOf('{') < 0) {
            return pattern;
        }
        StringBuilder out = new StringBuilder(pattern.length() + 16);
        for (int i = 0; i < pattern.length(); ) {
            char c = pattern.charAt(i);
            if (c == '{') {
                int close = pattern.indexOf('}', i + 1);
                // "{}" has nothing between the braces and is copied literally.
                if (close > i + 1) {
                    String inside = pattern.substring(i + 1, close);
                    if (isIndex(inside)) {
                        int index = Integer.parseInt(inside);
                        // An index beyond the arguments stays literal: "{2}" with two arguments
                        // stays "{2}". A null argument is appended as "null".
                        if (index < args.length) {
                            // Substituted text is not scanned again, so braces inside arguments
                            // are never expanded.
                            out.append(args[index]);
                            i = close + 1;
                            continue;
                        }
                    }
                }
            }
            // A '{' that does not start a placeholder is copied, and scanning resumes at the next
            // character. So "{{0}" becomes "{" followed by the argument.
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** {@code 0} bis {@code 99} - kein Vorzeichen, nichts Leeres. */
    private static boolean isIndex(String text) {
        // At most two digits, so "00" means index 0 but "007" is not an index.
        if (text.isEmpty() || text.length() > 2) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** Liest einen Uebersetzungssatz in UTF-8. */
    public static Properties load(Path file) throws IOException {
        // Reading through a Reader with explicit UTF-8 avoids Properties.load(InputStream), which
        // assumes ISO-8859-1.
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return load(in);
        }
    }

    /** Liest einen Satz aus einem Zeichenstrom. */
    public static Properties load(Reader in) throws IOException {
        Properties properties = new Properties();
        properties.load(in);
        return properties;
    }

    private static Properties loadDefaults() {
        try (InputStream in = Messages.class.getResourceAsStream(RESOURCE_PATH)) {
            if (in == null) {
                // This runs in the static initializer, so a missing resource makes the class
                // unusable.
                throw new IllegalStateException("missing " + RESOURCE_PATH);
            }
            return load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
