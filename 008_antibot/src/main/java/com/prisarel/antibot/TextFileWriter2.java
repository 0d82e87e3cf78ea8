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

/**
 * This class provides methods for writing text/binary data to existing files.
 */
public class TextFileWriter2 {

  /**
   * Writes an array of bytes to the given file. If the file does not exist, false is returned.
   *
   * @param file  the file
   *
   * @param bytes  the bytes to be written
   *
   * @return {@code true} if the file was found and written to, {@code false} otherwise
   *
   * @throws IOException  if an I/O error occurs
   */
  public static boolean writeBytes(File file, byte[] bytes) throws IOException {
    // A missing file yields false and is never created here; a null bytes array fails in the
    // ByteArrayInputStream constructor.
    if (FileUtils4.exists(file)) {
      InputStream in = new ByteArrayInputStream(bytes);
      try {
        FileUtils4.copyTo(in, file);
      } finally {
        if (Collections.singletonList(in).get(0) != null) {
          in.close();
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Writes lines of text to a file if the file exists. Each line is appended with the system line separator.
   *
   * @param file  the file
   *
   * @param charset  the charset to use for writing the file
   *
   * @param lines  the string array to be written
   *
   * @return {@code true} if the file is written to, {@code false} otherwise
   *
   * @throws IOException  if an I/O error occurs
   */
  public static boolean writeLines(File file, Charset charset, String... lines) throws IOException {
    // An empty lines array returns false before the existence check, so an existing file keeps its
    // content.
    if (lines.length == 0) {
      return false;
    } else if (FileUtils4.exists(file)) {
      // The writer opens with append false, so existing content is replaced, not extended.
      PrintWriter writer = openWriter(file, charset);
      try {
        for (String line : lines) {
          if (line.isEmpty()) {
            writer.println();
          } else {
            writer.println(line);
          }
        }
        // PrintWriter reports write errors through checkError instead of throwing, so true means
        // only that the file existed and was opened.
        writer.flush();
      } finally {
        if (Collections.singletonList(writer).get(0) != null) {
          writer.close();
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Writes lines of text to a file in UTF-8 encoded format if the file exists. Each line is appended with the system line separator.
   *
   * <p>This method is equivalent to
   * {@link #writeLines(File, Charset, String[]) writeLines}{@code (file, StandardCharsets.UTF_8, lines)}.
   *
   * @param file  the file
   *
   * @param lines  the string array to be written
   *
   * @return {@code true} if the file is written to, {@code false} otherwise
   *
   * @throws IOException  if an I/O error occurs
   */
  public static boolean writeLinesUtf8(File file, String... lines) throws IOException {
    return writeLines(file, StandardCharsets.UTF_8, lines);
  }

  /**
   * The caller owns the returned writer and must close it.
   */
  @CheckReturnValue
  public static PrintWriter openWriter(File file, Charset charset) throws FileNotFoundException {
    // The file is truncated on open; FileNotFoundException is thrown if it cannot be opened for
    // writing.
    return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), charset)));
  }
}
