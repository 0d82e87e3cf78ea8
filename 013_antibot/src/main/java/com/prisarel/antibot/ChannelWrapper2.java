/*
 * Wraps a Netty channel so callers can send packets and read the peer address, with an address
 * override that can be set once. sendPacket always writes on the channel's own event loop,
 * scheduling a task when called from another thread, and reports the write result to an optional
 * callback. The messages thrown by setRemoteAddress come from invokeStringA and invokeStringB,
 * which link a MutableCallSite through bootstrap method c to method a. Method a decrypts entries
 * of encryptedStrings with a key derived from its seed argument and caches them in
 * decryptedStrings. The static initializer sets the seeds and array sizes and then calls
 * initStrings, so it must finish before any message is looked up.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoop;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChannelWrapper2 {
    private final Channel channel;
    private InetSocketAddress remoteAddress;

    public ChannelWrapper2(Channel channel) {
        this.channel = channel;
    }

    public void setRemoteAddress(InetSocketAddress remoteAddress) {
        if (remoteAddress == null) {
            // A null address is rejected. The message id is seedB, which is 0, so it reads index 0
            // of the string tables.
            throw new IllegalArgumentException(invokeStringA(seedB, seedD ^ seedE));
        } else if (this.remoteAddress != null) {
            // The override can be set only once; a second call throws even if it passes the same
            // address. The id here is seedF & seedG, that is 1 & -1 = 1, the second table entry.
            throw new IllegalStateException(invokeStringB(seedF & seedG, seedH));
        } else {
            this.remoteAddress = remoteAddress;
        }
    }

    public ChannelPipeline pipeline() {
        return channel.pipeline();
    }

    public void sendPacket(Packet packet, @Nullable Consumer<Boolean> consumer) {
        // A closed or missing channel writes nothing, but the callback still hears back at once
        // with defaultFlag != 0, which is false while defaultFlag is 0.
        if (channel != null && channel.isActive()) {
            EventLoop eventLoop = channel.eventLoop();
            if (eventLoop.inEventLoop()) {
                // On the event loop thread the write happens inline, so packets sent from that
                // thread keep their call order.
                ChannelFuture future = channel.writeAndFlush(packet);
                // A failed write is also fired as an exception down the pipeline, in addition to
                // being reported to the callback.
                future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                if (consumer != null) future.addListener((f) -> consumer.accept(f.isSuccess()));
            } else {
                // From any other thread the write is queued to the loop. The active check is
                // repeated inside the task because the channel can close before it runs; in that
                // case nothing is written and the callback is not called.
                eventLoop.execute(() -> {
                    if (channel.isActive()) {
                        ChannelFuture future = channel.writeAndFlush(packet);
                        future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                        if (consumer != null) future.addListener((f) -> consumer.accept(f.isSuccess()));
                    }
                });
            }
        } else if (consumer != null) {
            consumer.accept(defaultFlag != 0);
        }
    }

    public void sendPacketQuietly(Packet packet) {
        sendPacket(packet, null);
    }

    @Override
    public String toString() {
        return this.getRemoteAddress().toString();
    }

    public InetSocketAddress getRemoteAddress() {
        // A set override always wins over the address Netty reports. The fallback is cast, so the
        // channel must report an InetSocketAddress.
        return this.remoteAddress != null ? this.remoteAddress : (InetSocketAddress)this.channel.remoteAddress();
    }

    public Channel getChannel() {
        return this.channel;
    }

    // decryption start

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method c
    private static String a(int cacheIndex, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call mixes its seed with two fixed constants to build the 64-bit key. Only the
        // first call for an index uses it, since later calls return the cached text.
        long key = seed ^ 0x50L ^ 0x2a151a7d3159bdb1L;
        // Decryption happens at most once per index on a single thread. Threads racing here may
        // each decrypt and store the same value.
        if (decryptedStrings[cacheIndex] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{14 + 54, 46 + 23, 3 + 80, 11 + 36, 19 + 48, 17 + 49, 9 + 58, 35 + 12, 19 + 61, 8 + 67, 2 + 65, 10 + 73, 53, 31 + 49, 97, 19 + 81, 29 + 71, 34 + 71, 64 + 46, 31 + 72}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 18 + 51, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCatalogJ.decrypt("\u0460\u046d\u046c\u042f\u046f\u046b\u0466\u046f\u047a\u0469\u0436\u0469\u0477\u047e\u0474\u046e\u047c\u0482\u043e\u07d2\u07cc\u07c7\u07d0\u07da\u07ca\u07be\u07b2\u07d5\u07cc\u07cf\u07c1\u07c2\u07dc", (byte)24, 67));
            }

            // Splits the key into eight bytes, most significant first; keyBytes[i] is byte i from
            // the top. For example, key 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The eight key bytes become a DES secret through
            // DESKeySpec.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text, so it is decoded to bytes, decrypted, and read back
            // as UTF-8.
            decryptedStrings[cacheIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[cacheIndex])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[cacheIndex];
    }

    private static void initStrings() {
        try {
            seedC = -4990850561983288993L;
            long seed = seedC;
            // Builds a key the same way as method a, but from the fixed seedC.
            long key = seed ^ 0x2a151a7d3159bdb1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{22 + 46, 59 + 10, 83, 44 + 3, 30 + 37, 32 + 34, 36 + 31, 5 + 42, 72 + 8, 75, 30 + 37, 40 + 43, 49 + 4, 2 + 78, 40 + 57, 66 + 34, 98 + 2, 28 + 77, 43 + 67, 41 + 62}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{13 + 55, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs only index 0, so only case 0 fills the table, setting
            // both entries at once.
            int count = 1;

            for(int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        // Each entry comes from a catalog decode call. It must be Base64 text that
                        // a can decrypt.
                        encryptedStrings[0] = MessageCatalogB.decode("\u012c\u0155\u0111\u0141\u0112\u011a\u012a\u0151\u0110\u0150\u011e\u0137\u0155\u0159\u0163\u0151\u015f\u0135\u0133\u0157\u0160\u0125\u014c\u0168\u0159\u0147\u016f\u013f\u0172\u013f\u015c\u0155", (byte)47, 66);
                        encryptedStrings[1] = MessageCatalogT.decode("\u012c\u0155\u0111\u0141\u0112\u011a\u012a\u0151\u0110\u0150\u011c\u0160\u012c\u012e\u012f\u0142\u015a\u0127\u0168\u0129\u0149\u0126\u0125\u016d\u014e\u014a\u0141\u0163\u012a\u0165\u012b\u0170", (byte)47, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCatalogU.decode("\u0491\u04ba\u0476\u04a6\u0477\u047f\u048f\u04b6\u0475\u04b5\u0483\u049c\u04ba\u04be\u04c8\u04b6\u04c4\u049a\u0498\u04bc\u04c5\u04cf\u0490\u04a6\u04b0\u04a5\u04b2\u04a7\u0492\u04ad\u04a1\u04bb\u04ab\u04b4\u04bc\u04ac\u04bd\u04dd\u04a9\u04dc\u04bd\u04cd\u04cf\u04aa", (byte)47, 68);
                        encryptedStrings[1] = MessageCatalogF.decode("\u053a\u0563\u051f\u054f\u0520\u0528\u0538\u055f\u051e\u055e\u052a\u056e\u053a\u053c\u053d\u0550\u0568\u0535\u0576\u0537\u0557\u0535\u056c\u0543\u054b\u0574\u054e\u053e\u0570\u0580\u0553\u0576\u056e\u0553\u055a\u0586\u0565\u0541\u0555\u0582\u057d\u054d\u056e\u0553", (byte)47, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageCatalogO.decode("\u0113\u0143\u0132\u014c\u0152\u0131\u0147\u0133\u012d\u014d\u014d\u012c\u011a\u011f\u014f\u015a\u0141\u0133\u0148\u0138\u0149\u0169\u0130\u0131", (byte)47, 66);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCatalogC.decode("\u04b1\u04a4\u0485\u04b7\u047e\u0472\u04b5\u0494\u04ae\u04bd\u0493\u04b1\u0485\u04b2\u04c6\u0499\u04b9\u04a0\u04c9\u04bb\u04ba\u0498\u0495\u0496", (byte)47, 67);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged. Because this runs from the static
            // initializer, a failure leaves the class unusable.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * E is inferred as RuntimeException at the call site, so checked exceptions pass the compiler.
     * The cast is unchecked, so t is thrown as is, and the return type lets callers write throw.
     */
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws E {
        throw (E) t;
    }

    /**
     * Caches one linking outcome per cell, either a value or the LinkageError it failed with. Cell
     * 0 is invokeStringA's call site, 1 the bootstrap handle and 2 invokeStringB's call site.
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
            // Only the first result stored in a cell is kept. A thread that loses the race gets
            // the winner's result from the get that follows.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every later use, so a cell fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * arguments[2], the requested MethodType. Errors pass through unchanged and anything else
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Only bootstraps taking at least two parameters with a Lookup first are accepted.
                // The result is passed through an identity handle for the class in arguments[2],
                // so invoke converts it to that type or fails.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle identity = MethodHandles.identity((Class<?>)arguments[2]);
                    return identity.invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into the matching linkage error. A cause that is already a
         * LinkageError is returned as is; otherwise, for example, NoSuchMethodException becomes
         * NoSuchMethodError caused by the exception itself when it has no cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
                return error;
            }
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used for errors raised while invoking linked
         * targets.
         */
        static <E extends Throwable> RuntimeException pass(Throwable t) throws E {
            throw (E) t;
        }
    }

    private static String invokeStringA(int id, long salt) {
        CallSiteCache cacheThin = CallSiteCache.cells.get(0);
        if (cacheThin == null) {
            try {
                // The first call links the call site through c with the type (int, long) returning
                // String.
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType());
                cacheThin = CallSiteCache.keep(0, callSite, null);
            } catch (LinkageError err) {
                // A linking failure is cached, so every later call rethrows the same error rather
                // than retrying.
                cacheThin = CallSiteCache.keep(0, null, err);
            }
        }

        try {
            MethodHandle target = ((CallSite)cacheThin.get()).getTarget();
            // invokeExact needs the exact static types int, long and a String cast to match
            // stringCallType; changing any of them throws WrongMethodTypeException.
            return (String)target.invokeExact(id, salt);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cacheThin = CallSiteCache.cells.get(1);
        if (cacheThin == null) {
            try {
                // c is found by name with the type from bootstrapType, which must match its
                // declared parameters and Object return.
                MethodHandle handle = MethodHandles.lookup().findStatic(ChannelWrapper2.class, "c", bootstrapType());
                cacheThin = CallSiteCache.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are stored as linkage errors through failure.
                cacheThin = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError err) {
                cacheThin = CallSiteCache.keep(1, null, err);
            }
        }

        return (MethodHandle)cacheThin.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringCallType() {
        Class<?>[] types = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    // Bootstrap method, looked up by name from bootstrapHandle
    private static Object c(MethodHandles.Lookup lookup, String site, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(ChannelWrapper2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogQ.decode("\u0532\u0554\u0556\u0536\u055a\u0579\u0571\u0587\u0573\u0542\u0580\u0576\u0584\u057e\u0547\u056c\u058e\u058d\u0585\u058b\u0585\u055a", (byte)78, 70), ChannelWrapper2.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCatalogJ.decode("\u017e\u018b\u018a\u014d\u018d\u0189\u0184\u018d\u0198\u0187\u0154\u0187\u0195\u019c\u0192\u018c\u019a\u01a0\u015c\u04f0\u04ea\u04e5\u04ee\u04f8\u04e8\u04dc\u04d0\u04f3\u04ea\u04ed\u04df\u04e0\u04fa\u0176", (byte)78, 66) + site + StringDecoderD.decode("\u04d9", (byte)78, 67) + type.toString(), e);
        }
    }

    /**
     * Same as invokeStringA but cached in cell 2, so each caller keeps its own call site.
     */
    private static String invokeStringB(int id, long salt) {
        CallSiteCache cacheThin = CallSiteCache.cells.get(2);
        if (cacheThin == null) {
            try {
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringCallType());
                cacheThin = CallSiteCache.keep(2, callSite, null);
            } catch (LinkageError err) {
                cacheThin = CallSiteCache.keep(2, null, err);
            }
        }

        try {
            MethodHandle target = ((CallSite)cacheThin.get()).getTarget();
            return (String)target.invokeExact(id, salt);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // decryption end

    private static int seedB;
    private static long seedD;
    private static long seedE;
    private static int seedF;
    private static int seedG;
    private static long seedH;
    private static long seedC;
    private static int stringCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * The result given to the sendPacket callback when the channel is inactive; 0 means false.
     */
    private static int defaultFlag = 0;

    static {
        seedB = 0;
        seedD = Long.reverse(-389922407617970851L);
        seedE = Long.reverse(720575940379279360L);
        seedF = 1;
        seedG = -1;
        seedH = Long.reverse(-1110498347997250211L);
        // Sizes both tables. Every message id passed to invokeStringA or invokeStringB must stay
        // below this, so ids 0 and 1 are valid.
        stringCount = 2;
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[stringCount];
        // Must run after both arrays are allocated, because initStrings writes into
        // encryptedStrings.
        initStrings();
    }

}
