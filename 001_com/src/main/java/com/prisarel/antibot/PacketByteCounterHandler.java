/*
 * A Netty duplex handler that measures the bytes in every inbound and outbound message and reports
 * them to a shared RateWindow, inbound as hits and outbound as misses, before passing the message
 * on unchanged. Class initialization also fills a table of Base64 strings and resolves
 * decodedConstant through a MutableCallSite whose target is the static method a, which
 * DES-decrypts a table entry and caches the result. The call site and its bootstrap handle are
 * linked lazily and kept in CallSiteLinker cells, so any linkage error is recorded once and
 * rethrown on every later use.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler.Sharable;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@Sharable
public class PacketByteCounterHandler extends ChannelDuplexHandler {

    /**
     * When one instance is added to several pipelines, this single listener receives counts from
     * all of them.
     */
    private final RateWindow listener;
    private static int keySeedInt;
    private static String[] encryptedStrings;
    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
    public static final String decodedConstant;
    /**
     * Decoded text at the same index as encryptedStrings, filled lazily by a so each entry is
     * decrypted at most once per successful lookup.
     */
    private static String[] decryptedCache;
    private static int encryptedCount = 134217728 >>> 123 | 134217728 << ~123 + 1;
    private static long keyLong;
    private static long keySeedLongA;
    private static long keySeedLongB;

    static {
        // Order matters: both arrays must exist before initStrings writes into encryptedStrings
        // and before linkDecode reaches a, which reads both.
        keySeedInt = Integer.reverse(0);
        keySeedLongA = Long.reverse(-8235896328993548593L);
        keySeedLongB = Long.reverse(-8646911284551352320L);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        // The XOR of the two seeds becomes configSeed in a, where it is mixed with two more
        // constants to form the DES key.
        decodedConstant = linkDecode(keySeedInt, keySeedLongA ^ keySeedLongB);
    }

    public PacketByteCounterHandler(RateWindow listener) {
        this.listener = listener;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Measured before forwarding, because a later handler may read or release the buffer,
        // after which readableBytes would no longer show what arrived.
        listener.addHits(sizeOf(msg));
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Counted when the write is requested, not when it is flushed or completes, so a write
        // that later fails is still counted.
        listener.addMisses(sizeOf(msg));
        super.write(ctx, msg, promise);
    }

    /**
     * Returns readable bytes, not capacity: a ByteBuf with readerIndex 3 and writerIndex 10 counts
     * 7; a FileRegion counts its full length; any other message type counts 0.
     */
    private long sizeOf(Object msg){
        if (msg instanceof ByteBuf) return ((ByteBuf) msg).readableBytes();
        if (msg instanceof ByteBufHolder) return ((ByteBufHolder) msg).content().readableBytes();
        if (msg instanceof FileRegion) return ((FileRegion) msg).count();
        return 0;
    }

    // Resolved by name ("a") from the bootstrap method, so the name has to stay.
    private static String a(int i, long configSeed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
    {
        // The same key value must be reproduced on every call, since the cache only saves work
        // after the first decryption per index.
        long encryptionKey = configSeed ^ 0x11L ^ 0x9b20e21c8cd7d1baL;

        if (decryptedCache[i] == null) {
            Cipher decryptionCipher;
            SecretKeyFactory factory;
            try {
                String className = new String(new byte[]{}, StandardCharsets.UTF_8);
                String className2 = new String(new byte[]{}, StandardCharsets.UTF_8);

                decryptionCipher = Cipher.getInstance(className);
                factory = SecretKeyFactory.getInstance(className2);
            } catch (Exception e) {
                throw new RuntimeException(MessageBundleEight.decode("", (byte) 89, 65));
            }

            // Splits the long into eight bytes, most significant first: shifting left by j*8 drops
            // the higher bytes and >>>56 keeps the next one, so 0x0102030405060708 yields bytes 01
            // through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (encryptionKey >>> 56L);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (encryptionKey << j * 8 >>> 56L);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = factory.generateSecret(keySpec);
            // An all-zero 8-byte IV, matching the 8-byte DES block.
            decryptionCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            byte[] encryptedBytes = Base64.getDecoder().decode(encryptedStrings[i]);
            String decrypted = new String(decryptionCipher.doFinal(encryptedBytes), StandardCharsets.UTF_8);
            // Storing the result lets later calls with the same index skip cipher setup entirely.
            decryptedCache[i] = decrypted;
        }
        return decryptedCache[i];
    }
    /**
     * Cell 0 holds the linked call site; if linking throws a LinkageError that error is stored
     * instead, so every later call fails the same way rather than retrying.
     */
    private static String linkDecode(int idx, long seeds) {
        CallSiteLinker site = CallSiteLinker.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(0, CallSiteLinker.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "", decryptType()), null);
            } catch (LinkageError risk) {
                site = CallSiteLinker.keep(0, null, risk);
            }
        }

        try {
            // invokeExact needs the exact type (int, long) returning String; the argument types
            // and the String cast must match decryptType, and site checks that the linked target
            // has that type.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seeds);
        } catch (Throwable t) {
            // Rethrows whatever a threw, checked exceptions included, without wrapping.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap method handle; reflective lookup failures are turned into a
     * LinkageError and cached like any other failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker site = CallSiteLinker.cells.get(1);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PacketByteCounterHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException risk) {
                site = CallSiteLinker.keep(1, null, CallSiteLinker.failure(risk));
            } catch (LinkageError risk) {
                site = CallSiteLinker.keep(1, null, risk);
            }
        }

        return (MethodHandle) site.get();
    }

    /**
     * The (Lookup, String, MethodType) shape expected of a call-site bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Each cell stores either a result or the error from producing it; cells has two slots, 0 for
     * the call site and 1 for the bootstrap handle.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object val, LinkageError err) {
            value = val;
            error = err;
        }

        static CallSiteLinker keep(int i, Object val, LinkageError err) {
            // compareAndSet keeps only the first result when threads race; the loser returns the
            // winner's cell, so all callers share one outcome.
            cells.compareAndSet(i, null, new CallSiteLinker(val, err));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * meta is (lookup, name, type); the result must be a CallSite whose target type equals
         * meta[2], otherwise a later invokeExact would fail. Errors pass through, other throwables
         * become BootstrapMethodError.
         */
        static Object site(MethodHandle prim, Object... meta) {
            try {
                Object set = prim.invokeWithArguments(meta);
                if (!(set instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) set).getTarget().type().equals(meta[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return set;
                }
            } catch (Error libgen) {
                throw libgen;
            } catch (Throwable spilled) {
                throw new BootstrapMethodError(spilled);
            }
        }

        /**
         * Rejects a handle whose first parameter is not Lookup or that has fewer than two
         * parameters, then passes the bootstrap result through identity for the class in meta[2],
         * which checks its type.
         */
        static Object constant(MethodHandle prim, Object... meta) {
            try {
                if (prim.type().parameterCount() < 2 || prim.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) meta[2]).invoke(prim.invokeWithArguments(meta));
                }
            } catch (Error libgen) {
                throw libgen;
            } catch (Throwable spilled) {
                throw new BootstrapMethodError(spilled);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, such as NoSuchMethodException
         * to NoSuchMethodError; a LinkageError already present as the cause is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            } else {
                LinkageError JEE = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    JEE = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    JEE = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    JEE = new NoSuchFieldError(cause.getMessage());
                }

                JEE.initCause(cause.getCause() == null ? cause : cause.getCause());
                return JEE;
            }
        }

        /**
         * T is inferred as RuntimeException at call sites, so the compiler accepts throwing any
         * Throwable; the return type lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable type) throws T {
            throw (T) type;
        }

        
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodType descriptor = MethodType.fromMethodDescriptorString(MessageBundleSeven.decrypt("", (byte) 120, 67), PacketByteCounterHandler.class.getClassLoader());
            MethodHandle handle = caller.findStatic(PacketByteCounterHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), descriptor);
            // asType adapts the found handle to the requested type, and a MutableCallSite wraps it
            // so site can check its target type.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, to tell which link failed.
            throw new RuntimeException(EncodedTextI.decode("", (byte) 120, 70) + name + HintText.decode("", (byte) 120, 66) + type.toString(), e);
        }
    }

    /**
     * Any failure here propagates out of the static initializer, where a non-Error throwable
     * surfaces as ExceptionInInitializerError and the class cannot be used.
     */
    private static void initStrings() {
        try {
            keyLong = -906728871545786959L;
            // The key is derived exactly as in a: XOR with the same constant, then split into
            // eight bytes most significant first.
            long seed = keyLong ^ 0x9b20e21c8cd7d1baL;

            String cipherName = new String(new byte[]{}, StandardCharsets.UTF_8);
            String factoryName = new String(new byte[]{}, StandardCharsets.UTF_8);

            Cipher decryptionCipher = Cipher.getInstance(cipherName);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(factoryName);

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56L);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56L);
            }

            decryptionCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = EncodedTextF.decode("", (byte) 77, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageBundleSeven.decode("", (byte) 77, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedTextF.decrypt("", (byte) 77, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedTextO.decode("", (byte) 77, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
