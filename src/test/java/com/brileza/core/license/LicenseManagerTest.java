/*
 * Checks license issuing, verification and entitlement parsing through the static and instance
 * methods of LicenseManager. Licenses issued with a freshly generated private key must be rejected
 * by verify. Malformed strings must fail before any signature check. parseEntitlements must return
 * pairs in input order and reject incomplete ones.
 */
package com.brileza.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class LicenseManagerTest {

    @Test
    void verifyRefusesLicensesNotSignedWithTheVendorKey() throws Exception {
        // A fresh key pair cannot match the key a new LicenseManager verifies against, so both
        // licenses below must fail on the signature rather than on their format.
        KeyPair keys = LicenseManager.generateKeyPair();
        byte[] privateKey = keys.getPrivate().getEncoded();
        String multi = LicenseManager.issue("a@b.c", "Pro", "2026-01-02",
                LicenseManager.parseEntitlements("EML:2,PIC:1"), privateKey);
        // Same fields through the overload that takes a single number in place of an entitlement
        // map.
        String single = LicenseManager.issue("a@b.c", "Pro", "2026-01-02", 2, privateKey);

        for (String license : List.of(multi, single)) {
            assertTrue(license.matches("[A-Za-z0-9_.-]+"), license);
            Exception e = assertThrows(Exception.class, () -> new LicenseManager().verify(license));
            assertTrue(e.getMessage().startsWith("signature does not verify"), e.getMessage());
        }
    }

    @Test
    void verifyRefusesMalformedLicenses() {
        for (String license : List.of("garbage", "a.b.c", "YQ.c2ln")) {
            Exception e = assertThrows(Exception.class, () -> new LicenseManager().verify(license));
            assertTrue(e.getMessage().startsWith("malformed license"), license + ": " + e.getMessage());
        }
    }

    @Test
    void parseEntitlementsKeepsOrderAndRejectsBadPairs() {
        assertEquals(List.of("PIC", "EML", "DOC"),
                List.copyOf(LicenseManager.parseEntitlements("PIC:1,EML:2,DOC:3").keySet()));
        assertEquals(Map.of("EML", 2, "PIC", 1), LicenseManager.parseEntitlements("EML:2,PIC:1"));
        for (String bad : List.of("EML:x", "EML", "EML:2,PIC")) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> LicenseManager.parseEntitlements(bad));
            // The message must end with the offending pair. For "EML:2,PIC" the last comma is at
            // index 5, so the expected ending is "PIC". With no comma, lastIndexOf returns -1 and
            // the whole input is expected.
            assertTrue(e.getMessage().endsWith(bad.substring(bad.lastIndexOf(',') + 1)), e.getMessage());
        }
        // A known code maps to a display name, and an unknown code comes back unchanged.
        assertEquals("PictureAttic", ProductCodes.name("PIC"));
        assertEquals("XYZ", ProductCodes.name("XYZ"));
    }
}
