/*
 * Velocity entry point for the anti-bot plugin. Its constructor hands the loader and a decoded
 * string to the shared bootstrap, then attaches a new AntiBotPlugin. Its overrides supply a
 * ChannelInjector, the bound port, each player's Netty channel, a text converter and two
 * listeners. Every runtime string comes from a three-slot table that initStrings fills during
 * class initialisation; a(int, long) decrypts an entry with a DES key on first use and caches the
 * plain text. Callers reach a(int, long) through call sites that constructorString, checkString
 * and messageString link lazily and keep in Linkage cells, so a link failure is stored and
 * rethrown on every later call.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.PlayerSender;
import com.prisarel.antibot.StringDecoderTwo;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringPacketFactory;
import com.prisarel.antibot.ReflectionUtils2;
import com.prisarel.antibot.ConnectionHandle5;
import com.prisarel.antibot.AntiBotVelocityListener;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderN2;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.LegacyTextConverter3;
import com.prisarel.antibot.StringDecryptor7;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.MessageSink4;
import com.prisarel.antibot.AntiBotVelocityBootstrap;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.AntiBotPlugin;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntibotVelocity extends AntiBotVelocityBootstrap
        implements NetworkBridge {
    public static long ctorKeyA;
    public static int cacheSize;
    public static long checkKeyB;
    /**
     * Base64 ciphertexts, one per string index, filled by initStrings and read by a(int, long).
     */
    public static String[] encryptedStrings3;
    public static long keySeedLow;
    public static int failResult;
    /**
     * Integer.reverse(0) is 0, so the constructor asks for string 0.
     */
    public static int ctorIndex = Integer.reverse(0);
    public static int messageMask;
    public static long checkKeyA;
    public static int checkIndex;
    public static int messageIndex;
    /**
     * Plain-text cache indexed like encryptedStrings3; a null slot means that string has not been
     * decrypted yet.
     */
    public static String[] decryptCache;
    public static int passResult;
    public static int checkArgCount;
    public static long sleepMillis;
    public static int boundHandlerArgCount;
    public static long messageKey;
    public static int listenerArgCount;
    public static int encryptedCount;
    public static long ctorKeyB;

    static {
        ctorKeyA = Long.reverse(6213505056789230661L);
        ctorKeyB = Long.reverse(-8358680908399640576L);
        // Each shift pair below is a rotate, and Java takes int shift counts mod 32. Here 64 >>>
        // 70 shifts by 6 to give 1, and 64 << -70 shifts by 26 and overflows to 0, so checkIndex
        // is 1. Worked the same way, messageIndex is 2 and passResult is 1.
        checkIndex = 64 >>> 70 | 64 << ~70 + 1;
        // Same literals as ctorKeyA and ctorKeyB, so checkKeyA ^ checkKeyB equals ctorKeyA ^
        // ctorKeyB.
        checkKeyA = Long.reverse(6213505056789230661L);
        checkKeyB = Long.reverse(-8358680908399640576L);
        checkArgCount = (0 >>> 224 | 0 << -224) & ~0;
        messageIndex = 32 >>> 132 | 32 << ~132 + 1;
        // Reversing all 32 set bits leaves -1, so messageIndex & messageMask stays 2.
        messageMask = Integer.reverse(-1);
        messageKey = Long.reverse(-2721636603913833403L);
        sleepMillis = Long.reverse(1281274093986906112L);
        // failResult, listenerArgCount and boundHandlerArgCount all come out 0. This makes the
        // failing branch of isConnected return false and leaves the arrays in close empty.
        failResult = (0 >>> 33 | 0 << -33) & ~0;
        passResult = 128 >>> 71 | 128 << -71;
        listenerArgCount = 0 >>> 49 | 0 << ~49 + 1;
        boundHandlerArgCount = 0 >>> 137 | 0 << -137;
        // Reversing 0xC0000000 gives 3, matching encryptedCount, so both tables have slots 0 to 2,
        // the indices 0, 1 and 2 used by the three string sites.
        cacheSize = Integer.reverse(-1073741824);
        encryptedCount = 3 >>> 0 | 3 << ~0 + 1;
        decryptCache = new String[cacheSize];
        encryptedStrings3 = new String[encryptedCount];
        // Runs last because it writes into encryptedStrings3, which must already be allocated.
        initStrings();
    }

    @Override
    @Nullable
    public ConnectionHandle5 getSession() {
        // A fresh injector is built on each call from the attached plugin and the proxy server.
        return new ChannelInjector((AntiBotPlugin) getPlugin(), getServer());
    }

    @Override
    public int getPort2() {
        // Port of the proxy's bound listening address.
        return getServer().getBoundAddress().getPort();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand
    public static void initStrings() {
        try {
            keySeedLow = -6759973281791255446L;
            // The key is the seed XORed with the same constant that a(int, long) folds into its
            // key.
            long finalKey = keySeedLow ^ 0x6561b77a18083efdL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            // Splits the 64-bit key into 8 big-endian bytes: shifting left by i*8 and then right
            // by 56 isolates byte i, so 0x0102030405060708 would yield 1, 2, ..., 8.
            keyBytes[0] = (byte) (finalKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (finalKey << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // With count at 1 the loop makes a single pass, and step 0 fills all three slots.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings3[0] = StringDecoderD2.decode("",
                                (byte) 104, 66);
                        encryptedStrings3[1] = StringDecoderN2.unscramble("",
                                (byte) 104, 68);
                        encryptedStrings3[2] = StringDecoderB3.decrypt("",
                                (byte) 104, 67);
                        break;
                    case 1:
                        encryptedStrings3[0] = StringDecoderF.reveal("",
                                (byte) 104, 70);
                        encryptedStrings3[1] = StringDecoderD.unmask("",
                                (byte) 104, 69);
                        encryptedStrings3[2] = StringDecoderA2.decode("",
                                (byte) 104, 66);
                        break;
                    case 2:
                        encryptedStrings3[0] = StringDecoderTwo.decrypt("",
                                (byte) 104, 67);
                        break;
                    case 4:
                        encryptedStrings3[0] = StringDecoderH.reveal("",
                                (byte) 104, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow passes the original throwable on unchanged, with no wrapping and no throws
            // clause.
            throw rethrow(t);
        }
    }

    @Override
    public void close() {
        // Both arrays have length 0, since their size fields are 0. The core listener is
        // registered before the bound handler, which receives this bootstrap.
        registerListener(new AntiBotVelocityListener((AntiBotPlugin) getPlugin()),
                new MessageSink4[listenerArgCount]);
        registerListener(new VelocityListenerBoundHandler(this),
                new MessageSink4[boundHandlerArgCount]);
    }

    // Looked up by name from linkString, so it keeps its short name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Strips 0x31 and the shared constant from the caller's key, then derives the 8-byte key
        // the same way initStrings does.
        long decKey = key ^ 0x31L ^ 0x6561b77a18083efdL;
        // Decrypts only on the first request for an index; later calls return the cached text. An
        // index of 3 or more fails with ArrayIndexOutOfBoundsException.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory is reported as an unchecked
                // exception with a decoded message.
                throw new RuntimeException(StringDecryptor7.reveal("",
                        (byte) 113, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted in one doFinal call and read as UTF-8.
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings3[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    @Override
    public Channel openChannel(PlayerSender player) {
        // The player's handle must be a Velocity Player, or the cast throws ClassCastException;
        // the channel lookup itself is delegated.
        return CallSiteBootstrap.getChannel((Player) player.getHandle());
    }

    public AntibotVelocity(VelocityLoader loader) {
        // super must run first, so the string is resolved through its lazily linked call site
        // before any instance state exists. ctorIndex 0 selects slot 0.
        super(loader, constructorString(ctorIndex, ctorKeyA ^ ctorKeyB));
        // The plugin receives this bootstrap and is attached only after the superclass constructor
        // completes.
        attachPlugin(new AntiBotPlugin(this));
    }

    @Override
    public StringPacketFactory getConnectionHandler() {
        return new LegacyTextConverter3();
    }

    @Override
    public boolean isConnected() {
        try {
            // The class name to probe is string 1, and the second argument is an empty array
            // because checkArgCount is 0.
            if (!ReflectionUtils2.isClassPresent(checkString(checkIndex, checkKeyA ^ checkKeyB),
                    new String[checkArgCount])) {
                // When the class is absent, this logs string 2, blocks the calling thread for
                // sleepMillis and returns false. Otherwise the method returns true.
                Logger2.log(messageString(messageIndex & messageMask, messageKey));
                Thread.sleep(sleepMillis);
                return failResult != 0;
            }
            return passResult != 0;
        } catch (Throwable t) {
            // InterruptedException from the sleep, and any other throwable, leaves unchecked and
            // unwrapped.
            throw rethrow(t);
        }
    }

    // Bootstrap for the string call sites: binds them to a(int, long)
    public static Object linkString(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a decoded descriptor through this class's loader. asType then adapts the
            // handle to the caller's site type, so a mismatch fails here and surfaces as the
            // RuntimeException below.
            return new MutableCallSite(lookup.findStatic(AntibotVelocity.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderN2.reveal("",
                    (byte) 58, 70), AntibotVelocity.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message joins decoded text with the site name and type, and keeps the original
            // exception as its cause.
            throw new RuntimeException(StringDecoderTwo.decode("",
                    (byte) 58, 66) + name
                    + DescriptorDecoder.decrypt("", (byte) 58, 67)
                    + type.toString(), e);
        }
    }

    /**
     * The unchecked cast lets any throwable, checked or not, be thrown without being declared. The
     * RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String constructorString(int index, long key) {
        // Cell 0 holds the call site for the constructor string. If threads race to link it, the
        // first result published through Linkage.keep wins.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A failed link is stored, so linked.get() rethrows the same error on every later
                // call instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String, which
            // Linkage.site checks while linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle shared by cells 0, 2 and 3.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up a static method of this class with the shape given by bootstrapType.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures become the matching LinkageError, so they are cached like
                // any other link failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) returning Object, the same shape as linkString.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // (int, long) returning String, the shape of a(int, long) and the type every string site
        // must have.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String checkString(int index, long key) {
        // Same lazy linking as constructorString, in cell 2, for the class name that isConnected
        // probes.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String messageString(int index, long key) {
        // Cell 3, for the message that isConnected logs.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class Linkage {
        /**
         * Cell 0 holds the constructor string site, 1 the bootstrap handle, 2 the check string
         * site and 3 the message site. Each cell is set at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored Linkage; a losing thread's object is dropped
            // and the stored winner is returned, so racing threads all see one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // The value is returned only when no error was stored.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and site type in that order, so arguments[2] is
                // the expected type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested one.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are; anything else is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters whose first parameter is a
                // Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Calls the bootstrap and passes its result through an identity handle for the
                // class in arguments[2]. That step converts the value to the class or fails.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is, with no new wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError, and the checks below replace it for three
            // more specific cases. For example, a NoSuchMethodException becomes a
            // NoSuchMethodError with the same message.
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
            // The original's cause, or the original itself when it has no cause, becomes the new
            // error's cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked throw as rethrow, used inside the linking code.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
