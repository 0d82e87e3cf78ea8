/*
 * Base class for Netty inbound handlers that passes each incoming packet to an attached
 * BotCheckHandler and closes the channel on errors, leaving connect, disconnect and error handling
 * to subclasses. A message that is not a ByteBufCodec raises a QuietException whose text comes
 * from two strings held encrypted and decrypted on first use. Those strings are reached through
 * siteLinkA and siteLinkB, which link a MutableCallSite via the bootstrap method c to the caching
 * decrypt method a. The static initializer must fill encodedStrings before any decrypt call, and
 * CallSiteLinker.cells keeps each link, the bootstrap handle or its linkage error once.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.Channel;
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

import lombok.Getter;

/**
 * Lombok generates getters for the instance fields, listener and connectionState; the static
 * fields get none.
 */
@Getter
public abstract class AbstractPacketHandler extends ChannelInboundHandlerAdapter {
    private static long seedKey;
    private static long keySeed;
    private static int keyIndex;
    private static long seedValue;
    /**
     * Base64 ciphertexts, indexed the same way as decodedStrings and filled once by
     * initEncodedStrings.
     */
    private static String[] encodedStrings;
    /**
     * Plaintext cache filled lazily by a; a null slot means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int encodedCapacity;
    private static int decodedCapacity;
    /**
     * primaryMask & secondaryMask gives the index passed to siteLinkB: 1 & -1 = 1.
     */
    private static int primaryMask;
    private static int secondaryMask;
    /**
     * Receives packets and lifecycle callbacks; while it is null, channelRead drops every message.
     */
    protected BotCheckHandler listener;
    protected MessageBus connectionState;

    static {
        keySeed = Long.reverse(-2102850416344559222L);
        // Rotating zero stays zero, so keyIndex, the index siteLinkA decrypts, is 0.
        keyIndex = Integer.rotateLeft(0, -12);
        seedValue = Long.reverse(-2102850416344559222L);
        // Integer.reverse moves bit 30 of 2^30 to bit 1, giving 2; the rotation below likewise
        // turns 2^19 into 2, so both arrays hold indices 0 and 1.
        decodedCapacity = Integer.reverse(1073741824);
        encodedCapacity = Integer.rotateRight(524288, 18);
        decodedStrings = new String[decodedCapacity];
        encodedStrings = new String[encodedCapacity];
        // Must run after encodedStrings is allocated, since it writes into slots 0 and 1.
        initEncodedStrings();
        // 8192 is 2^13, so rotating right by 13 gives 1; rotating -1 leaves -1.
        primaryMask = Integer.rotateRight(8192, 13);
        secondaryMask = Integer.rotateRight(-1, 8);
    }

    @Override
    public void channelRead(@Nonnull ChannelHandlerContext ctx, @Nonnull Object msg) {
        // With no listener the message is neither handled nor passed down the pipeline.
        if (listener != null) {
            if (msg instanceof ByteBufCodec) {
                ByteBufCodec packet = (ByteBufCodec)msg;
                listener.handle(packet);
            } else {
                // The text joins the decrypted string at index 0, the message class, the string at
                // index 1 and the message itself; both keys hold the same reversed constant.
                throw new QuietException(siteLinkA(keyIndex, keySeed) + msg.getClass() + siteLinkB((primaryMask & secondaryMask), seedValue) + msg);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        Channel channel = ctx.channel();
        // Errors on an already inactive channel are ignored; on an active one the subclass hook
        // runs only when a listener is attached, and the channel is closed either way.
        if (channel.isActive()) {
            if (listener != null) {
                handleException(ctx, cause);
            }
            ctx.close();
        }
    }

    public abstract void channelActive(@Nonnull ChannelHandlerContext ctx);

    public abstract void channelInactive(@Nonnull ChannelHandlerContext ctx);

    public abstract void handleException(ChannelHandlerContext ctx, Throwable cause);

    private static void initEncodedStrings() {
        try {
            seedKey = 5874946195162696542L;
            long seed = seedKey ^ 0xf7dd41621cbb5b68L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83, (byte)47, (byte)67, (byte)66, (byte)67, (byte)47, (byte)80, (byte)75, (byte)67, (byte)83, (byte)53, (byte)80, (byte)97, (byte)100, (byte)100, (byte)105, (byte)110, (byte)103}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83}, StandardCharsets.UTF_8));
            // The DES key is the 64-bit seed split big-endian into eight bytes: byte 0 holds bits
            // 63..56, and byte i is taken by shifting left i*8 and then right 56.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(seed << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 0;

