/*
 * Checks a signature by joining the configured prefix bytes, the caller's data, a payload cut from
 * a decoded string and the suffix bytes, hashing the result with SignatureHash.DEFAULT and
 * comparing it with a string read from the JSON. The JSON field name is held encrypted: the static
 * initializer stores its ciphertext in encrypted[0], and linkedDecrypt reaches the decrypting
 * method through a MutableCallSite built once by the bootstrap c, with the plaintext cached in
 * decrypted. Linkage keeps each linked handle, or the error raised while linking it, in a two-cell
 * array, so later calls reuse the first outcome instead of linking again. Lombok adds a
 * constructor taking prefix and suffix and a getter for each.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class SignatureVerifier {

    /**
     * Masked with allBitsMask before use; because -1 keeps every bit, the index reaching the
     * decrypter stays 0.
     */
    private static int fieldNameIndex = 0;
    private static int allBitsMask;
    /**
     * Key handed to the decrypter for the field name; it is XORed twice more there before it
     * becomes cipher key bytes.
     */
    private static long fieldNameKey;
    /**
     * Code of the character placed in front of the payload slice in verify.
     */
    private static int leadingChar;
    /**
     * The payload takes decodedString from this index onward, so shorter strings make substring
     * throw StringIndexOutOfBoundsException.
     */
    private static int payloadOffset;
    /**
     * These offsets are all set to 0, so each arraycopy in verify starts reading at the beginning
     * of its source array.
     */
    private static int prefixSourcePos;
    private static int prefixTargetPos;
    private static int dataSourcePos;
    private static int payloadSourcePos;
    private static int suffixSourcePos;
    /**
     * Both tables hold one slot, so index 0 is the only valid string index.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static String[] decrypted;
    private static String[] encrypted;
    private static long baseKey;
    private final String prefix;
    private final String suffix;

    static {
        allBitsMask = -1;
        fieldNameKey = Long.reverse(627363811803489638L);
        leadingChar = 123;
        payloadOffset = 80;
        prefixSourcePos = 0;
        prefixTargetPos = 0;
        dataSourcePos = 0;
        payloadSourcePos = 0;
        suffixSourcePos = 0;
        decryptedCount = 1;
        encryptedCount = 1;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        // Must run after the arrays above exist, because it writes into encrypted[0].
        loadEncryptedStrings();
    }

    // Hashes prefix, data, payload and suffix and compares the result with the signature stored in the JSON.
    public boolean verify(JSONObject o, String decodedString, byte[] data) {
        String expected = o.getString(linkedDecrypt(fieldNameIndex & allBitsMask, fieldNameKey));
        // Example: with decodedString of length 85 the payload is the leading character followed
        // by the five characters from index 80, six UTF-8 bytes if all are ASCII.
        byte[] payload = ((char) leadingChar + decodedString.substring(payloadOffset)).getBytes(StandardCharsets.UTF_8);
        byte[] prefixBytes = this.prefix.getBytes(StandardCharsets.UTF_8);
        byte[] suffixBytes = this.suffix.getBytes(StandardCharsets.UTF_8);
        // Example: prefix 3 bytes, data 10, payload 6, suffix 2 gives 21 bytes, with data at
        // offset 3, payload at 13 and suffix at 19.
        byte[] combined = new byte[prefixBytes.length + data.length + payload.length + suffixBytes.length];
        System.arraycopy(prefixBytes, prefixSourcePos, combined, prefixTargetPos, prefixBytes.length);
        System.arraycopy(data, dataSourcePos, combined, prefixBytes.length, data.length);
        System.arraycopy(payload, payloadSourcePos, combined, prefixBytes.length + data.length, payload.length);
        System.arraycopy(suffixBytes, suffixSourcePos, combined, prefixBytes.length + data.length + payload.length, suffixBytes.length);
        // True only when the hash of the joined bytes equals the stored string.
        return SignatureHash.DEFAULT.digest(combined).equals(expected);
    }

    /**
     * Decrypts encrypted[index] on first use and caches the plaintext in decrypted[index], so
     * later calls with that index return the cached value without using the key.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The two XORs turn the passed key into the 64-bit value whose bytes become the cipher
        // key.
        key ^= 68L;
        key = key ^ 0x3c1ef7add373499aL;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // The transformation name is built at run time from these byte sums.
                byte[] transformation = new byte[]{(byte) (16 + 52), (byte) (35 + 34), 83, (byte) (32 + 15),
                        (byte) (31 + 36), (byte) (60 + 6), (byte) (50 + 17), (byte) (7 + 40), (byte) (20 + 60),
                        (byte) (28 + 47), (byte) (31 + 36), (byte) (60 + 23), (byte) (6 + 47), (byte) (48 + 32),
                        (byte) (82 + 15), 100, (byte) (21 + 79), (byte) (34 + 71), (byte) (99 + 11), (byte) (82 + 21)};
                cipher = Cipher.getInstance(new String(transformation, StandardCharsets.UTF_8));
                byte[] algorithm = new byte[]{68, (byte) (51 + 18), 83};
                secretKeyFactory = SecretKeyFactory.getInstance(new String(algorithm, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception.
                throw new RuntimeException(ErrorTextDecoder.decode("\u049c\u04a9\u04a8\u046b\u04ab\u04a7\u04a2\u04ab\u04b6\u04a5\u0472\u04a5\u04b3\u04ba\u04b0\u04aa\u04b8\u04be\u047a\u07df\u0814\u080d\u0807\u0818\u07f7\u0817\u081b\u081d\u080b\u0819\u081a", (byte) 44, 68));
            }
            // Splits the key big-endian: byte i is bits 63-8i down to 56-8i, so 0x0102030405060708
            // gives 01, 02, …, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 first, then decrypted and read as UTF-8.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    private static void loadEncryptedStrings() {
        try {
            baseKey = 7396844457432919380L;
            // Same final XOR as in the decrypter, applied to baseKey.
            long key = baseKey ^ 0x3c1ef7add373499aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (8 + 60), 69, (byte) (47 + 36),
                    (byte) (32 + 15), (byte) (43 + 24), (byte) (12 + 54), (byte) (50 + 17), (byte) (5 + 42),
                    (byte) (14 + 66), (byte) (67 + 8), (byte) (37 + 30), (byte) (20 + 63), (byte) (7 + 46),
                    (byte) (42 + 38), (byte) (62 + 35), (byte) (78 + 22), (byte) (7 + 93), (byte) (68 + 37),
                    (byte) (79 + 31), (byte) (100 + 3)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (13 + 56), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs only step 0.
            int count = 1;
            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0: {
                        // Fills the only ciphertext slot, which the decrypter later reads for
                        // index 0.
                        encrypted[0] = StringDecoderA2.decode("\u0587\u056f\u0557\u058a\u057c\u0561\u056f\u0591\u055a\u05a0\u0597\u0586\u059a\u05a8\u0588\u0566\u05ad\u057f\u0584\u0577\u059c\u0589\u0576\u0577", (byte) 103, 69);
                        break;
                    }
                    case 1: {
                        encrypted[0] = ArrayStringDecoder.decode("\u054e\u0536\u051e\u0551\u0543\u0528\u0536\u0558\u0521\u0567\u055d\u0524\u0545\u0558\u0531\u0545\u0567\u0546\u054b\u0543\u0542\u0550\u053d\u053e", (byte) 103, 67);
                        break;
                    }
                    case 2: {
                        encrypted[0] = StringDecoderB.decode("\u01b0\u01c6\u01b2\u01a3\u0181\u01cc\u019b\u01bc\u01bc\u01c5\u01b9\u01c8\u01bf\u01a5\u01b1\u01d1\u018f\u01cf\u01d6\u018b\u01ba\u01a3\u0195\u01d3\u01b8\u01c9\u0199\u01a1\u01b4\u01c4\u01b3\u01b1", (byte) 103, 65);
                        break;
                    }
                    case 4: {
                        encrypted[0] = Base64StringDecoder.decode("\u0193\u0194\u01b6\u0199\u0181\u01a1\u01a0\u01ba\u0198\u01ba\u01b9\u01b2\u01aa\u01c9\u01ac\u01ac\u01be\u01a7\u01ac\u01b2\u01ad\u01c9\u01a0\u01a1", (byte) 103, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (final Throwable t) {
            // Rethrows the original throwable itself, checked or not, without wrapping it.
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to T is erased, so the same object is thrown while the compiler treats it
     * as unchecked; the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Bootstrap that looks up a static method of this class by a name and descriptor built at run
     * time, adapts it to the requested type and wraps it in a MutableCallSite; failures report the
     * requested name and type.
     */
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(SignatureVerifier.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTextDecoder.decode("\u0509\u052b\u052d\u050d\u0531\u0550\u0548\u055e\u054a\u0519\u0557\u054d\u055b\u0555\u051e\u0543\u0565\u0564\u055c\u0562\u055c\u0531", (byte) 100, 67), SignatureVerifier.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoderE.decode("\u01aa\u01b7\u01b6\u0179\u01b9\u01b5\u01b0\u01b9\u01c4\u01b3\u0180\u01b3\u01c1\u01c8\u01be\u01b8\u01c6\u01cc\u0188\u04ed\u0522\u051b\u0515\u0526\u0505\u0525\u0529\u052b\u0519\u0527\u0528\u01a0", (byte) 100, 65) + s + CommandTextDecoder.decode("\u0181", (byte) 100, 65) + methodType.toString(), exception);
        }
    }

    // Calls the decrypting method through a call site created once by the bootstrap method c.
    private static String linkedDecrypt(int index, long key) {
        // Cell 0 holds either the linked call site or the error from linking it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments are lookup, name and type; site rejects a result whose target type
                // differs from the third one.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // Storing the error makes every later call rethrow the same LinkageError rather
                // than retry.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands the exact (int, long)String type, which is why the result is
            // cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever the target throws goes out unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle for bootstrap c, or its lookup error.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(SignatureVerifier.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError before
                // being stored.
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

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Holds a linked value or the error raised while linking it, one per cell.
    private static final class Linkage {
        /**
         * Index 0 holds the decrypting call site, index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first value stored in a cell stays; a thread losing the race gets the
            // winner's entry, so all callers share one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cell that recorded an error rethrows that same error on every read.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Errors from the bootstrap pass through unchanged; any other throwable is wrapped
                // in BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
            // A LinkageError cause is returned as is; otherwise the type is chosen, e.g.
            // NoSuchMethodException becomes NoSuchMethodError, and anything unmatched becomes
            // IncompatibleClassChangeError.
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
            // Chains the original cause when present, otherwise the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, kept inside this helper for the linking code.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
