/*
 * Splits inbound Netty bytes into frames that each start with a varint length. decode peeks at the
 * prefix, rejects oversize or overlong prefixes, waits until the whole frame is buffered, and
 * emits a retained slice. The text for its error messages comes through call sites built lazily
 * from a bootstrap handle on DecoderConfig and cached in CallSiteLinkage.cells. decryptString
 * DES-decrypts Base64 entries of DecoderConfig.encodedStrings into DecoderConfig.decodedStrings.
 * initKeys seeds DecoderConfig.cipherKey and fills the first entries of encodedStrings.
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FrameDecoder2 extends ByteToMessageDecoder {
    private static long key;
    private static int offset;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static long seed;
    private static long mask;
    private static long salt;
    private static int index;
    private static int lengthBits;
    private static int errorIndex;
    private static int errorCode;
    private static int maxFrameLength;
    private static int maxReads;

    /**
     * Sets DecoderConfig.cipherKey, XORs it with a fixed constant, and splits the result into an
     * 8-byte DES key. It then initializes a decrypt cipher with an all-zero 8-byte IV.
     */
    private static void initKeys() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        DecoderConfig.cipherKey = 4276753743806004316L;
        long baseCipherKey = DecoderConfig.cipherKey ^ 0x34de83cc4d6ba388L;

        Cipher desCipher = Cipher.getInstance((new String(new byte[]{}, StandardCharsets.UTF_8)));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyData = new byte[8];
        keyData[0] = (byte) (baseCipherKey >>> 56);
        for (int i = 1; i < 8; i++) {
            // Shifting left by i*8 and then right by 56 isolates byte i, counting from the most
            // significant byte. For example, i=1 yields bits 55..48, so keyData is the key in
            // big-endian order.
            keyData[i] = (byte) (baseCipherKey << i * 8 >>> 56);
        }
        desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)),
                new IvParameterSpec(new byte[8]));

        // The loop runs once with i=0, so the switch takes case 0 and stores entries 0 and 1 of
        // DecoderConfig.encodedStrings.
        for (int i = 0; i < 1; i++)
            switch (i) {
                case 0:
                    DecoderConfig.encodedStrings[0] = CodeDecoder.decode("", (byte) 45, 70);
                    DecoderConfig.encodedStrings[1] = CipherMessageDecoder.decode("", (byte) 45, 65);
                    break;
                case 1:
                    DecoderConfig.encodedStrings[0] = MessageDecoderH.decode("", (byte) 45, 68);
                    DecoderConfig.encodedStrings[1] = StringDecoder7.decode("", (byte) 45, 65);
                    break;
                case 2:
                    DecoderConfig.encodedStrings[0] = MessageDecoderF.decode("", (byte) 45, 69);
                    break;
                case 4:
                    DecoderConfig.encodedStrings[0] = StringDecoder10.decode("", (byte) 45, 69);
                    break;
            }
    }

    /**
     * Follows the invokedynamic bootstrap shape (Lookup, name, type). It returns a MutableCallSite
     * whose target is a static method of DecoderConfig, adapted with asType to the requested type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    DecoderConfig.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DecryptorA.decode("", (byte) 102, 70),
                            DecoderConfig.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original exception kept as the cause.
            throw new RuntimeException(CipherMessageDecoder.decodeMessage("", (byte) 102, 69) + name +
                    ExceptionStrings.decode("", (byte) 102, 65) + type.toString(), e);
        }
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // On a closed channel, everything readable is discarded and nothing is emitted, so bytes
        // do not pile up in the cumulation buffer.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }

        // The mark lets every incomplete-input path rewind to the start of the length prefix.
        in.markReaderIndex();

        // 1. Varint decoding
        int bytesRead = DecoderConfig.varIntStart;
        // Scans the prefix without keeping the value. A byte with its high bit set (negative as a
        // signed byte) means another prefix byte follows.
        while (true) {
            // The limit is checked before each read. At most varIntMaxBytes minus varIntStart
            // bytes are examined, and a longer run of continuation bytes throws instead of waiting
            // for more data.
            if (bytesRead++ >= DecoderConfig.varIntMaxBytes) throw new CorruptedFrameException(decryptIndexMessage(DecoderConfig.varIntErrorIndex,
                    DecoderConfig.varIntErrorKey ^ DecoderConfig.varIntErrorMask));
            // If the prefix is not complete yet, the method rewinds and returns with out empty.
            // ByteToMessageDecoder calls decode again when more bytes arrive.
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }

            // A non-negative byte ends the prefix. The reset rewinds so VarIntReader can parse the
            // prefix from its first byte.
            if (in.readByte() >= 0) {
                in.resetReaderIndex();
                break;
            }
        }

        // Reads the whole prefix again, this time as a value, leaving the reader index at the
        // first payload byte.
        int frameLength = VarIntReader.readVarInt(in);

        // 2. Max length check
        if (frameLength > DecoderConfig.maxFrameSize) {
            // A length equal to maxFrameSize is still accepted; only larger values throw. The
            // message text comes from decryptFrameMessage, with the offending length appended.
            throw new CorruptedFrameException(decryptFrameMessage(DecoderConfig.badLengthIndex,
                    DecoderConfig.badLengthKey ^ DecoderConfig.badLengthMask) + frameLength);
        }

        // 3. Check if full frame is available
        if (in.readableBytes() < frameLength) {
            // The rewind goes back before the prefix, because the prefix was already consumed and
            // must be parsed again once the payload is complete.
            in.resetReaderIndex();
            return;
        }

        // Slice the frame (zero copy)
        ByteBuf frame = in.slice(in.readerIndex(), frameLength).retain();
        // The slice shares memory with the input, and retain gives the downstream handler its own
        // reference to release. The skip moves past the payload so the next call starts at the
        // next prefix.
        in.skipBytes(frameLength);

        // 4. Pass the frame to the next handler
        out.add(frame);
    }

    /**
     * Derives the DES key from code XOR 'u' XOR the same constant as initKeys, using the same
     * big-endian byte split. The first call for an index decrypts that Base64 entry and caches it;
     * later calls return the cached string.
     */
    private static String decryptString(int index, long code) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long baseCipherKey = code ^ 'u' ^ 0x34de83cc4d6ba388L;

        if (DecoderConfig.decodedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance((new String(new byte[]{}, StandardCharsets.UTF_8)));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoderH.decodeMessage("", (byte) 17, 66));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (baseCipherKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (baseCipherKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, matching initKeys.
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            DecoderConfig.decodedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(DecoderConfig.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return DecoderConfig.decodedStrings[index];
    }

    private static String decryptFrameMessage(int index, long code) {
        // Slot 0 holds this method's linked call site. The first call links it through the
        // bootstrap handle, using a (int,long)String site type.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(
                        FrameDecoder2.bootstrapHandle(), MethodHandles.lookup(), "", FrameDecoder2.stringSiteType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored, so every later call rethrows the same error instead of
                // trying to link again.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String signature. The int and long arguments
            // and the String cast match stringSiteType.
            return (String) ((CallSite)linkage.get()).getTarget().invokeExact(index, code);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable unchanged, including checked ones, without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches the static bootstrap handle from DecoderConfig in slot 1. Reflective failures are
     * turned into LinkageErrors by failure, so the cell always holds a value or an error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                        DecoderConfig.class, "", FrameDecoder2.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Builds (Lookup, String, MethodType)Object, the parameter shape that CallSiteLinkage.site
     * invokes with.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds (int,long)String. site also checks the returned call site's target type against this
     * value.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking scheme as decryptFrameMessage, but cached in slot 2, so each caller's call site
     * is linked and cached separately.
     */
    private static String decryptIndexMessage(int index, long code) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(
                        FrameDecoder2.bootstrapHandle(), MethodHandles.lookup(), "", FrameDecoder2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite)linkage.get()).getTarget().invokeExact(index, code);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Pairs a linked value with the LinkageError raised while producing it; at most one of the two
     * is set by the callers shown. cells has three slots, indexed 0 to 2 by the methods above.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot and then returns whatever the slot holds.
         * When threads race on the first call, they all use the first stored result.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CallSiteLinkage ok = new CallSiteLinkage(value, error);
            cells.compareAndSet(index, null, ok);
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap, then requires a CallSite whose target type equals arguments[2],
         * the requested MethodType. Errors propagate as they are, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first. It passes the
         * bootstrap's result through an identity handle typed by the Class in arguments[2], which
         * converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns the cause directly if it is already a LinkageError. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
         * error, with IncompatibleClassChangeError for anything else.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The underlying cause is attached when there is one; otherwise the reflective
            // exception itself becomes the cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked generic cast erases at runtime, so checked throwables pass through
         * undeclared. The RuntimeException return type lets callers write throw pass(...), even
         * though the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
