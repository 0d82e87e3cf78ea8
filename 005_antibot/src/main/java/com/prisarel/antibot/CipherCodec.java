/*
 * Wraps a javax.crypto Cipher as a buffer codec. The constructor picks encrypt or decrypt mode,
 * gets the algorithm and transformation names through two lazily linked call sites, and inits the
 * cipher with the given key and IV. copyInto runs a buffer's readable bytes through one doFinal
 * into a shared scratch array and appends them to a destination. allocate writes doFinal output
 * straight into a new heap buffer. Names come from a static table that is DES-decrypted once per
 * slot, and links or link failures are cached in three cells.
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

public class CipherCodec implements BufferCodec2 {

    /**
     * XORed with saltSeed to form the mask for the algorithm-name lookup; both are set by
     * Long.reverse in the static block.
     */
    private static long keyHigh;
    private static int inputOffset;
    private static int transformCell;
    private static int stringCount;
    private static long stringKey;
    private static long saltSeed;
    private static long algorithmSeed;
    private static int decryptMode;
    /**
     * Fixed to one direction at construction and shared by copyInto and allocate; Cipher is
     * stateful, so one codec should not be used from two threads at once.
     */
    private final Cipher cipher;
    private static int keyIndex;
    private static int outputOffset;
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    private static int stringTableSize;
    /**
     * Integer.reverse moves bit 31 of 0x80000000 to bit 0, giving 1, the Cipher.ENCRYPT_MODE
     * value; decryptMode reverses 0x40000000 to 2 the same way.
     */
    private static int encryptMode = Integer.reverse(-2147483648);
    private static int decodeOffset;

    /**
     * An unusable key or IV length surfaces from init as InvalidKeyException or
     * InvalidAlgorithmParameterException, and an unknown transformation from getInstance as
     * NoSuchAlgorithmException or NoSuchPaddingException.
     */
    public CipherCodec(boolean encoding, byte[] keyBytes, byte[] ivBytes)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        int mode = encoding ? encryptMode : decryptMode;
        String algorithm = decryptSiteA(keyIndex, saltSeed ^ keyHigh);
        SecretKeySpec cipherKey = new SecretKeySpec(keyBytes, algorithm);
        String transformation = decryptSiteB(transformCell, algorithmSeed);
        cipher = Cipher.getInstance(transformation);
        cipher.init(mode, cipherKey, new IvParameterSpec(ivBytes));
    }

    /**
     * invokeExact in the decryptSite methods needs the linked target to have exactly this (int,
     * long) to String type, or it throws WrongMethodTypeException.
     */
    private static MethodType decryptSiteType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    @Override
    public void copyInto(ByteBuf buffer, ByteBuf destination) {
        try {
            int inputLength = buffer.readableBytes();
            byte[] inputBytes = BufferCodecWrapper.copyReadable(buffer);
            // The scratch array only grows: if getOutputSize needs 120 bytes and the array holds
            // 64, a 120-byte array replaces it and is kept for later calls.
            byte[] output = (byte[]) BufferCodecWrapper.writeScratch.get();
            int expectedLength = cipher.getOutputSize(inputLength);
            if (output.length < expectedLength) {
                output = new byte[expectedLength];
                BufferCodecWrapper.writeScratch.set(output);
            }
            int written = cipher.doFinal(inputBytes, inputOffset, inputLength, output);
            // Only the written count is appended, since the scratch array may be longer than this
            // call's output.
            destination.writeBytes(output, outputOffset, written);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public ByteBuf allocate(ByteBufAllocator allocator, ByteBuf buffer) {
        try {
            int inputLength = buffer.readableBytes();
            byte[] inputBytes = BufferCodecWrapper.copyReadable(buffer);
            // Sized by getOutputSize so doFinal can write the whole result in one call.
            ByteBuf output = allocator.heapBuffer(cipher.getOutputSize(inputLength));
            byte[] array = output.array();
            // A heap buffer may be a view into a larger backing array, so array index arrayOffset
            // is buffer index 0.
            int arrayOffset = output.arrayOffset();
            int written = cipher.doFinal(inputBytes, decodeOffset, inputLength, array, arrayOffset);
            output.writerIndex(written);
            return output;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * T is inferred as RuntimeException at call sites, so checked exceptions escape undeclared;
     * the return type lets callers write throw rethrow(x) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 caches the linked call site for later callers. A LinkageError during linking is
     * stored instead, so every later call rethrows it rather than retrying.
     */
    private static String decryptSiteA(int siteId, long runtimeMask) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, runtimeMask);
        } catch (Throwable cause) {
            throw CallSiteLinker.passThrowable(cause);
        }
    }

    /**
     * Same scheme as decryptSiteA, but cached in cell 2, so the two sites link independently.
     */
    private static String decryptSiteB(int siteId, long runtimeMask) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2,
                        CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, runtimeMask);
        } catch (Throwable cause) {
            throw CallSiteLinker.passThrowable(cause);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by both sites; a reflective lookup failure is
     * turned into a LinkageError by failure and cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(CipherCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    // Call-site bootstrap that binds to the static string decryptor.
    private static Object bootstrapLinkerStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(CipherCodec.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(com.prisarel.antibot.StringDecoder04.decrypt("",
                    (byte) 4, 67), CipherCodec.class.getClassLoader()));
            // asType makes the site's type equal the requested type, which is what link compares
            // against.
            return new MutableCallSite(target.asType(type));
        } catch (Exception bootstrapError) {
            throw new RuntimeException(com.prisarel.antibot.StringDecoderC2.unscramble("", (byte) 4, 70) + name
                    + com.prisarel.antibot.StringDecoder152.unscramble("", (byte) 4, 70) + type.toString(), bootstrapError);
        }
    }

    /**
     * Runs only after both tables are allocated, and fills the encoded table that a later decrypts
     * per slot.
     */
    private static void initStrings() {
        try {
            stringKey = 3950001145576786376L;
            long maskedKey = stringKey ^ 0x229160fd0fb6c7deL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // The 64-bit key splits most significant byte first: byte i shifts left 8i bits to
            // drop higher bytes, then right 56, so i=1 yields bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (maskedKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (maskedKey << byteIndex * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // expectedLength is 1, so the loop runs once with tokenIndex 0, filling slots 0 and 1.
            int expectedLength = 1;
            for (int tokenIndex = 0; tokenIndex < expectedLength; tokenIndex++) {
                switch (tokenIndex) {
                    case 0:
                        encodedStrings[0] = com.prisarel.antibot.StringDecoder15.decode("", (byte) 24, 65);
                        encodedStrings[1] = com.prisarel.antibot.CipherErrorMessages.reveal("", (byte) 24, 69);
                        break;
                    case 1:
                        encodedStrings[0] = com.prisarel.antibot.StringDecoder1.unscramble("", (byte) 24, 70);
                        encodedStrings[1] = com.prisarel.antibot.StringDecoderE2.decode("", (byte) 24, 65);
                        break;
                    case 2:
                        encodedStrings[0] = com.prisarel.antibot.StringDecoder1.decode("", (byte) 24, 65);
                        break;
                    case 4:
                        encodedStrings[0] = Base64Decoder.unmask("", (byte) 24, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Decrypts the string in the given slot once and caches it; looked up by name from the call-site bootstrap.
    private static String a(int slot, long runtimeMask) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // keySeed is the caller's mask XORed with two constants, and its eight bytes become the
        // DES key.
        long keySeed = runtimeMask ^ 0x2cL ^ 0x229160fd0fb6c7deL;
        if (decodedStrings[slot] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception decryptError) {
                throw new RuntimeException(com.prisarel.antibot.SetupErrorText.decrypt("", (byte) 10, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (keySeed << byteIndex * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String encoded = encodedStrings[slot];
            // The slot text is Base64-decoded, decrypted in one doFinal and read as UTF-8, then
            // cached so each slot is decrypted once.
            byte[] encrypted = Base64.getDecoder().decode(encoded);
            byte[] decrypted = cipher.doFinal(encrypted);
            decodedStrings[slot] = new String(decrypted, StandardCharsets.UTF_8);
        }
        return decodedStrings[slot];
    }

    static {
        // Forms such as (0 >>> 231 | 0 << ~231 + 1) & ~0 reduce to 0, so every offset and keyIndex
        // is 0, while transformCell reverses to 1.
        decryptMode = Integer.reverse(1073741824);
        keyIndex = (0 >>> 231 | 0 << ~231 + 1) & ~0;
        saltSeed = Long.reverse(1410117154549566316L);
        keyHigh = Long.reverse(3746994889972252672L);
        transformCell = Integer.reverse(-2147483648);
        algorithmSeed = Long.reverse(2851269035308125036L);
        outputOffset = (0 >>> 208 | 0 << ~208 + 1) & ~0;
        inputOffset = Integer.reverse(0);
        decodeOffset = (0 >>> 14 | 0 << -14) & ~0;
        stringCount = Integer.reverse(1073741824);
        // Java masks int shift counts to five bits, so 128 and -128 both shift by 0 and this is 2;
        // stringCount is also 2, so both tables hold slots 0 and 1.
        stringTableSize = 2 >>> 128 | 2 << ~128 + 1;
        // Allocation must come before initStrings, which writes into encodedStrings.
        decodedStrings = new String[stringCount];
        encodedStrings = new String[stringTableSize];
        initStrings();
    }

    private static final class CallSiteLinker {

        /**
         * Cell 0 is the algorithm-name site, 1 the bootstrap handle and 2 the transformation site.
         */
        private static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * args[2] is the expected MethodType. A non-CallSite result or a mismatched target type is
         * thrown inside the try and so surfaces as BootstrapMethodError, while an Error passes
         * through unchanged.
         */
        static CallSite link(MethodHandle bootstrap, Object... args) {
            Object site;
            try {
                site = bootstrap.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    if (((CallSite) site).getTarget().type().equals(args[2])) {
                        return (CallSite) site;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            Object v;
            try {
                if ((bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    v = bootstrap.invokeWithArguments(args);
                    v = MethodHandles.identity((Class<?>) args[2]).invoke(v);
                    return v;
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static <T extends Throwable> RuntimeException passThrowable(Throwable e) throws T {
            throw (T) e;
        }

        /**
         * compareAndSet fills only an empty cell, so when threads race, the first result wins and
         * every caller returns it.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * A LinkageError cause is reused directly; otherwise the matching Error is chosen, falling
         * back to IncompatibleClassChangeError, with the original cause or the exception itself
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError res = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    res = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    res = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    res = new NoSuchFieldError(e.getMessage());
                }

                res.initCause(e.getCause() == null ? e : e.getCause());
                return res;
            }
        }
    }
}
