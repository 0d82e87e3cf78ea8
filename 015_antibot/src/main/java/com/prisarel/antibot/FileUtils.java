/*
 * Writes bytes or text lines to a file, but only after ResourceLocator.ensureFile approves it, and
 * returns false without writing when that check fails. Text goes through openWriter, which appends
 * to any existing content instead of replacing it. Bytes are passed to ResourceLocator.copy from
 * an in-memory stream.
 */
package com.prisarel.antibot;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.CheckReturnValue;

public class FileUtils {

    public static boolean writeBytes(File file, byte[] bytes) throws IOException {
        if (ResourceLocator.ensureFile(file)) {
            try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
                ResourceLocator.copy(in, file);
            }
            return true;
        }
        return false;
    }

    public static boolean writeLines(File file, String... lines) throws IOException {
        return writeLinesWithCharset(file, StandardCharsets.UTF_8, lines);
    }

    public static boolean writeLinesWithCharset(File file, Charset charset, String... lines) throws IOException {
        // An empty line array returns false before the file is touched, so ensureFile is not
        // called in that case.
        if (lines.length == 0) {
            return false;
        }

        if (ResourceLocator.ensureFile(file)) {
            // Auto-flush is on, so each println flushes. Try-with-resources closes the writer, and
            // closing it also closes the underlying file stream.
            try (PrintWriter writer = openWriter(file, charset, true)) {
                for (String line : lines) {
                    if (line.isEmpty()) {
                        writer.println();
                    } else {
                        writer.println(line);
                    }
                }

                writer.flush();
            }
            return true;
        }

        return false;
    }

    /**
     * The caller owns the returned writer and must close it. A path that cannot be opened for
     * writing raises FileNotFoundException.
     */
    @CheckReturnValue
    public static PrintWriter openWriter(File file, Charset charset, boolean autoFlush) throws FileNotFoundException {
        // Opens the file in append mode.
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), charset)), autoFlush);
    }
}
