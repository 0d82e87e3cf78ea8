/*
 * Holds a host name that is read from and written to a Netty ByteBuf, and resolves it to an
 * InetAddress with InetAddress.getByName on every getAddress call. The static initializer fills
 * seed and mask fields, sizes two four-slot string tables and calls initTables, which fills
 * encryptedStrings. The message text for toString and for the readFrom errors comes from
 * stringSite0 to stringSite3. Each of these links a call site on first use, keeps it in a shared
 * CallSiteLinkage slot and invokes its target with an int and a long. Method a decrypts a Base64
 * table entry with DES, using a key built from its long argument, and caches the plain text by
 * index.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

/**
 * An address given by a host name that is resolved when requested.
 */
public class UnspecifiedAddress implements AddressSource {

    /**
     * Integer.reverse(0) is 0, so the null-host message uses seed 0.
     */
    private static int nullMessageSeed = Integer.reverse(0);
    private static int toStringSeedA;
    private static int toStringSeedB;
    private static long toStringKey;
    private static String[] decryptedCache;
    private static long toStringMaskA;
    private static long toStringMaskB;
    private static long keyBits;
    private static long emptyMessageMaskB;
    private static String[] encryptedStrings;
    private static int emptyMessageSeed;
    private static int encryptedSize;
    /**
     * Stays null until readFrom succeeds, and is the only per-instance state.
     */
    private String host;
    private static long nullMessageKey = Long.reverse(2433200642146428847L);
    private static int cacheSize;
    private static long emptyMessageMaskA;

    static {
        // Java masks int shift counts to 0–31, so 110 becomes 14 and -110 becomes 18. 16384 >>> 14
        // is 1, while 16384 << 18 overflows to 0, so the seed is 1; the & ~0 leaves it unchanged.
        emptyMessageSeed = (16384 >>> 110 | 16384 << -110) & ~0;
        emptyMessageMaskA = Long.reverse(-7943092899315193937L);
        emptyMessageMaskB = Long.reverse(-5764607523034234880L);
        // With masked shifts of 29 and 3, 2^30 >>> 29 gives 2 and 2^30 << 3 overflows to 0, so
        // this seed is 2.
        toStringSeedA = 1073741824 >>> 253 | 1073741824 << ~253 + 1;
        toStringMaskA = Long.reverse(-7943092899315193937L);
        toStringMaskB = Long.reverse(-5764607523034234880L);
        // Reversing the bits of 0xC0000000 gives 3.
        toStringSeedB = Integer.reverse(-1073741824);
        toStringKey = Long.reverse(2433200642146428847L);
        // 2^18 >>> 16 is 4 and 2^18 << 16 overflows to 0, so cacheSize is 4. Seeds 0 to 3 fit this
        // range, which a needs because it indexes decryptedCache directly.
        cacheSize = 262144 >>> 208 | 262144 << ~208 + 1;
        // Reversing 2^29 gives 2^2, so encryptedStrings also has 4 slots, one for each cache slot.
        encryptedSize = Integer.reverse(536870912);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        // Must run after both arrays are allocated, because initTables writes into
        // encryptedStrings.
        initTables();
    }

