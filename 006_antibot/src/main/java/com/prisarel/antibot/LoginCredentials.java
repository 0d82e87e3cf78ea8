/*
 * Checks a login by rebuilding a byte payload from a configured prefix, the supplied data, a
 * marked form of the username and a configured suffix. It hashes the payload with PasswordHasher
 * and compares the hash with a string read from a JSON object. The JSON key is not held as plain
 * text: verify gets it from siteCall, which lazily links a call site whose target is the static
 * method a. That method decrypts a Base64 entry of encodedStrings with a DES key and caches the
 * plaintext in decodedStrings. The static initializer fills encodedStrings first, and CallSiteCell
 * keeps each linked handle or linkage failure so later calls reuse it.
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
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking prefix then suffix, the final fields in declaration order;
 * a null one makes verify throw on getBytes.
 */
@RequiredArgsConstructor
public class LoginCredentials {

    /**
     * verify passes these to siteCall: the int picks the string slot, and seedA ^ seedB becomes
     * the extraKey that a mixes into its DES seed.
     */
    private static final int offsetBase = (0 >>> 241 | 0 << ~241 + 1);
    private static final long seedA = Long.reverse(-3829486283458842074L);
    private static final long seedB = Long.reverse(4899916394579099648L);
    /**
     * separatorCode becomes the marker char put before the name, and separatorStart is where the
     * name begins inside the username.
     */
    private static final int separatorCode = (15744 >>> 199 | 15744 << ~199 + 1);
    private static final int separatorStart = Integer.reverse(167772160);
    /**
     * Source starts and the prefix destination for the four System.arraycopy calls in verify.
     */
    private static final int prefixSrcOffset = Integer.reverse(0);
    private static final int prefixDestOffset = 0 >>> 57 | 0 << -57;
    private static final int bodySrcOffset = 0 >>> 215 | 0 << -215;
    private static final int middleSrcOffset = Integer.reverse(0);
    private static final int suffixSrcOffset = 0 >>> 239 | 0 << ~239 + 1;
    /**
     * Base64 ciphertext per string id, filled by initEncryptedStrings and read by a.
     */
    private static String[] encodedStrings = new String[20 - 19];
    /**
     * Plaintext per id; a null slot means a has not decrypted that id yet.
     */
    private static String[] decodedStrings = new String[64 >>> 6 | 64 << ~6 + 1];
    /**
     * XORed with a fixed constant in initEncryptedStrings to seed its DES key bytes.
     */
    private static final long seedC = 7227763121496480595L;

    static {
        // Runs during class initialization, so encodedStrings is filled before verify can reach a.
        initEncryptedStrings();
    }

    @Getter
    private final String prefix;

    @Getter
    private final String suffix;

    public boolean verify(JSONObject json, String username, byte[] data) {
        // The stored value the hash must match, read under the key that siteCall resolves.
        String expectedPassword = json.getString(siteCall(offsetBase, seedA ^ seedB));
        // substring throws StringIndexOutOfBoundsException when the username is shorter than
        // separatorStart.
        String name = username.substring(separatorStart);
        // The marker char is prepended before UTF-8 encoding, so a non-ASCII marker or name adds
        // more than one byte per char.
        byte[] nameBytes = ((char) separatorCode + name).getBytes(StandardCharsets.UTF_8);

        byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);
        byte[] suffixBytes = suffix.getBytes(StandardCharsets.UTF_8);

        // Each piece is copied to the running total of earlier lengths, so nothing overlaps; e.g.
        // prefix 3, data 5, name 4 and suffix 2 bytes give 14 bytes, with data at 3, name at 8 and
        // suffix at 12.
        byte[] payload = new byte[prefixBytes.length + data.length + nameBytes.length + suffixBytes.length];
        System.arraycopy(prefixBytes, prefixSrcOffset, payload, prefixDestOffset, prefixBytes.length);
        System.arraycopy(data, bodySrcOffset, payload, prefixBytes.length, data.length);
        System.arraycopy(nameBytes, middleSrcOffset, payload, prefixBytes.length + data.length, nameBytes.length);
        System.arraycopy(suffixBytes, suffixSrcOffset, payload, prefixBytes.length + data.length + nameBytes.length, suffixBytes.length);

