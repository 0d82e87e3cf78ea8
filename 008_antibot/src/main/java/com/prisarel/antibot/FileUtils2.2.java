/*
 * Writes byte arrays or text lines to a file, but only after FileUtils4.prepareFile accepts it,
 * and returns false without writing when it does not. The text path opens its writer in append
 * mode.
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

public class FileUtils2 {
    public static boolean writeBytes(File file, byte[] content) throws IOException {
        // A false result from prepareFile ends the call before any bytes are copied.
        if (!FileUtils4.prepareFile(file)) return false;
        try (InputStream input = new ByteArrayInputStream(content)) {
            FileUtils4.copy(input, file);
        }
        return true;
    }

    public static boolean writeLines(File file, Charset charset, String... lines) throws IOException {
        // An empty lines array writes nothing and returns false, the same result as a failed
        // prepareFile, so a caller can't tell the two cases apart.
        if (lines.length == 0) {
            return false;
        }
        if (FileUtils4.prepareFile(file)) {
            try (PrintWriter writer = openWriter(file, charset)) {
                for (String line : lines) {
                    // An empty element becomes a blank line. A null element throws
                    // NullPointerException here.
                    if (line.isEmpty()) {
                        writer.println();
                        continue;
                    }
                    writer.println(line);
                }
                writer.flush();
            }
        } else {
            return false;
        }
        return true;
    }

    public static boolean writeLines(File file, String... lines) throws IOException {
        return writeLines(file, StandardCharsets.UTF_8, lines);
    }

    @CheckReturnValue
    public static PrintWriter openWriter(File file, Charset charset) throws FileNotFoundException {
        // The true flag opens the file for appending, so repeated writeLines calls add to the end
        // of an existing file. The caller must close the returned writer.
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), charset)));
    }
}
