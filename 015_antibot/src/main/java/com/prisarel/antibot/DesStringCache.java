/*
 * Keeps a record of final values (three longs, a flag int and a ConnectionMode) plus a settable
 * enabled switch, alongside a static cache of strings stored Base64-encoded and DES-decrypted on
 * first use. The static initializer sets the key masks, sizes both string arrays and then fills
 * the encoded array through initEncodedStrings. Reading a string goes through decodeSite, which
 * links a CallSite once through CallSiteLinker; that call site's target decrypts by index and seed
 * and stores the plaintext in decodedStrings. Link results and link failures are both kept in an
 * AtomicReferenceArray, so later calls see the same stored outcome.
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

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Lombok generates a constructor taking the five final fields in declaration order, and getters
 * for every instance field; enabled is not final, so it is left out of the constructor and gets a
 * setter instead.
 */
@RequiredArgsConstructor
@Getter
public class DesStringCache implements Cloneable {
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the single high bit to bit 0, so this array has
     * length 1 and only index 0 is valid.
     */
    private static String[] encodedStrings = new String[Integer.reverse(Integer.MIN_VALUE)];
    /**
     * Parallel to encodedStrings: slot i is null until a decrypts encodedStrings[i], then holds
     * the plain text.
     */
    private static String[] decodedStrings;
    private static long desKeySeed;
    private static long keyMaskA;
    private static long keyMaskB;
    private static int encodedStringSeed;
    private static int cacheSize;
    private final long primary;
    final long secondary;
    private final long tertiary;
    private final int bitFlags;
    private final ConnectionMode keyHolder;
    @Setter
    private boolean enabled;
    
    /**
     * Shallow copy through Object.clone, so the ConnectionMode reference is shared rather than
     * duplicated; if clone fails, the exception message is fetched through decodeSite with index
     * encodedStringSeed and the two masks XORed together.
     */
    public DesStringCache copy() {
        try {
            return (DesStringCache) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new RuntimeException(decodeSite(DesStringCache.encodedStringSeed, DesStringCache.keyMaskA ^ DesStringCache.keyMaskB), e);
        }
    }
    
    @Override
    public Object clone() {
        // Public override that routes through copy, so the checked CloneNotSupportedException does
        // not reach callers.
        return copy();
    }
    
    static {
        DesStringCache.keyMaskA = Long.reverse(9182914160094858038L);
        DesStringCache.keyMaskB = Long.reverse(-432345564227567616L);
        // Integer.reverse(0) is 0, so copy requests index 0, the only slot.
        DesStringCache.encodedStringSeed = Integer.reverse(0);
        // Rotates 0x40000000 right by 30: the >>> part gives 1, and the << part shifts by -30,
        // which Java masks to 2 and which pushes the bit out to 0; so cacheSize is 1, matching
        // encodedStrings.
        DesStringCache.cacheSize = (0x40000000 >>> Integer.numberOfLeadingZeros(2) | 0x40000000 << -Integer.numberOfLeadingZeros(2));
        DesStringCache.decodedStrings = new String[DesStringCache.cacheSize];
        // Must run after decodedStrings is allocated, since a reads both arrays.
        initEncodedStrings();
    }
    
