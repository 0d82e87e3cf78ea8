/*
 * Implements the listener-registration API by refusing every call: each of the three methods
 * throws UnsupportedOperationException with a message fetched at run time from an encrypted string
 * table. A message travels from stringSiteN through a lazily linked MutableCallSite held in
 * CallSiteLinkage.cells into method a. That method decrypts a Base64 table entry with a key built
 * through DESKeySpec and memoises the plaintext in decryptedCache. The static initializer must
 * size both arrays and fill stringTable before any lookup, because a indexes both. Each linking
 * result, failure included, is stored once per cell, so later calls reuse it or rethrow it.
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

import lombok.AllArgsConstructor;

/**
 * Lombok generates a one-argument constructor that sets the final api field.
 */
@AllArgsConstructor
public class AntiBotApiImpl implements nAntiBotAPI {

    /**
     * Holds the Base64 ciphertexts; an index here matches the same index in decryptedCache.
     */
    private static String[] stringTable;
    /**
     * Plaintext per table index; null means that entry has not been decrypted yet.
     */
    private static String[] decryptedCache;
    /**
     * These statics are only used as the index and key arguments handed to the string sites; some
     * keys are combined by XOR at the call before a applies its own mask.
     */
    private static int errorCodeA =(0 >>> 138 | 0 << ~138 + 1) & ~0;
    private static long encryptedKeyA = Long.reverse(-542893229001905206L);
    private static int encryptedIdSeed = Integer.reverse(Integer.MIN_VALUE);
    private static int errorCodeB = (33554432 >>> 152 | 33554432 << ~152 + 1) & ~0;
    private static int stringTableSize = Integer.reverse(-1073741824);
    private static long encryptedKeyB = Long.reverse(-542893229001905206L);
    private static int stringTableLength = (1536 >>> 73 | 1536 << ~73 + 1) & ~0;
    private static long encryptedKeyC = Long.reverse(6374635798639176650L);
    private static long encryptedKeyE = Long.reverse(-6917529027641081856L);
    private static long encryptedKeyD = Long.reverse(-6917529027641081856L);
    /**
     * Assigned inside initStringTable, which derives a key from it.
     */
    private static long desKeySeed;
    static {
        // Both arrays must exist before initStringTable runs, since it writes into stringTable and
        // a later reads from both.
        decryptedCache = new String[stringTableSize];
        stringTable = new String[stringTableLength];
        initStringTable();
    }

    private final ProxyConfig api;

    @Override
    public <T extends Event> void registerListener(EventHandler<T> listener) {
        // The key passed is the XOR of two fields, so the value reaching a differs from either
        // field on its own.
        throw new UnsupportedOperationException(stringSite0(errorCodeB, encryptedKeyA ^ encryptedKeyE));
    }

    @Override
    public <T extends Event> void registerListenerFor(Class<T> event, EventHandler<T> listener) {
        throw new UnsupportedOperationException(stringSite1(errorCodeA, encryptedKeyC));
    }

    @Override
    public <T extends Event> void unregisterListener(Class<T> from, EventHandler<T> listener) {
        throw new UnsupportedOperationException(stringSite2(encryptedIdSeed, encryptedKeyB ^ encryptedKeyD));
    }

    // Bootstrap for the string call sites: binds them to the static method "a" of this class.
    private static Object caller(MethodHandles.Lookup lookup, String string, MethodType type) {
        try {
            // asType adapts the found handle to the type the call site asked for, so a signature
            // mismatch surfaces here and lands in the catch below.
            return new MutableCallSite(lookup.findStatic(AntiBotApiImpl.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DigestStringHelper.decodeDescriptor("", (byte) 25, 70), AntiBotApiImpl.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // Any lookup or adaptation failure is wrapped with the requested name and type
            // appended to the message.
            throw new RuntimeException(DescriptorDecoder.decodeMessage("", (byte) 25, 66) + string + StringDecoder16.decodeMessage("", (byte) 25, 67) + type.toString(), e);
        }
    }

    /**
     * Runs once from the static initializer and fills stringTable with the ciphertexts that a
     * later decrypts.
     */
    private static void initStringTable() {
        try {
            desKeySeed = 6041023029318970911L;
            long decryptionKey = desKeySeed ^ 0x63b6b886eee09aa8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian: byte i is bits 63-8i down to 56-8i, so a key of
            // 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            keyBytes[0] = (byte) (int) (decryptionKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (decryptionKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        // Step 0 fills slots 0 to 2, each from its own decoder.
                        stringTable[0] = CipherStringHelper.decodeEntry("", (byte) 2, 69);
                        stringTable[1] = ExceptionMessageDecoder1.decodeEntry("", (byte) 2, 65);
                        stringTable[2] = StringDecoder22.decodeEntry("", (byte) 2, 66);
                        break;
                    case 1:
                        stringTable[0] = DescriptorDecoder.decodeFirstEntry("", (byte) 2, 68);
                        stringTable[1] = DescriptorDecoder.decodeSecondEntry("", (byte) 2, 69);
                        stringTable[2] = StringDecoder1.decodeEntry("", (byte) 2, 67);
                        break;
                    case 2:
                        stringTable[0] = ArrayStringHelper.decodeEntry("", (byte) 2, 66);
                        break;
                    case 4:
                        stringTable[0] = StringDecoder11.decodeEntry("", (byte) 2, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions from cipher setup leave the initializer undeclared; the JVM
            // then reports non-Error throwables as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches one table entry.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Unmasks the caller's key with a fixed constant, the same one initStringTable XORs into
        // its own key.
        key ^= 5L ^ 0x63b6b886eee09aa8L;
        // Decryption happens only on the first request for an index; every later call returns the
        // cached string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DigestStringHelper.decodeMessage("", (byte) 124, 69));
            }
            // Same big-endian byte split as in initStringTable.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it and reads the result as UTF-8; an index beyond
            // either array throws ArrayIndexOutOfBoundsException.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(stringTable[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so any throwable passes through unchecked; the RuntimeException
        // return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this site's linked CallSite, or the LinkageError from linking it, which get()
     * rethrows on every later call.
     */
    private static String stringSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int,long)String, which link has already
            // checked against stringSiteType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw without wrapping it.
            throw CallSiteLinkage.passThrough(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle, or its lookup error, shared by all three string sites.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotApiImpl.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown like any other linkage failure.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Describes the bootstrap signature (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every string site must expose: (int, long) returning String.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as stringSite0, using cell 2.
     */
    private static String stringSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.passThrough(thrown);
        }
    }

    /**
     * Same lazy linking as stringSite0, using cell 3.
     */
    private static String stringSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.passThrough(thrown);
        }
    }

    /**
     * Write-once holder for a linking result or error; cells 0, 2 and 3 hold the string sites and
     * cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so threads that race here all read
            // back the first stored result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments are (lookup, name, type); the bootstrap's result must be a CallSite whose
         * target type equals that requested type.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Uses the cause directly when it is already a LinkageError; otherwise
         * NoSuchMethodException maps to NoSuchMethodError, and an unmatched type stays
         * IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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
                // The new error's cause is the original cause when there is one, otherwise the
                // reflective exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
