package eu.raldelin.justRTP.api;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 (HMAC-SHA256) password hashing for dashboard accounts. Hash and salt are stored as
 * Base64 text together with the iteration count, so the count can be raised later without
 * breaking stored accounts.
 */
public final class PasswordHasher {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 120_000;
    private static final int SALT_BYTES = 16;
    private static final int KEY_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Fixed salt for {@link #dummyVerify}; its result is never compared with anything real. */
    private static final byte[] DUMMY_SALT = new byte[SALT_BYTES];

    private PasswordHasher() {
    }

    public record Hashed(String hash, String salt, int iterations) {
    }

    public static Hashed hash(String password) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        Base64.Encoder b64 = Base64.getEncoder();
        return new Hashed(b64.encodeToString(derive(password, salt, ITERATIONS)), b64.encodeToString(salt), ITERATIONS);
    }

    /** Constant-time check of {@code password} against a stored hash; false for any missing input. */
    public static boolean verify(String password, String hash, String salt, int iterations) {
        if (password == null || hash == null || salt == null || iterations <= 0) return false;
        try {
            Base64.Decoder b64 = Base64.getDecoder();
            byte[] expected = b64.decode(hash);
            return MessageDigest.isEqual(expected, derive(password, b64.decode(salt), iterations));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Spends the same work as a real check, so a missing account takes as long as a wrong password. */
    public static void dummyVerify(String password) {
        derive(password == null ? "" : password, DUMMY_SALT, ITERATIONS);
    }

    private static byte[] derive(String password, byte[] salt, int iterations) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS);
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("PBKDF2 unavailable", e);
        }
    }
}
