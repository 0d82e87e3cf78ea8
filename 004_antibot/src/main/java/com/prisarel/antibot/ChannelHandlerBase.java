/*
 * Forwards inbound Netty messages to an attached AuthListener, and closes the channel when an
 * exception reaches it while the channel is active. A static initializer builds the string tables
 * and fills encryptedStrings with Base64 ciphertexts. The text of error messages is fetched
 * through cached method-handle call sites whose target, a, decrypts one slot with a DES key
 * derived from a long and caches the result. BootstrapLinker's cells keep each call site, the
 * bootstrap handle and any linkage failure, so each is resolved once.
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
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class ChannelHandlerBase extends ChannelInboundHandlerAdapter {
    /**
     * XORed with firstKeyMask in channelRead to form the key argument for the first message
     * string; set only in the static initializer.
     */
    private static long firstKeyPart;
    /**
     * Base64 ciphertexts, indexed the same way as decryptedStrings; filled by
     * loadEncryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int secondIndex;
    private static int firstIndex = (0 >>> 90 | 0 << -90) & ~0;
    private static long secondKeyPart;
    /**
     * Plaintext cache for a: a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;

    /**
     * While null, channelRead drops every message and exceptionCaught closes the channel without
     * calling onError.
     */
    protected AuthListener session;

    private static long secondKeyMask;
    private static long firstKeyMask;
    private static int encryptedCount;
    private static int decryptedCount;
    private static long keySeed;

    protected ChannelSession messageSink;

    static {
        firstKeyPart = Long.reverse(-1425153312903263331L);
        firstKeyMask = Long.reverse(-3026418949592973312L);
        secondIndex = 134217728 >>> 187 | 134217728 << ~187 + 1;
        secondKeyPart = Long.reverse(-1425153312903263331L);
        secondKeyMask = Long.reverse(-3026418949592973312L);
        decryptedCount = (67108864 >>> 217 | 67108864 << ~217 + 1) & ~0;
        encryptedCount = 64 >>> 197 | 64 << ~197 + 1;
        // Both arrays must exist before loadEncryptedStrings runs, and encryptedCount must be at
        // least 2 because it writes slots 0 and 1.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs last in the initializer because it writes into the arrays created just above.
        loadEncryptedStrings();
    }

    public abstract void onError(ChannelHandlerContext ctx, Throwable cause);

    // Bootstrap for the string call sites: links them to the decrypting method "a".
    private static Object bootstrap(MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType) {
        // Any failure while resolving the target or adapting it to the requested type is wrapped
        // in a RuntimeException whose message carries the site name and type.
        try {
            return new MutableCallSite(paramLookup.
                    findStatic(ChannelHandlerBase.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings03.decode("", (byte)117, 67), ChannelHandlerBase.class.getClassLoader()))
                    .asType(paramMethodType));
        } catch (Exception exception) {
            throw new RuntimeException(MessageStringDC.decode("", (byte)117, 68) + paramString + BootstrapTextsA.decode("", (byte)117, 70) + paramMethodType.toString(), exception);
        }
    }

    public ChannelSession getMessageSink() {
        return this.messageSink;
    }

    /**
     * Throws anything it hits through rethrow, so a failure here aborts class initialization.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = -5057410872970109897L;
            // Applies the same XOR constant that a applies, so both derive key bytes the same way.
            long l1 = keySeed ^ 0xbe4ddf2a9649eac1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] arrayOfByte = new byte[8];
            // Key bytes are taken high byte first: the value 0x0102030405060708 gives bytes 01
            // through 08, and byte i is the top byte left after shifting left by i*8.
            arrayOfByte[0] = (byte) (int) (l1 >>> 56);
            for (int i = 1; i < 8; i++) {
                arrayOfByte[i] = (byte) (int) (l1 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes. This cipher stays
            // local, because a builds its own.
            cipher.init(2, secretKeyFactory
                    .generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop visits only index 0, so only the case 0 branch assigns,
            // filling slots 0 and 1.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = VelocityStringDec.decode("", (byte)14, 70);
                        encryptedStrings[1] = VelocityStringDec.decodeSecondary("", (byte)14, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedStrings.decode("", (byte)14, 69);
                        encryptedStrings[1] = StringTableDecoder.decode("", (byte)14, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStrings.decodeSecondary("", (byte)14, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = ConstantStringDecoder.decode("", (byte)14, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * A non-null listener is stored before its onAttach runs. A null argument calls onDetach on
     * the current listener and then clears it. Replacing one listener with another does not call
     * onDetach on the old one.
     */
    public void setSession(@Nullable AuthListener paramx) {
        if (paramx != null) {
            this.session = paramx;
            paramx.onAttach();
        } else {
            this.session.onDetach();
            this.session = null;
        }
    }

    public abstract void channelActive(@Nonnull ChannelHandlerContext paramChannelHandlerContext);

    public AuthListener getSession() {
        return this.session;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only an active channel is handled; onError is called only when a session is attached,
        // and the close happens either way.
        if (ctx.channel().isActive()) {
            if (this.session != null)
                onError(ctx, cause);
            ctx.close();
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from bootstrap.
    private static String a(int paramInt, long paramLong) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with 107 and the shared constant, then split into eight key
        // bytes below in the same order as loadEncryptedStrings.
        long l1 = paramLong ^ 107L ^ 0xbe4ddf2a9649eac1L;
        // Each slot is decrypted at most once per successful call; later calls return the cached
        // string.
        if (decryptedStrings[paramInt] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // A failure to obtain the cipher or key factory surfaces as a RuntimeException
                // rather than a checked exception.
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(BitDecoder.decode("", (byte)112, 65));
            }
            byte[] arrayOfByte = new byte[8];
            arrayOfByte[0] = (byte) (int) (l1 >>> 56);
            for (int i = 1; i < 8; i++) {
                arrayOfByte[i] = (byte) (int) (l1 << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory
                    .generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted in one doFinal call and read as UTF-8.
            decryptedStrings[paramInt] = new String(cipher
                    .doFinal(Base64.getDecoder().decode(encryptedStrings[paramInt])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[paramInt];
    }

    @Override
    public void channelRead(@Nonnull ChannelHandlerContext paramChannelHandlerContext, @Nonnull Object paramObject) {
        if (this.session != null) {
            // Anything other than a Packet3 raises a QuietException whose message joins two
            // decrypted strings with the object's class and its string form.
            if (!(paramObject instanceof Packet3)) {
                throw new QuietException(linkedStringOne(firstIndex, firstKeyPart ^ firstKeyMask) + paramObject.getClass()
                        + linkedStringTwo(secondIndex, secondKeyPart ^ secondKeyMask) + paramObject);
            }
            Packet3 packet = (Packet3)paramObject;
            this.session.handlePacket(packet);
        }
    }

    public abstract void channelInactive(@Nonnull ChannelHandlerContext paramChannelHandlerContext);

    /**
     * The caller's throw context infers T as an unchecked type, so checked throwables pass through
     * without being declared. The return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Slot 0 of BootstrapLinker.cells keeps either the linked CallSite or the LinkageError raised
     * while linking it, so later calls reuse or rethrow that result.
     */
    private static String linkedStringOne(int paramInt, long paramLong) {
        BootstrapLinker linked = BootstrapLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = BootstrapLinker.keep(0, BootstrapLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = BootstrapLinker.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static call shape to equal the site type exactly: int and long
            // in, String out, which the cast and argument types supply.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable throwable) {
            throw BootstrapLinker.rethrow(throwable);
        }
    }

    /**
     * Slot 1 caches the handle to bootstrap; reflective failures are turned into a LinkageError by
     * failure and stored, so every later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        BootstrapLinker linked = BootstrapLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = BootstrapLinker.keep(1, MethodHandles.lookup().
                        findStatic(ChannelHandlerBase.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = BootstrapLinker.keep(1, null, BootstrapLinker.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = BootstrapLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Matches bootstrap's signature, and findStatic needs that match to resolve it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a's parameters and return type, the type every string call site must have.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as linkedStringOne, but cached in slot 2.
     */
    private static String linkedStringTwo(int paramInt, long paramLong) {
        BootstrapLinker linked = BootstrapLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = BootstrapLinker.keep(2, BootstrapLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = BootstrapLinker.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable throwable) {
            throw BootstrapLinker.rethrow(throwable);
        }
    }

    /**
     * Each cell holds either a value or a LinkageError; slots 0 and 2 hold call sites and slot 1
     * holds the bootstrap handle.
     */
    private static final class BootstrapLinker {
        static final AtomicReferenceArray<BootstrapLinker> cells = new AtomicReferenceArray<BootstrapLinker>(3);

        final Object value;

        final LinkageError error;

        BootstrapLinker(Object paramObject, LinkageError paramLinkageError) {
            this.value = paramObject;
            this.error = paramLinkageError;
        }

        static BootstrapLinker keep(int paramInt, Object paramObject, LinkageError paramLinkageError) {
            // compareAndSet installs only into an empty slot, so when two threads race the loser
            // returns the winner's entry.
            cells.compareAndSet(paramInt, null, new BootstrapLinker(paramObject, paramLinkageError));
            return cells.get(paramInt);
        }

        /**
         * A stored error is thrown again on every access instead of retrying the link.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * The arguments are lookup, name and type. The result must be a CallSite whose target type
         * equals paramVarArgs[2], the requested type. Errors pass through unchanged, and other
         * throwables become a BootstrapMethodError.
         */
        static Object site(MethodHandle paramMethodHandle, Object... paramVarArgs) {
            try {
                Object object = paramMethodHandle.invokeWithArguments(paramVarArgs);
                if (!(object instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)object).getTarget().type().equals(paramVarArgs[2]))
                    throw new WrongMethodTypeException();
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first a Lookup. Its result passes
         * through an identity handle on the class in paramVarArgs[2], so invoke converts the
         * result to that type.
         */
        static Object constant(MethodHandle paramMethodHandle, Object... paramVarArgs) {
            try {
                if (paramMethodHandle.type().parameterCount() < 2 || paramMethodHandle.type()
                        .parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)paramVarArgs[2]).invoke(paramMethodHandle.invokeWithArguments(paramVarArgs));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the subclass follows the exception
         * kind, with IncompatibleClassChangeError as the default, and its cause is the original's
         * cause or the original itself.
         */
        static LinkageError failure(ReflectiveOperationException paramReflectiveOperationException) {
            if (paramReflectiveOperationException.getCause() instanceof LinkageError)
                return (LinkageError)paramReflectiveOperationException.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(paramReflectiveOperationException.getMessage());
            if (paramReflectiveOperationException instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(paramReflectiveOperationException.getMessage());
            if (paramReflectiveOperationException instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(paramReflectiveOperationException.getMessage());
            if (paramReflectiveOperationException instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(paramReflectiveOperationException.getMessage());
            linkageError.initCause((paramReflectiveOperationException.getCause() == null) ? paramReflectiveOperationException : paramReflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked pass-through as the outer rethrow, used for failures from invoking the
         * call sites.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T)t;
        }
    }
}
