/*
 * Encrypts and decrypts packet bytes with a fresh IV for each message. decode2 fills iv from the
 * SecureRandom and writes it ahead of the ciphertext. encode reads that many leading bytes back as
 * the IV and decrypts the rest. The cipher transformation and key algorithm names are looked up at
 * construction through resolveCipherName and resolveKeyAlgorithm, which link a MutableCallSite via
 * bootstrap to the static method a; a DES-decrypts an entry of encodedStrings and caches it.
 * initStrings must therefore fill encodedStrings during class initialization, and CallSiteLinkage
 * stores each linking result so later calls reuse the first one stored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

/**
 * Each instance owns one Cipher and one iv array, and every encode or decode2 call reinitializes
 * both.
 */
public class PacketCipher implements BufferCodec2 {

    private static int encryptInputOffset = Integer.reverse(0);
    private static long transformSalt = Long.reverse(5353819695978713293L);

    private static long desKeySeed;
    private final SecretKeySpec key;
    private static int decryptMode = Integer.reverse(0x40000000);
    private final Cipher cipher;
    /**
     * Java keeps only the low five bits of an int shift distance, so 255 acts as 31 and -255 as 1.
     * 0x80000000 >>> 31 is 1 and 0x80000000 << 1 overflows to 0, so the field is 1; decode2 passes
     * it to cipher.init as the opmode.
     */
    private static int encryptMode = 0x80000000 >>> 255 | 0x80000000 << -255;
/**
 * Both shifts of 0 give 0, so resolveCipherName asks a for slot 0.
 */
private static int transformIndex = 0 >>> 51 | 0 << -51;
    private static int encryptOutputOffset = Integer.reverse(0);
    private final SecureRandom random;
    private static int decryptInputOffset = 0 >>> 27 | 0 << -27 & ~0;
    /**
     * The shift distances mask to 204 & 31 = 12 and -204 & 31 = 20. 4096 >>> 12 is 1, and 4096 <<
     * 20 is 2^32, which wraps to 0, so the index is 1: the slot resolveKeyAlgorithm asks a for.
     */
    private static int algorithmIndex = 4096 >>> 204 | 4096 << -204;
    /**
     * The size is assigned inside this initializer, so decodedCacheSize already holds it; the
     * later declaration of decodedCacheSize has no initializer and does not reset it. A null entry
     * means the slot has not been decrypted yet.
     */
    private static String[] decodedStrings = new String[decodedCacheSize = Integer.reverse(0x40000000)];
    private final byte[] iv;
    private static int decodedCacheSize;
    private static int encodedCacheSize = Integer.reverse(0x40000000);

