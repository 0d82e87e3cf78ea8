/*
 * Encrypts and decrypts byte arrays with a Cipher whose transformation and key-algorithm names are
 * fetched as strings through lazily linked call sites. callSite0, csite1 and csite2 each build a
 * MutableCallSite through a bootstrap handle, cache it in a CallSiteLinkage cell, and invoke its
 * target, which takes an int and a long and returns a String. Method a has that shape: it decrypts
 * one Base64 entry of firstFilter with a DES key derived from its long argument and caches the
 * text in decryptedStringCache. The static block sizes both tables, fills firstFilter, and then
 * resolves PRELOADED_STRING, in that order. encryptWithRandomIv writes the IV in front of the
 * ciphertext, and decryptWithEmbeddedIv reads it back from that position.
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher3 {

    /**
     * These static seeds are assigned only here, so their values are fixed; they serve as Cipher
     * modes, array offsets (the zeros), table sizes and call-site arguments.
     */
    private static int seedA = 1;
    private static int seedC = 0;
    private static int seedJ = 0;
    private static int seedD = 0;
    private static int seedE = 0;
    private static int intSeedF = 0;
    private static int seedG = 2;
    private static int seedH = 1;
    private static int intSeedI = 2;
    private static int seedB = 0;
    private static int timeSeedB = -1;
    private static long seedM = Long.reverse(-5630710444618396697L);
    private static int algorithmIndex = 1;
    private static long intSeedN = Long.reverse(8924923551043046375L);
    private static long seedO = Long.reverse(-3891110078048108544L);
    private static int seedP = 3;
    private static int seedR = 3;
    private static int preloadIndex = 2;
    private static long preloadKey = Long.reverse(-5630710444618396697L);
    private static long cipherKeySeed;

    private static String[] decryptedStringCache;
    private static String[] firstFilter;

    /**
     * Resolved by the static block once firstFilter is filled.
     */
    private static final String PRELOADED_STRING;

    static {
        // Field initializers above this block run first, so seedP and seedR already hold 3 and the
        // tables get three slots; moving the block above the fields would size them from 0.
        decryptedStringCache = new String[seedP];
        firstFilter = new String[seedR];
        initEncryptedTable();
        // Must follow initEncryptedTable, because resolving this value can read firstFilter
        // through the call site.
        PRELOADED_STRING = callSite0(preloadIndex, preloadKey);
    }

    /**
     * The transformation name comes from csite1 with index seedB & timeSeedB, that is 0 & -1 = 0,
     * and the key algorithm name from csite2 with index algorithmIndex (1) and key intSeedN ^
     * seedO; the mode int goes straight to Cipher.init.
     */
    private static Cipher createCipher(int mode, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(
                csite1(seedB & timeSeedB, seedM)
        );
        cipher.init(
                mode,
                new SecretKeySpec(
                        key,
                        csite2(algorithmIndex, intSeedN ^ seedO)
                ),
                new IvParameterSpec(iv)
        );
        return cipher;
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // seedH is 1, the value of Cipher.ENCRYPT_MODE, and the whole input is processed in one
        // doFinal call.
        Cipher cipher = createCipher(seedH, key, iv);
        return cipher.doFinal(data);
    }

    /**
     * Expects the layout written by encryptWithRandomIv: the first ivSize bytes are the IV and the
     * rest is ciphertext.
     */
    public static byte[] decryptWithEmbeddedIv(byte[] data, byte[] key, int ivSize) {
        try {
            byte[] iv = new byte[ivSize];
            // If data is shorter than ivSize this copy throws an index exception, which leaves
            // through the catch below unchanged.
            System.arraycopy(data, seedE, iv, intSeedF, iv.length);
            Cipher cipher = createCipher(seedG, key, iv);
            // Decrypts only the bytes after the IV, so the result length excludes the IV.
            return cipher.doFinal(data, iv.length, data.length - iv.length);
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, is rethrown as is without being declared or
            // wrapped.
            throw rethrow(thrown);
        }
    }

    public static byte[] encryptWithRandomIv(byte[] data, byte[] key, int ivSize) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        byte[] iv = CryptoStrings.randomBytes(ivSize);
        Cipher cipher = createCipher(seedA, key, iv);
        // The buffer holds the IV plus the cipher's worst-case output size for data.length bytes;
        // for ivSize 16 and an output size of 32, it is 48 bytes.
        byte[] output = new byte[iv.length + cipher.getOutputSize(data.length)];
        System.arraycopy(iv, seedC, output, seedJ, iv.length);
        // Ciphertext is written right after the IV, at offset iv.length.
        cipher.doFinal(data, seedD, data.length, output, iv.length);
        return output;
    }

    /**
     * Finds a static method of this class, adapts it with asType to the requested call type, and
     * wraps it in a MutableCallSite; its parameters match bootstrapType, which bootstrapHandle
     * uses in its lookup.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            StringCipher3.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoder13.decode("", (byte) 108, 68),
                                    StringCipher3.class.getClassLoader()
                            )
                    ).asType(type)
            );
        } catch (Exception e) {
            // Lookup or type failures are wrapped with the call-site name and type in the message
            // and the original exception as cause.
            throw new RuntimeException(StringDecoderB.decode("", (byte) 108, 68) + name + StringDecoderE.decode("", (byte) 108, 68) + type.toString(), e);
        }
    }

    // Resolved by name through the bootstrap method; decrypts and caches a table entry.
    private static String a(int index, long value) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two constants before it becomes the 8-byte DES key.
        value = value ^ 0x53L ^ 0x7fa0425fa5cc417bL;
        // A null slot means the entry has not yet been decrypted; after the first call the cached
        // text is returned without any cipher work.
        if (decryptedStringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8)
                );
                keyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8)
                );
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is replaced by a RuntimeException
                // that does not keep the original cause.
                throw new RuntimeException(
                        ErrorDecoder.decode("", (byte) 90, 68)
                );
            }
            byte[] bytes = new byte[8];
            // Splits the long big-endian: byte i is (value << 8i) >>> 56, so 0x0102030405060708
            // yields the bytes 01, 02, up to 08.
            bytes[0] = (byte) ((int) (value >>> 56));
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) ((int) (value << i * 8 >>> 56));
            }
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(
                            new DESKeySpec(bytes)
                    ),
                    new IvParameterSpec(new byte[8])
            );
            // index must be below seedP (3), or the array access throws; the Base64 text in
            // firstFilter is decoded, decrypted and read as UTF-8.
            decryptedStringCache[index] = new String(cipher.doFinal(
                    Base64.getDecoder().decode(
                            firstFilter[index]
                    )
            ), StandardCharsets.UTF_8);
        }
        return decryptedStringCache[index];
    }

    private static void initEncryptedTable() {
        try {
            cipherKeySeed = -1742313821649904674L;
            long cipherKey = cipherKeySeed ^ 0x7fa0425fa5cc417bL;
            Cipher cipher = Cipher.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8)
            );
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8)
            );
            byte[] bytes = new byte[8];
            // Same big-endian split of the key into eight bytes as in a.
            bytes[0] = (byte) ((int) (cipherKey >>> 56));
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) ((int) (cipherKey << i * 8 >>> 56));
            }
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(
                            new DESKeySpec(bytes)
                    ),
                    new IvParameterSpec(new byte[8])
            );
            // With loopsLimit 1 the loop runs only for i = 0, so case 0 supplies all three table
            // slots.
            int loopsLimit = 1;
            for (int i = 0; i < loopsLimit; i++) {
                switch (i) {
                    case 0:
                        firstFilter[0] = StringDecoderE.unscramble("", (byte) 89, 67);
                        firstFilter[1] = StringDecoderC2.decode("", (byte) 89, 68);
                        firstFilter[2] = StringDecoderD3.unpack("", (byte) 89, 70);
                        break;
                    case 1:
                        firstFilter[0] = ErrorDecoder.unmask("", (byte) 89, 66);
                        firstFilter[1] = StringDecoderC2.unmask("", (byte) 89, 66);
                        firstFilter[2] = StringCipherB.unmask("", (byte) 89, 66);
                        break;
                    case 2:
                        firstFilter[0] = StringDecoderB2.unmask("", (byte) 89, 66);
                        break;
                    case 4:
                        firstFilter[0] = StringDecoderF3.unmask("", (byte) 89, 66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = createCipher(intSeedI, key, iv);
        return cipher.doFinal(data);
    }

    /**
     * The unchecked cast to T, which the caller's context infers as RuntimeException, lets any
     * Throwable leave undeclared; the return type lets callers write throw rethrow(...) so the
     * compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String callSite0(int index, long key) {
        // Slot 0 of the shared cells array is reserved for this call site; slots 1, 2 and 3 belong
        // to the bootstrap handle, csite1 and csite2.
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(0);
        if (callSite == null)
            try {
                callSite = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringCallType()),
                        null);
            } catch (LinkageError le) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of linking again.
                callSite = CallSiteLinkage.keep(0, null, le);
            }
        try {
            // invokeExact needs the (int, long) to String type exactly, which is why the result is
            // cast to String and the arguments keep their declared types.
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle shared by all three call sites.
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(1);
        if (callSite == null)
            try {
                callSite = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(StringCipher3.class, "",
                                        bootstrapType()),
                        null);
            } catch (ReflectiveOperationException roe) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being cached.
                callSite = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(roe));
            } catch (LinkageError le) {
                callSite = CallSiteLinkage.keep(1, null, le);
            }
        return (MethodHandle) callSite.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type, in the order the JVM passes them to a bootstrap method, with
        // Object as the result.
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType stringCallType() {
        Class<?>[] args = { int.class, long.class };
        return MethodType.methodType(String.class, args);
    }

    private static String csite1(int index, long key) {
        // Works like callSite0 but keeps its own call site in slot 2.
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(2);
        if (callSite == null)
            try {
                callSite = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringCallType()),
                        null);
            } catch (LinkageError le) {
                callSite = CallSiteLinkage.keep(2, null, le);
            }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static String csite2(int index, long key) {
        // Works like callSite0 but keeps its own call site in slot 3.
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(3);
        if (callSite == null)
            try {
                callSite = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringCallType()),
                        null);
            } catch (LinkageError le) {
                callSite = CallSiteLinkage.keep(3, null, le);
            }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Four slots, one per cached call site or handle; each is written at most once by keep.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first value stored in a slot survives; a thread that loses the race discards
         * its own result and returns the winner's.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached error is rethrown on every access, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args are passed as lookup, name and type, so args[2] is the expected MethodType; the
         * bootstrap result is accepted only if it is a CallSite whose target has exactly that
         * type.
         */
        static Object site(MethodHandle delegate, Object... args) {
            try {
                Object h = delegate.invokeWithArguments(args);
                if (h instanceof CallSite)
                    if (((CallSite) h).getTarget().type().equals(args[2]))
                        return h;
                    else
                        throw new WrongMethodTypeException();
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle delegate, Object... args) {
            try {
                // The delegate must take at least two parameters with a Lookup first; the
                // bootstrap result then goes through an identity handle on the Class in args[2],
                // which checks it against that type.
                if (!(delegate.type().parameterCount() >= 2
                        && delegate.type().parameterType(0) == MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class) args[2]).invoke(delegate.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already present as the cause is returned directly; otherwise the
            // error type follows the exception: NoSuchMethodException becomes NoSuchMethodError,
            // and an unmatched kind becomes IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                e = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                e = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                e = new NoSuchFieldError(cause.getMessage());
            // The new error's cause is the underlying cause if there is one, else the reflective
            // exception itself.
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        /**
         * Same unchecked rethrow as rethrow in the enclosing class, used to pass target exceptions
         * out of invokeExact unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
