/*
 * Writes text lines or a byte array to a file once ClassLoaders.createFile succeeds. It returns
 * true when the write completes, and false when there is nothing to write or createFile reports
 * false. Text goes through openWriter, which stacks a PrintWriter over a buffered charset encoder
 * and a FileOutputStream opened in append mode, so repeated calls add to the end of the file. The
 * static int fields supply the flags, the loop start, the list indexes and the return values that
 * these methods test.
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

public class FileUtils {

    /**
     * Integer.reverse moves the single top bit of -1 << 31 to bit 0, giving 1, so writeLines opens
     * its writer with auto-flush on.
     */
    private static int autoFlush =  Integer.reverse(-1<< 31);

    
   /**
    * Int shift distances are taken mod 32, so 61 becomes 29 and -61 becomes 3. 0x20000000 >>> 29
    * is 1 and 0x20000000 << 3 overflows to 0, giving 1, so openWriter appends.
    */
   private static int appendFlag = (0x20000000 >>> 61 | 0x20000000 << -61) & 0xffffffff;
    public static boolean writeLines(File file, Charset charset, String... lines) throws IOException {
        if (lines.length == 0) {
            // With no lines the file is not touched and the result is false, since
            // emptyLinesResult is 0.
            return emptyLinesResult != 0;
        } else if (!ClassLoaders.createFile(file)) {
            return missingLinesResult != 0;
        } else {
            PrintWriter writer = openWriter(file, charset, autoFlush != 0);

            boolean result;
            try {
                String[] allLines = lines;
                int count = allLines.length;

                // loopStart is 0, so each element is written on its own line. A null element
                // throws NullPointerException at isEmpty, which is caught below.
                for(int index = loopStart; index < count; ++index) {
                    String line = allLines[index];
                    if (line.isEmpty()) {
                        writer.println();
                    } else {
                        writer.println(line);
                    }
                }

                // PrintWriter does not throw IOException from println or flush, so result becomes
                // true (linesResultBits is 1) once this step is reached.
                writer.flush();
                result = (linesResultBits & 1) != 0;
            } catch (Throwable e) {
                // writerCatchIndex is 0, so singletonList(writer).get(0) returns the writer itself
                // and this is a null test before closing; the caught Throwable is then rethrown
                // unchanged.
                if (Collections.singletonList(writer).get(writerCatchIndex) != null) {
                    writer.close();
                }
                throw e;
            }

            if (Collections.singletonList(writer).get(writerFinallyIndex) != null) {
                writer.close();
            }

            return result;
        }
    }

    public static boolean writeLines(File file, String... lines) throws IOException {
        return writeLines(file, StandardCharsets.UTF_8, lines);
    }

    public static boolean writeBytes(File file, byte[] bytes) throws IOException {
        if (!ClassLoaders.createFile(file)) {
            return missingBytesResult != 0;
        } else {
            InputStream inputStream = new ByteArrayInputStream(bytes);

            boolean result;
            try {
                ClassLoaders.copyStreamToFile(inputStream, file);
                // bytesResultBits is 1, so the result is true once copyStreamToFile returns
                // without throwing.
                result = (bytesResultBits & 1) != 0;
            } catch (Throwable e) {
                if (Collections.singletonList(inputStream).get(streamCatchIndex) != null) {
                    inputStream.close();
                }
                throw e;
            }

            if (Collections.singletonList(inputStream).get(streamFinallyIndex) != null) {
                inputStream.close();
            }

            return result;
        }
    }

    @CheckReturnValue
    public static PrintWriter openWriter(File file, Charset charset, boolean autoFlush) throws FileNotFoundException {
        // Each call opens a new stream; the caller must close the returned writer, which also
        // closes the streams beneath it.
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, appendFlag != 0), charset)), autoFlush);
    }

    /**
     * Every field below evaluates to 0 or 1: rotating 0 by any distance stays 0, and
     * Integer.reverse(1 << 31) is 1.
     */
    private static int streamFinallyIndex = 0 >>> 151 | 0 << -151;
    private static int streamCatchIndex = (0 >>> 24 | 0 << -24) & 0xffffffff;
    private static int missingBytesResult = Integer.reverse(0);
    private static int bytesResultBits = Integer.reverse(1 << 31);
    private static int emptyLinesResult = (0 >>> 57 | 0 << -57) & 0xffffffff;
    private static int missingLinesResult = (0 >>> 13 | 0 << -13) & 0xffffffff;
    private static int loopStart =  Integer.reverse(0);
    private static int linesResultBits = Integer.reverse(1 << 31);
    private static int writerFinallyIndex =(0 >>> 31 | 0 << ~31 + 1) & 0xffffffff;;
    private static int writerCatchIndex = (0 >>> 103 | 0 << ~103 + 1);
}
