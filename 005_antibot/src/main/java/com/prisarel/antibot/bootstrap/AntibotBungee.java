/*
 * Adapts the anti-bot core to a BungeeCord proxy. The constructor gives the core a loader and a
 * ResourceLocator built from decrypted text, then attaches an AntiBotPlugin; reset later registers
 * a BungeeListener and starts the plugin's challenge manager. A player's Netty channel is reached
 * by reading a ChannelWrapper field of UserConnection through reflection; that field is looked up
 * once in the static initializer. Text is held as Base64 ciphertext in a static table and
 * decrypted on demand: each decryptStringN call goes through its own lazily linked
 * MutableCallSite, and link results are cached in the nested Linkage table.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.ResourceLocator;
import com.prisarel.antibot.PacketEncoder2;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.ConnectionHandler2;
import com.prisarel.antibot.AntiBotCore;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.BungeeListener;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.Dispatcher;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.AntiBotSession;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.StorageConfig;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.ChatSerializer;
import com.prisarel.antibot.BungeeAntiBot;
import com.prisarel.antibot.StringDecoder04;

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
import java.util.Iterator;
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
 * Supplies the Bungee-specific pieces the core asks for through its overrides: the player channel,
 * the listener port, the settings and connection objects, and the startup check.
 */
public class AntibotBungee extends AntiBotCore implements ConnectionHandler {

    // Reflected ChannelWrapper field of UserConnection; checked for null on startup
    private static final Field wrapperField;

    /**
     * Each siteN group holds the arguments for decryptStringN. Where a group has two seeds they
     * are XORed before the call, and where it has a mask the mask is ANDed with the index; the
     * mask is Integer.reverse(-1), which is -1, so the AND leaves the index unchanged.
     */
    private static int site0Index;
    private static long site0Seed;

    private static int site1Index = Integer.reverse(0);
    private static int site1Mask = Integer.reverse(-1);
    private static long site1Seed;

    private static int site2Index;
    private static long site2Seed;
    private static long site2SeedB;

    private static int site3Index;
    private static int site3Mask;
    private static long site3Seed;

    private static int site4Index;
    private static long site4Seed;
    private static long site4SeedB;

    private static int site5Index;
    private static long site5Seed;
    private static long site5SeedB;

    private static int site6Index;
    private static long site6Seed;

    private static int site7Index;
    private static long site7Seed;
    private static long site7SeedB;

    private static int site8Index;
    private static long site8Seed;

    private static int site9Index;
    private static long site9Seed;
    private static long site9SeedB;

    private static int site10Index;
    private static int site10Mask;
    private static long site10Seed;

    /**
     * Length of the empty argument array passed to Logger2.log; Integer.reverse(0) makes it 0.
     */
    private static int logArgumentCount;

    /**
     * Milliseconds isEnabled4 sleeps before it reports failure.
     */
    private static long failureDelay;

    /**
     * Stored as an int and turned into a boolean by comparing it with zero; failureResult rotates
     * 0, so it stays 0 and gives false.
     */
    private static int failureResult;

    /**
     * Rotating 8192 (2^13) right by 45, which is 13 mod 32, gives 1, so this gives true in
     * isEnabled4.
     */
    private static int successResult;

    /**
     * Size of the Dispatcher array passed to registerListener; Integer.reverse(0) makes it 0, so
     * the array is empty.
     */
    private static int dispatcherCount;

    /**
     * Port that getProtocolVersion returns when no usable listener address is configured.
     */
    private static int defaultPort;

    /**
     * Length of the array createSettings returns; it is 0, so that array is empty.
     */
    private static int settingsCount;

    /**
     * Both table sizes come from Integer.reverse(-805306368): that value is 0xD0000000, with bits
     * 31, 30 and 28 set, and reversing gives bits 0, 1 and 3, which is 11. This matches indices 0
     * to 10 filled by initStrings.
     */
    private static int decryptedCount;

    private static int encryptedCount;

    private static long cipherSeed;

    /**
     * Index handed to ReflectionHelper.findFieldByIndex together with UserConnection and
     * ChannelWrapper; Integer.reverse(0) makes it 0.
     */
    private static int wrapperFieldIndex;

    /**
     * Cache of plaintext, one slot per index; a slot stays null until method a decrypts it.
     */
    private static String[] decryptedStrings;

    /**
     * Base64 ciphertext for each index, filled by initStrings and read only by method a.
     */
    private static String[] encryptedStrings;

