/*
 * Measures the size of every inbound message and every outbound write, reports inbound sizes to
 * the counter's rate count and outbound sizes to its detail count, and then forwards each message
 * unchanged. The static initializer sets the table sizes, fills the encrypted table, and then
 * computes label by linking a MutableCallSite through a bootstrap method handle. Method handles,
 * call sites and linkage errors are cached in a two-slot atomic array, so each is resolved once.
 * The arrays must exist before initStrings runs, and initStrings must run before decodeLabel,
 * because a() reads both tables.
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

import lombok.AllArgsConstructor;

/**
 * Sharable lets one instance sit in many pipelines at once, so the only instance state is the
 * final counter reference.
 */
@ChannelHandler.Sharable
@AllArgsConstructor
public class ByteCountingHandler extends ChannelDuplexHandler {

    private final CounterTracker counter;

    /**
     * A ByteBuf or holder counts its readable bytes and a FileRegion counts its full length, so a
     * 4096-byte FileRegion adds 4096. Any other message type adds 0.
     */
    private long sizeOf(Object o) {
        if (o instanceof ByteBuf) {
            return ((ByteBuf) o).readableBytes();
        } else if (o instanceof ByteBufHolder) {
            return ((ByteBufHolder) o).content().readableBytes();
        } else if (o instanceof FileRegion) {
            return ((FileRegion) o).count();
        } else {
            return 0;
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The size is taken before forwarding, because the next handler may read or release the
        // buffer.
        counter.addRateCount(sizeOf(msg));
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Bytes are counted when the write is requested, not when it completes, so a write that
        // later fails is still counted.
        counter.addDetailCount(sizeOf(msg));
        super.write(ctx, msg, promise);
    }

    /**
     * The encrypted and decrypted tables share one index, and a decrypted entry stays null until
     * a() first fills it.
     */
    private static String[] encryptedStrings;
    private static int seedInt;
    private static String[] decryptedStrings;
    public static final String label;
    private static int encryptedCount;
    private static int decryptedCount;
    private static long keyBits;
    private static long seedLong;
    // Found by name ("a") through the bootstrap method, so the name must not change.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants, so the same call-site value is needed to
        // rebuild the DES key.
        key = key ^ 0x000000000000000aL ^ 0x1f4b92304d27bea0L;
        // Decryption runs only on the first request for an index, and later calls return the
        // cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(BootstrapErrorPrefix.decode("", (byte) 15, 65));
            }
            byte[] keyBytes = new byte[8];
            // The long is split big-endian into eight key bytes, so a key of 0x0102030405060708
            // gives bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i = i + 1) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }
            // A zero IV is used, so decryption depends only on the key and the ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text, which is decoded, decrypted and read as UTF-8
            // before caching.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type) {
        try {
            // The handle for a() is adapted with asType to the type the call site requests, so
            // callers may use a narrower or wider signature.
            return new MutableCallSite(lookup.findStatic(ByteCountingHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 85, 67), ByteCountingHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped with the requested name and type in its
            // message.
            throw new RuntimeException(ExceptionMessages.decode("", (byte) 85, 67) + key + ReflectionNames.decode("", (byte) 85, 66) + type.toString(), e);
        }
    }
    static {
        // Int shift distances use their low five bits, so both shifts are by 16: 65536 >>> 16 is
        // 1, 65536 << 16 overflows to 0, and the result is 1.
        decryptedCount = (65536 >>> 80 | 65536 << ~80 + 1) & ~0;
        // Reversing the bits of -2147483648 moves the sign bit to bit 0, which gives 1.
        encryptedCount = Integer.reverse(-2147483648);
        seedInt = Integer.reverse(0);
        seedLong = Long.reverse(-5340093152398351075L);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // initStrings needs the arrays allocated above, and decodeLabel must follow it.
        initStrings();
        label = decodeLabel(seedInt, seedLong);
    }
    private static void initStrings() {
        try {
            // keyBits stays in a static field after this, and the local key is its value mixed
            // with the same constant that a() uses.
            keyBits = -5141083394038028377L;
            long key = keyBits ^ 0x1f4b92304d27bea0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << (8 * k) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0, n = 1; i < n; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = ErrorMessageDecoder.decode("", (byte) 92, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderH.decode("", (byte) 92, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorMessageDecoder.decodeAlternate("", (byte) 92, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = ByteStringDecoder.decode("", (byte) 92, 67);
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, including a checked cipher exception, is rethrown unchanged and aborts
            // class initialization.
            throw rethrow(t);
        }
    }
    /**
     * The unchecked cast is erased, so this throws the original throwable without declaring or
     * wrapping it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    private static String decodeLabel(int seedInt, long seedLong) {
        // Slot 0 holds the linked call site, or the LinkageError from the first attempt, which is
        // then rethrown on every call.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which is why the result is
            // cast to String.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(seedInt, seedLong);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static MethodHandle handle() {
        // Slot 1 caches the bootstrap MethodHandle, whose type is given by bootstrapType.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ByteCountingHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is converted to a matching LinkageError before it is
                // cached.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }
    private static MethodType decodeType() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }
    private static final class CallSiteLinkage {
        /**
         * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored, so racing threads all return the
            // same cached entry.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }
        Object get() {
            // A stored error is rethrown on each access instead of retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, and the target must match it exactly.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap must take a Lookup first and at least two parameters, and passing
                // its result through identity for args[2] casts it to that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * A LinkageError cause is returned directly. Otherwise the error is picked by exception
         * kind, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
