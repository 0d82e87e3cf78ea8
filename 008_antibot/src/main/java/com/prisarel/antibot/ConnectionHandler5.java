/*
 * Handles one client channel: when the channel becomes active it wraps it and installs a
 * HandshakeSession built from the ServerConnector's public key, when it goes inactive it clears
 * the handler and disconnects the session, and in between it logs exceptions by kind. Log text is
 * assembled from fragments fetched by an index and key through call sites that are linked lazily,
 * one per log fragment. Each site is resolved by bootstrap(...) into a MutableCallSite over a
 * static method of this class. a(int, long) turns Base64 entries of encryptedStrings4, filled by
 * the static initializer, into text and caches it in decryptedStrings.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

import java.io.IOException;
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
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionHandler5 extends AbstractAuthHandler {

    /**
     * Connector this handler serves; it supplies the handshake's public key and is disconnected
     * when the channel closes.
     */
    final ServerConnector session;

    public ConnectionHandler5(ServerConnector session) {
        this.session = session;
    }

    public ServerConnector getSession() {
        return session;
    }

    @Override
    public void channelActive(@Nonnull ChannelHandlerContext context) {
        // The null check means only the first activation creates a wrapper and handshake; if a
        // handler is already installed, the call does nothing.
        if (handler == null) {
            // The connection wrapper is assigned before setHandler, so the channel is wrapped by
            // the time the HandshakeSession is installed.
            connection = new ChannelWrapper3(context.channel());
            setHandler(new HandshakeSession(session.getPublicKey(), this));
        }
    }

    @Override
    public void handleException(ChannelHandlerContext context, Throwable throwable) {
        // Debug mode is read once, so each branch below sees the same setting.
        boolean verbose = ConsoleLogger.isDebug();
        // Read timeouts log only a fixed fragment, and only in debug mode.
        if (throwable instanceof ReadTimeoutException) {
            if (verbose) ConsoleLogger.debug(siteTimeout(zeroSlot, timeoutKey));
        } else if (throwable instanceof IOException) {
            // For an IOException the line reads prefix, exception simple name, fragment, message,
            // fragment, the current handler's class name and suffix; it is built only in debug
            // mode.
            if (verbose) ConsoleLogger.debug(siteIoPrefix(ioPrefixIndex & ioPrefixMask, ioPrefixKey) + throwable.getClass().getSimpleName() + siteIoAfterType(ioAfterTypeIndex, ioAfterTypeKey) + throwable.getMessage() + siteIoAfterMessage(ioAfterMessageIndex, ioAfterMessageKey ^ ioAfterMessageSalt) + getHandler().getClass().getName() + siteIoSuffix(ioSuffixIndex, ioSuffixKey));

        } else {
            // Any other throwable is logged as an error in every mode, in the same layout as the
            // IOException line, with the throwable passed along for its stack trace.
            ConsoleLogger.error(siteDecoderPrefix(decoderPrefixIndex & decoderPrefixMask, decoderPrefixKey) + throwable.getClass().getSimpleName() + siteDecoderAfterType(decoderAfterTypeIndex, decoderAfterTypeKey ^ decoderAfterTypeSalt) + throwable.getMessage() + siteDecoderAfterMessage(decoderAfterMessageIndex & decoderAfterMessageMask, decoderAfterMessageKey) + getHandler().getClass().getName() + siteDecoderSuffix(decoderSuffixIndex, decoderSuffixKey), throwable);
        }
    }

    @Override
    public void channelInactive(@Nonnull ChannelHandlerContext context) {
        // The handler is cleared before the session is disconnected; the cast picks the Listener2
        // overload of setHandler for the null argument.
        setHandler((Listener2) null);
        session.disconnect();
    }

    /**
     * Index passed to the timeout site; reversing the bits of zero leaves zero.
     */
    static int zeroSlot = Integer.reverse(0);
    /**
     * Each index field is paired with a key field and passed to one site method in
     * handleException; a mask field is ANDed into its index and a salt field is XORed into its key
     * at the call.
     */
    static long timeoutKey;
    static int decoderPrefixIndex;
    static int decoderPrefixMask;
    static long decoderPrefixKey;
    static int decoderAfterTypeIndex;
    static long decoderAfterTypeKey;
    static long decoderAfterTypeSalt;
    static int decoderAfterMessageIndex;
    static int decoderAfterMessageMask;
    static long decoderAfterMessageKey;
    static int decoderSuffixIndex;
    static long decoderSuffixKey;
    static int ioPrefixIndex;
    static int ioPrefixMask;
    static long ioPrefixKey;
    static int ioAfterTypeIndex;
    static long ioAfterTypeKey;
    static int ioAfterMessageIndex;
    static long ioAfterMessageKey;
    static long ioAfterMessageSalt;
    static int ioSuffixIndex;
    static long ioSuffixKey;
    /**
     * Length of the decryptedStrings cache, set in the static initializer.
     */
    static int decryptedCacheSize;
    /**
     * Length of encryptedStrings4; it must cover the slots decryptStrings() writes, so at least
     * nine.
     */
    static int encryptedTableSize;
    static String[] decryptedStrings;
    static String[] encryptedStrings4;
    /**
     * Set at the start of decryptStrings() and XORed with the same constant that a(int, long) uses
     * to derive its key.
     */
    static long keySeed;

    // Fills the table of encrypted strings read by a(int, long).
    static void decryptStrings() {
        try {
            keySeed = -7917243466753530457L;
            // The DES key comes from keySeed XORed with a fixed constant and is then split into
            // bytes, most significant first.
            long desKey = keySeed ^ 0x32d028a91ebd9952L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int index = 1; index < 8; index++) {
                // Byte i keeps bits 56-8i to 63-8i of the key: shifting left by 8i brings them to
                // the top and >>> 56 takes them; for example 0x0102030405060708 gives bytes 01 to
                // 08.
                keyBytes[index] = (byte) (int) (desKey << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;

            // Each round index chooses one switch case that writes entries of encryptedStrings4
            // through the helper text classes.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings4[0] = HandlerText.unmask("", (byte) 115, 68);
                        encryptedStrings4[1] = PacketText.restore("", (byte) 115, 70);
                        encryptedStrings4[2] = MessageText.decode("", (byte) 115, 65);
                        encryptedStrings4[3] = CodeDecoder.unmask("", (byte) 115, 68);
                        encryptedStrings4[4] = PacketText.restore("", (byte) 115, 70);
                        encryptedStrings4[5] = ChannelText.unmask("", (byte) 115, 68);
                        encryptedStrings4[6] = SessionText.reveal("", (byte) 115, 69);
                        encryptedStrings4[7] = CodeDecoder.unmask("", (byte) 115, 68);
                        encryptedStrings4[8] = ProtocolText.unscramble("", (byte) 115, 67);
                        break;
                    case 1:
                        encryptedStrings4[0] = LoggerText.reveal("", (byte) 115, 69);
                        encryptedStrings4[1] = ConfigText.decipher("", (byte) 115, 66);
                        encryptedStrings4[2] = ConfigText.decipher("", (byte) 115, 66);
                        encryptedStrings4[3] = BootstrapText.unscramble("", (byte) 115, 67);
                        encryptedStrings4[4] = LoggerText.unscramble("", (byte) 115, 67);
                        encryptedStrings4[5] = MessageText.reveal("", (byte) 115, 69);
                        encryptedStrings4[6] = ConfigText.restore("", (byte) 115, 70);
                        encryptedStrings4[7] = PipelineText.unscramble("", (byte) 115, 67);
                        encryptedStrings4[8] = ClientText.unmask("", (byte) 115, 68);
                        break;
                    case 2:
                        encryptedStrings4[0] = ServerText.restore("", (byte) 115, 70);
                        break;
                    case 4:
                        encryptedStrings4[0] = ChannelText.unscramble("", (byte) 115, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any throwable, checked ones included, leave the initializer unchanged
            // without being declared.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T makes the compiler treat the throw as unchecked; the
     * RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // The reversal and rotation expressions below set the index, mask, key and salt values
        // used in handleException.
        timeoutKey = Long.reverse(-5069368910056127415L);
        // x >>> n | x << ~n + 1 rotates x right by n bits, and Java takes int shift counts mod 32;
        // here 128 is rotated right by 167 mod 32.
        decoderPrefixIndex = 128 >>> 167 | 128 << ~167 + 1;
        decoderPrefixMask = Integer.reverse(-1);
        decoderPrefixKey = Long.reverse(-5069368910056127415L);
        decoderAfterTypeIndex = Integer.reverse(1073741824);
        decoderAfterTypeKey = Long.reverse(-1898834772387298231L);
        decoderAfterTypeSalt = Long.reverse(6629298651489370112L);
        decoderAfterMessageIndex = Integer.reverse(-1073741824);
        decoderAfterMessageMask = Integer.reverse(-1);
        decoderAfterMessageKey = Long.reverse(-5069368910056127415L);
        decoderSuffixIndex = Integer.reverse(536870912);
        decoderSuffixKey = Long.reverse(-5069368910056127415L);
        ioPrefixIndex = Integer.reverse(-1610612736);
        // The trailing & ~0 ANDs with all ones, so the value is the rotation alone.
        ioPrefixMask = (-1 >>> 49 | -1 << ~49 + 1) & ~0;
        ioPrefixKey = Long.reverse(-5069368910056127415L);
        ioAfterTypeIndex = Integer.reverse(1610612736);
        ioAfterTypeKey = Long.reverse(-5069368910056127415L);
        ioAfterMessageIndex = Integer.reverse(-536870912);
        ioAfterMessageKey = Long.reverse(-1898834772387298231L);
        ioAfterMessageSalt = Long.reverse(6629298651489370112L);
        ioSuffixIndex = 1024 >>> 231 | 1024 << ~231 + 1;
        ioSuffixKey = Long.reverse(-5069368910056127415L);
        decryptedCacheSize = (37748736 >>> 246 | 37748736 << ~246 + 1) & ~0;
        // Same right rotation, written with << -110, which Java reads as a left shift of 110 mod
        // 32 bits.
        encryptedTableSize = 147456 >>> 110 | 147456 << -110;
        // Both arrays must exist before decryptStrings() runs, because it writes into
        // encryptedStrings4 and a(int, long) reads both.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings4 = new String[encryptedTableSize];
        decryptStrings();
    }

    // Links the string sites to a(int, long).
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the site's requested type, so the call
            // site's target type matches what Linkage.site checks.
            return new MutableCallSite(lookup.findStatic(ConnectionHandler5.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 78, 65), ConnectionHandler5.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Failures are wrapped with the site name and type in the message, keeping the
            // original exception as cause.
            throw new RuntimeException(DescriptorText.reveal("", (byte) 78, 69) + name + MessageText.reveal("", (byte) 78, 69) + type.toString(), exception);
        }
    }

    // Decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is XORed with 0x3a and then with the same constant used in decryptStrings(),
        // giving the DES key.
        long mixedKey = key ^ 0x3aL;
        long desKey = mixedKey ^ 0x32d028a91ebd9952L;
        // Decryption runs only on a cache miss; later calls with the same index return the stored
        // string without building a cipher.
        if(decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CodeDecoder.reveal("", (byte) 33, 69));
            }

            byte[] keyBytes = new byte[8];
            // Same most-significant-first split as in decryptStrings(): byte i takes bits 56-8i to
            // 63-8i.
            keyBytes[0] = (byte)((int)(desKey >>> 56));
            int position = 1;

            while(position < 8) {
                keyBytes[position] = (byte)((int)(desKey << position * 8 >>> 56));
                ++position;
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8; an out-of-range index
            // throws ArrayIndexOutOfBoundsException before any work.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings4[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Site methods use Linkage slots 0 and 2 to 9, and slot 1 holds the bootstrap handle; on first
     * use each one links a call site and stores it, or stores the LinkageError so later calls fail
     * the same way.
     */
    private static String siteTimeout(int index, long key) {
        Linkage linked = Linkage.elements.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's types to match exactly (int, long) returning String, so
            // the cast to String is required.
            return (String) ((CallSite) linked.getObject()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows the target's throwable unchanged, checked or not.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method of this class with type (Lookup, String, MethodType)Object once and
     * keeps it in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.elements.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ConnectionHandler5.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted into the matching LinkageError before
                // being stored, so getObject throws an Error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.getObject();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String siteDecoderPrefix(int index, long key) {
        Linkage linked = Linkage.elements.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getObject()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteDecoderAfterType(int index, long key) {
        Linkage linked = Linkage.elements.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getObject()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteDecoderAfterMessage(int index, long key) {
        Linkage linked = Linkage.elements.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getObject()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteDecoderSuffix(int index, long key) {
        Linkage linked = Linkage.elements.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getObject()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteIoPrefix(int index, long key) {
        Linkage linked = Linkage.elements.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getObject()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteIoAfterType(int index, long key) {
        Linkage linked = Linkage.elements.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getObject()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteIoAfterMessage(int index, long key) {
        Linkage linked = Linkage.elements.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getObject()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteIoSuffix(int index, long key) {
        Linkage linked = Linkage.elements.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getObject()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Ten slots, each written at most once.
         */
        static final AtomicReferenceArray<Linkage> elements = new AtomicReferenceArray<>(10);

        static Linkage keep(int n, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result; a thread that loses a race gets
            // the winner's value from the get below.
            Linkage.elements.compareAndSet(n, null, new Linkage(value, error));
            return Linkage.elements.get(n);
        }

        Object getObject() {
            // A stored error is thrown again on every access, so a failed link never turns into a
            // working one later.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError cause is returned as is; otherwise the exception is mapped to its
            // Error counterpart, defaulting to IncompatibleClassChangeError.
            if (!(cause.getCause() instanceof LinkageError)) {
                LinkageError er = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) er = new IllegalAccessError(cause.getMessage());
                if (cause instanceof NoSuchMethodException) er = new NoSuchMethodError(cause.getMessage());
                if (cause instanceof NoSuchFieldException) er = new NoSuchFieldError(cause.getMessage());
                // The new error's cause is the wrapped cause when there is one, otherwise the
                // exception itself.
                er.initCause(cause.getCause() == null ? cause : cause.getCause());
                return er;
            }
            return (LinkageError) cause.getCause();
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The handle must take at least two parameters with a Lookup first, as a bootstrap
                // method does; otherwise BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // The bootstrap result is passed through identity on the class given as
                // arguments[2], so a value of the wrong type fails.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs the bootstrap method and accepts only a CallSite whose target type equals the
         * requested type in arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors pass through as they are, and every other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Same unchecked-cast rethrow as rethrow above, used after invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