    static {
        site1Seed = Long.reverse(7718700444231327278L);
        site2Index = Integer.reverse(Integer.MIN_VALUE);
        site2Seed = Long.reverse(4115820742334930478L);
        site2SeedB = Long.reverse(5908722711110090752L);
        site3Index = (262144 >>> 177 | 262144 << -177) & ~0;
        site3Mask = -1 >>> 200 | -1 << ~200 + 1;
        site3Seed = Long.reverse(7718700444231327278L);
        site4Index = 48 >>> 4 | 48 << -4;
        site4Seed = Long.reverse(4115820742334930478L);
        site4SeedB = Long.reverse(5908722711110090752L);
        site5Index = 512 >>> 135 | 512 << -135;
        site5Seed = Long.reverse(4115820742334930478L);
        site5SeedB = Long.reverse(5908722711110090752L);
        site6Index = Integer.reverse(-1610612736);
        site6Seed = Long.reverse(7718700444231327278L);
        site7Index = (393216 >>> 48 | 393216 << -48) & ~0;
        site7Seed = Long.reverse(4115820742334930478L);
        site7SeedB = Long.reverse(5908722711110090752L);
        site8Index = Integer.reverse(-536870912);
        site8Seed = Long.reverse(7718700444231327278L);
        site9Index = Integer.reverse(268435456);
        site9Seed = Long.reverse(4115820742334930478L);
        site9SeedB = Long.reverse(5908722711110090752L);
        site10Index = 1179648 >>> 241 | 1179648 << -241;
        site10Mask = Integer.reverse(-1);
        site10Seed = Long.reverse(7718700444231327278L);
        logArgumentCount = Integer.reverse(0);
        failureDelay = Long.reverse(1281274093986906112L);
        failureResult = (0 >>> 199 | 0 << -199) & ~0;
        successResult = (8192 >>> 45 | 8192 << -45) & ~0;
        dispatcherCount = Integer.reverse(0);
        defaultPort = Integer.reverse(-1144651776);
        site0Index = 40 >>> 162 | 40 << -162;
        site0Seed = Long.reverse(7718700444231327278L);
        settingsCount = Integer.reverse(0);
        decryptedCount = Integer.reverse(-805306368);
        encryptedCount = Integer.reverse(-805306368);
        wrapperFieldIndex = Integer.reverse(0);
        // The two tables must exist before initStrings writes into them, and before any
        // decryptStringN call reads them.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        // Runs after initStrings, so the table is ready for any decrypted text this class needs
        // later. The result may be null, and isEnabled4 checks for that.
        wrapperField = ReflectionHelper.findFieldByIndex(UserConnection.class, ChannelWrapper.class, wrapperFieldIndex);
    }

    @Override
    public Channel openChannel(AntiBotSession session) {
        // Assumes the session supplies the Bungee player object; any other type fails the cast
        // with a ClassCastException.
        ProxiedPlayer player = (ProxiedPlayer) session.supply();
        ChannelWrapper wrapper;
        try {
            // Reads the player's ChannelWrapper through the field found in the static initializer.
            // A reflective failure is wrapped in a RuntimeException whose message comes from
            // decryptString0.
            wrapper = (ChannelWrapper) wrapperField.get(player);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(decryptString0(site0Index, site0Seed), e);
        }
        // The wrapper's handle is the Netty Channel that is returned to the caller.
        return wrapper.getHandle();
    }

    public AntibotBungee(BungeeLoader loader) {
        // The plugin name and every ResourceLocator argument are decrypted while the constructor
        // runs. Each value comes from its own site group, so changing one group's index or seed
        // changes only that argument.
        super(loader, decryptString1(site1Index & site1Mask, site1Seed),
                new ResourceLocator(decryptString2(site2Index, site2Seed ^ site2SeedB),
                        decryptString3(site3Index & site3Mask, site3Seed),
                        decryptString4(site4Index, site4Seed ^ site4SeedB),
                        decryptString5(site5Index, site5Seed ^ site5SeedB),
                        decryptString6(site6Index, site6Seed),
                        decryptString7(site7Index, site7Seed ^ site7SeedB),
                        decryptString8(site8Index, site8Seed)
                ));
        // Runs after super returns, so getPlugin only yields this AntiBotPlugin once the
        // constructor has finished; reset and getConnection both cast getPlugin's result to
        // AntiBotPlugin.
        setPlugin(new AntiBotPlugin(this));
    }

    @Override
    public void reset() {
        AntiBotPlugin antiBot = (AntiBotPlugin) getPlugin();
        // Registers the listener with an empty Dispatcher array, since dispatcherCount is 0, and
        // does this before the challenge manager is started.
        registerListener(new BungeeListener(antiBot),
                new Dispatcher[dispatcherCount]);
        antiBot.getChallengeManager().start();
    }

