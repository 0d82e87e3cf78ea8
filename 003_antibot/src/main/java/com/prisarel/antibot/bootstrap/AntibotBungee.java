/*
 * Adapts the antibot core to a BungeeCord proxy. The constructor hands the superclass text and a
 * BotResourceVerifier built from decrypted strings, then gives it a new AntiBotPlugin. The
 * overrides report the first listener's port, reach a player's Netty channel through a reflected
 * UserConnection field, register the Bungee listener in close and create a guard on request. Each
 * string comes from a decryptLink method: it links one Linkage slot through bootstrap to the
 * static method a, which DES-decrypts a Base64 entry of encryptedStrings2 and caches it in
 * decryptedStrings. The static initializer must fill encryptedStrings2 through initStrings before
 * any such lookup runs.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.BotResourceVerifier;
import com.prisarel.antibot.BungeeEventListener;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.AntiBotBungee;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoder6;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ConfigTextLookup;
import com.prisarel.antibot.AntiBotGuard;
import com.prisarel.antibot.ConnectionSettings;
import com.prisarel.antibot.ExceptionMessageDecoder;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.BotSession;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.CommandStrings;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoder72;
import com.prisarel.antibot.ChannelInjector2;
import com.prisarel.antibot.DataFileSource;
import com.prisarel.antibot.StringDecoderB6;
import com.prisarel.antibot.ComponentPacketWriter;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoder22;
import com.prisarel.antibot.MessageCodec;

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
 * Every key, seed and mask below is a static value fixed at class load, and the decryptLink calls
 * read them as index and seed arguments.
 */
public class AntibotBungee extends AntiBotBungee implements ChannelInjector {
    private static int bootstrapFlagA;
    private static int readyFlag;
    private static int stringCacheSize;
    /**
     * Resolved once in the static initializer; isActive takes a separate branch when it is null,
     * and getPlayerChannel reads it for each player.
     */
    private static final Field channelWrapperField;
    private static long seedA;
    private static long seedL;
    private static int playerCount;
    private static int maskB;
    private static int keyIndexE;
    private static int argCount;
    private static long seedB;
    private static int keyIndexK;
    private static int keyIndexF;
    private static long seedG;
    private static long seedI;
    private static long seedF;
    private static int keyIndexJ;
    private static int keyIndexA = Integer.reverse(0);
    private static int keyIndexI;
    private static long seedK;
    private static int keyIndexL;
    private static int loadedFlag;
    private static long seedD;
    private static int keyIndexG;
    private static int adapterCount;
    private static long seedH;
    private static int keyIndexH;
    private static int stringCount;
    private static int defaultPort;
    private static long seedE;
    private static long seedJ;
    /**
     * Decrypted plaintexts, indexed like encryptedStrings2; a null entry means a has not yet
     * decrypted that index.
     */
    private static String[] decryptedStrings;
    private static long seedM;
    private static int maskC;
    private static int maskA;
    private static long seedC;
    private static long waitMillis;
    private static int maskD;
    private static int fieldIndex;
    /**
     * Set inside initStrings and XORed with a constant there to form the 64 key bits.
     */
    private static long stringKeyBits;
    /**
     * Base64 ciphertexts filled by initStrings; a reads the entry at the same index it caches.
     */
    private static String[] encryptedStrings2;
    private static long seedN = Long.reverse(-4331837665012742191L);

