package com.caldazo.util;

/**
 * Muddled up to cause a copy instead of a pass-by-reference.
 *
 */
public class StringClone {

    /** Performs a deep clone of the passed in {@link String}.
     * @param s the String
     * @return a copy of the passed in String
     */
    public static String clone(final String s) {
        // Appending a space then cutting it off yields an equal, separate String.
        return s == null ? null : s.concat(" ").substring(0, s.length());
    }
}