        // The hash must equal the stored string exactly, case included.
        return PasswordHasher.expiryDuration.cipherKey(payload).equals(expectedPassword);
    }

    // Looked up by its name from the bootstrap method.
    private static String a(int id, long extraKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants, so a different extraKey gives a
        // different DES key for the same id.
        long seed = extraKey ^ 0x22L ^ 0x672823bf84c44602L;
        // Decryption runs only for an empty slot; later calls return the cached plaintext.
        if (decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderThree.decode("", (byte) 16, 68));
            }

            // Byte i is bits 8i to 8i+7 from the top of the seed, most significant first; e.g.
            // seed 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (seed >>> 56);

            int index = 1;
            while (index < 8) {
                keyData[index] = (byte) (seed << index * (4 << 1) >>> (56));
                index++;
            }

            KeySpec spec = new DESKeySpec(keyData);
            SecretKey key = keyFactory.generateSecret(spec);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key, new IvParameterSpec(new byte[8]));

            String encoded = encodedStrings[id];
            // Base64.Decoder throws IllegalArgumentException on malformed input, before any
            // decryption.
            byte[] encrypted = Base64.getDecoder().decode(encoded);
            decodedStrings[id] = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        }
        return decodedStrings[id];
    }

    /**
     * Bootstrap in the standard Lookup, name, MethodType form; it resolves this class's static
     * decoding method by name and descriptor.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle target = caller.findStatic(LoginCredentials.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings14.decode("", (byte) 84, 69), LoginCredentials.class.getClassLoader()));
            // asType adapts the handle to the requested type, so invokeExact at the call site must
            // use that type exactly.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // A lookup or type failure becomes a RuntimeException whose message includes the
            // requested name and type.
            throw new RuntimeException(DecoderNine.decode("", (byte) 84, 68) + name + MessageStringsJ.decode("", (byte) 84, 67) + type.toString(), e);
        }
    }

    /**
     * Builds a DES decryptor from seedC and stores the encoded text in encodedStrings; any failure
     * escapes unchecked through sneakyThrow.
     */
    private static void initEncryptedStrings() {
        try {
            int id = 0;
            int result = 1;
            long seed = seedC ^ 0x672823bf84c44602L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (seed << i * 8 >>> 56);
            }

            KeySpec spec = new DESKeySpec(keyData);
            SecretKey key = keyFactory.generateSecret(spec);
            cipher.init(2, key, new IvParameterSpec(new byte[8]));

            // The loop ends once id reaches result, so with result at 1 only id 0 is visited and
            // slot 0 gets the case 0 text.
            while (id < result) {
                switch (id) {
                    case 0: {
                        encodedStrings[0] = EncodedStrings10.decode("", (byte) 76, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = EncodedStrings05.decode("", (byte) 76, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = DecoderNine.decodeAlternate("", (byte) 76, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = EncodedStrings09.decode("", (byte) 76, 69);
                        break;
                    }
                    default:
                        break;
                }
                id++;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Erasure turns the cast to T into a no-op, so a checked exception escapes without a throws
     * clause; the RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds the linked call site. The first call bootstraps it through bootstrapHandle, and
     * a LinkageError is stored so every later call rethrows the same error.
     */
    private static String siteCall(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) returning String, the type from decodeType, so
            // the cast and argument types must stay as written.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle; a reflective lookup failure is stored as the matching
     * LinkageError through failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(LoginCredentials.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(exception));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Lazily linked call sites, each linked once and cached with its value or failure.
    private static final class CallSiteCell {

        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored cell when threads race, and both callers return
         * that winner.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cell holding an error rethrows it on every access rather than returning null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments must be lookup, name and type, because the result's target type is compared
         * with arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs at least two bootstrap parameters with Lookup first, then checks the made value
         * against the class in arguments[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object made = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(made);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise later instanceof checks override the
         * default IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The cause is the original cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by siteCall to pass target failures through
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
