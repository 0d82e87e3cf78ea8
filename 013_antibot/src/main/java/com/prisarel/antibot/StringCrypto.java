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

/**
 * Most int fields below are written as x >>> n | x << -n, which is a rotate right by n. Java masks
 * int shift distances to their low five bits. For example, 4 >>> 34 | 4 << -34 is 4 >>> 2 | 4 <<
 * 30, which is 1 | 0, giving 1.
 */
public class StringCrypto {

    /**
     * Blank final, assigned in the second static block once defaultChunk has its value.
     */
    private static final int chunkSize;
    private static int maxLength = 134217728 >>> 111 | 134217728 << -111;
    private static int offset = 0 >>> 9 | 0 << ~9 + 1;
    private static int radix = 2097152 >>> 81 | 2097152 << -81;
    private static int substringStart = 4 >>> 34 | 4 << ~34 + 1;
    private static long keyConstant;
    private static int byteMask = 2139095040 >>> 23 | 2139095040 << ~23 + 1;
    private static int prefixChar = 6016 >>> 39 | 6016 << -39;
    private static int digestBufferSize = 262144 << -229 | 262144 >>> 229;
    private static String[] encryptedTable;
    private static int defaultChunk = 64 >>> 26 | 64 << -26;
    private static int hexMask = 4 >>> 90 | 4 << -90;
    private static long keySeed = Long.reverse(9152608676894798112L);
    private static int cacheSize = 8388608 >>> 23 | 8388608 << -23;
    private static String[] decryptedCache;
    private static int allOnesMask = -1 << -45 | -1 >>> 45;
    private static int digestOffset = 0 >>> 76 | 0 << -76;
    private static int zeroOffset = 0 << 18 | 0 >>> 18;
    private static int stringTableSize = Integer.reverse(Integer.MIN_VALUE);
    private static int bufferSize = 32 >>> 89 | 32 << -89;
    private static int zeroMask = 0 >>> 233 | 0 << -233;
    private static int endMarker = -1 << -46 | -1 >>> 46;
    static {
        // Static initializers run in textual order. Both arrays must exist before initTables
        // writes slot 0. Fields declared further down, such as zeroIndex, still read as 0 at this
        // point.
        encryptedTable = new String[stringTableSize];
        decryptedCache = new String[cacheSize];
        initTables();
    }

    private static int zeroIndex = 0 << 19 | 0 >>> 19 >>> 152 | 0 << 19 | 0 >>> 19 << -152;

    static {
        chunkSize = defaultChunk;
    }

    @CheckReturnValue
    public static ByteArrayInputStream fromBase64(byte[] data) {
        return new ByteArrayInputStream(Base64.getDecoder().decode(data));
    }

    @CheckReturnValue
    public static ByteArrayInputStream utf8Stream(String s) {
        return charsetStream(s, StandardCharsets.UTF_8);
    }

