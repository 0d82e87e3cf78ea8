/*
 * Writes text lines or raw bytes to a file, but only after FileUtils.createFile reports success.
 * Text goes through openWriter, which stacks a PrintWriter on a buffered, charset-encoding file
 * stream whose append flag comes from appendMode. Early results, loop start, list indexes and
 * success flags are all read from static ints set once in the static block. Each write method
 * closes its writer or stream whether the write succeeds or throws.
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

    /**
     * Each of these is read only by comparing it with zero, as a start or list index, or through
     * its lowest bit.
     */
    private static int writeSuccessFlags;
    private static int streamCloseIndex;
    private static int streamErrorIndex;
    private static int writerCloseIndex;
    private static int writerErrorIndex;
    private static int startIndex;
    private static int autoFlush;
    private static int missingFileResult;
    private static int emptyArrayResult;
    private static int appendMode;
    private static int bytesMissingResult;
    private static int bytesSuccessFlags;

    static {
        // Java uses only the low five bits of an int shift count, so these large and negative
        // counts act as shifts of 0 to 31.
        writeSuccessFlags = 65536 >>> 176 | 65536 << ~176 + 1;

        streamCloseIndex = 0 >>> 236 | 0 << -236;

        streamErrorIndex = 0 >>> 176 | 0 << -176;

        writerCloseIndex = Integer.reverse(0);

        writerErrorIndex = Integer.reverse(0);

        startIndex = 0 >>> 115 | 0 << ~115 + 1;

        autoFlush = 4 >>> 194 | 4 << -194;

        missingFileResult = Integer.reverse(0);

        emptyArrayResult = (0 >>> 44 | 0 << -44) & ~0;

        appendMode = (2 >>> 129 | 2 << -129) & ~0;

        bytesMissingResult = Integer.reverse(0);

        bytesSuccessFlags = (16384 >>> 142 | 16384 << ~142 + 1) & ~0;
    }

    /**
     * An empty lines array returns at once without creating the file, and a failed createFile
     * returns before any writer is opened; a null array or a null element throws a
     * NullPointerException.
     */
    public static boolean writeLines(File file, Charset charset, String... lines) throws IOException {
        if (lines.length == 0) return emptyArrayResult != 0;
        if (!FileUtils.createFile(file)) return missingFileResult != 0;

        PrintWriter writer = openWriter(file, charset, autoFlush != 0);
        int result;
        try {
            // Both branches end each entry with the platform line separator, and an empty string
            // yields a blank line.
            for (int i = startIndex; i < lines.length; i++) {
                String line = lines[i];
                if (line.isEmpty()) {
                    writer.println();
                } else {
                    writer.println(line);
                }
            }
            // Flushing pushes buffered text down to the file stream before success is recorded and
            // the writer is closed.
            writer.flush();
            result = writeSuccessFlags;
        } catch (Throwable e) {
            if (Collections.singletonList(writer).get(writerErrorIndex) != null) writer.close();
            throw e;
        }
        if (Collections.singletonList(writer).get(writerCloseIndex) != null) writer.close();
        // Only the lowest bit of writeSuccessFlags decides the returned boolean.
        return (result & 1) != 0;
    }

    public static boolean writeLinesUtf8(File file, String... lines) throws IOException {
        return writeLines(file, StandardCharsets.UTF_8, lines);
    }

    /**
     * Wraps the array in an in-memory stream and lets FileUtils.writeStreamToFile copy it into the
     * file; when createFile fails nothing is written and bytesMissingResult decides the result.
     */
    public static boolean writeBytes(File file, byte[] bytes) throws IOException {
        if (FileUtils.createFile(file)) {
            InputStream stream = new ByteArrayInputStream(bytes);
            int result;
            try {
                FileUtils.writeStreamToFile(stream, file);
                result = bytesSuccessFlags;
            } catch (Throwable e) {
                if (Collections.singletonList(stream).get(streamErrorIndex) != null) stream.close();
                throw e;
            }
            if (Collections.singletonList(stream).get(streamCloseIndex) != null) stream.close();
            return (result & 1) != 0;
        }
        return bytesMissingResult != 0;
    }

    /**
     * The caller owns the returned writer and must close it; appendMode decides whether existing
     * content is kept, and charset decides how characters become bytes.
     */
    @CheckReturnValue
    public static PrintWriter openWriter(File file, Charset charset, boolean autoFlush) throws FileNotFoundException {
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, appendMode != 0), charset)), autoFlush);
    }
}
