package com.brileza.core.license;

import java.util.Map;

/**
 * The product codes a license can unlock, with the products' names.
 */
public final class ProductCodes {

    private static final Map<String, String> NAMES = Map.of(
            "EML", "BrileZa",
            "PIC", "PictureAttic",
            "DOC", "DocAttic",
            "CHT", "ChatAttic",
            "CON", "ContactAttic");

    private ProductCodes() {
    }

    /** The product's name for {@code code}; an unknown code is returned as it is. */
    public static String name(String code) {
        return NAMES.getOrDefault(code, code);
    }
}
