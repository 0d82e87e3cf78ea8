/*
 * Counts the bytes that pass through a Netty pipeline in both directions, adds them to a shared
 * PlaceholderValues, and forwards every message unchanged. Reads and writes each size the message
 * by its type and add the result to separate read and written totals. A static initializer fills a
 * one-slot string table, then computes the public label by calling a lazily linked call site whose
 * target is the private method a. That method decrypts the table entry with DES, keyed from its
 * long argument, and caches the result. LinkageCache stores each link result or link error once,
 * so later calls reuse the same outcome.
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

/**
 * One instance may sit in many pipelines because the only instance state is the final stats
 * reference. Channels on different event loops can therefore call the stats add methods at the
 * same time.
 */
@ChannelHandler.Sharable
public class TrafficCountingHandler extends ChannelDuplexHandler {

    private final PlaceholderValues stats;

    public TrafficCountingHandler(PlaceholderValues stats) {
        this.stats = stats;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The size is taken before forwarding, because handlers further along may consume or
        // release the buffer, after which readableBytes no longer gives the size that was read.
        long bytes = countBytes(msg);
        stats.addReadBytes(bytes);
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // The message is measured before it is passed toward the socket, since a later handler or
        // a flush may release it.
        long bytes = countBytes(msg);
        stats.addWrittenBytes(bytes);
        super.write(ctx, msg, promise);
    }

    /**
     * Buffers count only their readable bytes: a ByteBuf with readerIndex 2 and writerIndex 10
     * counts 8. A FileRegion counts its full count(), not how much has been transferred. Any other
     * message type counts as 0.
     */
    private long countBytes(Object msg) {
        if (msg instanceof ByteBuf) {
            return ((ByteBuf) msg).readableBytes();
        }
        if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder) msg).content().readableBytes();
        }
        if (msg instanceof FileRegion) {
            return ((FileRegion) msg).count();
        }
        return 0;
    }


    private static long desKeyMaterial;
    /**
     * Integer.MIN_VALUE has only the top bit set, and reversing moves that bit to bit 0, giving 1.
     * The cache therefore has exactly one slot.
     */
    private static final int cacheSize = Integer.reverse(-2147483648);
    private static final String[] decryptedCache = new String[cacheSize];
    /**
     * 262144 | 262144 is 262144, which is 2^18, and rotating it right by 18 gives 1. There is one
     * encoded entry, matching the cache size.
     */
    private static final int encodedLength = Integer.rotateRight(262144 | 262144, 18);
    private static final String[] encodedStrings = new String[encodedLength];

    /**
     * Reversing 0 gives 0, so the label reads index 0, the only slot.
     */
    private static int seedInt = Integer.reverse(0);

    private static long seedLong = Long.reverse(-1303861063365508410L);

    public static final String label;


    static {
        initEncodedStrings();
        // The table must be filled first, because a reads encodedStrings[n]. In the other order
        // the Base64 decoder would receive null.
        label = siteLabel(seedInt, seedLong);
    }
    private static void initEncodedStrings() {
        try {
            desKeyMaterial = 7152637077748967384L;
            long keyValue = desKeyMaterial ^ 0x6c97ac171fbff6acL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The long is split into 8 big-endian bytes. Shifting left by 8*i and then
            // unsigned-right by 56 isolates byte i, so 0x0102030405060708 yields 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(keyValue << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE,
                keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));

            int dummy = 1;
            // The loop runs one pass with i = 0, so slot 0 is filled by MessageCatalogP.decode.
            for (int i = 0; i < dummy; i++) {
                switch (i) {
                    case 0:encodedStrings[0] = MessageCatalogP.decode("", (byte)13, 67);
                    break;
                    case 1:encodedStrings[0] = MessageCatalogT.decode("", (byte)13, 67);
                    break;
                    case 2:encodedStrings[0] = MessageCatalogB.decode("", (byte)13, 67);
                    break;
                    case 4:encodedStrings[0] = MessageCatalogO.decode("", (byte)13, 66);
                    break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets any throwable, checked or not, leave without being wrapped.
            throw rethrow(throwable);
        }
    }

    // Bootstrap that links a call site to the static string decoder "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the caller asked for. If the two are
            // incompatible it throws WrongMethodTypeException, which is reported below along with
            // the name and type.
            return new MutableCallSite(lookup.findStatic(TrafficCountingHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorCatalog.decode("", (byte)45, 68),
                            TrafficCountingHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorPrefixCatalog.decode("", (byte)45, 69) + name
                    + ErrorSeparatorCatalog.decode("", (byte)45, 70) + type.toString(), e);
        }
    }


    private static String siteLabel(int n, long l) {
        // Cell 0 holds the linked call site. On the first call the site is linked through the
        // handle from handleLabel. A LinkageError from linking is stored too, so later calls
        // rethrow that same error instead of trying to link again.
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(0, LinkageCache.site(handleLabel(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which is why the result is cast
            // to String right at the call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCache.pass(throwable);
        }
    }

    private static MethodHandle handleLabel() {
        // Cell 1 caches the bootstrap handle. Reflective lookup failures are converted into
        // LinkageErrors, so they can be stored and rethrown like any other link failure.
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(1, MethodHandles.lookup().findStatic(TrafficCountingHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This matches the bootstrap signature (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType labelType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static final class LinkageCache {
        /**
         * The array has two cells: cell 0 holds the call site and cell 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs an entry only into an empty cell. Racing threads all return
            // whichever entry won, so the first result is final.
            cells.compareAndSet(cell, null, new LinkageCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                var made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    // arguments[2] is the requested MethodType, and the site's target must match
                    // it exactly. A mismatch, or a result that is not a CallSite, is wrapped in
                    // BootstrapMethodError, while Errors pass through unchanged.
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return made;
                }

                throw new ClassCastException();    
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // This runs only for a bootstrap that takes at least two parameters with a Lookup
                // first. The result passes through an identity handle of the class in
                // arguments[2], so a value of the wrong type fails there.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }

                throw new BootstrapMethodError();    
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception is mapped by kind:
            // illegal access, missing method and missing field get their matching errors, and any
            // other kind becomes IncompatibleClassChangeError. The new error's cause is the
            // original cause, or the exception itself if it has none.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(thrown.getMessage());
                }

                linkageError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return linkageError;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // Name is looked up reflectively by the bootstrap method.
    private static String a(int n, long l)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key depends on l, so each call derives its key from the caller's long.
        long seed = l ^ 0x6fL ^ 0x6c97ac171fbff6acL;

        // Only the first call for an index decrypts; later calls return the cached string without
        // using the cipher. n must be 0, since both arrays have one slot.
        if (decryptedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCatalogN.decode("", (byte)14, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(seed << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE,
                secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, read as UTF-8, and stored and returned in
            // one assignment.
            return decryptedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }

        return decryptedCache[n];
    }
}
