/*
 * Base Netty inbound handler that forwards each incoming Packet to an attached PacketListener, and
 * closes the channel when an exception reaches it while the channel is active. Subclasses supply
 * channelActive, channelInactive and handleException. Its error text comes from an encrypted
 * string table. The static initializer sizes decodedStrings and encodedStrings, and initStrings
 * fills encodedStrings. decryptSite and describeSite then reach the decrypter a through call sites
 * that bootstrap builds once and Linkage.cells caches. The session field is the state shared by
 * setSession, channelRead and exceptionCaught.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class AbstractMessageHandler extends ChannelInboundHandlerAdapter {
    /**
     * Receives packets; while it is null, channelRead ignores every message, and exceptionCaught
     * skips handleException but still closes an active channel.
     */
    protected PacketListener session;
    /**
     * Set by initStrings and XORed with a fixed mask to give the 64 bits of key material.
     */
    private static long cipherKey;
    protected ChannelWrapper2 codec;
    /**
     * Lazily filled cache indexed like encodedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts written by initStrings and read by index in a.
     */
    private static String[] encodedStrings;

    // Looked up reflectively by name ("a") from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // On a cache miss, the seed mixed with two constants becomes the key material for this
        // entry.
        long l1 = seed ^ 0x10L ^ 0x4487c363d12407d3L;
        if (AbstractMessageHandler.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed cipher or key-factory lookup becomes an unchecked RuntimeException, so
                // callers of a never see the lookup exceptions.
                throw new RuntimeException(ExceptionMessages.resolve("", (byte) 'a', 70));
            }
            byte[] bdecrypted = new byte[8];
            // Splits the 64-bit value into eight bytes, most significant first: shifting left by
            // i*8 and then right by 56 isolates byte i, so for i = 1 the byte holds bits 55 to 48
            // of the value.
            bdecrypted[0] = (byte) (l1 >>> 8 * 7);
            for (int i1 = 1; i1 < 8; i1++) {
                bdecrypted[i1] = (byte) (l1 << i1 * 8 >>> 8 * 7);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bdecrypted)), new IvParameterSpec(new byte[8]));
            // After this store the slot is non-null, so later calls with the same index return the
            // cached text without running the cipher again.
            AbstractMessageHandler.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AbstractMessageHandler.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return AbstractMessageHandler.decodedStrings[index];
    }

    /**
     * Called once from the static initializer, after both arrays exist; any throwable escapes
     * through rethrow and makes class initialization fail.
     */
    private static void initStrings() {
        AbstractMessageHandler.cipherKey = 987733960298533560L;
        long l = AbstractMessageHandler.cipherKey ^ 0x4487c363d12407d3L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bdecrypted = new byte[8];
            bdecrypted[0] = (byte) (l >>> 8 * 7);
            for (int i = 1; i < 8; i++) {
                bdecrypted[i] = (byte) (l << i * 8 >>> 8 * 7);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bdecrypted)), new IvParameterSpec(new byte[8]));
            for (int i1 = 0, i2 = 1; i1 < i2; i1++) {
                switch (i1) {
                    case 0:
                        // On the pass with i1 = 0, slots 0 and 1 of encodedStrings are filled from
                        // two decoders.
                        AbstractMessageHandler.encodedStrings[0] = StringDecoder09.unscramble("", (byte) 'y', 67);
                        AbstractMessageHandler.encodedStrings[1] = MessageCatalogL.unscramble("", (byte) 'y', 67);
                        break;
                    case 1:
                        AbstractMessageHandler.encodedStrings[0] = DescriptorStringDecoder.resolve("", (byte) 'y', 70);
                        AbstractMessageHandler.encodedStrings[1] = StringDecoderG.decode("", (byte) 'y', 65);
                        break;
                    case 2:
                        AbstractMessageHandler.encodedStrings[0] = MessageCatalogB.resolve("", (byte) 'y', 70);
                        break;
                    case 4:
                        AbstractMessageHandler.encodedStrings[0] = MessageCatalogE.decrypt("", (byte) 'y', 66);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow throws the original throwable unwrapped, even when it is a checked
            // exception.
            throw rethrow(throwable);
        }
    }

    // Links a call site to the static string decrypter.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Builds the method type from a decoded descriptor and resolves the static decrypter
            // in this class. asType adapts the handle to the type requested at the call site, so
            // invokeExact with (int, long) returning String matches.
            MethodType methodType = MethodType.fromMethodDescriptorString(MessageCatalogR.decrypt("", (byte) 21, 66), AbstractMessageHandler.class.getClassLoader());
            MethodHandle handle = lookup.findStatic(AbstractMessageHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), methodType);
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // The failure message names the requested name and type, and the original exception is
            // kept as the cause.
            throw new RuntimeException(StringDecoderD.decode("", (byte) 21, 65) + name + MessageCatalogE.unscramble("", (byte) 21, 67) + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so the throwable is rethrown as-is; the declared return type lets
     * callers write throw rethrow(t) for flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Remembers one lazily computed result per cell, either a value or the LinkageError raised
     * while building it, so a failure is rethrown on every later use rather than retried.
     */
    private static final class Linkage {
        /**
         * Cell 0 holds decryptSite's call site, cell 1 the bootstrap handle, and cell 2
         * describeSite's call site.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, so when threads race the first
            // stored result wins and each caller returns that same Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals arguments[2]. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Its result
                // is then passed through identity for the class in arguments[2], which casts it to
                // that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError. An existing LinkageError
         * cause is returned as is. IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the wrapped cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Shape (Lookup, String, MethodType) returning Object, matching bootstrap's parameters.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    private static String decryptSite(int index, long seed) {
        // The first call links the site through bootstrapHandle and caches either it or its
        // LinkageError in cell 0. Every call then invokes the target exactly with (index, seed),
        // and pass rethrows anything the target throws unwrapped.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * These fields supply the index and seed arguments that channelRead passes to decryptSite and
     * describeSite.
     */
    private static int offset = (0 >>> 7 | 0 << -7) & ~0;
    private static int mask = Integer.reverse(-1);
    private static long keyD = Long.reverse(1533744218957458864L);
    private static int offsetE = (4194304 >>> 150 | 4194304 << -(150) + 0x20) & ~0;
    private static long xorKeyA = Long.reverse(2110204971260882352L);
    private static long xorKeyB = Long.reverse(576460752303423488L);

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Resolves a static method of this class with the bootstrapType shape. A
                // reflective failure is stored as the LinkageError that failure maps it to.
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(AbstractMessageHandler.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * Shape (int, long) returning String, shared by a and by both call-site targets.
     */
    private static java.lang.invoke.MethodType decryptType() {
        Class<?>[] parameters = { int.class, long.class };
        return java.lang.invoke.MethodType.methodType(String.class, parameters);
    }

    private static String describeSite(int index, long seed) {
        // Same as decryptSite but with its own cell 2, so the two call sites are linked and cached
        // independently.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Declared before the static block; static initializers run in textual order, so both sizes
     * are set when the arrays are allocated.
     */
    private static int cacheSize = (8388608 >>> 182 | 8388608 << -(182) + 0x20) & ~0;
    private static int encodedCount = Integer.reverse(1073741824);

    static {
        // The arrays must exist before initStrings runs, because it writes into encodedStrings.
        AbstractMessageHandler.decodedStrings = new String[AbstractMessageHandler.cacheSize];
        AbstractMessageHandler.encodedStrings = new String[AbstractMessageHandler.encodedCount];
        initStrings();
    }

    public AbstractMessageHandler() {
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // On an inactive channel the exception is ignored. Otherwise handleException runs only
        // when a session is attached, and the channel is closed either way.
        if (ctx.channel().isActive()) {
            if (this.session != null) {
                this.handleException(ctx, cause);
            }
            ctx.close();
        }
    }

    @Override
    public void channelRead(@Nonnull ChannelHandlerContext ctx, @Nonnull Object packet) {
        // Without a session the message is neither forwarded to the listener nor passed down the
        // pipeline.
        if (this.session != null) {
            if (!(packet instanceof Packet)) {
                // A non-Packet message throws a QuietException that names its class and value;
                // Netty routes an exception thrown here to exceptionCaught, which closes the
                // channel.
                throw new QuietException(AbstractMessageHandler.decryptSite(AbstractMessageHandler.offset & AbstractMessageHandler.mask, AbstractMessageHandler.keyD) + packet.getClass() + AbstractMessageHandler.describeSite(AbstractMessageHandler.offsetE, AbstractMessageHandler.xorKeyA ^ AbstractMessageHandler.xorKeyB) + packet);
            }

            Packet p = (Packet) packet;
            this.session.handlePacket(p);
        }
    }

    public void setSession(@Nullable PacketListener session) {
        // A non-null listener is stored and told to attach; null makes the current listener detach
        // before the field is cleared.
        if (session != null) {
            this.session = session;
            this.session.attach();
        } else {
            this.session.detach();
            this.session = null;
        }
    }

    public ChannelWrapper2 getCodec() {
        return this.codec;
    }

    public PacketListener getSession() {
        return this.session;
    }

    public abstract void channelActive(@Nonnull ChannelHandlerContext ctx);

    public abstract void channelInactive(@Nonnull ChannelHandlerContext ctx);

    /**
     * Invoked from exceptionCaught only while the channel is active and a session is attached,
     * just before the channel is closed.
     */
    public abstract void handleException(ChannelHandlerContext ctx, Throwable cause);
}
