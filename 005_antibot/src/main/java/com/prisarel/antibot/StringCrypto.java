/*
 * Provides Base64 helpers whose null-argument and decoding errors take their messages from lazily
 * linked method-handle call sites, and a DES decryptor that turns stored Base64 ciphertext slots
 * into cached strings. The static initializer sets per-message ids and key halves, allocates the
 * ciphertext and cache arrays, and then fills the ciphertext slots. Each message method links a
 * MutableCallSite once through bootstrap, which adapts the decrypting method to the requested
 * type, and keeps the result in the shared Linkage cells. Checked exceptions escape unchecked
 * through rethrow and Linkage.pass.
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

    private static long nullBytesKeyA;
    private static long decodeFailureKeyA;
    private static int nullBytesId;
    private static long nullTextKeyB;
    /**
     * Cache of decrypted text indexed by id, filled lazily by a() and never cleared.
     */
    private static String[] decryptedStrings;
    private static int nullTextId;
    private static long nullStringKeyA;
    private static int nullStringId = Integer.reverse(0);
    private static int decryptedCount;
    private static long decodeFailureKeyB;
    private static long nullTextKeyA;
    private static int encryptedCount;
    /**
     * Base64 ciphertext per id, written once by initEncryptedStrings and read by a().
     */
    private static String[] encryptedStrings;
    private static long nullStringKeyB;
    private static long nullBytesKeyB;
    private static long masterKey;
    private static int decodeFailureId;

    static {
        // Each message has a pair of key halves that its call site combines with XOR, so only A ^
        // B reaches the decryptor.
        nullStringKeyA = Long.reverse(9182252914923014386L);
        nullStringKeyB = Long.reverse(8935141660703064064L);
        decodeFailureId = Integer.reverse(Integer.MIN_VALUE);
        decodeFailureKeyA = Long.reverse(9182252914923014386L);
        decodeFailureKeyB = Long.reverse(8935141660703064064L);
        nullTextId = 8388608 >>> 86 | 8388608 << ~86 + 1;
        nullTextKeyA = Long.reverse(9182252914923014386L);
        nullTextKeyB = Long.reverse(8935141660703064064L);
        nullBytesId = 1610612736 >>> 221 | 1610612736 << ~221 + 1;
        nullBytesKeyA = Long.reverse(9182252914923014386L);
        nullBytesKeyB = Long.reverse(8935141660703064064L);
        decryptedCount = 4194304 >>> 116 | 4194304 << -116;
        encryptedCount = 1 >>> 126 | 1 << ~126 + 1;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs last because it writes into encryptedStrings, which must already be allocated by
        // the line above.
        initEncryptedStrings();
    }

    public static String decodeBase64Text(String base64) {
        if (base64 == null) {
            // The message is built only on this failure path, so its call site is linked at the
            // first null argument rather than at class load.
            throw new IllegalArgumentException(nullStringMessage(nullStringId, nullStringKeyA ^ nullStringKeyB));
        }

        byte[] buffer = decodeBase64(base64.getBytes(StandardCharsets.UTF_8));
        // The input is read as UTF-8, but the decoded bytes are turned into text with the platform
        // default charset.
        return new String(buffer);
    }

    public static String encodeBase64(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException(nullBytesMessage(nullBytesId, nullBytesKeyA ^ nullBytesKeyB));
        }

        // The encoded bytes are also turned into a String with the platform default charset.
        return new String(Base64.getEncoder().encode(bytes));
    }

    public static byte[] decodeBase64(byte[] base64Bytes) {
        try {
            return Base64.getDecoder().decode(base64Bytes);
        } catch (Exception e) {
            // Any decoder failure, such as input outside the Base64 alphabet, is rethrown as an
            // unchecked RuntimeException with the original as its cause.
            throw new RuntimeException(decodeFailureMessage(decodeFailureId, decodeFailureKeyA ^ decodeFailureKeyB),
                    e
            );
        }
    }

    /**
     * Decrypts and caches the string at the given slot. Looked up reflectively by the name "a".
     */
    private static String a(
            int id, long key
    ) throws InvalidAlgorithmParameterException,
             InvalidKeyException,
             InvalidKeySpecException,
             BadPaddingException,
             IllegalBlockSizeException {
        // The caller's key is mixed with two constants, while initEncryptedStrings mixes only the
        // larger one, so the two derivations differ by 0x3e in the low byte.
        long key2 = key ^ 0x3eL ^ 0x7cfad1cbd3782db9L;

        // Decryption happens once per id; later calls return the cached text whatever key they
        // pass.
        if (decryptedStrings[id] == null) {
            Cipher desCipher;
            SecretKeyFactory keyFactory;

            try {
                desCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherFailureStrings.decode("",
                        (byte) 65, 66));
            }

            // the DES key is the big-endian byte form of the mixed key
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (int) (key2 >>> 56);

            for (int index = 1; index < 8; index++) {
                // Each byte is moved to the top and back down by 56 bits, so for key2
                // 0x0102030405060708 the array becomes {1, 2, 3, 4, 5, 6, 7, 8}.
                keyData[index] = (byte) (int) (key2 << index * 8 >>> 56);
            }

            // The 8-byte IV matches the DES block size.
            desCipher.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyData)),
                    new IvParameterSpec(new byte[8])
            );

            // The slot's Base64 text is decoded to ciphertext, and the decrypted bytes are read
            // back as UTF-8.
            decryptedStrings[id] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])),
                    StandardCharsets.UTF_8);
        }

        return decryptedStrings[id];
    }

    public static String encodeBase64Text(String text) {
        if (text == null) {
            throw new IllegalArgumentException(nullTextMessage(nullTextId, nullTextKeyA ^ nullTextKeyB));
        }

        return encodeBase64(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns a MutableCallSite over the decrypting static method, adapted with asType to the
     * caller's type; Linkage.site then checks that this type matches exactly.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    StringCrypto.class,
                    new String(new byte[] {97},
                            StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            DescriptorStrings.reveal(
                                    "",
                                    (byte) 116,
                                    70),
                            StringCrypto.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message embeds the requested name and type to show which link failed, with the
            // cause attached.
            throw new RuntimeException(BootstrapFailureStrings.decode("",
                    (byte) 116, 66) + name + BootstrapTypeStrings.unmask("", (byte) 116, 69) + type.toString(),
                    e);
        }
    }

    private static void initEncryptedStrings() {
        try {
            masterKey = 5697075493192840958L;
            // Same big-endian key layout as in a(), but without the extra 0x3e mix.
            long key = masterKey ^ 0x7cfad1cbd3782db9L;
            Cipher desCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (int) (key >>> 56);

            for (int index = 1; index < 8; index++) {
                keyData[index] = (byte) (int) (key << index * 8 >>> 56);
            }

            desCipher.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyData)),
                    new IvParameterSpec(new byte[8])
            );
            // idx bounds the loop, so with idx at 1 only the case 0 branch fills the slots.
            int idx = 1;
            for (int i = 0; i < idx; i++) {
                switch (i) {
                    case 0:
                        // Slots 0 to 3 receive the Base64 ciphertext that a() decodes and decrypts
                        // on demand.
                        encryptedStrings[0] = LeadStringPool.decode("",
                                (byte) 23, 66);
                        encryptedStrings[1] = SharedStringPool.reveal("",
                                (byte) 23, 70);
                        encryptedStrings[2] = MiddleStringPool.reveal("",
                                (byte) 23, 70);
                        encryptedStrings[3] = TailStringPool.unmask("",
                                (byte) 23, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = SharedStringPool.decrypt("",
                                (byte) 23, 65);
                        encryptedStrings[1] = AlternateStringPool.decipher("",
                                (byte) 23, 67);
                        encryptedStrings[2] = SpareStringPool.decrypt("",
                                (byte) 23, 65);
                        encryptedStrings[3] = ReserveStringPool.decrypt("",
                                (byte) 23, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = OverflowStringPool.unscramble("",
                                (byte) 23, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = FallbackStringPool.unmask("",
                                (byte) 23, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, leave this method unchanged instead of
            // being wrapped here.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is thrown as is; the
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this message's call site; a LinkageError from linking is stored too, so every
     * later call rethrows it instead of retrying.
     */
    private static String nullStringMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which Linkage.site checked
            // against messageType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all four message methods; reflective failures
     * are turned into the matching LinkageError before they are stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(StringCrypto.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get() throws the stored error if resolution failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as nullStringMessage, using cell 2.
     */
    private static String nullBytesMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 3.
     */
    private static String decodeFailureMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 4.
     */
    private static String nullTextMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Lazily links and caches the call sites and handles used by the message methods.
     */
    private static final class Linkage {
        /**
         * Five cells: 0, 2, 3 and 4 for the message call sites and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first Linkage stored, so racing threads all read back the
            // same value or error.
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
                // arguments[2] is the requested MethodType, so a site whose target type differs is
                // rejected here rather than failing later in invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through; any other throwable becomes a BootstrapMethodError, which
                // is a LinkageError the callers catch and store.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first, runs the bootstrap, then passes
         * its result through an identity handle for the class in arguments[2], which casts it to
         * that type.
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
         * A LinkageError cause is returned as is; otherwise the exception type picks the error and
         * the last matching check wins, with IncompatibleClassChangeError as the fallback, so
         * NoSuchMethodException becomes NoSuchMethodError.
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
            // The new error's cause is the exception's own cause if it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked throw as rethrow, used by the message methods to pass on whatever the
         * call-site target or linking throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
