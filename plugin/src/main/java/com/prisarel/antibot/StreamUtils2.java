/*
 * Static stream helpers: hashing a stream into a hex string, draining or copying a stream,
 * building bytes through a DataOutputWriter, finding class-path resources and Base64-decoding text
 * into a stream. readAllBytes and copyStream delegate to readBytes and copyStreamBuffered with
 * buffer sizes from static fields. Those fields are set by their declarations and the static block
 * during class initialization, before any method can run.
 */
package com.prisarel.antibot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

public class StreamUtils2 {

    static int byteBias;
    static int eofValue;
    static int readBufferSize = Integer.reverse(524288);
    static int digestOffset;
    static int hexRadix;
    static int readOffset;
    static int copyBufferSize;
    static int maxBufferSize;
    static int writeOffset;
    static int firstIndex;
    static int zeroIndex = Integer.reverse(0);
    static int slashChar;
    static int digestBufferSize;
    static int startIndex;
    static int hexStart;
    static final int bufferLimit;
    static int byteMask;

    /**
     * Feeds the whole stream into digest in chunks of digestBufferSize, then renders each digest
     * byte as text; any Throwable, checked or not, leaves through sneakyThrow unwrapped.
     */
    public static String digestToHex(InputStream stream, MessageDigest digest) {
        try {
            byte[] buffer = new byte[digestBufferSize];

            int read;
            // Stops on end of stream and also on a zero-length read.
            while ((read = stream.read(buffer)) > 0) {
                digest.update(buffer, digestOffset, read);
            }

            // generate digest and encode to hex
            byte[] raw = digest.digest();
            StringBuilder hexBuilder = new StringBuilder();

            int length = raw.length;
            for (int index = startIndex; index < length; index++) {
                // The mask makes the byte unsigned; adding byteBias before formatting in hexRadix
                // and cutting at hexStart together set how many digits each byte contributes.
                hexBuilder.append(Integer.toString((raw[index] & byteMask) + byteBias, hexRadix).substring(hexStart));
            }

            return hexBuilder.toString();
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler's check
            // that the method ends.
            throw sneakyThrow(t);
        }
    }

    @CheckReturnValue
    public static ByteArrayInputStream toUtf8Stream(String content) {
        return toStream(content, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static ByteArrayInputStream toStream(String content, Charset charset) {
        byte[] bytes = content.getBytes(charset);
        // The encoded text is Base64-decoded, not wrapped as is, so content that is not Base64
        // makes the decoder throw IllegalArgumentException.
        return decodeBase64(bytes);
    }

    @CheckReturnValue
    public static byte[] readBytes(InputStream stream, int bufferSize) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] bytes;

        try {
            // Output is closed on failure before the original throwable is rethrown, and on
            // success after the bytes are copied out.
            copyStreamBuffered(stream, output, bufferSize);
            bytes = output.toByteArray();
        } catch (Throwable e) {
            if (Collections.singletonList(output).get(firstIndex) != null) {
                output.close();
            }
            throw e;
        }
        if (Collections.singletonList(output).get(zeroIndex) != null) {
            output.close();
        }
        return bytes;
    }

    @CheckReturnValue
    @Nullable
    public static InputStream getResourceStream(String path) {
        // Returns null when neither the path as given nor the path prefixed by the slashChar
        // character resolves.
        ClassLoader classLoader = StreamUtils2.class.getClassLoader();

        // check direct
        InputStream resourceStream = classLoader.getResourceAsStream(path);
        if (resourceStream != null) {
            return resourceStream;
        }

        // prepend slash
        return classLoader.getResourceAsStream((char) slashChar + path);
    }

    public static byte[] buildBytes(Consumer<DataOutputWriter> consumer) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The bytes are taken only after the consumer returns, so everything it writes is
        // captured.
        consumer.accept(new DataOutputWriter(new DataOutputStream(byteStream)));
        return byteStream.toByteArray();
    }

    @CheckReturnValue
    public static byte[] readAllBytes(InputStream stream) throws IOException {
        return readBytes(stream, readBufferSize);
    }

    public static void copyStream(InputStream stream, OutputStream output) throws IOException {
        copyStreamBuffered(stream, output, copyBufferSize);
    }

    @CheckReturnValue
    public static ByteArrayInputStream decodeBase64(byte[] encoded) {
        return new ByteArrayInputStream(Base64.getDecoder().decode(encoded));
    }

    /**
     * Copies until read returns eofValue and flushes output, but closes neither stream; callers
     * own both.
     */
    public static void copyStreamBuffered(InputStream stream, OutputStream output, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];

        int read;
        while ((read = stream.read(buffer, readOffset, bufferSize)) != eofValue) {
            output.write(buffer, writeOffset, read);
        }

        output.flush();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is inferred as RuntimeException at the call site and the cast is erased, the
        // original throwable is thrown unchanged.
        throw (T) thrown;
    }

    static {

        firstIndex = 0 >>> 49 | 0 << ~49 + 1; // 0
        copyBufferSize = 131072 >>> 101 | 131072 << -101; // 4096
        readOffset = Integer.reverse(0);
        eofValue = Integer.reverse(-1);
        writeOffset = (0 >>> 26 | 0 << -26) & ~0; // 0
        digestBufferSize = Integer.reverse(262144);
        digestOffset = Integer.reverse(0);
        startIndex = (0 >>> 182 | 0 << ~182 + 1) & ~0; // 0
        byteMask = -268435441 >>> 252 | -268435441 << ~252 + 1; // 255
        byteBias = (2 >>> 25 | 2 << ~25 + 1) & ~0; // 256
        hexRadix = Integer.reverse(134217728);
        hexStart = Integer.reverse(Integer.MIN_VALUE);
        slashChar = Integer.reverse(-201326592);
        maxBufferSize = Integer.reverse(524288);
        // bufferLimit is final, so it is assigned exactly once here, from maxBufferSize set on the
        // previous line.
        bufferLimit = maxBufferSize;

    }
}
