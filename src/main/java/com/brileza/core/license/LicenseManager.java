package com.brileza.core.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Mints and checks licenses. A license is one line, {@code <payload>.<signature>}, both
 * URL-safe Base64 without padding; the payload holds the email, edition, issue date and
 * entitlements ({@code CODE:ver,CODE:ver}) on one line each, signed with Ed25519.
 */
public final class LicenseManager {

    /**
     * The vendor's public key (Base64 of its X.509 encoding), as license-keygen prints it.
     * This code base does not hold it: paste the key that license-keygen printed here. While
     * it is empty, every license is refused.
     */
    public static final String PUBLIC_KEY_B64 = "";

    private static final String ALGORITHM = "Ed25519";

    /** Product code of the mail product, the one a single-major license unlocks. */
    private static final String MAIL_PRODUCT = "EML";

    private static final Pattern ENTITLEMENT = Pattern.compile("(\\w+):(\\d{1,9})");

    /** What a verified license says; entitlements in the order they were issued. */
    public record LicenseInfo(String email, String edition, String issued,
            Map<String, Integer> entitlements) {
    }

    /** A new signing key pair. */
    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
    }

    /** Parses {@code CODE:ver,CODE:ver} into an ordered map of product code to major version. */
    public static Map<String, Integer> parseEntitlements(String spec) {
        Map<String, Integer> entitlements = new LinkedHashMap<>();
        for (String pair : spec.split(",")) {
            Matcher m = ENTITLEMENT.matcher(pair.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("bad entitlement: " + pair);
            }
            entitlements.put(m.group(1), Integer.parseInt(m.group(2)));
        }
        return entitlements;
    }

    /** A license for the mail product alone, up to major version {@code major}. */
    public static String issue(String email, String edition, String issued, int major,
            byte[] privateKey) throws GeneralSecurityException {
        return issue(email, edition, issued, Map.of(MAIL_PRODUCT, major), privateKey);
    }

    /** A license for {@code entitlements}, signed with the encoded (PKCS#8) private key. */
    public static String issue(String email, String edition, String issued,
            Map<String, Integer> entitlements, byte[] privateKey) throws GeneralSecurityException {
        String spec = entitlements.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(","));
        byte[] payload = String.join("\n", email, edition, issued, spec)
                .getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance(ALGORITHM);
        signer.initSign(KeyFactory.getInstance(ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
        signer.update(payload);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(payload) + "." + b64.encodeToString(signer.sign());
    }

    /**
     * Checks the license's signature against {@link #PUBLIC_KEY_B64} and returns what it
     * says. Throws when the license is malformed or its signature does not verify.
     */
    public LicenseInfo verify(String license) throws GeneralSecurityException {
        String[] parts = license.trim().split("\\.");
        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.getUrlDecoder().decode(parts[0]);
            signature = Base64.getUrlDecoder().decode(parts[1]);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("malformed license: not <payload>.<signature> in Base64");
        }
        String[] fields = new String(payload, StandardCharsets.UTF_8).split("\n", -1);
        if (parts.length != 2 || fields.length != 4) {
            throw new IllegalArgumentException("malformed license: unexpected layout");
        }
        if (PUBLIC_KEY_B64.isEmpty()) {
            throw new SignatureException("signature does not verify: no vendor public key in this build");
        }
        PublicKey key = KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY_B64)));
        Signature verifier = Signature.getInstance(ALGORITHM);
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(signature)) {
            throw new SignatureException("signature does not verify");
        }
        return new LicenseInfo(fields[0], fields[1], fields[2], parseEntitlements(fields[3]));
    }
}
