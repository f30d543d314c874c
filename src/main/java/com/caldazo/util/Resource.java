package com.caldazo.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for resources.
 */
public class Resource {

  /**
   * Closes the stream quietly, passing over <code>null</code> and any {@link IOException}.
   *
   * @param in the stream, may be <code>null</code>
   */
  public static void close(InputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (IOException ex) {
        // ignored
      }
    }
  }

}
