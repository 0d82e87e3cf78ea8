/*
 * Writes raw bytes or lines of text to a file, first creating it through FileUtils.touchFile and
 * returning false if that fails. Bytes are copied from an in-memory stream by
 * FileUtils.copyStreamToFile. Lines go through openWriter, which opens the file in append mode, so
 * repeated calls add to the end of the file instead of replacing it. IOExceptions from creating or
 * opening the file propagate to the caller.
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

import javax.annotation.CheckReturnValue;

public class FileContentWriter {

    public static boolean writeBytes(File file, byte[] content) throws IOException {
        if (!FileUtils.touchFile(file)) {
            return false;
        }

        try (InputStream inputStream = new ByteArrayInputStream(content)) {
            FileUtils.copyStreamToFile(inputStream, file);
        }
        return true;
    }

    public static boolean writeLines(File file, String... lines) throws IOException {
        return writeLinesWithCharset(file, StandardCharsets.UTF_8, lines);
    }

    public static boolean writeLinesWithCharset(File file, Charset charset, String... lines) throws IOException {
        // With no lines there is nothing to write, so the file is not created and false is
        // returned.
        if (lines.length == 0) {
            return false;
        }

        if (!FileUtils.touchFile(file)) {
            return false;
        }

        // try-with-resources closes the writer and its file stream even if a write fails.
        // PrintWriter records write errors instead of throwing them, so true only means every line
        // was handed to the writer.
        try (PrintWriter writer = openWriter(file, charset)) {
            for (String line : lines) {
                if (line.isEmpty()) {
                    writer.println();
                } else {
                    writer.println(line);
                }
            }
            writer.flush();
            return true;
        }
    }

    // Opens the file in append mode
    @CheckReturnValue
    public static PrintWriter openWriter(File file, Charset charset) throws FileNotFoundException {
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), charset)));
    }
}
