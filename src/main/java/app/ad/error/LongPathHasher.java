package app.ad.error;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Maps resource paths to the base of their cache file names where the plain form does not fit.
 */
public final class LongPathHasher {
    /** Room left in a 255-byte file name for the base, after the prefix and the extension. */
    public static final int MAX_PLAIN_LENGTH = 200;

    /**
     * A path too long for a file name maps to the hex SHA-1 of the path; every other path gives
     * null, and the caller then uses the path with its non-alphanumeric characters replaced.
     */
    public static String mapPath(String path) {
        if (path.length() <= MAX_PLAIN_LENGTH) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(path.getBytes(Charsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-1.
            throw new RuntimeException(e);
        }
    }
}
