/*
 * Netty inbound handler base that hands each Message2 read from a channel to the attached
 * SessionHandler, drops reads while none is attached, and throws a QuietException for any other
 * message type. An exception on an active channel goes to the subclass's handleError when a
 * session is attached, and the channel is then closed. The QuietException text is built from two
 * Base64, DES-keyed strings in static tables: errorPrefix and errorSeparator each link a call site
 * once through the bootstrap c, whose target decrypts and caches the string at its index. Linkage
 * keeps each site, the bootstrap handle or the linkage failure in a shared atomic array, so later
 * calls reuse the first outcome.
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

/**
 * Subclasses supply the connection lifecycle and error reporting; the session field is set through
 * setSession and read by channelRead and exceptionCaught.
 */
public abstract class AbstractChannelHandler extends ChannelInboundHandlerAdapter {

    public abstract void channelInactive(@Nonnull ChannelHandlerContext paramChannelHandlerContext);

    /**
     * Called from exceptionCaught only while the channel is active and a session is attached, just
     * before the context is closed.
     */
    public abstract void handleError(ChannelHandlerContext paramChannelHandlerContext, Throwable paramThrowable);

    public abstract void channelActive(@Nonnull ChannelHandlerContext paramChannelHandlerContext);

    /**
     * Null means no session is attached: channelRead then ignores messages and exceptionCaught
     * skips handleError.
     */
    protected SessionHandler session = null;
    protected ServerSession options;

    public SessionHandler getSession() {
        return this.session;
    }

