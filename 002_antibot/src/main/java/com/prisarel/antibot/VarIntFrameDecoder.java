/*
 * Splits an inbound byte stream into frames, each preceded by a length whose bytes end at the
 * first byte with its high bit clear, and passes each frame on as a retained slice. Error texts
 * for oversized or unterminated prefixes come from encrypted strings: the static initialiser loads
 * them, and method a derives a DES key from a long, decrypts one slot and caches the result.
 * decryptMessageA and decryptMessageB get their text through a call site whose target has the
 * (int, long) to String shape. CallSiteLinkage keeps each linked call site, bootstrap handle or
 * linking error in one of three cells, so linking happens once and later calls reuse or rethrow
 * the stored result.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class VarIntFrameDecoder extends ByteToMessageDecoder {

    /**
     * keyA equals keyC and keyB equals keyD, so keyA ^ keyB and keyC ^ keyD yield the same long
     * for both error messages.
     */
    private static long keyA = Long.reverse(-2918814892209403580L);
    private static long keyB = Long.reverse(-9079256848778919936L);
    private static long keyC = Long.reverse(-2918814892209403580L);
    private static long keyD = Long.reverse(-9079256848778919936L);
    /**
     * These expressions fold to fixed values: errorCodeA 0, errorCodeB 1 (shift counts are taken
     * mod 32, so 2^26 >>> 26 is 1 and the left shift overflows to 0), maxFrameLength 2^23 =
     * 8388608, maxLoops 4 and startIndex 0.
     */
    private static int errorCodeA = Integer.reverse(0);
    private static int errorCodeB = 67108864 >>> 186 | 67108864 << -186;
    private static int maxFrameLength = Integer.reverse(256);
    private static int maxLoops = Integer.reverse(536870912);
    private static int startIndex = (0 >>> 236 | 0 << -236) & ~0;

    private static long seed;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static int stringCount;
    private static int cacheSize;

    static {
        // cacheSize and stringCount both fold to 2 (2^30 bit-reversed is 2; 2^16 >>> 15 is 2 and
        // its left shift overflows), giving two slots in each array.
        cacheSize = Integer.reverse(1073741824);
        stringCount = 65536 >>> 143 | 65536 << -143;
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        // Must run after both arrays exist, since initStrings writes into encryptedStrings.
        initStrings();
    }

    // Looked up by name from the bootstrap method.
    private static String a(int array, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The argument is mixed with fixed constants first; each slot is decrypted once and
        // cached, so later calls for the same slot return the cached text whatever key they pass.
        long shuffledKey = key ^ 0x41L ^ 0xcee34062edcb18bfL;
        if (decryptedStrings[array] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(HexStringDecoder.decode("", (byte) 76, 67));
            }

            // The 64-bit key is split big-endian into the 8 bytes DESKeySpec needs: shifting left
            // by 8*i then right by 56 leaves byte i counted from the top, e.g. i = 1 yields bits
            // 55..48.
            byte[] keyBits = new byte[8];
            keyBits[0] = (byte) (shuffledKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBits[i] = (byte) (shuffledKey << i * 8 >>> 56);
            }

            // An all-zero 8-byte IV is used, the same as in initStrings.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBits)), new IvParameterSpec(new byte[8]));
            // Stored text is Base64, so it is decoded to bytes before decryption, and the
            // plaintext is read as UTF-8.
            decryptedStrings[array] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[array])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[array];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // asType adapts the found method to the type the caller asked for, so the call site's
            // target has exactly that type; a mismatch asType can't bridge throws and is reported
            // with the requested name and type.
            return new MutableCallSite(
                    lookup.findStatic(VarIntFrameDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Base64TextDecoder.decode("", (byte) 62, 70), VarIntFrameDecoder.class.getClassLoader()))
                            .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderA2.decode("", (byte) 62, 70) + methodName + HexStringDecoder.decode("", (byte) 62, 67) + methodType.toString(), e);
        }
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // A closed channel's bytes are discarded so the accumulated input does not keep them.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
        } else {
            // The mark lets every incomplete case rewind to the start of the length prefix and
            // wait for more data.
            in.markReaderIndex();

            for (int i = startIndex; i < maxLoops; i++) {
                if (!in.isReadable()) {
                    in.resetReaderIndex();
                    return;
                }

                // A non-negative byte has its high bit clear and ends the prefix; e.g. 0xAC 0x02
                // takes two passes, as the first byte is negative. Rewinding then lets the whole
                // prefix be read in one go.
                if (in.readByte() >= 0) {
                    in.resetReaderIndex();
                    int len = StringCodec2.readVarInt(in);
                    // A declared length above 8388608 fails at once instead of waiting for that
                    // many bytes to arrive.
                    if (len > maxFrameLength) {
                        throw new CorruptedFrameException(decryptMessageA(errorCodeA, keyA ^ keyB) + len);
                    }

                    // Too few payload bytes: rewind to before the prefix so the next call reads it
                    // again with more data.
                    if (in.readableBytes() < len) {
                        in.resetReaderIndex();
                        return;
                    }

                    // The slice shares the accumulated input, which ByteToMessageDecoder releases;
                    // retain keeps the bytes alive for the next handler, which must release the
                    // frame.
                    ByteBuf buf = in.slice(in.readerIndex(), len).retain();
                    in.skipBytes(len);
                    out.add(buf);
                    // One frame per call; ByteToMessageDecoder calls decode again while input
                    // remains and the last call made progress.
                    return;
                }
            }

            // Reached when maxLoops bytes in a row all had the high bit set, so the prefix is
            // longer than allowed.
            throw new CorruptedFrameException(decryptMessageB(errorCodeB, keyC ^ keyD));
        }
    }

    private static void initStrings() {
        try {
            // This key is seed XOR the same constant a uses, while a also XORs in 0x41, so the two
            // keys match only when a's argument equals seed ^ 0x41.
            seed = 2490698468382899947L;

            long key = seed ^ 0xcee34062edcb18bfL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKey1 = new byte[8];
            desKey1[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey1[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(desKey1)),
                    new IvParameterSpec(new byte[8]));
            // This local count shadows the static field, so the loop runs once and only case 0
            // executes, filling slots 0 and 1.
            int stringCount = 1;
            for (int i = 0; i < stringCount; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderE.decode("", (byte) 38, 70);
                        encryptedStrings[1] = ErrorStringDecoder.decode("", (byte) 38, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ConfigTextDecoder.decode("", (byte) 38, 68);
                        encryptedStrings[1] = StringDecoderE.decodeAlternate("", (byte) 38, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorStringDecoder.decodeAlternate("", (byte) 38, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderF.decode("", (byte) 38, 66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The failure is thrown unchanged, checked or not, so class initialisation fails with
            // it; the JVM wraps anything that is not an Error in ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so the throwable is thrown as is while the
        // compiler treats it as unchecked; the RuntimeException return type lets callers write
        // throw.
        throw (T) thrown;
    }

    private static final class CallSiteLinkage {

        /**
         * Cell 0 holds decryptMessageA's call site, cell 1 the bootstrap method handle and cell 2
         * decryptMessageB's call site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result; a thread that loses the race gets
            // the winner's cell from get, so all callers see one linkage per cell.
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are expected as lookup, name and type, so args[2] is the requested
                // MethodType that the target must match exactly.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                // Errors, LinkageError included, pass through; other throwables become
                // BootstrapMethodError, which callers then cache as a LinkageError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // A bootstrap must take a Lookup first and at least two parameters; the identity
                // handle for the class in args[2] checks the produced value against that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError already in the cause is returned as is; otherwise the reflective
            // exception maps to the matching error, defaulting to IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            // The original cause, or the exception itself when there is none, is attached to the
            // new error.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link fails the same way each
            // time and is not retried.
            if (error != null)
                throw error;
            return value;
        }
    }

    private static String decryptMessageA(int messageId, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                // Linking happens at most once per cell; a LinkageError is stored too, so get
                // rethrows it instead of linking again.
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptMessageType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the (int, long) to String type exactly; site already checked that
            // the target has decryptMessageType, and the String cast fixes the return type.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(messageId, key);
        } catch (Throwable t) {
            // Whatever the target threw is rethrown without wrapping.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                // Looks up a static method with the Lookup, String, MethodType to Object
                // signature; reflective failures become LinkageErrors and are cached like
                // successes.
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(VarIntFrameDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptMessageType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decryptMessageB(int messageId, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptMessageType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            // Same linking and invocation as decryptMessageA, but cached in cell 2.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(messageId, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

}
