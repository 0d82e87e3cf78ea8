/*
 * Converts strings to and from Base64 and builds its own exception messages from a small table of
 * encrypted text. The static block runs initTables, which fills the encoded slots with four Base64
 * strings from helper decoders. Each public method that rejects input asks a messageFor method for
 * its text. That method links a MutableCallSite through the bootstrap c, once per row of
 * BootstrapLinkage.cells, then invokes its (int, long) target with a table index and a key. The
 * first decryption of an index fills cache, and later calls reuse it.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class StringCrypto {

    /**
     * key, key2 and keyE come from the same reversed constant, so they hold one value; each is
     * only passed as the long argument of a messageFor call.
     */
    private static final long key = Long.reverse(-2260022745645302320L);
    private static final long keyJ = Long.reverse(-2017612633061982208L);
    private static final long key2 = Long.reverse(-2260022745645302320L);
    private static final long mixKey = Long.reverse(334050639720103376L);
    /**
     * Integer.reverse moves the single set bit of MIN_VALUE to bit 0, so mapMask is 1; likewise
     * flagBit is reverse(1 << 30) = 2 and maxMask is reverse(0xC0000000) = 3, the table indexes
     * the messageFor calls pass.
     */
    private static final int mapMask = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Java masks int shift distances to five bits, so this rotates all ones by 23 (215 & 31) and 9
     * (-215 & 31) bits, giving -1; mapMask & mask therefore stays 1.
     */
    private static final int mask = (0xFFFFFFFF >>> 215) | (0xFFFFFFFF << -215);
    private static final int maxMask = Integer.reverse(-1 << 30);
    /**
     * Rotating zero gives zero, so decodeString's null check uses index 0.
     */
    private static final int seedInt = (0 >>> 204) | (0 << -204);
    private static final long keyE = Long.reverse(-2260022745645302320L);
    private static final int flagBit = Integer.reverse(1 << 30);
    /**
     * 197 & 31 is 5 and -197 & 31 is 27, so 128 >>> 5 = 4 while 128 << 27 overflows to 0;
     * decodedCount is 4, sizing cache.
     */
    private static final int decodedCount = (128 >>> 197) | (128 << -197);
    /**
     * reverse(1 << 29) is 1 << 2 = 4, so encoded also has four slots, matching indexes 0 to 3 used
     * by the message lookups.
     */
    private static final int encryptedCount = Integer.reverse(1 << 29);
    private static final String[] cache = new String[decodedCount];
    private static final String[] encoded = new String[encryptedCount];
    /**
     * Set once in initTables, where only its XOR with a fixed constant is used as key material.
     */
    private static long keySeed;

    static {
        initTables();
    }

    /**
     * A null argument fails with the text kept at index 2 (flagBit); anything else becomes UTF-8
     * bytes for encodeBase64, so the result is plain Base64, not ciphertext.
     */
    public static String encodeString(String clear) {
        if (clear == null) throw new IllegalArgumentException(messageForEncode(flagBit, key2));
        return encodeBase64(clear.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null fails with the text at index 0 (seedInt); otherwise malformed input surfaces as the
     * RuntimeException wrapped by decodeBase64.
     */
    public static String decodeString(String encrypted) {
        if (encrypted == null) throw new IllegalArgumentException(messageForDecode(seedInt, key));
        byte[] encodedBytes = encrypted.getBytes(StandardCharsets.UTF_8);
        return new String(decodeBase64(encodedBytes));
    }

    /**
     * Must run before any message lookup, because the decryption reads the encoded slots; the
     * static block guarantees that order.
     */
    private static void initTables() {

        keySeed = 845623048078050592L;
        long keyLong = keySeed ^ 0xd8ed019be9330ed7L;

        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83,
                    47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            // Splits the long into eight bytes, most significant first: byte i is (keyLong << 8i)
            // >>> 56, so 0x0102030405060708 yields 1, 2, ..., 8.
            key[0] = (byte) (keyLong >>> 56);

            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (keyLong << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int states = 1;

            for (int s = 0; s < states; s++) {
                switch (s) {
                    case 0:
                        // Slot n receives a helper decoder's result for a string, a byte and a
                        // small int; a message lookup with index n later decrypts slot n.
                        encoded[0] = StringTableDecoder.decode("\u0184\u0181\u0191\u0192\u0187\u0174\u0176\u0176\u019e\u0178\u0190\u01b1\u01b2\u01a6\u01af\u0185\u0190\u01a0\u0171\u018a\u01b0\u01bc\u0177\u01ad\u01a6\u019c\u01b5\u018f\u019a\u01c2\u0182\u01b2",
                                (byte) 87, 66);
                        encoded[1] = ParameterStrings.decode("\u019f\u0160\u0177\u01aa\u017c\u0179\u019e\u016a\u01a9\u01a6\u01a1\u01a7\u018e\u0180\u01a1\u01b5\u0181\u01a2\u01a9\u0184\u016c\u01af\u0198\u01ae\u0190\u0189\u018e\u018d\u01b3\u01b4\u019d\u01bd\u01a3\u0190\u01ba\u019c\u01a0\u01a2\u017e\u019c\u0199\u01c9\u018b\u0195",
                                (byte) 87, 66);
                        encoded[2] = StringCrypt.decode("\u056a\u0567\u0577\u0578\u056d\u055a\u055c\u055c\u0584\u055e\u0576\u0597\u0598\u058c\u0595\u056b\u0576\u0586\u0557\u0570\u0596\u05a2\u055d\u0593\u058c\u0582\u059b\u0575\u0580\u05a8\u0568\u0598",
                                (byte) 87, 69);
                        encoded[3] = StringDecoder11.decode("\u0522\u0503\u051f\u04f3\u050e\u050b\u0524\u0507\u053a\u04f3\u0510\u052f\u0517\u053c\u0511\u0515\u0533\u0515\u0522\u0532\u053d\u0548\u0546\u0524\u053e\u054b\u0542\u0528\u054e\u052a\u0547\u0533",
                                (byte) 87, 67);
                        break;
                    case 1:
                        encoded[0] = CipherStringHelper.decode("\u0184\u0181\u0191\u0192\u0187\u0174\u0176\u0176\u019e\u0178\u0190\u01b1\u01b2\u01a6\u01af\u0185\u0190\u01a0\u0171\u018a\u01b0\u01bb\u01bd\u01a6\u017e\u0176\u018d\u01ac\u01b0\u0182\u019c\u01bc\u01a2\u0187\u01bf\u01a1\u0181\u0184\u01b7\u01a3\u01a7\u019e\u0198\u0195",
                                (byte) 87, 66);
                        encoded[1] = DigestStringHelper.decode("\u052c\u04ed\u0504\u0537\u0509\u0506\u052b\u04f7\u0536\u0533\u052e\u0534\u051b\u050d\u052e\u0542\u050e\u052f\u0536\u0511\u04f9\u053c\u0525\u053b\u051d\u0516\u051b\u051a\u0540\u0541\u052a\u054a\u0523\u054c\u052d\u0544\u0548\u0544\u0525\u0536\u0515\u054c\u053d\u0522",
                                (byte) 87, 67);
                        encoded[2] = ExceptionMessageDecoder1.decode("\u0511\u050e\u051e\u051f\u0514\u0501\u0503\u0503\u052b\u0505\u051d\u053e\u053f\u0533\u053c\u0512\u051d\u052d\u04fe\u0517\u053d\u04fa\u0512\u0533\u053f\u0502\u053a\u0536\u0519\u0526\u0540\u050a\u0522\u0527\u0534\u0522\u0543\u0553\u0553\u0525\u052e\u051b\u0518\u0522",
                                (byte) 87, 68);
                        encoded[3] = DigestStringHelper.decode("\u0522\u0503\u051f\u04f3\u050e\u050b\u0524\u0507\u053a\u04f3\u0510\u052f\u0517\u053c\u0511\u0515\u0533\u0515\u0522\u0532\u053d\u04fa\u053a\u0518\u0509\u053e\u054c\u054d\u0527\u0528\u0522\u051c",
                                (byte) 87, 67);
                        break;
                    case 2:
                        encoded[0] = StringCrypt.decrypt("\u0579\u055d\u0583\u0578\u0588\u0562\u0571\u057e\u0584\u054e\u0576\u0586\u0558\u058d\u0566\u056c\u059b\u0569\u0598\u0571\u055d\u05a2\u058d\u0598\u057a\u0557\u059f\u0599\u0564\u0567\u0583\u05a1",
                                (byte) 87, 70);
                        break;
                    case 4:
                        encoded[0] = ExceptionMessages.decode("\u0195\u0190\u019c\u01a4\u01a6\u0197\u01a3\u0169\u0183\u0177\u018f\u0181\u0168\u019c\u0173\u01b0\u0196\u01a7\u01b1\u018a\u01b4\u0189\u01b7\u0173\u01a8\u019b\u017c\u0197\u0193\u0193\u0193\u019d",
                                (byte) 87, 65);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable th) {
            // rethrow lets a checked exception from the cipher setup leave the static initializer
            // as is, without declaring it.
            throw rethrow(th);
        }
    }

    // Looked up by name from the call-site bootstrap below.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {

        // The caller's key is XORed with two constants and the result, not the argument, keys the
        // cipher; index must be 0 to 3, the length of cache and encoded, or the array access
        // throws.
        key = key ^ 0x27L ^ 0xd8ed019be9330ed7L;
        // Only the first call per index decrypts; later calls return the cached string without
        // using the key, so a different key then has no effect.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75,
                        67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69,
                        83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Thrown when the cipher or key factory for the byte-built algorithm names cannot
                // be created.
                throw new RuntimeException(ArrayStringHelper.decode("\u0104\u0111\u0110\u00d3\u0113\u010f\u010a\u0113\u011e\u010d\u00da\u010d\u011b\u0122\u0118\u0112\u0120\u0126\u00e2\u0469\u0477\u0475\u046c\u0481\u046f\u0480\u047b\u0485\u0465",
                        (byte) 17, 66));
            }

            // Same big-endian split as in initTables, applied to the mixed key.
            byte[] decrypt = new byte[8];
            decrypt[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                decrypt[i] = (byte) (key << i * 8 >>> 56);
            }

            // The ciphertext is the Base64-decoded slot for this index, and the plaintext is read
            // as UTF-8 before caching.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(decrypt)), new IvParameterSpec(new byte[8]));
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }

        return cache[index];
    }

    // Bootstrap method, looked up by name in bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves a static method of this class whose name and descriptor are built at run time,
        // wraps it in a MutableCallSite and adapts it with asType to the requested type, (int,
        // long) String for every messageFor caller; name is read only in the failure message.
        try {
            return new MutableCallSite(lookup.findStatic(
                    StringCrypto.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            ErrorMessages.decode("\u00b9\u00db\u00dd\u00bd\u00e1\u0100\u00f8\u010e\u00fa\u00c9\u0107\u00fd\u010b\u0105\u00ce\u00f3\u0115\u0114\u010c\u0112\u010c\u00e1",
                                    (byte) 9, 66),
                            StringCrypto.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoder10.decode("\u0433\u0440\u043f\u0402\u0442\u043e\u0439\u0442\u044d\u043c\u0409\u043c\u044a\u0451\u0447\u0441\u044f\u0455\u0411\u0798\u07a6\u07a4\u079b\u07b0\u079e\u07af\u07aa\u07b4\u0794\u0427",
                            (byte) 9, 67) + name +
                            StringDecoder4.decode("\u040a", (byte) 9, 67) + type.toString(),
                    e);
        }
    }

    /**
     * Any decoder failure, such as an illegal Base64 character, is wrapped in a RuntimeException
     * whose message comes from index 1 (mapMask & mask).
     */
    public static byte[] decodeBase64(byte[] bytes) {
        try {
            return Base64.getDecoder().decode(bytes);
        } catch (Exception e) {
            throw new RuntimeException(messageForBase64(mapMask & mask, keyE), e);
        }
    }

    public static String encodeBase64(byte[] bytes) {
        // Null fails with the text at index 3 (maxMask), keyed by mixKey ^ keyJ; otherwise the
        // encoder output, all Base64 alphabet characters, becomes the returned string.
        if (bytes == null) throw new IllegalArgumentException(messageForEncodeBytes(maxMask, mixKey ^ keyJ));
        return new String(Base64.getEncoder().encode(bytes));
    }

    /**
     * T is inferred as RuntimeException at call sites, so any Throwable, checked ones included, is
     * thrown unchanged; the RuntimeException return type lets callers write throw rethrow(th).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String messageForEncode(int arg0, long arg1) {
        // Row 0 of cells holds this method's linked call site or the error from linking it;
        // linking happens only while the row is empty.
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap receives this class's lookup, a name and the (int, long) String
                // type; createCallSite rejects a site whose target type differs.
                linkage = BootstrapLinkage.keep(0, BootstrapLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringLookupType()), null);
            } catch (LinkageError err) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of relinking.
                linkage = BootstrapLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String signature, which the String cast and
            // the primitive arguments supply.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw BootstrapLinkage.rethrow(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Row 1 caches the handle to c, or its lookup error, shared by all four messageFor
        // methods.
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(StringCrypto.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException oops) {
                // A failed lookup is turned into the matching LinkageError so it can be stored and
                // rethrown by get.
                linkage = BootstrapLinkage.keep(1, null, BootstrapLinkage.toLinkageError(oops));
            } catch (LinkageError err) {
                linkage = BootstrapLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType stringLookupType() {
        Class<?>[] args = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, args);
    }

    private static final class BootstrapLinkage {
        /**
         * Five rows: 0, 2, 3 and 4 hold the call sites for the encode, decode, Base64 and
         * byte-encode messages, while 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapLinkage keep(int row, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored; a thread that loses the race returns
            // the winner's entry, so all callers share one value per row.
            cells.compareAndSet(row, null, new BootstrapLinkage(value, error));
            return cells.get(row);
        }

        Object get() {
            // A stored error is rethrown on every get, never cleared.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap is invoked with lookup, name and type in that order, so
                // arguments[2] is the expected type checked below.
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException oops) {
            // A LinkageError cause is returned directly; otherwise the subtype mirrors the
            // exception's kind, defaulting to IncompatibleClassChangeError, and keeps the
            // underlying cause.
            if (oops.getCause() instanceof LinkageError) return (LinkageError) oops.getCause();
            LinkageError err = new IncompatibleClassChangeError(oops.getMessage());
            if (oops instanceof IllegalAccessException) err = new IllegalAccessError(oops.getMessage());
            if (oops instanceof NoSuchMethodException) err = new NoSuchMethodError(oops.getMessage());
            if (oops instanceof NoSuchFieldException) err = new NoSuchFieldError(oops.getMessage());
            err.initCause(oops.getCause() == null ? oops : oops.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String messageForDecode(int arg0, long arg1) {
        // Same linking scheme as messageForEncode, using row 2.
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(2, BootstrapLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringLookupType()), null);
            } catch (LinkageError err) {
                linkage = BootstrapLinkage.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw BootstrapLinkage.rethrow(th);
        }
    }

    private static String messageForBase64(int arg0, long arg1) {
        // Same linking scheme, using row 3.
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(3, BootstrapLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringLookupType()), null);
            } catch (LinkageError err) {
                linkage = BootstrapLinkage.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw BootstrapLinkage.rethrow(th);
        }
    }

    private static String messageForEncodeBytes(int arg0, long arg1) {
        // Same linking scheme, using row 4.
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(4, BootstrapLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringLookupType()), null);
            } catch (LinkageError err) {
                linkage = BootstrapLinkage.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw BootstrapLinkage.rethrow(th);
        }
    }
}
