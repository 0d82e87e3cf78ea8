/*
 * Holds one header byte read from a packet buffer and prints it between two text parts that are
 * decrypted on demand. The static initializer derives skip counts and array sizes through bit
 * reversal and shift tricks, then fills the Base64 ciphertext slots. toString reaches decryption
 * method a through two call sites, which bootstrap method c links once and CallSiteCache keeps.
 * Method a decrypts each string with an 8-byte DES key and memoizes it by index. readHeader
 * consumes the header byte, two fixed skips and an optional VarInt.
 */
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

public class StringDecryptor3 implements PacketHandler {
    /**
     * Signed byte set by readHeader. It stays 0 until readHeader runs, and toString prints it in
     * decimal.
     */
    private byte header;

    private static int headerSkip;
    private static int trailerSkip;
    private static long keyLong;
    private static long keyHigh;
    private static long valueHigh;
    private static int flagOffset;
    private static long keyMid;
    private static long valueMid;
    private static int stringSeed;
    private static int cacheSize;
    private static int encryptedCount;
    private static int digestSize;
    private static int paddingSize;

    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    public static final byte defaultFlag;
    public static final byte defaultMode;

    static {
        // Reversing a single set bit moves bit 28, 31, 30 or 29 to bit 3, 0, 1 or 2. That gives
        // headerSkip 8, flagOffset 1, cacheSize 2 and digestSize 4, and stringSeed is 0.
        stringSeed = Integer.reverse(0);
        headerSkip = Integer.reverse(268435456);
        // keyHigh equals keyMid and valueHigh equals valueMid, so toString passes the same XOR
        // seed to both decrypt calls.
        keyHigh = Long.reverse(-1684874891489251595L);
        valueHigh = Long.reverse(7926335344172072960L);
        flagOffset = Integer.reverse(Integer.MIN_VALUE);
        keyMid = Long.reverse(-1684874891489251595L);
        valueMid = Long.reverse(7926335344172072960L);
        // Java masks int shift counts to five bits. So 256 >>> 104 is 256 >>> 8 = 1, and 256 <<
        // -104 is 256 << 24, which overflows to 0. trailerSkip is therefore 1.
        trailerSkip = (256 >>> 104 | 256 << ~104 + 1) & ~0;
        cacheSize = Integer.reverse(1073741824);
        // Same pattern: 2^26 >>> 25 is 2, and 2^26 << 7 overflows to 0, so encryptedCount is 2.
        encryptedCount = 67108864 >>> 25 | 67108864 << ~25 + 1;
        digestSize = Integer.reverse(536870912);
        // 192 >>> 6 is 3, and 192 << 26 overflows to 0, so paddingSize is 3.
        paddingSize = (192 >>> 134 | 192 << -134) & ~0;

        // Both arrays share one index. A decryptedCache slot stays null until method a decrypts
        // that index.
        decryptedCache = new String[cacheSize];

        encryptedStrings = new String[encryptedCount];
        // Must run after encryptedStrings is allocated, because it writes slots 0 and 1 into it.
        initStrings();

        // With the values above, defaultFlag is (byte) 4 and defaultMode is (byte) 3.
        defaultFlag = (byte) digestSize;
        defaultMode = (byte) paddingSize;

    }

