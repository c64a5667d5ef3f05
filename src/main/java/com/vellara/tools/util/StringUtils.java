package com.vellara.tools.util;

import java.util.List;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Join strings with a separator.
     *
     * @param parts the strings to join
     * @param separator the character placed between two strings
     * @return the joined string, empty for no strings
     */
    public static String join(List<String> parts, char separator) {
        // For example, [a, b, c] with ',' gives "a,b,c".
        return join(parts, String.valueOf(separator));
    }

    /**
     * Join strings with a separator.
     *
     * @param parts the strings to join
     * @param separator the string placed between two strings
     * @return the joined string, empty for no strings
     */
    public static String join(List<String> parts, String separator) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            // The separator goes only between parts, so one part comes back as it is and an empty
            // list gives "".
            if (i > 0) {
                result.append(separator);
            }
            result.append(parts.get(i));
        }
        return result.toString();
    }
}