    private static void initTables() {
        try {
            StringCrypto.keyConstant = 328514672277397753L;
            // The same 64-bit key is split into eight big-endian bytes below. Byte i is taken by
            // shifting it to the top and then down by 56.
            final long key = StringCrypto.keyConstant ^ 0xc45b951507e07294L;
            final Cipher cipher = Cipher.getInstance(
                    new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80,
                            97, 100, 100, 105, 110, 103 },
                            StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, and a() uses the same IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With a bound of 1, only case 0 runs, so only encryptedTable[0] is filled. The other
            // cases are never reached.
            int prefixIndex = 1;
            for (int entry = 0; entry < prefixIndex; entry++) {
                switch (entry) {
                    case 0:
                        StringCrypto.encryptedTable[0] = StringDecoderC.decode("\u0572\u0548\u0579\u056d\u0554\u0560\u0553\u054f\u055c\u0550\u0556\u0583\u0574\u0555\u0548\u053c\u056c\u0569\u0564\u0587\u0564\u0579\u057f\u056c\u0594\u054f\u056c\u0585\u0582\u0561\u0579\u0597",
                                (byte) 111, 67);
                        break;
                    case 1:
                        StringCrypto.encryptedTable[0] = StringDecoderE.decode("\u059b\u0571\u05a2\u0596\u057d\u0589\u057c\u0578\u0585\u0579\u057f\u05ac\u059d\u057e\u0571\u0565\u0595\u0592\u058d\u05b0\u058d\u05a4\u058d\u05b8\u05a9\u0597\u05b1\u0598\u0589\u05bb\u05ad\u058b\u05be\u058d\u0585\u05c4\u05c5\u05c1\u05a5\u057d\u059a\u05be\u0596\u0593",
                                (byte) 111, 69);
                        break;
                    case 2:
                        StringCrypto.encryptedTable[0] = StringDecoderF.decode("\u058f\u0584\u057c\u059d\u05a5\u0580\u05a6\u05a4\u056c\u0566\u058c\u057f\u0586\u0569\u0570\u0587\u0589\u057d\u05ab\u05a3\u0582\u05a7\u057e\u057f",
                                (byte) 111, 70);
                        break;
                    case 4:
                        StringCrypto.encryptedTable[0] = StringDecoderB.decode("\u0196\u01b7\u01a6\u01ba\u01d0\u01ac\u01a8\u01a9\u01db\u01d8\u01d0\u01d6\u01db\u01cf\u01d8\u01ae\u01d4\u01b7\u01dd\u01e6\u01aa\u01c3\u01b0\u01b1",
                                (byte) 111, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (final Throwable $ex) {
            // Any failure here escapes from the static initializer, so the class fails to
            // initialize.
            throw sneakyThrow($ex);
        }
    }

    public static String digestToHex(InputStream in, MessageDigest digest) {
        try {
            final byte[] buffer = new byte[digestBufferSize];
            int read;
            // Stops on end of stream (-1). A read of 0 also ends the loop.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, digestOffset, read);
            }
            final byte[] digestBytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (final byte digestByte : digestBytes) {
                // Each byte is masked to 0..255 and offset so that it always has the same digit
                // count before the leading digit is cut off. This gives fixed-width output per
                // byte.
                sb.append(Integer.toString((digestByte & byteMask) + hexMask, radix).substring(substringStart));
            }
            return sb.toString();
        } catch (final Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    @CheckReturnValue
    @Nullable
    public static InputStream getResource(String path) {
        final ClassLoader cl = StringCrypto.class.getClassLoader();
        // Resources are looked up only through MemClassLoader. Any other loader is rejected, and
        // its class name is appended to the message.
        if (!(cl instanceof MemClassLoader)) {
            throw new IllegalArgumentException(indyString(zeroMask & allOnesMask, keySeed) + cl.getClass().getCanonicalName());
        }

        final MemClassLoader mcl = (MemClassLoader) cl;
        InputStream is = mcl.getInJarResourceAsStream(path);
        // Second attempt with prefixChar prepended to the path. Returns null when both lookups
        // miss.
        if (is == null) {
            is = mcl.getInJarResourceAsStream((char) prefixChar + path);
        }
        return is;
    }

    // Call-site bootstrap; looked up by name from bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The returned call site's target must have exactly siteType(), that is (int, long) ->
            // String, after asType. Linkage.site rejects anything else.
            return new MutableCallSite(lookup.findStatic(StringCrypto.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB3.decode("\u0544\u0566\u0568\u0548\u056C\u058B\u0583\u0599\u0585\u0554\u0592\u0588\u0596\u0590\u0559\u057E\u05A0\u059F\u0597\u059D\u0597\u056C",
                            (byte) 96, 69), StringCrypto.class.getClassLoader()))
                    .asType(type));
        } catch (final Exception e) {
            throw new RuntimeException(StringDecoderA2.decode("\u01A2\u01AF\u01AE\u0171\u01B1\u01AD\u01A8\u01B1\u01BC\u01AB\u0178\u01AB\u01B9\u01C0\u01B6\u01B0\u01BE\u01C4\u0180\u050A\u0518\u0512\u0518\u050B\u04FD\u0520\u051E\u050C\u04EF\u0512\u0515\u0504\u0521\u019A",
                    (byte) 96, 65) + name + StringDecoderF3.decode("\u050F",
                    (byte) 96, 68) + type.toString(), e);
        }
    }

    @CheckReturnValue
    public static byte[] readBytes(InputStream in, int maxLength) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // maxLength is only the chunk buffer size. The total bytes read are not capped.
            copyStreamChunked(in, baos, maxLength);
            return baos.toByteArray();
        } finally {
            if (Collections.singletonList(baos).get(zeroIndex) != null) {
                baos.close();
            }
        }

    }

