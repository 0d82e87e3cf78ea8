/*
 * Adapts the anti-bot core to a BungeeCord proxy. The constructor hands BungeeBootstrap a name
 * string and a ResourceVerifier built from six strings, then installs an AntiBotPlugin as the
 * environment. The overrides read a player's netty Channel through a reflected UserConnection
 * field, report the first listener's port, install a BotFilterInjector and register a
 * ProxyListener. Every fixed string is held Base64-encoded and DES-encrypted in ten slots. Each
 * slot is decrypted lazily by a(int, long), reached through call sites that the nested Linkage
 * class creates once and caches. The static initializer sizes the arrays, fills the encoded slots
 * and only then looks up the reflected field.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringCipherD;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ListenerConfig;
import com.prisarel.antibot.PluginModule;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.BungeeBootstrap;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ProxyListener;
import com.prisarel.antibot.ChatStrings;
import com.prisarel.antibot.BotConnection;
import com.prisarel.antibot.ErrorLogger;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.ResourceVerifier;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.ChatComponentWriter;
import com.prisarel.antibot.BotFilterInjector;
import com.prisarel.antibot.StringDecoderF4;
import com.prisarel.antibot.PacketWriter2;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.AntiBotPlugin;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;

/**
 * Platform entry point; all of its state is static and is shared by every instance.
 */
public class AntibotBungee extends BungeeBootstrap implements AntibotPlatform {

    /**
     * Null when the reflective lookup in the static initializer finds no matching field; isReady
     * checks for this case.
     */
    private static final Field channelWrapperField;

    /**
     * The seven string arguments are decrypted while the super call's arguments are evaluated, so
     * the call sites link and slots 0 to 6 are decrypted before the superclass constructor runs.
     */
    public AntibotBungee(BungeeLoader loader) {
        super(loader, decryptLinked3(nameIndex, nameKey ^ nameSalt), new ResourceVerifier(decryptLinked4(verifierFirstIndex, verifierFirstKey), decryptLinked5(verifierSecondIndex, verifierSecondKey ^ verifierSecondSalt), decryptLinked6(verifierThirdIndex & verifierThirdMask, verifierThirdKey), decryptLinked7(verifierFourthIndex & verifierFourthMask, verifierFourthKey), decryptLinked8(verifierFifthIndex & verifierFifthMask, verifierFifthKey), decryptLinked9(verifierSixthIndex, verifierSixthKey ^ verifierSixthSalt)));
        // Must run after super returns, because AntiBotPlugin receives this fully constructed
        // bootstrap.
        setEnvironment(new AntiBotPlugin(this));
    }

    /**
     * Reports whether this platform can start, which depends only on whether the channel wrapper
     * field was found.
     */
    @Override
    public boolean isReady() {
        try {
            if (channelWrapperField == null) {
                // The proxy name is placed between two decrypted fragments, the ones in slots 7
                // and 8.
                ErrorLogger.warn(decryptLinked0(warningPrefixIndex & warningPrefixMask, warningPrefixKey) + getProxy().getName() + decryptLinked1(warningSuffixIndex, warningSuffixKey ^ warningSuffixSalt));
                // Pauses for sleepMillis before answering, so the warning is shown before startup
                // goes on.
                Thread.sleep(sleepMillis);
                // disabledFlag is Integer.reverse(0), which is 0, so this branch returns false.
                return disabledFlag != 0;
            }
            // enabledFlag works out to 1 (4194304 is 2^22, rotated right by 86 mod 32 = 22), so a
            // found field yields true.
            return enabledFlag != 0;
        } catch (Throwable t) {
            // rethrow gives back any Throwable unchanged, including InterruptedException from the
            // sleep, without wrapping it.
            throw rethrow(t);
        }
    }

    @Override
    public PacketWriter2 getSettings2() {
        return new ChatComponentWriter();
    }

    /**
     * Expects the player to be a UserConnection, since the reflected field is declared on that
     * class.
     */
    @Override
    public Channel createChannel(BotConnection connection) {
        ProxiedPlayer player = (ProxiedPlayer) connection.getPlayer();
        try {
            // Reads the ChannelWrapper instance held by this player's connection; getHandle then
            // unwraps the underlying netty Channel.
            ChannelWrapper wrapper = (ChannelWrapper) channelWrapperField.get(player);
            return wrapper.getHandle();
        } catch (ReflectiveOperationException e) {
            // The message is the decrypted slot 9 string, and the reflective failure is kept as
            // its cause.
            throw new RuntimeException(decryptLinked2(channelErrorIndex, channelErrorKey), e);
        }
    }