    /**
     * Fills encryptedStrings with Base64 ciphertext returned by decode helpers of other classes.
     * Any failure, checked or not, is rethrown unchanged through rethrowUnchecked, so class
     * initialization fails.
     */
    private static void initStrings() {
        try {
            long cipherSeed = keyLong = -5803042526407919337L;
            long cipherSeed2 = cipherSeed ^ 0xe50c7d7b145bc216L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (0x0e + 0x36), (byte) (0x0d + 0x38), (byte) (9 + 0x4a), (byte) (0x29 + 6), (byte) (0x13 + 0x30), (byte) (0x28 + 0x1a), (byte) (0x19 + 0x2a), (byte) (0x1e + 0x11), (byte) (0x0e + 0x42), (byte) (0x22 + 0x29), (byte) 'C', (byte) (0x2c + 0x27), (byte) (0x2b + 0x0a), (byte) (0x20 + 0x30), (byte) (0x5f + 2), (byte) (0x5b + 9), (byte) (0x14 + 0x50), (byte) 'i', (byte) (0x0c + 0x62), (byte) (0x1b + 0x4c)}, StandardCharsets.UTF_8));
            SecretKeyFactory instance = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (0x18 + 0x2c), (byte) (8 + 0x3d), 'S'}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            // Same big-endian key layout as in method a.
            key[0] = (byte) (cipherSeed2 >>> 56);
            int i = 1;
            while (i < 8) {
                key[i] = (byte) (cipherSeed2 << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, instance.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            i = 1;
            int systemList = 0;
            while (systemList < i) {
                switch (systemList) {
                    case 0: {
                        encryptedStrings[0] = MessageKeys.decode("\u057e\u05a2\u0596\u0578\u0571\u0579\u0572\u0563\u0572\u057f\u057e\u057d\u05a3\u0561\u058c\u0588\u0592\u056b\u056f\u05b6\u05a1\u058d\u05ad\u058f\u0575\u05ab\u0584\u05b5\u058f\u058c\u05be\u05b7", (byte) 109, 69);
                        encryptedStrings[1] = Cipher13.decode("\u01a0\u018c\u01d3\u01b1\u01c8\u01bf\u01d7\u01d8\u01d9\u01d7\u01ce\u01a1", (byte) 109, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ChannelTextDecoder.decode("\u0560\u052f\u0535\u0537\u0559\u0547\u052d\u0532\u0576\u0555\u053e\u0544", (byte) 109, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = Cipher20.decode("\u057e\u05a2\u0596\u0578\u0571\u0579\u0572\u0563\u0572\u057f\u057e\u057d\u05a3\u0561\u058c\u0588\u0592\u056b\u056f\u05b6\u05a1\u0585\u0586\u05b9\u05ba\u05ae\u0590\u0585\u057d\u05b4\u05b1\u058f\u05b8\u05ba\u05b0\u058d\u05c2\u0585\u05c9\u0594\u0584\u05c2\u059c\u0591", (byte) 109, 69);
                        encryptedStrings[1] = Cipher22.decode("\u01d0\u01d4\u01c5\u01d3\u01cc\u01d2\u01ae\u0191\u01b7\u01c4\u01ce\u01a1", (byte) 109, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ProtocolTextDecoder.decode("\u0591\u0596\u057b\u0570\u057e\u0564\u0594\u0580\u0585\u0589\u0588\u0571", (byte) 109, 69);
                        break;
                    }
                }
                ++systemList;
            }
        } catch (Throwable throwable) {
            throw StringDecryptor3.rethrowUnchecked(throwable);
        }
    }

    // Looked up by name from the bootstrap method c
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the caller's seed XOR 0x76 XOR a fixed constant. toString must
        // therefore pass the seed the ciphertext was made with, because another seed gives a
        // different key and a different or failing decryption.
        long cipherSeed = seed ^ 0x76L;
        cipherSeed ^= 0xe50c7d7b145bc216L;
        // Decryption runs once per index, and later calls return the cached string. The index must
        // be below cacheSize (2), or the array access throws ArrayIndexOutOfBoundsException.
        if (decryptedCache[index] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[]{(byte) (0x22 + 0x22), (byte) (0x30 + 0x15), (byte) 'S', (byte) (0x16 + 0x19), (byte) (0x3c + 7), (byte) (51 + 0x0f), (byte) (0x17 + 0x2c), (byte) (0x29 + 6), (byte) (0x45 + 0x0b), (byte) 'K', (byte) (0x2f + 0x14), (byte) (4 + 0x4f), (byte) (8 + 0x2d), (byte) (0x1a + 0x36), (byte) (94 + 3), (byte) (0x22 + 0x42), (byte) (0x1e + 0x46), (byte) (0x56 + 0x13), (byte) (0x67 + 7), (byte) (0x22 + 0x45)}, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (0x19 + 0x2b), (byte) 'E', (byte) 'S'}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(Cipher22.decodeMessage("\u049c\u04a9\u04a8\u046b\u04ab\u04a7\u04a2\u04ab\u04b6\u04a5\u0472\u04a5\u04b3\u04ba\u04b0\u04aa\u04b8\u04be\u047a\u0808\u0813\u0809\u0809\u0806\u07f7\u080a\u0809\u081b\u07e9\u07ff\u0812\u081c\u081b\u07fd", (byte) 44, 67));
            }
            // Byte i is the top 8 bits of the seed shifted left by 8*i. So a seed of
            // 0x0102030405060708 gives key bytes 1 through 8 in order.
            byte[] key = new byte[8];
            key[0] = (byte) (cipherSeed >>> 56);
            int i = 1;
            while (i < 8) {
                key[i] = (byte) (cipherSeed << i * 8 >>> 56);
                ++i;
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The Base64 text in the slot is decoded to bytes, decrypted, and read as UTF-8.
            decryptedCache[index] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    public byte getHeader() {
        return this.header;
    }

    /**
     * Joins the prefix, the header byte in signed decimal and the suffix. For example, header 0x7F
     * prints 127 and header 0xFF prints -1 between the two parts.
     */
    @Override
    public String toString() {
        // First part of the string is at index 0, the second part at index 1
        return decryptPrefix(stringSeed, keyHigh ^ valueHigh) + this.getHeader() + decryptSuffix(flagOffset, keyMid ^ valueMid);
    }

    /**
     * Consumes 1 + headerSkip (8) + trailerSkip (1) = 10 bytes, plus a VarInt for newer versions.
     * Netty throws IndexOutOfBoundsException if too few bytes remain; if that happens after the
     * first byte is read, header is already set.
     */
    @Override
    public void readHeader(final ByteBuf input, ProtocolVersion version) {
        // Read the header byte
        this.header = input.readByte();

        // Skip the header skip bytes
        input.skipBytes(headerSkip);

        // Skip the trailer skip bytes
        input.skipBytes(trailerSkip);

        // Read the trailing VarInt when the version carries one
        if (version.isAtLeast(ProtocolVersion.TRAILING_VARINT)) {
            // The value is discarded; the call only advances the reader index past the VarInt.
            PacketWriter.readVarInt(input);
        }
    }

    // Bootstrap method: links a call site to the decryption method a
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves method a from its descriptor string and adapts it with asType to the call-site
        // type. It then wraps the handle in a MutableCallSite. name is used only in the failure
        // message.
        try {
            return new MutableCallSite(lookup.findStatic(StringDecryptor3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.decode("\u0127\u0149\u014b\u012b\u014f\u016e\u0166\u017c\u0168\u0137\u0175\u016b\u0179\u0173\u013c\u0161\u0183\u0182\u017a\u0180\u017a\u014f", (byte) 64, 65), StringDecryptor3.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderB.decode("\u0162\u016f\u016e\u0131\u0171\u016d\u0168\u0171\u017c\u016b\u0138\u016b\u0179\u0180\u0176\u0170\u017e\u0184\u0140\u04ce\u04d9\u04cf\u04cf\u04cc\u04bd\u04d0\u04cf\u04e1\u04af\u04c5\u04d8\u04e2\u04e1\u04c3\u015b", (byte) 64, 66) + name + ProtocolStrings.decode("\u04af", (byte) 64, 68) + type.toString(), exception);
        }
    }

    /**
     * Casting to the inferred type T lets any Throwable, checked ones included, escape without a
     * throws clause. The RuntimeException return type lets callers write throw before the call,
     * although the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    // Linked call site for the first string part
    private static String decryptPrefix(final int index, final long seed) {
        // Cell 0 holds either the linked call site or the LinkageError from linking. Once the cell
        // is set, later calls reuse it instead of linking again.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) try {
            // Arguments follow c's signature (lookup, name, type). decryptType gives the (int,
            // long)String type that site checks and invokeExact requires.
            linked = CallSiteCache.keep(0, CallSiteCache.site(StringDecryptor3.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", StringDecryptor3.decryptType()), null);
        } catch (LinkageError e) {
            // Because the error is cached, a failed link is rethrown by get on every later call
            // rather than retried.
            linked = CallSiteCache.keep(0, null, e);
        }
        try {
            // invokeExact needs exactly int, long and a String result, which the parameters and
            // the cast supply. A mismatch throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            // Checked exceptions from method a pass through unwrapped.
            throw CallSiteCache.pass(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, which both decrypt paths share, so c is looked up only
        // once.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringDecryptor3.class, "c", StringDecryptor3.bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            // failure turns a reflective lookup failure into the matching LinkageError, so it fits
            // the cell's error field.
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
        } catch (LinkageError e) {
            linked = CallSiteCache.keep(1, null, e);
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The type (Lookup, String, MethodType)Object must match c exactly, because findStatic
     * requires that.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        final Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    // Linked call site for the second string part
    private static String decryptSuffix(final int index, final long seed) {
        // Mirrors decryptPrefix but caches its site in cell 2. toString calls it with flagOffset,
        // which is 1.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(StringDecryptor3.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", StringDecryptor3.decryptType()), null);
        } catch (LinkageError e) {
            linked = CallSiteCache.keep(2, null, e);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Keeps one lazily computed value or its LinkageError per slot. Slot 0 is the prefix call
     * site, slot 1 the bootstrap handle and slot 2 the suffix call site.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet stores only into an empty slot. If two threads link at once, the first
            // stored result wins and both get it back.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown on each call, as the same instance.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // arguments is (lookup, name, type). The result must be a CallSite whose target
                // type equals arguments[2]; otherwise a ClassCastException or
                // WrongMethodTypeException is thrown and wrapped below.
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first. Its result is passed
         * through identity for the class in arguments[2], so a result of the wrong class fails
         * with ClassCastException, which is then wrapped.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
            // A LinkageError carried as the cause is returned as is. Otherwise the subclass
            // follows the exception type, defaulting to IncompatibleClassChangeError.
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
            // The cause is the original cause when there is one, else the reflective exception
            // itself.
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by both decrypt paths.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