    static {
        // Each value comes from a bit rotation or an Integer.reverse/Long.reverse of a literal, so
        // all of them are constants once the block has run.
        keyIndexE = (134217728 >>> 155 | 134217728 << ~155 + 1) & ~0;
        seedC = Long.reverse(-4331837665012742191L);
        keyIndexF = Integer.reverse(1073741824);
        seedD = Long.reverse(-4331837665012742191L);
        keyIndexG = 3145728 >>> 84 | 3145728 << ~84 + 1;
        seedA = Long.reverse(3594497679159330769L);
        seedB = Long.reverse(-1008806316530991104L);
        maskA = Integer.reverse(536870912);
        maskB = -1 >>> 21 | -1 << -21;
        seedE = Long.reverse(-4331837665012742191L);
        keyIndexH = 80 >>> 196 | 80 << ~196 + 1;
        seedF = Long.reverse(-4331837665012742191L);
        keyIndexI = Integer.reverse(1610612736);
        seedG = Long.reverse(3594497679159330769L);
        seedH = Long.reverse(-1008806316530991104L);
        keyIndexJ = Integer.reverse(-536870912);
        seedI = Long.reverse(3594497679159330769L);
        seedJ = Long.reverse(-1008806316530991104L);
        keyIndexK = 2097152 >>> 210 | 2097152 << ~210 + 1;
        maskC = -1 >>> 31 | -1 << ~31 + 1;
        seedK = Long.reverse(-4331837665012742191L);
        keyIndexL = Integer.reverse(-1879048192);
        maskD = (-1 >>> 5 | -1 << -5) & ~0;
        seedL = Long.reverse(-4331837665012742191L);
        argCount = (0 >>> 171 | 0 << ~171 + 1) & ~0;
        waitMillis = Long.reverse(1281274093986906112L);
        readyFlag = Integer.reverse(0);
        loadedFlag = Integer.reverse(Integer.MIN_VALUE);
        playerCount = Integer.reverse(0);
        defaultPort = Integer.reverse(-1144651776);
        bootstrapFlagA = 20480 >>> 139 | 20480 << -139;
        seedM = Long.reverse(-4331837665012742191L);
        adapterCount = 0 >>> 225 | 0 << ~225 + 1;
        stringCount = Integer.reverse(-805306368);
        stringCacheSize = (180224 >>> 46 | 180224 << ~46 + 1) & ~0;
        fieldIndex = (0 >>> 20 | 0 << ~20 + 1) & ~0;
        // Both arrays must exist before initStrings writes into encryptedStrings2, or that write
        // would throw a NullPointerException.
        decryptedStrings = new String[stringCount];
        encryptedStrings2 = new String[stringCacheSize];
        // Runs before any decryptLink call can reach a, because a reads encryptedStrings2 and
        // would otherwise find it empty.
        initStrings();
        // Done last, after the strings are ready; fieldIndex picks which field of type
        // ChannelWrapper in UserConnection is taken.
        channelWrapperField = ReflectionHelper.findFieldOfType(UserConnection.class, ChannelWrapper.class, fieldIndex);
    }

