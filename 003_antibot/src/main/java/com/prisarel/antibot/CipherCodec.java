/*
 * Encrypts and decrypts packet bodies as a PacketCodec, using one Cipher, one key and one IV array
 * held by each instance. The constructor gets the cipher transformation and key algorithm names
 * from decryptCallSiteA and decryptCallSiteB. These link a MutableCallSite once through bootstrap
 * to the static method a, which decrypts the Base64 entries of encodedStrings on first use and
 * caches them in decodedStrings. encode reads the IV from the head of its input and runs the
 * cipher over the rest. decode3 fills the IV with random bytes, writes it first and then appends
 * the cipher output. Both calls reuse the same IV array and Cipher, so one instance must not serve
 * several threads at once.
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
import java.security.SecureRandom;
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

public class CipherCodec implements PacketCodec {

    private static int keySalt = (0 >>> 76 | 0 << -76) & ~0;
    private static long ivSeed = Long.reverse(-6328122971239664215L);
    private static int keyMask = Integer.reverse(Integer.MIN_VALUE);
    private static int keyMaskB = Integer.reverse(-1);
    private static long keySeed = Long.reverse(-6328122971239664215L);
    private static int encryptMode = Integer.reverse(Integer.MIN_VALUE);
    private static int encryptOutputOffset = (0 >>> 199 | 0 << -199) & ~0;
    private static int encryptInputOffset = Integer.reverse(0);
    private static int decryptMode = Integer.reverse(1073741824);
    private static int decryptInputOffset = (0 >>> 156 | 0 << -156) & ~0;
    private static int decodedStringCount = Integer.reverse(1073741824);
    private static int encodedStringCount = (8192 >>> 172 | 8192 << ~172 + 1) & ~0;
    /**
     * decodedStrings caches the results of a by index, and encodedStrings holds the Base64 inputs
     * that initStrings fills in.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    /**
     * Both arrays are sized before initStrings runs, because initStrings writes into
     * encodedStrings and a later reads it by index.
     */
    private static long stringSeed; static {
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initStrings();
    }

    /**
     * The same Cipher serves both directions and is reinitialized with a fresh IvParameterSpec on
     * every call.
     */
    private final Cipher cipher;
    private final SecureRandom random;
    /**
     * Holds ivSize bytes and is overwritten on each call, so its contents are only meaningful
     * during a single encode or decode3.
     */
    private final byte[] iv;
    private final SecretKeySpec key;

    /**
     * The key bytes are wrapped as given, so a length the algorithm rejects fails at cipher.init
     * rather than here; random is used only by decode3.
     */
    public CipherCodec(SecureRandom random, byte[] key, int ivSize) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.random = random;
        this.cipher = Cipher.getInstance(decryptCallSiteA(keySalt, ivSeed));
        this.key = new SecretKeySpec(key, decryptCallSiteB(keyMask & keyMaskB, keySeed));
        this.iv = new byte[ivSize];
    }

    /**
     * Finds a static method of this class whose descriptor comes from ChannelStringsB, adapts it
     * to the requested type with asType and wraps it in a MutableCallSite. Any lookup failure
     * becomes a RuntimeException whose message includes name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(CipherCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChannelStringsB.decode("", (byte) 118, 68), CipherCodec.class.getClassLoader()))
                            .asType(type)
            );
        } catch (Exception exception) {
            throw new RuntimeException(MessageSender.decode("", (byte) 118, 70) + name + StringDecoderG.decode("", (byte) 118, 67) + type.toString(), exception);
        }
    }

    /**
     * Expects the input to be ivSize IV bytes followed by the cipher input. For example, with
     * ivSize 16 and 48 readable bytes, 32 bytes go through doFinal. An input shorter than ivSize
     * makes readBytes throw. The output is a heap buffer so that array() is valid; it is sized by
     * getOutputSize as an upper bound, and writerIndex is then set to the count doFinal actually
     * wrote. Checked exceptions escape unwrapped through sneakyThrow.
     */
    @Override
    public ByteBuf encode(ByteBufAllocator allocator, ByteBuf in) {
        try {
            ByteBuf out;
            in.readBytes(this.iv);
            this.cipher.init(decryptMode, this.key, new IvParameterSpec(this.iv));
            int byteCount = in.readableBytes();
            byte[] in0 = BufferCodecWrapper.copyIntoThreadBuffer(in);
            out = allocator.heapBuffer(this.cipher.getOutputSize(byteCount));
            out.writerIndex(this.cipher.doFinal(in0, decryptInputOffset, byteCount, out.array(), out.arrayOffset()));
            return out;
        } catch (Throwable throwable) {
            throw CipherCodec.sneakyThrow(throwable);
        }
    }

    /**
     * Output is the IV followed by the cipher output, so its length is ivSize plus the doFinal
     * count.
     */
    @Override
    public void decode3(ByteBuf in, ByteBuf out) {
        try {
            // A new random IV on every call is why the IV must be written ahead of the data: the
            // reading side recovers it from there.
            this.random.nextBytes(this.iv);
            this.cipher.init(encryptMode, this.key, new IvParameterSpec(this.iv));
            out.writeBytes(this.iv);
            int byteCount = in.readableBytes();
            byte[] inArray = BufferCodecWrapper.copyIntoThreadBuffer(in);
            // The thread-local output array is replaced only when it is too small, and the new one
            // is stored back so later calls on the thread reuse it.
            byte[] outArray = BufferCodecWrapper.decodeBuffers.get();
            int outputSize = this.cipher.getOutputSize(byteCount);
            if (outArray.length < outputSize) {
                outArray = new byte[outputSize];
                BufferCodecWrapper.decodeBuffers.set(outArray);
            }
            out.writeBytes(outArray, encryptOutputOffset, this.cipher.doFinal(inArray, encryptInputOffset, byteCount, outArray));
        } catch (Throwable throwable) {
            throw CipherCodec.sneakyThrow(throwable);
        }
    }

    /**
     * The unchecked cast to T is erased, so the original throwable is thrown as-is without
     * wrapping; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Builds an 8-byte DES key from the seed in big-endian order, then fills encodedStrings.
     * Because n is 1, only case 0 runs, and it sets indices 0 and 1.
     */
    private static void initStrings() {
        try {
            stringSeed = -7661570474769402847L;
            long cipherSeed = stringSeed ^ 0x5c33e95cb8d6ea96L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherSeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then unsigned-right by 56 isolates the i-th most
                // significant byte; for example, i = 1 drops the top byte and keeps the next one.
                keyBytes[i] = (byte) ((cipherSeed << (i * 8)) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringDecoderB.decode("", (byte) 94, 65);
                        encodedStrings[1] = ChannelStringsA.decode("", (byte) 94, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoder8.decode("", (byte) 94, 66);
                        encodedStrings[1] = ChannelStringsE.decode("", (byte) 94, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = CipherUtil.decode("", (byte) 94, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderB.decrypt("", (byte) 94, 66);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw CipherCodec.sneakyThrow(throwable);
        }
    }

    // Lazily decrypts and caches the string at the given index; looked up by name from bootstrap.
    private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The salt passed in selects the key, which is derived with the same byte extraction as in
        // initStrings.
        long cipherSeed = salt ^ 0x34 ^ 0x5c33e95cb8d6ea96L;
        // The cache check is not synchronized, so concurrent first calls for an index may each
        // decrypt it, and the last write stays.
        if (decodedStrings[index] == null) {
            SecretKeyFactory keyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderG.decrypt("", (byte) 48, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherSeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((cipherSeed << (i * 8)) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Uses slot 0 and links only once. A LinkageError is stored so that later calls rethrow it
     * immediately instead of retrying. invokeExact needs the (int, long)String type, which site
     * has already checked against decryptType.
     */
    private static String decryptCallSiteA(int salt, long seed) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) try {
            link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError error) {
            link = CallSiteLinkage.keep(0, null, error);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(salt, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses slot 1. A ReflectiveOperationException from the lookup is turned into the matching
     * LinkageError by failure and kept like any other linkage error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) try {
            link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CipherCodec.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
            link = CallSiteLinkage.keep(1, null, error);
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptType() {
        Class<?>[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same as decryptCallSiteA but on slot 2, so each of the two callers links its own call site.
     */
    private static String decryptCallSiteB(int salt, long seed) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) try {
            link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError error) {
            link = CallSiteLinkage.keep(2, null, error);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(salt, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Each slot of the three-element atomic array holds either a linked value or the LinkageError
     * raised while linking it.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps whichever result was stored first when threads race, and the
            // stored cell is returned, so every caller sees the same linkage.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed linkage fails the same way each
         * time.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * args[2] is the MethodType passed by the callers. The result must be a CallSite whose
         * target has exactly that type. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects bootstrap handles with fewer than two parameters or without Lookup first, then
         * casts the bootstrap result through an identity handle for the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception type is mapped:
         * IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Works like sneakyThrow: it rethrows the throwable unchanged while looking like a return
         * to the compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

}
