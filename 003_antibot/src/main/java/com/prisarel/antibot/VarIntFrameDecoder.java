/*
 * Splits the inbound Netty byte stream into frames, each prefixed by a VarInt length, and passes
 * each frame on as a retained slice. Incomplete input rewinds to the mark and waits for more
 * bytes, while an overlong length or an unterminated prefix throws CorruptedFrameException. The
 * exception messages come from linkedString0 and linkedString1. Each builds, on first use, a
 * MutableCallSite through bootstrapHandle and bootstrap that targets the static method a, caching
 * the outcome in CallSiteLinkage slots. a decrypts Base64 entries of encryptedStrings lazily into
 * strings, and the static initializer fills encryptedStrings through initStrings.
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
     * Upper bound on how many prefix bytes the scan loop in decode inspects before giving up.
     */
    private final static int maxIndex = Integer.reverse(536870912);
    private static int keyD = Integer.reverse(0);
    private static long keyE = Long.reverse(4748245882058057040L);
    private static long keyF = Long.reverse(-5476377146882523136L);
    private static int keyG = Integer.reverse(Integer.MIN_VALUE);
    private static long keyH = Long.reverse(-728131264824466096L);

    /**
     * Largest length accepted from a prefix; a larger value raises CorruptedFrameException.
     */
    private static int maxFrameLength = Integer.reverse(256);
    private static final int minIndex = Integer.reverse(0);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // A closed channel's bytes are discarded so the cumulation does not grow with data no one
        // will handle.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
        } else {
            // The mark lets every "not enough data yet" path rewind so the next call rereads the
            // prefix from its start.
            in.markReaderIndex();

            for (int i = minIndex; i < maxIndex; ++i) {
                if (!in.isReadable()) {
                    in.resetReaderIndex();
                    return;
                }

                // A byte with its high bit clear (non-negative as a signed byte) ends the prefix;
                // for input 0x85 0x02 the first byte is negative so the scan continues, and the
                // second ends it.
                int peekByte = in.readByte();
                if (peekByte >= 0) {
                    // Once the end is found the reader rewinds and PacketCodec2 decodes the whole
                    // prefix in one call.
                    in.resetReaderIndex();
                    int packetLength = PacketCodec2.readVarInt(in);
                    if (packetLength > maxFrameLength) {
                        String message = linkedString0(keyD, keyE ^ keyF) + packetLength;
                        throw new CorruptedFrameException(message);
                    } else if (in.readableBytes() < packetLength) {
                        // Rewinding to the mark, not just returning, keeps the prefix in place for
                        // the next decode call.
                        in.resetReaderIndex();
                        return;
                    } else {
                        // The slice shares the input's memory; retain raises the shared reference
                        // count so the frame stays valid after the decoder releases its
                        // accumulated buffer, and whoever consumes out must release it.
                        ByteBuf slice = in.slice(in.readerIndex(), packetLength).retain();
                        in.skipBytes(packetLength);
                        out.add(slice);
                        return;
                    }
                }
            }

            // Reached only when maxIndex prefix bytes all had the high bit set.
            throw new CorruptedFrameException(linkedString1(keyG, keyH));
        }
    }

    /**
     * Looks up a static method of this class by a name and descriptor built at runtime, adapts it
     * with asType to the requested type, and wraps it in a MutableCallSite; any failure becomes a
     * RuntimeException carrying the name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VarIntFrameDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChannelStringsA.decodeString("", (byte) 6, 66), VarIntFrameDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(KeyedTextDecoder.decodeText("", (byte) 6, 67) + name + StringDecoder.decodeChars("", (byte) 6, 68) + type.toString(), e);
        }
    }

    /**
     * Holds the outcome of one linkage step, a value or a LinkageError, so the step runs at most
     * once per slot to completion.
     */
    private static final class CallSiteLinkage {
        /**
         * Slots 0, 1 and 2 belong to linkedString0, bootstrapHandle and linkedString1.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first stored outcome, and reading the slot back makes racing
            // threads all use that same one.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }
        Object get() {
            // A cached failure is thrown again on every use instead of retrying the linkage.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, so the call site must already have exactly
                // that type for invokeExact to work later.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through unchanged; any other throwable is wrapped as the JVM does
                // for failed bootstrap methods.
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException cause) {
            // An existing LinkageError cause is reused as is; otherwise the reflective exception
            // type picks the matching error subclass, defaulting to IncompatibleClassChangeError.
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
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked generic cast lets a checked throwable leave without a throws clause;
            // the declared RuntimeException return is never produced and only lets callers write
            // "throw pass(...)".
            throw (T) thrown;
        }
    }

    private static int stringCount = 262144 >>> 241 | 262144 << -241;

    private static int encryptedCount = Integer.reverse(1073741824);

    /**
     * Plaintext cache filled lazily by a, one entry per index.
     */
    private static String[] strings = new String[stringCount];

    /**
     * Base64 ciphertext, indexed like strings and filled by initStrings.
     */
    private static String[] encryptedStrings = new String[encryptedCount];

    private static long cipherKey;

    static {
        // Runs once at class load; a failure here makes class initialization fail, so the decoder
        // cannot be used.
        initStrings();
    }

    // looked up by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is combined with fixed constants to give the 64-bit value that becomes
        // the cipher key.
        long keyBits = key ^ 0x2dL ^ 0x16ea02962104bc9fL;
        // A null entry means not yet decrypted; later calls for the same index return the cached
        // text.
        if (strings[index] == null) {
            Cipher cipher;

            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA.decodeString("", (byte) 66, 66));
            }

            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian from keyBits, so 0x0102030405060708 gives bytes 01
            // through 08.
            keyBytes[0] = (byte) ((int) (keyBits >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (keyBits << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8 before caching.
            strings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return strings[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
        throw (T) paramThrowable;
    }

    private static void initStrings() {
        try {
            cipherKey = 766757967576213378L;
            // Derived like a's key but without a's extra constant.
            long keyBits = cipherKey ^ 0x16ea02962104bc9fL;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (keyBits >>> 56));

            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) ((int) (keyBits << index * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The loop runs only with step 0, so only the first two encryptedStrings entries are
            // set here.
            for (int step = 0; step < 1; ++step) {
                switch (step) {
                case 0:
                    encryptedStrings[0] = StringDecoderB3.decode("", (byte) 4, 65);
                    encryptedStrings[1] = KeyedTextDecoder.decode("", (byte) 4, 65);
                    break;
                case 1:
                    encryptedStrings[0] = ConnectionLimiter.decodeString("", (byte) 4, 66);
                    encryptedStrings[1] = StringDecoderB3.decodeChars("", (byte) 4, 68);
                    break;
                case 2:
                    encryptedStrings[0] = KeyedTextDecoder.decode("", (byte) 4, 65);
                    break;
                case 4:
                    encryptedStrings[0] = CipherUtil.decodeString("", (byte) 4, 66);
                    break;
                default:
                    break;
                }
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static String linkedString0(int index, long key) {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // An empty name and the (int, long) to String type are passed; bootstrap ignores
                // the name when it picks its target and uses the type for asType.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact call-site type, hence the int and long arguments and the
            // String cast.
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any throwable from the target leaves unchanged, without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Reflective failures are turned into LinkageErrors by failure so the slot can
                // cache them like other linkage errors.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(VarIntFrameDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameters: a lookup, a name and a requested method type.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeStringType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as linkedString0 but with its own cache slot, so each message source links on its own.
     */
    private static String linkedString1(int index, long key) {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