    @Override
    public int getProtocolVersion() {
        // Returns a port rather than a protocol number: the port of the first configured listener
        // when its address is an InetSocketAddress. An empty or null listener collection, or an
        // address of another type, falls through to defaultPort.
        Collection<ListenerInfo> listeners = getProxy().getConfig().getListeners();
        if (listeners != null) {
            // Only the first configured listener is considered
            Iterator<ListenerInfo> iterator = listeners.iterator();
            if (iterator.hasNext()) {
                SocketAddress socketAddress = iterator.next().getSocketAddress();
                if (socketAddress instanceof InetSocketAddress) {
                    return ((InetSocketAddress) socketAddress).getPort();
                }
            }
        }
        return defaultPort;
    }

    @Override
    public PacketEncoder2 getSettings() {
        // Builds a new ChatSerializer on every call, so callers do not share one instance.
        return new ChatSerializer();
    }

    @Override
    protected StorageConfig[] createSettings() {
        // Returns an empty array because settingsCount is 0.
        return new StorageConfig[settingsCount];
    }

    @Nullable
    @Override
    public ConnectionHandler2 getConnection() {
        // Each call creates a new BungeeAntiBot and reconnects it before returning it, so the
        // result is never null here.
        BungeeAntiBot bungeeAntiBot = new BungeeAntiBot((AntiBotPlugin) getPlugin());
        bungeeAntiBot.reconnect();
        return bungeeAntiBot;
    }

    @Override
    public boolean isEnabled4() {
        try {
            // A null field means openChannel could not reach any player's channel. In that case
            // the proxy name is logged between two decrypted fragments, the thread sleeps for
            // failureDelay milliseconds, and the method reports false.
            if (wrapperField == null) {
                Logger2.log(decryptString9(site9Index, site9Seed ^ site9SeedB) + getProxy().getName()
                        + decryptString10(site10Index & site10Mask, site10Seed), new Object[logArgumentCount]);
                Thread.sleep(failureDelay);
                return failureResult != 0;
            }
            return successResult != 0;
        } catch (Throwable thrown) {
            // Rethrows whatever was thrown, including InterruptedException from the sleep, without
            // declaring it.
            throw throwUnchecked(thrown);
        }
    }

    @Override
    public boolean isBypassed() {
        // Delegates the bypass decision to BungeeAntiBot.runBotCheck with this instance's loader.
        return BungeeAntiBot.runBotCheck(getLoader());
    }

