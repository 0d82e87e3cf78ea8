/*
 * Writes lines to a file through a buffered PrintWriter in a given charset and returns a flag. The
 * results for empty input, for a file that FileUtils4.exists rejects and for a finished write, and
 * also the append mode, all come from private static ints where nonzero means true; another sets
 * the first line written. writeLinesUtf8 fixes the charset to UTF-8.
 */
package com.prisarel.antibot;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.annotation.CheckReturnValue;

public class TextFileWriter {
    private static int writerErrorIndex;
    private static int noDirResult;
    private static int firstLineIndex;
    private static int writerResultBits;
    private static int writerCloseIndex;
    private static int noLinesResult;
    private static int appendMode;

    public static boolean writeLines(File file, Charset charset, String... lines) throws IOException {
        // No lines: returns the configured flag without touching the file.
        if (lines.length == 0) {
            return noLinesResult != 0;
        }

        // When FileUtils4.exists rejects the file, nothing is opened and the configured flag is
        // returned.
        if (!FileUtils4.exists(file)) {
            return noDirResult != 0;
        }

        PrintWriter writer = openWriter(file, charset);
        int resultBits;
        try {
            // Lines before firstLineIndex are skipped.
            for (int index = firstLineIndex; index < lines.length; index++) {
                String line = lines[index];
                if (line.isEmpty()) {
                    writer.println();
                    continue;
                }

                writer.println(line);
            }
            // Flushes so buffered text reaches the file before the result is taken and the writer
            // closed.
            writer.flush();
            resultBits = writerResultBits;
        } catch (Throwable e) {
            // On failure the writer is closed, which closes the file stream too, and the throwable
            // is rethrown.
            if (Collections.singletonList(writer).get(writerErrorIndex) != null) {
                writer.close();
            }
            throw e;
        }

        if (Collections.singletonList(writer).get(writerCloseIndex) != null) {
            writer.close();
        }

        // Only bit 0 of writerResultBits decides the result: 3 gives true, 2 gives false.
        return (resultBits & 1) != 0;
    }

    @CheckReturnValue
    public static PrintWriter openWriter(File file, Charset charset) throws FileNotFoundException {
        // A nonzero appendMode appends; zero truncates the file when it is opened.
        return new PrintWriter(
                new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(file, appendMode != 0), charset
                        )
                )
        );
    }

    public static boolean writeLinesUtf8(File file, String... lines) throws IOException {
        return writeLines(file, StandardCharsets.UTF_8, lines);
    }
}
