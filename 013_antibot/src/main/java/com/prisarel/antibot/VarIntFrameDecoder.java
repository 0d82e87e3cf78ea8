/*
 * Splits the incoming byte stream into frames, each led by a varint length, and passes each
 * complete frame on as a retained slice. Bytes from an inactive channel are dropped, and a partial
 * frame stays unread until more data arrives. Error texts come from a two-entry string table: the
 * static block sizes the tables and fills the encrypted one. The first request for a message links
 * a call site whose target decrypts the entry and caches the result. Linked handles and linkage
 * errors are kept in CallSiteCache cells, so each is built once.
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
    private static String[] encryptedStrings;
    private static int errorCode;
    private static int baseIndex;
    private static long messageKey;
    private static String[] decryptedStrings;
    private static int maxVarIntBytes;
    private static long desKey;
    private static long messageMaskA;
    private static int indexMask;
    private static int firstIndex = (0 >>> 55 | 0 << ~55 + 1) & ~0;
    private static long messageMaskB;
    private static int maxFrameSize;
    private static int decryptedCapacity;
    private static int encryptedCapacity;

    /**
     * Finds static method a, using a type read from a descriptor string, adapts it to the
     * requested type and wraps it in a MutableCallSite. Any lookup failure becomes a
     * RuntimeException whose text includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VarIntFrameDecoder.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogR.decode("", (byte) 42, 65), VarIntFrameDecoder.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderD.unscramble("", (byte) 42, 69) + name + StringDecoderTwo.unmask("", (byte) 42, 66) + type.toString(), ex);
        }
    }

    protected void decode(ChannelHandlerContext context, ByteBuf buf, List<Object> out) {
        if (!context.channel().isActive()) {
            // Skipping every readable byte keeps a closed connection from piling up unread data.
            buf.skipBytes(buf.readableBytes());
        } else {
            // The mark lets each early exit rewind to the start of the length prefix, so a later
            // call retries from the same point.
            buf.markReaderIndex();
            int index = firstIndex;
            // firstIndex is 0 and maxVarIntBytes works out to 4, so at most four prefix bytes are
            // checked.
            while (index < maxVarIntBytes) {
                if (!buf.isReadable()) {
                    // The prefix is still incomplete, and nothing is consumed until more bytes
                    // arrive.
                    buf.resetReaderIndex();
                    return;
                }

                // A byte with its top bit clear is non-negative as a signed byte and ends the
                // varint. Example: 0x80 then 0x01 reads -128, so the loop goes on, then reads 1,
                // which ends the prefix after two bytes.
                if (buf.readByte() >= 0) {
                    buf.resetReaderIndex();
                    int frameLength = ByteArrayReader.readVarInt(buf);
                    if (frameLength > maxFrameSize) {
                        // maxFrameSize works out to 8388608. With baseIndex 0 and indexMask -1,
                        // the message index is 0.
                        throw new CorruptedFrameException(decryptLinked0(baseIndex & indexMask, messageKey) + frameLength);
                    }

                    if (buf.readableBytes() >= frameLength) {
                        // The slice shares the cumulation's memory. retain keeps it valid after
                        // the decoder releases its own buffer, and the next handler owns the new
                        // reference.
                        ByteBuf frame = buf.slice(buf.readerIndex(), frameLength).retain();
                        buf.skipBytes(frameLength);
                        out.add(frame);
                        return;
                    }

                    // The body is incomplete, so the prefix is unread again and the whole frame is
                    // retried once more data arrives.
                    buf.resetReaderIndex();
                    return;
                }

                ++index;
            }

            // Reached only when every checked byte had its top bit set. errorCode works out to 1,
            // the second table entry.
            throw new CorruptedFrameException(decryptLinked1(errorCode, messageMaskA ^ messageMaskB));
        }
    }

    private static void initStrings() {
        try {
            desKey = 771791703680767159L;
            long key;
            key = desKey ^ 0x84e26bcb4f68961eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            int i;
            for (i = 0; i < 8; ++i) {
                // Splits the long into eight key bytes, most significant byte first.
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The bound is 1, so a single pass through case 0 fills both table slots.
            i = 1;

            for (int step = 0; step < i; ++step) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = MessageCatalogG.decipher("", (byte) 67, 68);
                        encryptedStrings[1] = MessageCatalogV.decipher("", (byte) 67, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCatalogG.decode("", (byte) 67, 65);
                        encryptedStrings[1] = StringDecoderEleven.decipher("", (byte) 67, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorCatalog.unscramble("", (byte) 67, 69);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCatalogL.unmask("", (byte) 67, 66);
                }
            }

        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, leave without being declared.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key;
        // The seed is XORed with 'M' and a fixed constant to form this entry's key.
        key = seed ^ 'M' ^ 0x84e26bcb4f68961eL;
        // An entry is decrypted on its first request, and the cached text is returned afterwards.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MessageCatalogT.unscramble("", (byte) 0, 69));
            }

            byte[] keyBytes = new byte[8];

            int i;
            for (i = 0; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption, and the result is read as
            // UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static String decryptLinked0(int index, long seed) {
        // Cell 0 caches this method's call site. A LinkageError raised while linking is cached as
        // well, so each later call rethrows the same error instead of linking again.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long) returning String, which
            // site checked when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decryptLinked1(int index, long seed) {
        // Works like decryptLinked0 but uses cell 2, so the two messages link separate call sites.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by both message methods. Reflective failures
        // are turned into matching LinkageErrors by failure before being cached.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(VarIntFrameDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError that stopped linking, in one of three shared
     * cells.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry, so threads that race all get whichever
            // entry won.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the requested type. The result must
                // be a CallSite whose target type equals arguments[2].
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only a bootstrap that takes at least two parameters with a Lookup first.
                // Its result is checked against the class in arguments[2] through an identity
                // handle.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned unchanged. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
            // IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The cause is the original cause when there is one, else the exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Uses the same unchecked throw as rethrow, so failures from invokeExact leave
         * decryptLinked0 and decryptLinked1 unwrapped.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        // Integer.reverse of 2 to the 29th is 4, and of 256 is 8388608.
        maxVarIntBytes = Integer.reverse(536870912);
        maxFrameSize = Integer.reverse(256);
        // baseIndex is 0. For indexMask, the two shifts of -1 give 0x001FFFFF and 0xFFE00000,
        // which together make -1.
        baseIndex = (0 >>> 87 | 0 << -87) & ~0;
        indexMask = -1 >>> 203 | -1 << ~203 + 1;
        messageKey = Long.reverse(6857361848399801680L);
        // The shift distances reduce mod 32 to 15 and 17: 32768 shifted right by 15 gives 1, and
        // shifted left by 17 overflows to 0, so errorCode is 1.
        errorCode = 32768 >>> 175 | 32768 << -175;
        messageMaskA = Long.reverse(-1357203871923983024L);
        messageMaskB = Long.reverse(-5620492334958379008L);
        // Both capacities work out to 2, which matches indexes 0 and 1 used by the messages.
        decryptedCapacity = Integer.reverse(1073741824);
        encryptedCapacity = 512 >>> 40 | 512 << ~40 + 1;
        decryptedStrings = new String[decryptedCapacity];
        // The tables must exist before initStrings writes into the encrypted one.
        encryptedStrings = new String[encryptedCapacity];
        initStrings();
    }
}
