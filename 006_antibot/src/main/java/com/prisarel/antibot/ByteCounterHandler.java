/*
 * Counts the bytes of each message passing through a Netty pipeline in both directions, reports
 * them to a TrafficCounters listener, and then forwards the message. countBytes sizes ByteBuf,
 * ByteBufHolder and FileRegion messages and counts any other type as zero. The static initializer
 * sizes two string tables and fills slot 0 through initEncodedStrings. It then sets label from
 * linkSite, which builds a call site through linkHandle and bootstrap and invokes its target with
 * an index and a key. CallSiteCell keeps each linked object, or the LinkageError from producing
 * it, in a shared atomic array, and later calls replay the first stored outcome.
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

/**
 * One instance may sit in many pipelines because its only per-instance state is the final listener
 * reference. That listener then receives counts from every channel using the handler.
 */
@Sharable
public class ByteCounterHandler extends ChannelDuplexHandler {

    private final TrafficCounters listener;
    /**
     * A null slot means that index has not been produced yet; method a fills slot n on its first
     * request.
     */
    private static String[] decodedStrings;
    /**
     * Only the XOR of siteSeedHigh and siteSeedLow is used, as the key argument passed to
     * linkSite.
     */
    private static long siteSeedHigh;
    /**
     * Set and read only in initEncodedStrings, where its key bytes are derived from it.
     */
    private static long desSeed;
    /**
     * Length of decodedStrings.
     */
    private static int decodedCount;
    /**
     * Length of encodedStrings.
     */
    private static int encodedCount;
    /**
     * Index passed to linkSite when computing label.
     */
    private static int siteIndex;
    private static String[] encodedStrings;
    private static long siteSeedLow;

    /**
     * Finds a static method of this class by name and descriptor, adapts it to the requested type
     * and wraps it in a MutableCallSite. Any failure becomes a RuntimeException whose message
     * includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String bridge, MethodType methodType) {
        try {
            MethodHandle methodHandle = lookup.findStatic(ByteCounterHandler.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherStringsSeven.decode("", (byte) 25, 69), ByteCounterHandler.class.getClassLoader()));
            // After asType the target's type equals methodType, which CallSiteCell.site checks and
            // invokeExact in linkSite needs.
            methodHandle = methodHandle.asType(methodType);
            return new MutableCallSite(methodHandle);
        } catch (Exception exception) {
            throw new RuntimeException(DecoderEight.decode("", (byte) 25, 69) + bridge + CipherStringsEight.decode("", (byte) 25, 68) + methodType.toString(), exception);
        }
    }

    // Decrypts and caches the encoded string at the given index; looked up by name from bootstrap
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // The second XOR uses the same constant as initEncodedStrings, so both methods derive key
        // bytes from their input the same way.
        long l2 = l ^ (long) 123;
        long l3 = l2 ^ 0x92077ed80173f144L;
        // Concurrent first calls may each decrypt the entry, but they store the same deterministic
        // result.
        if (decodedStrings[n] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretKeyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(BootstrapMessageText.decode("", (byte) 106, 70));
            }
            // Splits l3 into 8 big-endian bytes. For l3 = 0x0102030405060708, the shifts yield 01,
            // 02, and so on up to 08.
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l3 >>> 56);
            int n2 = 1;
            while (n2 < 8) {
                byArray[n2] = (byte) (l3 << n2 * 8 >>> 56);
                ++n2;
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(byArray));
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // Malformed Base64 makes the decoder throw IllegalArgumentException, and a bad
            // ciphertext makes doFinal throw one of the declared exceptions.
            decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedStrings[n];
    }

    /**
     * Assigned once, last in the static initializer, so other classes can read it only after class
     * initialization finishes.
     */
    public static final String label;

