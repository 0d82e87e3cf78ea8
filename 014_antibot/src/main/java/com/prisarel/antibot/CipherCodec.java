/*
 * Encrypts or decrypts Netty byte buffers with one javax.crypto Cipher per codec, set up in the
 * constructor from the caller's key bytes and IV. The direction is chosen by the constructor flag.
 * The key algorithm and transformation names come from decryptSite0 and decryptSite1. Each of
 * these lazily links a MutableCallSite through bootstrap to method a, which decrypts entry i of
 * encryptedStrings and caches it. The static initializer must run first, because it sizes both
 * string tables and fills encryptedStrings through initStrings. Linkage results, including
 * failures, are stored once per slot in CallSiteLinkage.cells.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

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
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherCodec implements ByteBufCodec {

    /**
     * Offsets into the scratch and input arrays used by encode and decode, computed once when the
     * class initializes.
     */
    private static int outputOffset;

    private static int encodeOffset;
    private static int decodeOffset;

    private static int stringCount;
    private static int encryptedCount;

    /**
     * Lazily filled by a: index i stays null until its first lookup, then holds the decrypted text
     * for later calls.
     */
    private static String[] decryptedStrings;

    private static long cipherKey;

    static {
        // Java masks an int shift count to its low five bits, so each expression pairs an unsigned
        // right shift with a left shift by the complementary count and acts as a rotation of the
        // constant.
        outputOffset = 0 >>> 126 | 0 << ~126 + 1;
        encodeOffset = (0 >>> 192 | 0 << -192) & ~0;
        decodeOffset = (0 >>> 250 | 0 << ~250 + 1) & ~0;

        stringCount = (1 >>> 191 | 1 << -191) & ~0;
        encryptedCount = Integer.reverse(1073741824);

        // The tables are allocated here, before initStrings writes into encryptedStrings. The
        // field declarations further down have no initializers, so they do not reset these arrays
        // afterwards.
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * Constructor mode values: encryption picks encryptMode and decryption picks decryptMode, and
     * both are passed straight to Cipher.init.
     */
    private static int encryptMode = 134217728 >>> 27 | 134217728 << -27;
    private static int decryptMode = Integer.reverse(1073741824);

    private static String[] encryptedStrings;

    /**
     * Arguments the constructor passes to decryptSite0 and decryptSite1. The last two are XORed
     * into a single seed before the call.
     */
    private static int keyAlgorithmSeed = Integer.reverse(0);
    private static long keyMaterialSeed = Long.reverse(-5148943596622591793L);
    private static int transformSeed = 8192 >>> 13 | 8192 << ~13 + 1;
    private static long transformKeySeed = Long.reverse(-537257578195203889L);
    private static long transformModeSeed = Long.reverse(4611686018427387904L);

    /**
     * Cipher instances are not thread-safe, so a codec must not be shared by threads that encode
     * or decode at the same time.
     */
    private final Cipher cipher;

    @Override
    public void encode(ByteBuf in, ByteBuf out) {
        try {
            // The length is taken before copying, and doFinal reads exactly this many bytes from
            // the copy.
            int len = in.readableBytes();
            byte[] inArr = BufferCodecWrapper.copyToScratch(in);

            // The shared array is reused across calls and replaced only when it is too small. For
            // example, a 64-byte array with an output size of 80 is swapped for a new 80-byte
            // array, which is stored back for later calls.
            byte[] buffer = BufferCodecWrapper.sharedBuffers.get();
            int outLen = this.cipher.getOutputSize(len);
            if (buffer.length < outLen) {
                buffer = new byte[outLen];
                BufferCodecWrapper.sharedBuffers.set(buffer);
            }

            // doFinal returns how many bytes it wrote, so only that many bytes of the possibly
            // larger buffer reach out. doFinal also returns the Cipher to its initialized state,
            // so every call starts again from the same IV.
            out.writeBytes(buffer, outputOffset, cipher.doFinal(inArr, encodeOffset, len, buffer));
        } catch (Throwable throwable) {
            // Passes checked crypto exceptions on unchanged and undeclared.
            throw rethrow(throwable);
        }
    }

    // Looked up reflectively by its name "a" in bootstrap; decrypts and caches string i.
    private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the 64-bit key from the call-site seed. The same XOR constant appears in
        // initStrings.
        long key = seed ^ 2L ^ 0x75d2b4d3d27a4a50L;

        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder104.decode("", (byte) 107, 68));
            }

            byte[] keyBytesArr = new byte[8];
            // Splits key into 8 bytes, most significant first. For example, key 0x0102030405060708
            // gives {1,2,3,4,5,6,7,8}, because shifting left by 8*index and then right by 56
            // isolates byte index.
            keyBytesArr[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; ++index)
                keyBytesArr[index] = (byte) (key << index * 8 >>> 56);

            // Mode 2 is the library's decrypt mode, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytesArr)), new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[i];
    }

    @Override
    public ByteBuf decode(ByteBufAllocator byteBufAllocator, ByteBuf in) {
        try {
            int len = in.readableBytes();
            byte[] inArr = BufferCodecWrapper.copyToScratch(in);

            // A heap buffer is required, because doFinal writes straight into its backing array at
            // arrayOffset. The caller owns the returned buffer and must release it.
            ByteBuf buf = byteBufAllocator.heapBuffer(cipher.getOutputSize(len));
            // writerIndex is set to the byte count doFinal reports, which may be below the
            // capacity reserved by getOutputSize.
            buf.writerIndex(cipher.doFinal(inArr, decodeOffset, len, buf.array(), buf.arrayOffset()));
            return buf;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static void initStrings() {
        try {
            cipherKey = -931238785572482785L;

            // Same key derivation as in a, applied to the fixed cipherKey with no seed term.
            long key = cipherKey ^ 0x75d2b4d3d27a4a50L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytesArr = new byte[8];
            keyBytesArr[0] = (byte) (key >>> 56);
            for (int n = 1; n < 8; ++n)
                keyBytesArr[n] = (byte) (key << n * 8 >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytesArr)), new IvParameterSpec(new byte[8]));

            // Fills encryptedStrings, which a later Base64-decodes and decrypts for each index.
            for (int index = 0, strCount = 1; index < strCount; ++index) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoder104.decode("", (byte) 110, 68);
                        encryptedStrings[1] = StringDecoder15.decode("", (byte) 110, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder10.decode("", (byte) 110, 69);
                        encryptedStrings[1] = StringDecoder8.decode("", (byte) 110, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder7.decode("", (byte) 110, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder1.decode("", (byte) 110, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public CipherCodec(boolean encryption, byte[] keyBytes, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        int cipherMode = encryption ? encryptMode : decryptMode;
        // The key algorithm name is resolved through linked call site 0, and the transformation
        // name through call site 2.
        SecretKeySpec key = new SecretKeySpec(keyBytes, decryptSite0(keyAlgorithmSeed, keyMaterialSeed));

        this.cipher = Cipher.getInstance(decryptSite1(transformSeed, transformKeySeed ^ transformModeSeed));
        this.cipher.init(cipherMode, key, new IvParameterSpec(iv));
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Wraps the static method found by name in a MutableCallSite, adapted with asType to
            // the type the caller asked for. CallSiteLinkage.site then checks that type.
            return new MutableCallSite(lookup.findStatic(
                    CipherCodec.class,
                    new String(new byte[]{0x61}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder03.decode("", (byte) 52, 69), CipherCodec.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder9.decode("", (byte) 52, 65) + name + MessageDecoder.decode("", (byte) 52, 67) + type.toString(), e);
        }
    }

    /**
     * Because T is inferred at each call site, a checked throwable leaves without a throws clause.
     * The return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptSite0(int i, long seed) {
        MethodHandle target;
        // Slot 0 caches this site's linkage. On the first call it is linked through
        // bootstrapHandle, and a LinkageError is cached too, so every later call rethrows it from
        // get.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(i, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap method, which both decrypt sites share. A
     * reflective failure is turned into a LinkageError by failure and kept, so the lookup is
     * attempted only once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage =
                        CallSiteLinkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                CipherCodec.class, "", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type (int, long) -> String, which must equal the target type of the linked call site.
     * invokeExact below uses exactly this signature.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int i, long seed) {
        MethodHandle target;
        // Same scheme as decryptSite0, but it uses its own slot 2, so its call site is linked
        // separately.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(i, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, in one of three slots: 0
     * and 2 for the call sites, 1 for the bootstrap handle.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static CallSiteLinkage keep(int i, Object v, LinkageError e) {
            // compareAndSet lets only the first writer win. Returning the stored cell, not the new
            // one, makes racing threads all use the same result.
            cells.compareAndSet(i, null, new CallSiteLinkage(v, e));
            return cells.get(i);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Requires args[2] to be the requested MethodType. A non-CallSite result fails with
         * ClassCastException and a target type mismatch fails with WrongMethodTypeException. Both
         * are then wrapped in BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    MethodHandle target = ((CallSite) result).getTarget();
                    if (!target.type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only a bootstrap handle with at least two parameters and a Lookup first. The
         * result goes through an identity handle on the class in args[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2])
                            .invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
         * Otherwise the new error's cause is the original cause, or the exception itself when
         * there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            Throwable c = e.getCause();
            if (c instanceof LinkageError) {
                return (LinkageError) c;
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(c == null ? e : c);
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
