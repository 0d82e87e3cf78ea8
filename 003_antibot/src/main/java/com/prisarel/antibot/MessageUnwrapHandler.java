/*
 * Netty inbound handler that strips a WrappedMessage envelope so later handlers see the inner
 * message. It also holds static code that recovers the class's strings when the class loads. Class
 * initialization first fills encryptedStrings, then links a call site through a looked-up
 * bootstrap handle and invokes it to produce siteName, and only then creates the shared INSTANCE.
 * CallSiteLinkage cells cache each linkage result or failure, so each is resolved once per class
 * load.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Marked sharable because channelRead keeps no per-channel state, so the single INSTANCE can be
 * added to many pipelines.
 */
@ChannelHandler.Sharable
public class MessageUnwrapHandler extends ChannelInboundHandlerAdapter {

    public static final String siteName;

    /**
     * Decrypted strings, indexed like encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedCache = new String[1];
    private static String[] encryptedStrings = new String[1];

    public static final MessageUnwrapHandler INSTANCE;

    /**
     * Set by initKeys and XORed with a fixed mask to form the DES key bytes.
     */
    private static long keySeed;

    static {
        // Must run first: resolveSite ends up decrypting from encryptedStrings, which initKeys
        // fills.
        initKeys();
        siteName = resolveSite(0x0, Long.reverse(4341365420814546934L));
        INSTANCE = new MessageUnwrapHandler();
    }

    // Looked up by name from bootstrap; decrypts the string at the given index once and caches it.
    private static String a(final int stringIndex, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key material from the seed argument; because the result is cached, the seed
        // only matters on the first call for an index.
        final long byte3 = seed ^ 0x66L ^ 0x66f6638b7aa25944L;
        if (decryptedCache[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextDecoder.decodeString("", (byte) 46, 67));
            }
            // Unpacks the long into eight bytes, most significant first: for i=1 the left shift by
            // 8 moves the second-highest byte to the top, and >>> 56 then leaves just that byte.
            final byte[] byteKey = new byte[8];
            byteKey[0] = (byte) (byte3 >>> 56);
            for (int i = 1; i < 8; i++) {
                byteKey[i] = (byte) ((byte3 << i * 8) >>> 56);
            }
            SecretKey key = factory.generateSecret(new DESKeySpec(byteKey));
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8; if this
            // throws, the slot stays null and a later call tries again.
            decryptedCache[stringIndex] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[stringIndex];
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Messages of any other type are forwarded unchanged.
        if (msg instanceof WrappedMessage) {
            msg = ((WrappedMessage) msg).message;
        }
        // The adapter's channelRead passes the message on to the next inbound handler with
        // fireChannelRead.
        super.channelRead(ctx, msg);
    }

    private static void initKeys() {
        try {
            keySeed = 8065115438142848090L;
            // Same key derivation as in a, here taken from keySeed.
            long key1 = keySeed ^ 0x66f6638b7aa25944L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byteKey = new byte[8];
            byteKey[0] = (byte) (key1 >>> 56);
            for (int i = 1; i < 8; i++) {
                byteKey[i] = (byte) ((key1 << i * 8) >>> 56);
            }
            SecretKey key = keyFactory.generateSecret(new DESKeySpec(byteKey));
            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            int stringCount = 1;
            // Each pass of the loop fills at most one table entry, chosen by its index.
            for (int cellIndex = 0; cellIndex < stringCount; cellIndex++) {
                switch (cellIndex) {
                    case 0:
                        encryptedStrings[0] = TextDecoder.decodeValue("", (byte) 86, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = TextDecoder.decodeText("", (byte) 86, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderB4.decodeString("", (byte) 86, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = SymbolDecoder.decodeText("", (byte) 86, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Lets any failure escape unchanged, so the class fails to initialize.
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String resolveSite(final int type, final long time) {
        // Cell 0 holds the linked call site or the error raised while linking it.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = resolveHandle();
                // Links with a Lookup for this class and the (int,long)String type, which matches
                // the invokeExact call below.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrap, MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // Storing the error means every later call rethrows the same linkage failure
                // instead of retrying.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String signature, hence the String cast and
            // the primitive arguments.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(type, time);
        } catch (Throwable t) {
            // Rethrows whatever the target throws, without wrapping it.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle resolveHandle() {
        // Cell 1 caches the bootstrap method handle or the failure from looking it up.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle probe = MethodHandles.lookup().findStatic(MessageUnwrapHandler.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, probe, null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions become the matching LinkageError so that get can throw
                // them.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    // CallSite helpers

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Builds the target's type from a descriptor resolved against this class's loader.
            MethodType requested = MethodType.fromMethodDescriptorString(
                    DescriptorDecoder.decode(
                            "",
                            (byte) 107,
                            65
                    ),
                    MessageUnwrapHandler.class.getClassLoader());
            // asType adapts the found method to the type the caller requested, so the type check
            // in site passes.
            MethodHandle handle = lookup.findStatic(MessageUnwrapHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), requested).asType(type);
            return new MutableCallSite(handle);
        } catch (Exception e) {
            // The message includes the requested name and type, which identifies the link that
            // failed.
            throw new RuntimeException(StringDecoderB4.decodeMessage("", (byte) 107, 70) + name + StringDecoder22.decodeMessage("", (byte) 107, 70) + type.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static final class CallSiteLinkage {

        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle; null means not yet resolved.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CallSiteLinkage next = new CallSiteLinkage(value, error);
            // Only the first stored value wins; a thread that loses the race gets the winner's
            // entry from the following get.
            cells.compareAndSet(index, null, next);
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every access.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // Checks that the bootstrap returned a CallSite whose target type equals args[2],
                // the type the caller asked for.
                if (!(result instanceof CallSite)) throw new ClassCastException();
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Before invoking, requires at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap result through an identity handle of type args[2], which
                // casts it to that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly; otherwise the error class follows the
            // exception type and defaults to IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The cause is the exception's own cause if present, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

}
