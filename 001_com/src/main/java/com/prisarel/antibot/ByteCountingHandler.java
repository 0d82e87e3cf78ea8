/*
 * Counts inbound Netty traffic: each read message adds its byte size and one message to the
 * session counters and is then passed on unchanged. The class also holds a lazily filled static
 * string table. The static initializer sizes the tables, fills the encrypted slot, and then
 * resolves LABEL. It does this by linking a mutable call site to the decrypt method through a
 * bootstrap handle. CallSiteCache keeps that site and handle, or the linkage error, in two atomic
 * slots, so later lookups reuse the first stored result.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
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

public class ByteCountingHandler extends ChannelInboundHandlerAdapter {
    /**
     * Session whose atomic byte and message counters are updated on every read through this
     * handler.
     */
    private final VerificationSession counters;

    public ByteCountingHandler(VerificationSession counters) {
        this.counters = counters;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The size is added with an atomic accumulate, so concurrent updates to a shared counter
        // are not lost.
        counters.getBytesReceived().accumulateAndGet(countBytes(msg), Long::sum);
        counters.getMessagesReceived().incrementAndGet();
        // Forwards the message untouched; without this call later handlers in the pipeline would
        // never see it.
        super.channelRead(ctx, msg);
    }

    /**
     * Measures readable bytes without moving the reader index. A buffer with readerIndex 3 and
     * writerIndex 10 counts as 7. Any other message type counts as 0 bytes but still as one
     * message.
     */
    private long countBytes(Object msg) {
        if (msg instanceof ByteBuf) {
            return ((ByteBuf) msg).readableBytes();
        }
        if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder) msg).content().readableBytes();
        }
        if (msg instanceof FileRegion) {
            // For a file region the count is the total number of bytes the region covers, not
            // bytes read so far.
            return ((FileRegion) msg).count();
        }
        return 0;
    }

    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * Evaluates to 1. Int shift distances are taken mod 32, so 2^28 >>> 60 is 2^28 >>> 28 = 1, and
     * 2^28 << -60 is 2^28 << 4, which overflows to 0.
     */
    private static int encryptedCount = 268435456 >>> 60 | 268435456 << -60;
    /**
     * Also evaluates to 1: 512 >>> 105 shifts by 9, giving 1, and the left shift by -105 is by 23,
     * which overflows to 0. Both tables therefore hold one slot.
     */
    private static int decryptedCount = 512 >>> 105 | 512 << ~105 + 1;
    private static long keySeed;

    private static int offset;
    private static long seed;

    private static int mask;

    // Lazily decrypts the string at the given index and caches it; resolved by name through the call site bootstrap.
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        Cipher decrypticoon;
        SecretKeyFactory secretKeyFactory;

        // Derives the 64-bit key value from the caller's key part; the DES key bytes below are its
        // big-endian bytes.
        long d = keyPart ^ 0x39L ^ 0xbd1a1abe4462838L;
        // A null slot means not yet decrypted, and later calls return the cached string without
        // touching the cipher. Threads racing on the first call may each decrypt and store the
        // same result.
        if (decryptedStrings[index] == null) {
            try {
                decrypticoon = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory is wrapped in an unchecked exception, so callers
                // see no checked exception.
                throw new RuntimeException(DescriptorStrings.decode("\u0126\u0133\u0132\u00f5\u0135\u0131\u012c\u0135\u0140\u012f\u00fc\u012f\u013d\u0144\u013a\u0134\u0142\u0148\u0104\u0476\u048f\u0492\u0498\u0497\u0493\u0477\u0498\u048f\u04a6\u04a2\u0475",
                        (byte) 34, 66));
            }
            byte[] key8Bytes = new byte[Long.BYTES];
            key8Bytes[0] = (byte) (d >>> 56);
            // Each step moves the wanted byte to the top and then shifts it down. For example, i =
            // 1 takes bits 55 to 48, so the array is d in big-endian order.
            for (int i = 1; i < Long.BYTES; i++) key8Bytes[i] = (byte) (d << (i * Byte.SIZE) >>> 56);

            // The IV is eight zero bytes, matching the eight-byte block used with the DES key
            // spec.
            decrypticoon.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(key8Bytes)),
                    new IvParameterSpec(new byte[Long.BYTES]));
            // The stored text is Base64 decoded, decrypted and read as UTF-8 before being cached
            // in the same index.
            decryptedStrings[index] = new String(decrypticoon.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    static {
        // Evaluates to 0. The mask on the next line works out to -1 (0x07FFFFFF OR 0xF8000000), so
        // offset & mask selects index 0.
        offset = (0 >>> 194 | 0 << ~194 + 1) & ~0;
        mask = -1 >>> 5 | -1 << ~5 + 1;
        seed = Long.reverse(8126883483848022317L);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run before LABEL is resolved, because the decrypt method reads both tables and the
        // encrypted slot.
        initCiphers();

        // LABEL is fixed during class initialization, so any decrypt or linkage failure surfaces
        // when the class is first used.
        LABEL = labelSite(offset & mask, seed);
    }

    private static void initCiphers() {
        try {
            Cipher decryptor;
            SecretKeyFactory skf;

            keySeed = -5433589041486490825L;
            long d = keySeed ^ 0xbd1a1abe4462838L;
            decryptor = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] key8Bytes = new byte[Long.BYTES];
            key8Bytes[0] = (byte) (d >>> 56);
            for (int i = 1; i < Long.BYTES; i++) key8Bytes[i] = (byte) (d << (i * Byte.SIZE) >>> 56);
            decryptor.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key8Bytes)),
                    new IvParameterSpec(new byte[Long.BYTES]));

            // With count 1 only case 0 executes, filling the single encrypted slot.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = EncodedTextE.decodeEntry("\u052a\u0536\u0516\u0516\u0561\u0536\u0534\u053c\u0556\u0532\u0540\u0542\u0563\u053c\u0529\u0555\u052a\u0561\u054a\u055b\u0548\u053b\u0542\u0565\u0553\u0528\u0543\u0532\u0547\u055b\u0539\u0555\u055c\u0576\u057c\u0556\u057a\u0574\u057b\u055b\u0564\u053d\u055f\u054c", (byte) 40, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = TextDecoder.decode("\u0115\u0121\u0101\u0101\u014c\u0121\u011f\u0127\u0141\u011d\u012b\u012d\u014e\u0127\u0114\u0140\u0115\u014c\u0135\u0146\u0133\u0126\u012d\u0150\u013e\u0113\u012e\u011d\u0132\u0146\u0124\u0140\u013e\u0148\u0135\u0140\u0139\u0145\u012a\u014b\u0165\u0163\u012d\u0137", (byte) 40, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherMessages.decode("\u0497\u045d\u0484\u049a\u0472\u0496\u045e\u048d\u0479\u04a4\u0491\u04a0\u048e\u048e\u04a8\u04b0\u04aa\u04ae\u04a8\u0476\u04b2\u04a9\u0480\u0481", (byte) 40, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecrypterC.decodeEntry("\u045e\u047a\u0461\u047f\u049f\u048c\u0476\u0486\u048f\u0498\u04af\u0485\u048a\u0471\u04ac\u04b6\u0494\u0480\u04ad\u04ae\u0470\u0483\u0480\u0481", (byte) 40, 67);
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable without wrapping it. Inside class initialization,
            // non-Error throwables still surface as ExceptionInInitializerError.
            throw sneakyThrow(t);
        }
    }

    public static final String LABEL;

    // Bootstrap: links the call site to the static decrypt method "a".
    private static Object c(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            // The resolved handle is adapted with asType to the type the call site asked for, so
            // an incompatible type fails here rather than at invocation.
            return new MutableCallSite(l.findStatic(ByteCountingHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedTextE.decode("\u040d\u042f\u0431\u0411\u0435\u0454\u044c\u0462\u044e\u041d\u045b\u0451\u045f\u0459\u0422\u0447\u0469\u0468\u0460\u0466\u0460\u0435", (byte) 16, 68), ByteCountingHandler.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            // The failure message carries the requested name and type so a bad link can be traced.
            throw new RuntimeException(StringDecrypterC.decode("\u0102\u010f\u010e\u00d1\u0111\u010d\u0108\u0111\u011c\u010b\u00d8\u010b\u0119\u0120\u0116\u0110\u011e\u0124\u00e0\u0452\u046b\u046e\u0474\u0473\u046f\u0453\u0474\u046b\u0482\u047e\u0451\u00f8", (byte) 16, 66) + n + EncodedTextM.decode("\u041f", (byte) 16, 67) + t.toString(), e);
        }
    }

    /**
     * Generic erasure lets a checked throwable escape a method that does not declare it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String labelSite(int index, long keyPart) {
        // Slot 0 holds either the linked call site or the linkage error raised while building it.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives a lookup, a name and the (int, long) String type. site()
                // then checks that the target type equals that third argument.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // The error is cached, so every later call rethrows the same error instead of
                // retrying the link.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String signature, which the String cast and
            // the primitive arguments supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyPart);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap method c, or the error from finding it.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(ByteCountingHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection exceptions are converted to the matching linkage error so they can be
                // cached and rethrown alike.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteCache {
        /**
         * Two slots: index 0 for the call site and index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int i, Object value, LinkageError error) {
            // Only the first writer's entry is kept; the returned entry may be another thread's.
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }

        /**
         * A cached failure is rethrown on every access instead of returning a null value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Errors propagate as they are. Any other failure, including a non-CallSite result or a
         * target type mismatch, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object created = bootstrap.invokeWithArguments(arguments);
                if (created instanceof CallSite) {
                    if (!((CallSite) created).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return created;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects bootstraps with fewer than two parameters or without a Lookup first. The result
         * is then passed through an identity handle of the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Prefers a cause that is already a LinkageError. Otherwise it maps access, method and
         * field lookup failures to their Error counterparts, with IncompatibleClassChangeError for
         * anything else.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows the throwable unchanged, with the same erasure effect as sneakyThrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
