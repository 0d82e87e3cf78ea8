/*
 * Writes a byte array into a file through FileHelper and opens buffered writers on a file in a
 * chosen charset. Both methods depend on flag fields that the static block sets once at class
 * load, so a completed write returns true, a false createFile returns false, and writers always
 * append.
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
import java.util.Collections;

import javax.annotation.CheckReturnValue;

public class FileUtils {

    private static int reservedMode;
    private static int reservedIndex;
    private static int resultBits;
    private static int missingFileResult;
    private static int reservedFlag;
    private static int reservedOffset;
    private static int reservedBit;
    private static int reservedCount;
    private static int streamIndex;
    private static int errorStreamIndex;
    private static int appendMode;

    // Flags and list indexes computed at class load: resultBits, appendMode and reservedBit are 1, the rest 0
    static {
        resultBits = Integer.reverse(Integer.MIN_VALUE);
        streamIndex = 0 >>> 199 | 0 << -199;
        errorStreamIndex = 0 >>> 229 | 0 << -229;
        missingFileResult = Integer.reverse(0);
        appendMode = Integer.reverse(Integer.MIN_VALUE);
        reservedFlag = Integer.reverse(0);
        reservedIndex = (0 >>> 84 | 0 << -84) & ~0;
        reservedOffset = 0 >>> 111 | 0 << ~111 + 1;
        reservedBit = Integer.reverse(Integer.MIN_VALUE);
        reservedCount = 0 >>> 82 | 0 << ~82 + 1;
        reservedMode = Integer.reverse(0);
    }

    /**
     * Returns false without opening a stream when FileHelper.createFile gives false; otherwise
     * copies the bytes into the file and returns true, or rethrows whatever the copy throws.
     */
    public static boolean writeFileFromBytes(File file, byte[] bytes) throws IOException {
        if (FileHelper.createFile(file)) {
            InputStream in = new ByteArrayInputStream(bytes);
            int result;
            try {
                FileHelper.copy(in, file);
                result = resultBits;
            } catch (Throwable e) {
                // Index 0 of a one-element list is in itself, which is never null here, so the
                // stream is closed before the exception is rethrown.
                if (Collections.singletonList(in).get(errorStreamIndex) != null) {
                    in.close();
                }
                throw e;
            }
            // The same lookup on the success path closes the stream before returning.
            if (Collections.singletonList(in).get(streamIndex) != null) {
                in.close();
            }
            // result holds 1, so the low bit is set and this returns true.
            return (result & 1) != 0;
        }
        return missingFileResult != 0;
    }

    @CheckReturnValue
    public static PrintWriter openWriter(File file, Charset charset) throws FileNotFoundException {
        // appendMode is 1, so the file opens in append mode and existing contents are kept; the
        // caller must close the returned writer.
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, appendMode != 0), charset)));
    }
}
