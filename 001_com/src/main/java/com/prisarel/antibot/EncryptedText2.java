/*
 * Holds a plain text and, in toString, wraps it between two strings decrypted with DES from a
 * two-slot table of Base64 entries filled when the class loads. Each decrypted string is cached by
 * slot, so decryption runs once per slot. The decryption method is not called directly: two call
 * sites are linked lazily through a bootstrap method handle, and the results or linkage errors are
 * stored in a shared atomic array so each is resolved only once. getText returns the text without
 * the surrounding strings.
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

public class EncryptedText2
implements TextSource {
    /**
     * Integer.reverse(0) is 0, so the opening string in toString comes from slot 0.
     */
    private static int siteKeyInt = Integer.reverse(0);
    private static long tailKeyLong;
    private static long desKeySeed;
    private static int encryptedTableSize;
    private static int decryptedCacheSize;
    private static String[] decryptedCache;
    private static long siteKeyLong = Long.reverse(8083168749154801771L);
    /**
     * Java masks int shift distances to five bits, so 85 acts as 21 and -85 as 11: 2097152 (2^21)
     * >>> 21 is 1 and 2^21 << 11 overflows to 0, so tailKeyInt is 1 and the closing string comes
     * from slot 1.
     */
    private static int tailKeyInt = (2097152 >>> 85 | 2097152 << -85) & ~0;
    private final String text;
    private static String[] encryptedTable;

    static {
        tailKeyLong = Long.reverse(8083168749154801771L);
        // Integer.reverse moves bit 30 to bit 1, so both arrays get length 2, matching the indexes
        // 0 and 1 that toString uses.
        decryptedCacheSize = Integer.reverse(1073741824);
        encryptedTableSize = Integer.reverse(1073741824);
        decryptedCache = new String[decryptedCacheSize];
        encryptedTable = new String[encryptedTableSize];
        // Must run after the arrays are allocated, because initTables writes into encryptedTable.
        EncryptedText2.initTables();
    }

    // Bootstrap for the dynamic call sites; binds them to the static method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a static method of this class by a name built from bytes and a type parsed
            // from a descriptor with this class's loader; asType adapts it to the type the call
            // site asks for.
            return new MutableCallSite(lookup.findStatic(EncryptedText2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.descriptor("", (byte) 120, 69),
                            EncryptedText2.class.getClassLoader())).asType(type));
        }
        catch (Exception ex) {
            // Any lookup or descriptor failure becomes an unchecked exception whose message
            // carries the requested name and type.
            throw new RuntimeException(EncodedTextN.bootstrapErrorPrefix("", (byte) 120, 70) + name
                    + ErrorStrings.bootstrapErrorSeparator("", (byte) 120, 67) + type.toString(), ex);
        }
    }

    @Override
    public String toString() {
        // With siteKeyInt 0 and tailKeyInt 1 the result is the slot 0 string, then this.text, then
        // the slot 1 string.
        return EncryptedText2.invokeDecryptA(siteKeyInt, siteKeyLong) + this.text + EncryptedText2.invokeDecryptB(tailKeyInt, tailKeyLong);
    }

    EncryptedText2(String text) {
        this.text = text;
    }

    // Looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The supplied long is XORed with 85 and a fixed constant before it becomes key material;
        // callers pass siteKeyLong or tailKeyLong.
        long realKey = key ^ 85 ^ 0x401ED20FC8EAD89L;
        // Decrypts only on the first request for an index; later calls return the cached string.
        // An index outside 0 and 1 throws ArrayIndexOutOfBoundsException.
        if (decryptedCache[index] == null) {
            SecretKeyFactory keyFactory;
            Cipher desCipher;
            try {
                desCipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(ProtocolStrings.cipherErrorMessage("", (byte) 103, 69));
            }
            // Splits the 64-bit key big-endian: byte 0 is the top eight bits, and for byte i a
            // left shift by 8*i followed by an unsigned right shift by 56 isolates the i-th byte
            // from the top.
            byte[] bKey = new byte[8];
            bKey[0] = (byte) (realKey >>> 56);
            int i = 1;
            while (i < 8) {
                bKey[i] = (byte) (realKey << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(bKey)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, read as UTF-8 and stored in the
            // matching cache slot.
            EncryptedText2.decryptedCache[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return EncryptedText2.decryptedCache[index];
    }

    private static void initTables() {
        try {
            EncryptedText2.desKeySeed = -3019497500727528357L;
            long key = desKeySeed ^ 0x401ED20FC8EAD89L;
            Cipher desCipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] bKey = new byte[8];
            bKey[0] = (byte) (key >>> 56);
            int i = 1;
            while (i < 8) {
                bKey[i] = (byte) (key << i * 8 >>> 56);
                ++i;
            }
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(bKey)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs once, with entry 0, so case 0 is the one that fills both
            // slots.
            int count = 1;
            int entry = 0;
            while (entry < count) {
                switch (entry) {
                    case 0: {
                        // Entries come from helper classes called with fixed arguments.
                        EncryptedText2.encryptedTable[0] = EncodedTextJ.tableEntry("", (byte) 48, 66);
                        EncryptedText2.encryptedTable[1] = StringDecrypterC.tableEntry("", (byte) 48, 66);
                        break;
                    }
                    case 1: {
                        EncryptedText2.encryptedTable[0] = EncodedTextN.tableEntry("", (byte) 48, 65);
                        EncryptedText2.encryptedTable[1] = MessageBundleSeven.tableEntry("", (byte) 48, 68);
                        break;
                    }
                    case 2: {
                        EncryptedText2.encryptedTable[0] = EncodedTextA.tableEntry("", (byte) 48, 68);
                        break;
                    }
                    case 4: {
                        EncryptedText2.encryptedTable[0] = StringDecoderAlpha.tableEntry("", (byte) 48, 68);
                    }
                }
                ++entry;
            }
        }
        catch (Throwable throwable) {
            // Lets any Throwable, including checked cipher exceptions, leave the static
            // initializer as is; the JVM then reports it as ExceptionInInitializerError unless it
            // is already an Error.
            throw EncryptedText2.rethrow(throwable);
        }
    }

    @Override
    public String getText() {
        // Returns the bare text, without the decrypted prefix and suffix that toString adds.
        return this.text;
    }

    /**
     * The cast to T is erased, so the original throwable is thrown unchanged while the compiler
     * treats it as unchecked; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String invokeDecryptA(int decryptKey, long methodKey) {
        // Cell 0 holds the first call site. The first use bootstraps it, and a LinkageError is
        // cached instead so that later calls rethrow the same error through get.
        CallSiteLinkage call = CallSiteLinkage.cells.get(0);
        if (call == null) {
            try {
                call = CallSiteLinkage.keep(0, CallSiteLinkage.site(EncryptedText2.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedText2.decryptType()), null);
            }
            catch (LinkageError ex) {
                call = CallSiteLinkage.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which site checks
            // against decryptType when linking.
            return (String) ((CallSite) call.get()).getTarget().invokeExact(decryptKey, methodKey);
        }
        catch (Throwable throwable) {
            // Exceptions from the target, checked ones included, are rethrown unchanged.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that both call sites share; reflective failures are
        // turned into a LinkageError by failure before they are cached.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedText2.class, "", EncryptedText2.bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters of bootstrap (Lookup, String, MethodType), returning Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptType() {
        // (int, long) returning String, the signature of a.
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String invokeDecryptB(int decryptKey, long methodKey) {
        // Same steps as invokeDecryptA but in its own cell, so each call site links once on its
        // own.
        CallSiteLinkage call = CallSiteLinkage.cells.get(2);
        if (call == null) {
            try {
                call = CallSiteLinkage.keep(2, CallSiteLinkage.site(EncryptedText2.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedText2.decryptType()), null);
            }
            catch (LinkageError ex) {
                call = CallSiteLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) call.get()).getTarget().invokeExact(decryptKey, methodKey);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Three cells: 0 and 2 hold call sites, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first stored result wins if threads race, and the
            // following get returns that winner, so every caller sees the same outcome.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on each call instead of retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                // Callers pass lookup, name and type in that order, so args[2] is the requested
                // MethodType.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Requires at least two parameters with a Lookup first; the bootstrap result then
                // goes through an identity handle for the class in args[2], which casts it to that
                // type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the exception's own cause if there is one, else the exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same erased cast as rethrow, used to pass call-site exceptions through unchanged.
            throw (T) throwable;
        }
    }
}