    /**
     * Buffers count only their readable bytes, so a partly consumed buffer is measured by what
     * remains. A FileRegion counts its total size whatever its transfer progress.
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
        return 0L;
    }

    /**
     * Derives key bytes from desSeed the same way method a does and initializes a decrypting
     * cipher. It then stores encodedStrings[0] from a decode helper chosen by the loop counter.
     */
    private static void initEncodedStrings() {
        try {
            long l = -4361181574686636090L;
            desSeed = l;
            long l2 = desSeed;
            long l3 = l2 ^ 0x92077ed80173f144L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l3 >>> 56);
            int n = 1;
            while (n < 8) {
                byArray[n] = (byte) (l3 << n * 8 >>> 56);
                ++n;
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(byArray));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // n is reused as the loop bound, so the loop runs only for i = 0.
            n = 1;
            int i = 0;
            while (i < n) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = MessageStringsH.decode("", (byte) 48, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = MessageStringsJ.decode("", (byte) 48, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = BootstrapMessageText.decode("", (byte) 48, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = EncodedStrings12.decode("", (byte) 48, 69);
                        break;
                    }
                }
                ++i;
            }
            return;
        } catch (Throwable throwable) {
            // rethrow lets checked exceptions from the crypto calls escape this method without
            // wrapping.
            throw rethrow(throwable);
        }
    }

    static {
        // Long.reverse flips the bit order of each literal; only the XOR of the two results
        // matters.
        siteSeedHigh = Long.reverse(7196976485282848451L);
        siteSeedLow = Long.reverse(-2449958197289549824L);
        decodedCount = Integer.reverse(Integer.MIN_VALUE);
        encodedCount = (134217728 >>> 187 | 134217728 << ~187 + 1) & ~0;
        siteIndex = (0 >>> 233 | 0 << ~233 + 1) & ~0;
        // Both arrays are allocated before initEncodedStrings writes slot 0, and label is computed
        // after that.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        ByteCounterHandler.initEncodedStrings();
        label = ByteCounterHandler.linkSite(siteIndex, siteSeedHigh ^ siteSeedLow);
    }

    /**
     * A null listener makes the first read or write throw NullPointerException.
     */
    public ByteCounterHandler(TrafficCounters listener) {
        this.listener = listener;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Counting happens before forwarding, so the bytes are recorded even if the write later
        // fails.
        this.listener.addWrittenBytes(this.countBytes(msg));
        super.write(ctx, msg, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The count is taken before forwarding because a downstream handler may consume or release
        // the buffer, after which readableBytes would no longer match the message.
        this.listener.addReadBytes(this.countBytes(msg));
        super.channelRead(ctx, msg);
    }

    /**
     * The cast to the erased type parameter is unchecked, so any throwable is thrown as-is without
     * being declared. Callers can still write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }


    /**
     * On the first call, invokes the handle from linkHandle with a lookup, an empty name and
     * siteType, validates the result and stores it in slot 0. A LinkageError is stored instead and
     * is thrown again on each later call.
     */
    private static String linkSite(int n, long l) {
        CallSiteCell object = CallSiteCell.cells.get(0);
        if (object == null) {
            try {
                MethodHandle methodHandle = ByteCounterHandler.linkHandle();
                Object[] objectArray = new Object[]{MethodHandles.lookup(), "", ByteCounterHandler.siteType()};
                Object object2 = CallSiteCell.site(methodHandle, objectArray);
                object = CallSiteCell.keep(0, object2, null);
            } catch (LinkageError linkageError) {
                object = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) object.get();
            // invokeExact needs exactly an int and a long and a String cast; changing any of them
            // raises WrongMethodTypeException.
            return (String) callSite.getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            // Any throwable from the target, checked or not, leaves unwrapped.
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Caches in slot 1 a handle to a static method of this class of type bootstrapType. Reflective
     * failures are converted by CallSiteCell.failure so that the cached failure is an Error.
     */
    private static MethodHandle linkHandle() {
        CallSiteCell object = CallSiteCell.cells.get(1);
        if (object == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(ByteCounterHandler.class, "", ByteCounterHandler.bootstrapType());
                object = CallSiteCell.keep(1, methodHandle, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                ReflectiveOperationException reflectiveOperationException2 = reflectiveOperationException;
                object = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException2));
            } catch (LinkageError linkageError) {
                object = CallSiteCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) object.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type parameters, returning Object; bootstrap has this shape.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        // The (int, long) to String shape that linkSite calls with invokeExact.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Holds a value or the LinkageError raised while producing it. get throws the error, so a
     * failed link keeps failing the same way.
     */
    private static final class CallSiteCell {

        /**
         * Slot 0 holds the linked CallSite and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet keeps only the first cell stored. A thread that loses the race gets the
         * winner's cell from cells.get, so all callers see one outcome.
         */
        static CallSiteCell keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteCell(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Errors pass through unchanged, and other failures become BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            Object object;
            try {
                object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objectArray[2] is the MethodType the caller expects the target to have.
                if (((CallSite) object).getTarget().type().equals(objectArray[2])) {
                    return object;
                }
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. The result passes through an
         * identity handle of the class in objectArray[2], which casts it to that class.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object = methodHandle.invokeWithArguments(objectArray);
                return MethodHandles.identity((Class) objectArray[2]).invoke(object);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned directly. Otherwise the exception is mapped by
            // type, and any type not listed becomes IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original cause when present, otherwise the reflective exception
            // itself, so its detail is not lost.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Uses the same unchecked-cast throw as rethrow, so linkSite can rethrow its target's
         * throwables unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
