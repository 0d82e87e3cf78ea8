/*
 * Loads one line from a resource as a Mode2 setting, where the resource name is a string decrypted
 * on demand with DES. The static initializer sizes the two one-slot tables and fills the encrypted
 * table through initStrings. loadConfig asks resolveStringSite for the name. resolveStringSite
 * links a MutableCallSite once through resolveBootstrapHandle and bootstrap, and the call site's
 * target is the method a, which decrypts and caches the string at an index. Linked objects, or the
 * errors met while linking, are kept in two shared AtomicReferenceArray cells, so linking is
 * attempted at most once per cell.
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor3 {
    private static long desKey;
    private static int zeroIndexA;
    private static int zeroIndexB;
    private static int zeroIndexC;
    private static int zeroIndexD;
    private static String[] encryptedStrings;
    private static int enabledFlag;
    private static int cacheSize;
    private static long keyMask;
    private static String[] decryptedCache;
    private static int tableSize;
    /**
     * Every term shifts or masks a zero, so this evaluates to 0: (0>>>39)<<0 is 0, 0 + ~0 is -1,
     * and 0 & -1 is 0. The result is the only valid index into the one-slot tables.
     */
    private static int slotIndex = 0 >>> 39 << 0 | 0 << 39 & 0 + ~(0 >>> 39 | 0 << 39);
    /**
     * Long.reverse mirrors the bit order. The result is only ever used XORed with keyMask to form
     * the key argument passed to a.
     */
    private static long keyBase = Long.reverse(5554762144136578180L);
    private static int zeroIndexE;

    static {
        // This is paired with keyBase, and the XOR of the two is the key handed to
        // resolveStringSite.
        keyMask = Long.reverse(-4467570830351532032L);
        enabledFlag = 1;
        zeroIndexA = 0;
        zeroIndexC = Integer.reverse(0);
        // The left operand of the outer & is 0 >>> n, which is 0, so the whole expression is 0
        // whatever the right side gives.
        zeroIndexE = (0 >>> 97 - (0 >>> 103 << 6 | 0 << 103 & 64 + ~(0 >>> 103 | 0 << 103)) & (0 >>> 110 - (0 >>> 120 << 6 | 0 << 120 & 64 + ~(0 >>> 120 | 0 << 120))) + ~(0 >>> 97 - (0 >>> 103 << 6 | 0 << 103 & 64 + ~(0 >>> 103 | 0 << 103)) | 0 << 110 - (0 >>> 120 << 6 | 0 << 120 & 64 + ~(0 >>> 120 | 0 << 120))));
        zeroIndexB = Integer.reverse(0);
        zeroIndexD = 0;
        cacheSize = 1;
        // Integer.MIN_VALUE has only its top bit set, so reversing it gives 1 and the encrypted
        // table has one slot.
        tableSize = Integer.reverse(Integer.MIN_VALUE);
        decryptedCache = new String[cacheSize];
        // Both arrays must exist before initStrings, because it writes slot 0 of encryptedStrings.
        encryptedStrings = new String[tableSize];
        StringDecryptor3.initStrings();
    }

    @Nullable
    public static Mode2 loadConfig() {
        try {
            // enabledFlag is 1, so true is passed. Any exception from resolving the name
            // propagates unwrapped, because it is not an IOException.
            InputStream stream = EncryptedResources.getResourceStreamWithParent(StringDecryptor3.resolveStringSite(slotIndex, keyBase ^ keyMask), enabledFlag != 0);
            if (stream == null) {
                // Every zeroIndex field is 0, so each singletonList(x).get(...) test is just x !=
                // null. Here x is null, so close is skipped.
                if (Collections.singletonList(stream).get(zeroIndexB) != null) {
                    stream.close();
                }
                return null;
            }
            Mode2 mode2;
            // Streams are closed by hand; a failing close replaces the original exception
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                try {
                    // Only the first line of the resource is read. Anything after it is ignored.
                    mode2 = Mode2.parse(bufferedReader.readLine());
                } catch (Throwable e) {
                    if (Collections.singletonList(bufferedReader).get(zeroIndexE) != null) {
                        bufferedReader.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(bufferedReader).get(zeroIndexA) != null) {
                    bufferedReader.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(stream).get(zeroIndexD) != null) {
                    stream.close();
                }
                throw e;
            }
            // The stream is closed after the reader on the success path as well, so both get close
            // calls.
            if (Collections.singletonList(stream).get(zeroIndexC) != null) {
                stream.close();
            }
            return mode2;
        }
        catch (IOException e) {
            // I/O failures while opening, reading or closing reach callers unchecked.
            throw new RuntimeException(e);
        }
    }

    private static void initStrings() {
        try {
            // The XOR below recovers the 64-bit value that becomes the 8 DES key bytes.
            desKey = 2387524331058915506L;
            long decKey = desKey ^ 0x78ea692ffdb4b638L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Bytes are taken most significant first: shifting left by 8*i and then right by 56
            // isolates byte i. For example, 0x0102030405060708 gives 01, 02, ..., 08.
            keyBytes[0] = (byte)(decKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(decKey << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            int i = 1;
            // With the bound fixed at 1, only n == 0 runs, so only the case 0 branch fills slot 0.
            for (int n = 0; n < i; ++n) {
                switch (n) {
                    case 0: {
                        encryptedStrings[0] = DecoderSeven.decode(new String(new byte[0], StandardCharsets.UTF_8), (byte)44, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderTwo.decodeFirst(new String(new byte[0], StandardCharsets.UTF_8), (byte)44, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderTwo.decodeSecond(new String(new byte[0], StandardCharsets.UTF_8), (byte)44, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = DecoderSix.decode(new String(new byte[0], StandardCharsets.UTF_8), (byte)44, 70);
                    }
                }
            }
        }
        catch (Throwable thrown) {
            // rethrow lets checked exceptions leave the static initializer without being declared
            // or wrapped.
            throw StringDecryptor3.rethrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested call-site type.
            // CallSiteLinkageBravo.bootstrap then checks that the target type equals that type.
            return new MutableCallSite(lookup.findStatic(StringDecryptor3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherGamma.decode(new String(new byte[0], StandardCharsets.UTF_8), (byte)84, 70), StringDecryptor3.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // The message includes the requested name and type to identify which link failed.
            throw new RuntimeException(StringDecoderC4.decodeFirst(new String(new byte[0], StandardCharsets.UTF_8), (byte)84, 65) + name + StringDecoderC4.decodeSecond(new String(new byte[0], StandardCharsets.UTF_8), (byte)84, 68) + type.toString(), e);
        }
    }

    // Looked up by its name "a" in bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with 0x43 and the same constant used in initStrings before its
        // bytes are taken.
        key = key ^ 0x43L ^ 0x78ea692ffdb4b638L;
        // Decryption happens only on the first request for an index. index must be below cacheSize
        // (1), or the array access throws.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(MessageDecoder6.decode(new String(new byte[0], StandardCharsets.UTF_8), (byte)122, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            cipher.init(2, factory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, and read as UTF-8. A wrong key typically
            // surfaces as BadPaddingException.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Type erasure makes the cast unchecked, so any Throwable is thrown as is. The
     * RuntimeException return type lets callers write "throw rethrow(x)" so the compiler sees the
     * path end, but the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the call site once, caches it in cell 0 and invokes it
    private static String resolveStringSite(int index, long key) {
        CallSiteLinkageBravo linked = CallSiteLinkageBravo.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkageBravo.keep(0, CallSiteLinkageBravo.bootstrap(StringDecryptor3.resolveBootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), StringDecryptor3.decryptType()), null);
            }
            catch (LinkageError e) {
                // The LinkageError is stored so every later call rethrows it from get() instead of
                // retrying.
                linked = CallSiteLinkageBravo.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type. This holds because the call site
            // was created with decryptType and its target type was checked to match.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            // Exceptions from a, including checked crypto ones, are passed through unchanged.
            throw CallSiteLinkageBravo.pass(thrown);
        }
    }

    // Resolves the bootstrap method handle once and caches it in cell 1
    private static MethodHandle resolveBootstrapHandle() {
        CallSiteLinkageBravo linked = CallSiteLinkageBravo.cells.get(1);
        if (linked == null) {
            try {
                // The handle must match bootstrapType, which is (Lookup, String,
                // MethodType)Object, as the bootstrap method above is declared.
                linked = CallSiteLinkageBravo.keep(1, MethodHandles.lookup().findStatic(StringDecryptor3.class, new String(new byte[0], StandardCharsets.UTF_8), StringDecryptor3.bootstrapType()), null);
            }
            catch (ReflectiveOperationException cause) {
                // Reflective failures are turned into a LinkageError so they fit the same
                // stored-error slot.
                linked = CallSiteLinkageBravo.keep(1, null, CallSiteLinkageBravo.failure(cause));
            }
            catch (LinkageError e) {
                linked = CallSiteLinkageBravo.keep(1, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // This is the (int,long)String shape of the method a.
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    // Holds a linked value, or the linkage error to rethrow on every access
    private static final class CallSiteLinkageBravo {
        /**
         * Cell 0 holds the linked call site and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkageBravo> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkageBravo(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkageBravo keep(int index, Object value, LinkageError error) {
            // compareAndSet installs an entry only when the cell is empty. Reading the cell back
            // means racing threads all get the first stored entry, even if their own attempt
            // differed.
            cells.compareAndSet(index, null, new CallSiteLinkageBravo(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object bootstrap(MethodHandle bootstrap, MethodHandles.Lookup lookup, String name, MethodType type) {
            try {
                // A ClassCastException or WrongMethodTypeException thrown below is caught by the
                // Throwable branch and wrapped as BootstrapMethodError.
                Object site = bootstrap.invokeWithArguments(lookup, name, type);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, MethodHandles.Lookup lookup, String name, Class<?> type) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first, like a
                // condy bootstrap.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity(type).invoke converts the bootstrap result to the requested type, for
                // example unboxing an Integer when type is int.class.
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(lookup, name, type));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is, without wrapping.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            // Later checks override this default. For example, a NoSuchMethodException from
            // findStatic becomes a NoSuchMethodError, and an unmatched kind stays
            // IncompatibleClassChangeError.
            LinkageError linkError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkError = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            linkError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
