/*
 * Counts the bytes crossing a Netty pipeline and also builds one decrypted string constant at
 * class load. Each inbound read and outbound write is measured by sizeOf and added to the Throttle
 * before the message moves on. The handler is sharable, so one instance and its Throttle can serve
 * many channels. Class initialization runs initialize() to fill the one-entry encoded table, then
 * sets DECODED_LABEL through linkSite, which links a call site with bootstrap and calls a() to
 * decrypt and cache entry 0. Link results and link failures are stored once in CallLinkage cells
 * and reused by later calls.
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
public class HandlerFactory extends ChannelDuplexHandler {
    /**
     * Receives every counted byte; it is set by the generated constructor and shared by every
     * channel this handler is added to.
     */
    private final Throttle stats;

    /**
     * Wraps a static method of this class, looked up with the decoded descriptor and adapted by
     * asType to the requested type, in a MutableCallSite. Any lookup failure becomes a
     * RuntimeException whose message carries the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(HandlerFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringTable7.decode("", (byte) 91, 69), HandlerFactory.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(DescriptorStrings.decode("", (byte) 91, 68) + name + EncodedStringsA.decode("", (byte) 91, 70) + type.toString(), ex);
        }
    }

    // @off

    private static long seed;

    private static long keyHigh = Long.reverse(2987133424777145697L);

    private static long keyLow = Long.reverse(-8358680908399640576L);

    public static final String DECODED_LABEL;

    /**
     * Integer.reverse(0) is 0, so the label is read from the first table slot.
     */
    private static int siteIndex = Integer.reverse(0);

    /**
     * Reversing Integer.MIN_VALUE, which has only bit 31 set, gives 1, so both tables hold exactly
     * one entry.
     */
    private static int encodedCount = Integer.reverse(Integer.MIN_VALUE);

    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Static initializers run in source order, so these arrays exist before the static block that
     * calls initialize(); moving them below that block would leave them null there.
     */
    private static String[] encodedStrings = new String[encodedCount];

    private static String[] decodedStrings = new String[cacheSize];

    static {
        initialize();
    }

    private static void initialize() {
        try {
            seed = -8739919936820466028L;
            long k = seed ^ 0xac5cd458f1090395L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits k into eight bytes, most significant first: byte i holds bits 63-8i down to
            // 56-8i, taken by shifting left and then keeping the top byte.
            final byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) ((k << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            // With count at 1 only step 0 runs, so case 0 is the one that fills slot 0.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0: {
                        encodedStrings[0] = EncodedStringsE.decode("", (byte) 99, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = EncodedStringTable5.decode("", (byte) 99, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = EncodedStringTable10.decode("", (byte) 99, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = CredentialTexts.decode("", (byte) 99, 67);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Passes checked crypto exceptions out unchanged, and a failure here aborts class
            // initialization.
            throw rethrow(throwable);
        }
    }

    static {
        // Runs after initialize(), so encodedStrings[0] is already set when a() reads it.
        DECODED_LABEL = linkSite(siteIndex, keyHigh ^ keyLow);
    }

    // Found by name in bootstrap(); decrypts the entry at the given index once and caches it.
    private static String a(final int index, final long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes k with two fixed masks, then uses the same big-endian byte split as initialize()
        // to form the DES key.
        final long h = k ^ 0x31L ^ 0xac5cd458f1090395L;
        // A null slot means not yet decoded. After the first success the cached text is returned
        // with no cipher work, and index must fall within the one-entry tables.
        if (decodedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.decode("", (byte) 100, 68));
            }
            final byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (h >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) ((h << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded first, then decrypted, and the plain bytes are read as
            // UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // @on

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // Measured before forwarding, since handlers further along may write out or release the
        // buffer.
        stats.addWrittenBytes(sizeOf(msg));
        super.write(ctx, msg, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        stats.addReadBytes(sizeOf(msg));
        super.channelRead(ctx, msg);
    }

    /**
     * ByteBuf and holder sizes are their readable bytes and a FileRegion uses its count. Any other
     * type counts as zero, so it passes through without changing the totals.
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

    /**
     * The cast is erased, so the throwable leaves as is, checked or not. The RuntimeException
     * return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the decode call site on first use and invokes it.
    private static String linkSite(final int index, final long k) {
        // Cell 0 holds the linked call site or the LinkageError from the first attempt, so a
        // failed link is thrown again on every later call instead of being retried.
        CallLinkage cell = CallLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape from decodeType, which
            // bootstrap's asType gives the target.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, k);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1. failure() turns reflective lookup errors into
     * LinkageErrors so they can be stored the same way.
     */
    private static MethodHandle linkHandle() {
        CallLinkage cell = CallLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(1, MethodHandles.lookup().findStatic(HandlerFactory.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cell = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches bootstrap's (Lookup, String, MethodType)Object signature.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallLinkage {
        /**
         * Index 0 holds the call site and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        /**
         * When error is non-null, value is null and get() throws instead of returning.
         */
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first cell stored. A thread that loses the race reads
            // back the winner's cell, so all callers share one result.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, and the site's target must match it
                // exactly.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first. The result then goes
                // through an identity handle for the class in args[2], which casts it to that
                // type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error, with IncompatibleClassChangeError as the fallback, and the cause chain is
            // kept.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Uses the same erased cast as rethrow, for failures thrown by the invoked target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