            for (int j = 1; i < j; ++i) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringCipherG2.decode("\u04e9\u04dd\u04c1\u050d\u04dc\u0506\u04e0\u04fb\u0503\u04f3\u04e1\u050b\u04e7\u04eb\u0512\u0508\u04d3\u0505\u0506\u04d2\u04fb\u04f4\u04fe\u050a\u04df\u0502\u051a\u0514\u04fa\u0500\u0510\u051d\u0523\u04ea\u04e5\u04e9\u04ea\u04e4\u0519\u051f\u04f0\u0525\u04ee\u04f8", (byte)73, 68);
                        encodedStrings[1] = ButtonTextDecoder.decode("\u0504\u04e4\u0505\u04c9\u0505\u04dd\u04cd\u04fa\u0507\u04eb\u0509\u04d8", (byte)73, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringCipherL.decode("\u055e\u0552\u0536\u0582\u0551\u057b\u0555\u0570\u0578\u0568\u0556\u0580\u055c\u0560\u0587\u057d\u0548\u057a\u057b\u0547\u0570\u0569\u0573\u057f\u0554\u0577\u058f\u0589\u056f\u0575\u0585\u0592\u056c\u05a0\u0589\u0592\u056b\u057d\u058e\u0565\u0584\u0590\u059e\u056d", (byte)73, 70);
                        encodedStrings[1] = StringCipherB.decode("\u04f5\u04d6\u04f9\u050b\u050b\u0506\u04e0\u04e9\u04e6\u04e0\u04d2\u04d8", (byte)73, 67);
                        break;
                    case 2:
                        encodedStrings[0] = MessageCipher.decode("\u0188\u017c\u017f\u0159\u016d\u016a\u0150\u015a\u016a\u016a\u014b\u0186\u0182\u0191\u0192\u0154\u0185\u0188\u015c\u018e\u0177\u0167\u0164\u0165", (byte)73, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringCipherG.decode("\u04ff\u04fc\u0504\u04f9\u04d6\u04c0\u0506\u04e5\u04cd\u050b\u04ea\u050b\u04f6\u04ff\u04f2\u04e8\u04d2\u04f8\u04f3\u050b\u04f4\u04e6\u04e3\u04e4", (byte)73, 68);
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original Throwable unwrapped, so checked crypto exceptions leave
            // initEncodedStrings as they are and the JVM reports them as a static initializer
            // failure.
            throw rethrow(thrown);
        }
    }

