/*
 * Wraps a Hikari data source built from a given config, handing out pooled connections and closing
 * the pool once. Its error messages are not literals: each is a Base64 ciphertext held in
 * encodedStrings, decrypted with a DES key by a(int, long) and cached in decryptedStrings. close()
 * and getConnection() reach a(int, long) through method-handle call sites. decryptSite and
 * decryptSiteAlt link these lazily through the bootstrap c and keep them in CallSiteCache cells.
 * The static initializer must allocate both string arrays before initStrings fills the encoded
 * slots.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;
import com.prisarel.antibot.lib.hikari.HikariDataSource;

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
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SqlDatabase2 {

    /**
     * The pool is created in the constructor and owned by this object. close() shuts it and
     * getConnection() borrows from it.
     */
    final HikariDataSource dataSource;
    /**
     * Plain-text cache indexed like encodedStrings. A slot stays null until a(int, long) first
     * decrypts it.
     */
    static String[] decryptedStrings;
    /**
     * Base64 ciphertexts, filled by initStrings during class initialization.
     */
    static String[] encodedStrings;
    static long cipherKey;
    /**
     * Integer.reverse(0) is 0, so close() asks for string index 0.
     */
    static int zeroOffset = Integer.reverse(0);
    /**
     * XORed with maskLow in close() to form the key passed along with index 0.
     */
    static long maskHigh;
    static long maskLow;

    /**
     * The rotation by 207 leaves 32768 >>> 15 = 1, because the left shift by 17 overflows to 0.
     * indexMask is -1 rotated, which is still -1, so getConnection() asks for index 1 & -1 = 1.
     */
    static int indexBase;
    static int indexMask;

    /**
     * Key passed along with index 1 in getConnection().
     */
    static long keyMask;

    static int decryptedCount;
    static int encodedCount;

    static {
        maskHigh = Long.reverse(147207501295283086L);
        maskLow = Long.reverse(-7638104968020361216L);
        indexBase = (32768 >>> 207 | 32768 << ~207 + 1) & ~0;
        indexMask = (-1 >>> 177 | -1 << -177) & ~0;
        keyMask = Long.reverse(-7779127842876789874L);
        // Rotating 2^26 right by 217 & 31 = 25 gives 2, and the left part, 2^33, overflows to 0.
        // Likewise encodedCount is 32768 >>> 14 = 2, so both arrays hold two strings.
        decryptedCount = (67108864 >>> 217 | 67108864 << -217) & ~0;
        encodedCount = 32768 >>> 14 | 32768 << ~14 + 1;
        decryptedStrings = new String[decryptedCount];
        encodedStrings = new String[encodedCount];
        // Runs last, after both arrays exist, because it writes into encodedStrings.
        initStrings();
    }

    /**
     * Building the data source starts the pool from the config. Any failure propagates out of the
     * constructor.
     */
    public SqlDatabase2(HikariConfig config) {
        this.dataSource = new HikariDataSource(config);
    }

    // Looked up by name from c(); decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants to give the 64-bit value the key
        // bytes are cut from.
        long derivedKey = key ^ 0x69L ^ 0xacce6f92b28a8cb2L;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // Decryption runs only on the first request for an index. Later calls return the cached
        // string.
        if (decryptedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (58 + 10), 69, (byte) (20 + 63), (byte) (3 + 44), (byte) (8 + 59), (byte) (12 + 54), (byte) (8 + 59), (byte) (2 + 45), (byte) (76 + 4), (byte) (6 + 69), (byte) (64 + 3), 83, (byte) (5 + 48), (byte) (44 + 36), (byte) (32 + 65), (byte) (23 + 77), (byte) (68 + 32), (byte) (77 + 28), (byte) (96 + 14), (byte) (5 + 98)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (16 + 52), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures surface as an unchecked RuntimeException rather than the
                // declared checked exceptions.
                throw new RuntimeException(StringDecoderF.decode("\u012c\u0139\u0138\u00fb\u013b\u0137\u0132\u013b\u0146\u0135\u0102\u0135\u0143\u014a\u0140\u013a\u0148\u014e\u010a\u04a1\u048e\u048f\u04a7\u04a8\u0494\u04a0\u0477\u04ac\u049a\u0486\u0498\u04a0\u04ae\u04a4", (byte) 37, 66));
            }

            byte[] keyBytes = new byte[8];
            // Unpacks the 64-bit value big-endian: byte i holds bits 63-8i down to 56-8i. For
            // example, 0x0102030405060708 gives 01, 02, up to 08.
            keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

            int i;
            for (i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) ((int) (derivedKey << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is the eight bytes of a new byte[8].
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the result as UTF-8. A
            // wrong key or corrupt data throws from doFinal, and nothing is cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Every failure here is rethrown unchanged through rethrow, so class initialization fails with
     * it.
     */
    static void initStrings() {
        try {
            cipherKey = 8202848648199884864L;
            long key = cipherKey ^ 0xacce6f92b28a8cb2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (37 + 31), 69, (byte) (77 + 6), (byte) (26 + 21), (byte) (9 + 58), (byte) (18 + 48), (byte) (43 + 24), (byte) (33 + 14), (byte) (5 + 75), (byte) (32 + 43), 67, (byte) (71 + 12), (byte) (24 + 29), (byte) (15 + 65), (byte) (42 + 55), (byte) (19 + 81), (byte) (73 + 27), (byte) (61 + 44), (byte) (10 + 100), (byte) (95 + 8)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (37 + 32), 83}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With count 1 only index 0 runs, and that case fills both slot 0 and slot 1.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoderE2.decode("\u0585\u056f\u0552\u0597\u0556\u0565\u054e\u0556\u056f\u058a\u059e\u059b\u0581\u0573\u05a5\u0583\u05a4\u0584\u0588\u057e\u059c\u057d\u057e\u0579\u059f\u0582\u0584\u058b\u05a3\u0580\u05a4\u05a4\u05a9\u0588\u0589\u05a4\u05ac\u0576\u0598\u05a5\u059f\u05b8\u05be\u0585", (byte) 97, 70);
                        encodedStrings[1] = StringDecoder7.decode("\u01ac\u01b5\u0198\u0190\u019c\u01a8\u01ab\u01bc\u01c3\u01ba\u01b3\u0199\u0182\u01a7\u01c3\u01a5\u01c1\u01a1\u01b5\u01cb\u01a6\u01a3\u018b\u018e\u01c5\u01be\u01c0\u01a5\u01c4\u01a0\u01b0\u01af\u01a3\u01b6\u01ba\u01db\u01b0\u01c0\u01b0\u01c9\u01be\u01c2\u01c2\u01e6\u01ba\u01e0\u01a5\u01b5\u01b2\u01d9\u01e3\u01ac\u01d9\u01a6\u01ac\u01c3\u01e2\u01c6\u01c4\u01bf\u01e0\u01f1\u01cc\u01b9", (byte) 97, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderF2.decode("\u01a9\u0193\u0176\u01bb\u017a\u0189\u0172\u017a\u0193\u01ae\u01c2\u01bf\u01a5\u0197\u01c9\u01a7\u01c8\u01a8\u01ac\u01a2\u01c0\u01a1\u01a2\u019d\u01c3\u01a6\u01a8\u01af\u01c7\u01a4\u01c8\u01c8\u0191\u0199\u01bd\u01d6\u01d1\u01d5\u01d2\u01e1\u01b3\u01e3\u01da\u01a9", (byte) 97, 66);
                        encodedStrings[1] = StringDecoder7.decode("\u01ac\u01b5\u0198\u0190\u019c\u01a8\u01ab\u01bc\u01c3\u01ba\u01b3\u0199\u0182\u01a7\u01c3\u01a5\u01c1\u01a1\u01b5\u01cb\u01a6\u01a3\u018b\u018e\u01c5\u01be\u01c0\u01a5\u01c4\u01a0\u01b0\u01af\u01a3\u01b6\u01ba\u01db\u01b0\u01c0\u01b0\u01c9\u01be\u01c2\u01c2\u01e6\u01ba\u01e0\u01a5\u01b5\u01b2\u01d9\u01e3\u01ac\u01d9\u01aa\u01e9\u01ab\u01ea\u01a9\u01e8\u01d0\u01c5\u01f6\u01e0\u01f9", (byte) 97, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderDelta.decode("\u058b\u0591\u056a\u0597\u0552\u0565\u0596\u0559\u057a\u0597\u0558\u057b\u059a\u0590\u05a5\u0573\u0561\u0585\u0561\u0589\u05a5\u05a9\u0570\u0571", (byte) 97, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderH.decode("\u0550\u0525\u0525\u054a\u0531\u0550\u0553\u052a\u050b\u0537\u0524\u051c\u0549\u055a\u0532\u054f\u055e\u0522\u0544\u052c\u052f\u052e\u052b\u052c", (byte) 97, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Throws the original Throwable without wrapping, whether checked or not.
            throw rethrow(thrown);
        }
    }

    /**
     * Closing twice is refused: an already closed pool makes this throw IllegalStateException with
     * the string at index 0.
     */
    public void close() {
        if (this.dataSource.isClosed()) {
            throw new IllegalStateException(decryptSite(zeroOffset, maskHigh ^ maskLow));
        } else {
            this.dataSource.close();
        }
    }

    /**
     * Any failure from the pool is wrapped in an SQLException carrying the string at index 1. The
     * method declares no checked exceptions, so rethrow lets that SQLException escape unchecked;
     * it also passes on anything decryptSiteAlt throws.
     */
    public Connection getConnection() {
        try {
            try {
                return this.dataSource.getConnection();
            } catch (Exception e) {
                throw new SQLException(decryptSiteAlt(indexBase & indexMask, keyMask), e);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Generic sneaky throw: the unchecked cast to T lets Java accept throwing any Throwable from a
     * method without a throws clause. The RuntimeException return type lets callers write throw
     * rethrow(x). It never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Bootstrap looked up by name; binds a call site to the decryption method a(int, long)
    static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        Object callSite;
        try {
            // Looks up static a using the descriptor decrypted from the literal. The handle is
            // then adapted to the requested type with asType, so site() finds the target type
            // equal to the type it passed.
            String methodName = new String(new byte[]{'a'}, StandardCharsets.UTF_8);
            MethodType methodType = MethodType.fromMethodDescriptorString(StringDecoderDelta.decrypt("\u0428\u044a\u044c\u042c\u0450\u046f\u0467\u047d\u0469\u0438\u0476\u046c\u047a\u0474\u043d\u0462\u0484\u0483\u047b\u0481\u047b\u0450", (byte) 25, 67), SqlDatabase2.class.getClassLoader());
            MethodHandle handle = lookup.findStatic(SqlDatabase2.class, methodName, methodType);

            callSite = new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Wraps any lookup failure, adding the requested call-site name and type to the
            // message.
            throw new RuntimeException(StringDecoderC.decode("\u0114\u0121\u0120\u00e3\u0123\u011f\u011a\u0123\u012e\u011d\u00ea\u011d\u012b\u0132\u0128\u0122\u0130\u0136\u00f2\u0489\u0476\u0477\u048f\u0490\u047c\u0488\u045f\u0494\u0482\u046e\u0480\u0488\u0496\u048c\u010d", (byte) 25, 66) + name + StringDecoder2.decode("\u00eb", (byte) 25, 65) + type.toString(), e);
        }

        return callSite;
    }

    public HikariDataSource getDataSource() {
        return this.dataSource;
    }

    /**
     * Links on first use into cell 0, then calls a(index, key) through it. A link failure is
     * stored as well, so every later call rethrows the same LinkageError instead of retrying.
     */
    private static String decryptSite(int index, long key) {
        AtomicReferenceArray<CallSiteCache> cells = CallSiteCache.cells;
        CallSiteCache linked = cells.get(0);
        if (linked == null) {
            try {
                // The name argument only reaches c's error message. The type (int, long) -> String
                // must match a's, or site() rejects it.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "\u3e80", decryptType()}), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, (Object) null, error);
            }
        }

        try {
            // invokeExact needs the call types to match exactly: int and long arguments and the
            // (String) cast as return type, as decryptType() describes.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any throwable from a, checked ones included, leaves unwrapped through pass.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Caches a handle to c in cell 1, shared by both call sites. Lookup errors become the matching
     * LinkageError and are cached too.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<CallSiteCache> cells = CallSiteCache.cells;
        CallSiteCache linked = cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(SqlDatabase2.class, "c", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, (Object) null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, (Object) null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's signature exactly, or findStatic fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?> lookupType = MethodHandles.Lookup.class;
        Class<?> nameType = String.class;
        Class<?> methodType = MethodType.class;
        Class<?>[] parameters = new Class<?>[]{lookupType, nameType, methodType};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) -> String type of a, used both as the call-site type and for the type check
     * in site().
     */
    private static MethodType decryptType() {
        Class<?> returnType = String.class;
        Class<?> indexType = Integer.TYPE;
        Class<?> keyType = Long.TYPE;
        Class<?>[] parameters = new Class<?>[]{indexType, keyType};
        return MethodType.methodType(returnType, parameters);
    }

    /**
     * Same steps as decryptSite, but with its own call site in cell 2, used by getConnection().
     */
    private static String decryptSiteAlt(int index, long key) {
        AtomicReferenceArray<CallSiteCache> cells = CallSiteCache.cells;
        CallSiteCache linked = cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "\u3e80", decryptType()}), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Write-once holders for a linked value or the LinkageError hit while linking. Cells 0 and 2
     * hold the two call sites, and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first value stored. A thread that loses the race returns the
            // winner's entry, so all callers share one link result.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every read rather than retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with the lookup, name and type. The result must be a CallSite
         * whose target type equals the requested type in arguments[2]. Errors pass through, and
         * other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object result;
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                result = made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return result;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    Class<?> type = (Class<?>) arguments[2];
                    return MethodHandles.identity(type).invoke(made);
                }

                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError result;
            if (thrown.getCause() instanceof LinkageError) {
                result = (LinkageError) thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                } else if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                } else if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The cause is the exception's own cause when present, otherwise the exception
                // itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                result = error;
            }

            return result;
        }

        /**
         * The same sneaky throw as rethrow, used for failures from a linked call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
