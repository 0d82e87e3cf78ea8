/*
 * A Netty inbound handler that passes each decoded Packet to a replaceable session and closes the
 * channel when an exception reaches it while the channel is active. Subclasses supply the channel
 * lifecycle hooks and the exception callback, and setSession opens or closes sessions. The error
 * text for a message that is not a Packet is built from strings kept DES-encrypted in a static
 * table. They are decrypted lazily through method-handle call sites that are linked once and
 * cached in an atomic array. Static initialization fills the encrypted table before any lookup can
 * run.
 */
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

import lombok.Getter;

/**
 * Lombok generates getters for the non-static fields listener and session only, so getSession()
 * reports whichever session setSession last stored.
 */
@Getter
public abstract class AbstractAntiBotHandler extends ChannelInboundHandlerAdapter {

    protected PacketListener listener;
    /**
     * Null means no session is open, and the handler then ignores reads and skips onException.
     */
    protected PacketHandler3 session;

    @Override
    public void channelRead(@Nonnull ChannelHandlerContext e, @Nonnull Object msg) {
        // With no session set, the message is dropped here and not passed on to the next handler.
        if (session != null) {
            if (!(msg instanceof Packet)) {
                // Netty routes an exception thrown from channelRead to exceptionCaught on this
                // handler, which closes the channel.
                throw new QuietException(stringSiteA(keySeed, keyHigh ^ keyLow) + msg.getClass() + stringSiteB(keyTail, keyC ^ keyMid) + msg);
            }

            Packet packet = (Packet) msg;
            session.handle(packet);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Once the channel is inactive, further exceptions for it are ignored, so onException and
        // close run only while the connection is still up.
        if (ctx.channel().isActive()) {
            if (session != null) {
                onException(ctx, cause);
            }
            ctx.close();
        }
    }

    public abstract void onException(ChannelHandlerContext ctx, Throwable cause);

    /**
     * Passing null closes the current session and requires one to be set, or
     * this.session.onClose() throws NullPointerException. Passing a session replaces the field
     * without calling onClose on the previous one.
     */
    public void setSession(@Nullable PacketHandler3 session) {
        if (session != null) {
            // The field is assigned before onOpen, so getSession() inside onOpen already returns
            // the new session.
            this.session = session;
            session.onOpen();
        } else {
            this.session.onClose();
            // The session is cleared only after onClose, so onClose can still reach it through
            // getSession().
            this.session = null;
        }
    }

    public abstract void channelInactive(@Nonnull ChannelHandlerContext ctx);

    public abstract void channelActive(@Nonnull ChannelHandlerContext ctx);

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initStrings() {
        try {
            cipherKey = -8652400779647336582L;
            long encryptionKey = cipherKey ^ 0xe68ed837107708cfL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(encryptionKey >>> 56);
            // Each byte is taken big-endian: shifting left by 8*i drops the higher bytes and >>>
            // 56 keeps the top byte. For 0x0102030405060708L with i = 1, the left shift gives
            // 0x0203040506070800L and >>> 56 gives 0x02.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(encryptionKey << (i * 8) >>> 56);
            }

            javax.crypto.spec.DESKeySpec spec = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey key = factory.generateSecret(spec);
            // The IV is 8 zero bytes, one DES block, and must match what a(int, long) uses so both
            // decrypt the same way.
            cipher.init(Cipher.DECRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(new byte[8]));

            // The bound 0 + 1 gives a single pass with i = 0, which fills both slots of
            // encryptedStrings.
            for (int i = 0; i < 0 + 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = CipherTextSource.unmask("",(byte)0x5e, 68);
                        encryptedStrings[1] = CipherTextStore.decode("",(byte)0x5e, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherTextArchive.unscramble("",(byte)0x5e, 69);
                        encryptedStrings[1] = CipherTextBank.decrypt("",(byte)0x5e, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherTextCache.decrypt("",(byte)0x5e, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherTextVault.decode("",(byte)0x5e, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // sneakyThrow lets checked exceptions leave the static initializer unchanged, and the
            // JVM then wraps them in ExceptionInInitializerError.
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is erased, so the throwable is thrown as is, and the RuntimeException return
     * type lets callers write "throw sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

    // Links a call site to the static method named "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type, so the call site's target type
            // equals type, which CallSiteLinkage.site checks.
            return new MutableCallSite(caller.findStatic(AbstractAntiBotHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.reveal("",(byte)0x74, 70), AbstractAntiBotHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(LinkErrorText.reveal("",(byte)0x74, 70) + name + LinkErrorSuffix.unscramble("",(byte)0x74, 69) + type.toString(), ex);
        }
    }

    /**
     * Every term is 0 shifted, and & ~0 keeps all bits, so keySeed is 0, the first table index.
     */
    private static final int keySeed = (0 >>> 232 | 0 << (~232+1)) & ~0;

    /**
     * keyHigh equals keyC and keyLow equals keyMid, so channelRead passes the same XOR key to both
     * lookups.
     */
    private static final long keyHigh = Long.reverse(6844753773206583265L);
    private static final long keyLow = Long.reverse(-6917529027641081856L);
    /**
     * -2147483648 is only bit 31, so the reversal sets only bit 0 and keyTail is 1, the second
     * table index.
     */
    private static final int keyTail = Integer.reverse(-2147483648);
    private static final long keyC = Long.reverse(6844753773206583265L);
    private static final long keyMid = Long.reverse(-6917529027641081856L);

    /**
     * 1073741824 is bit 30, which reverses to bit 1, so the cache holds 2 entries.
     */
    private static final int decryptedCount = Integer.reverse(1073741824);
    /**
     * Int shift distances use only their low 5 bits. 56 becomes 24, and 2^25 >>> 24 is 2. ~56+1 is
     * -56, which becomes 8, and 2^25 << 8 overflows to 0, so the result is 2.
     */
    private static final int encryptedCount = 33554432 >>> 56 | 33554432 << (~56+1);

    private static long cipherKey;
    /**
     * The two slots match indexes 0 and 1 used in channelRead.
     */
    private static String[] encryptedStrings = new String[encryptedCount];
     private static String[] decryptedStrings = new String[decryptedCount];

     static {
         initStrings();
     }

    // Decrypts the string at the given index once and caches it; found by name in bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The same mask as in initStrings is applied after XOR with 5, so a caller's key must
        // already account for both values.
        long encryptionKey = key ^ 5L ^ 0xe68ed837107708cfL;

        // Each index is decrypted at most once per cache fill, and later calls return the stored
        // string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherSetupErrorText.decrypt("",(byte)0x3d, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(encryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(encryptionKey << (i*8) >>> 56);
            }

            javax.crypto.spec.DESKeySpec spec = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey key2 = factory.generateSecret(spec);
            cipher.init(Cipher.DECRYPT_MODE, key2, new javax.crypto.spec.IvParameterSpec(new byte[8]));

            // The stored text is Base64, which is decoded to ciphertext, DES-decrypted, and read
            // as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Cell 0 holds either the linked CallSite or the LinkageError from linking, so a failed link
     * rethrows that same error on every later call.
     */
    private static String stringSiteA(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs exactly (int, long)String, the type from stringSiteType, or it
            // throws WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSiteB(int index, long key) {
        // Cell 2 is a separate call site from cell 0, and both share the bootstrap handle cached
        // in cell 1.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AbstractAntiBotHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // stored and rethrown like linking errors.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static final class CallSiteLinkage {

        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result when threads race, and reading the
            // cell back gives every caller that same result.
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then accepts the result only if it is a
         * CallSite whose target type equals the requested type. Errors pass through, and anything
         * else becomes a BootstrapMethodError.
         */
        private static Object site(MethodHandle prototype, Object... args) {
            try {
                Object site = prototype.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static Object constant(MethodHandle prototype, Object... args) {
            try {
                if (prototype.type().parameterCount() >= 2
                        && prototype.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // identity(args[2]) casts the bootstrap result to the requested class, and a
                    // mismatch ends up as BootstrapMethodError.
                    return MethodHandles.identity((Class<?>) args[2]).invoke(prototype.invokeWithArguments(args));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }

            throw new BootstrapMethodError();
        }

        private static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            // The default is IncompatibleClassChangeError, and each exception type checked below
            // replaces it with its matching Error subtype.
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

            // The new error's cause is the wrapped exception's own cause when it has one,
            // otherwise the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same erasure technique as sneakyThrow, so Throwables from invokeExact leave unchanged.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
