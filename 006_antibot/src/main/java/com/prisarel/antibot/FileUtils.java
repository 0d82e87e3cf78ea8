/*
 * Writes bytes or text lines to a file and reports success as a boolean. Both writers first
 * require FileUtil.ensureFile to succeed and close their stream whether writing succeeds or
 * throws. The static flags evaluate to 0 or 1 and pick the returned booleans, the append mode and
 * the starting index. openWriter hands back a buffered writer that appends to the file.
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
    private static int hitResult;
    private static int expiryDuration;
    private static int defaultBlocked;
    private static int entryFlag;
    private static int allowedFlag;
    /**
     * Evaluates to 1, so a finished copy makes writeBytes return true. In the static block,
     * entryFlag and rejectedFlag are also 1 and every other flag is 0.
     */
    private static int resultFlags = 16777216 >>> 184 | 16777216 << -184;
    private static int loopbackFlag;
    private static int rejectedFlag;
    private static int cipherKey;
    private static int blockedFlag;
    private static int rejectFlag;

    static {
        hitResult = Integer.reverse(0);
        cipherKey = 0 >>> 186 | 0 << -186;
        expiryDuration = 0 >>> 236 | 0 << ~236 + 1;
        entryFlag = Integer.reverse(Integer.MIN_VALUE);
        defaultBlocked = (0 >>> 219 | 0 << ~219 + 1) & ~0;
        rejectFlag = Integer.reverse(0);
        blockedFlag = Integer.reverse(0);
        rejectedFlag = 1073741824 >>> 94 | 1073741824 << -94;
        allowedFlag = 0 >>> 116 | 0 << ~116 + 1;
        loopbackFlag = 0 >>> 168 | 0 << -168;
    }

    public static boolean writeLines(File file, String... lines) throws IOException {
        return writeLines(file, StandardCharsets.UTF_8, lines);
    }

    public static boolean writeBytes(File file, byte[] data) throws IOException {
        // If ensureFile reports false, nothing is written and the method returns false, because
        // expiryDuration is 0.
        if (FileUtil.ensureFile(file)) {
            InputStream is = new ByteArrayInputStream(data);
            int result;
            try {
                FileUtil.copyStreamTo(is, file);
                result = resultFlags;
            } catch (Throwable e) {
                // get(0) on a one-element list returns the stream itself, so this closes it
                // whenever it is non-null, then rethrows the copy failure.
                if (Collections.singletonList(is).get(cipherKey) != null) {
                    is.close();
                }
                throw e;
            }
            if (Collections.singletonList(is).get(hitResult) != null) {
                is.close();
            }
            // result is 1 here, so the low-bit test yields true.
            return (result & 1) != 0;
        }
        return expiryDuration != 0;
    }

    @CheckReturnValue
    public static PrintWriter openWriter(File file, Charset charset) throws FileNotFoundException {
        // entryFlag is 1, so the stream opens in append mode and existing content is kept. The
        // caller owns the writer and must close it.
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, entryFlag != 0), charset)));
    }

    public static boolean writeLines(File file, Charset charset, String... lines) throws IOException {
        // An empty array returns false without touching the file, and ensureFile failing also
        // returns false.
        if (lines.length == 0) {
            return defaultBlocked != 0;
        }
        if (!FileUtil.ensureFile(file)) {
            return rejectFlag != 0;
        }
        PrintWriter pw = openWriter(file, charset);
        int result;
        try {
            String[] lineArray = lines;
            int length = lineArray.length;
            // blockedFlag is 0, so writing starts at the first line.
            for (int index = blockedFlag; index < length; index++) {
                String line = lineArray[index];
                // Each line, empty ones included, ends with the platform line separator.
                if (line.isEmpty()) {
                    pw.println();
                } else {
                    pw.println(line);
                }
            }
            // Flushing before close makes the buffered text reach the file before true is
            // returned.
            pw.flush();
            result = rejectedFlag;
        } catch (Throwable e) {
            if (Collections.singletonList(pw).get(loopbackFlag) != null) {
                pw.close();
            }
            throw e;
        }
        if (Collections.singletonList(pw).get(allowedFlag) != null) {
            pw.close();
        }
        return (result & 1) != 0;
    }
}