    private static void initEncodedStrings() {
        try {
            DesStringCache.desKeySeed = 7841851900319371006L;
            // Same derivation as in a, but without the 0x5F term.
            long keyLong = DesStringCache.desKeySeed ^ 0x95E393BA13DFC825L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory SECRET_KEY_FACTORY = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte)(keyLong >>> 56);
            for (int keyPos = 1; keyPos < 8; ++keyPos) {
                // Big-endian split: shifting left by keyPos*8 drops the higher bytes, and >>> 56
                // keeps the next one; for example, keyPos 3 yields bits 39..32.
                key[keyPos] = (byte)(keyLong << keyPos * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the initialized cipher is local and is dropped when
            // the method returns.
            cipher.init(2, SECRET_KEY_FACTORY.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int length = 1;
            // With length 1, the loop runs once with i = 0 and takes case 0, which fills the only
            // slot.
            for (int i = 0; i < length; ++i) {
                switch (i) {
                    case 0: {
                        DesStringCache.encodedStrings[0] = CipherStringHelper.decode("", (byte)59, 68);
                        break;
                    }
                    case 1: {
                        DesStringCache.encodedStrings[0] = StringDecoder3.decode("", (byte)59, 67);
                        break;
                    }
                    case 2: {
                        DesStringCache.encodedStrings[0] = StringDecoder11.decode("", (byte)59, 70);
                        break;
                    }
                    case 4: {
                        DesStringCache.encodedStrings[0] = ExceptionMessageDecoder1.decode("", (byte)59, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (final Throwable t) {
            // Rethrows any failure unwrapped, checked or not, so an error here aborts class
            // initialization.
            throw rethrow(t);
        }
    }

    /**
     * Decrypts the encoded string at the given index once and caches the result.
     */
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the seed, not on the index, so each entry must have been
        // encrypted with the key that its callers' seed produces.
        final long keyLong = seed ^ 0x5FL ^ 0x95E393BA13DFC825L;
        // Decrypts only on the first request for an index; later calls return the cached text.
        if (DesStringCache.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception
                // without the original cause.
                throw new RuntimeException(StringDecoderB2.decode("", (byte)104, 70));
            }
            byte[] key = new byte[8];
            key[0] = (byte)(keyLong >>> 56);
            for (int keyPos = 1; keyPos < 8; ++keyPos) {
                key[keyPos] = (byte)(keyLong << keyPos * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted and read back as UTF-8; a wrong key or a
            // corrupted entry surfaces from doFinal as BadPaddingException.
            DesStringCache.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(DesStringCache.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return DesStringCache.decodedStrings[index];
    }
    
    // Bootstrap method that links a call site to the static method "a".
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType methodType) {
        try {
            // The static method found is adapted with asType to the type the caller requested,
            // then wrapped in a MutableCallSite so its target can be replaced later.
            return new MutableCallSite(lookup.findStatic(DesStringCache.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SamplePingInfo.decode("", (byte)50, 70), DesStringCache.class.getClassLoader())).asType(methodType));
        }
        catch (final Exception link) {
            // Any lookup failure becomes a RuntimeException whose message includes the requested
            // name and type, and the cause is kept.
            throw new RuntimeException(ErrorMessages.decode("", (byte)50, 65) + name + LinkErrorDecoder.decode("", (byte)50, 66) + methodType.toString(), link);
        }
    }
    
    /**
     * The generic cast lets a checked Throwable leave without a throws clause; the method always
     * throws, and its RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeSite(final int index, final long seed) {
        // Slot 0 caches either the linked call site or the LinkageError from linking, so linking
        // is tried once and its outcome reused.
        CallSiteLinker site = CallSiteLinker.cells.get(0);
        if (site == null) {
            try {
                // site invokes the bootstrap handle with a lookup, a name and decodeType, then
                // checks that it got a CallSite whose target type equals decodeType.
                site = CallSiteLinker.keep(0, CallSiteLinker.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (final LinkageError link) {
                site = CallSiteLinker.keep(0, null, link);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape; the String cast and the int and
            // long arguments supply it, matching decodeType.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, seed);
        }
        catch (final Throwable t2) {
            // Rethrows whatever was thrown, including a cached LinkageError from get, without
            // wrapping it.
            throw CallSiteLinker.pass(t2);
        }
    }

    private static MethodHandle decodeHandle() {
        CallSiteLinker site = CallSiteLinker.cells.get(1);
        if (site == null) {
            try {
                // Reflective lookup failures are converted to the matching LinkageError so they
                // can be cached the same way as linkage errors.
                site = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(DesStringCache.class, "", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException link) {
                site = CallSiteLinker.keep(1, null, CallSiteLinker.failure(link));
            }
            catch (final LinkageError link) {
                site = CallSiteLinker.keep(1, null, link);
            }
        }
        // After a failed lookup, every call throws the cached error here.
        return (MethodHandle) site.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }
    
    private static final class CallSiteLinker
    {
        /**
         * Slot 0 holds the call site used by decodeSite, and slot 1 holds the bootstrap method
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            else {
                return this.value;
            }
        }

        static CallSiteLinker keep(final int n, final Object o, final LinkageError error) {
            // compareAndSet installs only into an empty slot, so when threads race, the first
            // stored entry wins and each caller gets that same entry back.
            CallSiteLinker.cells.compareAndSet(n, null, new CallSiteLinker(o, error));
            return CallSiteLinker.cells.get(n);
        }

        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                Object made = methodHandle.invokeWithArguments(array);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the requested MethodType, so a site whose target has any other type
                // is refused.
                if (!((CallSite) made).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Requires the shape of a bootstrap method: at least two parameters, the first of
                // them a Lookup.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Runs the handle with the given arguments and passes the result through an
                // identity handle typed by array[2], which converts it to that class.
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError error;
            // A LinkageError already nested as the cause is reused as it is.
            if (ex.getCause() instanceof LinkageError) {
                error = (LinkageError)ex.getCause();
            }
            else {
                // Later checks override earlier ones, so the error type matching the exception is
                // kept, with IncompatibleClassChangeError as the fallback.
                error = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    error = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(ex.getMessage());
                }
                // The cause is the exception's own cause if it has one, otherwise the exception
                // itself, so the original failure stays in the stack trace.
                error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            }
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteLinker>(2);
        }
    }
}
