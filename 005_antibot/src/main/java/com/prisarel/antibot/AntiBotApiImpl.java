/*
 * Implements the event API by rejecting subscribe, unsubscribe and unregisterAll, each with an
 * UnsupportedOperationException whose message is decrypted at run time. Each message helper links
 * a call site through bootstrap on its first call, caches it in a Linkage cell, and invokes its
 * target with an int index and a long key. That target is method a, which turns the key into eight
 * DES key bytes, decrypts the Base64 entry of encoded at that index, and caches the text in
 * decrypted. The static initializer must finish first, since it sets the indices and keys, sizes
 * both arrays and fills encoded.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.event.Event;
import com.prisarel.antibot.api.event.EventHandler;
import com.prisarel.antibot.api.nAntiBotAPI;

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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@RequiredArgsConstructor
public class AntiBotApiImpl implements nAntiBotAPI {

    /**
     * The only instance field, so the Lombok-generated constructor takes exactly this plugin.
     */
    final AntiBotPlugin owner;

    /**
     * Length of the decrypted cache; the static block computes 3.
     */
    private static int decryptedCount;
    /**
     * XORed with unregisterKey before the key reaches unregisterMessage.
     */
    private static long unregisterMask;
    /**
     * One slot per encoded entry; a fills a slot the first time its index is requested.
     */
    private static String[] decrypted;
    private static long unsubscribeKey;
    /**
     * Evaluates to 0, so unregisterAll reads entry 0.
     */
    private static int unregisterIndex = Integer.reverse(0);
    /**
     * Base64 ciphertexts, filled by initEncodedStrings and read by a.
     */
    private static String[] encoded;
    private static long unregisterKey = Long.reverse(3379240445401904409L);
    private static int encodedCount;
    private static long subscribeKey;
    private static int unsubscribeIndex;
    private static long unsubscribeMask;
    private static long keySeed;
    private static int subscribeIndex;

    /**
     * Always throws; passes index 1 (see the static block) and the unmasked subscribeKey.
     */
    @Override
    public <T extends Event> void subscribe(Class<T> clazz, EventHandler<T> handler) {
        throw new UnsupportedOperationException(subscribeMessage(subscribeIndex, subscribeKey));
    }

    /**
     * Passes index 2 and a key masked with unsubscribeMask.
     */
    @Override
    public <T extends Event> void unsubscribe(EventHandler<T> handler) {
        throw new UnsupportedOperationException(unsubscribeMessage(unsubscribeIndex, unsubscribeKey ^ unsubscribeMask));
    }

    /**
     * Passes index 0; unregisterKey and unregisterMask hold the same constants as their
     * unsubscribe counterparts, so the key matches too.
     */
    @Override
    public <T extends Event> void unregisterAll(Class<T> clazz, EventHandler<T> handler) {
        throw new UnsupportedOperationException(unregisterMessage(unregisterIndex, unregisterKey ^ unregisterMask));
    }

    private static void initEncodedStrings() {
        try {
            keySeed = -7445563508778948748L;
            long key = keySeed ^ 0x14a2f9cfdf5644e7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are the long in big-endian order, e.g. 0x0102030405060708 gives 01, 02, …,
            // 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight bytes, the DES block length.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With a count of 1 the loop visits index 0 only, so the three entries come from case
            // 0.
            int stringCount = 1;
            for (int index = 0; index < stringCount; index++) {
                switch (index) {
                    case 0:
                        encoded[0] = FirstEntryDecoder.decode("",
                                (byte) 0, 69);
                        encoded[1] = SecondEntryDecoder.decode("",
                                (byte) 0, 65);
                        encoded[2] = ThirdEntryDecoder.decode("",
                                (byte) 0, 68);
                        break;
                    case 1:
                        encoded[0] = SpareFirstEntryDecoder.decode("",
                                (byte) 0, 66);
                        encoded[1] = SpareSecondEntryDecoder.decode("",
                                (byte) 0, 65);
                        encoded[2] = SpareThirdEntryDecoder.decode("",
                                (byte) 0, 67);
                        break;
                    case 2:
                        encoded[0] = FirstEntryDecoder.decodeSpare("",
                                (byte) 0, 67);
                        break;
                    case 4:
                        encoded[0] = SpareThirdEntryDecoder.decodeSpare("",
                                (byte) 0, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions leave unwrapped, so any failure here fails class initialization.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the encoded string at the given index; looked up by name in bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants, so equal caller keys always give the same
        // DES key.
        long mixedKey = key ^ 0x53L ^ 0x14a2f9cfdf5644e7L;
        // Decrypts once per index; later calls return the cached string.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures become an unchecked exception, so callers only see the declared
                // crypto exceptions.
                throw new RuntimeException(CipherFailureDecoder.decode("",
                        (byte) 50, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it, and reads the plaintext as UTF-8.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    /**
     * Finds static method a, converts its descriptor to a MethodType using this class's loader,
     * adapts it with asType to the requested type, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String type, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotApiImpl.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 31, 69), AntiBotApiImpl.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            // The message names the requested call-site name and type to show which link failed.
            throw new RuntimeException(BootstrapFailureDecoder.decode("",
                    (byte) 31, 68) + type
                    + DescriptorDecoder.decode("", (byte) 31, 69)
                    + methodType.toString(), e);
        }
    }

    /**
     * The unchecked cast lets checked throwables escape undeclared; returning RuntimeException
     * lets callers write throw rethrow(...) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0; the cells are 0 for this site, 1 for the bootstrap handle, 2 and 3 for the
     * other two sites.
     */
    private static String subscribeMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A link failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which Linkage.site already
            // checked against decryptType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looked up with bootstrapType(); the handle or its failure is cached in cell 1 and shared by
     * all three sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotApiImpl.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError so they can be
                // cached and rethrown like other link errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // Matches a and the invokeExact calls: (int, long) returning String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String unsubscribeMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String unregisterMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each kept once in its cell together with any linkage failure.
    private static final class Linkage {
        /**
         * Four slots, one per lazily linked item; see subscribeMessage for the mapping.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first result stored wins; a thread that loses the race returns the winner's
            // value.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is rethrown on every access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are lookup, name and type; the result must be a CallSite whose target
                // type equals that type.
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
                // The bootstrap must take a Lookup first and at least two parameters.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of the type in arguments[2] casts the bootstrap result to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Fallback is IncompatibleClassChangeError; the three access, method and field cases
            // below override it.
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
            // The cause is the original cause if present, else the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, kept local to Linkage.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        unregisterMask = Long.reverse(-3891110078048108544L);
        // 128 >>> 7 is 1; 128 << -7 shifts by 25, and 2^32 overflows to 0, so the index is 1.
        subscribeIndex = 128 >>> 7 | 128 << -7;
        subscribeKey = Long.reverse(-1953021513404762855L);
        // Shifts use count mod 32: 2^27 >>> 26 is 2 and 2^27 << 6 overflows to 0, so the index is
        // 2.
        unsubscribeIndex = (134217728 >>> 90 | 134217728 << -90) & ~0;
        unsubscribeKey = Long.reverse(3379240445401904409L);
        unsubscribeMask = Long.reverse(-3891110078048108544L);
        // Reversing the bits of 0xC0000000 gives 3.
        decryptedCount = Integer.reverse(-1073741824);
        // 0x80000001 >>> 31 is 1 and << 1 is 2, so the count is 3.
        encodedCount = (-2147483647 >>> 127 | -2147483647 << -127) & ~0;
        // Both arrays must exist before initEncodedStrings writes into encoded.
        decrypted = new String[decryptedCount];
        encoded = new String[encodedCount];
        initEncodedStrings();
    }
}
