package util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;
import org.jasypt.util.digest.Digester;

/**
 * Password digests and password reset codes.
 */
public class SecurityUtil {

    private static final SecureRandom random = new SecureRandom();

    /**
     * The stored form of a password: its SHA-256 digest in hex (64 characters).
     */
    public static String digestPassword(String password) {
        Digester digester = new Digester();
        digester.setAlgorithm("SHA-256");
        return Hex.encodeHexString(digester.digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A random code of 64 hex characters.
     */
    public static String createPasswordResetCode() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Hex.encodeHexString(bytes);
    }
}