    // Decrypts and caches a table entry; resolved by name ("a") from the call-site bootstrap c().
    private static String a(final int index, final long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // The seed is mixed with 7 and the same constant used in initTables. Callers must pass the
        // seed matching the entry at index.
        final long key = seed ^ 7L ^ 0xc45b951507e07294L;
        // Decrypts lazily, once per index, and caches the result. There is no lock, so concurrent
        // first calls may both decrypt before storing.
        if (StringCrypto.decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83,
                        53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            } catch (final Exception ex) {
                throw new RuntimeException(
                        StringDecoderH.decode("\u012A\u0137\u0136\u00F9\u0139\u0135\u0130\u0139\u0144\u0133\u0100\u0133\u0141\u0148\u013E\u0138\u0146\u014C\u0108\u0492\u04A0\u049A\u04A0\u0493\u0485\u04A8\u04A6\u0494\u0477\u049A\u049D\u048C\u04A9",
                                (byte) 36, 66));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The table entry must be Base64 text. The index must be within both encryptedTable
            // and decryptedCache, or an array index exception is thrown.
            StringCrypto.decryptedCache[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(StringCrypto.encryptedTable[index])),
                    StandardCharsets.UTF_8);
        }
        return StringCrypto.decryptedCache[index];
    }

    /**
     * Does not close either stream. bufferSize must be positive, and it is used both as the array
     * length and as the read length.
     */
    public static void copyStreamChunked(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        while ((bytesRead = in.read(buffer, zeroOffset, bufferSize))
                != endMarker) {
            out.write(buffer, offset, bytesRead);
        }
        out.flush();
    }

    @CheckReturnValue
    public static ByteArrayInputStream charsetStream(String s, Charset charset) {
        return fromBase64(s.getBytes(charset));
    }

    /**
     * The bytes are taken only after accept returns. Writes made by the consumer later are not
     * captured.
     */
    public static byte[] serialize(Consumer<DataWriter> writer) {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        writer.accept(new DataWriter(new DataOutputStream(b)));
        return b.toByteArray();
    }

    @CheckReturnValue
    public static byte[] readAll(InputStream in) throws IOException {
        return readBytes(in, StringCrypto.maxLength);
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        copyStreamChunked(in, out, StringCrypto.bufferSize);
    }

    /**
     * The unchecked cast to T is erased, so checked exceptions pass through without being
     * declared. The return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable $ex) throws T {
        throw (T) $ex;
    }

    // Links a call site through c() once, then invokes it.
    private static String indyString(int secondarySeed, final long seed) {
        // Cell 0 caches either the linked call site or the LinkageError. After the first attempt,
        // later calls reuse that result or rethrow that same error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match the site type exactly: int, long and a
            // String result.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(secondarySeed, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle to c() is cached in cell 1. A failed lookup is cached too, as a LinkageError.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(StringCrypto.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Memoizes one linkage outcome per cell, either a value or an error. It never holds both.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first stored outcome wins. Later callers get that stored one, not their own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Prefers a LinkageError that is already the cause. Otherwise the most specific
            // matching subtype wins, because later checks overwrite earlier ones.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
