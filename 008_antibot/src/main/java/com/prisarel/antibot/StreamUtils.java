/*
 * Byte-stream helpers that read a stream fully into an array, hash it to lowercase hex, copy
 * between streams, wrap strings or Base64 data as input streams and find classpath resources.
 * Reading and copying share copyStreamBuffered, which streams to end of input and flushes but
 * closes neither argument. Buffer sizes and hex parameters come from the static fields at the end.
 */
package com.prisarel.antibot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

public class StreamUtils {

    @CheckReturnValue
    public static byte[] readAll(InputStream is) throws IOException {
        // readBufferSize evaluates to 4096, because the bit reversal of 2^19 is 2^12.
        return readFully(is, readBufferSize);
    }

    public static String digestToHex(InputStream content, MessageDigest algorithm) throws IOException {
        byte[] readBuffer = new byte[digestBufferSize];
        int len;
        // digestOffset is 0, so the loop stops only at end of stream (-1) and the digest covers
        // every byte read, using an 8192-byte buffer.
        while ((len = content.read(readBuffer)) > digestOffset) {
            algorithm.update(readBuffer, digestOffset, len);
        }

        byte[] encoded = algorithm.digest();
        StringBuilder result = new StringBuilder();
        for (byte b : encoded) {
            // Masking gives 0..255, and adding 256 forces a three-digit base-16 string whose
            // leading 1 is dropped by substring(1), so each byte becomes exactly two digits: 0x0a
            // gives 266, then "10a", then "0a".
            int in = b & byteMask;
            int odd = in + byteBias;
            String hex = Integer.toString(odd, hexRadix);
            hex = hex.substring(hexStart);
            result.append(hex);
        }

        return result.toString();
    }

    @CheckReturnValue
    public static ByteArrayInputStream toUtf8Stream(String content) {
        return toStream(content, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static byte[] readFully(InputStream inputStream, int bufferSize) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            copyStreamBuffered(inputStream, baos, bufferSize);
            return baos.toByteArray();
        } finally {
            baos.close();
        }
    }

    @CheckReturnValue
    @Nullable
    public static InputStream getResourceStream(String path) {
        ClassLoader classLoader = StreamUtils.class.getClassLoader();
        InputStream stream = classLoader.getResourceAsStream(path);
        if (stream == null) {
            // Retries with a leading slash when the bare path isn't found, and null means neither
            // form resolved.
            stream = classLoader.getResourceAsStream('/' + path);
        }
        return stream;
    }

    public static byte[] writeBytes(Consumer<DataOutputWriter> writer) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(baos);
        writer.accept(new DataOutputWriter(dataOutputStream));
        return baos.toByteArray();
    }

    @CheckReturnValue
    public static ByteArrayInputStream base64Decode(byte[] encoded) {
        // The whole payload is decoded up front, and malformed Base64 throws
        // IllegalArgumentException from the decoder.
        return new ByteArrayInputStream(Base64.getDecoder().decode(encoded));
    }

    public static void copyStream(InputStream from, OutputStream to) throws IOException {
        copyStreamBuffered(from, to, copyBufferSize);
    }

    public static void copyStreamBuffered(InputStream from, OutputStream to, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int readBytes;
        while ((readBytes = from.read(buffer, readOffset, bufferSize)) != eofValue) {
            // Writes only readBytes, since the last read may fill the buffer only partly.
            to.write(buffer, writeOffset, readBytes);
        }
        to.flush();
    }

    private static int digestOffset = Integer.reverse(0);
    private static int readBufferSize = Integer.reverse(524288);
    private static int digestBufferSize = Integer.reverse(262144);
    private static int hexRadix = Integer.reverse(134217728);
    private static int hexStart = Integer.reverse(Integer.MIN_VALUE);
    private static int byteMask = 255;
    private static int byteBias = 256;
    private static int copyBufferSize = 4096;
    private static int readOffset = 0;
    private static int writeOffset = 0;
    private static int eofValue = -1;

}