    // Bootstrap that links a call site to the static string method looked up by name
    private static Object createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType dynamicType) {
        try {
            // asType adapts the found static method to the type the caller asked for. A lookup or
            // adaptation failure is wrapped together with the requested name and type.
            return new MutableCallSite((lookup.findStatic(
                    UnspecifiedAddress.class,
                    new String(new byte[]{ 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapTextsH.unmask("", (byte) 90, 67), UnspecifiedAddress.class.getClassLoader()))
                    .asType(dynamicType)
            ));
        } catch (Exception exception) {
            throw new RuntimeException(EncodedStrings03.reveal("", (byte) 90, 69) + methodName + ChecksumDecoder.reveal("", (byte) 90, 69) + dynamicType.toString(), exception);
        }
    }

    /**
     * Package-private, and host is left null, so the instance is meant to be filled by readFrom.
     */
    UnspecifiedAddress() {
    }

    @Override
    public InetAddress getAddress() throws UnknownHostException {
        // Resolves again on every call rather than caching, so a changed DNS record is picked up
        // and each call may block on a lookup.
        return InetAddress.getByName(host);
    }

    /**
     * Retrieves the host stored in this address object.
     *
     * @return the host, or null if none has been read yet
     */
    public String getHost() {
        return host;
    }

    @Override
    public void writeTo(ByteBuf buffer, int fileVersion) {
        // fileVersion is ignored. A null host is written as is, but readFrom rejects null on the
        // way back, so only instances that already hold a host round-trip.
        ByteBufReader.writeNullableString(buffer, host);
    }

    @Override
    public byte[] toBytes() {
        // This source has no fixed byte form, so callers must not rely on toBytes.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // Puts the host between two texts built with seeds 2 and 3, and calls getHost rather than
        // reading the field.
        return stringSite0(toStringSeedA, toStringMaskA ^ toStringMaskB) + getHost() + stringSite1(toStringSeedB, toStringKey);
    }

    @Override
    public void readFrom(ByteBuf buffer, int fileVersion) {
        // Both checks run before the assignment, so a rejected value throws and leaves any
        // previous host in place.
        String value = ByteBufReader.readNullableString(buffer);
        if (value == null) {
            throw new IllegalArgumentException(stringSite2(nullMessageSeed, nullMessageKey));
        }
        if (value.isEmpty()) {
            throw new IllegalArgumentException(stringSite3(emptyMessageSeed, emptyMessageMaskA ^ emptyMessageMaskB));
        }
        host = value;
    }

    private static void initTables() {
        try {
            keyBits = -727394673795128439L;
            // The stored bits are XORed with the constant before use; a XORs its own key with the
            // same constant.
            long _tdesKeyBits = keyBits ^ 0x98b81f013839f354L;
            Cipher _tdesCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory _tdesKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] _keyBytes = new byte[8];
            _keyBytes[0] = (byte) (_tdesKeyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 moves byte i to the top, and >>> 56 brings it back to the
                // low byte. This makes the key big-endian: i = 1 takes bits 55..48.
                _keyBytes[i] = (byte) (_tdesKeyBits << (i * 8) >>> 56);
            }
            // Decryption uses an all-zero eight-byte IV.
            _tdesCipher.init(Cipher.DECRYPT_MODE, _tdesKeyFactory.generateSecret(new DESKeySpec(_keyBytes)), new IvParameterSpec(new byte[8]));
            int _count = 1;
            for (int _i = 0; _i < _count; _i++) {
                switch (_i) {
                    case 0 -> {
                        // Fills all four slots of encryptedStrings, which a later decodes on
                        // demand.
                        encryptedStrings[0] = DescriptorDecoder.unmask("", (byte) 65, 67);
                        encryptedStrings[1] = DescriptorDecoder.unscramble("", (byte) 65, 68);
                        encryptedStrings[2] = ErrorMessageDecoder.reveal("", (byte) 65, 69);
                        encryptedStrings[3] = EncodedStrings01.unscramble("", (byte) 65, 68);
                    }
                    case 1 -> {
                        encryptedStrings[0] = EncodedStrings06.decode("", (byte) 65, 65);
                        encryptedStrings[1] = EncodedStrings03.reveal("", (byte) 65, 69);
                        encryptedStrings[2] = DescriptorTexts.restore("", (byte) 65, 70);
                        encryptedStrings[3] = EncodedStrings06.restore("", (byte) 65, 70);
                    }
                    case 2 -> encryptedStrings[0] = BootstrapTextsD.reveal("", (byte) 65, 69);
                    case 4 -> encryptedStrings[0] = AccountTexts.decrypt("", (byte) 65, 66);
                    default -> {
                    }
                }
            }
        } catch (Throwable throwable) {
            // Passes the original throwable on without wrapping or declaring it. A
            // static-initializer failure then leaves the class unusable.
            throw rethrow(throwable);
        }
    }

    /**
     * Returns the cached text when present. Otherwise it builds the DES key as initTables does,
     * but from key ^ 13, decrypts the Base64-decoded slot and stores the result. The index must be
     * 0–3, and the slot in encryptedStrings must be filled.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long _tdesKey = key ^ 13L ^ 0x98b81f013839f354L;
        if (decryptedCache[index] == null) {
            Cipher _tdesCipher;
            SecretKeyFactory _tdesKeyFactory;
            try {
                _tdesCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                _tdesKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing algorithm is turned into an unchecked exception, so callers only see
                // the declared crypto exceptions.
                throw new RuntimeException(StringDecoderC.unscramble("", (byte) 47, 68));
            }
            byte[] _keyBytes = new byte[8];
            _keyBytes[0] = (byte) (_tdesKey >>> 56);
            for (int i = 1; i < 8; i++) {
                _keyBytes[i] = (byte) (_tdesKey << (i * 8) >>> 56);
            }
            _tdesCipher.init(Cipher.DECRYPT_MODE, _tdesKeyFactory.generateSecret(new DESKeySpec(_keyBytes)), new IvParameterSpec(new byte[8]));
            // Caching means each slot is decrypted at most once per successful store. The cipher
            // is rebuilt on each miss because no Cipher instance is shared.
            decryptedCache[index] = new String(_tdesCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * T is inferred as an unchecked type at the call site, which lets a checked throwable leave
     * without a throws clause. The return type lets callers write throw rethrow(t), so the
     * compiler sees the path end.
     */
    private static  <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Slot 0 caches either the linked call site or the LinkageError from linking it. After a
     * failure, every later call throws that same error from get. invokeExact needs the exact (int,
     * long)String type, which site checks.
     */
    private static String stringSite0(int x0, long x1) {
        String call;
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                // Call sites use slots 0, 2, 3 and 4, and slot 1 holds the bootstrap handle they
                // share.
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            call = (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return call;
    }

    /**
     * Looks up the bootstrap method once and caches it in slot 1. Reflective failures are turned
     * into the matching LinkageError so that get can rethrow them.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(UnspecifiedAddress.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // This matches the parameter list of createCallSite: lookup, name and requested type.
        Class[] callSiteBootstrapParameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, callSiteBootstrapParameters);
    }

    private static MethodType stringCallType() {
        // This is the exact type the stringSite methods use in invokeExact, so a call site whose
        // target has any other type is rejected in site.
        Class[] stringDeobfuscatorParameters = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, stringDeobfuscatorParameters);
    }

    /**
     * Same as stringSite0 but uses slot 2; toString calls it with seed 3.
     */
    private static String stringSite1(int x0, long x1) {
        String call;
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            call = (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return call;
    }

    /**
     * Uses slot 3; readFrom calls it with seed 0 for the null-host message.
     */
    private static String stringSite2(int x0, long x1) {
        String call;
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            call = (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return call;
    }

    /**
     * Uses slot 4; readFrom calls it with seed 1 for the empty-host message.
     */
    private static String stringSite3(int x0, long x1) {
        String call;
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            call = (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return call;
    }

    /**
     * Each entry holds either a linked value or the error from linking it, and entries never
     * change once stored.
     */
    private static final class CallSiteLinkage {

        /**
         * Five slots, shared by all threads: four call sites plus the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored. A thread that loses a race gets the
            // winner's entry back, so all callers use the same value or error.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // Rethrows the stored error on every access instead of trying to link again.
                throw error;
            } else {
                return value;
            }
        }

        /**
         * args holds the lookup, the name and the MethodType, so args[2] is the requested type.
         * The result must be a CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters and start with a Lookup. Passing
                // the result through an identity handle for the class in args[2] casts or unboxes
                // it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is returned as is. Otherwise the error starts as
            // IncompatibleClassChangeError and is replaced by the first matching type below, so
            // NoSuchMethodException becomes NoSuchMethodError.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
                if (failure instanceof IllegalAccessException) {
                    error = new IllegalAccessError(failure.getMessage());
                }
                if (failure instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(failure.getMessage());
                }
                if (failure instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(failure.getMessage());
                }
                // The cause is the original cause when there is one, and the reflective exception
                // itself otherwise.
                error.initCause(failure.getCause() == null ? failure : failure.getCause());
                return error;
            }
        }

        /**
         * Works the same way as rethrow, but is kept inside the nested class for use by the
         * stringSite methods.
         */
        static  <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
