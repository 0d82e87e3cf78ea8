package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Channel handler that passes Packet messages to the attached BotListener and closes the channel
 * on errors. Message text is kept encrypted in encodedStrings and decrypted on first use.
 */
public abstract class ChannelGuardHandler extends ChannelInboundHandlerAdapter {

    private static String[] encodedStrings, decodedStrings;
    private static long stringSeed, cipherKey, seedBits, seedMask;
    private static int intKey, decodedCount, encodedCount;
    /**
     * Integer.reverse(0) is 0 and Integer.reverse(-1) is -1, so indexBits & indexMask is 0.
     */
    private static int indexBits = Integer.reverse(0), indexMask = Integer.reverse(-1);

    protected BotListener listener;
    protected ChannelSession session;

    static {
        stringSeed = Long.reverse(4771422831664724267L);
        intKey = Integer.reverse(Integer.MIN_VALUE);
        seedBits = Long.reverse(4915538019740580139L);
        seedMask = Long.reverse(432345564227567616L);
        // Integer.reverse(1073741824) moves bit 30 to bit 1, giving 2 for both counts. initStrings
        // writes encodedStrings[0] and [1], so encodedCount must stay at least 2.
        decodedCount = Integer.reverse(1073741824);
        encodedCount = Integer.reverse(1073741824);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays are allocated, because it stores into encodedStrings.
        initStrings();
    }
    
    public ChannelSession getSession() {
        return session;
    }

    @Override
    public abstract void channelActive(@Nonnull ChannelHandlerContext ctx);

    @Override
    public abstract void channelInactive(@Nonnull ChannelHandlerContext ctx);

    @Override
    public void channelRead(@Nonnull ChannelHandlerContext ctx, @Nonnull Object o) {
        if (listener != null) {
            if (o instanceof Packet) {
                Packet packet = (Packet) o;
                listener.handle(packet);
            } else {
                // Index 0 selects the head text and intKey (1) selects the tail text. The thrown
                // message carries the class and the value of the unexpected object.
                throw new QuietException(linkedDecodeHead(indexBits & indexMask, stringSeed) + o.getClass() + linkedDecodeTail(intKey, seedBits ^ seedMask) + o);
            }
        }
    }

