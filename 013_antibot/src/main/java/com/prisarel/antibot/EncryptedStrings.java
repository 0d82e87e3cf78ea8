/*
 * Keeps a table of Base64 ciphertext strings and returns their plain text on demand, caching each
 * decrypted slot. Class initialization sizes both tables and fills the ciphertext slots.
 * loadResourceEntry then asks resolveString for the name of the resource to read. On first use
 * resolveString links a call site through bootstrapHandle and bootstrap, which target the static
 * method a, and then invokes it with an index and a key. The Linkage cells store each linked
 * object, or its linking error, so later calls reuse it instead of linking again.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class EncryptedStrings {

    /**
     * Ciphertexts by slot; a reads slot t and expects Base64 text in it.
     */
    private static String[] encryptedStrings;
    /**
     * Plain-text cache parallel to encryptedStrings; a null slot has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long masterKey;
    /**
     * Passed as the key argument of resolveString when the resource name is fetched.
     */
    private static long keySeed;

    private static int resourceNameIndex = Integer.reverse(0);

    private static int decryptedCount, encryptedCount;
    static {
        // Static initializers run in textual order, so these counts are set before the next block
        // uses them as array sizes.
        keySeed = Long.reverse(400899200097671125L);
        decryptedCount = Integer.reverse(Integer.MIN_VALUE);
        encryptedCount = 2097152 >>> 85 | 2097152 << ~85 + 1;
    }

    static {
        // Both tables have to exist before initEncryptedStrings writes into the ciphertext table.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    /**
     * Builds the call site that resolveString invokes. It finds the static method a, adapts its
     * handle with asType to the requested type and wraps it in a MutableCallSite. A lookup failure
     * is rethrown as a RuntimeException carrying the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // the target is the static method named "a" below
            return new MutableCallSite(caller.findStatic(EncryptedStrings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 49, 70), EncryptedStrings.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorStrings.decode("", (byte) 49, 70) + name + StringDecoderTwo.decode("", (byte) 49, 65) + type.toString(), e);
        }
    }

    /**
     * Reads the first line of a resource from the parent of this class's loader, taking the
     * resource name from resolveString, and hands it to ConnectionState2.parse. Returns null when
     * no such resource is found, and wraps any IOException unchecked.
     */
    public static @Nullable ConnectionState2 loadResourceEntry() {
        try (InputStream resourceStream = EncryptedStrings.class.getClassLoader().getParent().getResourceAsStream(resolveString(resourceNameIndex, keySeed))) {
            if (resourceStream == null) {
                return null;
            }

            try (BufferedReader resourceStreamReader = new BufferedReader(new InputStreamReader(resourceStream, StandardCharsets.UTF_8))) {
                String readString = resourceStreamReader.readLine();
                return ConnectionState2.parse(readString);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs during class initialization. Any failure is rethrown unchanged through sneakyThrow, so
     * the JVM reports it as an ExceptionInInitializerError unless it is already an Error.
     */
    private static void initEncryptedStrings() {
        try {
            masterKey = -6058765146021295677L;
            long paddedKey = masterKey ^ 0xde39198855f553a1L;
            Cipher decrypter = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight bytes, most significant first: byte i is the long shifted
            // left by 8*i bits and then right by 56.
            keyBytes[0] = (byte) (paddedKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (paddedKey << i * 8 >>> 56);
            }
            DESKeySpec desSpec = new DESKeySpec(keyBytes);
            SecretKey desKey = skf.generateSecret(desSpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            decrypter.init(Cipher.DECRYPT_MODE, desKey, ivSpec);
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoder08.decode("", (byte) 105, 69);
                        break;
                    }
                    case 1:
                        encryptedStrings[0] = AlternatePayloadStrings.decode("", (byte) 105, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = BackupPayloadStrings.decode("", (byte) 105, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCatalogV.decode("", (byte) 105, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // looked up by name from bootstrap
    private static String a(int t, long masterKey4) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key from masterKey4 by XOR with two constants and splits it into bytes as
        // initEncryptedStrings does. It decrypts slot t only while its cache entry is null, so
        // later calls return the cached string without touching the cipher.
        String string;
        long paddedKey = masterKey4 ^ 0x63L ^ 0xde39198855f553a1L;
        if (decryptedStrings[t] == null) {
            Cipher cipher;
            SecretKeyFactory decryptor;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                decryptor = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStrings.decode("", (byte) 56, 69));
            }
            byte[] maskBytes = new byte[8];
            maskBytes[0] = (byte) (paddedKey >>> 56);
            for (int i = 1; i < maskBytes.length; i++) {
                maskBytes[i] = (byte) (paddedKey << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(maskBytes);
            SecretKey secretKey = decryptor.generateSecret(desKeySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // The ciphertext is stored as Base64, so it is decoded to raw bytes before doFinal,
            // and the resulting bytes are read as UTF-8.
            byte[] decodedEncryptedBytes  = Base64.getDecoder().decode(encryptedStrings[t]);
            byte[] bytes = cipher.doFinal(decodedEncryptedBytes);
            decryptedStrings[t] = new String(bytes, StandardCharsets.UTF_8);
        }
        string = decryptedStrings[t];
        return string;
    }

    /**
     * Callers infer the generic throws type as unchecked, which lets checked exceptions escape
     * without a throws clause. The RuntimeException return type lets callers write throw
     * sneakyThrow(...) so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // emulated invokedynamic call site that resolves a string by index and key
    private static String resolveString(int index, long key) {
        // Cell 0 caches the linked call site. If linking fails, the error is cached instead and
        // get rethrows it on this call and every later one.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which bootstrap
            // provides through asType. Any throwable, checked ones included, is rethrown unchanged
            // by pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle. failure turns a reflective lookup exception into the
        // matching LinkageError, so it is cached and rethrown like any other linking error.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(EncryptedStrings.class, "", bootstrapType()), null);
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

    private static MethodType resolveType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // lazily linked state of the emulated call sites, stored once per cell
    private static final class Linkage {
        /**
         * Two slots: index 0 holds the call site and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a value only into an empty cell, so when threads race the first
         * value wins, and each caller returns the stored instance, which need not be the one it
         * built.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored linkage error on every call instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with a lookup, a name and a type. It then checks that the result is
         * a CallSite whose target type equals the requested type in arguments[2]. Errors pass
         * through unchanged, and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result
         * then goes through an identity handle for the class in arguments[2], which casts it to
         * that type or fails.
         */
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

        /**
         * Returns a LinkageError cause as it is. Otherwise it picks the error matching the
         * reflective exception, defaulting to IncompatibleClassChangeError, and chains the
         * original cause, or the exception itself when there is none. Example: a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError caused by that
         * exception.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as sneakyThrow, here for the call-site helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
