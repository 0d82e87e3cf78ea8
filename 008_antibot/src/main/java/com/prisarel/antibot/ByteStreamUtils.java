/*
 * Static helpers that move bytes between streams, strings, message digests and Base64. The static
 * block assigns the buffer sizes, offsets and hex-formatting constants held in StreamUtils.
 * digestToHex reads those constants, and several methods here hand their work to StreamUtils.
 * digestToHex reads the stream it is given but does not close it.
 */
package com.prisarel.antibot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public class ByteStreamUtils {

    private static int BUFFER_SIZE;
    private static int ZERO_OFFSET;
    private static int EOF_MARK;
    private static int MAX_READ;
    private static int BYTE_MASK;
    private static int HEX_RADIX;
    private static int PAD_VALUE;
    private static int NULL_INDEX;
    private static int ZERO_INDEX;
    private static int SHIFT_COUNT;
    private static int CHUNK_LIMIT;
    private static int START_INDEX;
    private static int BYTE_TERMINATOR;
    private static int BYTE_SIGN_MASK;

    // Fills the numeric constants of StreamUtils from rotated and bit-reversed literals
    static {
        StreamUtils.MAX_BUFFER = Integer.reverse(524288);
        StreamUtils.CLOSE_INDEX = Integer.reverse(0);
        StreamUtils.FAILED_CLOSE_INDEX = 0 >>> 49 | 0 << ~49 + 1;
        StreamUtils.BLOCK_SIZE = 131072 >>> 101 | 131072 << -101;
        StreamUtils.NO_OFFSET = Integer.reverse(0);
        StreamUtils.END_OF_STREAM = Integer.reverse(-1);
        StreamUtils.WRITE_OFFSET = (0 >>> 26 | 0 << -26) & ~0;
        StreamUtils.DIGEST_BUFFER_SIZE = Integer.reverse(262144);
        StreamUtils.UPDATE_OFFSET = Integer.reverse(0);
        StreamUtils.LOOP_START = (0 >>> 182 | 0 << ~182 + 1) & ~0;
        StreamUtils.UNSIGNED_MASK = -268435441 >>> 252 | -268435441 << ~252 + 1;
        StreamUtils.HEX_PAD = (2 >>> 25 | 2 << ~25 + 1) & ~0;
        StreamUtils.HEX_BASE = Integer.reverse(134217728);
        StreamUtils.PAD_SKIP = Integer.reverse(Integer.MIN_VALUE);
        StreamUtils.SLASH_CHAR = Integer.reverse(-201326592);
        StreamUtils.COPY_BUFFER_SIZE = Integer.reverse(524288);
        StreamUtils.DEFAULT_BUFFER_SIZE = StreamUtils.COPY_BUFFER_SIZE;
    }

    /**
     * Feeds the whole stream through the digest in chunks, then builds the result by appending one
     * short string per hash byte. The digest is not reset first, so earlier update calls on it
     * count toward the hash; digest() resets it afterward.
     */
    public static String digestToHex(InputStream inputStream, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[StreamUtils.DIGEST_BUFFER_SIZE];

        int readBytes;
        // Reading stops at the first read that returns zero or -1, so a zero-length buffer would
        // end the loop at once.
        while ((readBytes = inputStream.read(buffer)) > 0) {
            digest.update(buffer, StreamUtils.UPDATE_OFFSET, readBytes);
        }

        byte[] digested = digest.digest();

        StringBuilder sb = new StringBuilder();
        for (int index = StreamUtils.LOOP_START; index < digested.length; index++) {
            // The mask turns the signed byte into a non-negative value, and HEX_PAD is added
            // before conversion in radix HEX_BASE. The first PAD_SKIP characters of that text are
            // then dropped.
            String hex = Integer.toString((digested[index] & StreamUtils.UNSIGNED_MASK) + StreamUtils.HEX_PAD,
                    StreamUtils.HEX_BASE);
            sb.append(hex.substring(StreamUtils.PAD_SKIP));
        }

        return sb.toString();
    }

    @CheckReturnValue
    public static ByteArrayInputStream stringToStream(String string) {
        // This overload goes through StreamUtils.toStream rather than the two-argument overload
        // below.
        return StreamUtils.toStream(string, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static ByteArrayInputStream stringToStream(String string, Charset charset) {
        return StreamUtils.decodeBase64(string.getBytes(charset));
    }

    /**
     * Copies the whole stream into memory using the given buffer size. The output stream is closed
     * on both success and failure, and any throwable from the copy is rethrown unchanged after the
     * close.
     */
    @CheckReturnValue
    public static byte[] readBytes(InputStream inputStream, int bufferSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes;
        try {
            StreamUtils.copyStreamBuffered(inputStream, out, bufferSize);
            bytes = out.toByteArray();
        } catch (Throwable e) {
            // The list only wraps out, which is never null here, so the null test passes and close
            // runs.
            if (Collections.singletonList(out).get(StreamUtils.FAILED_CLOSE_INDEX) != null) {
                out.close();
            }
            throw e;
        }
        if (Collections.singletonList(out).get(StreamUtils.CLOSE_INDEX) != null) {
            out.close();
        }
        return bytes;
    }

    /**
     * <p>
     * it wraps {@link DataOutputStream DataOutputStream} with {@link DataOutputWriter DataOutputWriter}.
     * </p>
     */
    public static byte[] writeBytes(Consumer<DataOutputWriter> function) {
        // The consumer runs synchronously, and only what it writes before accept returns ends up
        // in the array. DataOutputStream does no buffering of its own, so no flush is needed
        // before toByteArray.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        function.accept(new DataOutputWriter(new DataOutputStream(byteArrayOutputStream)));
        return byteArrayOutputStream.toByteArray();
    }

    @CheckReturnValue
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        // Delegates to StreamUtils.readBytes, not to readBytes in this class, with MAX_BUFFER as
        // the buffer size.
        return StreamUtils.readBytes(inputStream, StreamUtils.MAX_BUFFER);
    }

    @CheckReturnValue
    public static ByteArrayInputStream base64DecodeStream(byte[] bytes) {
        // Uses the basic Base64 decoder, which throws IllegalArgumentException on any character
        // outside the alphabet, line breaks included.
        return new ByteArrayInputStream(Base64.getDecoder().decode(bytes));
    }
}