    // Bootstrap looked up by name; links each call site to the static decrypt method a(int, long).
    private static Object c(MethodHandles.Lookup caller, String callType, MethodType methodType) {
        try {
            return new MutableCallSite(caller.findStatic(AbstractPacketHandler.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherG.decodeDescriptor("\u0504\u0526\u0528\u0508\u052c\u054b\u0543\u0559\u0545\u0514\u0552\u0548\u0556\u0550\u0519\u053e\u0560\u055f\u0557\u055d\u0557\u052c", (byte)32, 69), AbstractPacketHandler.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // The message carries the requested call name and type so a failed link can be told
            // apart.
            throw new RuntimeException(ErrorMessageDecoder1.decode("\u0122\u012f\u012e\u00f1\u0131\u012d\u0128\u0131\u013c\u012b\u00f8\u012b\u0139\u0140\u0136\u0130\u013e\u0144\u0100\u0492\u0484\u0485\u0469\u0479\u0494\u0480\u048c\u0497\u0493\u04a1\u0117", (byte)32, 66) + callType + ErrorMessageDecoder.decode("\u044f", (byte)32, 68) + methodType.toString(), e);
        }
    }

    /**
     * On attach the field is set before onAttach runs; passing null requires a listener to be set,
     * calls its onDetach, then clears the field.
     */
    public void setListener(@Nullable BotCheckHandler listener) {
        if (listener != null) {
            this.listener = listener;
            listener.onAttach();
        } else {
            this.listener.onDetach();
            this.listener = null;
        }

    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown as is; the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 1 holds a handle to c, or the LinkageError from looking it up; the first stored outcome
     * is reused by every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker caller = (CallSiteLinker) CallSiteLinker.cells.get(1);
        if (caller == null) {
            try {
                caller = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AbstractPacketHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                caller = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                caller = CallSiteLinker.keep(1, null, error);
            }
        }

        // get rethrows a stored error, so a failed lookup fails the same way on each call.
        return (MethodHandle) caller.get();
    }

    /**
     * Must match c's parameter and return types exactly, since findStatic compares the full type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * (int, long) -> String matches a; siteLinkA and siteLinkB call invokeExact with exactly these
     * types, so changing either side breaks linking.
     */
    private static MethodType decryptType() {
        Class<?>[] args = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, args);
    }

    // Decrypts and caches the encoded string at the given index; the name is looked up by the bootstrap.
    private static String a(int encodedStringIndex, long keyId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XOR with 25 and the same 64-bit constant used in initEncodedStrings turns keyId into the
        // DES key seed.
        long saltedKey = keyId ^ 25L ^ 0xf7dd41621cbb5b68L;
        // Only a null slot triggers decryption; later calls return the cached String without
        // touching the cipher.
        if (decodedStrings[encodedStringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83, (byte)47, (byte)67, (byte)66, (byte)67, (byte)47, (byte)80, (byte)75, (byte)67, (byte)83, (byte)53, (byte)80, (byte)97, (byte)100, (byte)100, (byte)105, (byte)110, (byte)103}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MethodDescriptorDecoder.decode("\u0158\u0165\u0164\u0127\u0167\u0163\u015e\u0167\u0172\u0161\u012e\u0161\u016f\u0176\u016c\u0166\u0174\u017a\u0136\u04c8\u04ba\u04bb\u049f\u04af\u04ca\u04b6\u04c2\u04cd\u04c9\u04d7", (byte)59, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(saltedKey >>> 56));

            int i;
            for (i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(saltedKey << i * 8 >>> 56));
            }

            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            i = encodedStringIndex;
            // The Base64 text is decoded, decrypted, and read as UTF-8; a wrong key or damaged
            // text surfaces as BadPaddingException or IllegalBlockSizeException.
            decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }


        return decodedStrings[encodedStringIndex];
    }

    /**
     * Links cell 0 once: site runs the bootstrap with this class's lookup, a call name and
     * decryptType, and the target of the resulting call site serves every later call.
     */
    private static String siteLinkA(int index, long key) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㾀", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the static types int, long and the String cast to match
            // decryptType exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows the crypto exceptions declared by a without wrapping them.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Works like siteLinkA but is cached in cell 2 under another call name; both reach the same
     * decrypt method and share its cache.
     */
    private static String siteLinkB(int index, long key) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㾃", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError that stopped linking; cells 0
     * and 2 hold the two call sites and cell 1 the bootstrap handle.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first outcome for a cell; a caller that loses the race
            // gets the stored one, so all threads share one call site or one error.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return (CallSiteLinker) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The bootstrap must return a CallSite whose target type equals the requested type in
         * args[2]; an Error passes through and any other failure is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * For a bootstrap whose first parameter is a Lookup, its result goes through an identity
         * handle of the class in args[2], which converts it to that type; other shapes fail with
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the checks run in order and the last
         * match wins, so a NoSuchMethodException becomes NoSuchMethodError and any unmatched type
         * stays IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(exception.getMessage());
                }

                ((LinkageError) linkageError).initCause(exception.getCause() == null ? exception : exception.getCause());
                return (LinkageError) linkageError;
            }
        }

        /**
         * Same unchecked rethrow as rethrow, kept inside the holder for the linking methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
