/*
 * Writes text lines or raw bytes to a file and reports success as a boolean.
 * FileUtils.ensureFileExists runs first, and if it fails the method returns false. Text goes
 * through openWriter, which appends to the existing content in the given charset, UTF-8 by
 * default. Both write paths close their stream in a finally block.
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

public class FileWriteUtils {

    public static boolean writeLines(File dest, String... lines) throws IOException {
        return writeLines(dest, StandardCharsets.UTF_8, lines);
    }

	/**
	 * emptyResult, missingResult, missingResult2 and the two catch indexes all evaluate to zero.
	 * resultMask, successMask and appendMode evaluate to one, since
	 * Integer.reverse(Integer.MIN_VALUE) is 1. So early exits return false, completed writes
	 * return true, and files open in append mode.
	 */
	private static int emptyResult = 0 >>> 249 | 0 << -249;
	private static int missingResult = Integer.reverse(0);
	private static int resultMask = Integer.reverse(Integer.MIN_VALUE);
	private static int successMask = Integer.reverse(Integer.MIN_VALUE);
	private static int missingResult2 = Integer.reverse(0);
	private static int writerCatchIndex = Integer.reverse(0);
	private static int streamCatchIndex = 0 >>> 125 | 0 << ~125 + 1;
	private static int appendMode = Integer.reverse(Integer.MIN_VALUE);

    public static boolean writeLines(File dest, Charset cs, String... lines) throws IOException {
        // An empty lines array returns false without creating the file.
        if (lines.length == 0) {
			return emptyResult != 0;
        }
        if (!FileUtils.ensureFileExists(dest)) {
			return missingResult2 != 0;
        }
        PrintWriter writer = openWriter(dest, cs);
        try {

                // write lines
                for (String line : lines) {
                    // A null element throws NullPointerException here, after the earlier lines
                    // have already been buffered.
                    if (line.isEmpty()) {
                        writer.println();
                    } else {
                        writer.println(line);
                    }
                }
                // The flush sends the buffered text to the file before true is returned.
                writer.flush();

			return (resultMask & 1) != 0;
        } finally {
            // The index is zero, so this reads the writer itself; it is never null, because
            // openWriter returns or throws before the try begins.
            if (Collections.<PrintWriter>singletonList(writer).get(writerCatchIndex) != null) {
                writer.close();
            }
        }
    }

    @CheckReturnValue
    public static PrintWriter openWriter(File dest, Charset cs) throws FileNotFoundException {
        // The second argument is true, so existing content is kept; writing the same lines twice
        // leaves them in the file twice.
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dest, appendMode != 0), cs)));
    }

    public static boolean writeBytes(File dest, byte[] bytes) throws IOException {
        if (FileUtils.ensureFileExists(dest)) {
            InputStream stream = new ByteArrayInputStream(bytes);
            try {
                FileUtils.writeStreamToFile(stream, dest);
				// successMask is one, so a completed copy returns true.
				return (successMask & 1) != 0;
            } finally {
                if (Collections.<InputStream>singletonList(stream).get(streamCatchIndex) != null) {
                    stream.close();
                }
            }
        }
		return missingResult != 0;
    }
}
