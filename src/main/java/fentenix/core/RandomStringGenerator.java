/*
 * Builds random strings of a requested length from 62 letters and digits, each drawn by one shared
 * SecureRandom.
 */
package fentenix.core;

import java.security.SecureRandom;

/**
 * Random names for temporary files, scripts, triggers and loopers.
 */
public class RandomStringGenerator {

    public enum Mode {
        ALPHANUMERIC
    }

    private static final String ALPHANUMERIC_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String generateRandomString(int length, Mode mode) {
        // Mode has one value, so every call draws from the alphanumeric set.
        String chars = ALPHANUMERIC_CHARS;
        StringBuilder result = new StringBuilder(length);
        // A length of 0 returns an empty string.
        for (int i = 0; i < length; i++)
            result.append(chars.charAt(random.nextInt(chars.length())));
        return result.toString();
    }
}
