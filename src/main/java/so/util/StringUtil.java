package so.util;

/**
 * String helpers.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * @return true when the string starts with the character; false for null or empty.
     */
    public static boolean startsWith(String s, char c) {
        return s != null && s.length() > 0 && s.charAt(0) == c;
    }

    /**
     * @return true for null or an empty string
     */
    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }
}
