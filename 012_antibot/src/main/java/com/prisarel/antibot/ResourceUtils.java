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
 * Static stream, digest and resource helpers. The static block sets every size constant and loads
 * the payload before any helper can run.
 */
public class ResourceUtils {

    // Resolves the string through a lazily linked call site bootstrapped by c(...)
    private static String callDecryptSite(int siteIndex, long callerEntropy) {
        // Cell 0 holds the linked call site, or the LinkageError raised while linking it, so a
        // failed link fails the same way on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, which is why the result is
            // cast to String. pass rethrows checked exceptions from the target without wrapping
            // them.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, callerEntropy);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The text is encoded as UTF-8, then Base64 decoded. Malformed Base64 throws
     * IllegalArgumentException.
     */
    @CheckReturnValue
    public static ByteArrayInputStream base64TextStream(String text) {
        return encodedTextStream(text, StandardCharsets.UTF_8);
    }

    /**
     * Both streams are in memory, so nothing needs closing. The result is whatever the consumer
     * wrote before returning.
     */
    public static byte[] collectBytes(Consumer<DataWriter> collector) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        collector.accept(new DataWriter(new DataOutputStream(os)));
        return os.toByteArray();
    }

    @CheckReturnValue
    public static ByteArrayInputStream base64Stream(byte[] bytes) {
        return new ByteArrayInputStream(Base64.getDecoder().decode(bytes));
    }

    @CheckReturnValue
    public static ByteArrayInputStream encodedTextStream(String text, Charset charset) {
        return base64Stream(text.getBytes(charset));
    }

    public static void copyStreamWithBuffer(InputStream is, OutputStream os, int bufferSize) throws IOException {
        // bufferSize must be positive. A zero-length read returns 0, not endOfStream, so the loop
        // would never end.
        byte[] buffer = new byte[bufferSize];
        int read;
        // After the static block, readOffset and writeOffset are 0 and endOfStream is -1.
        while ((read = is.read(buffer, readOffset, bufferSize)) != endOfStream) {
            os.write(buffer, writeOffset, read);
        }
        // Flushes once but closes neither stream; the caller owns both.
        os.flush();
    }

    @CheckReturnValue
    @Nullable
    public static InputStream openResource(String name) {
        ClassLoader classLoader = ResourceUtils.class.getClassLoader();
        // Resources are read only through MemClassLoader. Any other loader is an error, not a
        // fallback.
        if (!(classLoader instanceof MemClassLoader)) {
            throw new IllegalArgumentException(callDecryptSite(loaderMessageIndex, loaderMessageKey ^ loaderMessageMask) + classLoader.getClass().getCanonicalName());
        }

        MemClassLoader loader = (MemClassLoader) classLoader;
        InputStream is = loader.getInJarResourceAsStream(name);
        // The second attempt puts one character, taken from resourcePrefix, in front of the name.
        // Null is returned when both names miss.
        if (is == null) {
            is = loader.getInJarResourceAsStream((char) resourcePrefix + name);
        }
        return is;
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        copyStreamWithBuffer(is, os, copyBufferSize);
    }

    @CheckReturnValue
    public static byte[] readAll(InputStream is) throws IOException {
        return readBytes(is, readBufferSize);
    }

