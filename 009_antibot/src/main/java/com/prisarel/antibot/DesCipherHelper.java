/*
 * Provides symmetric encrypt and decrypt helpers on a JCA Cipher whose transformation and
 * key-algorithm names are looked up at run time from an encrypted string table. The static
 * initializer computes the constants, allocates the two string arrays, fills the encoded entries,
 * and then resolves siteName. The call* methods each link a MutableCallSite once, through a
 * bootstrap handle, to a static decoder; that decoder turns a Base64 entry into a cached plain
 * string. Link results or link errors are stored per slot in CallSiteCache.cells, so each slot is
 * linked at most once and a stored failure is rethrown on every later call.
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipherHelper {

    private static final String siteName;
    private static final int siteMask;

    private static final int siteSeedA;
    private static final long siteSeedB;

    private static final long keySeed;

    private static final int keyAlgorithmId;
    private static final long keyAlgorithmSeed;

    private static final int transformationId;
    private static final long transformationSeed;

    private static final int stringCount;
    private static final int encodedStringCount;
    /**
     * Filled lazily by a(); a string id indexes both this array and encodedStrings, so it must be
     * below both array lengths or an ArrayIndexOutOfBoundsException follows.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    private static final int encryptMode;
    private static final int decryptMode;
    private static final int prefixedEncryptMode;
    private static final int prefixedDecryptMode;

    private static final int payloadStart;
    private static final int prefixStart;
    private static final int srcOffset;
    private static final int bodyStart;
    private static final int inputOffset;

    static {
        siteSeedA = Integer.reverse(1073741824);
        siteSeedB = Long.reverse(-845584993451566765L);
        siteMask = -1 >>> 81 | -1 << ~81 + 1;

        keySeed = -3848088740488035819L;

        keyAlgorithmId = (2097152 >>> 85 | 2097152 << -85) & ~0;
        keyAlgorithmSeed = Long.reverse(-845584993451566765L);

        transformationId = Integer.reverse(0);
        transformationSeed = Long.reverse(-845584993451566765L);

        stringCount = (1610612736 >>> 157 | 1610612736 << ~157 + 1) & ~0;
        encodedStringCount = 98304 >>> 79 | 98304 << ~79 + 1;
        decodedStrings = new String[stringCount];
        encodedStrings = new String[encodedStringCount];
        // Must run after both arrays are allocated, because it writes into encodedStrings.
        initEncodedStrings();

        encryptMode = 268435456 >>> 92 | 268435456 << ~92 + 1;
        decryptMode = (2048 >>> 170 | 2048 << ~170 + 1) & ~0;
        prefixedEncryptMode = 32 >>> 197 | 32 << -197;
        prefixedDecryptMode = 8388608 >>> 246 | 8388608 << -246;

        // Rotating or shifting zero by any amount gives zero, so this and the next four offsets
        // are all 0; the IV-prefix methods therefore copy from and to the start of their arrays.
        payloadStart = (0 <<  31 | 0 >>> (32 -  31)) & ~0;
        prefixStart = (0 <<  25 | 0 >>> (32 -  25)) & ~0;
        srcOffset = (0 <<  26 | 0 >>> (32 -  26)) & ~0;
        bodyStart = (0 <<  28 | 0 >>> (32 -  28)) & ~0;
        inputOffset = (0 <<  31 | 0 >>> (32 -  31)) ^ 0;
        // Kept last: the decode path reads encodedStrings and writes decodedStrings, so both must
        // already be set up.
        siteName = callDecodeString(siteSeedA & siteMask, siteSeedB);
    }

    // Looked up by name from the bootstrap method.
    private static String a(int stringId, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XOR-adjusted before use, so callers pass a pre-image of the key seed rather
        // than the key seed itself.
        seed = seed ^ 0x3aL ^ 0xd40b5a93021b746L;
        // A non-null slot is returned as is. Two threads racing on an empty slot both decrypt the
        // same input and store equal strings, so the cache stays consistent without locking.
        if (decodedStrings[stringId] == null) {
            Cipher decryptCipher;
            SecretKeyFactory factory;
            try {
                decryptCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD2.decodeMessage("", (byte) 101, 69));
            }
            byte[] keyBytes = new byte[8];
            // The key is the seed's eight bytes, most significant first: shifting left by 8*i and
            // then right by 56 isolates byte i from the top. For example, seed 0x0102030405060708
            // gives key bytes {1,2,3,4,5,6,7,8}.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }
            // A fresh eight-byte array serves as the IV, so every table entry is decrypted with
            // the same IV under its seed's key.
            decryptCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[stringId] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringId])), StandardCharsets.UTF_8);
        }
        return decodedStrings[stringId];
    }

    private static Object bootstrapStatic(MethodHandles.Lookup caller, String methodName, MethodType type) {
        try {
            // Finds a static method of this class with a fixed descriptor, adapts it to the
            // requested call type with asType, and wraps it in a MutableCallSite; any lookup
            // failure is rethrown with the method name and type in the message.
            return new MutableCallSite(caller.findStatic(DesCipherHelper.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher22.decodeDescriptor("", (byte) 29, 69), DesCipherHelper.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ProtocolStrings.decodeMessage("", (byte) 29, 67) + methodName + Cipher20.decodeMessage("", (byte) 29, 66) + type.toString(), e);
        }
    }

    /**
     * Expects data laid out as IV followed by ciphertext, as produced by encryptWithIvPrefix with
     * the same ivLength. If data is shorter than ivLength, the copy throws, and that exception,
     * like any checked cipher exception, escapes unchecked through rethrow.
     */
    public static byte[] decryptWithIvPrefix(byte[] data, byte[] key, int ivLength) {
        try {
            byte[] iv = new byte[ivLength];
            System.arraycopy(data, payloadStart, iv, prefixStart, iv.length);
            // Decryption starts at offset iv.length, so the prefix bytes are used only as the IV
            // and never as ciphertext.
            return createCipher(prefixedDecryptMode, key, iv).doFinal(data, iv.length, data.length - iv.length);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return createCipher(decryptMode, key, iv).doFinal(data);
    }

    private static void initEncodedStrings() {
        // Derives an eight-byte key from the adjusted seed with the same most-significant-first
        // layout as a().
        long newKeySeed = keySeed ^ 0xd40b5a93021b746L;
        try {
            Cipher decryptCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (newKeySeed >>> 56);
            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) (newKeySeed << (i * 8) >>> 56);
            }
            decryptCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first group is filled; the loop runs once.
            int partCount = 1;
            int partIndex = 0;
            while (partIndex < partCount) {
                switch (partIndex) {
                    case 2:
                        encodedStrings[0] = Cipher13.decodeEntry("", (byte) 60, 69);
                        break;
                    case 0:
                        encodedStrings[0] = StringTable.decodeEntry("", (byte) 60, 70);
                        encodedStrings[1] = Cipher22.decodeEntry("", (byte) 60, 67);
                        encodedStrings[2] = StringDecoderF2.decodeEntry("", (byte) 60, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderD2.decodeEntry("", (byte) 60, 66);
                        encodedStrings[1] = Cipher16.decodeEntry("", (byte) 60, 65);
                        encodedStrings[2] = StringDecoderC.decodeEntry("", (byte) 60, 65);
                        break;
                    case 4:
                        encodedStrings[0] = Cipher16.decodeFirstEntry("", (byte) 60, 67);
                        break;
                    default:
                        break;
                }
                ++partIndex;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Builds a new Cipher on each call, so callers never share cipher state. The transformation
     * and key-algorithm names come from the linked decode call sites, and the raw key bytes are
     * wrapped directly in a SecretKeySpec.
     */
    private static Cipher createCipher(int mode, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(callTransformation(transformationId, transformationSeed));
        cipher.init(mode, new SecretKeySpec(key, callKeyAlgorithm(keyAlgorithmId, keyAlgorithmSeed)), new IvParameterSpec(iv));
        return cipher;
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return createCipher(encryptMode, key, iv).doFinal(data);
    }

    public static byte[] encryptWithIvPrefix(byte[] data, byte[] key, int ivLength) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        // A new random IV is drawn on every call and stored in front of the ciphertext, so
        // decryptWithIvPrefix can recover it.
        byte[] iv = StringCipher.randomBytes(ivLength);
        Cipher cipher = createCipher(prefixedEncryptMode, key, iv);
        // Sized as the IV length plus the cipher's reported output size for the whole input.
        // doFinal then writes the ciphertext starting right after the IV.
        byte[] outputBytes = new byte[iv.length + cipher.getOutputSize(data.length)];
        System.arraycopy(iv, srcOffset, outputBytes, bodyStart, iv.length);
        cipher.doFinal(data, inputOffset, data.length, outputBytes, iv.length);
        return outputBytes;
    }

    /**
     * T is inferred as RuntimeException at the call sites, so checked exceptions pass through
     * without being declared. The RuntimeException return type lets callers write "throw
     * rethrow(t)" so the compiler sees the branch end, although the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String callDecodeString(int id, long seed) {
        // Slot 0 holds this site. On first use the site is linked; if linking fails, the
        // LinkageError is stored, and get() rethrows it on this and every later call.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String; site() has
            // already checked this against stringIntLongType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap MethodHandle shared by all three call sites. A
        // ReflectiveOperationException is converted to the matching LinkageError before it is
        // stored.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(DesCipherHelper.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    private static MethodType stringIntLongType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }
    private static String callTransformation(int id, long seed) {
        // Same linking scheme as callDecodeString, using slot 2.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    private static String callKeyAlgorithm(int id, long seed) {
        // Same linking scheme as callDecodeString, using slot 3; the four slots in use match the
        // array length of 4.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Each cell holds either a linked value or the LinkageError from the first linking attempt,
     * never replaced afterwards.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored for a slot. A thread that loses the
            // race gets the winner's entry back, so all callers see one outcome.
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args are (lookup, name, type); the result must be a CallSite whose target type equals
         * args[2]. Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError, matching invokedynamic linking behaviour.
         */
        static Object site(MethodHandle h, Object... args) {
            try {
                Object o = h.invokeWithArguments(args);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)o).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle h, Object... args) {
            try {
                // Requires a handle that takes a Lookup first and at least two parameters. The
                // result goes through identity of the class in args[2], which casts it to that
                // type.
                if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(h.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back
            // to IncompatibleClassChangeError; these types are disjoint, so at most one override
            // applies.
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError l = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) l = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) l = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) l = new NoSuchFieldError(e.getMessage());
            l.initCause(e.getCause() == null?e:e.getCause());
            return l;
        }

        /**
         * Same unchecked rethrow as rethrow(), so the original Throwable from the call target
         * reaches the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
