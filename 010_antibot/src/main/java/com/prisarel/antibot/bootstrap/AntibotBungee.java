/*
 * Bootstraps the anti-bot module on a BungeeCord proxy. The constructor hands AbstractBootstrap
 * the loader, one resolved text and a ResourceIntegrityChecker built from seven more, then
 * attaches an AntiBotPlugin that calls back into this object. The overrides supply the guard, the
 * packet encoder, listener registration and the first listener's port, and openChannel reaches a
 * player's Netty Channel by reading a ChannelWrapper field of UserConnection through reflection.
 * Each text comes from an index and a key: the static initializer fills encodedStrings, and the
 * linkString methods resolve each index through a cached call site of type (int, long) -> String,
 * matching method a, which decrypts and caches. Class initialization must finish before any
 * instance exists, because the constructor already reads these tables.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.DetailMessageDecoder;
import com.prisarel.antibot.ResourceIntegrityChecker;
import com.prisarel.antibot.CaptchaLogStringDecoder;
import com.prisarel.antibot.PacketWriter;
import com.prisarel.antibot.LookupMessages;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.ChannelHandler2;
import com.prisarel.antibot.BotSession;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.ErrorFactory;
import com.prisarel.antibot.HintStringDecoder;
import com.prisarel.antibot.FailureTextDecoder;
import com.prisarel.antibot.BotListener;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.Listener2;
import com.prisarel.antibot.ConsoleLogger;
import com.prisarel.antibot.MethodNameStrings;
import com.prisarel.antibot.ProfileSettings;
import com.prisarel.antibot.StringDecoderQ;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ErrorStringDecoder;
import com.prisarel.antibot.ActionStrings;
import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.ComponentEncoder;
import com.prisarel.antibot.BungeeBotGuard;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.AbstractBootstrap;
import com.prisarel.antibot.loader.platform.BungeeLoader;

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

public class AntibotBungee
        extends AbstractBootstrap
        implements ChannelBridge {

    /**
     * The ChannelWrapper field of UserConnection, looked up once at class load; openChannel reads
     * it, and isOpen treats null as a failed lookup.
     */
    private static final Field connectionField;
    /**
     * The index, key and mask fields that follow are argument pairs for the linkString methods; a
     * key and its mask are combined only at the call site, as in linkString1(platformClassIndex,
     * platformClassKey ^ platformClassMask).
     */
    private static int platformClassIndex = (0 >>> 155 | 0 << ~155 + 1) & ~0;
    private static long platformClassKey;
    private static long platformClassMask;
    private static int firstResourceIndex;
    private static long firstResourceKey;
    private static long firstResourceMask;
    private static int secondResourceIndex;
    private static long secondResourceKey;
    private static long secondResourceMask;
    private static int thirdResourceIndex;
    private static long thirdResourceKey;
    private static long thirdResourceMask;
    private static int fourthResourceIndex;
    private static long fourthResourceKey;
    private static long fourthResourceMask;
    private static int fifthResourceIndex;
    private static int fifthResourceIndexMask;
    private static long fifthResourceKey;
    private static int sixthResourceIndex;
    private static long sixthResourceKey;
    private static long sixthResourceMask;
    private static int seventhResourceIndex;
    private static long seventhResourceKey;
    private static long seventhResourceMask;
    private static int warningPrefixIndex;
    private static long warningPrefixKey;
    private static long warningPrefixMask;
    private static int warningSuffixIndex;
    private static long warningSuffixKey;
    private static int warningArgCount;
    /**
     * Milliseconds isOpen sleeps after logging the missing-field warning, before it returns.
     */
    private static long warningDelay;
    private static int missingFieldResult;
    private static int presentFieldResult;
    /**
     * Length of the extra Listener2 array that close passes to register.
     */
    private static int listenerCount;
    /**
     * Fallback port returned by getProtocolVersion when no listener yields an InetSocketAddress.
     */
    private static int defaultPort;
    private static int channelErrorIndex;
    private static int channelErrorIndexMask;
    private static long channelErrorKey;
    /**
     * Length of the array newHandlers returns.
     */
    private static int handlerCount;
    private static int decodedStringCount;
    private static int encodedStringCount;
    /**
     * Position passed to ReflectionUtil.findFieldByIndex when locating connectionField.
     */
    private static int channelOffset;
    private static long keySeed;
    /**
     * Lazily filled by a; a null slot means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts written by initStrings and read by a at the same index.
     */
    private static String[] encodedStrings;

    static {
        // The pattern x >>> n | x << ~n + 1 rotates x right by n, because ~n + 1 equals -n and
        // Java uses only the low 5 bits of an int shift distance. For example, 0 >>> 155 shifts by
        // 155 & 31 = 27, and the left shift by -155 shifts by 5.
        platformClassKey = Long.reverse(437411885598059245L);
        platformClassMask = Long.reverse(288230376151711744L);
        firstResourceIndex = 4194304 >>> 150 | 4194304 << ~150 + 1;
        firstResourceKey = Long.reverse(437411885598059245L);
        firstResourceMask = Long.reverse(288230376151711744L);
        secondResourceIndex = 16777216 >>> 23 | 16777216 << ~23 + 1;
        secondResourceKey = Long.reverse(437411885598059245L);
        secondResourceMask = Long.reverse(288230376151711744L);
        thirdResourceIndex = Integer.reverse(-1073741824);
        thirdResourceKey = Long.reverse(437411885598059245L);
        thirdResourceMask = Long.reverse(288230376151711744L);
        fourthResourceIndex = Integer.reverse(536870912);
        fourthResourceKey = Long.reverse(437411885598059245L);
        fourthResourceMask = Long.reverse(288230376151711744L);
        fifthResourceIndex = 81920 >>> 174 | 81920 << ~174 + 1;
        fifthResourceIndexMask = -1 >>> 239 | -1 << ~239 + 1;
        fifthResourceKey = Long.reverse(149181509446347501L);
        sixthResourceIndex = 6 >>> 96 | 6 << -96;
        sixthResourceKey = Long.reverse(437411885598059245L);
        sixthResourceMask = Long.reverse(288230376151711744L);
        seventhResourceIndex = Integer.reverse(-536870912);
        seventhResourceKey = Long.reverse(437411885598059245L);
        seventhResourceMask = Long.reverse(288230376151711744L);
        warningPrefixIndex = Integer.reverse(268435456);
        warningPrefixKey = Long.reverse(437411885598059245L);
        warningPrefixMask = Long.reverse(288230376151711744L);
        warningSuffixIndex = Integer.reverse(-1879048192);
        warningSuffixKey = Long.reverse(149181509446347501L);
        warningArgCount = Integer.reverse(0);
        warningDelay = Long.reverse(1281274093986906112L);
        // Rotating zero gives 0, and reversing Integer.MIN_VALUE moves its single top bit to bit
        // 0, giving 1. So isOpen returns false when connectionField is null and true otherwise.
        missingFieldResult = 0 >>> 40 | 0 << -40;
        presentFieldResult = Integer.reverse(Integer.MIN_VALUE);
        // listenerCount, handlerCount, warningArgCount and channelOffset all come out as 0, since
        // reversing or rotating zero yields zero.
        listenerCount = Integer.reverse(0);
        defaultPort = Integer.reverse(-1144651776);
        channelErrorIndex = (-1610612736 >>> 188 | -1610612736 << ~188 + 1) & ~0;
        channelErrorIndexMask = (-1 >>> 175 | -1 << ~175 + 1) & ~0;
        channelErrorKey = Long.reverse(149181509446347501L);
        handlerCount = Integer.reverse(0);
        decodedStringCount = 369098752 >>> 217 | 369098752 << ~217 + 1;
        encodedStringCount = Integer.reverse(-805306368);
        channelOffset = (0 >>> 36 | 0 << -36) & ~0;
        // Both arrays must exist before initStrings runs, because it writes encodedStrings and a
        // later reads both tables by index.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initStrings();
        // Runs last. If this yields null, isOpen logs a warning and openChannel has no field to
        // read.
        connectionField = ReflectionUtil.findFieldByIndex(UserConnection.class, ChannelWrapper.class, channelOffset);
    }

    public AntibotBungee(BungeeLoader loader) {
        // Each linkStringN receives an index and a key that is usually the XOR of two static
        // longs. The fifth checker argument differs: its index is ANDed with
        // fifthResourceIndexMask and its key is passed without a mask.
        super(
                loader,
                linkString1(platformClassIndex, platformClassKey ^ platformClassMask),
                new ResourceIntegrityChecker(
                        linkString2(firstResourceIndex, firstResourceKey ^ firstResourceMask),
                        linkString3(secondResourceIndex, secondResourceKey ^ secondResourceMask),
                        linkString4(thirdResourceIndex, thirdResourceKey ^ thirdResourceMask),
                        linkString5(fourthResourceIndex, fourthResourceKey ^ fourthResourceMask),
                        linkString6(fifthResourceIndex & fifthResourceIndexMask, fifthResourceKey),
                        linkString7(sixthResourceIndex, sixthResourceKey ^ sixthResourceMask),
                        linkString8(seventhResourceIndex, seventhResourceKey ^ seventhResourceMask)
                )
        );
        // The module is attached only after super returns, because AntiBotPlugin takes this
        // bootstrap as its argument.
        setModule(new AntiBotPlugin(this));
    }

    @Override
    public boolean isOpen() {
        try {
            // Without the field, the method logs a resolved prefix, the core's name and a resolved
            // suffix with an empty argument array. It then waits warningDelay milliseconds and
            // returns false.
            if (connectionField == null) {
                // the channel field was not found on UserConnection
                ConsoleLogger.warn(linkString9(warningPrefixIndex, warningPrefixKey ^ warningPrefixMask)
                        + getCore().getName() + linkString10(warningSuffixIndex, warningSuffixKey),
                        new Object[warningArgCount]);
                // An InterruptedException from this sleep lands in the catch below and leaves
                // unchecked through rethrow.
                Thread.sleep(warningDelay);
                return missingFieldResult != 0;
            }
            return presentFieldResult != 0;
        } catch (Throwable thrown) {
            // rethrow passes the original Throwable through unchanged, checked or not, so callers
            // never see a wrapper.
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean isVerificationRequired() {
        // Delegates entirely to BungeeBotGuard.checkAndPrompt with this bootstrap's context.
        return BungeeBotGuard.checkAndPrompt(getContext());
    }

    @Nullable
    @Override
    public ChannelHandler2 getProfile() {
        // Every call builds a fresh guard around the current module and repeats the frontend
        // initializer injection on it before returning it.
        BungeeBotGuard guard = new BungeeBotGuard((AntiBotPlugin) getModule());
        guard.injectFrontendInitializer();
        return guard;
    }

    @Override
    protected ProfileSettings[] newHandlers() {
        // handlerCount is 0, so this always returns an empty array.
        return new ProfileSettings[handlerCount];
    }

    @Override
    public PacketWriter getSession() {
        // Creates a new ComponentEncoder on every call; nothing is cached.
        return new ComponentEncoder();
    }

    @Override
    public Channel openChannel(BotSession session) {
        // The session must provide a ProxiedPlayer; anything else fails here with
        // ClassCastException.
        ProxiedPlayer player = (ProxiedPlayer) session.provide();
        ChannelWrapper wrapper;
        try {
            // Requires connectionField to be non-null, which is the condition isOpen reports on.
            wrapper = (ChannelWrapper) connectionField.get(player);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an unchecked RuntimeException that carries a resolved
            // message and the original cause.
            throw new RuntimeException(linkString0(channelErrorIndex & channelErrorIndexMask, channelErrorKey), e);
        }
        // The wrapper's handle is the player's underlying Netty Channel.
        return wrapper.getHandle();
    }

    @Override
    public void close() {
        AntiBotPlugin plugin = (AntiBotPlugin) getModule();
        // The BotListener is registered before the host starts, with an empty extra-listener array
        // because listenerCount is 0.
        register(new BotListener(plugin), new Listener2[listenerCount]);
        plugin.getHost().start();
    }

    @Override
    public int getProtocolVersion() {
        // For example, a first listener bound to an InetSocketAddress on port P returns P. A null
        // collection, an empty collection or a non-Inet socket address on that first listener
        // falls through to defaultPort.
        Collection<ListenerInfo> listeners = getCore().getConfig().getListeners();
        if (listeners != null) {
            // only the first listener is considered
            Iterator<ListenerInfo> iterator = listeners.iterator();
            if (iterator.hasNext()) {
                SocketAddress address = iterator.next().getSocketAddress();
                if (address instanceof InetSocketAddress) {
                    return ((InetSocketAddress) address).getPort();
                }
            }
        }
        return defaultPort;
    }

    /**
     * Called once from the static initializer. passes is 1, so the loop runs only with pass 0, and
     * the case 0 branch writes slots 0 through 10, each from a decoder call given the byte 105 and
     * a per-call int.
     */
    private static void initStrings() {
        try {
            keySeed = -5236321068133676960L;
            // The 64-bit key is split into eight bytes, most significant first. keyBytes[0] takes
            // bits 63..56, and keyBytes[i] shifts left by 8 * i and keeps the top byte, so i = 1
            // yields bits 55..48.
            long key = keySeed ^ 0x6819c238f770d2bcL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an IV of eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0: {
                        encodedStrings[0] = ErrorMessageDecoder.decode("", (byte) 105, 65);
                        encodedStrings[1] = CaptchaLogStringDecoder.restore("", (byte) 105, 70);
                        encodedStrings[2] = StringDecoderQ.expand("", (byte) 105, 69);
                        encodedStrings[3] = DetailMessageDecoder.unmask("", (byte) 105, 67);
                        encodedStrings[4] = ErrorMessageDecoder.decode("", (byte) 105, 65);
                        encodedStrings[5] = MethodNameStrings.decrypt("", (byte) 105, 66);
                        encodedStrings[6] = CipherErrorMessages.decode("", (byte) 105, 65);
                        encodedStrings[7] = StringDecoder14.restore("", (byte) 105, 70);
                        encodedStrings[8] = ActionStrings.restore("", (byte) 105, 70);
                        encodedStrings[9] = DescriptorDecoder2.resolve("", (byte) 105, 68);
                        encodedStrings[10] = ErrorFactory.restore("", (byte) 105, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoder14.resolve("", (byte) 105, 68);
                        encodedStrings[1] = ErrorMessages.resolve("", (byte) 105, 68);
                        encodedStrings[2] = HintStringDecoder.expand("", (byte) 105, 69);
                        encodedStrings[3] = ErrorMessageDecoder.decode("", (byte) 105, 65);
                        encodedStrings[4] = ErrorStringDecoder.decode("", (byte) 105, 65);
                        encodedStrings[5] = FailureTextDecoder.restore("", (byte) 105, 70);
                        encodedStrings[6] = DescriptorDecoder.restore("", (byte) 105, 70);
                        encodedStrings[7] = MessageDecoder.restore("", (byte) 105, 70);
                        encodedStrings[8] = ErrorMessageDecoder.expand("", (byte) 105, 69);
                        encodedStrings[9] = LookupMessages.expand("", (byte) 105, 69);
                        encodedStrings[10] = ActionStrings.decrypt("", (byte) 105, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = HintStringDecoder.restore("", (byte) 105, 70);
                        break;
                    }
                    default: {
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ByteStringDecoder.decrypt("", (byte) 105, 66);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure escapes unchanged through rethrow, which makes initialization of this
            // class fail.
            throw rethrow(thrown);
        }
    }

    /**
     * The incoming key is XORed with two constants to form a DES key. encodedStrings[index] is
     * Base64-decoded, decrypted and stored as UTF-8 in decodedStrings. The key only matters on the
     * first call for an index; later calls return the cached text whatever key they pass.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x20L;
        key ^= 0x6819c238f770d2bcL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failures creating the cipher or the key factory become a RuntimeException with a
                // resolved message. Key, padding and block-size errors from init and doFinal
                // propagate as declared.
                throw new RuntimeException(StringDecoder10.resolve("", (byte) 18, 68));
            }
            byte[] key1 = new byte[8];
            // Same most-significant-first byte layout as in initStrings.
            key1[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                key1[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(key1)), new IvParameterSpec(new byte[8]));
            // If doFinal throws, the slot stays null, so the next call with this index tries
            // again.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap for the string call sites
    private static Object g(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Builds a MutableCallSite targeting a static method of this class, found by name and by a
        // method descriptor resolved through this class's loader. asType adapts it to the
        // requested call-site type. Any lookup failure becomes a RuntimeException whose message
        // includes the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(AntibotBungee.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ConfigStringDecoder.restore("", (byte) 98, 70),
                            AntibotBungee.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStringDecoder.unmask("", (byte) 98, 67) + name
                    + StringDecoderE.resolve("", (byte) 98, 68) + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so checked exceptions leave without being declared or wrapped. The
     * RuntimeException return type lets callers write throw rethrow(x), so the compiler sees that
     * the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this method's call site. The first call builds it through linkHandle and
     * Linkage.site and stores either the site or the LinkageError; later calls reuse that result.
     * invokeExact needs exactly (int, long) -> String, the type that stringSiteType gives and site
     * checks. openChannel uses this method for its error message.
     */
    private static String linkString0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle that every linkString method shares: a static method of
     * this class with the bootstrapType signature. A ReflectiveOperationException is turned into a
     * LinkageError by Linkage.failure and cached, so a failed lookup is rethrown on later calls
     * instead of retried.
     */
    private static MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotBungee.class, "", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, (Object) null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, (Object) null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) -> Object, the same shape as g.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // (int, long) -> String, the type every linkString call site must have.
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as linkString0, using cell 2; the constructor passes its result straight to
     * super.
     */
    private static String linkString1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; supplies the first ResourceIntegrityChecker argument.
     */
    private static String linkString2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; supplies the second ResourceIntegrityChecker argument.
     */
    private static String linkString3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; supplies the third ResourceIntegrityChecker argument.
     */
    private static String linkString4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; supplies the fourth ResourceIntegrityChecker argument.
     */
    private static String linkString5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; supplies the fifth ResourceIntegrityChecker argument, the one with the masked index.
     */
    private static String linkString6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; supplies the sixth ResourceIntegrityChecker argument.
     */
    private static String linkString7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; supplies the seventh ResourceIntegrityChecker argument.
     */
    private static String linkString8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; supplies the prefix of isOpen's warning.
     */
    private static String linkString9(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; supplies the suffix of isOpen's warning.
     */
    private static String linkString10(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Each instance holds either a linked value or a LinkageError. cells has 12 slots: cell 1 for
     * linkHandle, cell 0 for linkString0, and cells 2 through 11 for linkString1 through
     * linkString10.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result, so threads racing to link one cell
            // all get the same Linkage. A losing thread's result is dropped, and it returns the
            // winner's.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown on every call, so a cell that failed to link never
            // retries.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type in arguments[2]. A non-CallSite result is rejected with
         * ClassCastException and a type mismatch with WrongMethodTypeException. Errors pass
         * through untouched, and any other Throwable is wrapped in BootstrapMethodError.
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
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the default
         * IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError according to the exception's type. Its cause is set to the original
         * cause, or to the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((Throwable) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * The same unchecked rethrow as the outer rethrow, so Throwables from invokeExact leave
         * the linkString methods unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
