/*
 * Holds an IpAddress2 head, an optional string and a ByteKind tail, and renders them in toString
 * interleaved with four text pieces. Each piece comes from decodeFirst through decodeFourth. Each
 * of these links a MutableCallSite once, via bootstrap, and keeps it in its own CallSiteLinkage
 * slot. The call site's target is the private static lookup method. It takes a Base64 entry that
 * initStrings placed in encodedStrings, decrypts it with a DES key derived from the long argument,
 * and caches the text per index. Class initialization must allocate both arrays before initStrings
 * fills them.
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

public class StringDecoder2 {

    private static int offset;
    private static long keyHigh;
    private static int cacheSize;
    private static long mixer;
    private static int shift;
    private static int mask = (0 >>> 134) | (0 << -134);
    private static String[] encodedStrings;
    private static long rounds;
    private static long keyBits;
    private static int allOnes = Integer.reverse(-1);
    private static String[] cache;
    final IpAddress2 head;
    @Nullable
    final String s;
    private static long factor;
    final ByteKind tail;
    private static int bits;
    private static long keyLowPart;
    private static int limit;
    private static int stringCount;
    private static long keyLow = Long.reverse(6795529326003548363L);
    private static void initStrings() {
        try {
            keyBits = -3238355797267615160L;
            long cipherKey = keyBits ^ 0x201e557bd0721685L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (cipherKey >>> 56);
            // Packs the key big-endian. For i = 1, shifting left by 8 drops the top byte and >>>
            // 56 leaves the second byte, and so on down to the lowest byte at i = 7.
            for (int i = 1; i < 8; i++) rawKey[i] = (byte) (cipherKey << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            int stage = 1;
            // With stage at 1 the loop runs once, for step 0, which fills slots 0 to 3.
            for (int step = 0; step < stage; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = DescriptorDecoder.decipher("", (byte) 43, 67);
                        encodedStrings[1] = StringDecoderE2.unscramble("", (byte) 43, 69);
                        encodedStrings[2] = BlockDecryptor.unscramble("", (byte) 43, 69);
                        encodedStrings[3] = StringDecoderE3.decode("", (byte) 43, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder04.decode("", (byte) 43, 65);
                        encodedStrings[1] = ExceptionMessageDecoder.unscramble("", (byte) 43, 69);
                        encodedStrings[2] = ChatStrings.decode("", (byte) 43, 65);
                        encodedStrings[3] = MessageDecoder.unmask("", (byte) 43, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderH2.decode("", (byte) 43, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderE2.decode("", (byte) 43, 65);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Throws the original throwable unwrapped, checked or not. The RuntimeException return
            // type only lets the call sit after the throw keyword.
            throw rethrow(thrown);
        }
    }
    public @Nullable String getMiddle() {
        return s;
    }
    @Override
    public String toString() {
        // Pieces and fields alternate in the order piece, head, piece, middle, piece, tail, piece.
        // A null middle appears as the text "null" through string concatenation.
        return decodeFirst((mask & allOnes), keyLow) + getHead() + decodeSecond(limit, keyHigh ^ keyLowPart) + getMiddle() + decodeThird(offset, mixer ^ factor) + getTail() + decodeFourth((shift & bits), rounds);
    }
    public StringDecoder2(IpAddress2 head, @Nullable String s, ByteKind tail) {
        this.head = head;
        this.s = s;
        this.tail = tail;
    }
    static {
        limit = Integer.reverse(Integer.MIN_VALUE);
        keyHigh = Long.reverse(1319152179121025227L);
        keyLowPart = Long.reverse(5476377146882523136L);
        offset = ((32768 >>> 110) | (32768 << -110)) & ~0;
        mixer = Long.reverse(1319152179121025227L);
        factor = Long.reverse(5476377146882523136L);
        shift = Integer.reverse(-1073741824);
        bits = Integer.reverse(-1);
        rounds = Long.reverse(6795529326003548363L);
        cacheSize = Integer.reverse(536870912);
        // cacheSize and stringCount use the same expression, so the cache and the encoded table
        // have equal length and share indexes.
        stringCount = Integer.reverse(536870912);
        cache = new String[cacheSize];
        encodedStrings = new String[stringCount];
        // Must come after both arrays are allocated, because initStrings writes into
        // encodedStrings directly.
        initStrings();
    }
    // Bootstrap for the call sites below; links them to the static decoder found by name
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Resolves a static method of this class by a name built from bytes, with a type
            // parsed from a descriptor string. asType then adapts it to the (int, long)String type
            // the caller requested.
            return new MutableCallSite(caller.findStatic(StringDecoder2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderK.decipher("", (byte) 113, 67), StringDecoder2.class.getClassLoader()))
                               .asType(type));
        } catch (Exception thrown) {
            // Any lookup or adaptation failure is wrapped with the requested name and type in the
            // message.
            throw new RuntimeException(StringDecoderC2.decrypt("", (byte) 113, 66) + name + AlgorithmStrings.unscramble("", (byte) 113, 69) + type.toString(), thrown);
        }
    }
    // Looked up by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is mixed with two constants before being split into eight DES key
        // bytes, in the same way as initStrings.
        long cipherKey = key ^ 50L ^ 0x201e557bd0721685L;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // The cache is keyed by index only, so once a slot is filled, later calls return it
        // whatever key they pass.
        if (cache[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception thrown) {
                // The cause is not attached, so the stack trace shows only this message.
                throw new RuntimeException(ErrorStrings.decipher("", (byte) 14, 67));
            }
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < 8; i++) rawKey[i] = (byte) (cipherKey << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            // Base64 decoding, then decryption with an all-zero IV, then UTF-8 decoding. An index
            // outside the table throws ArrayIndexOutOfBoundsException.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }
    public IpAddress2 getHead() {
        return head;
    }
    public ByteKind getTail() {
        return tail;
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    private static String decodeFirst(int index, long key) {
        // Slot 0 belongs to this call site. After the first call, both the linked site and a
        // linkage failure are reused, so a failed link throws the same error every time.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkage.get();
            // invokeExact needs exactly (int, long)String. site() has already checked that the
            // target has that type.
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Five slots: 1 holds the bootstrap handle, and 0, 2, 3 and 4 hold the four decode call sites.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int n, Object value, LinkageError error) {
            // compareAndSet keeps whichever value is stored first. Re-reading the slot makes
            // racing threads all return that same entry.
            cells.compareAndSet(n, null, new CallSiteLinkage(value, error));
            return cells.get(n);
        }

        Object get() {
            if (error != null) {
                // Rethrows the stored LinkageError, so a failed resolution is never retried.
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type), where args[2] is the expected MethodType.
         * A result that is not a CallSite gives ClassCastException, and a target type mismatch
         * gives WrongMethodTypeException. Both are wrapped in BootstrapMethodError, while Errors
         * pass through as they are.
         */
        static Object site(MethodHandle mh, Object ... args) {
            try {
                Object result = mh.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    if (((CallSite)result).getTarget().type().equals(args[2])) {
                        return result;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle mh, Object ... args) {
            try {
                // Refuses handles whose first of at least two parameters is not a Lookup, then
                // casts the result to the class in args[2] through an identity handle.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = mh.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>)args[2]).invoke(result);
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            LinkageError lE;
            // A LinkageError cause is reused as it is. Otherwise the later checks override the
            // default; for example, a NoSuchMethodException becomes NoSuchMethodError, with the
            // original exception or its cause attached.
            if (ex.getCause() instanceof LinkageError) {
                lE = (LinkageError)ex.getCause();
            } else {
                lE = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    lE = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    lE = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    lE = new NoSuchFieldError(ex.getMessage());
                }
                lE.initCause(ex.getCause() == null ? ex : ex.getCause());
            }
            return lE;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                // The handle is looked up with bootstrapType, and lookup failures are converted to
                // LinkageErrors and cached like the call sites.
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] headers = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches bootstrap's parameters (Lookup, String, MethodType) and its Object return, as
        // findStatic requires.
        return MethodType.methodType(Object.class, headers);
    }
    private static MethodType decodeType() {
        Class<?>[] headers = new Class<?>[] {int.class, long.class};
        // Matches the (int, long)String signature that invokeExact uses at every decode site.
        return MethodType.methodType(String.class, headers);
    }
    private static String decodeSecond(int index, long key) {
        // Same linkage scheme as decodeFirst, using slot 2.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkage.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    private static String decodeThird(int index, long key) {
        // Same linkage scheme, using slot 3.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkage.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    private static String decodeFourth(int index, long key) {
        // Same linkage scheme, using slot 4, the last of the array.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkage.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
