/*
 * Small string tests that accept null as a normal input instead of throwing.
 */
package callenia.core;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Null, empty and whitespace-only strings are blank.
     */
    public static boolean isBlank(String str) {
        // trim strips every character up to the space code, so a string of only tabs and newlines
        // is blank too.
        return str == null || str.trim().length() == 0;
    }

    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A null text contains nothing; a null part is contained in any text.
     */
    public static boolean containsIgnoreCase(String text, String part) {
        if (part == null) return true;
        return text != null && text.toLowerCase().contains(part.toLowerCase());
    }

    public static boolean endsWithIgnoreCase(String text, String suffix) {
        // A suffix longer than the text gives a negative offset, which regionMatches rejects;
        // "Song.MP3" with ".mp3" matches.
        return text != null && suffix != null
                && text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
