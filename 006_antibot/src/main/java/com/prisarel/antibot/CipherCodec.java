/*
 * Encrypts and decrypts Netty buffers with a symmetric cipher that uses a fresh random IV for each
 * message. encrypt writes the IV ahead of the ciphertext, and decrypt reads it back from the front
 * before decrypting the rest. The cipher transformation and key algorithm names are fetched at
 * construction through two lazily linked call sites. Both resolve to the static method a, which
 * decrypts entries of a Base64 string table with a key built from a long seed and caches the
 * result. Each instance reinitializes one Cipher and one IV array on every call, so an instance
 * must not be used from two threads at once.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import lombok.SneakyThrows;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherCodec implements BufferTransform {
    /**
     * Start offset into the shared output array when copying ciphertext to the output buffer.
     */
    private static int zeroOffset = Integer.reverse(0);

    private final Cipher cipher;
    private final SecureRandom random;
    /**
     * Reused for every message: filled with random bytes on encrypt and overwritten by the
     * incoming IV on decrypt. Its length, the ivSize given to the constructor, fixes how many
     * leading bytes decrypt consumes.
     */
    private final byte[] iv;
    private final SecretKeySpec keySpec;

    public CipherCodec(SecureRandom random, byte key[], int ivSize) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.random = random;
        // The transformation name comes from decodeSiteA, which links its call site on first use
        // and keeps it in slot 0 of CallSiteCell.cells.
        this.cipher = Cipher.getInstance(decodeSiteA(transformIndex, seedB ^ seedD));
        // The key algorithm name comes from decodeSiteB through slot 2. Any link or decode failure
        // propagates out of the constructor, so no partly built codec is returned.
        this.keySpec = new SecretKeySpec(key, decodeSiteB(siteIndexE & siteMaskF, seedG));
        this.iv = new byte[ivSize];
    }

    @Override
    @SneakyThrows
    public void encrypt(ByteBuf buf, ByteBuf output) {
        // Each message gets new IV bytes, written in clear before the ciphertext so the receiving
        // decrypt can read them back.
        random.nextBytes(iv);
        cipher.init(encryptMode, keySpec, new IvParameterSpec(iv));
        output.writeBytes(iv);
        int inLen = buf.readableBytes();
        byte[] in = ByteBufWrapper.copyToScratch(buf);
        byte[] outBuf = ByteBufWrapper.sharedBuffers.get();
        // getOutputSize is an upper bound for what doFinal produces, so an array at least that
        // large always holds the result. The grown array is stored back so later calls reuse it.
        int neededSize = cipher.getOutputSize(inLen);
        if (outBuf.length < neededSize) {  //If isn't big enough, create a bigger one and share it
            outBuf = new byte[neededSize];
            ByteBufWrapper.sharedBuffers.set(outBuf);
        }
        // Only the bytes actually written are copied out, because the shared array may be longer
        // than this message's ciphertext.
        int written = cipher.doFinal(in, encryptInputOffset, inLen, outBuf);

        //Write output
        output.writeBytes(outBuf, zeroOffset, written);
    }

    /**
     * These seeds are reversed at class initialization. decodeSiteA receives seedB ^ seedD as its
     * seed argument, and decodeSiteB receives seedG.
     */
    private static long seedB = Long.reverse(6017042948128633379L);
    private static long seedD = Long.reverse(2594073385365405696L);
    private static long seedC;
    private static long seedG = Long.reverse(8611116333494039075L);
    private static int stringCount;
    private static int cacheSize;
    /**
     * Cache of decrypted strings indexed like encodedStrings. A null slot means not yet decoded,
     * and a fills it on the first request.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertext of each string, written by initStrings into an array of stringCount slots.
     */
    private static String[] encodedStrings;
    /**
     * Passed as the mode to cipher.init in encrypt.
     */
    private static int encryptMode = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Passed as the mode to cipher.init in decrypt.
     */
    private static int decryptMode = Integer.reverse(1073741824);
    private static int encryptInputOffset = 0 >>> 226 | 0 << -226 & ~0;
    private static int decryptInputOffset = 0 >>> 121 | 0 << -121 & ~0;
    private static int transformIndex = 0 >>> 228 | 0 << ~228 + 1;
    private static int siteIndexE = 67108864 >>> 122 | 67108864 << -122 & ~0;
    private static int siteMaskF = -1 >>> 196 | -1 << -196;


    static {
        cacheSize = 8192 >>> 108 | 8192 << -108;
        stringCount = 2 >>> 128 | 2 << ~128 + 1;
        // Both arrays are allocated before initStrings runs, since it writes straight into
        // encodedStrings.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[stringCount];
        // Runs during class initialization, so any exception here surfaces as an error the first
        // time CipherCodec is loaded.
        initStrings();
    }

    @SneakyThrows
    private static void initStrings() {
        seedC = -4301044840261811766L;
        long seed = seedC ^ 0xbdd53a55e22c1569L;
        final Cipher cipher;
        final SecretKeyFactory skf;
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

        // The 8 key bytes are the long's bytes from most to least significant. Byte i is isolated
        // by shifting left 8·i and then right 56, so a seed of 0x0102030405060708L gives the bytes
        // 1 through 8.
        byte[] key = new byte[8];
        key[0] = (byte) (seed >>> 56);
        for (int i = 1; i < 8; ++i) key[i] = (byte) ((seed << i * 8) >>> 56);
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(key)),
                new javax.crypto.spec.IvParameterSpec(new byte[8]));

        // Fill the table of encoded strings
        for (int stage = 0; stage < 1; stage++) {
            switch (stage) {
                case 0:
                    // Writes go to indexes 0 and 1 only, which must stay within the stringCount
                    // slots encodedStrings was created with.
                    encodedStrings[0] = StringVault.decode("", (byte) 65, 69);
                    encodedStrings[1] = StringMask.decode("", (byte) 65, 69);
                    break;
                case 4:
                    encodedStrings[0] = StringShuffle.decode("", (byte) 65, 66);
                    break;
                case 1:
                    encodedStrings[0] = StringSeal.decode("", (byte) 65, 68);
                    encodedStrings[1] = StringLock.decode("", (byte) 65, 67);
                    break;
                case 2:
                    encodedStrings[0] = StringDecoder.decode("", (byte) 65, 69);
                    break;
            }
        }
    }

    // Resolved by name from bootstrap(), so it keeps the name "a"
    private static String a(int index, long seed)
            throws java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException,
            java.security.spec.InvalidKeySpecException,
            javax.crypto.BadPaddingException,
            javax.crypto.IllegalBlockSizeException {
        // The seed is XORed with 0x24 as well as the constant initStrings uses, and the index only
        // selects the slot. The first request for an index decrypts and stores the string, and
        // later requests return the cached value without touching the cipher.
        long seedT = seed ^ 0x24L ^ 0xbdd53a55e22c1569L;
        if (decodedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is rethrown as an unchecked
                // exception with a fixed message.
                throw new RuntimeException(StringGuard.decode("", (byte) 74, 65));
            }

            byte[] key = new byte[8];
            key[0] = (byte) (seedT >>> 56);
            for (int i = 1; i < 8; ++i) key[i] = (byte) ((seedT << i * 8) >>> 56);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(key)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8 before it is stored in the
            // cache.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    @SneakyThrows
    public ByteBuf decrypt(ByteBufAllocator allocator, ByteBuf buf) {
        //Read IV
        buf.readBytes(iv);

        //Initialize decryption
        cipher.init(decryptMode, keySpec, new IvParameterSpec(iv));

        //Decrypt buffer
        int inLen = buf.readableBytes();
        // inLen is taken after the IV has been read, so it counts only the ciphertext.
        byte[] in = ByteBufWrapper.copyToScratch(buf);
        // A heap buffer is requested so its backing array can be handed straight to doFinal. Its
        // size comes from getOutputSize, an upper bound.
        ByteBuf result = allocator.heapBuffer(cipher.getOutputSize(inLen));
        // Output starts at arrayOffset because a pooled heap buffer may be a slice of a larger
        // shared array.
        int written = cipher.doFinal(in, decryptInputOffset, inLen, result.array(), result.arrayOffset());
        // The writer index is set to the bytes actually produced, which can be fewer than the
        // buffer's capacity.
        result.writerIndex(written);
        // The caller receives a new reference-counted buffer and is responsible for releasing it.
        return result;
    }

    /**
     * Looks up the static method a using the descriptor from StringDecoder.unscramble and adapts
     * it to the requested type with asType. The result is wrapped in a MutableCallSite, and any
     * failure becomes a RuntimeException whose message includes the site's name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CipherCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder.unscramble("", (byte) 115, 66), CipherCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringCrypt.decode("", (byte) 115, 65) + name + StringKey.decode("", (byte) 115, 66) + type.toString(), e);
        }
    }

    // Lazily linked call sites and method handles, one cell per slot
    private static final class CallSiteCell {
        /**
         * There are three slots: 0 and 2 hold the call sites for decodeSiteA and decodeSiteB, and
         * 1 holds the bootstrap method handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(3);
        final Object value;
        /**
         * Non-null when linking failed. get rethrows it, so a failed slot is never relinked.
         */
        final LinkageError ofValue;

        CallSiteCell(Object value, LinkageError ofValue) {
            this.value = value;
            this.ofValue = ofValue;
        }

        /**
         * compareAndSet keeps the first cell stored in a slot. If two threads race, the later cell
         * is discarded and both callers return the winner, so everyone sees the same value or
         * error.
         */
        static CallSiteCell keep(final int index, final Object value, final LinkageError ofValue) {
            cells.compareAndSet(index, null, new CallSiteCell(value, ofValue));
            return cells.get(index);
        }

        Object get() {
            if (ofValue != null) {
                throw ofValue;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals args[2]. Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                else if (!(((CallSite) result).getTarget().type().equals(args[2])))
                    throw new WrongMethodTypeException();

                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. Its result passes through an identity handle of type args[2], which casts it
         * to that class.
         */
        static Object constant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause if there is one. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching Error, falling back to
         * IncompatibleClassChangeError, and keeps the root cause attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();

            LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException)
                linkage = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                linkage = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                linkage = new NoSuchFieldError(e.getMessage());

            return (LinkageError) linkage.initCause(e.getCause() == null ? e : e.getCause());
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Links slot 0 on the first call, then invokes its target. invokeExact needs the static types
     * (int, long) returning String, which the parameters and the cast supply.
     */
    private static String decodeSiteA(int cellIndex, long cellSeed) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()),
                        null);
            } catch (LinkageError e) {
                // The link failure is cached, so the next call rethrows it from cell.get instead
                // of trying again.
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, cellSeed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Resolves the bootstrap handle once and caches it in slot 1. A reflective failure is
        // converted to the matching LinkageError and cached too, so later calls rethrow that same
        // error.
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(CipherCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches the (Lookup, String, MethodType) parameters that bootstrap declares, with an
        // Object return.
        return MethodType.methodType(Object.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class);
    }

    private static MethodType stringSiteType() {
        // Call-site type (int, long) returning String, the same shape as the signature of a.
        return MethodType.methodType(String.class,
                new Class<?>[]{
                        int.class,
                        long.class
                });
    }

    /**
     * Works like decodeSiteA but is cached in slot 2, so each of the two name lookups links its
     * own call site.
     */
    private static String decodeSiteB(int cellIndex, long cellSeed) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, cellSeed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
}
