package com.caldazo.util;

/**
 * Creates copies of {@link String} instances.
 */
public class StringClone {

  /**
   * Returns a copy of the given string, or <code>null</code> if it is <code>null</code>.
   */
  public static String clone(String s) {
    // Appending a space and then cutting back to the original length gives equal text in a
    // separate instance.
    return (s == null) ? null : s.concat(" ").substring(0, s.length());
  }

}
