/*
 * Holds the raw bytes of an IP address. It writes them to a Netty buffer with VarIntStringCodec
 * and turns them into an InetAddress. toString wraps the byte list in two strings that
 * invokeDecryptA and invokeDecryptB produce. Each of those lazily resolves a call site through
 * bootstrapCallSite and caches it in CallSiteCache. The call site's target is a static method that
 * Base64-decodes, decrypts and caches entries of encryptedStrings, using a DES key built from a
 * long. The static fields above the static block must be set before initStrings runs, because it
 * writes into encryptedStrings.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedAddress implements IpAddress2 {
    /**
     * Kept exactly as passed to the constructor; getAddressBytes and toBytes return this same
     * array, so a caller that changes it changes this address.
     */
    private final byte[] address;
    private static int constantIndex = Integer.reverse(0);

    private static long keyOne = Long.reverse(-7808391040671442501L);
    private static long keyTwo = Long.reverse(-1297036692682702848L);
    private static int stringCount = 16 >>> 35 | 16 << -35;
    private static int encodedCount = Integer.reverse(1073741824);
    /**
     * One slot per string index, filled lazily by a; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedCache = new String[stringCount];
    private static String[] encryptedStrings = new String[encodedCount];
    static {
        // Runs in textual order with the field initializers, after the two arrays above exist but
        // before toStringIndex and the later keys are assigned, so initStrings must not read those
        // later fields.
        initStrings();
    }

    private static int toStringIndex = 8192 >>> 205 | 8192 << -205;
    private static long keyThree = Long.reverse(-7808391040671442501L);
    private static long keyFour = Long.reverse(-1297036692682702848L);
    /**
     * No initializer, so the value that initStrings already stored here during the static block is
     * not overwritten.
     */
    private static long keyFive;

    @Override
    public void encode(ByteBuf out, int version) {
        VarIntStringCodec.writeByteArray(out, address);
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        // getByAddress takes a 4-byte IPv4 or 16-byte IPv6 array and throws UnknownHostException
        // for any other length.
        return InetAddress.getByAddress(address);
    }

    public byte[] getAddressBytes() {
        return address;
    }

    @Override
    public String toString() {
        // Each helper passes its index and a mask made by XOR of two static keys; the decrypted
        // results go before and after the bracketed byte list from Arrays.toString.
        return invokeDecryptA(constantIndex, keyOne ^ keyTwo) + Arrays.toString(getAddressBytes()) + invokeDecryptB(toStringIndex, keyThree ^ keyFour);
    }

    @Override
    public byte[] toBytes() {
        return address;
    }

    @Override
    public void decode4(ByteBuf in, int version) {

    }

    // looked up by name from bootstrapCallSite; decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming mask is XORed with two fixed constants to give the DES key material.
        key = key ^ 0x77 ^ 0x2431935a8be293bfL;
        // Each index is decrypted at most once while its cache slot stays non-null; later calls
        // return the cached string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderE3.decode("", (byte) 91, 70));
            }

            // Splits the long into 8 big-endian bytes: byte 0 is the top 8 bits, and byte i comes
            // from shifting left by 8*i and then keeping the top 8 bits, so 0x0102030405060708
            // yields 01, 02, ..., 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // The stored entry is Base64 text; it is decoded to bytes, decrypted, and read as
            // UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initStrings() {
        try {
            keyFive = -2478678986698209847L;
            long key = keyFive ^ 0x2431935a8be293bfL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With count fixed at 1, the loop runs only step 0, so only the case 0 branch fills
            // the array, writing indexes 0 and 1; encryptedStrings must hold at least two entries.
            int count = 1;

            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoderE.decode("", (byte) 79, 65);
                        encryptedStrings[1] = ErrorStringDecoder.decode("", (byte) 79, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = Base64TextDecoder.decode("", (byte) 79, 70);
                        encryptedStrings[1] = StringDecoder4.decode("", (byte) 79, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = BlockDecoder.decode("", (byte) 79, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder04.decode("", (byte) 79, 70);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable t) {
            // Throws the original Throwable unchanged, even a checked one; during static
            // initialisation the JVM wraps a non-Error in ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    EncryptedAddress(byte[] address) {
        this.address = address;
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {

        try {
            // Finds a static method of this class by name and descriptor, adapts it with asType to
            // the type the caller asked for, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(EncryptedAddress.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BaseDecryptorC.decode("", (byte) 38, 70), EncryptedAddress.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderE3.decrypt("", (byte) 38, 65) + name + StringDecoderK.decode("", (byte) 38, 66) + type.toString(), e);
        }
    }

    /**
     * Generic erasure lets the unchecked cast throw any Throwable, checked or not, without
     * declaring it; the return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String invokeDecryptA(int decryptIndex, long decryptMask) {
        // Slot 0 holds this helper's resolved call site, and it is resolved at most once. A
        // LinkageError from resolution is also cached, so every later call rethrows that same
        // error.
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) String signature, which decryptType gives
            // and asType produced; any mismatch throws WrongMethodTypeException.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(decryptIndex, decryptMask);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle that both invokeDecryptA and invokeDecryptB
        // share.
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EncryptedAddress.class, "", bootstrapType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are turned into the matching LinkageError so the cache can
                // store and rethrow them like any other link failure.
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
        }

        Object handle = cached.get();
        return (MethodHandle)handle;
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String invokeDecryptB(int decryptIndex, long decryptMask) {
        // Same as invokeDecryptA but uses slot 2, so the two helpers resolve and cache separate
        // call sites.
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(decryptIndex, decryptMask);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static final class CallSiteCache {
        /**
         * Three slots: 0 and 2 for the two decrypt call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet only stores into an empty slot, so when threads race, the first result
            // wins and every caller reads back that one stored entry.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return (CallSiteCache)cells.get(index);
        }

        /**
         * Returns the cached value, or throws the cached error, so a failed link fails the same
         * way on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // Checks that the bootstrap returned a CallSite whose target type equals args[2],
                // the type that was requested; other Errors pass through and other throwables
                // become BootstrapMethodError.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap that takes at least two parameters with a Lookup first. Its
                // result is passed through an identity handle of the class in args[2], which casts
                // it to that type.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is. Otherwise the error type follows the
            // exception type, and later checks override earlier ones. The cause chain points at
            // the exception's own cause, or at the exception itself when it has none.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                Throwable cause = (Throwable)(exception.getCause() == null ? exception : exception.getCause());
                ((LinkageError)error).initCause(cause);
                return (LinkageError)error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
