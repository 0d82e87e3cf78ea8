/*
 * Writes byte arrays or lines of text into files through FileUtil, calling FileUtil.ensureFile
 * first and returning a flag held in a static field when that call fails or there is nothing to
 * write. The static initializer sets every field used as append mode, auto-flush setting, loop
 * start index, the list indexes checked before closing, and the boolean results. writeLines
 * delegates to writeLinesWithCharset with UTF-8, which opens its writer through openWriter.
 * Streams are closed on the normal path and before rethrowing on the error path.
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
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.annotation.CheckReturnValue;

public class TextFileWriter {
  private static int closeIndexZero;
  private static int closeIndex;
  private static int startIndex;
  private static int missingFileResult;
  private static int appendMode;
  private static int streamResult = Integer.reverse(Integer.MIN_VALUE);
  private static int closeIndexNull;
  private static int emptyResult;
  private static int writeResult;
  private static int autoFlush;
  private static int missingWriteResult;
  private static int streamCloseIndex = Integer.reverse(0);

  static {
    closeIndexNull = Integer.reverse(0);
    missingFileResult = (0 >>> 176 | 0 << ~176 + 1) & ~0;
    appendMode = 128 >>> 167 | 128 << -167;
    emptyResult = Integer.reverse(0);
    missingWriteResult = Integer.reverse(0);
    autoFlush = (16777216 >>> 216 | 16777216 << ~216 + 1) & ~0;
    startIndex = Integer.reverse(0);
    writeResult = (128 >>> 231 | 128 << ~231 + 1) & ~0;
    closeIndexZero = Integer.reverse(0);
    closeIndex = (0 >>> 143 | 0 << -143) & ~0;
  }

  /**
   * Copies the bytes into the file through an in-memory stream; after a successful copy the result
   * is the low bit of streamResult, and if ensureFile fails it is whether missingFileResult is
   * non-zero.
   */
  public static boolean writeIfChanged(final File file, final byte[] bytes) throws IOException {
    if (FileUtil.ensureFile(file)) {
      InputStream is = new ByteArrayInputStream(bytes);
      int result;

      try {
        FileUtil.copy(is, file);
        result = streamResult;
      } catch (Throwable e) {
        // The stream is closed before the caught throwable is rethrown, so the error path releases
        // it too.
        if (Collections.singletonList(is).get(closeIndexNull) != null) {
          is.close();
        }
        throw e;
      }

      if (Collections.singletonList(is).get(streamCloseIndex) != null) {
        is.close();
      }
      return (result & 1) != 0;
    } else {
      return missingFileResult != 0;
    }
  }

  @CheckReturnValue
  public static PrintWriter openWriter(final File file, final Charset charset, final boolean autoFlush) throws FileNotFoundException {
    // Append or truncate is decided only by the static appendMode, never by a caller argument.
    boolean append = appendMode != 0;
    // The caller owns the returned writer and must close it; autoFlush here is the parameter,
    // which shadows the static field of the same name.
    return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), charset)), autoFlush);
  }

  public static boolean writeLines(final File file, final String... lines) throws IOException {
    return writeLinesWithCharset(file, StandardCharsets.UTF_8, lines);
  }

  public static boolean writeLinesWithCharset(final File file, final Charset charset, final String... lines) throws IOException {
    // An empty array returns the emptyResult flag without calling ensureFile or opening the file.
    if (lines.length == 0) {
      return emptyResult != 0;
    } else if (!FileUtil.ensureFile(file)) {
      return missingWriteResult != 0;
    } else {
      // Passes the static autoFlush setting; the explicit flush after the loop pushes buffered
      // text out regardless.
      PrintWriter pw = openWriter(file, charset, autoFlush != 0);
      int result;

      try {
        String[] lineArray = lines;
        int count = lineArray.length;
        int index = startIndex;

        while(index < count) {
          String line = lineArray[index];
          // Each element is followed by a line separator; a null element would throw a
          // NullPointerException from isEmpty.
          if (line.isEmpty()) {
            pw.println();
          } else {
            pw.println(line);
          }

          ++index;
        }

        pw.flush();
        result = writeResult;
      } catch (Throwable e) {
        if (Collections.singletonList(pw).get(closeIndex) != null) {
          pw.close();
        }
        throw e;
      }

      if (Collections.singletonList(pw).get(closeIndexZero) != null) {
        pw.close();
      }
      // Returns the low bit of writeResult, the value recorded after the loop and flush finished.
      return (result & 1) != 0;
    }
  }
}
