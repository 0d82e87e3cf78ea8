/*
 * Counts traffic volume for a Netty pipeline: each inbound message's byte size goes to the
 * listener's primary counter and each outbound one to its secondary counter, and the message is
 * then passed on unchanged. The static part builds LABEL when the class loads. The initializer
 * sizes the string tables, loadStrings fills the table, and linkedString resolves LABEL through a
 * lazily linked MutableCallSite whose target, found by the bootstrap c, decrypts and caches a
 * table entry. CallSiteLinkage keeps, per cell, either the linked object or the LinkageError
 * raised while linking, so later calls reuse the first stored result.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.FileRegion;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@ChannelHandler.Sharable
public class ChannelTrafficHandler extends ChannelDuplexHandler {
    public static final String LABEL;
    /**
     * Because the handler is sharable, this one listener is fed from every channel the handler is
     * added to.
     */
    private final RequestCounter listener;

    /**
     * Sizes a message without consuming it: ByteBuf and ByteBufHolder report their readable bytes,
     * FileRegion its total count, and any other message type counts as 0.
     */
    private long readableSize(Object msg) {
        if (msg instanceof ByteBuf) return ((ByteBuf) msg).readableBytes();
        else if (msg instanceof ByteBufHolder) return ((ByteBufHolder) msg).content().readableBytes();
        else if (msg instanceof FileRegion) return ((FileRegion) msg).count();
        return 0;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Measured before forwarding, since a later handler may read or release the buffer, after
        // which its readable size no longer reflects what arrived.
        listener.addPrimary(readableSize(msg));
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Counted when the write is requested, not when it is flushed or completed, so writes that
        // later fail are still counted.
        listener.addSecondary(readableSize(msg));
        super.write(ctx, msg, promise);
    }


    private static long seed;
    /**
     * Java masks int shift distances to five bits, so this is (2^29 >>> 29) | (2^29 << 3), that is
     * 1 | 0 = 1, giving a one-entry cache.
     */
    private static final int cacheSize = 536870912 >>> 253 | 536870912 << 3;
    /**
     * Plaintext by index; an entry is filled on first use in a and returned from here afterwards.
     */
    private static String[] cache;
    private static int stringCount;
    private static String[] strings;
    private static int flag;
    private static long keyA, keyB;

    static {
        // The same masking applies: MIN_VALUE >>> 31 is 1 and MIN_VALUE << 1 overflows to 0, so
        // there is one string slot.
        stringCount = Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << -127;
        // Reversing 0 gives 0, so LABEL is read from table index 0.
        flag = Integer.reverse(0);
        keyA = Long.reverse(-2154838660268091265L);
        keyB = Long.reverse(-5620492334958379008L);
        // Both arrays must exist before loadStrings writes into strings and before linkedString
        // reaches a, which reads strings and cache.
        cache = new String[cacheSize];
        strings = new String[stringCount];
        loadStrings();
        // The second argument is keyA ^ keyB; a XORs it with 77 and then with the fixed constant
        // to form its DES key.
        LABEL = linkedString(flag, keyA ^ keyB);
    }

    // Fills the encrypted string table; entries are decrypted lazily by a(int, long)
    private static void loadStrings() {
        try {
            seed = -137203366368503737L;
            long key = seed ^ 0xc607fe6332c0c126L;
            Cipher c = Cipher.getInstance(new String(new byte[]{68,69,83,47,67,66,67,47,80,75,67,83,53,80,97,100,100,105,110,103}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{68,69,83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight big-endian bytes: byte i is (key << 8i) >>> 56, so
            // 0x0102030405060708 gives 01, 02, ..., 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            c.init(2, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Runs once, with i == 0, filling strings[0] through TableStringDecoder.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        strings[0] = TableStringDecoder.decode("\u0521\u054b\u0528\u0515\u0531\u0534\u0528\u051d\u051e\u055b\u055d\u051e\u054c\u0543\u055c\u0526\u051d\u0541\u053a\u053b\u0565\u055a\u0531\u0532", (byte) 99, 68);
                        break;
                    case 1:
                        strings[0] = StringCipherBeta.decode("\u0188\u01b2\u018f\u017c\u0198\u019b\u018f\u0184\u0185\u01c2\u01c5\u01a2\u01b4\u019c\u01bc\u01be\u01c3\u01b9\u01c6\u01a2\u01b1\u01d3\u019f\u01c0\u0194\u01a1\u01a9\u01c4\u0199\u01ae\u01c4\u01b7", (byte) 99, 65);
                        break;
                    case 2:
                        strings[0] = DecoderTwo.decode("\u0540\u0526\u054d\u0533\u0511\u0534\u0557\u0546\u0559\u052d\u0513\u0562\u055e\u054e\u0542\u051f\u055f\u0520\u0569\u051c\u0553\u055a\u0531\u0532", (byte) 99, 68);
                        break;
                    case 4:
                        strings[0] = MessageDecoder6.decode("\u0570\u0584\u058d\u0566\u055a\u058b\u056e\u0573\u059d\u056d\u058c\u0574\u0591\u05a6\u0593\u055f\u0578\u05aa\u0582\u0577\u05a9\u05ab\u0572\u0573", (byte) 99, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrow lets any failure, checked ones included, leave the static initializer as it
            // is, so class initialization fails with it.
            throw rethrow(e);
        }
    }

    // Looked up by name "a" from the call site bootstrap c
    private static String a(int i, long xor) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's value with 77 and then with the same constant loadStrings uses; the
        // result is the 64-bit key for entry i.
        xor ^= 77L;
        long longkey = 0xc607fe6332c0c126L ^ xor;
        // Decrypts only on the first request for an index, and later calls return the cached text;
        // with one slot, any index other than 0 throws ArrayIndexOutOfBoundsException.
        if (cache[i] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[]{68,69,83,47,67,66,67,47,80,75,67,83,53,80,97,100,100,105,110,103}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{68,69,83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory is reported unchecked, since the checked
                // exceptions of these lookups are not declared by a.
                throw new RuntimeException(DecoderOne.decode("\u04a2\u04af\u04ae\u0471\u04b1\u04ad\u04a8\u04b1\u04bc\u04ab\u0478\u04ab\u04b9\u04c0\u04b6\u04b0\u04be\u04c4\u0480\u080f\u0807\u0806\u081d\u0816\u081d\u0801\u081d\u081b\u0820\u0815\u0817\u0824\u0808\u0808", (byte) 46, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (longkey >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                keyBytes[i2] = (byte) (longkey << i2 * 8 >>> 56);
            }
            c.init(2, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted with the key derived above and read as
            // UTF-8; a padding failure surfaces as BadPaddingException.
            cache[i] = new String(c.doFinal(Base64.getDecoder().decode(strings[i])), StandardCharsets.UTF_8);
        }
        return cache[i];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static java.lang.String linkedString(int i, long xor) {
        // Cell 0 caches the linked call site, so linking happens on the first call and later calls
        // reuse it, or rethrow the stored LinkageError.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) try {
            // The bootstrap receives a lookup, a name and the type (int, long) String; site
            // rejects a call site whose target type differs from that type.
            callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", methodType(java.lang.String.class, int.class, long.class)), null);
        } catch (LinkageError e) {
            callSiteLinkage = CallSiteLinkage.keep(0, null, e);
        }
        // invokeExact needs exactly the (int, long) String signature, which is why c adapts its
        // target with asType; failures from the target are rethrown unchanged through pass.
        try { return (java.lang.String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, xor); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, resolved by name with the signature (Lookup, String,
        // MethodType) Object.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) try {
            callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChannelTrafficHandler.class, "c", methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class})), null);
        } catch (ReflectiveOperationException e) {
            // Reflective lookup failures become the matching LinkageError so they can be stored
            // and rethrown like other linkage failures.
            callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
        } catch (LinkageError e) {
            callSiteLinkage = CallSiteLinkage.keep(1, null, e);
        }
        return (java.lang.invoke.MethodHandle) callSiteLinkage.get();
    }
    // Call site bootstrap, looked up by name "c" from bootstrapHandle
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up the target by name and by a descriptor resolved with this class's loader, then
        // adapts it to the requested type; any failure becomes a RuntimeException naming the
        // requested name and type.
        try { return new MutableCallSite(lookup.findStatic(ChannelTrafficHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderEight.decode("\u0458\u047a\u047c\u045c\u0480\u049f\u0497\u04ad\u0499\u0468\u04a6\u049c\u04aa\u04a4\u046d\u0492\u04b4\u04b3\u04ab\u04b1\u04ab\u0480", (byte) 41, 67), ChannelTrafficHandler.class.getClassLoader())).asType(type)); } catch (Exception e) { throw new RuntimeException(DecoderTen.decode("\u0493\u04a0\u049f\u0462\u04a2\u049e\u0499\u04a2\u04ad\u049c\u0469\u049c\u04aa\u04b1\u04a7\u04a1\u04af\u04b5\u0471\u0800\u07f8\u07f7\u080e\u0807\u080e\u07f2\u080e\u080c\u0811\u0806\u0808\u0815\u07f9\u07f9\u048c", (byte) 41, 68) + name + MessageDecoder10.decode("\u051f", (byte) 41, 70) + type.toString(), e); }
    }
    private static MethodType methodType(Class<?> ret, Class<?>... params) {
        return MethodType.methodType(ret, params);
    }
    // Caches the linked call site or the linkage error per cell
    private static final class CallSiteLinkage {
        /**
         * Index 0 holds LABEL's call site and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into a cell wins; returning the cell's current content means
            // racing threads all use that first result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            // A stored failure is rethrown on every access, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrapHandle, Object... arguments) {
            try {
                // arguments[2] is the requested MethodType; the result must be a CallSite whose
                // target has exactly that type.
                Object value = bootstrapHandle.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error t) {
                throw t;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static Object constant(MethodHandle bootstrapHandle, Object... arguments) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapHandle.invokeWithArguments(arguments));
            } catch (Error t) {
                throw t;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static LinkageError failure(ReflectiveOperationException exception) {
            // An existing LinkageError cause is reused as is; otherwise the default
            // IncompatibleClassChangeError is replaced by a more specific error for access, method
            // or field failures.
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            // Keeps the original cause, or the exception itself when it has none, so the
            // reflective failure stays visible.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
