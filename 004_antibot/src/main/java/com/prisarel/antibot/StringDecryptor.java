/*
 * Provides number parsing that falls back instead of throwing, a ratio scaler, and a test of
 * whether a character appears in a text held only as ciphertext. Class initialization runs in
 * textual order: the key fields are set, the two string arrays are sized, initTables fills the
 * ciphertext table, and then bootName is resolved through a call site. Text is reached by linking
 * a MutableCallSite through the bootstrap method c, whose target decrypts a table entry on first
 * use and caches the plaintext. Each link, or the LinkageError hit while linking, is stored once
 * in a CallSiteLinkage cell and reused on every later call.
 */
package com.prisarel.antibot;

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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor {
    /**
     * keyL equals keyB and keyM equals keyD, because each pair reverses the same literal, so the
     * salts keyL ^ keyM and keyB ^ keyD are the same value.
     */
    private static final long keyL;
    private static final long keyB = Long.reverse(7718873270656343009L);
    private static final long keyM;
    private static final long keyD = Long.reverse(-4899916394579099648L);
    private static final int keyInt;
    /**
     * This is the only non-final key field; initTables assigns it just before deriving its cipher
     * key.
     */
    private static long keyC;
    /**
     * Integer.reverse(-1) is still -1, so containsChar treats any index above -1 as a hit.
     */
    private static final int notFoundIndex = Integer.reverse(-1);
    /**
     * Long.reverse(39426L) moves bits 1, 9, 11, 12 and 15 to bits 62, 54, 52, 51 and 48. That
     * gives exponent 2^6 and fraction 1.5625, so scaleFactor is 100.0.
     */
    private static final double scaleFactor = Double.longBitsToDouble(Long.reverse(39426L));
    private static final int alphabetIndex = Integer.reverse(0);
    /**
     * Integer.reverse(1073741824) moves bit 30 to bit 1, giving 2. encryptedCount is the same, so
     * both tables have two slots and the valid indices are 0 and 1.
     */
    private static final int cacheSize = Integer.reverse(1073741824);
    private static final String bootName;
    private static final int encryptedCount = Integer.reverse(1073741824);
    private static final int defaultFlag = Integer.reverse(0);
    /**
     * foundFlag is Integer.reverse(MIN_VALUE), which is 1, and defaultFlag is 0, so their low bits
     * give true and false in containsChar.
     */
    private static final int foundFlag = Integer.reverse(Integer.MIN_VALUE);

    static {
        // keyInt becomes 1, the table index that computeBootName passes on.
        keyInt = Integer.reverse(Integer.MIN_VALUE);
        keyL = Long.reverse(7718873270656343009L);
        keyM = Long.reverse(-4899916394579099648L);
    }

    /**
     * Both arrays must exist before the next static block, since initTables writes
     * encryptedStrings and the bootName lookup reads decryptedCache.
     */
    private static final String[] decryptedCache = new String[cacheSize];
    private static final String[] encryptedStrings = new String[encryptedCount];

    static {
        // initTables has to run first, because computing bootName calls the linked target, which
        // reads encryptedStrings.
        initTables();

        // Passes index keyInt (1) and the shared salt, so bootName holds the plaintext of table
        // slot 1 as produced by the linked target.
        bootName = computeBootName(keyInt, keyL ^ keyM);
    }

    public static boolean containsChar(char c) {
        String alphabet;
        // Asks for slot 0 (alphabetIndex is 0) through the call site in cell 2. After the first
        // call the plaintext comes from decryptedCache.
        alphabet = alphabetString(alphabetIndex, keyB ^ keyD);
        int idx = alphabet.indexOf(c);
        // Example: a char at position 3 gives idx 3 > -1, so the result is foundFlag & 1, which is
        // true. An absent char gives -1 and false.
        return idx > notFoundIndex ? (foundFlag & 1) != 0 : (defaultFlag & 1) != 0;
    }

    public static double scale(long t, long m) {
        // Because scaleFactor is 100.0, scale(25, 200) yields 25 * 100 / 200 = 12.5. An m of zero
        // gives Infinity or NaN rather than an exception, since the division is done in double.
        return (double) t * scaleFactor / m;
    }

    @Nullable
    public static Long parseLong(String input) {
        // Returns null both for null input and for text Long.valueOf rejects, so a caller can't
        // tell the two cases apart.
        return parseLongOr(input, null);
    }

    // Fills the table of encoded ciphertexts that a(int, long) decrypts on demand.
    private static void initTables() {
        try {
            keyC = -8657785695432116010L;
            // keyC is assigned on the line above, so this mask-and-xor key doesn't depend on where
            // the field sits in initialization order.
            long decKey = keyC ^ 0xa55e77096765b9a4L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{ 0x44, 0x45, 0x53, 0x2F, 0x43, 0x42, 0x43, 0x2F, 0x50, 0x4B, 0x43, 0x53, 0x35, 0x50, 0x61, 0x64, 0x64, 0x69, 0x6E, 0x67 }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{ 0x44, 0x45, 0x53 }, StandardCharsets.UTF_8));

            // keyBytes holds decKey in big-endian order. Byte 0 is the top eight bits, and
            // shifting left by i*8 before the unsigned shift right by 56 isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decKey >>> 56);
            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((decKey << (i * 8)) >>> 56);
            }

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            SecretKey key = factory.generateSecret(new DESKeySpec(keyBytes));

            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // With count at 1 the loop runs once, for slot 0, so case 0 fills both table entries
            // using decoding helpers of other classes.
            int count = 1;
            for (int slot = 0; slot < count; slot++) {
                switch (slot) {
                    case 0:
                        encryptedStrings[0] = MessageStringDC.F("\u0597\u058c\u0579\u05a8\u0568\u058d\u05a4\u05a6\u05a7\u05a4\u05ad\u0589\u05a9\u0574\u0583\u05a5\u05b0\u0594\u05b5\u057a\u05ac\u05ad\u0584\u0585", (byte) 0x75, 70);
                        encryptedStrings[1] = BootstrapTextsH.E("\u0597\u058c\u0579\u05a8\u0568\u058d\u05a4\u05a6\u05a7\u05a4\u05ad\u0589\u05a9\u0574\u0583\u05a5\u05b0\u0594\u05b5\u057a\u05ac\u05ad\u0584\u0585", (byte) 0x75, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageDecryptor.A("\u01cf\u01c4\u01b1\u01e0\u01a0\u01c5\u01dc\u01de\u01df\u01dc\u01e5\u01bd\u01dc\u01ac\u01bc\u01ee\u01d1\u01b3\u01b0\u01c0\u01d5\u01e5\u01bc\u01bd", (byte) 0x75, 65);
                        encryptedStrings[1] = EncodedStrings06.C("\u057a\u056f\u055c\u058b\u054b\u0570\u0587\u0589\u058a\u0587\u058e\u0551\u0593\u0564\u0571\u0556\u0565\u056a\u059c\u059b\u055a\u057a\u0567\u0568", (byte) 0x75, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = ArrayDecoder.A("\u01c0\u01db\u01de\u01e3\u01c4\u01e8\u01c8\u01d8\u01c0\u01a1\u01a7\u01d6\u01a9\u01bb\u01d9\u01be\u01ef\u01d4\u01c2\u01e4\u01d5\u01cf\u01bc\u01bd", (byte) 0x75, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorText.C("\u057a\u0565\u057d\u056c\u0567\u0581\u0550\u0584\u0562\u055f\u056c\u0575\u056b\u056f\u057b\u0556\u0573\u0576\u0578\u056f\u055d\u05a0\u0567\u0568", (byte) 0x75, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Rethrows the original throwable unwrapped, so any failure here makes class
            // initialization fail.
            throw rethrow(e);
        }
    }

    // Target of the call sites linked by c(); looked up by the name "a".
    private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory factory;
        // The salt is mixed with 0x3d and the same mask that initTables uses. This key is rebuilt
        // on every cache miss.
        long decKey = salt ^ 0x3dL ^ 0xa55e77096765b9a4L;

        // Only the first request for an index decrypts; later calls return the cached string. An
        // index outside 0..1 throws ArrayIndexOutOfBoundsException.
        if (decryptedCache[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{ 0x44, 0x45, 0x53, 0x2F, 0x43, 0x42, 0x43, 0x2F, 0x50, 0x4B, 0x43, 0x53, 0x35, 0x50, 0x61, 0x64, 0x64, 0x69, 0x6E, 0x67 }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{ 0x44, 0x45, 0x53 }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failing to get the cipher or key factory is reported as a RuntimeException. Key,
                // padding and block-size errors from the later steps propagate as the declared
                // checked exceptions.
                throw new RuntimeException(MessageStringDC.B("\u0174\u0181\u0180\u0143\u0183\u017F\u017A\u0183\u018E\u017D\u014A\u017D\u018B\u0192\u0188\u0182\u0190\u0196\u0152\u04D7\u04E2\u04EA\u04F0\u04D1\u04E4\u04DC\u04E5\u04E9", (byte) 0x49, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decKey >>> 56);
            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((decKey << (i * 8)) >>> 56);
            }

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            SecretKey key = factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes));
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, iv);
            // The stored entry is Base64 text. It is decoded to bytes, decrypted in one doFinal
            // call, and the plaintext bytes are read as UTF-8 before caching.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Nullable
    public static Integer parseInt(String input) {
        return parseIntOr(input, null);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so any throwable leaves unchanged, checked ones included, while
        // callers write throw rethrow(e) to satisfy the compiler.
        throw (T) thrown;
    }

    private static String computeBootName(int saltStart, long saltEnd) {
        // Cell 0 holds this site's linkage. The first caller links it, and keep makes any racing
        // caller adopt whichever linkage was stored first.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                // A linking failure is stored too, so later calls rethrow the same error instead
                // of linking again.
                link = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs exact static types: an int and a long in, a String out.
            // stringSiteType and the type check in site guarantee this.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(saltStart, saltEnd);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, which the call sites in cells 0 and 2 share.
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure converts the reflective exception into a matching LinkageError, so it
                // can be stored and rethrown like a linking error.
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap signature takes a lookup, a name and the requested type, and returns the
        // call site as Object.
        return MethodType.methodType(Object.class, new Class[]{ MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    // Bootstrap method, looked up by the name "c".
    private static Object c(MethodHandles.Lookup caller, String name, MethodType tm) {
        try {
            MethodHandle resolved = caller.findStatic(StringDecryptor.class, new String(new byte[]{ 0x61 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecryptor.D("\u049a\u04bc\u04be\u049e\u04c2\u04e1\u04d9\u04ef\u04db\u04aa\u04e8\u04de\u04ec\u04e6\u04af\u04d4\u04f6\u04f5\u04ed\u04f3\u04ed\u04c2", (byte) 0x3f, 68), StringDecryptor.class.getClassLoader()));
            // asType adapts the resolved handle to the requested type tm so the type check in site
            // passes. Any lookup failure becomes a RuntimeException carrying name and tm.
            return new MutableCallSite(resolved.asType(tm));
        } catch (Exception ex) {
            throw new RuntimeException(ConfigStringD.C("\u04d5\u04e2\u04e1\u04a4\u04e4\u04e0\u04db\u04e4\u04ef\u04de\u04ab\u04de\u04ec\u04f3\u04e9\u04e3\u04f1\u04f7\u04b3\u0838\u0843\u084b\u0851\u0832\u0845\u083d\u0846\u084a\u04c8", (byte) 0x3f, 67) + name + StringDecoderC.F("\u0535", (byte) 0x3f, 70) + tm.toString(), ex);
        }
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{ int.class, long.class });
    }

    private static final class CallSiteLinkage {

        /**
         * Three slots: 0 for the bootName site, 1 for the bootstrap handle, 2 for the alphabet
         * site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        /**
         * A non-null error means linking failed and value is null; otherwise value holds the site
         * or handle.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static {
            cells = new AtomicReferenceArray(3);
        }

        static CallSiteLinkage keep(int cellIndex, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty cell, so the first stored linkage wins and a
            // later one is discarded. Reading the cell back makes every caller see the winner.
            cells.compareAndSet(cellIndex, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) cells.get(cellIndex);
        }

        Object get() {
            if (error != null) {
                // A stored error is thrown again, as the same instance, on every access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args is (lookup, name, type), so args[2] is the requested MethodType the target
                // must match exactly.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type picks the error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // else IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) failure = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) failure = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) failure = new NoSuchFieldError(e.getMessage());
            // The original exception, or its cause when there is one, becomes the error's cause.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Uses the same erased-cast approach as rethrow: throws t unchanged while the declared
            // return type lets callers write throw pass(e).
            throw (T) t;
        }
    }

    private static String alphabetString(int f, long m) {
        // Linked the same way as computeBootName's site but kept in cell 2, giving containsChar
        // its own call site with the same bootstrap and type.
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(f, m);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    @Nullable
    public static Short parseShort(String input) {
        // Short.valueOf rejects values outside -32768..32767, so parseShort("40000") returns null.
        return parseShortOr(input, null);
    }

    public static Long parseLongOr(String input, Long fallback) {
        // Null input skips parsing and returns fallback, which may itself be null.
        if (input == null) {
            return fallback;
        }
        try {
            // Example: "42" gives 42, while "", "4.2" or "9223372036854775808" (one past
            // Long.MAX_VALUE) throw NumberFormatException and yield fallback.
            return Long.valueOf(input);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    @Nullable
    public static Double parseDouble(String input) {
        return parseDoubleOr(input, null);
    }

    public static Double parseDoubleOr(String input, Double fallback) {
        if (input == null) {
            return fallback;
        }
        try {
            // Double.valueOf trims leading and trailing whitespace and accepts forms such as "1e3"
            // and "NaN", so " 1e3 " parses to 1000.0.
            return Double.valueOf(input);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public static Integer parseIntOr(String input, Integer fallback) {
        if (input == null) {
            return fallback;
        }
        try {
            // Integer.valueOf accepts a leading sign but no whitespace or decimal point, and
            // "2147483648" overflows, so each of these yields fallback.
            return Integer.valueOf(input);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public static Short parseShortOr(String input, Short fallback) {
        if (input == null) {
            return fallback;
        }
        try {
            return Short.valueOf(input);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

}