    private static long algorithmSalt = Long.reverse(5353819695978713293L);
    static {
        initStrings();
    }
    private static String[] encodedStrings;
    /**
     * Runs once from the static initializer, before any constructor call can reach a.
     */
    private static void initStrings() {
        try {
            desKeySeed = -5545986903139339668L;
            long key = PacketCipher.desKeySeed;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The 64-bit seed, after this XOR, becomes the DES key, read big-endian one byte at a
            // time.
            key ^= 0xbea2b1c0d449b4adL;
            byte[] cipherKey = new byte[8];
            for (int i = 0; i < cipherKey.length; ++i) {
                // Shifting left by i*8 and then unsigned-right by 56 picks byte i from the top.
                // For key 0x0102030405060708, i = 2 gives 0x03.
                cipherKey[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(cipherKey)), new IvParameterSpec(new byte[8]));
            // Sized by the same expression as decodedStrings, so slots 0 and 1 index both arrays
            // alike.
            encodedStrings = new String[encodedCacheSize = Integer.reverse(0x40000000)];
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringCipherA2.decode("", (byte) 0x7A, 70);
                        encodedStrings[1] = StringCipherC.decode("", (byte) 122, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderI.decode("", (byte) 122, 65);
                        encodedStrings[1] = StringCipherB2.decode("", (byte) 122, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderG.decode("", (byte) 122, 68);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = MessageDecoder.decode("", (byte) 122, 69);
                    }
                }
            }
        } catch (Throwable throwable) {
            // A non-Error throwable leaving a static initializer reaches callers as
            // ExceptionInInitializerError, and the class cannot be used afterwards.
            throw PacketCipher.rethrow(throwable);
        }
    }

    @Override
    public ByteBuf encode(ByteBufAllocator alloc, ByteBuf buf) {
        try {
            // The IV must be read first, so that readableBytes below counts only the ciphertext
            // that follows it; this mirrors decode2, which writes the IV before the ciphertext.
            buf.readBytes(this.iv);
            this.cipher.init(decryptMode, this.key, new IvParameterSpec(this.iv));
            int length = buf.readableBytes();
            byte[] read = BufferCodec.readToArray(buf);
            // getOutputSize is an upper bound, so the heap buffer is large enough but may be
            // longer than the plaintext.
            ByteBuf buffer = alloc.heapBuffer(this.cipher.getOutputSize(length));
            // doFinal returns the number of bytes actually written, and setting writerIndex to it
            // hides any unused tail of the buffer. The output starts at arrayOffset because a heap
            // buffer may sit inside a larger backing array.
            buffer.writerIndex(this.cipher.doFinal(read, decryptInputOffset, length, buffer.array(), buffer.arrayOffset()));
            return buffer;
        } catch (Throwable throwable) {
            throw PacketCipher.rethrow(throwable);
        }
    }

    /**
     * ivLength fixes how many bytes each message carries before its ciphertext. Both peers must
     * use the same value, since encode reads exactly iv.length bytes.
     */
    public PacketCipher(SecureRandom random, byte[] key, int ivLength) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.random = random;
        // Resolving goes through a linked call site to a, which DES-decrypts and caches the name
        // in the chosen slot.
        this.cipher = Cipher.getInstance(PacketCipher.resolveCipherName(transformIndex, transformSalt));
        this.key = new SecretKeySpec(key, resolveKeyAlgorithm(algorithmIndex, algorithmSalt));
        this.iv = new byte[ivLength];
    }

    /**
     * Bootstrap that links a resolver call site to the static string decoder {@code a}.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The resolver type must match the descriptor used here, or asType fails and the catch
            // reports the call-site name and type.
            MethodHandle handle = lookup.findStatic(PacketCipher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageDecoder2.decode("", (byte) 49, 66), PacketCipher.class.getClassLoader()));
            // A MutableCallSite is returned so that CallSiteLinkage.site can check its target type
            // against the requested one.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder1.decode("", (byte) 49, 69) + name + StringDecoderG.decrypt("", (byte) 49, 65) + type.toString(), e);
        }
    }

    private static String resolveKeyAlgorithm(int index, long salt) {
        // Cell 2 caches the call site for the key algorithm, and cell 0 caches the one for the
        // cipher name. A stored LinkageError is rethrown by get on every later call, so a failed
        // link does not retry.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which site has already checked
            // against resolverType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveCipherName(int index, long salt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by both resolvers. Reflective failures are turned
     * into LinkageErrors so that they can be stored and rethrown like the others.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(PacketCipher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType resolverType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Decrypts the string in the given slot once and caches it.
     */
    private static String a(int slot, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // These two XORs turn the call's salt into the DES key bytes, in the same way as
        // initStrings.
        salt ^= 0x3eL;
        salt ^= 0xbea2b1c0d449b4adL;
        // Decryption happens only on the first request for a slot; later calls return the cached
        // string. Two threads may both decrypt the same slot, each writing an equal value.
        if (decodedStrings[slot] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringCipherA.decode("", (byte) 82, 70));
            }
            byte[] cipherKey = new byte[8];
            // Same big-endian split as initStrings: byte 0 is bits 63 to 56 of salt.
            cipherKey[0] = (byte) (salt >>> 56);
            int i = 1;
            while (i < cipherKey.length) {
                cipherKey[i] = (byte) (salt << i * 8 >>> 56);
                ++i;
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(cipherKey)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption, and the plaintext bytes are
            // read as UTF-8.
            PacketCipher.decodedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(PacketCipher.encodedStrings[slot])), StandardCharsets.UTF_8);
        }
        return decodedStrings[slot];
    }

    @Override
    public void decode2(ByteBuf buf, ByteBuf out) {
        try {
            // A new random IV is drawn for every message and overwrites the shared iv array, which
            // is then sent in the clear ahead of the ciphertext.
            this.random.nextBytes(this.iv);
            this.cipher.init(encryptMode, this.key, new IvParameterSpec(this.iv));
            out.writeBytes(this.iv);
            int length = buf.readableBytes();
            byte[] read = BufferCodec.readToArray(buf);
            // The reused array from BufferCodec.sharedBuffers is replaced by a larger one, and
            // stored back, only when it is smaller than getOutputSize. The array therefore only
            // grows.
            byte[] buffer = BufferCodec.sharedBuffers.get();
            int outputSize = this.cipher.getOutputSize(length);
            if (buffer.length < outputSize) {
                buffer = new byte[outputSize];
                BufferCodec.sharedBuffers.set(buffer);
            }
            // Only the count returned by doFinal is copied, so stale bytes left in the reused
            // array never reach out.
            out.writeBytes(buffer, encryptOutputOffset, this.cipher.doFinal(read, encryptInputOffset, length, buffer));
        } catch (Throwable throwable) {
            throw PacketCipher.rethrow(throwable);
        }
    }

    /**
     * Rethrows any throwable unchanged, without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // Because of erasure the cast to T is unchecked, so checked exceptions escape without a
        // throws clause. The declared RuntimeException return lets callers write throw.
        throw (T) throwable;
    }

    /**
     * Shared record of one linking attempt: either a result value or the LinkageError that stopped
     * it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value,
                                    LinkageError error) {
            // compareAndSet keeps only the first record stored for a slot. A thread that loses the
            // race returns the winner's record, so every caller sees the same outcome.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name and type, so arguments[2] is the MethodType the call site's
         * target must match exactly.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object linked = bootstrap.invokeWithArguments(arguments);
                if (!(linked instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) linked).getTarget().type()
                        .equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return linked;
            } catch (Error vmError) {
                throw vmError;
            } catch (Throwable expectation) {
                throw new BootstrapMethodError(expectation);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup, then converts its result to the
         * class in arguments[2] through an identity handle. The conversion throws if the result
         * does not fit that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object loaded = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(loaded);
            } catch (Error vmError) {
                throw vmError;
            } catch (Throwable expectation) {
                throw new BootstrapMethodError(expectation);
            }
        }

        static LinkageError failure(ReflectiveOperationException reason) {
            // A cause that is already a LinkageError is returned as it is. Otherwise
            // IllegalAccess, NoSuchMethod and NoSuchField exceptions map to their Error
            // counterparts, and anything else maps to IncompatibleClassChangeError.
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError) reason.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(
                    reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                converted = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(reason.getMessage());
            }
            // The original cause, or the exception itself when there is none, stays attached for
            // diagnosis.
            converted.initCause(reason.getCause() == null ? reason
                    : reason.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure)
                throws T {
            throw (T) failure;
        }
    }
}