    /**
     * Availability is decided entirely by BotFilterInjector, based on the loader.
     */
    @Override
    public boolean isEnabled4() {
        return BotFilterInjector.isAvailable(getLoader());
    }

    private static long verifierSecondKey;
    /**
     * Encoded Base64 text for each slot, written once by initEncodedStrings and read by a(int,
     * long).
     */
    private static String[] encodedStrings;
    private static int verifierThirdIndex;
    private static int warningPrefixIndex;
    private static long cipherSeed;
    private static int channelErrorIndex;
    private static long warningPrefixKey;
    private static long sleepMillis;
    private static int verifierFirstIndex;
    private static int channelFieldIndex;
    /**
     * Paired with disabledFlag: isReady returns whichever of these two is non-zero.
     */
    private static int enabledFlag;
    private static int verifierFourthMask;
    private static int warningPrefixMask;
    private static long verifierSixthKey;
    /**
     * Slot index of the bootstrap name, which is 0; field initializers and the static block run in
     * textual order, so this is set before the block.
     */
    private static int nameIndex = Integer.reverse(0);
    private static int verifierFifthMask;
    private static long warningSuffixSalt;
    private static long nameSalt;
    private static long verifierFourthKey;
    private static int warningSuffixIndex;
    private static int moduleCount;
    private static long verifierFifthKey;
    private static int verifierSixthIndex;
    private static long verifierFirstKey;
    /**
     * Length of decodedStrings; it works out to 10 (0xA0000000 rotated right by 28).
     */
    private static int stringCacheSize;
    /**
     * Cache of decrypted strings, indexed like encodedStrings; a null entry means the slot has not
     * been decrypted yet.
     */
    private static String[] decodedStrings;
    private static long verifierThirdKey;
    /**
     * Length of encodedStrings; Integer.reverse(0x50000000) moves bits 30 and 28 down to bits 1
     * and 3, which gives 10.
     */
    private static int encodedSize;
    private static int verifierFourthIndex;
    private static long warningSuffixKey;
    private static int verifierThirdMask;
    private static int verifierSecondIndex;
    private static long nameKey = Long.reverse(-6967278900077552758L);
    private static int verifierFifthIndex;
    private static long channelErrorKey;
    private static int disabledFlag;
    private static long verifierSecondSalt;
    /**
     * Port returned by getPriority when no InetSocketAddress listener is found; it works out to
     * 25565 (3272320 rotated right by 135 mod 32 = 7).
     */
    private static int defaultPort;
    private static long verifierSixthSalt;

    static {
        // Each index below is a rotate or bit reversal that works out to a slot number: the six
        // verifier parts are slots 1 to 6, the warning fragments are slots 7 and 8, and the
        // channel error message is slot 9.
        nameSalt = Long.reverse(4179340454199820288L);
        verifierFirstIndex = Integer.reverse(Integer.MIN_VALUE);
        verifierFirstKey = Long.reverse(-6534933335849985142L);
        // Java masks int shift distances to five bits, so this is a rotate right by 82 mod 32 =
        // 18: 524288 is 2^19, which becomes 2^1 = 2.
        verifierSecondIndex = 524288 >>> 82 | 524288 << -82;
        verifierSecondKey = Long.reverse(-6967278900077552758L);
        verifierSecondSalt = Long.reverse(4179340454199820288L);
        verifierThirdIndex = 1572864 >>> 179 | 1572864 << -179;
        // Integer.reverse(-1) is -1, so ANDing an index with this mask leaves it unchanged; the
        // fourth, fifth and warning masks are also -1.
        verifierThirdMask = Integer.reverse(-1);
        verifierThirdKey = Long.reverse(-6534933335849985142L);
        verifierFourthIndex = (32 >>> 163 | 32 << -163) & ~0;
        verifierFourthMask = -1 >>> 244 | -1 << -244;
        verifierFourthKey = Long.reverse(-6534933335849985142L);
        verifierFifthIndex = Integer.reverse(-1610612736);
        verifierFifthMask = Integer.reverse(-1);
        verifierFifthKey = Long.reverse(-6534933335849985142L);
        verifierSixthIndex = Integer.reverse(1610612736);
        verifierSixthKey = Long.reverse(-6967278900077552758L);
        verifierSixthSalt = Long.reverse(4179340454199820288L);
        // 0x80000003 rotated right by 31 is a rotate left by 1, giving 6 | 1 = 7.
        warningPrefixIndex = -2147483645 >>> 159 | -2147483645 << ~159 + 1;
        warningPrefixMask = (-1 >>> 49 | -1 << ~49 + 1) & ~0;
        warningPrefixKey = Long.reverse(-6534933335849985142L);
        warningSuffixIndex = 8 >>> 160 | 8 << -160;
        warningSuffixKey = Long.reverse(-6967278900077552758L);
        warningSuffixSalt = Long.reverse(4179340454199820288L);
        sleepMillis = Long.reverse(1281274093986906112L);
        disabledFlag = Integer.reverse(0);
        enabledFlag = (4194304 >>> 86 | 4194304 << -86) & ~0;
        // 0 rotated stays 0, so reset passes an empty PluginModule array.
        moduleCount = (0 >>> 36 | 0 << -36) & ~0;
        defaultPort = 3272320 >>> 135 | 3272320 << -135;
        channelErrorIndex = 18 >>> 193 | 18 << ~193 + 1;
        channelErrorKey = Long.reverse(-6534933335849985142L);
        stringCacheSize = (-1610612736 >>> 28 | -1610612736 << ~28 + 1) & ~0;
        encodedSize = Integer.reverse(1342177280);
        channelFieldIndex = 0 >>> 183 | 0 << ~183 + 1;
        // Both arrays must exist before initEncodedStrings writes into them; a(int, long) also
        // reads both of them.
        decodedStrings = new String[stringCacheSize];
        encodedStrings = new String[encodedSize];
        initEncodedStrings();
        // Runs last and uses channelFieldIndex, which is 0, to pick the matching
        // ChannelWrapper-typed field on UserConnection.
        channelWrapperField = ReflectionHelper.findFieldByTypeAndIndex(UserConnection.class, ChannelWrapper.class, channelFieldIndex);
    }

