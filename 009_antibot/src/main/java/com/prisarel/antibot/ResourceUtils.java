/*
 * Provides stream helpers for copying, reading whole streams, hex digests, base64-decoding into
 * streams, building byte arrays through a DataWriter and loading resources from a MemClassLoader,
 * plus a lazily linked string lookup. The static initializer computes the numeric constants, sizes
 * the two string tables and fills the ciphertext table through initStrings before bufferSize is
 * set. Strings are fetched through linkSite, which on first use builds a call site through the
 * bootstrap method c; that call site targets a, which decrypts magic[id] once and caches the plain
 * text in dedicated[id]. CallSiteCache stores link results and link failures, so later calls reuse
 * them.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.MemClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ResourceUtils {
    /**
     * Id of the string used as the wrong-class-loader error message; it evaluates to 0.
     */
    private static int messageIndex;
    private static int bufferSeed;
    private static int hexSkip;
    private static int hexOffset;
    private static int digestBufferSize;
    /**
     * Assigned in initStrings and combined there with a fixed mask to form the DES key bytes.
     */
    private static long stringKey;
    private static int defaultBufferSize;
    /**
     * Always 0, the only valid index into the one-element list that readAll checks before closing.
     */
    private static int failedCloseIndex;
    private static int readOffset;
    private static int hexStart;
    private static int pathSeparator;
    private static int decryptedCount;
    private static int encryptedCount;
    private static long keyPart1;
    private static int hexRadix;
    private static int writeOffset;
    /**
     * Copied from bufferSeed at the end of the static initializer; Integer.reverse moves bit 19 of
     * 524288 to bit 12, giving 4096.
     */
    private static final int bufferSize;
    private static int byteMask;
    private static int closeIndex;
    private static int digestOffset;
    private static int endOfStream;
    /**
     * Base64 ciphertext table, one slot per string id, filled by initStrings.
     */
    private static String[] magic;
    private static long keyPart2;
    // Stored as a bit rotation; evaluates to the default read chunk size.
    private static int defaultChunkSize = (4194304 >>> 138 | 4194304 << ~138 + 1) & ~0;
    /**
     * Plain-text cache indexed like magic; a null slot means that id has not been decrypted yet.
     */
    private static String[] dedicated;

    static {
        // The constants below are stored as bit rotations and reversals of fixed values.
        closeIndex = Integer.reverse(0);
        failedCloseIndex = Integer.reverse(0);
        // Shift distances use only their low five bits, so 95 acts as 31 and -95 as 1: 2048 >>> 31
        // is 0 and 2048 << 1 is 4096, the buffer size copyAll uses.
        defaultBufferSize = (2048 >>> 95 | 2048 << -95) & ~0;
        readOffset = Integer.reverse(0);
        // Rotating -1 leaves it -1, which matches the end-of-stream result of InputStream.read.
        endOfStream = (-1 >>> 55 | -1 << -55) & ~0;
        writeOffset = Integer.reverse(0);
        digestBufferSize = 8192 >>> 0 | 8192 << -0;
        digestOffset = Integer.reverse(0);
        hexStart = Integer.reverse(0);
        byteMask = 255 >>> 64 | 255 << -64;
        // 4194304 is 2^22; 206 acts as 14 and -206 as 18, so the right shift gives 2^8 = 256 and
        // the left shift overflows to 0.
        hexOffset = 4194304 >>> 206 | 4194304 << -206;
        // 2^16 shifted right by 12 (204 masked) gives 16, the radix digestToHex uses, and the left
        // shift by 20 overflows to 0.
        hexRadix = (65536 >>> 204 | 65536 << ~204 + 1) & ~0;
        // 2^17 shifted right by 17 (177 masked) gives 1, the count of leading characters
        // digestToHex drops; the left shift by 15 overflows to 0.
        hexSkip = 131072 >>> 177 | 131072 << ~177 + 1;
        messageIndex = 0 >>> 109 | 0 << -109;
        keyPart1 = Long.reverse(-1136712695255468129L);
        keyPart2 = Long.reverse(8214565720323784704L);
        pathSeparator = 1577058304 >>> 121 | 1577058304 << ~121 + 1;
        // 64 >>> 6 gives 1 and the left shift by 26 overflows, so dedicated gets one slot.
        decryptedCount = 64 >>> 102 | 64 << -102;
        // 512 >>> 9 gives 1 and the left shift by 23 overflows, so magic also gets one slot.
        encryptedCount = 512 >>> 105 | 512 << ~105 + 1;
        bufferSeed = Integer.reverse(524288);
        dedicated = new String[decryptedCount];
        magic = new String[encryptedCount];
        // Must run after magic is allocated, because initStrings writes magic[0].
        initStrings();
        bufferSize = bufferSeed;
    }

    // Bootstrap method for the string lookup call site; resolved by its name "c".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves the static method a using a descriptor from DescriptorDecoder2 and adapts it
        // with asType to the requested call-site type, so linkSite can invokeExact it as (int,
        // long) to String. Any failure becomes a RuntimeException whose message includes the
        // call-site name and type.
        try {
            return new MutableCallSite(lookup.findStatic(ResourceUtils.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder2.decodeDescriptor("\u0127\u0149\u014b\u012b\u014f\u016e\u0166\u017c\u0168\u0137\u0175\u016b\u0179\u0173\u013c\u0161\u0183\u0182\u017a\u0180\u017a\u014f",
                    (byte) 64, 66), ResourceUtils.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderA2.decodeMessage("\u04d8\u04e5\u04e4\u04a7\u04e7\u04e3\u04de\u04e7\u04f2\u04e1\u04ae\u04e1\u04ef\u04f6\u04ec\u04e6\u04f4\u04fa\u04b6\u0840\u0824\u0840\u0848\u083e\u0830\u0834\u0842\u0859\u0824\u0849\u04cd",
                    (byte) 64, 67) + name
                    + TextDecoder.decode("\u0536", (byte) 64, 70)
                    + type.toString(), e);
        }
    }

    @CheckReturnValue
    public static byte[] readAll(InputStream wrappedStream, int amount) throws IOException {
        // Collects everything copyStream writes; the buffer is closed on both the success path and
        // the failure path, but the input stream is left open.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes;
        try {
            copyStream(wrappedStream, out, amount);
            bytes = out.toByteArray();
        } catch (Throwable throwable) {
            // The singleton list always holds out, so this check passes and out is closed before
            // the original throwable propagates.
            if (Collections.singletonList(out).get(failedCloseIndex) != null) {
                out.close();
            }
            throw throwable;
        }
        if (Collections.singletonList(out).get(closeIndex) != null) {
            out.close();
        }
        return bytes;
    }

    public static void copyStream(InputStream wrappedStream, OutputStream wrappedOutputStream, int amount) throws IOException {
        // amount sets both the buffer length and the maximum bytes per read; each chunk is written
        // as it arrives, so memory use stays at one buffer whatever the stream length.
        byte[] buffer = new byte[amount];
        int read;
        while ((read = wrappedStream.read(buffer, readOffset, amount)) != endOfStream) {
            wrappedOutputStream.write(buffer, writeOffset, read);
        }
        // Flushes once at the end; the output stream is left open for the caller.
        wrappedOutputStream.flush();
    }

    // Looked up by name from the bootstrap method c, so it keeps the name "a".
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is mixed with two fixed masks to form the DES key; the decrypted result is
        // cached per id, so later calls for the same id return the cached string whatever key they
        // pass.
        long keyValue = key ^ 0x4eL ^ 0x308e5ee90ea109dbL;
        // Decrypts at most once per id; later calls return the cached string without building a
        // cipher.
        if (dedicated[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (37 + 31), (byte) (25 + 44),
                        (byte) (44 + 39), (byte) (27 + 20), 67, (byte) (8 + 58), (byte) (17 + 50), (byte) (9 + 38),
                        (byte) (71 + 9), (byte) (3 + 72), (byte) (17 + 50), (byte) (65 + 18), (byte) (40 + 13),
                        (byte) (43 + 37), (byte) (72 + 25), (byte) (56 + 44), (byte) (94 + 6), (byte) (75 + 30),
                        (byte) (89 + 21), 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (38 + 30), 69, (byte) (25 + 58)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD3.decode("\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c\u0576\u0584\u058a\u0546\u08d0\u08b4\u08d0\u08d8\u08ce\u08c0\u08c4\u08d2\u08e9\u08b4\u08d9",
                        (byte) 73, 70));
            }
            // Unpacks the 64-bit key big-endian: byte 0 is the top 8 bits, and byte i is taken by
            // shifting left 8*i and then right 56, so 0x0102030405060708 gives bytes 01 through
            // 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the 8-byte IV matches the DES block size.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // magic[id] holds base64 text; its decoded bytes are decrypted and read as UTF-8.
            dedicated[id] = new String(cipher.doFinal(Base64.getDecoder().decode(magic[id])), StandardCharsets.UTF_8);
        }
        return dedicated[id];
    }

    public static String digestToHex(InputStream wrappedStream, MessageDigest digest) throws IOException {
        // Feeds the stream to the digest in 8192-byte chunks until read returns 0 or -1; the
        // stream is not closed here.
        byte[] buffer = new byte[digestBufferSize];
        int read;
        while ((read = wrappedStream.read(buffer)) > 0) {
            digest.update(buffer, digestOffset, read);
        }
        byte[] digestBytes = digest.digest();
        StringBuilder builder = new StringBuilder();
        byte[] hashBytes = digestBytes;
        int length = hashBytes.length;
        for (int index = hexStart; index < length; index++) {
            // Adding 256 forces three hex digits so that substring(1) keeps exactly two: byte 0x0A
            // gives 10 + 256 = 266 = "10a", which becomes "0a"; a negative byte such as -1 is
            // first masked to 255, giving "ff".
            builder.append(Integer.toString((hashBytes[index] & byteMask) + hexOffset, hexRadix).substring(hexSkip));
        }
        return builder.toString();
    }

    @CheckReturnValue
    @Nullable
    public static InputStream getResourceStream(String resourcePath) {
        // Resources are served only by a MemClassLoader; any other loader raises
        // IllegalArgumentException with string 0 from linkSite followed by the loader's class
        // name.
        ClassLoader loader = ResourceUtils.class.getClassLoader();
        if (!(loader instanceof MemClassLoader)) {
            throw new IllegalArgumentException(linkSite(messageIndex, keyPart1 ^ keyPart2) + loader.getClass().getCanonicalName());
        }
        MemClassLoader memClassLoader = (MemClassLoader) loader;
        InputStream stream = memClassLoader.getInJarResourceAsStream(resourcePath);
        // Retries with pathSeparator's character before the path and returns null when neither
        // form is found, hence @Nullable.
        if (stream == null) {
            stream = memClassLoader.getInJarResourceAsStream((char) pathSeparator + resourcePath);
        }
        return stream;
    }

    @CheckReturnValue
    public static ByteArrayInputStream openStringStream(String text) {
        // The text is base64-decoded through encodeToStream, so the stream yields the decoded
        // bytes, not the UTF-8 text itself.
        return encodeToStream(text, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static byte[] readAllBytes(InputStream wrappedStream) throws IOException {
        // Reads in 4096-byte chunks from defaultChunkSize and closes only the internal buffer, not
        // the given stream.
        return readAll(wrappedStream, defaultChunkSize);
    }

    private static void initStrings() {
        try {
            stringKey = -436996765579109361L;
            // Masking stringKey with the same constant a uses produces the DES key bytes below.
            long keyValue = stringKey ^ 0x308e5ee90ea109dbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (66 + 2), (byte) (8 + 61), 83,
                    (byte) (28 + 19), (byte) (8 + 59), (byte) (56 + 10), 67, (byte) (13 + 34), (byte) (10 + 70),
                    (byte) (34 + 41), (byte) (43 + 24), (byte) (17 + 66), (byte) (41 + 12), (byte) (65 + 15),
                    (byte) (37 + 60), (byte) (52 + 48), (byte) (94 + 6), (byte) (41 + 64), (byte) (82 + 28),
                    (byte) (65 + 38)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (15 + 68)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs once, and case 0 stores the single ciphertext in
            // magic[0].
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        magic[0] = StringDecoder2.decodeEntry("\u043f\u0436\u0447\u0454\u0468\u045b\u0462\u0448\u0447\u042b\u0448\u0442\u043f\u0446\u0440\u0475\u044c\u0479\u0478\u044e\u044f\u045b\u0468\u0479\u046f\u047c\u047c\u0434\u0461\u0482\u0456\u0453",
                                (byte) 19, 68);
                        break;
                    case 1:
                        magic[0] = StringDecoderA2.decodeEntry("\u00f6\u00ed\u00fe\u010b\u011f\u0112\u0119\u00ff\u00fe\u00e2\u00ff\u00f9\u00f6\u00fd\u00f7\u012c\u0103\u0130\u012f\u0105\u0106\u010d\u010b\u0112\u011f\u0129\u0105\u0119\u010f\u013b\u0131\u00fb\u0134\u012e\u011e\u013b\u013d\u012c\u0140\u0102\u0133\u012f\u013e\u010d",
                                (byte) 19, 65);
                        break;
                    case 2:
                        magic[0] = DescriptorDecoder2.decode("\u0533\u0505\u0520\u0548\u0525\u0509\u054d\u0542\u0531\u054c\u052c\u050b\u052f\u0535\u0513\u0549\u0532\u0510\u0523\u055a\u0551\u054b\u0522\u0523",
                                (byte) 19, 70);
                        break;
                    case 4:
                        magic[0] = StringDecoderA3.decode("\u051d\u0500\u0507\u0518\u0520\u0543\u0545\u050a\u0525\u0522\u052d\u0542\u0540\u0507\u053e\u0527\u0546\u054a\u0544\u0543\u0558\u0525\u0522\u0523",
                                (byte) 19, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped, so a failure here aborts initialization
            // of ResourceUtils.
            throw rethrow(throwable);
        }
    }

    @CheckReturnValue
    public static ByteArrayInputStream decodeBase64Stream(byte[] base64) {
        // Decodes the whole input eagerly, so invalid base64 raises IllegalArgumentException here
        // rather than on a later read.
        return new ByteArrayInputStream(Base64.getDecoder().decode(base64));
    }

    @CheckReturnValue
    public static ByteArrayInputStream encodeToStream(String text, Charset charset) {
        // The text's bytes in the given charset are treated as base64 input and decoded, not
        // encoded; invalid base64 makes the decoder throw IllegalArgumentException.
        return decodeBase64Stream(text.getBytes(charset));
    }

    public static void copyAll(InputStream wrappedStream, OutputStream wrappedOutputStream) throws IOException {
        // Uses the 4096-byte defaultBufferSize; neither stream is closed.
        copyStream(wrappedStream, wrappedOutputStream, defaultBufferSize);
    }

    public static byte[] buildBytes(Consumer<DataWriter> writerConsumer) {
        // The consumer writes through a DataWriter into a DataOutputStream over an in-memory
        // buffer, and the bytes are taken as soon as accept returns.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(out);
        DataWriter writer = new DataWriter(outputStream);
        writerConsumer.accept(writer);
        return out.toByteArray();
    }

    /**
     * Generic erasure makes the cast unchecked, so any Throwable, checked or not, is thrown as it
     * is; the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Lazily links the string lookup call site and invokes it.
    private static String linkSite(int siteIndex, long siteToken) {
        // Slot 0 holds either the linked call site or the LinkageError from the first attempt; get
        // rethrows a cached error on every later call.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // site invokes the bootstrap c with this class's lookup, a fixed name and the
                // (int, long) to String type, then checks that the resulting target has exactly
                // that type.
                linked = CallSiteCache.keep(0, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError linkError) {
                linked = CallSiteCache.keep(0, null, linkError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which the String cast and
            // the int and long arguments supply; any throwable is passed on without wrapping.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, siteToken);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle linkHandle() {
        // Slot 1 caches the handle to c, or the LinkageError that replaced a failed reflective
        // lookup.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ResourceUtils.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError linkError) {
                linked = CallSiteCache.keep(1, null, linkError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches c's parameters (Lookup, String, MethodType) and Object return, since findStatic
     * needs an exact type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shape of the call site after asType: an int id and a long key in, a String out.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Two-slot, write-once cache shared by linkSite and linkHandle, each entry holding either a
     * value or the error to rethrow.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet lets only the first writer's entry stick; a racing thread gets back
            // the winning entry from cells.get.
            cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a call site of any other shape is
                // rejected with WrongMethodTypeException.
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned directly; otherwise the exception
            // maps to its matching error, such as NoSuchMethodException to NoSuchMethodError,
            // defaulting to IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the reflective exception's own cause if it has one, else
            // the exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Uses the same unchecked-cast throw as rethrow, so the Throwable from invokeExact reaches
         * the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            // Slot 0 holds the call site and slot 1 the bootstrap handle.
            cells = new AtomicReferenceArray<CallSiteCache>(2);
        }
    }
}
