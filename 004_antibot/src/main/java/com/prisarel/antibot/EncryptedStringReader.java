/*
 * Reads a one-byte flag from a Netty buffer and skips the bytes around it, and its toString builds
 * text from strings that are decrypted on demand. Those strings are reached through call sites
 * linked once and kept in CallSiteCache slots; each site targets the static method a. a decrypts
 * one Base64 entry of encodedTable with a key derived from a long seed and caches the result by
 * index. The static initializer must run first: it sets the counts and seeds, allocates both
 * string arrays and fills encodedTable.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

public class EncryptedStringReader implements PacketDecoder2 {

    // Looked up by its name "a" from bootstrapMethod; the name must stay.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two constants before use, so callers must pass the seed that
        // matches how the table entry was encrypted.
        long keySeed = seed ^ 31L ^ 0xa96254f4d2474d70L;
        // Each index is decrypted at most once per stored result; later calls return the cached
        // string without touching the cipher.
        if (EncryptedStringReader.cachedConfigSource[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Any lookup failure becomes an unchecked RuntimeException, so callers never see a
                // checked provider exception from this step.
                throw new RuntimeException(ErrorMessageDecoder.decode("", (byte)2, 67));
            }
            // The eight key bytes are the seed's bytes from most to least significant, e.g.
            // keySeed 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            byte[] key = new byte[8];
            key[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(keySeed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key is built from DESKeySpec, which uses the
            // first eight bytes of the array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded first, then decrypted, and the plaintext bytes are
            // read as UTF-8.
            EncryptedStringReader.cachedConfigSource[index] = new String(cipher.doFinal(Base64.getDecoder().decode(EncryptedStringReader.encodedTable[index])), StandardCharsets.UTF_8);
        }
        return EncryptedStringReader.cachedConfigSource[index];
    }

    public byte getFlag() {
        return packedInt31;
    }

    @Override
    public void read(ByteBuf byteBuf, LoadMode availableDecoders) {
        // Wire order matters: the flag byte comes first, followed by two fixed-length blocks that
        // are skipped unread.
        packedInt31 = byteBuf.readByte();
        byteBuf.skipBytes(EncryptedStringReader.packedIntA);
        byteBuf.skipBytes(EncryptedStringReader.packedIntB);
        // The trailing VarInt is present only when the mode accepts ENCRYPTED_STRINGS; it is
        // consumed to advance the reader and its value is discarded.
        if (availableDecoders.accepts(LoadMode.ENCRYPTED_STRINGS)) {
            VarIntWriter.readVarInt(byteBuf);
        }
    }

    @Override
    public String toString() {
        // firstSiteIndex is 0 and packedLong73 is Integer.reverse(MIN_VALUE), which is 1, so the
        // two halves come from table slots 0 and 1; both seeds are the XOR of the same pair of
        // reversed constants.
        String s = linkedStringA(firstSiteIndex, packedInt36 ^ packedInt35);
        String string = linkedStringB(packedLong73, secondSiteKeyPart ^ packedLong43);
        return s + getFlag() + string;
    }

    static {
        // The pattern x >>> n | x << -n rotates x right by n modulo 32, and & ~0 leaves the result
        // unchanged.
        EncryptedStringReader.packedIntA = (1073741824 >>> 27 | 1073741824 << -27) & ~0;
        EncryptedStringReader.packedIntB = (33554432 >>> 57 | 33554432 << ~57 + 1) & ~0;
        EncryptedStringReader.firstSiteIndex = (0 >>> 89 | 0 << -89) & ~0;
        EncryptedStringReader.packedInt36 = Long.reverse(-9046385896520273452L);
        EncryptedStringReader.packedInt35 = Long.reverse(-576460752303423488L);
        EncryptedStringReader.packedLong73 = Integer.reverse(Integer.MIN_VALUE);
        EncryptedStringReader.secondSiteKeyPart = Long.reverse(-9046385896520273452L);
        EncryptedStringReader.packedLong43 = Long.reverse(-576460752303423488L);
        // Integer.reverse moves bit 30 to bit 1, giving 2, so both arrays hold exactly the two
        // slots that initEncodedTable and toString use.
        EncryptedStringReader.cacheSize = Integer.reverse(1073741824);
        EncryptedStringReader.packedInt25 = Integer.reverse(1073741824);
        packedLong49 = (byte)(98304 >>> 143 | 98304 << -143);
        EncryptedStringReader.packedLong97 = (2048 >>> 169 | 2048 << -169) & ~0;
        // The arrays must exist before initEncodedTable runs, because it writes into encodedTable
        // directly.
        cachedConfigSource = new String[EncryptedStringReader.cacheSize];
        encodedTable = new String[EncryptedStringReader.packedInt25];
        initEncodedTable();
        // Assigned only after the table is filled, so a failure in initEncodedTable leaves this
        // class unusable rather than partly set up.
        packedLong64 = (byte)EncryptedStringReader.packedLong97;
    }

    private static void initEncodedTable() {
        try {
            decryptSeed = 3138009618154991169L;
            long keySeed = decryptSeed ^ 0xa96254f4d2474d70L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(keySeed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With count at 1, only the index 0 case executes, filling slots 0 and 1.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedTable[0] = ByteStringReader.decode("", (byte)29, 65);
                        encodedTable[1] = BootstrapTextsF.decode("", (byte)29, 70);
                        break;
                    case 1:
                        encodedTable[0] = EncodedStrings06.decode("", (byte)29, 70);
                        encodedTable[1] = BootstrapTextsF.decodeAlternate("", (byte)29, 66);
                        break;
                    case 2:
                        encodedTable[0] = StringDecoderC.decode("", (byte)29, 68);
                        break;
                    case 4:
                        encodedTable[0] = ArrayDecoder.decode("", (byte)29, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow passes the original throwable through unchanged, checked or not, without
            // wrapping it.
            throw rethrow(throwable);
        }
    }

    private static Object bootstrapMethod(MethodHandles.Lookup lookup, String s, MethodType methodType) {
        try {
            // The target named "a" is looked up with a descriptor read from ErrorTextsA, then
            // adapted by asType to the type the caller asked for.
            return new MutableCallSite(lookup.findStatic(EncryptedStringReader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorTextsA.decode("", (byte)39, 65), EncryptedStringReader.class.getClassLoader())).asType(methodType));
        }
        catch (Exception ex) {
            // The failure message carries the requested name and method type so a linking error
            // can be traced to its call site.
            throw new RuntimeException(BootstrapTextsC.decode("", (byte)39, 65) + s + ErrorMessageDecoder.decodeDetail("", (byte)39, 68) + methodType.toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The unchecked cast lets a checked exception escape without a throws clause; the declared
        // return type only lets callers write throw rethrow(...).
        throw (T)throwable;
    }

    private static int packedIntA;

    private static int packedIntB;

    private byte packedInt31;

    private static int firstSiteIndex;

    private static int packedLong73;

    private static long packedInt36;

    private static long packedInt35;

    private static long secondSiteKeyPart;

    private static long packedLong43;

    private static int cacheSize;

    private static int packedInt25;

    private static long decryptSeed;

    public static final byte packedLong49;

    private static int packedLong97;

    private static String[] cachedConfigSource;

    private static String[] encodedTable;

    public static final byte packedLong64;

    private static String linkedStringA(int n, long l) {
        // Slot 0 belongs to this method; the site is built once and reused by every later call.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                ), null);
            } catch (java.lang.LinkageError error) {
                // A linking error is stored too, so every later call rethrows the same error
                // instead of retrying.
                cache = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long)String, which
            // CallSiteCache.site has already checked against stringCallType.
            return (String) ((CallSite)cache.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                // Slot 1 holds the bootstrap handle shared by both linkedString methods.
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EncryptedStringReader.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown like other link errors.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            } catch (java.lang.LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)cache.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, params);
    }

    private static java.lang.invoke.MethodType stringCallType() {
        Class<?>[] params = new Class<?>[] {int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, params);
    }

    private static String linkedStringB(int n, long l) {
        // Slot 2 is this method's own site, kept apart from slot 0 so each call point links
        // separately.
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                ), null);
            } catch (java.lang.LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite)cache.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static final class CallSiteCache {
        /**
         * Three slots: 0 for linkedStringA's site, 1 for the bootstrap handle and 2 for
         * linkedStringB's site.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        /**
         * Exactly one of value and error is meant to be set, depending on whether linking
         * succeeded.
         */
        final Object value;
        final java.lang.LinkageError error;

        CallSiteCache(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, java.lang.LinkageError error) {
            // compareAndSet keeps only the first entry stored; a racing thread gets the winner
            // back, so all callers share one result.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A stored link error is thrown again on every access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle factory, Object... args) {
            try {
                // args are the lookup, name and type; args[2] is the expected method type checked
                // below.
                Object callSite = factory.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return callSite;
            } catch (java.lang.Error error) {
                // Errors pass through as they are, while every other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle factory, Object... args) {
            try {
                // The factory must take a Lookup first and at least two parameters; otherwise
                // linking fails at once.
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                MethodHandle constant = java.lang.invoke.MethodHandles.identity((Class<?>)args[2]);
                // identity of args[2] casts the factory's result to the requested class, failing
                // if it does not match.
                return constant.invoke(factory.invokeWithArguments(args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError already sitting in the cause is returned as is.
            if (reflectiveOperationException.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)reflectiveOperationException.getCause();
            }

            java.lang.LinkageError linkageError = new java.lang.IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof java.lang.IllegalAccessException) {
                linkageError = new java.lang.IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof java.lang.NoSuchMethodException) {
                linkageError = new java.lang.NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof java.lang.NoSuchFieldException) {
                linkageError = new java.lang.NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original cause when one exists, otherwise the reflective exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same unchecked throw as rethrow, used to pass invocation failures out without
            // wrapping.
            throw (T)throwable;
        }
    }
}