    // Links the string lookups to the static decryptor method "a".
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType methodType) {
        try {
            // The found handle is adapted with asType to the requested type and wrapped in a
            // MutableCallSite, so Linkage.site's check that the target type equals the requested
            // type passes.
            return new MutableCallSite(caller.findStatic(AntibotBungee.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.decodeC("", (byte)26, 67), AntibotBungee.class.getClassLoader())).asType(methodType));
        } catch (Exception exc) {
            // This RuntimeException is not an Error, so Linkage.site wraps it in a
            // BootstrapMethodError, and the calling decryptLink method then caches it as that
            // slot's LinkageError.
            throw new RuntimeException(StringDecoder72.decodeB("", (byte)26, 66) + name + StringDecoder11.decodeF("", (byte)26, 70) + methodType.toString(), exc);
        }
    }

    /**
     * The (int, long)String type matches the signature of a and the exact invocation in every
     * decryptLink method.
     */
    private static MethodType stringLookupType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The plugin is built only after super returns, so AntiBotPlugin receives a fully constructed
     * this.
     */
    public AntibotBungee(BungeeLoader bungeeLoader) {
        // Each string argument is fetched through its own linkage slot, and some seeds are the XOR
        // of two static seed fields.
        super(bungeeLoader, decryptLink3(keyIndexA, seedN), new BotResourceVerifier(decryptLink4(keyIndexE, seedC), decryptLink5(keyIndexF, seedD), decryptLink6(keyIndexG, seedA ^ seedB), decryptLink7(maskA & maskB, seedE), decryptLink8(keyIndexH, seedF), decryptLink9(keyIndexI, seedG ^ seedH), decryptLink10(keyIndexJ, seedI ^ seedJ)));
        this.handle(new AntiBotPlugin(this));
    }

    @Override
    public boolean isActive() {
        try {
            if (channelWrapperField == null) {
                String prefix = decryptLink0(keyIndexK & maskC, seedK);
                Logger2.logWithArgs(prefix + this.getProxy().getName() + decryptLink1(keyIndexL & maskD, seedL), new Object[argCount]);
                Thread.sleep(waitMillis);
                return readyFlag != 0;
            } else {
                return loadedFlag != 0;
            }
        } catch (Throwable thrown) {
            // rethrow passes a checked InterruptedException from sleep on unchanged, without
            // wrapping it.
            throw rethrow(thrown);
        }
    }

    @Override
    protected DataFileSource[] getAdapters() {
        return new DataFileSource[adapterCount];
    }

    @Override
    public int getVersion2() {
        Collection listeners = this.getProxy().getConfig().getListeners();
        if (listeners != null && !listeners.isEmpty()) {
            SocketAddress addr = ((ListenerInfo)listeners.iterator().next()).getSocketAddress();
            if (addr instanceof InetSocketAddress) {
                return ((InetSocketAddress)addr).getPort();
            }
        }

        // Reached when there is no listener or the first address is not an InetSocketAddress, such
        // as a Unix domain socket address.
        return defaultPort;
    }

    /**
     * Builds a DES decrypting cipher from stringKeyBits, then fills encryptedStrings2 in a switch
     * over the round counter.
     */
    private static void initStrings() {
        try {
            stringKeyBits = -8367615530875730036L;
            long keyBits = stringKeyBits ^ 0x714f245aaa9da1cfL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // The 64 key bits are split big-endian: byte i holds bits 63-8i down to 56-8i, so
            // 0x0102030405060708 becomes the bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(keyBits >>> 56));

            for(int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte)((int)(keyBits << idx * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With roundCount set to 1 the loop body runs once, taking case 0, which fills slots 0
            // to 10.
            int roundCount = 1;

            for(int rounds = 0; rounds < roundCount; ++rounds) {
                switch (rounds) {
                    case 0:
                        encryptedStrings2[0] = ConfigTextLookup.decodeC("", (byte)18, 67);
                        encryptedStrings2[1] = StringDecoderA2.decodeC("", (byte)18, 67);
                        encryptedStrings2[2] = ExceptionMessageDecoder.decodeB("", (byte)18, 66);
                        encryptedStrings2[3] = StringDecoder6.decodeA("", (byte)18, 65);
                        encryptedStrings2[4] = StringDecoder22.decodeF("", (byte)18, 70);
                        encryptedStrings2[5] = StringDecoderE.decodeD("", (byte)18, 68);
                        encryptedStrings2[6] = StringDecoder1.decodeB("", (byte)18, 66);
                        encryptedStrings2[7] = StringDecoderK.decodeD("", (byte)18, 68);
                        encryptedStrings2[8] = StringDecoderB2.decodeA("", (byte)18, 65);
                        encryptedStrings2[9] = StringDecoder22.decodeD("", (byte)18, 68);
                        encryptedStrings2[10] = StringDecoder1.decodeA("", (byte)18, 65);
                        break;
                    case 1:
                        encryptedStrings2[0] = StringDecoderA2.decodeC("", (byte)18, 67);
                        encryptedStrings2[1] = StringDecoderB3.decodeE("", (byte)18, 69);
                        encryptedStrings2[2] = CommandStrings.decodeF("", (byte)18, 70);
                        encryptedStrings2[3] = DescriptorDecoder.decodeC("", (byte)18, 67);
                        encryptedStrings2[4] = DescriptorDecoder.decodeE("", (byte)18, 69);
                        encryptedStrings2[5] = StringDecoderE.decodeD("", (byte)18, 68);
                        encryptedStrings2[6] = DescriptorDecoder.decodeA("", (byte)18, 65);
                        encryptedStrings2[7] = StringDecoderB2.decodeF("", (byte)18, 70);
                        encryptedStrings2[8] = StringDecoder11.decodeD("", (byte)18, 68);
                        encryptedStrings2[9] = StringDecoderB6.decodeC("", (byte)18, 67);
                        encryptedStrings2[10] = StringDecoderB.decodeC("", (byte)18, 67);
                        break;
                    case 2:
                        encryptedStrings2[0] = StringDecoder72.decodeA("", (byte)18, 65);
                        break;
                    case 4:
                        encryptedStrings2[0] = StringDecoderC.decodeE("", (byte)18, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, including a checked crypto exception, escapes unwrapped and so aborts
            // class initialization.
            throw rethrow(thrown);
        }
    }

    @Override
    public void close() {
        AntiBotPlugin plugin = (AntiBotPlugin)this.getPlugin();
        ConnectionSettings[] settings = new ConnectionSettings[playerCount];
        this.registerListener(new BungeeEventListener(plugin), settings);
        plugin.getConfig2().start();
    }

    // Name is fixed: the bootstrap method resolves this decryptor by the name "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the seed, XORed with 79 and with the constant initStrings also
        // uses, so each index must be asked for with the seed its ciphertext was made with.
        long masked = seed ^ 79L ^ 0x714f245aaa9da1cfL;
        // Decryption happens once per index, and later calls return the cached plaintext.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original exception is dropped, and only the decoded message is kept.
                throw new RuntimeException(StringDecoderB5.decodeE("", (byte)31, 69));
            }

            // Same big-endian split of the 64 key bits into eight bytes as in initStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (masked >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) ((masked << (i * 8)) >>> 56);
                i++;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, DES-decrypted with a zero IV and read as UTF-8; an
            // index outside either array throws ArrayIndexOutOfBoundsException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings2[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    @Nullable
    public ChannelInjector2 findSession() {
        AntiBotGuard guard = new AntiBotGuard((AntiBotPlugin)this.getPlugin());
        guard.inject();
        return guard;
    }

    @Override
    public Channel getPlayerChannel(BotSession user) {
        ProxiedPlayer proxiedPlayer = (ProxiedPlayer)user.getHandle();
        ChannelWrapper channelWrapper;
        try {
            channelWrapper = (ChannelWrapper)channelWrapperField.get(proxiedPlayer);
        } catch (ReflectiveOperationException ex) {
            // A reflective failure is wrapped with the message decrypted through slot 3.
            throw new RuntimeException(decryptLink2(bootstrapFlagA, seedM), ex);
        }

        return channelWrapper.getHandle();
    }

    @Override
    public boolean isEnabled() {
        return AntiBotGuard.verifyConsole(this.getConfigSnapshot());
    }

    @Override
    public MessageCodec getConfig2() {
        return new ComponentPacketWriter();
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged; callers
     * write "throw rethrow(t)" so the compiler sees that control never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * On first use this links slot 0: it gets the bootstrap handle from slot 1 and calls
     * Linkage.site with a lookup, an empty name and stringLookupType. It stores the CallSite or
     * the LinkageError; decryptLink1 to decryptLink10 use slots 2 to 11.
     */
    private static String decryptLink0(int key, long seed) {
        AntibotBungee.Linkage linkage = AntibotBungee.Linkage.cells.get(0);
        // A racing thread may link too, but keep stores only the first result, and every caller
        // then uses that one.
        if (linkage == null) {
            try {
                linkage = AntibotBungee.Linkage.keep(0, AntibotBungee.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), (LinkageError)null);
            } catch (LinkageError error) {
                // The error is cached, so every later call rethrows it at get and never retries
                // the link.
                linkage = AntibotBungee.Linkage.keep(0, (Object)null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String type, which the asType in bootstrap
            // supplies; errors thrown by a pass through pass unchanged.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw AntibotBungee.Linkage.pass(thrown);
        }
    }

    /**
     * Like decryptLink0 on slot 2; isActive uses it for the text after the proxy name.
     */
    private static String decryptLink1(int key, long seed) {
        AntibotBungee.Linkage linkage = AntibotBungee.Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = AntibotBungee.Linkage.keep(2, AntibotBungee.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = AntibotBungee.Linkage.keep(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw AntibotBungee.Linkage.pass(thrown);
        }
    }

    /**
     * Like decryptLink0 on slot 3; getPlayerChannel uses it for its failure message.
     */
    private static String decryptLink2(int key, long seed) {
        AntibotBungee.Linkage linkage = AntibotBungee.Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = AntibotBungee.Linkage.keep(3, AntibotBungee.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = AntibotBungee.Linkage.keep(3, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw AntibotBungee.Linkage.pass(thrown);
        }
    }

    /**
     * Like decryptLink0 on slot 4; it gives the constructor's first string argument.
     */
    private static String decryptLink3(int key, long seed) {
        AntibotBungee.Linkage linkage = AntibotBungee.Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = AntibotBungee.Linkage.keep(4, AntibotBungee.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = AntibotBungee.Linkage.keep(4, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw AntibotBungee.Linkage.pass(thrown);
        }
    }

    /**
     * Like decryptLink0 on slot 5; it gives the first argument of BotResourceVerifier.
     */
    private static String decryptLink4(int key, long seed) {
        AntibotBungee.Linkage linkage = AntibotBungee.Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = AntibotBungee.Linkage.keep(5, AntibotBungee.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = AntibotBungee.Linkage.keep(5, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw AntibotBungee.Linkage.pass(thrown);
        }
    }

    /**
     * Like decryptLink0 on slot 6; it gives the verifier's second argument.
     */
    private static String decryptLink5(int key, long seed) {
        AntibotBungee.Linkage linkage = AntibotBungee.Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = AntibotBungee.Linkage.keep(6, AntibotBungee.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = AntibotBungee.Linkage.keep(6, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw AntibotBungee.Linkage.pass(thrown);
        }
    }

    /**
     * Like decryptLink0 on slot 7; it gives the verifier's third argument, whose seed is seedA XOR
     * seedB.
     */
    private static String decryptLink6(int key, long seed) {
        AntibotBungee.Linkage linkage = AntibotBungee.Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = AntibotBungee.Linkage.keep(7, AntibotBungee.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = AntibotBungee.Linkage.keep(7, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw AntibotBungee.Linkage.pass(thrown);
        }
    }

    /**
     * Like decryptLink0 on slot 8; it gives the fourth argument, and its index is keyIndex-free:
     * maskA AND maskB.
     */
    private static String decryptLink7(int key, long seed) {
        AntibotBungee.Linkage linkage = AntibotBungee.Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = AntibotBungee.Linkage.keep(8, AntibotBungee.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = AntibotBungee.Linkage.keep(8, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw AntibotBungee.Linkage.pass(thrown);
        }
    }

    /**
     * Like decryptLink0 on slot 9; it gives the verifier's fifth argument.
     */
    private static String decryptLink8(int key, long seed) {
        AntibotBungee.Linkage linkage = AntibotBungee.Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = AntibotBungee.Linkage.keep(9, AntibotBungee.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = AntibotBungee.Linkage.keep(9, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw AntibotBungee.Linkage.pass(thrown);
        }
    }

    /**
     * Like decryptLink0 on slot 10; it gives the sixth argument, with seed seedG XOR seedH.
     */
    private static String decryptLink9(int key, long seed) {
        AntibotBungee.Linkage linkage = AntibotBungee.Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = AntibotBungee.Linkage.keep(10, AntibotBungee.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = AntibotBungee.Linkage.keep(10, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw AntibotBungee.Linkage.pass(thrown);
        }
    }

    /**
     * Like decryptLink0 on slot 11; it gives the seventh and last argument, with seed seedI XOR
     * seedJ.
     */
    private static String decryptLink10(int key, long seed) {
        AntibotBungee.Linkage linkage = AntibotBungee.Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = AntibotBungee.Linkage.keep(11, AntibotBungee.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = AntibotBungee.Linkage.keep(11, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw AntibotBungee.Linkage.pass(thrown);
        }
    }

    /**
     * Caches the handle in slot 1. A ReflectiveOperationException is turned into a LinkageError by
     * failure and cached, so get rethrows it inside the caller's try, and that decryptLink method
     * caches it in its own slot as well.
     */
    private static MethodHandle bootstrapHandle() {
        AntibotBungee.Linkage cached = AntibotBungee.Linkage.cells.get(1);
        if (cached == null) {
            try {
                cached = AntibotBungee.Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotBungee.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                cached = AntibotBungee.Linkage.keep(1, (MethodHandle)null, AntibotBungee.Linkage.failure(error));
            } catch (LinkageError error) {
                cached = AntibotBungee.Linkage.keep(1, (MethodHandle)null, error);
            }
        }

        return (MethodHandle)cached.get();
    }

    private static MethodType bootstrapType() {
        // The (Lookup, String, MethodType)Object type matches the signature of the bootstrap
        // method.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches one linked call site or its linkage failure per slot.
    private static final class Linkage {
        /**
         * get returns this only when error is null.
         */
        final Object value;
        final LinkageError error;
        /**
         * Twelve slots: 0 and 2 to 11 for the decryptLink methods, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<AntibotBungee.Linkage> cells = new AtomicReferenceArray(12);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static AntibotBungee.Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null makes the first writer win; reading the slot back gives
            // every racing thread the same Linkage even if each built its own.
            cells.compareAndSet(slot, null, new AntibotBungee.Linkage(value, error));
            return (AntibotBungee.Linkage)cells.get(slot);
        }

        Object get() {
            // A cached failure is thrown anew on each access instead of returning a value.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            // Calls bootstrap with (lookup, name, type), and then requires a CallSite whose target
            // type equals args[2].
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass as they are, and any other Throwable, such as the RuntimeException
                // from bootstrap, becomes a BootstrapMethodError, which is a LinkageError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The handle must take at least two parameters, starting with a Lookup; otherwise
                // a bare BootstrapMethodError is thrown.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = bootstrap.invokeWithArguments(args);
                    // invoke on the identity handle for the class in args[2] converts the result
                    // to that type, unboxing it when the class is primitive.
                    return MethodHandles.identity((Class)args[2]).invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException source) {
            // A cause that is already a LinkageError is returned as it is.
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError)source.getCause();
            } else {
                // IncompatibleClassChangeError is the default, replaced by the matching error for
                // an IllegalAccess, NoSuchMethod or NoSuchField exception, so a
                // NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
                // exception.
                LinkageError result = new IncompatibleClassChangeError(source.getMessage());
                if (source instanceof IllegalAccessException) {
                    result = new IllegalAccessError(source.getMessage());
                }

                if (source instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(source.getMessage());
                }

                if (source instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(source.getMessage());
                }

                ((LinkageError)result).initCause(source.getCause() == null ? source : source.getCause());
                return (LinkageError)result;
            }
        }

        /**
         * Same erased-cast throw as rethrow, used by the decryptLink methods to pass on what a
         * throws without wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable source) throws T {
            throw (T)source;
        }
    }
}
