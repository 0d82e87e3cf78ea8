/*
 * Splits inbound bytes into frames, each prefixed by a VarInt length, and emits each complete
 * frame as a retained slice. The length prefix is scanned to its last byte, decoded, checked
 * against a size cap, and left unread until the whole frame has arrived. Error messages come from
 * decrypted strings fetched through lazily linked call sites. The static initializer fills the
 * encoded table first, and a(int, long) decrypts and caches entries from it. CallSiteLinkage
 * stores each resolved handle or call site, or the linkage error from resolving it, in a shared
 * slot so that resolution happens once.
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

public class PacketFrameDecoder extends ByteToMessageDecoder {

    private final static int varIntStart = Integer.reverse(0);
    /**
     * Evaluates to 4: both shift counts are taken mod 32, so 65536 >>> 14 gives 4 and 65536 << 18
     * overflows to 0, which caps the prefix scan at four bytes.
     */
    private final static int varIntLimit = (65536 >>> 206) | (65536 << (~206+1));
    /**
     * Integer.reverse moves bit 8 to bit 23, giving 8388608 as the largest accepted frame size.
     */
    private final static int maxFrameLength = Integer.reverse(256);
    private final static int frameMsgSeed = Integer.reverse(0);
    /**
     * The two halves of each key pair are XORed together where a message is fetched, so each half
     * is useless on its own.
     */
    private final static long frameMsgKeyA = Long.reverse(1846623878905837894L);
    private final static long frameMsgKeyB = Long.reverse(-720575940379279360L);
    private final static int varIntMsgSeed = (8192 >>> 237) | (8192 << (-237));
    private final static long varIntMsgKeyA = Long.reverse(1846623878905837894L);
    private final static long varIntMsgKeyB = Long.reverse(-720575940379279360L);
    private final static long desKey;
    /**
     * 128 and 8 both reduce to 2 by the same rotate-style shift, so the cache and the encoded
     * table each hold two slots, matching indices 0 and 1.
     */
    private final static int stringCacheSize = (128 >>> 134) | (128 << (~134+1));
    private final static String[] decodedStrings = new String[stringCacheSize];
    private final static int encodedStringCount = (8 >>> 162) | (8 << (-162));
    private final static String[] encodedStrings = new String[encodedStringCount];

    static {
        // Assigned before initStrings runs, because that method reads desKey.
        desKey = 7106108406978643352L;
        initStrings();
    }

    // Resolved by name ("a") from the bootstrap method below
    private static String a(int i, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with fixed constants before it becomes key material.
        k ^= 0x6fL ^ 0xF27902CFEBB48CF9L;
        // Each slot is decrypted on first use and then served from decodedStrings.
        if (decodedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Cipher7.decrypt("", (byte) 0x1A, 0x41));
            }
            byte[] keyBytes = new byte[8];
            // The eight key bytes are k from most to least significant: shifting left by j*8 and
            // then unsigned right by 56 isolates byte j.
            keyBytes[0] = (byte) (k >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (k << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text, which is decoded to bytes, decrypted and read back
            // as UTF-8.
            decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Returns a MutableCallSite whose target, adapted by asType to the requested type, is
            // the static decrypt method.
            return new MutableCallSite(lookup.findStatic(PacketFrameDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher2.decrypt("", (byte) 3, 65), PacketFrameDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Resolution failures carry the requested name and type in the message, with the cause
            // attached.
            throw new RuntimeException(ChannelTextDecoder.decrypt("", (byte) 3, 68) + name + Cipher17.decrypt("", (byte) 3, 70) + type.toString(), e);
        }
    }

    /**
     * Derives a DES key from desKey the same way a() does and fills the encoded table that a()
     * decrypts from.
     */
    private static void initStrings() {
        try {
            long k = desKey;
            k ^= 0xf27902cfebb48cf9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (k << j * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = Cipher17.decode("", (byte) 0x1D, 69);
                        encodedStrings[1] = StringDecoderE.decrypt("", (byte) 0x1D, 68);
                        break;
                    case 1:
                        encodedStrings[0] = DebugMessages.decrypt("", (byte) 0x1D, 68);
                        encodedStrings[1] = TextCipher.decode("", (byte) 0x1D, 69);
                        break;
                    case 2:
                        encodedStrings[0] = ChannelTextDecoder.decode("", (byte) 0x1D, 66);
                        break;
                    case 4:
                        encodedStrings[0] = Cipher1.decrypt("", (byte) 0x1D, 65);
                        break;
                }
            }
        } catch (Throwable error) {
            // Any failure leaves the static initializer unchecked, so class loading fails with the
            // original throwable.
            throw rethrow(error);
        }
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf input, List<Object> output) {
        // Once the channel is inactive, buffered bytes are dropped so nothing is decoded for a
        // closed connection.
        if (!ctx.channel().isActive()) {
            input.skipBytes(input.readableBytes());
            return;
        }

        // The mark lets every early return rewind to the start of the length prefix, so a partial
        // frame is reread once more bytes arrive.
        input.markReaderIndex();
        // Scan for the last byte of the length VarInt before reading the frame
        for (int i = varIntStart; i < varIntLimit; ++i) {
            if (!input.isReadable()) {
                input.resetReaderIndex();
                return;
            }
            // A byte with its high bit clear is non-negative as a Java byte and ends the VarInt;
            // for 0x85 0x01, 0x85 reads as -123 and the scan continues, while 0x01 ends it after
            // two bytes.
            if (input.readByte() >= 0) {
                input.resetReaderIndex();
                // The prefix is read again from the mark by PacketCodec, now that its end is known
                // to be buffered.
                int size = PacketCodec.readVarInt(input);
                if (size > maxFrameLength) {
                    throw new CorruptedFrameException(PacketFrameDecoder.callSiteFirst(frameMsgSeed, frameMsgKeyA ^ frameMsgKeyB) + size);
                }
                // Too few bytes for the body: rewind to before the prefix and wait for more input.
                if (input.readableBytes() < size) {
                    input.resetReaderIndex();
                    return;
                }
                // The slice shares the input's memory; the retain keeps it valid after the decoder
                // releases its cumulated buffer, so whoever consumes the frame must release it.
                ByteBuf frame = input.slice(input.readerIndex(), size).retain();
                input.skipBytes(size);
                output.add(frame);
                return;
            }
        }
        // Reached only after four bytes that all had the high bit set, so the prefix is longer
        // than this decoder allows.
        throw new CorruptedFrameException(PacketFrameDecoder.callSiteSecond(varIntMsgSeed, varIntMsgKeyA ^ varIntMsgKeyB));
    }
    
    /**
     * The generic cast is erased, so the original throwable, checked or not, propagates unwrapped;
     * the return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String callSiteFirst(int type, long seed) {
        // Slot 0 holds this call site or the linkage error from building it; after the first call,
        // each call reuses the slot.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptCallType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which the String cast and
            // primitive arguments supply.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(type, seed);
        } catch (Throwable t) {
            // Exceptions from the target are passed through unchanged.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle that both call-site methods share.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(PacketFrameDecoder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures become the matching LinkageError, so a failed lookup is
                // cached and rethrown the same way as other errors.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the bootstrap signature: lookup, name and requested type in, call site out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The requested call-site type, which site() compares against the target it gets back.
     */
    private static MethodType decryptCallType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }
    
    private static String callSiteSecond(int type, long seed) {
        // Slot 2 backs the second message, separately from slot 0, so each site links once on its
        // own.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptCallType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(type, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Three slots: 0 and 2 for the two message call sites, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            // compareAndSet lets only the first store win; a thread that loses the race returns
            // the entry already there, so all callers share one result.
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

        /**
         * A cached failure is rethrown on every access instead of retrying resolution.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * bootstrapArgs is lookup, name and requested type, and the third element is the type the
         * returned target must match exactly.
         */
        static Object site(MethodHandle bootstrap, Object... bootstrapArgs) {
            try {
                Object callSite = bootstrap.invokeWithArguments(bootstrapArgs);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(bootstrapArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Errors pass through as they are, and anything else is wrapped as
                // BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... bootstrapArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity over the class in bootstrapArgs[2] casts the bootstrap result to that
                // type before returning it.
                return MethodHandles.identity((Class<?>) bootstrapArgs[2]).invoke(bootstrap.invokeWithArguments(bootstrapArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the error type follows the
         * exception type, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The original exception, or its own cause if it has one, becomes the cause of the new
            // error.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * The same erased-cast rethrow as the outer rethrow, used to pass target exceptions
         * through.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
