package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Decrypts string constants held in encryptedStrings. encode writes nothing, and toString returns
 * the decrypted entry 0.
 */
public class DesStringDecoder2 implements Packet {
    private static long key;
    private static long keyMask = Long.reverse(-2874677732819373223L);
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static long valueMask = Long.reverse(8791026472627208192L);

    /**
     * siteIndex is 0, cacheSize is Integer.reverse(0x80000000) = 1, and encryptedCount rotates 4
     * right by 2 (162 mod 32) to 1, so index 0 is the only valid entry.
     */
    private static int siteIndex = Integer.reverse(0);
    private static int cacheSize = Integer.reverse(0x80000000);
    private static int encryptedCount = (4 >>> 162 | 4 << -162) & ~0;

    static {
        // The size fields are declared above this block, so their initializers run first. If the
        // block moved above them, both arrays would be empty and initStrings would fail on index
        // 0.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    // Looked up by name "a" from the bootstrap method c
    private static String a(int index, long decryptKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = decryptKey ^ 0x5e ^ 0x370b14b90a66a763L;
        // A cache hit returns before any cipher lookup. Two threads may both miss and decrypt the
        // same index, and the later write stores an equal string.
        String cached = decryptedCache[index];
        if (cached != null) {
            return cached;
        }

        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (40 + 28), (byte) (59 + 10), (byte) (79 + 4),
                    (byte) (22 + 25), (byte) (50 + 17), (byte) (9 + 57), (byte) (3 + 64), (byte) (14 + 33),
                    (byte) (68 + 12), (byte) (67 + 8), (byte) (44 + 23), (byte) (26 + 57), 53, (byte) (50 + 30),
                    (byte) (25 + 72), (byte) (24 + 76), (byte) (90 + 10), 105, (byte) (105 + 5), (byte) (83 + 20)},
                    StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (37 + 31), 69, (byte) (35 + 48)},
                    StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // Failing to obtain either algorithm is fatal and is reported unchecked.
            throw new RuntimeException(ConfigStringDecoder.decode("\u0499\u04a6\u04a5\u0468\u04a8\u04a4\u049f\u04a8\u04b3\u04a2\u046f\u04a2\u04b0\u04b7\u04ad\u04a7\u04b5\u04bb\u0477\u080a\u07ff\u0800\u0808\u07f0\u0817\u0818\u0818", (byte) 43, 67));
        }

        // The key is split big-endian, so key 0x0102030405060708 gives bytes 01 through 08.
        // DESKeySpec needs at least these eight bytes.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
        }

        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec),
                new IvParameterSpec(new byte[8]));
        // If decoding or doFinal throws, nothing is cached, so the next call for this index tries
        // again.
        String result = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        decryptedCache[index] = result;
        return result;
    }

    @Override
    public PacketType getMode() {
        return PacketType.c;
    }

    @Override
    public void encode(ByteBuf out, ProtocolSupport version) {
    }

    /**
     * Fills encryptedStrings while the class initializes.
     */
    private static void initStrings() {
        try {
            key = -7291668831411840997L;
            long desKey = key ^ 0x370b14b90a66a763L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (36 + 32), (byte) (60 + 9),
                    (byte) (51 + 32), (byte) (24 + 23), (byte) (14 + 53), (byte) (30 + 36), (byte) (34 + 33),
                    (byte) (46 + 1), (byte) (53 + 27), (byte) (66 + 9), 67, (byte) (23 + 60), (byte) (52 + 1),
                    (byte) (6 + 74), (byte) (93 + 4), (byte) (62 + 38), (byte) (45 + 55), (byte) (72 + 33),
                    (byte) (59 + 51), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (64 + 19)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(desKey << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            int attempts = 1;
            for (int attempt = 0; attempt < attempts; ++attempt) {
                switch (attempt) {
                    case 1: {
                        encryptedStrings[0] = StringDecryptorH.decode("\u011e\u013b\u0143\u0130\u0104\u0108\u0124\u013e\u0119\u0117\u0136\u013b\u012b\u014a\u0123\u011f\u0128\u0144\u0130\u0142\u0123\u014c\u0150\u0147\u013a\u0134\u012b\u011f\u0155\u0136\u011d\u013b\u015a\u011d\u0123\u0162\u0126\u0148\u0146\u016a\u0127\u0138\u0146\u0133", (byte)38, 65);
                        break;
                    }
                    case 0: {
                        encryptedStrings[0] = BlacklistTexts.decode("\u0535\u0552\u055a\u0547\u051b\u051f\u053b\u0555\u0530\u052e\u054d\u0552\u0542\u0561\u053a\u0536\u053f\u055b\u0547\u0559\u053a\u0561\u0550\u0541\u0571\u0546\u0544\u0555\u0576\u0578\u0542\u0578", (byte)38, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderE.decode("\u0550\u0548\u0526\u0529\u0517\u0532\u051a\u055a\u0558\u0539\u0531\u055e\u0546\u0533\u0542\u0533\u0534\u0538\u051f\u0525\u056b\u0569\u056f\u053f\u0565\u0543\u0572\u0528\u056b\u056e\u0578\u0537", (byte)38, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringCipherM.decode("\u011d\u0102\u0116\u0137\u0121\u011c\u0113\u0115\u011d\u011f\u0108\u0129\u0107\u014e\u0104\u010e\u0151\u0122\u0120\u0117\u0140\u0139\u0122\u0135\u0151\u0157\u0128\u014c\u011f\u011d\u0119\u014c", (byte)38, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure leaves the class initialization unfinished, so the class cannot be used
            // afterward.
            throw rethrow(throwable);
        }
    }

    // Bootstrap method, looked up by name "c"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Binds to method a whatever name was requested, adapted to the requested type with
            // asType. A type that cannot be adapted fails here, and the name and type are added to
            // the message.
            MethodHandle handle = lookup.findStatic(DesStringDecoder2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.decode("\u0121\u0143\u0145\u0125\u0149\u0168\u0160\u0176\u0162\u0131\u016f\u0165\u0173\u016d\u0136\u015b\u017d\u017c\u0174\u017a\u0174\u0149", (byte)61, 65), DesStringDecoder2.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderC4.decode("\u015c\u0169\u0168\u012b\u016b\u0167\u0162\u016b\u0176\u0165\u0132\u0165\u0173\u017a\u0170\u016a\u0178\u017e\u013a\u04cd\u04c2\u04c3\u04cb\u04b3\u04da\u04db\u04db\u014e", (byte)61, 66) + name + ErrorMessages2.decode("\u0133", (byte)61, 65) + type.toString(), ex);
        }
    }

    /**
     * Throws thrown as it is. T is inferred unchecked at the call, so checked exceptions pass
     * without being declared. The return type only lets callers write throw rethrow(...), since it
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public String toString() {
        // Goes through the lazily linked call site rather than calling a directly.
        return DesStringDecoder2.siteDecrypt(siteIndex, keyMask ^ valueMask);
    }

    // Lazily linked call site and bootstrap handle, with any linkage error
    private static final class CallSiteCache {
        // 0: call site of the string lookup, 1: bootstrap method handle
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet from null lets the first stored entry win, and later callers get that
         * entry back. All threads then share one call site, or one error that is rethrown on every
         * call and never retried.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }
        Object get() { if (error != null) throw error; return value; }

        /**
         * Follows the invokedynamic linking rules. The bootstrap result must be a CallSite whose
         * target type equals args[2]. Any other failure is wrapped in BootstrapMethodError, while
         * Errors pass unchanged.
         */
        static Object site(MethodHandle f, Object... args) {
            try {
                Object instance = f.invokeWithArguments(args);
                if (!(instance instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)instance).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return instance;
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first. Its result is cast
         * to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle f, Object... args) {
            try {
                if (f.type().parameterCount() < 2 || f.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object result = f.invokeWithArguments((Object[])args);
                return MethodHandles.identity((Class<?>)args[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the linkage error the JVM would raise. A LinkageError cause
         * is kept as it is; otherwise the cause, or the exception itself, is chained.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
            LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) le = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) le = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) le = new NoSuchFieldError(ex.getMessage());
            le.initCause(ex.getCause() == null ? ex : ex.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }

    private static String siteDecrypt(int index, long key) {
        CallSiteCache fastCache = CallSiteCache.cells.get(0);
        if (fastCache == null) {
            try {
                // BootstrapMethodError is a LinkageError, so bootstrap failures are cached in cell
                // 0 as well.
                fastCache = CallSiteCache.keep(0, CallSiteCache.site(siteHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError ex) {
                fastCache = CallSiteCache.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, so the argument types and
            // the String cast must stay as written.
            return (String)((CallSite)fastCache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle siteHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                // The lookup of this class can reach the private bootstrap method c.
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(DesStringDecoder2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(1, null, ex);
            }
        }
        return (MethodHandle)cache.get();
    }

    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class}); }
    private static MethodType decryptType() { return MethodType.methodType(String.class, new Class[]{int.class, long.class}); }
}
