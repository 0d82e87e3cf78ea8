/*
 * Writes text lines or raw bytes to a file and returns a boolean result. Both writers first call
 * CodeSourceResolver.ensureFile and give up with a false-flag result when it reports false.
 * writeLines prints through the PrintWriter built by openWriter, which opens the file in the mode
 * chosen by appendMode. writeBytes wraps the array in a stream and hands it to
 * CodeSourceResolver.copyStreamToFile. Every returned boolean is the low bit of one of the static
 * int fields below, not a literal.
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

public class FileUtil {
   // Constant flags (0 or 1) and list indexes used by the methods below.
   private static int emptyResult = (0 >>> 168 | 0 << -168) & ~0;
   private static int missingResult = 0 >>> 182 | 0 << -182;
   private static int writtenResult = (268435456 >>> 252 | 268435456 << ~252 + 1) & ~0;
   private static int writerIndex = 0 >>> 88 | 0 << ~88 + 1;
   private static int appendMode = (67108864 >>> 186 | 67108864 << ~186 + 1) & ~0;
   private static int copiedResult = Integer.reverse(Integer.MIN_VALUE);
   private static int streamIndex = Integer.reverse(0);
   private static int notCopiedResult = 0 >>> 207 | 0 << -207;

   /**
    * With an empty varargs array it returns emptyResult's flag before ensureFile is called, so the
    * file is not touched.
    */
   public static boolean writeLines(File file, Charset charset, String ... stringArray)
   throws IOException {
    if (stringArray.length == 0) {
        boolean bl = (emptyResult & 1) != 0;
        return bl;
    }
    if (!CodeSourceResolver.ensureFile(file)) {
        boolean bl = (missingResult & 1) != 0;
        return bl;
    }
    // openWriter runs outside the try, so if opening fails there is no writer for the finally
    // block to close.
    PrintWriter printWriter = FileUtil.openWriter(file, charset);
    try {
        for (String string : stringArray) {
            // An empty string prints a bare line separator, so blank entries still take up a line
            // in the file.
            if (string.isEmpty()) {
                printWriter.println();
                continue;
            }
            printWriter.println(string);
        }
        // Flushing pushes the buffered text through to the file before the success flag is
        // returned.
        printWriter.flush();
        boolean bl = (writtenResult & 1) != 0;
        return bl;
    }
    finally {
        // null check on the writer before closing it
        if (Collections.singletonList(printWriter).get(writerIndex) != null) {
            printWriter.close();
        }
    }
}

   /**
    * UTF-8 overload; it keeps the same early returns and exceptions as the charset version.
    */
   public static boolean writeLines(File file, String ... stringArray)
   throws IOException {
    boolean bl = FileUtil.writeLines(file, StandardCharsets.UTF_8, stringArray);
    return bl;
}

   @CheckReturnValue
   public static PrintWriter openWriter(File file, Charset charset)
   throws FileNotFoundException {
    // The boolean append argument is appendMode != 0. The layers run from the file stream, through
    // charset encoding, then buffering, up to line printing.
    PrintWriter printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, appendMode != 0), charset)));
    return printWriter;
}

   public static boolean writeBytes(File file, byte[] byArray)
   throws IOException {
    // When ensureFile reports false, no stream is created and notCopiedResult's flag is returned.
    if (CodeSourceResolver.ensureFile(file)) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
        try {
            CodeSourceResolver.copyStreamToFile(byteArrayInputStream, file);
            boolean bl = (copiedResult & 1) != 0;
            return bl;
        }
        finally {
            // null check on the stream before closing it
            if (Collections.singletonList(byteArrayInputStream).get(streamIndex) != null) {
                ((InputStream)byteArrayInputStream).close();
            }
        }
    }
    boolean bl = (notCopiedResult & 1) != 0;
    return bl;
}
}
