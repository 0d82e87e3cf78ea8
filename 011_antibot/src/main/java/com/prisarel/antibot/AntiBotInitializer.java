/*
 * Screens each new connection on a Netty pipeline. initChannel asks the session state whether the
 * channel is allowed; if it is not, it puts AntiBotHandler2.INSTANCE at the head of the pipeline
 * and checks again on the channel's event loop, which either closes the channel or removes that
 * handler. Log texts are stored encrypted: each decryptLinked method links a call site through
 * bootstrap to the static method a, which Base64-decodes, decrypts and caches one entry of
 * encodedStrings. CallSiteLink keeps each linked result, or the LinkageError from linking, in one
 * of five atomic cells, so every caller of a cell uses the first stored result.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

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

class AntiBotInitializer extends ChannelInitializer<Channel> {
    /**
     * Shared injector whose active flag and state.isAllowed decide whether a channel is screened.
     */
    final ChannelInjector session;

    protected void initChannel(Channel channel) {
        try {
            // While the session is active, every new channel passes with no check and no added
            // handler.
            if (session.active) return;

            SocketAddress remote = channel.remoteAddress();
            // A null remote address falls back to the parent server channel's local address, so
            // isAllowed still gets an address to test.
            if (remote == null) {
                remote = channel.parent().localAddress();
            }

            if (!session.state.isAllowed(channel, remote)) {
                ChannelPipeline pipeline = channel.pipeline();
                // handlerIndex must be below handlerCount, or the store throws
                // ArrayIndexOutOfBoundsException, which the catch below logs.
                ChannelHandler[] handlers = new ChannelHandler[handlerCount];
                handlers[handlerIndex] = AntiBotHandler2.INSTANCE;
                pipeline.addFirst(handlers);

                // Copied into an effectively final local because the lambda cannot capture remote,
                // which may be reassigned above.
                SocketAddress finalRemote = remote;
                // Check again on the event loop: close the channel or remove the temporary handler
                channel.eventLoop().execute(() -> {
                    if (!session.state.isAllowed(channel, finalRemote)) {
                        // The message is the channel placed between two decrypted texts; each
                        // decryptLinked call takes an index and a long key that a() turns into the
                        // DES key.
                        ErrorLogger.log(decryptLinked0(keyC, keyH ^ keyJ) + channel + decryptLinked1(keyA, keyD));
                        channel.close();
                    } else {
                        // Removing by class needs the handler added above to still be in this
                        // pipeline; Netty's remove throws NoSuchElementException otherwise.
                        channel.pipeline().remove(AntiBotHandler2.class);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception during screening is logged with the channel and swallowed; the channel
            // is not closed here.
            ErrorLogger.error(decryptLinked2(exceptionSalt, keyI ^ keyE) + channel, e);
        }
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Closing first means the channel is closed even if logging throws.
        ctx.close();
        ErrorLogger.error(decryptLinked3(keyG, keyF), cause);
    }

    /**
     * Integer and long constants, all set once in the static initializer and passed in index and
     * key pairs to the decryptLinked methods.
     */
    private static final int keyA;
    private static final long keyB = 320669008349538260L;
    private static final int keyC;
    private static final long keyD;
    private static final long keyE;
    private static final int exceptionSalt;
    private static final long keyF;
    /**
     * Lazily filled cache of decrypted texts, indexed like encodedStrings; a null slot means that
     * entry has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static final int keyG;
    private static final long keyH;
    private static final int stringCount;
    /**
     * Base64 ciphertexts written by initStrings; its length, stringCount, must be at least four
     * because slots 0 to 3 are written.
     */
    private static String[] encodedStrings;
    /**
     * Slot for the handler and length of the handler array built in initChannel.
     */
    private static final int handlerIndex;
    private static final int handlerCount;
    private static final long keyI;
    /**
     * cacheSize and stringCount come from the same expression, so a() can use one index for both
     * arrays.
     */
    private static final int cacheSize;
    private static final long keyJ;

    private static void initStrings() {
        try {
            // XORing the stored constant with a fixed mask gives the 64-bit value whose bytes
            // become the key.
            long decryptionKey = keyB ^ 0xdb83f6a6d8e751c7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian: shifting left by 8*i and then right by 56 isolates
            // byte i, so 0x0102030405060708L gives bytes 1 through 8.
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (decryptionKey << 8 * i >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs only with i = 0 and the case 0 branch fills slots 0 to
            // 3.
            for (int i = 0, count = 1; i < count; ++i) {
               switch (i) {
                   case 0:
                       encodedStrings[0] = FirstEntryText.decode("", (byte) 98, 70);
                       encodedStrings[1] = SecondEntryText.decode("", (byte) 98, 68);
                       encodedStrings[2] = ThirdEntryText.decode("", (byte) 98, 70);
                       encodedStrings[3] = FourthEntryText.decode("", (byte) 98, 68);
                       break;
                   case 1:
                       encodedStrings[0] = FirstAltEntryText.decode("", (byte) 98, 65);
                       encodedStrings[1] = SecondAltEntryText.decode("", (byte) 98, 65);
                       encodedStrings[2] = ThirdAltEntryText.decode("", (byte) 98, 70);
                       encodedStrings[3] = FourthAltEntryText.decode("", (byte) 98, 69);
                       break;
                   case 2:
                       encodedStrings[0] = SpareEntryText.decode("", (byte) 98, 68);
                       break;
                   case 4:
                       encodedStrings[0] = SpareEntryText.decodeSecondary("", (byte) 98, 67);
                       break;
               }
            }
        } catch (Throwable t) {
            // rethrow throws the original Throwable unwrapped; from the static initializer,
            // non-Error throwables surface as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * Bootstrap for the decrypt call sites: it finds the static method a, adapts its handle to the
     * requested type with asType and wraps it in a MutableCallSite; name is used only in the error
     * message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotInitializer.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 95, 68), AntiBotInitializer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorPrefix.decode("", (byte) 95, 65) + name + BootstrapErrorSeparator.decode("", (byte) 95, 70) + type.toString(), e);
        }
    }

    // Looked up by name ("a") from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed in is XORed with 24 and with the same mask as in initStrings before its
        // bytes become the DES key.
        long decryptionKey = key ^ 24L ^ 0xdb83f6a6d8e751c7L;
        // The result is stored per index, so later calls for that index return the cached string
        // without decrypting again.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("", (byte) 114, 70));
            }

            byte[] desKey = new byte[8];
            desKey[0] = (byte)((int)(decryptionKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                desKey[i] = (byte)((int)(decryptionKey << i * 8 >>> 56));
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the plaintext as UTF-8;
            // a wrong key or bad padding throws out of a().
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    AntiBotInitializer(ChannelInjector session) {
        super();
        this.session = session;
    }

    /**
     * Generic rethrow: T is erased, so the cast is unchecked and any Throwable, checked or not,
     * leaves as it is; the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    static {
        handlerIndex = (0 >>> 214 | 0 << -214) & ~0;
        exceptionSalt = Integer.reverse(0);
        keyI = Long.reverse(3163045062309105184L);
        keyE = Long.reverse(1729382256910270464L);
        keyG = 67108864 >>> 58 | 67108864 << ~58 + 1;
        keyF = Long.reverse(3739505814612528672L);
        keyC = Integer.reverse(1073741824);
        keyH = Long.reverse(3163045062309105184L);
        keyJ = Long.reverse(1729382256910270464L);
        keyA = Integer.reverse(-1073741824);
        keyD = Long.reverse(3739505814612528672L);
        cacheSize = Integer.reverse(536870912);
        stringCount = Integer.reverse(536870912);
        // Both arrays must exist before initStrings runs, since it writes into encodedStrings and
        // a() reads decodedStrings.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[stringCount];
        initStrings();
        // handlerCount is set after initStrings; it is first read when initChannel builds its
        // handler array.
        handlerCount = Integer.reverse(Integer.MIN_VALUE);
    }

    /**
     * Cell 0 holds this call site; first use links it through bootstrapHandle and site, and on a
     * LinkageError the error is stored instead, so every later call throws it again.
     */
    private static String decryptLinked0(int index, long key) {
        AntiBotInitializer.CallSiteLink link = AntiBotInitializer.CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = AntiBotInitializer.CallSiteLink.keep(0, AntiBotInitializer.CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                link = AntiBotInitializer.CallSiteLink.keep(0, (Object)null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String type, which site checked against
            // decryptType when linking.
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw AntiBotInitializer.CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to the static method of this class with bootstrapType's signature;
     * reflective failures become LinkageErrors via failure and are cached like the call-site
     * errors.
     */
    private static MethodHandle bootstrapHandle() {
        AntiBotInitializer.CallSiteLink link = AntiBotInitializer.CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = AntiBotInitializer.CallSiteLink.keep(1, MethodHandles.lookup().findStatic(AntiBotInitializer.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                link = AntiBotInitializer.CallSiteLink.keep(1, (Object)null, AntiBotInitializer.CallSiteLink.failure(error));
            } catch (LinkageError error) {
                link = AntiBotInitializer.CallSiteLink.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)link.get();
    }

    /**
     * Signature (Lookup, String, MethodType)Object, matching the parameters of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Signature (int, long)String, matching a() and the invokeExact calls.
     */
    private static MethodType decryptType() {
        Class<?>[] args = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same steps as decryptLinked0, using cell 2.
     */
    private static String decryptLinked1(int index, long key) {
        AntiBotInitializer.CallSiteLink link = AntiBotInitializer.CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = AntiBotInitializer.CallSiteLink.keep(2, AntiBotInitializer.CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                link = AntiBotInitializer.CallSiteLink.keep(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw AntiBotInitializer.CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same steps as decryptLinked0, using cell 3.
     */
    private static String decryptLinked2(int index, long key) {
        AntiBotInitializer.CallSiteLink link = AntiBotInitializer.CallSiteLink.cells.get(3);
        if (link == null) {
            try {
                link = AntiBotInitializer.CallSiteLink.keep(3, AntiBotInitializer.CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                link = AntiBotInitializer.CallSiteLink.keep(3, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw AntiBotInitializer.CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same steps as decryptLinked0, using cell 4.
     */
    private static String decryptLinked3(int index, long key) {
        AntiBotInitializer.CallSiteLink link = AntiBotInitializer.CallSiteLink.cells.get(4);
        if (link == null) {
            try {
                link = AntiBotInitializer.CallSiteLink.keep(4, AntiBotInitializer.CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                link = AntiBotInitializer.CallSiteLink.keep(4, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw AntiBotInitializer.CallSiteLink.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking, so a failed link is remembered
     * rather than retried.
     */
    private static final class CallSiteLink {
        final Object value;
        final LinkageError error;
        /**
         * Five cells: 0, 2, 3 and 4 for the decryptLinked call sites and 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<AntiBotInitializer.CallSiteLink> cells;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static AntiBotInitializer.CallSiteLink keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, so when threads race, each returns
            // the first stored link.
            cells.compareAndSet(cell, null, new AntiBotInitializer.CallSiteLink(value, error));
            return (AntiBotInitializer.CallSiteLink)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is thrown again on each access.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments are (lookup, name, type); the result must be a CallSite whose target type
         * equals that type, or ClassCastException or WrongMethodTypeException is raised and then
         * wrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors pass unchanged; any other Throwable is wrapped in BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * For a bootstrap taking a Lookup first and at least two parameters, runs it and casts the
         * result through identity for the Class in arguments[2]; other shapes give
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // A LinkageError cause is reused; otherwise the error starts as
            // IncompatibleClassChangeError and is narrowed for access, missing-method and
            // missing-field failures.
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError)thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used to pass the Throwable from invokeExact out
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static {
            cells = new AtomicReferenceArray(5);
        }
    }
}