    // Bootstrap method, looked up by its name "c"
    @SuppressWarnings("unused")
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // asType adapts the found target to the type requested at the call site. Any lookup
            // failure becomes a RuntimeException naming the site and its type.
            return new MutableCallSite(caller.findStatic(ResourceUtils.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureDecoder.decode("\u04c1\u04e3\u04e5\u04c5\u04e9\u0508\u0500\u0516\u0502\u04d1\u050f\u0505\u0513\u050d\u04d6\u04fb\u051d\u051c\u0514\u051a\u0514\u04e9",
                    (byte) 76, 68), ResourceUtils.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decode("\u04fc\u0509\u0508\u04cb\u050b\u0507\u0502\u050b\u0516\u0505\u04d2\u0505\u0513\u051a\u0510\u050a\u0518\u051e\u04da\u086b\u0850\u086b\u0863\u0850\u086f\u0845\u0875\u086b\u0870\u04f0",
                    (byte) 76, 68) + name + MessagePartDecoder.decode("\u0151", (byte) 76, 65)
                    + type.toString(), e);
        }
    }

    public static String digestHex(InputStream is, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[digestBufferSize];
        int n;
        // Stops on -1, and also on a read of 0 bytes.
        while ((n = is.read(buffer)) > 0) {
            digest.update(buffer, digestOffset, n);
        }
        byte[] raw = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: 0x0a
            // gives "10a", then "0a".
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    @CheckReturnValue
    public static byte[] readBytes(InputStream is, int bufferSize) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            copyStreamWithBuffer(is, baos, bufferSize);
            return baos.toByteArray();
        }
    }

    // Target of the call site built in c(...), looked up by its name "a"
    private static String a(int index, long keyMaterial) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Removing both masks yields the 64-bit material that is split into the DES key below.
        long maskedMaterial = keyMaterial ^ 0x2aL ^ 0xa533433a7b99268aL;
        // Each index is decrypted once and cached; later calls return the cached String.
        if (cachedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (46 + 22), (byte) (6 + 63), (byte) (57 + 26),
                        (byte) (3 + 44), (byte) (33 + 34), (byte) (51 + 15), (byte) (11 + 56), (byte) (21 + 26),
                        (byte) (72 + 8), (byte) (22 + 53), (byte) (53 + 14), (byte) (82 + 1), 53, (byte) (10 + 70),
                        (byte) (24 + 73), (byte) (78 + 22), (byte) (46 + 54), 105, (byte) (109 + 1), (byte) (96 + 7)},
                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (38 + 30), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("\u0114\u0121\u0120\u00e3\u0123\u011f\u011a\u0123\u012e\u011d\u00ea\u011d\u012b\u0132\u0128\u0122\u0130\u0136\u00f2\u0483\u0468\u0483\u047b\u0468\u0487\u045d\u048d\u0483\u0488",
                        (byte) 25, 65));
            }

            // Big-endian split: byte i takes bits 63-8i down to 56-8i, so 0x0102030405060708 gives
            // 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (maskedMaterial >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (maskedMaterial << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            cachedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedPayloads[index])), StandardCharsets.UTF_8);
        }
        return cachedStrings[index];
    }

    /**
     * Runs from the static block after encryptedPayloads is allocated. Any failure is rethrown
     * unchecked, which fails class initialization.
     */
    private static void initCipher() {
        try {
            keySeed = -4392608518999018188L;
            long keyMaterial = keySeed ^ 0xa533433a7b99268aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (32 + 36), (byte) (8 + 61),
                    (byte) (19 + 64), (byte) (41 + 6), (byte) (19 + 48), (byte) (58 + 8), (byte) (19 + 48),
                    (byte) (16 + 31), (byte) (42 + 38), (byte) (19 + 56), (byte) (66 + 1), (byte) (81 + 2), 53,
                    (byte) (66 + 14), (byte) (47 + 50), (byte) (52 + 48), (byte) (56 + 44), (byte) (104 + 1),
                    (byte) (10 + 100), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (43 + 26), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyMaterial >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyMaterial << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The bound evaluates to 1, so only slot 0 is filled, the slot that a(...) decrypts.
            for (int i = 0b0; i < ((0b1 << 0) ^ 0); i++) {
                switch (i) {
                    case (0b1 << 0) - (0b1 << 0):
                        encryptedPayloads[0b0] = StringCipherB3.decode("\u0405\u0434\u03ee\u0433\u0437\u0408\u041c\u03f9\u0443\u040e\u043e\u043f\u03f8\u043e\u0417\u0416\u0423\u0447\u0420\u044d\u0407\u0409\u0423\u0429\u044c\u043e\u040d\u040e\u0422\u0420\u0411\u0421", (byte) 4, 0b1000011);
                        break;
                    case 0b1:
                        encryptedPayloads[0b0] = StringCipherF.decode("\u0504\u0533\u04ed\u0532\u0536\u0507\u051b\u04f8\u0542\u050d\u053d\u053e\u04f7\u053d\u0516\u0515\u0522\u0546\u051f\u054c\u0506\u050e\u0550\u051b\u0511\u053a\u0526\u0533\u054a\u054e\u0529\u054c\u0527\u0524\u0517\u0514\u0539\u0527\u052c\u0550\u0542\u0550\u0537\u0528", (byte) 4, 0b1000101);
                        break;
                    case 0b10:
                        encryptedPayloads[0b0] = MethodDescriptorDecoder.decode("\u0432\u0425\u0414\u0439\u03fb\u0428\u041a\u03f9\u041d\u043a\u0438\u0400\u0406\u0432\u0445\u0425\u0413\u0447\u0439\u0403\u041e\u044d\u0414\u0415", (byte) 4, 0b1000011);
                        break;
                    case 0b100:
                        encryptedPayloads[0b0] = StringCipherH.decode("\u0407\u0415\u0431\u042e\u0432\u03fb\u0413\u0421\u03f4\u03f9\u0411\u0413\u0401\u0435\u0407\u0403\u0449\u044b\u041b\u0438\u0422\u043d\u0414\u0415", (byte) 4, 0b1000100);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static String[] encryptedPayloads;

    private static String[] cachedStrings;

    private static long keySeed;

    private static int successIndex;
    private static int failureIndex;
    private static int copyBufferSize;
    private static int readOffset;
    private static int endOfStream;
    private static int writeOffset;
    private static int digestBufferSize;
    private static int digestOffset;
    private static int hexStart;
    private static int byteMask;
    private static int hexPadding;
    private static int hexRadix;
    private static int hexSkip;
    private static int loaderMessageIndex;
    private static long loaderMessageKey;
    private static long loaderMessageMask;
    private static int resourcePrefix;
    private static int cacheSize;
    private static int payloadCount;
    private static int bufferSizeSource;
    private static final int BUFFER_SIZE;

    static {
        // Each field is a bit rotation or reversal. Results: copyBufferSize 4096, digestBufferSize
        // 8192, endOfStream -1, all offsets 0, cacheSize and payloadCount 1.
        successIndex = (0 >>> 71 | 0 << -71) & ~0;
        failureIndex = (0 >>> 61 | 0 << ~61 + 1) & ~0;
        // Int shift counts use only the low five bits, so 233 acts as 9: 2097152 (2^21) rotated
        // right by 9 is 4096.
        copyBufferSize = (2097152 >>> 233 | 2097152 << ~233 + 1) & ~0;
        readOffset = Integer.reverse(0);
        endOfStream = (-1 >>> 1 | -1 << -1) & ~0;
        writeOffset = Integer.reverse(0);
        digestBufferSize = Integer.reverse(262144);
        digestOffset = Integer.reverse(0);
        hexStart = Integer.reverse(0);
        byteMask = Integer.reverse(-16777216);
        hexPadding = 8192 >>> 197 | 8192 << ~197 + 1;
        hexRadix = (32 >>> 129 | 32 << ~129 + 1) & ~0;
        hexSkip = (16777216 >>> 24 | 16777216 << -24) & ~0;
        loaderMessageIndex = Integer.reverse(0);
        loaderMessageKey = Long.reverse(3219701878716256451L);
        loaderMessageMask = Long.reverse(6052837899185946624L);
        resourcePrefix = 394264576 >>> 247 | 394264576 << ~247 + 1;
        // Integer.reverse(MIN_VALUE) moves the top bit to bit 0, giving 1.
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        payloadCount = Integer.reverse(Integer.MIN_VALUE);
        bufferSizeSource = 134217728 >>> 239 | 134217728 << ~239 + 1;
        // Both arrays must exist before initCipher writes the payload into slot 0.
        cachedStrings = new String[cacheSize];
        encryptedPayloads = new String[payloadCount];
        initCipher();
        // 134217728 is 2^27; rotated right by 15 (239 mod 32) it gives 4096.
        BUFFER_SIZE = bufferSizeSource;
    }

    /**
     * Assigned after the static block in textual order, so code inside that block would read 0
     * here. The reverse of 2^19 is 2^12, which is 4096.
     */
    private static int readBufferSize = Integer.reverse(524288);

    /**
     * T is erased, so a checked Throwable escapes without being declared. The return type only
     * lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle of c, or the LinkageError mapped from the failed lookup.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ResourceUtils.class, "c", bootstrapType()),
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

    private static MethodType decryptSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Caches each linked call site or the error raised while linking it
    private static final class Linkage {
        /**
         * Two cells: 0 holds the decrypt call site and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result. A racing thread gets that result back,
            // so every caller shares one site or one error.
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
                // arguments[2] is the requested MethodType. A site of any other shape would make
                // the later invokeExact fail.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; anything else is wrapped as BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first. Its result is converted through identity
                // to the class given in arguments[2].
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
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // matching error, defaulting to IncompatibleClassChangeError.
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
