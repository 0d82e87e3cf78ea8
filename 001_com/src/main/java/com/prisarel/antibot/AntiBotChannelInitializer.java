/*
 * Vets each new Netty channel before it goes on. initChannel asks settings.injectionContext to
 * handle the channel. If that first attempt returns false, ChannelGuard.INSTANCE goes to the head
 * of the pipeline and a second attempt runs on the channel's event loop, which then either removes
 * the guard or logs and closes the channel. Log texts are not literals: each comes from a helper
 * that links a call site on first use, caches it in CallSiteCache, and invokes it with an index
 * and a key. The static initializer sets those indices and keys, sizes both string tables and
 * fills the encoded one.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.SocketAddress;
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
 * The stopped flag and injectionContext of the held ChannelInjector drive every decision in
 * initChannel.
 */
class AntiBotChannelInitializer extends ChannelInitializer<Channel> {

    private final ChannelInjector settings;

    AntiBotChannelInitializer(ChannelInjector settings) {
        this.settings = settings;
    }

    @Override
    protected void initChannel(Channel ch) {
        try {
            // Once settings.stopped is set, new channels are left alone, with no check and no
            // guard.
            if (settings.stopped) {
                return;
            }

            // Without a remote address, the listening parent's local address is used instead, so
            // handleChannel always gets some address.
            SocketAddress remoteAddress = ch.remoteAddress();
            if (remoteAddress == null) {
                remoteAddress = ch.parent().localAddress();
            }

            // Copied into its own local because the lambda below needs an effectively final
            // variable, and remoteAddress may be reassigned above.
            SocketAddress effectiveRemoteAddress = remoteAddress;
            boolean handled = settings.injectionContext.handleChannel(ch, effectiveRemoteAddress);
            if (!handled) {
                // Going first puts the guard ahead of every other handler while the decision is
                // still pending.
                ch.pipeline().addFirst(ChannelGuard.INSTANCE);
                // The retry runs after initChannel returns, on the same thread that serves the
                // channel's I/O; exceptions there are not caught by the surrounding try.
                ch.eventLoop().execute(() -> {
                    boolean accepted = settings.injectionContext.handleChannel(ch, effectiveRemoteAddress);
                    if (accepted) {
                        ch.pipeline().remove(ChannelGuard.class);
                    } else {
                        // The warning wraps the channel's string form in two looked-up fragments;
                        // each key argument is the XOR of its High and Low halves.
                        Logger3.warn(decryptConnectLog(connectCode, connectKeyHigh ^ connectKeyLow) + ch
                                + decryptDisconnectLog(disconnectCode, disconnectKeyHigh ^ disconnectKeyLow));
                        ch.close();
                    }
                });
            }
        } catch (Exception e) {
            // Setup failures are logged with the channel and swallowed, so initChannel itself does
            // not throw.
            Logger3.error(decryptErrorLog(errorCode, errorKeyHigh ^ errorKeyLow) + ch, e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Closing comes before logging, so a failing log lookup cannot leave the connection open.
        ctx.close();
        Logger3.error(decryptExceptionLog(exceptionCode, exceptionKeyHigh ^ exceptionKeyLow), cause);
    }

    /**
     * Value from which decryptStrings derives its DES key seed.
     */
    private static long cipherKey;
    /**
     * Base64 cipher texts, indexed by the same number that is later passed to a; sized by
     * encodedCount.
     */
    private static String[] encodedStrings;
    private static int encodedCount;
    /**
     * Cache of decrypted texts, one slot per index, filled by a on first request.
     */
    private static String[] decodedStrings;
    private static int decodedCount;
    /**
     * Each log site keeps an index (Code) and a key split into High and Low halves that are XORed
     * where used; the static block assigns all of them except errorCode and errorKeyHigh, whose
     * initializers run earlier.
     */
    private static int connectCode;
    private static long connectKeyHigh;
    private static long connectKeyLow;
    private static int disconnectCode;
    private static long disconnectKeyHigh;
    private static long disconnectKeyLow;
    /**
     * Integer.reverse(0) is 0, so the error text uses index 0.
     */
    private static int errorCode = Integer.reverse(0);
    private static long errorKeyHigh = Long.reverse(5172892097938540598L);
    private static long errorKeyLow;
    private static int exceptionCode;
    private static long exceptionKeyHigh;
    private static long exceptionKeyLow;

    /**
     * Sets up a decrypting DES cipher from cipherKey, then fills encodedStrings in the loop; any
     * failure, checked or not, escapes through rethrow and so fails class initialization.
     */
    private static void decryptStrings() {
        try {
            cipherKey = 7787481238431044578L;
            long cipherSeed = cipherKey ^ 0x6046587d3dc4cd47L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {

            }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {

            }, StandardCharsets.UTF_8));
            // DES key: the eight bytes of the seed, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherSeed >>> 56);
            for (int k = 1; k < keyBytes.length; ++k) {
                // For k = 1 a seed of 0x0102030405060708 shifted left by 8 has 0x02 on top, and
                // >>> 56 brings it down, so each k takes the next byte.
                keyBytes[k] = (byte) (cipherSeed << 8 * k >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh eight-byte array.
            cipher.init(2, keyFactory.generateSecret(
                    new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // (int) 0L ^ 0 is 0 and (int) 1L ^ 0 is 1, so i runs over [0, 1).
            int startIndex = (int) 0L ^ 0;
            int endIndex = (int) 1L ^ 0;
            int i = startIndex;
            while (i < endIndex) {
                switch (i) {
                    case 0: {
                        // Each slot receives the result of a helper called with a string, a byte
                        // and an int; the slot number is the index a later decrypts.
                        encodedStrings[0] = ProtocolStrings.decode("", (byte) 101, 70);
                        encodedStrings[1] = StringTableB.decrypt("", (byte) 101, 69);
                        encodedStrings[2] = ButtonStrings.unmask("", (byte) 101, 66);
                        encodedStrings[3] = ChunkStringDecoder.expand("", (byte) 101, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecryptor4.decode("", (byte) 101, 70);
                        encodedStrings[1] = MessageDecoder2.decrypt("", (byte) 101, 69);
                        encodedStrings[2] = ErrorMessages.decode("", (byte) 101, 70);
                        encodedStrings[3] = ErrorStrings.unpack("", (byte) 101, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = ChunkStringDecoder.expand("", (byte) 101, 65);
                        break;
                    }
                    case 3: {
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = LookupStrings.resolve("", (byte) 101, 67);
                        break;
                    }
                }
                ++i;
            }
        } catch (Throwable thrown) {
            // Rethrown as is, without wrapping, through the unchecked-throw trick.
            throw rethrow(thrown);
        }
    }

    /**
     * Bootstrap with the standard (Lookup, String, MethodType) shape. It finds a static method of
     * this class whose descriptor comes from EncodedTextF, adapts it with asType to the requested
     * type and wraps it in a MutableCallSite. Lookup failures become RuntimeException naming the
     * method and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String bootstrapMethodName, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(AntiBotChannelInitializer.class, new String(new byte[] {
                    97
            }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedTextF.decrypt("", (byte) 84, 69),
                            AntiBotChannelInitializer.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecryptor4.resolve("", (byte) 84, 67)
                    + bootstrapMethodName + LookupStrings.decrypt("", (byte) 84, 69) + type.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches one string of the table.
    private static String a(int index, long cipherKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is the passed key XORed with 0x33 and the same constant used in decryptStrings,
        // then split into DES key bytes the same way.
        long cipherSeed = cipherKey ^ 0x33L ^ 0x6046587d3dc4cd47L;
        // Only an empty slot triggers decryption; concurrent first calls may each decrypt, and the
        // last store wins.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {

                }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {

                }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing algorithm or key factory is reported as RuntimeException; decryption
                // errors below propagate as the declared checked exceptions.
                throw new RuntimeException(MessageBundleEight.decrypt("", (byte) 7, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherSeed >>> 56);
            for (int k = 1; k < keyBytes.length; ++k) {
                keyBytes[k] = (byte) (cipherSeed << 8 * k >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(
                    new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The slot of encodedStrings is Base64-decoded, decrypted and read as UTF-8; an index
            // outside the table throws ArrayIndexOutOfBoundsException.
            decodedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * T is inferred as RuntimeException at the call, so checked exceptions pass without being
     * declared; the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cell 0 of CallSiteCache, linking it on first use through bootstrapHandle and link. A
     * LinkageError is stored in the cell, so later calls rethrow it instead of linking again.
     */
    private static String decryptConnectLog(int n, long l) {
        CallSiteCache cachedCallSite = CallSiteCache.cells.get(0);
        if (cachedCallSite == null) {
            try {
                cachedCallSite = CallSiteCache.keep(0, CallSiteCache.link(
                        AntiBotChannelInitializer.bootstrapHandle(), MethodHandles.lookup(),
                        "", AntiBotChannelInitializer.callSiteType()), null);
            } catch (LinkageError e) {
                cachedCallSite = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static call types to match the target exactly, which the
            // String cast and the int, long arguments provide.
            return (String) ((CallSite) cachedCallSite.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all four log helpers; reflective failures become
     * LinkageError so they are cached like any other linkage failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(
                        AntiBotChannelInitializer.class, "",
                        AntiBotChannelInitializer.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.toLinkageError(e));
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(1, null, e);
            }
        }
        return ((MethodHandle) callSiteCache.get());
    }

    /**
     * Matches the parameter and return types of bootstrap.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Type every log call site must have, (int, long) returning String; link compares each site's
     * target against it.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(
                String.class,
                new Class<?>[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same steps as decryptConnectLog, using cell 2.
     */
    private static String decryptDisconnectLog(int n, long l) {
        CallSiteCache cachedCallSite = CallSiteCache.cells.get(2);
        if (cachedCallSite == null) {
            try {
                cachedCallSite = CallSiteCache.keep(2, CallSiteCache.link(
                        AntiBotChannelInitializer.bootstrapHandle(), MethodHandles.lookup(),
                        "", AntiBotChannelInitializer.callSiteType()), null);
            } catch (LinkageError e) {
                cachedCallSite = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cachedCallSite.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    /**
     * Same steps as decryptConnectLog, using cell 3.
     */
    private static String decryptErrorLog(int n, long l) {
        CallSiteCache cachedCallSite = CallSiteCache.cells.get(3);
        if (cachedCallSite == null) {
            try {
                cachedCallSite = CallSiteCache.keep(3, CallSiteCache.link(
                        AntiBotChannelInitializer.bootstrapHandle(), MethodHandles.lookup(),
                        "", AntiBotChannelInitializer.callSiteType()), null);
            } catch (LinkageError e) {
                cachedCallSite = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cachedCallSite.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    /**
     * Same steps as decryptConnectLog, using cell 4.
     */
    private static String decryptExceptionLog(int n, long l) {
        CallSiteCache cachedCallSite = CallSiteCache.cells.get(4);
        if (cachedCallSite == null) {
            try {
                cachedCallSite = CallSiteCache.keep(4, CallSiteCache.link(
                        AntiBotChannelInitializer.bootstrapHandle(), MethodHandles.lookup(),
                        "", AntiBotChannelInitializer.callSiteType()), null);
            } catch (LinkageError e) {
                cachedCallSite = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cachedCallSite.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    static {
        // Runs after the field initializers; both arrays must exist before decryptStrings writes
        // into encodedStrings, so that call comes last.
        errorKeyLow = Long.reverse(-3746994889972252672L);
        // 512 >>> 9 is 1 and 512 << -9 shifts by 23 and overflows to 0, so exceptionCode is 1.
        exceptionCode = (512 >>> 9 | 512 << -9) & ~0;
        exceptionKeyHigh = Long.reverse(5172892097938540598L);
        exceptionKeyLow = Long.reverse(-3746994889972252672L);
        // Shift distances are taken mod 32: >>> 93 acts as >>> 29, giving 2, and << -93 acts as <<
        // 3, overflowing to 0, so connectCode is 2.
        connectCode = 1073741824 >>> 93 | 1073741824 << ~93 + 1;
        connectKeyHigh = Long.reverse(5172892097938540598L);
        connectKeyLow = Long.reverse(-3746994889972252672L);
        // 96 >>> 37 acts as >>> 5, giving 3, and the left shift by 27 overflows to 0, so
        // disconnectCode is 3.
        disconnectCode = 96 >>> 37 | 96 << ~37 + 1;
        disconnectKeyHigh = Long.reverse(5172892097938540598L);
        disconnectKeyLow = Long.reverse(-3746994889972252672L);
        // 32 rotated right by 3 (227 mod 32) is 4.
        decodedCount = 32 >>> 227 | 32 << -227;
        // Reversing the bits of 536870912 moves bit 29 to bit 2, so encodedCount is also 4, one
        // slot for each code 0 to 3.
        encodedCount = Integer.reverse(536870912);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        AntiBotChannelInitializer.decryptStrings();
    }

    // Lazily linked call sites and handles, remembering a linkage failure per cell.
    private static final class CallSiteCache {
        /**
         * Five cells: 0, 2, 3 and 4 hold log call sites and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first entry stored for a cell, so racing callers all get back
         * the winner's entry.
         */
        static CallSiteCache keep(int n, Object object, LinkageError error) {
            cells.compareAndSet(n, null, new CallSiteCache(object, error));
            return cells.get(n);
        }

        /**
         * A cached failure is thrown again on every use, so a cell never retries linking.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals objectArray[2]; Errors pass through, anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object link(MethodHandle methodHandle, Object... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle for the class in objectArray[2], so it is
         * cast-checked to that class.
         */
        static Object linkConstant(MethodHandle methodHandle, Object... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception kind picks the error,
         * later checks overriding the IncompatibleClassChangeError default, and the cause becomes
         * the original's cause or the exception itself.
         */
        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            LinkageError linkage;
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            linkage = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(ex.getMessage());
            }
            linkage.initCause(ex.getCause() == null ? (Throwable) ex : ex.getCause());
            return linkage;
        }

        /**
         * Same unchecked throw as rethrow, so invoke failures reach the log helpers' callers
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