    // Decrypts and caches the string at the given index; resolved by name from the bootstrap method
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is mixed with a fixed constant before it becomes the key, so the same
        // index and seed always give the same key.
        seed ^= 0x4aL ^ 0x76e102e38dd26a1bL;
        // Each slot is decrypted once and then served from the cache. Two threads making their
        // first call at the same time may both decrypt the same slot before it is stored.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder03.unscramble("", (byte) 84, 67));
            }
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit seed into eight key bytes, most significant first: shifting left
            // by k*8 and then right by 56 isolates byte k. For example, seed 0x1122334455667788
            // gives 0x11 for k=0, 0x22 for k=1, and so on up to 0x88.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (seed << k * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key comes from a DESKeySpec over the eight
            // derived bytes, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded first, then decrypted, and the plaintext bytes are
            // read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Fills the encrypted string table; only the first case runs
    private static void initStrings() {
        try {
            // Stores the seed in a static field; the local key below is derived from it XORed with
            // the same constant method a uses.
            cipherSeed = 8393425858436167836L;
            long seed = cipherSeed ^ 0x76e102e38dd26a1bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Derives the key bytes in the same most-significant-first way as method a.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (seed << k * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only values of j below count reach the switch. Each case writes slots 0 to 10
            // directly, so the tables must already hold 11 entries.
            int count = 1;
            for (int j = 0; j < count; j++) {
                switch (j) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA.unmask("", (byte) 41, 66);
                        encryptedStrings[1] = CipherMessages.reveal("", (byte) 41, 68);
                        encryptedStrings[2] = Base64Decoder.unmask("", (byte) 41, 66);
                        encryptedStrings[3] = StringDecoderC.reveal("", (byte) 41, 68);
                        encryptedStrings[4] = StringDecoderE.translate("", (byte) 41, 70);
                        encryptedStrings[5] = StringDecoderH.decode("", (byte) 41, 65);
                        encryptedStrings[6] = StringDecoderE.reveal("", (byte) 41, 68);
                        encryptedStrings[7] = ErrorStrings.translate("", (byte) 41, 70);
                        encryptedStrings[8] = CipherMessages.reveal("",
                                (byte) 41, 68);
                        encryptedStrings[9] = StringDecoderG.reveal("",
                                (byte) 41, 68);
                        encryptedStrings[10] = StringDecoderG.translate("",
                                (byte) 41, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder04.unscramble("", (byte) 41, 67);
                        encryptedStrings[1] = StringDecoderH.decode("", (byte) 41, 65);
                        encryptedStrings[2] = StringDecoderG.translate("",
                                (byte) 41, 70);
                        encryptedStrings[3] = StringDecoder11.restore("",
                                (byte) 41, 69);
                        encryptedStrings[4] = StringDecoder15.unmask("", (byte) 41, 66);
                        encryptedStrings[5] = StringDecoderA.unmask("", (byte) 41, 66);
                        encryptedStrings[6] = StringDecoderG.decode("", (byte) 41, 65);
                        encryptedStrings[7] = StringDecoderE.unscramble("", (byte) 41, 67);
                        encryptedStrings[8] = ErrorMessageDecoder.restore("",
                                (byte) 41, 69);
                        encryptedStrings[9] = StringDecoderA2.decode("",
                                (byte) 41, 65);
                        encryptedStrings[10] = StringDecoderD.unmask("",
                                (byte) 41, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC.decode("",
                                (byte) 41, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = ErrorMessages.decode("",
                                (byte) 41, 65);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure here escapes from the static initializer unchanged, which makes loading
            // this class fail.
            throw throwUnchecked(thrown);
        }
    }

    /**
     * Links a call site for a decryptStringN method. It finds a static method of this class named
     * by a one-byte array, with a descriptor decoded at run time, and adapts that handle to the
     * requested type with asType. Any lookup failure becomes a RuntimeException whose message
     * includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup methodHandleLookup, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(methodHandleLookup.findStatic(AntibotBungee.class, new String(new byte[]{
                    (byte) 97
            }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            ErrorMessageDecoder.decode("",
                                    (byte) 40, 65), AntibotBungee.class.getClassLoader()
                    )
            ).asType(invokedType));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoder11.unmask("", (byte) 40, 66) + invokedName + CipherErrorMessages.translate("", (byte) 40,
                    70) + invokedType.toString(), exception);
        }
    }

    /**
     * Erasure makes the cast unchecked, so a checked Throwable leaves a method that does not
     * declare it. The declared return type lets callers write "throw throwUnchecked(...)" so the
     * compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each decryptStringN lazily links its own call site through the bootstrap method
    private static String decryptString0(int index, long seed) {
        // Cell 0 belongs to this method. The first call links the call site and caches it, and a
        // LinkageError is cached the same way, so later calls rethrow the same error rather than
        // retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs exactly the type (int, long)String. The String cast and the
            // primitive arguments keep the call shape matching decryptType; without them the call
            // fails with WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of the static bootstrap method, found with bootstrapType's
     * signature. A reflective failure is turned into a LinkageError and cached, so every later
     * call throws it again.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotBungee.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(
                        1, null, Linkage.toError(reflectiveOperationException)
                );
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's parameters (Lookup, String, MethodType) and Object return type; the
     * lookup in bootstrapHandle fails if these two drift apart.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every decryptStringN call site must have: an int index and a long seed, returning
     * String. Both method a and invokeExact depend on it.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {
                int.class,
                long.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptString1(int index, long seed) {
        // Uses cell 2. decryptString1 to decryptString10 use cells 2 to 11 in order, after cell 0
        // for decryptString0 and cell 1 for the bootstrap handle; sharing a cell would hand one
        // method another method's call site.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static String decryptString2(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static String decryptString3(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static String decryptString4(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static String decryptString5(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static String decryptString6(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static String decryptString7(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static String decryptString8(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static String decryptString9(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static String decryptString10(int index, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final class Linkage {
        /**
         * Twelve cells: one for decryptString0, one for the bootstrap handle, and ten for
         * decryptString1 to decryptString10.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        /**
         * Each record holds either a linked value or the LinkageError raised while linking it.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a cell, and re-reading returns the
            // winner. Threads that race during linking therefore all use the same call site, or
            // the same error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Throws the stored error itself, so a failed link surfaces with the same error on
                // every call.
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals arguments[2], the requested type. Errors pass through
         * unchanged, and anything else is wrapped in a BootstrapMethodError.
         */
        static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * Converts a reflective failure into a LinkageError. A LinkageError cause is returned as
         * is; otherwise the exception type picks the error, falling back to
         * IncompatibleClassChangeError. The cause is set to the inner cause when there is one, or
         * else to the exception itself.
         */
        static LinkageError toError(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflective.getMessage());
            }
            linkageError.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as throwUnchecked, so a Throwable from invokeExact leaves
         * decryptStringN without being declared.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
