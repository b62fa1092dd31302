package com.brileza.core.i18n;

/**
 * Gibt den Sprachcode der Systemanzeige aus.
 */
public final class LanguageProbe {

    private LanguageProbe() {
    }

    public static void main(String[] args) {
        // Prints the code alone, for example "de", or "en" when the display locale has no
        // language.
        System.out.println(LanguagePacks.systemLanguageCode());
    }
}
