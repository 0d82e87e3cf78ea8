/*
 * Decodes inbound frames whose first field is a varint. A zero value passes the rest through
 * unchanged. Any other value means the rest is inflated, and the inflated size must equal that
 * value or the channel is closed. The CompressionCodec is set up in handlerAdded and closed in
 * handlerRemoved. The message logged for unexpected exceptions is decrypted on first use through a
 * lazily linked method-handle call site. That call site and its bootstrap handle are cached,
 * together with any linkage failure, in a two-cell atomic array.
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

public class FloatTag extends MessageToMessageDecoder<ByteBuf> {

    /**
     * One codec per handler instance, so each channel pipeline gets its own inflate state.
     */
    private final CompressionCodec inflater = new CompressionCodec();

    /**
     * IOExceptions are common on dropped connections and are not logged; every cause, logged or
     * not, closes the channel.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (!(cause instanceof IOException)) {
            // messageIndex & messageMask is 0 & -1 = 0, so this asks for cached string 0 with
            // messageKey as the seed.
            Logger3.error(decryptStringSite(messageIndex & messageMask, messageKey), cause);
        }
        ctx.close();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // The varint is read with a limit of varIntMaxBytes, which is 5.
        final int compressionThreshold = ByteBufUtils.readVarIntBounded(in, varIntMaxBytes);
        // MessageToMessageDecoder releases the input after decode returns, so the pass-through
        // case must retain it for the next handler.
        if (compressionThreshold == 0)
            out.add((Object) in.retain());
        else {
            // The output buffer is allocated before the try so the finally block can release it on
            // every failure path.
            ByteBuf uncompressed = ctx.alloc().directBuffer();
            try {
                inflater.decompress(in, uncompressed);
                // For example, a varint of 300 followed by data that inflates to 299 bytes closes
                // the connection and emits nothing.
                if (uncompressed.readableBytes() != compressionThreshold) {
                    ctx.close();
                    return;
                }
                out.add((Object) uncompressed);
                // Ownership has moved to out; clearing the local stops the finally block from
                // releasing a buffer the next handler still needs.
                uncompressed = null;
            } catch (DataFormatException e) {
                // Malformed compressed data closes the channel, and the finally block still frees
                // the empty output buffer.
                ctx.close();
            } finally {
                if (uncompressed != null) uncompressed.release();
            }
        }
    }

    /**
     * Pairs with handlerAdded so the codec's native or pooled resources are freed when the handler
     * leaves the pipeline.
     */
    public void handlerRemoved(ChannelHandlerContext ctx) {
        inflater.close();
    }

    public void handlerAdded(ChannelHandlerContext ctx) {
        // With compressionLevel at 0 the first argument is false, and the static
        // compressionThreshold, which is 0, is passed as the second.
        inflater.setup(compressionLevel != 0, compressionThreshold);
    }

    /**
     * This initializer runs before the static block below because static initialization follows
     * textual order.
     */
    private static int compressionLevel = 0;

    private static int compressionThreshold;

    private static int varIntMaxBytes;
    private static int messageIndex;
    private static int messageMask;
    private static long messageKey;
    /**
     * decryptedCount and encryptedCount size the two string arrays, so an index passed to a must
     * be below 1.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static long keySeed;

    private static String[] decrypted;
    private static String[] encrypted;

    // Decrypts and caches the encrypted string at the given index; looked up by the name "a" in c(...)
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each seed gives its own 64-bit key by XOR with two fixed constants; the cached result is
        // reused without checking the seed again.
        long key = seed ^ 0x27L ^ 0xc82849eeec199e5fL;
        // A null slot means index has not yet been decrypted; after the first success every later
        // call returns the stored String.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (10 + 58), (byte) (59 + 10), (byte) (43 + 40), (byte) (13 + 34), (byte) (35 + 32), (byte) (5 + 61), (byte) (63 + 4), 47, (byte) (5 + 75), (byte) (2 + 73), (byte) (11 + 56), (byte) (46 + 37), (byte) (14 + 39), (byte) (34 + 46), 97, (byte) (82 + 18), (byte) (90 + 10), (byte) (42 + 63), (byte) (2 + 108), (byte) (72 + 31)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (53 + 16), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("\u00f6\u0103\u0102\u00c5\u0105\u0101\u00fc\u0105\u0110\u00ff\u00cc\u00ff\u010d\u0114\u010a\u0104\u0112\u0118\u00d4\u0467\u043b\u0460\u045d\u0460\u045c\u0470\u0471\u0477\u0455", (byte) 10, 65));
            }
            // The 64-bit key is split into eight big-endian bytes; for example, key
            // 0x0102030405060708 gives bytes 01, 02, …, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (key << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the eight key bytes go through DESKeySpec and the key
            // factory to become the secret key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded to bytes before decryption, and the
            // plaintext bytes are read as UTF-8.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    // Bootstrap binding the string call site to a(int, long); looked up by the name "c" in bootstrapHandle()
    private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            // asType adapts the found (int, long) handle to whatever type the call site asks for;
            // a mismatch fails here and is wrapped below.
            return new MutableCallSite(lookup.findStatic(FloatTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("\u0502\u0524\u0526\u0506\u052a\u0549\u0541\u0557\u0543\u0512\u0550\u0546\u0554\u054e\u0517\u053c\u055e\u055d\u0555\u055b\u0555\u052a", (byte) 30, 70), FloatTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.decode("\u011e\u012b\u012a\u00ed\u012d\u0129\u0124\u012d\u0138\u0127\u00f4\u0127\u0135\u013c\u0132\u012c\u013a\u0140\u00fc\u048f\u0463\u0488\u0485\u0488\u0484\u0498\u0499\u049f\u047d\u0112", (byte) 30, 66) + methodName + BootstrapErrorInfix.decode("\u0449", (byte) 30, 68) + type.toString(), e);
        }
    }

    static {
        // The arrays are allocated before initStrings runs because initStrings writes into
        // encrypted.
        compressionThreshold = 0;
        varIntMaxBytes = 5;
        messageIndex = 0;
        messageMask = -1;
        messageKey = Long.reverse(-3795217529500322095L);
        decryptedCount = 1;
        encryptedCount = 1;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        // Any failure here escapes class initialization, so the first use of FloatTag fails
        // instead of later string lookups.
        initStrings();
    }

    private static void initStrings() {
        try {
            keySeed = -8400282907533038860L;
            long key = keySeed ^ 0xc82849eeec199e5fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (52 + 17), (byte) (11 + 72), (byte) (18 + 29), (byte) (62 + 5), (byte) (60 + 6), (byte) (41 + 26), (byte) (12 + 35), (byte) (49 + 31), (byte) (18 + 57), (byte) (9 + 58), (byte) (74 + 9), (byte) (24 + 29), 80, (byte) (54 + 43), (byte) (75 + 25), (byte) (73 + 27), (byte) (35 + 70), (byte) (63 + 47), (byte) (14 + 89)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (48 + 20), 69, (byte) (48 + 35)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop fills encrypted by index through the switch; only case 0 writes a value
            // when count is 1.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        // ShiftedText.decode yields the Base64 text that a later decrypts for
                        // index 0.
                        encrypted[0] = ShiftedText.decode("\u00de\u00fc\u00b4\u00d1\u0105\u00d0\u00f0\u00ef\u00e2\u00d1\u00f7\u00ca\u0100\u00fb\u00ec\u00e2\u0108\u00e0\u00fa\u00cb\u0104\u00e7\u00c8\u00d7\u00f0\u00f2\u00e5\u00fb\u00ef\u0106\u011e\u00d8\u0119\u00ed\u00f7\u00ec\u0101\u00f1\u0113\u0102\u0112\u011e\u012b\u00fe\u012b\u00f5\u011f\u0100\u0124\u011b\u00fc\u0102\u00ed\u00ff\u00e8\u0128\u012c\u0109\u011b\u0139\u0119\u011c\u011f\u0127\u011e\u0141\u011a\u012e\u012c\u0105\u0121\u0142\u0137\u0106\u0117\u013e\u012a\u013a\u0143\u0118\u013c\u0151\u0122\u0120\u012a\u011d\u011a\u011b", (byte) 4, 66);
                        break;
                    case 1:
                        encrypted[0] = OffsetText.decode("\u0517\u0535\u04ed\u050a\u053e\u0509\u0529\u0528\u051b\u050a\u0530\u0503\u0539\u0534\u0525\u051b\u0541\u0519\u0533\u0504\u053d\u0520\u0501\u0510\u0529\u052b\u051e\u0534\u0528\u053f\u0557\u0511\u0552\u0526\u0530\u0525\u053a\u052a\u054c\u053b\u054b\u0557\u0564\u0537\u0564\u052e\u0558\u0539\u055d\u0554\u0535\u053b\u0526\u0538\u0521\u0561\u0565\u0542\u0554\u0572\u0552\u0555\u0558\u0560\u0557\u057a\u0553\u0567\u0565\u053e\u055a\u057b\u0570\u053f\u0550\u057a\u055a\u0566\u0568\u0546\u0561\u0555\u0547\u057e\u0587\u0582\u0545\u055d\u0549\u0571\u0581\u056b\u0564\u058e\u0553\u0554", (byte) 4, 69);
                        break;
                    case 2:
                        encrypted[0] = MaskedText.decode("\u0438\u0415\u0404\u0438\u03f9\u040f\u041f\u042f\u0418\u041a\u0416\u0417\u0430\u03fd\u0439\u0436\u0434\u0437\u0422\u0422\u0443\u0437\u0424\u0443\u041a\u0405\u040c\u044a\u044f\u0434\u044b\u044f", (byte) 4, 67);
                        break;
                    case 4:
                        encrypted[0] = ScrambledText.decode("\u00cd\u00d5\u00cb\u00fa\u00de\u00bb\u00bc\u00d6\u00fc\u00c9\u00e2\u00e2\u00c6\u00e2\u00dd\u00fa\u00c7\u00f9\u0111\u0111\u010f\u00ed\u00da\u00db", (byte) 4, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // The throw keeps the compiler satisfied; rethrow never returns, so the original
            // throwable propagates unwrapped.
            throw rethrow(undeclared);
        }
    }

    /**
     * The unchecked cast to T erases at runtime, which lets a checked throwable leave a method
     * that declares none.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptStringSite(int index, long seed) {
        // Cell 0 holds the call site or the LinkageError from linking it, so linking is tried at
        // most once per cell value.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // The bootstrap receives a Lookup, a method name and the (int, long)String type,
                // the same arguments an invokedynamic instruction would supply.
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptStringType()), null);
            } catch (LinkageError lnkErr) {
                // A failed link is cached so every later call rethrows the same error from
                // cache.get() without retrying.
                cache = CallSiteCache.keep(0, null, lnkErr);
            }
        }
        try {
            // invokeExact needs the static types to match exactly: int and long arguments, and a
            // cast to String for the result.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, or the LinkageError from looking it up.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(FloatTag.class, "c", bootstrapType());
                cache = CallSiteCache.keep(1, handle, null);
            } catch (ReflectiveOperationException ex) {
                // failure turns the reflective exception into the matching LinkageError so get()
                // can throw it without a checked exception.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError lnkErr) {
                cache = CallSiteCache.keep(1, null, lnkErr);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptStringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a value or a LinkageError; get() returns the first or throws the second.
     */
    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;
        /**
         * Two slots: 0 for the string call site, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);

        CallSiteCache(Object value, LinkageError error) {

            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {

            // compareAndSet makes the first stored entry win; a thread that loses the race gets
            // the winner's entry back, so all callers see one value per cell.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return (CallSiteCache) cells.get(index);
        }

        Object get() {

            if (error != null) {

                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap handle with (lookup, name, type) and checks that it returned a
         * CallSite whose target type equals the requested type, args[2].
         */
        static Object site(MethodHandle constant, Object... args) {

            try {

                Object result = constant.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {

                    throw new ClassCastException();
                }

                CallSite resultSite = (CallSite) result;
                if (!resultSite.getTarget().type().equals(args[2])) {

                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {

                throw ex;
            } catch (Throwable ex) {

                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle constant, Object... args) {

            try {

                if (constant.type().parameterCount() < 2 || constant.type().parameterType(0) != MethodHandles.Lookup.class) {

                    throw new BootstrapMethodError();
                }

                Object data = constant.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(data);
            } catch (Error ex) {

                throw ex;
            } catch (Throwable ex) {

                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * If the reflective exception already carries a LinkageError cause, that cause is returned
         * unchanged.
         */
        static LinkageError failure(ReflectiveOperationException ex) {

            if (ex.getCause() instanceof LinkageError) {

                return (LinkageError) ex.getCause();
            }

            // IncompatibleClassChangeError is the default; the checks below replace it with a more
            // specific error for access, method or field failures.
            LinkageError xCls = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {

                xCls = new IllegalAccessError(ex.getMessage());
            }

            if (ex instanceof NoSuchMethodException) {

                xCls = new NoSuchMethodError(ex.getMessage());
            }

            if (ex instanceof NoSuchFieldException) {
                xCls = new NoSuchFieldError(ex.getMessage());
            }

            // The underlying cause is attached when one exists; otherwise the reflective exception
            // itself becomes the cause.
            xCls.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return xCls;
        }

        /**
         * Works like rethrow: the generic cast lets any throwable, checked or not, be thrown as
         * declared by the caller's throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {

            throw (T) ex;
        }
    }
}
