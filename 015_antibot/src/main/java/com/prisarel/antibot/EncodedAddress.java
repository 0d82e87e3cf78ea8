/*
 * Wraps a raw network address held as a byte array and exposes it as bytes, as an InetAddress and
 * as a packet field. Its text form joins the address bytes with a prefix and a suffix string that
 * are decrypted at run time. The static initializer fills encodedStrings first. toString then
 * calls decodeSiteA and decodeSiteB, which link call sites on first use, keep them in
 * CallSiteCache and invoke method a through them. Method a derives a DES key from its long
 * argument, decrypts the Base64 entry at its index and keeps the result in decodedCache for later
 * calls.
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

/**
 * The generated package-private constructor takes the address array and assigns it to the field as
 * passed.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class EncodedAddress implements NetworkAddress {

    /**
     * suffixKey and suffixSalt are XORed together in toString to form the mask for the suffix
     * string.
     */
    private static long suffixKey = Long.reverse(8008805355338326008L);

    private static long suffixSalt = Long.reverse(-6629298651489370112L);

    private static long desKeySeed;

    /**
     * Integer.reverse of 2^30 moves the single set bit from position 30 to position 1, so both
     * caches have length 2, one slot each for the prefix and the suffix.
     */
    private static int encodedCacheSize = Integer.reverse(1073741824);

    private static int cacheSize = Integer.reverse(1073741824);

    /**
     * Indexed like encodedStrings; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decodedCache = new String[cacheSize];

    private static String[] encodedStrings = new String[encodedCacheSize];

    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1 and Integer.reverse(0) is 0, so the suffix uses slot
     * 1 and the prefix uses slot 0.
     */
    private static int suffixIndex = Integer.reverse(Integer.MIN_VALUE);

    private static int prefixIndex = Integer.reverse(0);

    private static long prefixSalt = Long.reverse(-3808640066881855496L);

    /**
     * Returned directly by getAddressBytes and getRawAddress, so a caller that changes the
     * returned array changes this address.
     */
    private final byte[] address;

    static {
        // Must run before any toString call, because method a reads encodedStrings and fails on a
        // slot that is still null.
        initStrings();
    }

    @Override
    public String toString() {
        // For the address {127, 0, 0, 1}, the middle part is "[127, 0, 0, 1]", with the decrypted
        // prefix before it and the suffix after it.
        return decodeSiteA(prefixIndex, prefixSalt) + Arrays.toString(getRawAddress())
                + decodeSiteB(suffixIndex, suffixKey ^ suffixSalt);
    }

    @Override
    public byte[] getAddressBytes() {
        return address;
    }

    /**
     * The address stays as given to the constructor; buffer contents and maxLength are ignored.
     */
    @Override
    public void readFrom(ByteBuf buf, int maxLength) {
        // noop
    }

    @SneakyThrows
    private static void initStrings() {
        desKeySeed = 2304703999195948278L;
        // The key value is the seed XORed with the same constant that method a applies.
        long k = desKeySeed ^ 0x13522a0a79e32b07L;

        Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

        byte[] keyBytes = new byte[8];
        // Splits k into 8 big-endian bytes: shifting left by 8*i and then right by 56 isolates
        // byte i, so k = 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
        keyBytes[0] = (byte) (k >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (k << (8 * i) >>> 56);
        }

        SecretKey desKey = skf.generateSecret(new DESKeySpec(keyBytes));
        // The IV is eight zero bytes, the same as in method a.
        desCipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));

        for (int i = 0; i < 1; i++) {
            switch (i) {
                case 0: {
                    // Slots 0 and 1 match prefixIndex and suffixIndex, which toString passes to
                    // method a.
                    String encoded0 = StringDecoderEight.decodeString("", (byte) 124, 70);
                    encodedStrings[0] = encoded0;
                    String encoded1 = StringDecoderE.decodeString("", (byte) 124, 69);
                    encodedStrings[1] = encoded1;
                    break;
                }
                case 1: {
                    String encoded0 = CipherStringHelper.decodeString("", (byte) 124, 66);
                    encodedStrings[0] = encoded0;
                    String encoded1 = StringDecoderE.decodeText("", (byte) 124, 67);
                    encodedStrings[1] = encoded1;
                    break;
                }
                case 2: {
                    String encoded0 = ParameterStrings.decodeString("", (byte) 124, 69);
                    encodedStrings[0] = encoded0;
                    break;
                }
                case 4: {
                    String encoded0 = StringCrypt.decodeString("", (byte) 124, 66);
                    encodedStrings[0] = encoded0;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void writeTo(ByteBuf buf, int maxLength) {
        // The whole array is written and maxLength is not passed on.
        PacketIO.writeByteArray(buf, address);
    }

    // Resolved by name from bootstrapCallSite, so the name must stay "a".
    private static String a(int maskIndex, long mask) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Key derivation: the mask is XORed with 0x25 and then with the constant used in
        // initStrings, and the result is split into key bytes the same way.
        long k = mask ^ 0x25;
        k ^= 0x13522a0a79e32b07L;
        // The cache is filled without locking, so concurrent first calls for one slot each decrypt
        // it and store equal strings.
        if (decodedCache[maskIndex] == null) {
            Cipher desCipher;
            SecretKeyFactory skf;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed cipher or key-factory lookup is rethrown unchecked, so callers only see
                // a RuntimeException.
                throw new RuntimeException(StringDecryptorB.decodeString("", (byte) 37, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << (8 * i) >>> 56);
            }

            SecretKey desKey = skf.generateSecret(new DESKeySpec(keyBytes));
            desCipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));

            // The stored text is Base64-decoded, DES-decrypted with the derived key, and read as
            // UTF-8.
            decodedCache[maskIndex] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[maskIndex])),
                    StandardCharsets.UTF_8);
        }
        return decodedCache[maskIndex];
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        // InetAddress.getByAddress accepts 4 or 16 bytes and throws UnknownHostException for any
        // other length.
        return InetAddress.getByAddress(address);
    }

    public byte[] getRawAddress() {
        return address;
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String methodName, MethodType methodType) {
        try {
            // Finds the static method a with the decoded descriptor and adapts it to the requested
            // type with asType, so the site's target type equals methodType, which
            // CallSiteCache.site checks.
            CallSite callSite = new MutableCallSite(caller.findStatic(EncodedAddress.class,
                    new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder3.decodeString("", (byte) 55, 68),
                            EncodedAddress.class.getClassLoader())).asType(methodType));
            return callSite;

        } catch (Exception e) {
            // The message carries the requested name and type, and the lookup failure is kept as
            // the cause.
            throw new RuntimeException(StringDecoderB3.decodeString("", (byte) 55, 70)
                    + methodName
                    + ChunkStringHelper.decodeString("", (byte) 55, 66)
                    + methodType.toString(), e);
        }
    }

    private static String decodeSiteA(int i, long j) {
        // Slot 0 holds the prefix site. If linking fails, the LinkageError is stored, so every
        // later call rethrows that same error instead of linking again.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type that decodeType describes; the
            // String cast is part of that call type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            // pass rethrows any throwable unchanged, checked ones included, without wrapping it.
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle that both decodeSiteA and decodeSiteB use.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(EncodedAddress.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup failures become LinkageErrors so they can be stored in a cell
                // like the other errors.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The same shape as bootstrapCallSite: Object returned from (Lookup, String, MethodType).
        return MethodType.methodType(Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decodeSiteB(int i, long j) {
        // Works like decodeSiteA but uses slot 2, and toString passes it the suffix index and
        // mask.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Holds lazily linked call sites and method handles, or the linkage error raised while linking them.
    private static final class CallSiteCache {

        /**
         * Three slots: 0 for the prefix site, 1 for the bootstrap handle, and 2 for the suffix
         * site.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // Only the first writer for a slot wins. Every caller returns whatever is stored, so
            // all threads share one value or one error per slot.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(index);
        }

        /**
         * Rethrows a stored linkage error on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are the lookup, the name and the expected type. The result must be a
         * CallSite whose target type equals arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Uses the cause directly if it is already a LinkageError. Otherwise it maps, for example,
         * NoSuchMethodException to NoSuchMethodError with the same message, and
         * IncompatibleClassChangeError covers the remaining cases.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                failure = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(exception.getMessage());
            }
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
