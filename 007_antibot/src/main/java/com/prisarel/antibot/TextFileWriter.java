/*
 * Writes byte arrays or lines of text to files after asking FileIo.createFileSafely for the file,
 * and returns false if that call reports failure. Text goes through openWriter, which opens the
 * file for appending, so existing content is kept and the new lines follow it.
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

    public static boolean writeBytes(File file, byte[] bytes) throws IOException {
        if (!FileIo.createFileSafely(file)) {
            return false;
        }
        InputStream bin = new ByteArrayInputStream(bytes);
        try {
            FileIo.writeStreamToFile(bin, file);
        } finally {
            // Closes the byte stream even when the copy throws.
            Collections.singletonList(bin).get(0).close();
        }
        return true;
    }

    public static boolean writeLines(File file, String... lines) throws IOException {
        return writeLinesWithCharset(file, StandardCharsets.UTF_8, lines);
    }

    public static boolean writeLinesWithCharset(File file, Charset charset, String... lines) throws IOException {
        // An empty lines array returns false before the file is created or opened.
        if (lines.length == 0) {
            return false;
        }
        if (!FileIo.createFileSafely(file)) {
            return false;
        }
        PrintWriter writer = openWriter(file, charset, true);
        try {
            for (String line : lines) {
                if (line.isEmpty()) {
                    // Every line, empty ones included, ends with the platform line separator
                    // written by println.
                    writer.println();
                } else {
                    writer.println(line);
                }
            }
            writer.flush();
        } finally {
            Collections.singletonList(writer).get(0).close();
        }
        return true;
    }

    @CheckReturnValue
    public static PrintWriter openWriter(File file, Charset charset, boolean autoFlush) throws FileNotFoundException {
        // Append mode is always on. autoFlush only adds a flush after each println; otherwise the
        // BufferedWriter holds text until flush or close.
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file, true), charset
        )), autoFlush);
    }
}
