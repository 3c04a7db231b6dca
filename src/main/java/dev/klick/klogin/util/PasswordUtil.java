package dev.klick.klogin.util;

import org.mindrot.jbcrypt.BCrypt;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Hashes and verifies passwords using BCrypt with cost factor 12.
 * Also provides a password strength/policy validator driven by config values.
 */
public final class PasswordUtil {

    private static final int BCRYPT_COST = 12;

    private PasswordUtil() {}

    /**
     * Hash a raw password for storage.
     * @param rawPassword the plain-text password
     * @return the BCrypt hash
     */
    public static String hash(String rawPassword) {
        // A fresh salt per call gives differing hashes for equal passwords; compare only via
        // verify.
        return BCrypt.hashpw(rawPassword, BCrypt.gensalt(BCRYPT_COST));
    }

    /**
     * Verify a raw password against a stored BCrypt hash.
     */
    public static boolean verify(String rawPassword, String storedHash) {
        return BCrypt.checkpw(rawPassword, storedHash);
    }

    /**
     * Returns a message key if the password violates policy, or null if valid.
     */
    public static String validatePolicy(String password, ConfigurationSection passwordSection) {
        int minLen = passwordSection.getInt("min-length", 6);
        int maxLen = passwordSection.getInt("max-length", 64);
        boolean needUpper = passwordSection.getBoolean("require-uppercase", false);
        boolean needNumber = passwordSection.getBoolean("require-number", false);
        boolean needSpecial = passwordSection.getBoolean("require-special", false);

        // Checks run in order; only the first failing key is returned. Lengths count UTF-16 chars.
        if (password.length() < minLen) return "password-too-short";
        if (password.length() > maxLen) return "password-too-long";
        // Passes once lowercasing changes anything, so non-ASCII capitals also count.
        if (needUpper && password.equals(password.toLowerCase())) return "password-needs-uppercase";
        if (needNumber && !password.matches(".*\\d.*")) return "password-needs-number";
        // Any character besides an ASCII letter or digit, even a space, counts as special.
        if (needSpecial && password.matches("^[a-zA-Z0-9]*$")) return "password-needs-special";

        return null;
    }
}
