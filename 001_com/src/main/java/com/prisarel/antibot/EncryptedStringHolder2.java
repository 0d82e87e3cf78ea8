/*
 * A value type that pairs an IpAddress owner with an optional label, whose toString joins them
 * with three pieces of text kept only as ciphertext. The static block allocates the string arrays
 * and then calls initStrings, which fills encodedStrings with Base64 text. Each decodeLinkedN call
 * reaches method a through a CallSite that is linked on first use and cached in a CallSiteCache
 * cell. Method a decrypts one entry with a DES key built from its salt argument and keeps the
 * plaintext in decodedStrings, so each index is decrypted at most once.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStringHolder2 {

    final IpAddress owner;
    @Nullable final String label;
    
    /**
     * All of these are set during class initialisation: cipherKey in initStrings and the others in
     * the static block, where they become salt arguments in toString.
     */
    private static long keyTail, keyLow, keyHigh, seedHigh, cipherKey;
    /**
     * Each initializer is an int rotation x >>> n | x << -n, with shift distances taken mod 32.
     * For example 24 >>> 35 shifts by 3 to give 3, and 24 << -35 shifts by 29, which overflows to
     * 0, so encodedCount is 3. decodedCount works out to 3 the same way.
     */
    private static int decodedCount = 24576 >>> 237 | 24576 << -237,
                       encodedCount = 24 >>> 35 | 24 << ~35 + 1,
                       maskFour = Integer.reverse(Integer.MIN_VALUE),
                       maskTwo = -1 >>> 151 | -1 << ~151 + 1,
                       maskOne = -1 >>> 8 | -1 << -8;

    /**
     * Integer.reverse(0) is 0, so toString's first lookup asks for index 0. maskFour & maskOne
     * gives 1, and maskThree gives 2, so the three lookups read slots 0, 1 and 2.
     */
    private static int saltValue = Integer.reverse(0); 
	private static String[] decodedStrings, encodedStrings;

    private static int maskThree;

    static {
    
                keyTail = Long.reverse(5855222177473963749L);
                keyLow = Long.reverse(3693494356336125669L);
                keyHigh = Long.reverse(7061644215716937728L); seedHigh = Long.reverse(5855222177473963749L); 
                
                maskThree = Integer.reverse(1073741824);
	
        // The arrays must exist before initStrings runs, because it writes into encodedStrings
        // directly.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    // Bootstrap for the decode call sites: links them to the static method "a".
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The handle is adapted with asType to the type the caller asked for. Any lookup failure
        // is rethrown with the requested name and type in its message.
        try {
            return new MutableCallSite(lookup.findStatic(
                    EncryptedStringHolder2.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoder12.decodeString("", (byte) 47, 65),
                            EncryptedStringHolder2.class.getClassLoader())
            ).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(
                    StringDecoderBeta.decode("", (byte) 47, 69) + name +
                            RemainderDecoder2.decodeString("", (byte) 47, 69) + type.toString(),
                    ex);
        }
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    // Looked up by name from createCallSite, so the name must stay "a".
    private static String a(int index, long salt) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The salt is XORed with two constants, and the resulting long supplies the eight DES key
        // bytes.
        long key = salt ^ 0x46 ^ 0x506e6b814042a717L;
    
        // A null slot means the entry has not been decrypted yet. Later calls skip straight to the
        // return.
        if (decodedStrings[index] == null) {
            final javax.crypto.Cipher cipher;
            final javax.crypto.SecretKeyFactory keyFactory;
        
            try {
                cipher = javax.crypto.Cipher.getInstance(
                        new String(new byte[] {},
                                StandardCharsets.UTF_8));
                keyFactory = javax.crypto.SecretKeyFactory.getInstance(
                        new String(new byte[] {},
                                StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        StringDecoderGamma.decode("", (byte) 25, 65));
            }
        
            // The bytes are taken most significant first. A key of 0x0102030405060708 gives k =
            // {1,2,3,4,5,6,7,8}, because each shift left by i*8 moves byte i to the top and >>> 56
            // brings it down.
            final byte[] k = new byte[8];
            k[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) k[i] = (byte) (key << (i * 8) >>> 56);
        
            // The IV is eight zero bytes, so decryption depends only on the key and the stored
            // ciphertext.
            cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(k)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
        
            // The Base64 text is decoded to bytes, decrypted, and read as UTF-8.
            decodedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public EncryptedStringHolder2(IpAddress owner, @Nullable String label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public String toString() {
        // Each decoded piece is looked up with a fixed index and salt. Changing one of the masks
        // or long fields changes which slot is read or which key decrypts it.
        return decodeLinked0(saltValue & maskTwo, seedHigh) + getOwner() + decodeLinked1(maskFour & maskOne, keyTail) + getLabel() + decodeLinked2(maskThree, keyLow ^ keyHigh);
    }

    private static void initStrings() {
        try {
            cipherKey = -6384755676816112948L;
            final SecretKeyFactory keyFactory;
            
            // The salt here comes only from cipherKey and one constant, not from any caller.
            final long salt = cipherKey ^ 0x506e6b814042a717L; final Cipher cipher = Cipher.getInstance(
                        new String(new byte[] {},
                                StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[] {},
                                StandardCharsets.UTF_8));
            
            final byte[] k = new byte[8];
            k[0] = (byte) (salt >>> 56);
            for (int k2 = 1; k2 < 8; k2++) k[k2] = (byte) (salt << (k2 * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
        
            // With count fixed at 1, only case 0 runs, and it fills all three slots of
            // encodedStrings.
            int count = 1;
            for (int i = 0; i < count; i++) {
        
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringDecoderDelta.decode("", (byte) 79, 70);
                        encodedStrings[1] = StringDecoder12.decode("", (byte) 79, 67);
                        encodedStrings[2] = StringDecoderAlpha.decode("", (byte) 79, 69);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = CallSiteId2.decode("", (byte) 79, 68);
                        encodedStrings[1] = StringLookupAlpha.decode("", (byte) 79, 65);
                        encodedStrings[2] = CipherStringsD.decode("", (byte) 79, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = RemainderDecoder2.decode("", (byte) 79, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ActionDecoderF.decode("", (byte) 79, 70);
                        break;
                    }
                }
            }
        } catch (Throwable th) {
            // Any failure here, checked or not, propagates out of the static initializer
            // unwrapped.
            throw sneakyThrow(th);
        }
    }

    public IpAddress getOwner() {
        return owner;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeLinked0(int index, long salt) {
        // Cell 0 holds either the linked CallSite or the LinkageError from the first attempt.
        // Whichever comes first is reused on every later call.
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "",
                        decodeType()), null);
            } catch (LinkageError le) {
                cached = CallSiteCache.keep(0, null, le);
            }
        }
        try {
            // invokeExact needs the call shape (int, long) returning String to match the target
            // exactly. The String cast and the argument types supply that shape.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            // The exception thrown by the target is rethrown as is, without wrapping.
            throw CallSiteCache.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, or the error from resolving it, for all three
        // decodeLinked methods.
        final CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached != null) {
            return (MethodHandle) cached.get();
        }
        try {
            return (MethodHandle) CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EncryptedStringHolder2.class,
                    "",
                    bootstrapType()), null).get();
        } catch (ReflectiveOperationException rfe) {
            // Reflective exceptions are turned into the matching LinkageError so that
            // CallSiteCache.get can rethrow them.
            return (MethodHandle) CallSiteCache.keep(1, null, CallSiteCache.failure(rfe)).get();
        } catch (LinkageError le) {
            return (MethodHandle) CallSiteCache.keep(1, null, le).get();
        }
    }

    private static MethodType bootstrapType() {
        // This matches createCallSite's signature: (Lookup, String, MethodType) returning Object.
        final Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decodeType() {
        // This matches a's signature: (int, long) returning String.
        final Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String decodeLinked1(int index, long salt) {
        // Same scheme as decodeLinked0, using cell 2.
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "",
                        decodeType()), null);
            } catch (LinkageError le) {
                cached = CallSiteCache.keep(2, null, le);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String decodeLinked2(int index, long salt) {
        // Same scheme as decodeLinked0, using cell 3.
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "",
                        decodeType()), null);
            } catch (LinkageError le) {
                cached = CallSiteCache.keep(3, null, le);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Each cell holds one outcome: a value on success, or a LinkageError on failure.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int idx, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored in a cell. Reading the cell back
            // means racing threads all get that same entry.
            cells.compareAndSet(idx, null, new CallSiteCache(value, error));
            return cells.get(idx);
        }

        Object get() {
            // A failed link is stored rather than retried, so every later use throws the same
            // error.
            if (error != null) throw error;
            return value;
        }

        static Object link(MethodHandle boot, Object... args) {
            try {
                final Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // args[2] is the MethodType passed to link. The site is rejected unless its target
                // has exactly that type.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error err) {
                // Errors such as BootstrapMethodError pass through unchanged, and any other
                // throwable is wrapped in one.
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A cause that is already a LinkageError is returned directly. Otherwise the last
            // matching instanceof test sets the subclass, and IncompatibleClassChangeError is the
            // fallback.
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            LinkageError converted = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) converted = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) converted = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) converted = new NoSuchFieldError(failure.getMessage());
            // The new error's cause is the original cause if there is one, otherwise the
            // reflective exception itself.
            converted.initCause(failure.getCause() == null ? failure : failure.getCause());
            return converted;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