    @Override
    public void channelRead(@Nonnull ChannelHandlerContext context, @Nonnull Object msg) {
        // Reads that arrive before setSession attaches a session, or after it detaches one, are
        // dropped with no further handling.
        if (this.session == null) {
            return;
        }
        if (msg instanceof Message2) {
            Message2 message = (Message2) msg;
            this.session.handle(message);
        } else {
            // The message joins the decrypted prefix (table slot 0), the message class, the
            // decrypted separator (slot 1) and the message itself.
            throw new QuietException(errorPrefix(prefixIndex, prefixKey ^ keyMask) + msg.getClass()
                    + errorSeparator(separatorIndex, separatorKey) + msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable e) {
        Channel ch = context.channel();
        // On an inactive channel the exception is neither reported nor followed by a close.
        if (ch.isActive()) {
            if (this.session != null) {
                handleError(context, e);
            }
            context.close();
        }
    }

    public ServerSession getOptions() {
        return this.options;
    }

    /**
     * A non-null session replaces the current one and receives onAttach; a previously attached
     * session gets no onDetach call on this path.
     */
    public void setSession(@Nullable SessionHandler session) {
        if (session != null) {
            this.session = session;
            session.onAttach();
            return;
        }
        // Passing null detaches, so a session must currently be attached: onDetach is called on it
        // before the field is cleared.
        this.session.onDetach();
        this.session = null;
    }

    /**
     * Table slots, sizes and key values; the static block sets most of them and then has
     * loadEncryptedStrings fill the encrypted table.
     */
    private static int separatorIndex;
    private static int cacheSize;
    private static int encryptedCount;
    private static String[] decrypted;
    private static long separatorKey;
    private static long keySeed;
    private static long keyMask;
    /**
     * Integer.reverse of zero is zero, so the prefix is read from slot 0.
     */
    private static int prefixIndex = Integer.reverse(0);
    private static String[] encrypted;
    /**
     * The seed handed to the prefix lookup is prefixKey XOR keyMask, not prefixKey alone.
     */
    private static long prefixKey = Long.reverse(3601490058710424973L);

    static {
        keyMask = Long.reverse(3891110078048108544L);
        // Shift distances use only their low five bits: 143 becomes 15 and -143 becomes 17, so
        // 32768 >>> 15 is 1 and 32768 << 17 overflows to 0, giving 1.
        separatorIndex = 32768 >>> 143 | 32768 << ~143 + 1;
        separatorKey = Long.reverse(575071109117451661L);
        // 128 and -128 both mask to a shift of 0, so the value is 2 | 2, which is 2.
        cacheSize = 2 >>> 128 | 2 << -128;
        // 206 masks to 14 and -206 to 18, so 32768 >>> 14 is 2 and 32768 << 18 overflows to 0;
        // ANDing with ~0 keeps 2.
        encryptedCount = (32768 >>> 206 | 32768 << ~206 + 1) & ~0;
        // Both arrays hold two slots, so valid indices are 0 and 1; a null slot in the decrypted
        // cache means the string has not yet been decrypted.
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedCount];
        loadEncryptedStrings();
    }

    // Fills the table of encrypted strings; the cipher set up here is not used afterwards.
    private static void loadEncryptedStrings() {
        try {
            // keySeed XOR the constant gives the 64-bit key whose eight bytes form the DES key;
            // method a derives its key the same way from its seed, XORed additionally with 0x6c.
            keySeed = -5640598150545088628L;
            long key = keySeed ^ 0xc094fef59f688b0bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (30 + 38), (byte) (5 + 64),
                    (byte) (53 + 30), (byte) (35 + 12), (byte) (21 + 46), (byte) (52 + 14), (byte) (37 + 30),
                    (byte) (15 + 32), 80, (byte) (45 + 30), (byte) (9 + 58), (byte) (44 + 39), (byte) (17 + 36),
                    (byte) (49 + 31), 97, (byte) (82 + 18), (byte) (68 + 32), (byte) (15 + 90), (byte) (19 + 91),
                    (byte) (58 + 45)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (19 + 49),
                    (byte) (50 + 19), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Bytes are taken most significant first: byte i is the key shifted left by 8*i and
            // then right by 56, so byte 1 holds bits 55 to 48.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 1;
            // With the bound at 1 the loop makes one pass, at step 0, storing the Base64
            // ciphertexts for the prefix and the separator in slots 0 and 1.
            for (int step = 0; step < i; step++) {
                switch (step) {
                    case 0:
                        encrypted[0] = StringDecoder09.decode("\u055a\u051f\u0536\u0533\u0555\u0554\u0559\u0524\u0529\u0559\u056e\u054b\u055b\u0549\u0553\u055d\u054e\u054e\u052c\u054a\u0536\u055a\u0544\u055c\u055a\u054f\u0550\u054b\u057e\u0571\u053e\u053e\u056d\u0554\u054e\u0571\u0547\u0552\u0561\u056c\u0566\u0559\u057c\u0553",
                                (byte) 47, 70);
                        encrypted[1] = StringDecoder12.decipher("\u049b\u0491\u04ba\u0479\u04ba\u0476\u04a2\u04c2\u04ab\u047d\u04af\u048a",
                                (byte) 47, 68);
                        break;
                    case 1:
                        encrypted[0] = StringDecoder7.decrypt("\u014c\u0111\u0128\u0125\u0147\u0146\u014b\u0116\u011b\u014b\u0160\u013d\u014d\u013b\u0145\u014f\u0140\u0140\u011e\u013c\u0128\u014c\u0136\u014e\u014c\u0141\u0142\u013d\u0170\u0163\u0130\u0130\u0150\u0151\u014d\u014d\u0142\u0173\u0155\u0136\u0178\u013d\u013f\u0145",
                                (byte) 47, 66);
                        encrypted[1] = StringDecoderL.decode("\u0541\u053c\u053d\u055b\u055c\u0522\u0563\u0533\u0525\u0524\u056c\u0533",
                                (byte) 47, 70);
                        break;
                    case 2:
                        encrypted[0] = LogCodec.decode("\u054c\u053f\u055d\u051d\u0535\u051b\u0520\u0535\u053d\u053c\u056a\u054d\u052b\u056d\u0548\u056f\u0569\u0550\u056b\u0552\u0563\u0551\u053e\u053f",
                                (byte) 47, 70);
                        break;
                    case 4:
                        encrypted[0] = StringDecoder.decipher("\u0477\u048f\u04ab\u04a8\u0478\u04b7\u049c\u04b8\u0493\u04bd\u04a3\u04ae\u0493\u04a3\u04a8\u04bf\u04c8\u0486\u048b\u0485\u04ce\u04ce\u0495\u0496",
                                (byte) 47, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The original throwable, checked or not, leaves this method unwrapped.
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the string call sites; looked up by its name in bootstrapHandle.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Builds a mutable call site whose target is a static method of this class, found by
            // name with a descriptor that is itself decrypted, then adapted with asType to the
            // requested site type.
            return new MutableCallSite(lookup.findStatic(AbstractChannelHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder06.decrypt("\u01a1\u01c3\u01c5\u01a5\u01c9\u01e8\u01e0\u01f6\u01e2\u01b1\u01ef\u01e5\u01f3\u01ed\u01b6\u01db\u01fd\u01fc\u01f4\u01fa\u01f4\u01c9",
                    (byte) 125, 66), AbstractChannelHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(StringDecoder8.decrypt("\u01dc\u01e9\u01e8\u01ab\u01eb\u01e7\u01e2\u01eb\u01f6\u01e5\u01b2\u01e5\u01f3\u01fa\u01f0\u01ea\u01f8\u01fe\u01ba\u0541\u0540\u0557\u054f\u0538\u0551\u0547\u0552\u0552\u0535\u055b\u01d1",
                    (byte) 125, 66) + name + StringDecoder05.decrypt("\u01b3", (byte) 125, 66)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; resolved by name from the bootstrap c.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is folded with 0x6c and the same constant used in
        // loadEncryptedStrings; this folded value is the key the entry is decrypted with.
        long key = seed ^ 0x6cL ^ 0xc094fef59f688b0bL;
        // Once a slot has been filled, later calls for that index return the cached string without
        // touching the cipher.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (53 + 15), (byte) (40 + 29), (byte) (78 + 5),
                        (byte) (46 + 1), (byte) (50 + 17), (byte) (23 + 43), 67, (byte) (35 + 12), (byte) (64 + 16),
                        (byte) (18 + 57), (byte) (66 + 1), (byte) (56 + 27), (byte) (34 + 19), (byte) (8 + 72),
                        (byte) (34 + 63), (byte) (2 + 98), (byte) (18 + 82), (byte) (104 + 1), 110, (byte) (92 + 11)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (80 + 3)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory is rethrown as an unchecked
                // exception that does not carry the original cause.
                throw new RuntimeException(LogCodec.decrypt("\u018e\u019b\u019a\u015d\u019d\u0199\u0194\u019d\u01a8\u0197\u0164\u0197\u01a5\u01ac\u01a2\u019c\u01aa\u01b0\u016c\u04f3\u04f2\u0509\u0501\u04ea\u0503\u04f9\u0504\u0504\u04e7\u050d",
                        (byte) 86, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (key << j * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text: it is decoded to bytes, decrypted in a single
            // doFinal and read as UTF-8; an index outside 0 and 1 fails on the array access.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    /**
     * Throws the argument as it is; the generic cast lets checked exceptions leave methods that
     * don't declare them, and the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String errorPrefix(int index, long key) {
        // Cell 0 holds this site: the first caller links it, and keep makes racing callers share
        // whichever result was stored first, a LinkageError included.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Links through the bootstrap handle with this class's lookup, the given site name
                // and the (int, long) to String type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to be exactly (int, long) returning String,
            // which the int and long arguments and the String cast provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from the target, checked ones included, pass through unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, or the linkage failure from looking it up.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AbstractChannelHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError, so get
                // rethrows it on every later call.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of c: a Lookup, a name and a MethodType in, Object out.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Type of both string sites; Linkage.site rejects a bootstrap target of any other type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String errorSeparator(int index, long key) {
        // Same linking as errorPrefix, but kept in cell 2 and yielding the separator.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, remembering a linkage failure once it happened.
    private static final class Linkage {
        /**
         * Slot 0 holds the prefix call site, slot 1 the bootstrap handle and slot 2 the separator
         * call site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        /**
         * Non-null when linking failed; get then throws it instead of returning value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell takes effect; reading the cell back returns
            // that stored entry, so every thread uses the same result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The same error instance is thrown on each call, so a failed link is never
                // retried.
                throw error;
            }
            return value;
        }

        /**
         * Arguments follow bootstrap order: lookup, site name, then the requested MethodType at
         * index 2.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target must have exactly the requested type: a target of type (int,
                // long)String passes with siteType, any other type is rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Invokes the bootstrap and passes its result through the identity handle for the Class at
         * arguments[2], so a result not of that class fails with a ClassCastException, wrapped as
         * a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap that has fewer than two parameters or whose first parameter
                // is not a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The cause is the wrapped exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Like rethrow, it throws the argument unchanged while appearing to return, so callers can
         * write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