    public abstract void handleError(ChannelHandlerContext ctx, Throwable cause);

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
        if (ctx.channel().isActive()) {
            if (listener != null) {
                handleError(ctx, e);
            }
            ctx.close();
        }
    }

    public BotListener getListener() {
        return listener;
    }

    /**
     * A non-null listener replaces the current one and is attached; the previous listener is not
     * detached here. Passing null needs a listener to be set already, because detach is called on
     * it.
     */
    public void setListener(@Nullable BotListener listener) {
        if (listener != null) {
            this.listener = listener;
            listener.attach();
        } else {
            this.listener.detach();
            this.listener = null;
        }
    }

    private static String linkedDecodeHead(int index, long keySeed) {
        // Cell 0 links the call site lazily. keep stores only the first result, so racing threads
        // end up sharing one site. A LinkageError is stored too and is rethrown by every later
        // get().
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // The name is only used in the bootstrap's error message.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String type from decodeType. Changing the
            // cast or the argument types throws WrongMethodTypeException.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, keySeed);
        } catch (Throwable thrown) {
            // Rethrows the cipher's checked exceptions unchanged instead of wrapping them.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecodeTail(int index, long keySeed) {
        // Cell 2 is the tail site and cell 1 is the bootstrap handle. Cell indices must stay below
        // the array length of 3.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Bootstrap method; looked up by the name "c" in bootstrapHandle.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the target to the requested type. site() then rejects the site unless
            // that type equals decodeType().
            return new MutableCallSite(lookup.findStatic(ChannelGuardHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0437\u0459\u045b\u043b\u045f\u047e\u0476\u048c\u0478\u0447\u0485\u047b\u0489\u0483\u044c\u0471\u0493\u0492\u048a\u0490\u048a\u045f", (byte) 30, 68), ChannelGuardHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // site() rewraps this RuntimeException as a BootstrapMethodError.
            throw new RuntimeException(MessageTextDecoder.decode("\u011e\u012b\u012a\u00ed\u012d\u0129\u0124\u012d\u0138\u0127\u00f4\u0127\u0135\u013c\u0132\u012c\u013a\u0140\u00fc\u0483\u0482\u0499\u0491\u047a\u0493\u0489\u0494\u0494\u0477\u049d\u0113", (byte) 30, 66) + name + ConfigTextDecoder.decode("\u0449", (byte) 30, 67) + type.toString(), e);
        }
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                // The name and bootstrapType must match c's signature of (Lookup, String,
                // MethodType)Object.
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ChannelGuardHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Turned into a LinkageError so it can be cached and rethrown like the other
                // failures.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }
    
    // Decrypts and caches an entry of encodedStrings; looked up by the name "a" in the bootstrap method.
    private static String a(int index, long keySeed) throws
      InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
      BadPaddingException, IllegalBlockSizeException {
        // Each entry is decrypted with a key derived from the caller's seed. A wrong seed leaves
        // the entry unreadable.
        long key = keySeed ^ 0x60L ^ 0xb36a6647908c1941L;
        String value = decodedStrings[index];
        if (value == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (26 + 42), 69, (byte) (7 + 76),
                        (byte) (9 + 38), (byte) (16 + 51), (byte) (24 + 42), (byte) (7 + 60), (byte) (9 + 38),
                        (byte) (11 + 69), (byte) (66 + 9), (byte) (25 + 42), (byte) (43 + 40), (byte) (24 + 29),
                        (byte) (35 + 45), 97, (byte) (65 + 35), (byte) (21 + 79), (byte) (78 + 27), (byte) (78 + 32),
                        (byte) (56 + 47)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(
                    new byte[]{(byte) (46 + 22), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ErrorTextDecoder.decode("\u010a\u0117\u0116\u00d9\u0119\u0115\u0110\u0119\u0124\u0113\u00e0\u0113\u0121\u0128\u011e\u0118\u0126\u012c\u00e8\u046f\u046e\u0485\u047d\u0466\u047f\u0475\u0480\u0480\u0463\u0489", (byte) 20, 66));
            }
            // Big-endian split: a key of 0x0102030405060708 gives the bytes 01, 02, ... 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(
                new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            value = new String(
                cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
            // Later calls return the cached value without running the cipher.
            decodedStrings[index] = value;
        }
        return value;
    }

    private static void initStrings() {
        try {
            cipherKey = -3126050849663554526L;
            long key = cipherKey ^ 0xb36a6647908c1941L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (53 + 16), (byte) (38 + 45),
                    (byte) (15 + 32), (byte) (49 + 18), (byte) (43 + 23), (byte) (10 + 57), (byte) (11 + 36),
                    (byte) (37 + 43), (byte) (46 + 29), (byte) (20 + 47), (byte) (72 + 11), (byte) (47 + 6),
                    (byte) (5 + 75), (byte) (11 + 86), (byte) (85 + 15), (byte) (6 + 94), (byte) (26 + 79), 110,
                    (byte) (36 + 67)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (52 + 31)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stringCount = 1;
            for (int i = 0; i < stringCount; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = PrimaryTextDecoder.decode("\u0552\u052c\u0531\u0557\u0534\u054f\u0536\u0555\u051a\u0519\u054e\u051f\u053c\u0561\u0552\u0554\u0561\u0522\u0546\u0544\u0547\u0525\u0546\u0565\u0543\u0541\u0566\u055d\u052b\u053d\u056d\u0571\u056d\u056e\u0567\u0574\u0556\u0542\u0551\u0579\u056a\u057e\u057d\u0544",
                                (byte) 32, 69);
                        encodedStrings[1] = SecondaryTextDecoder.decode("\u0525\u0530\u052a\u0521\u0531\u053b\u0511\u0514\u0559\u0516\u0537\u0524",
                                (byte) 32, 69);
                        break;
                    case 1:
                        encodedStrings[0] = FallbackTextDecoder.decode("\u048b\u0465\u046a\u0490\u046d\u0488\u046f\u048e\u0453\u0452\u0487\u0458\u0475\u049a\u048b\u048d\u049a\u045b\u047f\u047d\u0480\u045e\u047f\u049e\u047c\u047a\u049f\u0496\u0464\u0476\u04a6\u04aa\u0484\u046b\u0466\u04a9\u04a0\u0489\u04a8\u04b6\u0492\u046f\u0477\u047d",
                                (byte) 32, 67);
                        encodedStrings[1] = MessageTextDecoder.decodeData("\u0556\u054a\u050e\u0533\u0537\u054f\u055b\u0525\u052d\u052b\u0537\u0524",
                                (byte) 32, 69);
                        break;
                    case 2:
                        encodedStrings[0] = ReserveTextDecoder.decode("\u0464\u046b\u048e\u0484\u0460\u0470\u0485\u0485\u0491\u0490\u0472\u0488\u0489\u048c\u0493\u0498\u048b\u045d\u0488\u0459\u0481\u0491\u0468\u0469",
                                (byte) 32, 67);
                        break;
                    case 4:
                        encodedStrings[0] = SpareTextDecoder.decode("\u0542\u051e\u0554\u0514\u0529\u0523\u0545\u0555\u0525\u052d\u0539\u052d\u055f\u0522\u055c\u0531\u053b\u052e\u0562\u0541\u051f\u0568\u052f\u0530",
                                (byte) 32, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Because this runs from the static initializer, any non-Error thrown here reaches
            // callers as ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Mirrors the JVM's bootstrap checks: the result must be a CallSite whose target
                // type equals the requested MethodType in arguments[2].
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused as it is. Otherwise the exception kind is mapped to
            // the matching error, with IncompatibleClassChangeError as the default.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // Only the first value stored in a cell is kept. The return value may be another
            // thread's entry rather than this one.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached linkage failure is thrown again on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap needs at least two parameters, the first being a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object made = bootstrap.invokeWithArguments(arguments);
                // Identity on the Class in arguments[2] casts the bootstrap result to that type.
                MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
                return identity.invoke(made);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