    /**
     * Fills the ten encoded slots from the string helper classes; any failure is rethrown
     * unchanged and aborts class initialization.
     */
    private static void initEncodedStrings() {
        try {
            cipherSeed = 5897942774891868921L;
            // Derives the 64-bit DES key material from the seed by XOR with a fixed constant, the
            // same one that a(int, long) applies.
            long key = cipherSeed ^ 0x15dc7cd28bd1f961L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Writes the key big-endian: byte 0 is bits 63 to 56, and for position p, shifting
            // left by 8p and then right by 56 isolates the p-th byte from the top.
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) ((int) (key << position * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With stages at 1, the loop runs only stage 0, which writes slots 0 to 9.
            int stages = 1;
            for (int stage = 0; stage < stages; ++stage) {
                switch (stage) {
                    case 0:
                        encodedStrings[0] = StringDecoderD.restore("", (byte) 33, 70);
                        encodedStrings[1] = StringDecoderC4.restore("", (byte) 33, 70);
                        encodedStrings[2] = StringDecoderC.unscramble("", (byte) 33, 66);
                        encodedStrings[3] = StringDecoderB.reveal("", (byte) 33, 69);
                        encodedStrings[4] = ChatStrings.restore("", (byte) 33, 70);
                        encodedStrings[5] = StringDecoderF4.restore("", (byte) 33, 70);
                        encodedStrings[6] = StringDecoderD2.decipher("", (byte) 33, 67);
                        encodedStrings[7] = StringDecoderA.decipher("", (byte) 33, 67);
                        encodedStrings[8] = ChatStrings.decode("", (byte) 33, 65);
                        encodedStrings[9] = StringDecoderC.reveal("", (byte) 33, 69);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorDecoder2.unmask("", (byte) 33, 68);
                        encodedStrings[1] = ConfigStringDecoder.decipher("", (byte) 33, 67);
                        encodedStrings[2] = StringDecoderC.decipher("", (byte) 33, 67);
                        encodedStrings[3] = StringDecoderB.decode("", (byte) 33, 65);
                        encodedStrings[4] = StringDecoderF4.decode("", (byte) 33, 65);
                        encodedStrings[5] = ChatStrings.decipher("", (byte) 33, 67);
                        encodedStrings[6] = StringCipherD.decode("", (byte) 33, 65);
                        encodedStrings[7] = StringDecoderJ.restore("", (byte) 33, 70);
                        encodedStrings[8] = StringDecoderD.decode("", (byte) 33, 65);
                        encodedStrings[9] = ConfigStringDecoder.decode("", (byte) 33, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderB2.restore("", (byte) 33, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderE.reveal("", (byte) 33, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Nullable
    @Override
    public ListenerConfig getSession() {
        // The injector is built over this bootstrap's AntiBotPlugin, and it installs its frontend
        // initializer before it is handed back as the listener config.
        BotFilterInjector botFilterInjector = new BotFilterInjector((AntiBotPlugin) getEnvironment());
        botFilterInjector.installFrontendInitializer();
        return botFilterInjector;
    }

    // Bootstrap for the string call sites; binds them to a(int, long).
    private static Object bootstrap2(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
        try {
            // Looks up a static method of this class by name and descriptor, then adapts it with
            // asType to the call site's exact type so that invokeExact can match it.
            return new MutableCallSite(lookup.findStatic(AntibotBungee.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE2.unmask("", (byte) 14, 68), AntibotBungee.class.getClassLoader())).asType(invokedType));
        } catch (Exception ex) {
            // The error message carries the requested name and type, which helps trace a failed
            // link.
            throw new RuntimeException(StringDecoderC.reveal("", (byte) 14, 69) + invokedName + StringDecoderD2.unmask("", (byte) 14, 68) + invokedType.toString(), ex);
        }
    }

    /**
     * Returns the port of the first configured listener, or defaultPort.
     */
    @Override
    public int getPriority() {
        // getListeners may return null, which is guarded here.
        Collection<ListenerInfo> listener = getProxy().getConfig().getListeners();
        if (listener != null) {
            for (ListenerInfo info : listener) {
                SocketAddress socketAddress = info.getSocketAddress();
                if (socketAddress instanceof InetSocketAddress) {
                    return ((InetSocketAddress) socketAddress).getPort();
                }
                // Only the first listener is examined; if its address is not an InetSocketAddress,
                // defaultPort is used even when later listeners have ports.
                break;
            }
        }
        return defaultPort;
    }

    @Override
    public void reset() {
        AntiBotPlugin antiBotPlugin = (AntiBotPlugin) getEnvironment();
        // Registers the proxy listener first, then enables the plugin's settings, so events can be
        // received once it is enabled.
        registerListener(new ProxyListener(antiBotPlugin), new PluginModule[moduleCount]);
        antiBotPlugin.getSettings2().enable();
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The extra 0x5c XOR means the key seeds passed in differ from the effective DES key;
        // callers either pass a key as is or XORed with a salt.
        long key = seed ^ 0x5cL ^ 0x15dc7cd28bd1f961L;
        // Decrypts only on first use; there is no lock, so two threads racing here would both
        // decrypt and store the same string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderC.restore("", (byte) 36, 70));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian key packing as in initEncodedStrings, so both produce identical DES
            // keys from the same derived value.
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) ((int) (key << position * 8 >>> 56));
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot, decrypts it in CBC fashion with a zero IV, and reads the
            // plaintext as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it; the RuntimeException
     * return type only lets callers write throw rethrow(t) so the compiler sees that the branch
     * ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the result of one linking attempt, either a value or the LinkageError that resolving
     * it produced.
     */
    private static final class Linkage {
        /**
         * Cell 1 holds the bootstrap handle, and cells 0 and 2 to 10 hold the call sites for
         * decryptLinked0 to decryptLinked9.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, so when threads race, all of them get back
         * the first stored Linkage, including a stored failure.
         */
        static Linkage keep(int local, Object value, LinkageError error) {
            cells.compareAndSet(local, null, new Linkage(value, error));
            return cells.get(local);
        }

        /**
         * A cached failure is thrown again on every later use instead of relinking.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type); args[2] is the requested MethodType, and
         * the site's target must match it exactly.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup; it casts the bootstrap's result
         * to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError; a LinkageError cause is
         * returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // missing method and missing field failures.
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used after invokeExact, whose throws clause
         * is Throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    // Resolves the bootstrap method shared by all string call sites.
    private static MethodHandle bootstrapHandle() {
        // The first caller links cell 1; every later caller reuses the stored handle or stored
        // failure.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotBungee.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // Throws the cached LinkageError if resolving failed.
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap2, (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a(int, long) returning String; invokeExact in each decryptLinked method depends on
     * this exact type.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses cell 10; each decryptLinked method repeats this pattern with its own cell, so each call
     * site is linked at most once.
     */
    private static String decryptLinked9(int local, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(10, null, e);
            }
        }
        try {
            // Exact invocation: the static types int, long and the String cast must match
            // decryptType, or a WrongMethodTypeException follows.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(local, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptLinked7(int local, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(local, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptLinked8(int local, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(local, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptLinked5(int local, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(local, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptLinked6(int local, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(local, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptLinked3(int local, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(local, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptLinked2(int local, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(local, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptLinked4(int local, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(local, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptLinked1(int local, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(local, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses cell 0, which is separate from the bootstrap handle in cell 1; isReady calls it for the
     * warning prefix.
     */
    private static String decryptLinked0(int local, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(local, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

}
