/*
 * Wraps a javax.crypto Cipher so Netty ByteBuf frames can be encrypted or decrypted, with one
 * Cipher per instance set up from a caller's key and IV. The key algorithm and transformation
 * names come from callAlgorithm and callTransform, which each link a MutableCallSite once through
 * bootstrap and invoke its target with an (int, long) pair set in the static initializer. Method a
 * lazily DES-decrypts Base64 entries of encodedStrings into decodedStrings. Class initialization
 * must finish, and that includes initStrings filling encodedStrings, before any constructor call,
 * because the constructor reads those static fields. encode allocates a fresh heap buffer, while
 * decode10 writes through a per-thread scratch array.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherCodec2 implements ByteBufCipher {

    /**
     * One instance per codec and direction, reused for every frame; under the JCE contract each
     * doFinal completes one whole operation and returns the cipher to its initialized state, so
     * every frame is handled on its own.
     */
    private final Cipher cipher;
    /**
     * Java masks an int shift distance to its low five bits, so x >>> n | x << (~n + 1) is a right
     * rotation of x by n; the same pattern recurs in the static initializer.
     */
    private static int encryptMode = 268435456 >>> 92 | 268435456 << ~92 + 1;
    private static int encodedCount, saltInt;
    private static long saltLong;
    private static int decodedCount;
    private static int decodeOutputOffset;
    private static long stringKey;

    /**
     * Picks the encrypt or decrypt mode constant, names the key algorithm through callAlgorithm,
     * then creates the Cipher from the callTransform name and initializes it with the IV; any JCE
     * exception from these steps reaches the caller.
     */
    public CipherCodec2(boolean forEncryption, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        int mode = forEncryption ? encryptMode : decryptMode;
        SecretKeySpec keySpec = new SecretKeySpec(key, callAlgorithm(saltInt, saltLong));

        this.cipher = Cipher.getInstance(callTransform(transformInt, transformLong));
        this.cipher.init(mode, keySpec, new IvParameterSpec(iv));
    }

    // Decodes and caches the string table entry at the given index; looked up by name from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with a char and a fixed long before the 64-bit result becomes an
        // eight-byte DES key.
        long key = seed ^ 'R' ^ 0x7353ee585ab69792L;
        // Each index is decoded once and cached in decodedStrings; an index outside the table
        // throws ArrayIndexOutOfBoundsException before any decryption.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC.decode("", (byte) 84, 67));
            }

            byte[] b8 = new byte[8];
            b8[0] = (byte) (key >>> 56);
            // Unpacks the long big-endian: byte i is bits 63-8i down to 56-8i, so
            // 0x0102030405060708L gives {1,2,3,4,5,6,7,8}.
            for(int i = 1; i < 8; i++) {
                b8[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, and that IV is the same for every table entry.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(b8)), new IvParameterSpec(new byte[8]));

            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initStrings() {
        try {
            stringKey = 1501712530692741235L;

            // Same key derivation as in a, minus the char mixed into a's seed.
            long key = stringKey ^ 0x7353ee585ab69792L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] b8 = new byte[8];
            b8[0] = (byte) (key >>> 56);
            for(int i = 1; i < 8; i++) {
                b8[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(b8)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for(int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        // Fills the two entries of encodedStrings with the Base64 text that a
                        // later decrypts.
                        encodedStrings[0] = StringDecoder10.decode("", (byte) 68, 66);
                        encodedStrings[1] = EncodedStrings13.decode("", (byte) 68, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoder10.decode("", (byte) 68, 66);
                        encodedStrings[1] = BootstrapTextsC.decode("", (byte) 68, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderI.decode("", (byte) 68, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecryptorP.decode("", (byte) 68, 68);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Rethrows any failure unchanged, checked or not, so class initialization fails with
            // the original exception.
            throw sneakyThrow(t);
        }
    }

    @Override
    public ByteBuf encode(ByteBufAllocator ctx, ByteBuf msg) {
        try {
            // The message's readable length is the cipher input length and also sizes the output
            // buffer.
            int input = msg.readableBytes();
            byte[] in0 = com.prisarel.antibot.FrameCodecDelegate.toByteArray(msg);

            // getOutputSize gives an upper bound for this input, so doFinal cannot overflow the
            // buffer's backing array.
            ByteBuf out = ctx.heapBuffer(cipher.getOutputSize(input));
            // doFinal writes directly into the backing array at arrayOffset, so this depends on
            // the allocator returning a heap buffer; the byte count it returns becomes the writer
            // index.
            out.writerIndex(cipher.doFinal(in0, encodeInputOffset, input, out.array(), out.arrayOffset()));
            return out;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void decode10(ByteBuf msg, ByteBuf out) {
        try {
            int input = msg.readableBytes();
            byte[] in0 = com.prisarel.antibot.FrameCodecDelegate.toByteArray(msg);

            // The per-thread scratch array is reused across calls and is replaced, then stored
            // back, only when it is smaller than this frame needs.
            byte[] heapIn = com.prisarel.antibot.FrameCodecDelegate.threadBuffer.get();
            int neededSize = cipher.getOutputSize(input);
            if (heapIn.length < neededSize) {
                heapIn = new byte[neededSize];
                com.prisarel.antibot.FrameCodecDelegate.threadBuffer.set(heapIn);
            }
            // Only the byte count returned by doFinal is copied, so any stale bytes past it in the
            // scratch array never reach out.
            out.writeBytes(heapIn, decodeOutputOffset, cipher.doFinal(in0, decodeInputOffset, input, heapIn));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup l, String name, MethodType type) {
        try {
            MethodHandle mh = l.findStatic(CipherCodec2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringDecoderE.decode("", (byte) 0x33, 0x45), CipherCodec2.class.getClassLoader()));
            // asType adapts the found handle to the type the caller asked for; any lookup or
            // adaptation failure is wrapped with the requested name and type in its message.
            MutableCallSite callSite = new MutableCallSite(mh.asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(AccountTexts.decode("", (byte) 0x33, 0x44) + name + DescriptorDecoder.decode("", (byte) 0x33, 0x45) + type.toString(), e);
        }
    }

    /**
     * Casting to the unchecked type variable lets checked exceptions leave methods that do not
     * declare them; the RuntimeException return type only lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Holds each linked call site or handle once, rethrowing a stored linkage failure on every use.
    private static final class CallSiteLinker {
        /**
         * Cell 0 holds the callAlgorithm site, cell 1 the bootstrap handle and cell 2 the
         * callTransform site.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps the first stored entry, so when threads race, every caller gets back
         * the same cell contents, whichever thread's entry won.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }
        /**
         * A stored linkage failure is thrown again on each use rather than linking again.
         */
        Object get() { if (error != null) { throw error; } return value; }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) { throw new ClassCastException(); }
                // arguments[2] is the requested MethodType, so the site is accepted only when its
                // target has exactly that type, which the later invokeExact calls rely on.
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
                return made;
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }
        /**
         * A cause that is already a LinkageError is returned as is; otherwise the reflective
         * exception maps to the matching error type, falling back to IncompatibleClassChangeError,
         * and it keeps the original cause.
         */
        static LinkageError failure(ReflectiveOperationException reflection) {
            if (reflection.getCause() instanceof LinkageError) { return (LinkageError) reflection.getCause(); }
            LinkageError failure = new IncompatibleClassChangeError(reflection.getMessage());
            if (reflection instanceof IllegalAccessException) { failure = new IllegalAccessError(reflection.getMessage()); }
            if (reflection instanceof NoSuchMethodException) { failure = new NoSuchMethodError(reflection.getMessage()); }
            if (reflection instanceof NoSuchFieldException) { failure = new NoSuchFieldError(reflection.getMessage()); }
            failure.initCause(reflection.getCause() == null ? reflection : reflection.getCause()); return failure;
        }
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T { throw (T) failure; }
    }

    private static final MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class,String.class,MethodType.class});
    }

    private static MethodHandle bootstrapHandle() {
        // Resolves the bootstrap handle once; a lookup failure is stored in cell 1 and rethrown by
        // every later call.
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                return (MethodHandle) CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CipherCodec2.class, "", bootstrapType()), null).get();
            } catch (ReflectiveOperationException reflection) {
                return (MethodHandle) CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflection)).get();
            } catch (LinkageError failure) {
                return (MethodHandle) CallSiteLinker.keep(1, null, failure).get();
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType stringIntLongType() { return MethodType.methodType(String.class, new Class<?>[] {int.class,long.class}); }
    private static String callTransform(int p0, long p1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            // The first caller links the site with a (int, long)String type; a failure is stored
            // so later calls fail the same way.
            try { linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null); } catch (LinkageError failure) { linker = CallSiteLinker.keep(2, null, failure); }
        }
        // invokeExact needs the exact (int, long)String shape, so the arguments stay primitive and
        // the result is cast straight to String.
        try { return (String) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(p0, p1); } catch (Throwable failure) { throw CallSiteLinker.pass(failure); }
    }
    private static String callAlgorithm(int p0, long p1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try { linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null); } catch (LinkageError failure) { linker = CallSiteLinker.keep(0, null, failure); }
        }
        try { return (String) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(p0, p1); } catch (Throwable failure) { throw CallSiteLinker.pass(failure); }
    }

    static {
        // Runs in textual order with the other static initializers, after encryptMode and before
        // decryptMode; initStrings is last because it needs the arrays created just above it.
        saltInt = (0 >>> 81 | 0 << ~81 + 1) & ~0;
        saltLong = Long.reverse(-8927949373264565464L);
        transformInt = 32 >>> 101 | 32 << ~101 + 1;
        // Both lookups share this long and differ only in the int passed with it.
        transformLong = Long.reverse(-8927949373264565464L);
        decodeOutputOffset = Integer.reverse(0);
        decodeInputOffset = Integer.reverse(0);
        encodeInputOffset = Integer.reverse(0);
        decodedCount = Integer.reverse(0x40000000);
        // A right rotation of 64 by 5, used as the length of encodedStrings.
        encodedCount = (64 >>> 5 | 64 << ~5 + 1) & ~0;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * This initializer runs after the static block, but class initialization finishes before any
     * constructor, so the constructor always sees it set.
     */
    private static int decryptMode = Integer.reverse(0x40000000);
    /**
     * These fields have no initializers, so the values stored in the static block stay; adding an
     * initializer here would overwrite them after the block has run.
     */
    private static int transformInt;
    private static String[] encodedStrings;
    private static long transformLong;
    private static String[] decodedStrings;
    private static int encodeInputOffset;
    private static int decodeInputOffset;

}
