/*
 * Writes text lines or raw bytes to a file after making sure it exists through
 * FileUtils.createIfAbsent. writeLines fixes the charset to UTF-8 and delegates to
 * writeLinesCharset, which gets a buffered PrintWriter from openWriter. writeBytes wraps the array
 * in a stream for FileUtils.copyStreamToFile. Return values and the append and auto-flush choices
 * all come from static int fields set once in the static initializer. Each field is read either as
 * a flag (nonzero means true) or by its lowest bit.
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

public class FileWriters {
    private static int autoFlushFlag;
    private static int errorCloseIndexL;
    private static int closeIndex;
    private static int missingFileFlag;
    private static int emptyResultFlag;
    private static int missingSourceFlag;
    private static int resultBits;
    private static int appendFlag;
    private static int startIndex;
    private static int errorCloseIndex;
    private static int successCloseIndex;
    /**
     * Only the lowest bit of this value matters; it becomes the result of a successful writeBytes.
     */
    private static int writeResult = Integer.reverse(Integer.MIN_VALUE);

    @CheckReturnValue
    public static PrintWriter openWriter(File file, Charset charset, boolean autoFlush) throws FileNotFoundException {
        // A nonzero appendFlag adds to the existing file, and zero truncates it. The returned
        // PrintWriter owns the whole stream chain, so the caller must close it to release the
        // file.
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, (appendFlag != 0)), charset)), autoFlush);
    }

    public static boolean writeLines(File file, String ... lines) throws IOException {
        return FileWriters.writeLinesCharset(file, StandardCharsets.UTF_8, lines);
    }

    public static boolean writeLinesCharset(File file, Charset charset, String ... lines) throws IOException {
        // An empty varargs array returns at once, before createIfAbsent runs, so no file is
        // created.
        if (lines.length == 0) {
            return (emptyResultFlag != 0);
        }
        // If the file cannot be created, the method returns here without opening a writer.
        if (!FileUtils.createIfAbsent(file)) {
            return (missingFileFlag != 0);
        }
        PrintWriter printWriter = FileWriters.openWriter(file, charset, (autoFlushFlag != 0));
        int result;
        try {
            for (String string : lines) {
                // An empty entry still writes one line separator, so the file gets one line per
                // array element. A null element throws NullPointerException here, which the catch
                // below handles by closing and rethrowing.
                if (string.isEmpty()) {
                    printWriter.println();
                    continue;
                }
                printWriter.println(string);
            }
            // PrintWriter records I/O errors internally instead of throwing, and they are not
            // queried here, so the result comes from resultBits alone.
            printWriter.flush();
            result = resultBits;
        } catch (Throwable throwable) {
            // On failure the writer is closed when the one-element list lookup yields it, and then
            // the original throwable propagates unchanged.
            if (Collections.singletonList(printWriter).get(errorCloseIndexL) != null) {
                printWriter.close();
            }
            throw throwable;
        }
        if (Collections.singletonList(printWriter).get(closeIndex) != null) {
            printWriter.close();
        }
        // Only bit 0 decides the answer; for example, an odd resultBits gives true and an even one
        // gives false.
        return (result & 1) != 0;
    }

    public static boolean writeBytes(File file, byte[] bytes) throws IOException {
        // A zero-length array still creates the file; the copy then has nothing to transfer.
        if (!FileUtils.createIfAbsent(file)) {
            return (missingSourceFlag != 0);
        }
        InputStream inputStream = new ByteArrayInputStream(bytes);
        int result;
        try {
            FileUtils.copyStreamToFile(inputStream, file);
            result = writeResult;
        } catch (Throwable throwable) {
            // The same close-then-rethrow pattern as writeLinesCharset. Closing a
            // ByteArrayInputStream has no effect on the array.
            if (Collections.singletonList(inputStream).get(errorCloseIndex) != null) {
                inputStream.close();
            }
            throw throwable;
        }
        if (Collections.singletonList(inputStream).get(successCloseIndex) != null) {
            inputStream.close();
        }
        return (result & 1) != 0;
    }

    static {
        // The initializer runs once when the class loads, so every flag and index is fixed before
        // any public method can read it.
        startIndex = (0 >>> 191) | (0 << -191);
        closeIndex = Integer.reverse(0);
        appendFlag = Integer.reverse(Integer.MIN_VALUE);
        errorCloseIndexL = (0 >>> 5) | (0 << -5);
        resultBits = ((134217728 >>> 155) | (134217728 << -155)) & ~0;
        emptyResultFlag = Integer.reverse(0);
        autoFlushFlag = ((128 >>> 167) | (128 << -167)) & ~0;
        missingFileFlag = Integer.reverse(0);
        errorCloseIndex = Integer.reverse(0);
        missingSourceFlag = (0 >>> 162) | (0 << -162);
        successCloseIndex = Integer.reverse(0);
    }
}
