/*
 * Computes a few class constants at load time, one of them a label string decrypted from a stored
 * Base64 ciphertext. The static initializer derives table sizes by bit rotation, fills the
 * ciphertext table, then links a call site once and invokes it to get the label. Linking goes
 * through BootstrapLinkage: a bootstrap handle builds a MutableCallSite whose target is a static
 * method of this class, and both the handle and the site are memoized, together with any linkage
 * error, in a two-cell atomic array. Decrypted strings are cached per index after their first
 * decryption.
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

public class ReportConstants {

    /**
     * Set in the static block from decryptOpValue, which works out to 2.
     */
    public static final int decryptOp;
    private static int slotCount;
    private static int decryptOpValue;

    private static int cacheSize;
    private static String[] cache;
    /**
     * Copied from stageTotal, which works out to 6.
     */
    public static final int stageCount;
    private static int stageTotal;
    public static final long loadTime;
    public static final String bootLabel;
    private static int seedInt;
    private static long linkSeedB;
    private static long linkSeedA;
    private static long desKeySeed;
    private static String[] encryptedStrings;

    static {
        // Each line rotates a constant by a shift distance that Java masks to five bits. Here 145
        // & 31 is 17 and -145 & 31 is 15, so 131072 (2^17) becomes 1 | 0 and the cache has one
        // slot. In the same way slotCount is 1, decryptOpValue 2, stageTotal 6 and seedInt 0.
        cacheSize = 131072 >>> 145 | 131072 << -145;
        slotCount = Integer.reverse(Integer.MIN_VALUE);
        decryptOpValue = 512 >>> 200 | 512 << -200;
        stageTotal = (393216 >>> 176 | 393216 << ~176 + 1) & ~0;
        seedInt = (0 >>> 76 | 0 << ~76 + 1) & ~0;
        linkSeedA = Long.reverse(-3185544916313659095L);
        linkSeedB = Long.reverse(3891110078048108544L);
        // Both arrays must exist before initStrings fills the ciphertext table and before linkSite
        // reaches a(), which reads and writes them.
        cache = new String[cacheSize];
        encryptedStrings = new String[slotCount];
        initStrings();
        decryptOp = decryptOpValue;
        stageCount = stageTotal;
        // Runs after initStrings has filled the table. The linked target receives seedInt and the
        // XOR of the two reversed seeds.
        bootLabel = linkSite(seedInt, linkSeedA ^ linkSeedB);
        loadTime = System.currentTimeMillis();
    }

    // Resolved by name through the bootstrap method.
    private static String a(int index, long kb) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's long XORed with two fixed masks. Its eight bytes, most
        // significant first, form the DES key, and the IV is eight zero bytes.
        long keyLong = kb ^ 0x6cL ^ 0xb0be3066a2525205L;
        // Only the first call for an index decrypts. Later calls return the cached string. The
        // index must be below both array lengths (1 here), or the array access throws.
        if (cache[index] == null) {
            Cipher decryptCipher;
            SecretKeyFactory skf;
            try {
                decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStringsE.decodeMessage("", (byte) 103, 69));
            }
            byte[] decodedKey = new byte[8];
            // Byte i is taken by shifting the long left i*8 bits and then right by 56. For
            // example, 0x0102030405060708L gives the bytes 1, 2, ..., 8.
            decodedKey[0] = (byte) (int) (keyLong >>> 56);
            for (int decodedKeyI = 1; decodedKeyI < 8; decodedKeyI++) {
                decodedKey[decodedKeyI] = (byte) (int) (keyLong << decodedKeyI * 8 >>> 56);
            }

            decryptCipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded before decryption, and the plaintext is read as
            // UTF-8.
            cache[index] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    private static void initStrings() {
        try {
            // The fixed seed is XORed with only the large mask, without the 0x6c term that a()
            // also applies.
            desKeySeed = -7740200131427478581L;
            long keyLong = desKeySeed ^ 0xb0be3066a2525205L;
            Cipher decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte) (int) (keyLong >>> 56);
            for (int _i = 1; _i < 8; _i++) {
                decodedKey[_i] = (byte) (int) (keyLong << _i * 8 >>> 56);
            }
            decryptCipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
            // Because ls is 1, only case 0 runs, which fills slot 0 of the one-slot table.
            int ls = 1;
            for (int i = 0; i < ls; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = CredentialTexts.decodeEntry("", (byte) 0, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder.decodeEntry("", (byte) 0, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStringsE.decodeEntry("", (byte) 0, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorDecoder3.decodeEntry("", (byte) 0, 70);
                        break;
                }
            }
        } catch (Throwable th) {
            // Any failure leaves the static initializer unchanged in type. The JVM wraps non-Error
            // throwables in ExceptionInInitializerError.
            throw rethrow(th);
        }
    }

    /**
     * Returns a MutableCallSite whose target is a static method found by name and descriptor,
     * adapted to the requested type with asType. On failure, the message includes the requested
     * name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ReportConstants.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderI.decodeDescriptor("", (byte) 92, 66), ReportConstants.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(EncodedStringTable11.decodeMessage("", (byte) 92, 67) + name + EncodedStringsD.decodeMessage("", (byte) 92, 70) + type.toString(), e);
        }
    }

    /**
     * Throws the argument unchecked. T is inferred as RuntimeException at the call site, so
     * checked exceptions pass without being declared. The return type only lets callers write
     * throw rethrow(th).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * A memo cell holding either a linked value or the LinkageError raised while linking it.
     */
    private static final class BootstrapLinkage {

        /**
         * Cell 0 holds the call site and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored. A thread that loses a race gets the
            // winner's cell, so every caller sees one result.
            cells.compareAndSet(index, null, new BootstrapLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on each access, so a failed link fails the same way every
            // time instead of being retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The args are lookup, name and type. args[2] is the requested MethodType, and the
                // returned site's target type must equal it.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Its result
                // is cast to the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default.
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
            // The cause is the original exception's cause when present, and the exception itself
            // otherwise.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked throw as rethrow, used by linkSite.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static String linkSite(int i, long j) {
        // The site is linked on the first call only. The site, or its LinkageError, is stored in
        // cell 0 for all later calls.
        BootstrapLinkage cell = BootstrapLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = BootstrapLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static type (int,long)String exactly, which the cast and the
            // argument types supply. site() has already checked that the target has that type.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw BootstrapLinkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle is looked up once and cached in cell 1. A reflective failure is turned into a
        // LinkageError by failure().
        BootstrapLinkage cell = BootstrapLinkage.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ReportConstants.class, "", bootstrapType());
                cell = BootstrapLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                cell = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(e));
            } catch (LinkageError e2) {
                cell = BootstrapLinkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter list that bootstrap declares.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // The requested call-site type, which matches the signature of a().
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
}
