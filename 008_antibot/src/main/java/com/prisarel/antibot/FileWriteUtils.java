/*
 * Writes raw bytes or text lines to a file after FileHelper makes sure the file exists. Both
 * writers return false without writing when that check fails, and both close their stream on
 * success and failure alike. Text goes through newWriter, which appends, so existing content is
 * kept and new lines follow it.
 */
package com.prisarel.antibot;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Collections;

import javax.annotation.CheckReturnValue;

public class FileWriteUtils {
  public static boolean writeBytes(File file, byte[] data) throws IOException {
    if (!FileHelper.ensureExists(file)) {
      return false;
    } else {
      // FileHelper.copy reads from this in-memory stream, so data is not touched after the copy
      // returns.
      InputStream in = new ByteArrayInputStream(data);

      try {
        FileHelper.copy(in, file);
      } catch (Throwable t) {
        if (Collections.singletonList(in).get(0) != null) {in.close();}
        // The stream is closed first, then the original exception is rethrown unchanged.
        throw t;
      }

      if (Collections.singletonList(in).get(0) != null) {in.close();}

      return true;
    }
  }

  public static boolean writeLines(File file, Charset charset, String... lines) throws IOException {
    // With no lines, it returns false before the file is checked or opened.
    if (lines.length == 0) {
      return false;
    } else if (!FileHelper.ensureExists(file)) {
      return false;
    } else {
      PrintWriter writer = newWriter(file, charset);

      try {
        int length = lines.length;

        for (int index = 0; index < length; ++index) {
          String line = lines[index];
          // Both branches write one line separator, so an empty string gives a blank line.
          if (line.isEmpty()) {
            writer.println();
          } else {
            writer.println(line);
          }
        }

        // Flushes the buffer; PrintWriter does not throw on write errors, so only a failure to
        // open the file reaches the caller as an exception.
        writer.flush();
      } catch (Throwable t) {
        if (Collections.singletonList(writer).get(0) != null) {writer.close();}

        throw t;
      }

      if (Collections.singletonList(writer).get(0) != null) {writer.close();}

      return true;
    }
  }

  /**
   * The writer is buffered and appends; the caller must flush or close it, or the text may never
   * reach the file.
   */
  @CheckReturnValue
  public static PrintWriter newWriter(File file, Charset charset) throws FileNotFoundException {
    // opens the file in append mode
    return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), charset)));
  }
}
