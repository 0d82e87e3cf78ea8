/*
 * Netty decoding stage that turns compressed frames into plain buffers. Each frame starts with a
 * varint uncompressed size: zero means the rest is passed on as is, and any other value means the
 * body is inflated by this handler's CompressionCodec and checked against that size. The codec is
 * set up in handlerAdded and told cacheSize in handlerRemoved. The error-log message is fetched
 * through invokeDecrypt, which binds a MutableCallSite to the static method a through the
 * bootstrap c and caches both in CallSiteLinker slots. a decrypts a Base64 entry that initStrings
 * stored during class initialization, using a key derived from its long argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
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
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CompressedPacketDecoder extends MessageToMessageDecoder<ByteBuf> {

    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so this lazy cache has one slot, indexed by the
     * stringId passed to a.
     */
    private static final String[] decryptedStrings = new String[
            Integer.reverse(Integer.MIN_VALUE)
            ];

    /**
     * This is a rotate right: 55 mod 32 is 23, so 2^23 >>> 23 gives 1, and the left shift by 9
     * overflows to 0. That gives length 1, holding the Base64 input that a decrypts.
     */
    private static final String[] encryptedStrings = new String[
            (8388608 >>> 55 | 8388608 << ~55 + 1) & ~0
            ];

    /**
     * Assigned in initStrings and XORed with a constant there to form that method's eight-byte
     * key.
     */
    private static long cipherKey;

    /**
     * Instance field, so each handler instance inflates with its own codec and state.
     */
    private final CompressionCodec inflater = new CompressionCodec();

    /**
     * Same rotate pattern: 163840 is 5·2^15, so the right shift by 15 gives 5 and the left shift
     * by 17 overflows to 0. The value 5 is the limit passed to readLimitedVarInt.
     */
    private static int maxLength = (163840 >>> 239 | 163840 << ~239 + 1) & ~0;
    /**
     * siteKey is 0, and rotating all ones (-1) leaves -1, so siteKey & siteMask in exceptionCaught
     * is 0, the only valid index of both string arrays.
     */
    private static int siteKey = Integer.reverse(0);
    private static int siteMask = (-1 >>> 213 | -1 << ~213 + 1) & ~0;
    private static long siteSeed = Long.reverse(-1928654138190551942L);
    /**
     * Both reverse to 0, so handlerAdded calls inflater.init(false, 0).
     */
    private static int compressionEnabled = Integer.reverse(0);
    private static int compressionLevel = Integer.reverse(0);

    private static void initStrings() {
        try {
            cipherKey = 6783838832804510914L;
            // The long is split below into key bytes, most significant first.
            final long key = cipherKey ^ 0xd9459a2f605e3169L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (67 + 1), (byte) (23 + 46),
                    (byte) (27 + 56), (byte) (34 + 13), (byte) (62 + 5), (byte) (51 + 15), (byte) (45 + 22), 47,
                    (byte) (19 + 61), (byte) (25 + 50), (byte) (19 + 48), (byte) (48 + 35), 53, (byte) (71 + 9),
                    (byte) (37 + 60), (byte) (43 + 57), (byte) (82 + 18), (byte) (4 + 101), (byte) (21 + 89),
                    (byte) (62 + 41)}, StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{(byte) (9 + 59), 69, 83}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            // For i ≥ 1, shifting left by 8·i and then unsigned right by 56 keeps the i-th byte
            // from the top. For example, i = 1 keeps bits 55..48.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key<<i*8>>>56);
            }
            // Decrypt mode with an all-zero eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(
                    new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs once, for i = 0, so the switch selects case 0 and fills
            // encryptedStrings[0] from MessageCatalogP.decode.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = MessageCatalogP.decode("\u0189\u0170\u017e\u0175\u01b4\u0169\u0170\u0193\u01b4\u0194\u016e\u01a8\u0190\u01ab\u019c\u01a1\u0182\u01b8\u017d\u018e\u0182\u0182\u01ba\u0182\u01b4\u018b\u01b7\u01bf\u01a4\u01a3\u01a2\u0199\u019c\u01d1\u0190\u01ae\u01c8\u01d6\u01d7\u01d8\u01c7\u01a8\u01dd\u01ba\u01cb\u019d\u01a9\u01d4\u01c3\u0195\u019f\u01e3\u01ba\u01a3\u01b2\u01a3\u01a9\u01be\u01b6\u01ab\u01e9\u01b9\u01c0\u01ae\u01da\u01e3\u01ee\u01ec\u01be\u01ca\u01d5\u01d4\u01c9\u01cc\u01ec\u01b8\u01ff\u01b7\u01d2\u01de\u01ee\u0203\u01f1\u01be\u01e6\u01df\u01cc\u01cd", (byte) 93, 65);
                        break;

                    case 1:
                        encryptedStrings[0] = MessageCatalogR.decodeExtended("\u0569\u0550\u055e\u0555\u0594\u0549\u0550\u0573\u0594\u0574\u054e\u0588\u0570\u058b\u057c\u0581\u0562\u0598\u055d\u056e\u0562\u0562\u059a\u0562\u0594\u056b\u0597\u059f\u0584\u0583\u0582\u0579\u057c\u05b1\u0570\u058e\u05a8\u05b6\u05b7\u05b8\u05a7\u0588\u05bd\u059a\u05ab\u057d\u0589\u05b4\u05a3\u0575\u057f\u05c3\u059a\u0583\u0592\u0583\u0589\u059e\u0596\u058b\u05c9\u0599\u05a0\u058e\u05ba\u05c3\u05ce\u05cc\u059e\u05aa\u05b5\u05b4\u05a9\u05ac\u05cc\u05d0\u05ac\u05d4\u059d\u05af\u05c1\u05d6\u05c3\u05c1\u05b3\u05e7\u05e0\u05c1\u05c2\u05aa\u05a3\u05c5\u05a5\u05e2\u05e3\u05c9", (byte) 93, 69);
                        break;

                    case 2:
                        encryptedStrings[0] = MessageCatalogM.decode("\u0186\u016f\u0172\u0171\u018d\u0185\u0181\u01ac\u01a4\u0196\u0194\u0181", (byte) 93, 65);
                        break;

                    case 4:
                        encryptedStrings[0] = MessageCatalogM.decodeExtended("\u0584\u0560\u055c\u0585\u056a\u0562\u058b\u0590\u058b\u0592\u0599\u054f\u0568\u057e\u0579\u056f\u0596\u05a0\u057b\u0578\u0564\u057f\u056c\u056d", (byte) 93, 69);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions escape unchanged, so any failure here makes the
            // class fail to initialize.
            throw rethrow(thrown);
        }
    }

    static {
        // Must run before any call to a, because a reads encryptedStrings.
        initStrings();
    }

    // Decrypts and caches the string at the given index; looked up by the name "a" from c
    private static String a(int stringId, long lKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {

        // Computed on every call but used only when the slot is still empty; later calls return
        // the cached string.
        final long key = lKey ^ 0x65L ^ 0xd9459a2f605e3169L;

        // stringId must be 0 because both arrays have length 1; any other index throws
        // ArrayIndexOutOfBoundsException.
        if (decryptedStrings[stringId] == null) {
            final Cipher cipher;
            final SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (22 + 46), (byte) (42 + 27), 83,
                        (byte) (2 + 45), (byte) (15 + 52), (byte) (58 + 8), (byte) (50 + 17), (byte) (24 + 23),
                        (byte) (3 + 77), (byte) (74 + 1), (byte) (17 + 50), (byte) (16 + 67), (byte) (29 + 24), 80,
                        (byte) (33 + 64), (byte) (40 + 60), (byte) (71 + 29), (byte) (56 + 49), (byte) (23 + 87),
                        (byte) (86 + 17)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (60 + 23)},
                        StandardCharsets.UTF_8));
            } catch (final Exception ex) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException with a decoded message.
                throw new RuntimeException(MessageCatalogF.decode("\u00ec\u00f9\u00f8\u00bb\u00fb\u00f7\u00f2\u00fb\u0106\u00f5\u00c2\u00f5\u0103\u010a\u0100\u00fa\u0108\u010e\u00ca\u045d\u0431\u0456\u0453\u0456\u0452\u0466\u0467\u046d\u044b",
                        (byte) 5, 65));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key<<i*8>>>56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(
                    new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[stringId] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringId];
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> list) {
        // The frame's varint prefix gives the uncompressed size, read with maxLength as its limit.
        int uncompressedSize = PacketBuffers.readLimitedVarInt(buf, maxLength);
        if (uncompressedSize == 0) {
            // MessageToMessageDecoder releases the input after decode returns, so retain keeps
            // this buffer alive for the next handler.
            list.add(buf.retain());
            return;
        }

        // This handler owns this buffer until it is added to list.
        ByteBuf uncompressed = ctx.alloc().directBuffer();
        try {
            inflater.decompress(buf, uncompressed);
            // The inflated size must equal the prefix. For example, a prefix of 300 with 299 bytes
            // produced closes the channel, and the finally block releases the buffer.
            if (uncompressed.readableBytes() != uncompressedSize) {
                ctx.close();
                return;
            }

            list.add(uncompressed);
            // Nulling the buffer marks that ownership has passed to list, so the finally block
            // does not release it.
            uncompressed = null;
        } catch (DataFormatException e) {
            // Malformed deflate data closes the connection, and the partly filled buffer is
            // released in the finally block.
            ctx.close();
        } finally {
            if (uncompressed != null) {
                uncompressed.release();
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // IOExceptions are closed silently; any other cause is logged with the string from
        // invokeDecrypt(0, siteSeed).
        if (!(cause instanceof IOException)) {
            Logger2.error(
                    invokeDecrypt(siteKey & CompressedPacketDecoder.siteMask,
                            siteSeed),
                    cause
            );
        }
        // Every caught exception ends the connection.
        ctx.close();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        inflater.init(compressionEnabled != 0, compressionLevel);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        inflater.cacheSize();
    }

    // Resolves a string through a cached call site bootstrapped by c
    private static String invokeDecrypt(int stringId, long lKey) {
        // Slot 0 caches the linked call site, or the LinkageError from linking it.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // site checks that the bootstrap result is a CallSite whose target type equals
                // decryptType(), the third extra argument.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which c produced with asType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringId, lKey);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked ones included.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Bootstrap target: finds a static method of this class whose descriptor comes from
     * ErrorMessageDecoder, adapts it to the requested type, and wraps it in a MutableCallSite.
     */
    private static Object c(final MethodHandles.Lookup lookup, final String invokedName, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    CompressedPacketDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            ErrorMessageDecoder.decodeExtended("\u053b\u055d\u055f\u053f\u0563\u0582\u057a\u0590\u057c\u054b\u0589\u057f\u058d\u0587\u0550\u0575\u0597\u0596\u058e\u0594\u058e\u0563", (byte) 87, 69),
                            CompressedPacketDecoder.class.getClassLoader())
            ).asType(type));
        } catch (final Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message appends
            // the invoked name and the requested type, with the cause attached.
            throw new RuntimeException(
                    MessageCatalogA.decodeBasic("\u0190\u019d\u019c\u015f\u019f\u019b\u0196\u019f\u01aa\u0199\u0166\u0199\u01a7\u01ae\u01a4\u019e\u01ac\u01b2\u016e\u0501\u04d5\u04fa\u04f7\u04fa\u04f6\u050a\u050b\u0511\u04ef\u0184", (byte) 87, 66) + invokedName + MessageCatalogB.decodeExtended("\u054d", (byte) 87, 69) + type.toString(),
                    ex);
        }
    }

    /**
     * Generic erasure lets a checked Throwable be thrown without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    static private final class CallSiteLinker {

        /**
         * Length is 2: slot 0 holds the decrypt call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(100 + 100 - 198);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            CallSiteLinker newLinker = new CallSiteLinker(value, error);
            // compareAndSet lets the first stored value win, and reading the slot back gives
            // racing threads that same value.
            cells.compareAndSet(slot, null, newLinker);
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is rethrown on every get, so linking is not retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... extra) {
            try {
                Object callSite = bootstrap.invokeWithArguments(extra);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(extra[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... extra) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. The result
                // is then passed through an identity handle of the class in extra[2].
                if (bootstrap.type().parameterCount() < 0x1 + 0x1 || bootstrap.type().parameterType(0x0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) extra[2]).invoke(bootstrap.invokeWithArguments(extra));
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            // A LinkageError cause is returned directly. Otherwise the checks run in order, and a
            // later match replaces the default IncompatibleClassChangeError.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                err = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(roe.getMessage());
            }
            // The root cause is chained if present, otherwise the reflective exception itself.
            err.initCause(roe.getCause() == null ? roe : roe.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to c, or the error from finding it.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                // bootstrapType must match c's signature (Lookup, String, MethodType)Object, or
                // findStatic fails and the error is cached.
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CompressedPacketDecoder.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException throwable) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(throwable));
            } catch (LinkageError throwable) {
                linked = CallSiteLinker.keep(1, null, throwable);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType decryptType() {
        Class<?>[] args = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, args);
    }
}
