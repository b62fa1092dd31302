/*
 * Tests language packs: installing, listing and applying them through system properties, refusing
 * bad ones, and the helpers in Messages for version order, placeholders and sizes. Each test
 * points the pack folder at a new temporary folder, and cleanup clears the properties and resets
 * Messages, so no language leaks into other tests.
 */
package com.brileza.core.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguagePacksTest {

    @TempDir
    Path dir;

    @BeforeEach
    void useTempPackDir() {
        System.setProperty(LanguagePacks.LANGDIR_PROPERTY, dir.resolve("installed").toString());
    }

    @AfterEach
    void restore() {
        System.clearProperty(LanguagePacks.LANGDIR_PROPERTY);
        System.clearProperty(LanguagePacks.LANG_PROPERTY);
        Messages.reset();
    }

    /** A pack file translating the first {@code keys} English keys as "XX " + text. */
    private Path pack(String app, String code, int keys) throws Exception {
        // Keys are sorted before the limit, so a pack of n keys always translates the same first n
        // keys.
        Properties pack = new Properties();
        Messages.copyDefaults().stringPropertyNames().stream().sorted().limit(keys)
                .forEach(key -> pack.setProperty(key, "XX " + Messages.get(key)));
        pack.setProperty("pack.app", app);
        pack.setProperty("pack.lang", code);
        pack.setProperty("pack.name", "Testisch");
        // The key count is part of the file name, so several packs made in one test do not
        // overwrite each other.
        Path file = dir.resolve(code + "-" + keys + ".properties");
        try (Writer w = Files.newBufferedWriter(file)) {
            pack.store(w, null);
        }
        return file;
    }

    @Test
    void anInstalledPackIsListedAppliedAndFallsBackToEnglish() throws Exception {
        int all = Messages.copyDefaults().size();
        // This pack leaves out exactly one key, the last in sorted order.
        LanguagePacks.install(pack("BrileZa", "xx", all - 1));
        String missingKey = Messages.copyDefaults().stringPropertyNames().stream().sorted().toList().getLast();

        // An installed pack is stored under the pack folder as its code plus ".lang".
        assertEquals(List.of(new LanguagePacks.LanguagePack("xx", "Testisch",
                dir.resolve("installed/xx.lang"), false)), LanguagePacks.listInstalled());
        assertTrue(LanguagePacks.findPack("xx").containsKey("pack.app"));
        System.setProperty(LanguagePacks.LANG_PROPERTY, "xx");
        assertEquals("xx", LanguagePacks.applyLanguage());
        assertEquals("XX 2 files", Messages.get("scan.files.many", 2));
        // A key the pack does not translate falls back to the English default.
        assertEquals(Messages.copyDefaults().getProperty(missingKey), Messages.get(missingKey));

        System.setProperty(LanguagePacks.LANG_PROPERTY, "fr");
        // No pack is installed for fr, so English is applied and reported as "en".
        assertEquals("en", LanguagePacks.applyLanguage());
        assertEquals("2 files", Messages.get("scan.files.many", 2));
    }

    @Test
    void readPackRefusesForeignBadAndThinPacks() throws Exception {
        int all = Messages.copyDefaults().size();
        // A pack made for another app is refused, and the exception names that app. A malformed
        // code is refused with no app named.
        LanguagePacks.InvalidPackException foreign = assertThrows(LanguagePacks.InvalidPackException.class,
                () -> LanguagePacks.readPack(pack("OtherApp", "xx", all)));
        assertEquals("OtherApp", foreign.getApp());
        LanguagePacks.InvalidPackException badCode = assertThrows(LanguagePacks.InvalidPackException.class,
                () -> LanguagePacks.readPack(pack("BrileZa", "XX_1", all)));
        assertNull(badCode.getApp());
        assertThrows(LanguagePacks.InvalidPackException.class,
                () -> LanguagePacks.readPack(pack("BrileZa", "xx", 19)));
        assertEquals("xx", LanguagePacks.readPack(pack("BrileZa", "xx", 20)).getProperty("pack.lang"));
        // install refuses a thin pack the same way and leaves nothing in the pack folder.
        assertThrows(LanguagePacks.InvalidPackException.class, () -> LanguagePacks.install(pack("BrileZa", "yy", 19)));
        assertEquals(List.of(), LanguagePacks.listInstalled());
    }

    @Test
    void compareVersionsIsNumericPerPart() {
        // Parts compare as numbers, so 10 beats 9. Missing parts count as 0, as do a non-numeric
        // part and a null version.
        assertTrue(LanguagePacks.compareVersions("1.10", "1.9") > 0);
        assertTrue(LanguagePacks.compareVersions("1", "1.0.1") < 0);
        assertEquals(0, LanguagePacks.compareVersions("1.2", "1.2.0"));
        assertEquals(0, LanguagePacks.compareVersions("2.x", "2.0"));
        assertEquals(0, LanguagePacks.compareVersions(null, "0"));
    }

    @Test
    void formatFillsOnlyValidIndexes() {
        assertEquals("b a", Messages.format("{1} {0}", "a", "b"));
        // Empty braces, non-numeric text, an index past the arguments such as 7 or 2, and an
        // unclosed brace are all left as they are.
        assertEquals("{} {x} {2} {007} {0", Messages.format("{} {x} {2} {007} {0", "a", "b"));
        assertEquals("{a", Messages.format("{{0}", "a"));
        assertEquals("{0}", Messages.format("{0}"));
        // "{00}" is read as index 0, and the argument's own "{0}" is not expanded again.
        assertEquals("{0}", Messages.format("{00}", "{0}"));
    }

    @Test
    void formatSizeUsesBinaryUnits() {
        assertEquals("1023 B", Messages.formatSize(1023));
        // Worked values: 1536 bytes show as "1 KB" with the fraction dropped, while 1.5 GB keeps
        // one decimal.
        assertEquals("1 KB", Messages.formatSize(1536));
        assertEquals("1023 KB", Messages.formatSize(1024 * 1024 - 1));
        assertEquals("5 MB", Messages.formatSize(5L * 1024 * 1024));
        assertEquals("1.5 GB", Messages.formatSize(1536L * 1024 * 1024));
    }

    @Test
    void languageProbePrintsTheDisplayLanguage() {
        Locale display = Locale.getDefault(Locale.Category.DISPLAY);
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The display locale and System.out are swapped for the run and restored in finally, so
        // other tests keep their settings.
        try {
            Locale.setDefault(Locale.Category.DISPLAY, Locale.GERMANY);
            System.setOut(new PrintStream(buffer, true));
            LanguageProbe.main(new String[0]);
        } finally {
            System.setOut(out);
            Locale.setDefault(Locale.Category.DISPLAY, display);
        }
        assertEquals("de", buffer.toString().trim());
    }
}
