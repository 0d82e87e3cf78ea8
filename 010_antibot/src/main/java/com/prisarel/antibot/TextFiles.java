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

public class TextFiles {

    public static boolean writeLines(File file, String... lines) throws IOException {
        return writeLinesWithCharset(file, StandardCharsets.UTF_8, lines);
    }

    @CheckReturnValue
    public static PrintWriter openWriter(File file, Charset charset, boolean autoFlush) throws FileNotFoundException {
        // The file is opened in append mode, so existing content is kept. The caller owns the
        // writer and must close it.
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), charset)), autoFlush);
    }

    public static boolean writeLinesWithCharset(File file, Charset charset, String... lines) throws IOException {
        // With no lines, this returns false without touching the file.
        if (lines.length == 0) {
            return false;
        }

        // Returns false without writing if FileUtils.ensureFileExists reports failure.
        if (!FileUtils.ensureFileExists(file)) {
            return false;
        }

        PrintWriter writer = openWriter(file, charset, true);
        try {
            for (String line : lines) {
                // A null line throws NullPointerException here, after earlier lines have already
                // been written.
                if (line.isEmpty()) {
                    writer.println();
                } else {
                    writer.println(line);
                }
            }
            writer.flush();
            return true;
        } finally {
            // The writer is closed even if a write throws.
            writer.close();
        }
    }

    public static boolean writeBytes(File file, byte[] bytes) throws IOException {
        if (!FileUtils.ensureFileExists(file)) {
            return false;
        }

        InputStream source = new ByteArrayInputStream(bytes);
        try {
            FileUtils.writeStreamToFile(source, file);
            return true;
        } finally {
            // The source is closed even if the copy throws.
            source.close();
        }
    }
}
