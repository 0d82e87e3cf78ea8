/*
 * Starts the antibot on a BungeeCord proxy. The static initializer fills the encrypted string
 * table and looks up the player connection field by reflection. The constructor then passes the
 * plugin, a text and a ResourceVerifier built from six texts to AbstractBootstrap, and installs an
 * AntiBotLauncher as the listener. Each text comes from an accessor that links a call site once
 * per slot in AnchorVault.cells and invokes it with an (int, long) pair. The overridden methods
 * report the listening port and a player's Netty channel, say whether the connection field was
 * found, and register listeners before starting the network guard.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.AntiBotLauncher;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.AntibotSession;
import com.prisarel.antibot.ChatMessageType2;
import com.prisarel.antibot.AbstractBootstrap;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.AntiBotListener2;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.BotSession;
import com.prisarel.antibot.ErrorLogger;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderD3;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.ResourceVerifier;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.ChatComponentEncoder;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.SessionWrapper;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringCodec2;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.MessageKeys;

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
 * Implements the ConnectionHandler callbacks on top of AbstractBootstrap. The listener set in the
 * constructor must remain an AntiBotLauncher, because getProfile and disconnect cast getListener()
 * to that type.
 */
public class AntibotBungee extends AbstractBootstrap implements ConnectionHandler {
    private static int verifierMask1;
    /**
     * Number of milliseconds passed to Thread.sleep in isActive when the connection field is
     * missing.
     */
    private static long sleepDelay;
    /**
     * Rotating zero by any distance still gives zero, so superArgumentText receives 0 as its index
     * and superTextKey as its key.
     */
    private static int superTextIndex = 0 >>> 43 | 0 << -43;
    private static int decodedCount;
    private static int verifierIndex0;
    private static int verifierIndex1;
    private static long verifierKey5;
    private static int missingSuffixIndex;
    private static int channelErrorIndex;
    /**
     * Cache of decrypted texts, parallel to encodedStrings and filled lazily by a. A null slot
     * means that index has not been decoded yet.
     */
    private static String[] decodedStrings;
    private static int verifierMask4;
    private static int enabledFlag;
    private static long missingPrefixSeed;
    private static long verifierSeed0;
    private static long channelErrorMask;
    /**
     * The ChannelWrapper field resolved on UserConnection at class load. It may be null, which
     * isActive tests for.
     */
    private static final Field connectionField;
    /**
     * Index passed to ReflectionHelper.findFieldByIndex when connectionField is resolved.
     */
    private static int fieldIndex;
    /**
     * Port that getStatus returns when it finds no usable listener address.
     */
    private static int portSeed;
    private static long channelErrorSeed;
    /**
     * Base64 ciphertexts written by loadEncodedStrings. The method a decodes entry i into
     * decodedStrings[i].
     */
    private static String[] encodedStrings;
    private static int missingSuffixMask;
    private static int verifierIndex3;
    private static long verifierKey3;
    /**
     * isActive returns firedFlag != 0 on the missing-field path and enabledFlag != 0 otherwise.
     */
    private static int firedFlag;
    private static int encodedCount;
    private static int verifierIndex5;
    private static int verifierIndex4;
    private static int missingPrefixIndex;
    private static long keySeed;
    private static int verifierMask3;
    private static long missingPrefixMask;
    private static long superTextKey = Long.reverse(8337503266254234276L);
    private static long verifierKey2;
    private static long missingSuffixKey;
    private static int verifierIndex2;
    private static long verifierKey4;
    private static long verifierMask0;
    /**
     * Length of the ChatMessageType2 array that disconnect passes to registerListener.
     */
    private static int messageTypeCount;
    private static long verifierKey1;

    static {
        // Each x >>> n | x << -n (and x << ~n + 1, which equals -n) rotates x right by n. Java
        // masks int shift counts to five bits, so a distance of 236 acts as 12. Long.reverse and
        // Integer.reverse reverse the bit order of their literal.
        verifierIndex0 = (4096 >>> 236 | 4096 << ~236 + 1) & ~0;
        verifierSeed0 = Long.reverse(8049272890102522532L);
        verifierMask0 = Long.reverse(2017612633061982208L);
        verifierIndex1 = (8192 >>> 140 | 8192 << -140) & ~0;
        verifierMask1 = Integer.reverse(-1);
        verifierKey1 = Long.reverse(8337503266254234276L);
        verifierIndex2 = (12 >>> 34 | 12 << ~34 + 1) & ~0;
        verifierKey2 = Long.reverse(8337503266254234276L);
        verifierIndex3 = Integer.reverse(536870912);
        verifierMask3 = (-1 >>> 129 | -1 << -129) & ~0;
        verifierKey3 = Long.reverse(8337503266254234276L);
        verifierIndex4 = Integer.reverse(-1610612736);
        verifierMask4 = Integer.reverse(-1);
        verifierKey4 = Long.reverse(8337503266254234276L);
        verifierIndex5 = Integer.reverse(1610612736);
        verifierKey5 = Long.reverse(8337503266254234276L);
        missingPrefixIndex = (229376 >>> 207 | 229376 << ~207 + 1) & ~0;
        missingPrefixSeed = Long.reverse(8049272890102522532L);
        missingPrefixMask = Long.reverse(2017612633061982208L);
        missingSuffixIndex = Integer.reverse(268435456);
        missingSuffixMask = Integer.reverse(-1);
        missingSuffixKey = Long.reverse(8337503266254234276L);
        sleepDelay = Long.reverse(1281274093986906112L);
        firedFlag = Integer.reverse(0);
        enabledFlag = 8192 >>> 13 | 8192 << ~13 + 1;
        messageTypeCount = 0 >>> 167 | 0 << -167;
        portSeed = (1037041670 >>> 20 | 1037041670 << ~20 + 1) & ~0;
        channelErrorIndex = Integer.reverse(-1879048192);
        channelErrorSeed = Long.reverse(8049272890102522532L);
        channelErrorMask = Long.reverse(2017612633061982208L);
        decodedCount = Integer.reverse(1342177280);
        encodedCount = Integer.reverse(1342177280);
        fieldIndex = Integer.reverse(0);
        // Both tables are allocated before loadEncodedStrings writes to encodedStrings. Their
        // lengths come from the same literal, so the indexes line up.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must complete before any text accessor runs, because a decodes from encodedStrings. A
        // failure here stops the class from initializing.
        loadEncodedStrings();
        // Assigned last; a static final field must be set exactly once in the initializer.
        connectionField = ReflectionHelper.findFieldByIndex(UserConnection.class, ChannelWrapper.class, fieldIndex);
    }

    public AntibotBungee(BungeeLoader plugin) {
        // These arguments are evaluated before the superclass constructor runs, which works
        // because they are all static calls. Each verifier text gets an index, ANDed with its mask
        // where one exists, and a key; verifierText0's key is its seed XORed with its mask.
        super(
                plugin,
                superArgumentText(superTextIndex, superTextKey),
                new ResourceVerifier(
                        verifierText0(verifierIndex0, verifierSeed0 ^ verifierMask0),
                        verifierText1(verifierIndex1 & verifierMask1, verifierKey1),
                        verifierText2(verifierIndex2, verifierKey2),
                        verifierText3(verifierIndex3 & verifierMask3, verifierKey3),
                        verifierText4(verifierIndex4 & verifierMask4, verifierKey4),
                        verifierText5(verifierIndex5, verifierKey5)
                )
        );
        // Installed after super returns. getProfile and disconnect later cast getListener() back
        // to AntiBotLauncher.
        setListener(new AntiBotLauncher(this));
    }

    @Override
    public int getStatus() {
        // Reads the proxy's configured listeners through the scheduler from the base class.
        Collection<ListenerInfo> listeners = getScheduler().getConfig().getListeners();
        if (listeners != null) {
            // Only the first listener is looked at, because the loop returns on its first pass
            // either way. Example: with a first listener bound to an InetSocketAddress on port
            // 25577, the result is 25577. If the first address is another SocketAddress kind,
            // portSeed is returned and later listeners are never checked.
            for (ListenerInfo listener : listeners) {
                SocketAddress address = listener.getSocketAddress();
                if (address instanceof InetSocketAddress) {
                    return ((InetSocketAddress) address).getPort();
                }
                return portSeed;
            }
        }
        // Reached when the collection is null or empty.
        return portSeed;
    }

    @Override
    public StringCodec2 getSession() {
        // Builds a new encoder on every call; no instance is shared between callers.
        return new ChatComponentEncoder();
    }

    private static void loadEncodedStrings() {
        try {
            // keySeed is stored in a static field and XORed with a fixed mask to form the 64-bit
            // key.
            keySeed = 2685409059577998838L;
            long key = keySeed ^ 0x39d6afebf6d7d29cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the key into 8 bytes, most significant first. For a key of
            // 0x1122334455667788, index 3 shifts left by 24 to get 0x4455667788000000, then right
            // by 56 to get 0x44.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // round selects which group of entries the switch writes; the loop runs rounds times.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecoderE2.decodeFifth("",
                                (byte) 125, 69);
                        encodedStrings[1] = StringDecoderC.decodeThird("",
                                (byte) 125, 67);
                        encodedStrings[2] = StringDecoderD.decodeSixth("",
                                (byte) 125, 70);
                        encodedStrings[3] = StringDecoderB.decodeSixth("",
                                (byte) 125, 70);
                        encodedStrings[4] = StringDecoderA2.decodeFourth("",
                                (byte) 125, 68);
                        encodedStrings[5] = StringDecoderC3.decodeFourth("",
                                (byte) 125, 68);
                        encodedStrings[6] = StringDecoderG.decodeThird("",
                                (byte) 125, 67);
                        encodedStrings[7] = StringDecoder2.decodeFirst("",
                                (byte) 125, 65);
                        encodedStrings[8] = StringDecoderH.decodeFourth("",
                                (byte) 125, 68);
                        encodedStrings[9] = StringDecoderH2.decodeFirst("",
                                (byte) 125, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderH2.decodeSixth("",
                                (byte) 125, 70);
                        encodedStrings[1] = StringDecoderI.decodeThird("",
                                (byte) 125, 67);
                        encodedStrings[2] = MessageKeys.decodeSecond("",
                                (byte) 125, 66);
                        encodedStrings[3] = StringDecoderH2.decodeThird("",
                                (byte) 125, 67);
                        encodedStrings[4] = StringDecoderB3.decodeFifth("",
                                (byte) 125, 69);
                        encodedStrings[5] = MessageKeys.decodeFirst("",
                                (byte) 125, 65);
                        encodedStrings[6] = StringDecoderD3.decodeFourth("",
                                (byte) 125, 68);
                        encodedStrings[7] = MessageKeys.decodeSixth("",
                                (byte) 125, 70);
                        encodedStrings[8] = StringDecoderG.decodeSixth("",
                                (byte) 125, 70);
                        encodedStrings[9] = StringDecoderC.decodeThird("",
                                (byte) 125, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderI.decodeFirst("",
                                (byte) 125, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderD.decodeSecond("",
                                (byte) 125, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, whether checked or not.
            throw fogErase(thrown);
        }
    }

    // Bootstrap for the string call sites; links them to a(int, long)
    private static Object g(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Builds a MutableCallSite whose target is a static method of this class found by name and
        // descriptor. The target is adapted with asType to the caller's requested type, so a
        // signature mismatch fails here instead of at invocation.
        try {
            return new MutableCallSite(lookup.findStatic(AntibotBungee.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderH2.decodeSecond("",
                    (byte) 40, 66), AntibotBungee.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the requested name and type in the
            // message and the original exception as the cause.
            throw new RuntimeException(StringDecoderD.decodeSecond("",
                    (byte) 40, 66) + name + StringDecoderC4.decodeFifth("", (byte) 40, 69)
                    + type.toString(), e);
        }
    }

    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants before the key bytes are derived. The cache
        // check comes next, so an index that is already cached returns without using the cipher.
        long mixedKey = key ^ 0x38L ^ 0x39d6afebf6d7d29cL;
        // Two threads racing on the same null slot will both decrypt and store equal text, so the
        // race only costs extra work. An index outside the table length throws
        // ArrayIndexOutOfBoundsException.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If the cipher or key factory cannot be obtained, a new exception is thrown and
                // the original cause is dropped.
                throw new RuntimeException(StringDecoderC3.decodeFourth("",
                        (byte) 113, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (mixedKey << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted and read as UTF-8. The result is stored, so
            // later calls return the same String instance.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    @Nullable
    public AntibotSession getProfile() {
        // Wraps the launcher installed in the constructor and installs its frontend initializer
        // before returning it. Each call repeats both steps on a new wrapper.
        SessionWrapper profile = new SessionWrapper((AntiBotLauncher) getListener());
        profile.installFrontendInitializer();
        return profile;
    }

    @Override
    public boolean isBlocked() {
        // Delegates entirely to SessionWrapper.checkLicense, using the base class cache.
        return SessionWrapper.checkLicense(getCache());
    }

    @Override
    public void disconnect() {
        AntiBotLauncher listener = (AntiBotLauncher) getListener();
        // Wraps the same launcher the constructor installed. The ChatMessageType2 array passed
        // with it has messageTypeCount slots, all of them null.
        registerListener(new AntiBotListener2(listener), new ChatMessageType2[messageTypeCount]);
        listener.getNetworkGuard().start();
    }

    @Override
    public Channel openChannel(BotSession network) {
        // The session attachment must be a ProxiedPlayer. Field.get succeeds only when that object
        // is an instance of UserConnection, the class the field was resolved on; otherwise it
        // throws IllegalArgumentException.
        ProxiedPlayer player = (ProxiedPlayer) network.getAttachment();
        ChannelWrapper wrapper;
        try {
            wrapper = (ChannelWrapper) connectionField.get(player);
        } catch (ReflectiveOperationException e) {
            // Access failures from Field.get are wrapped with a fixed message, keeping the
            // original exception as the cause.
            throw new RuntimeException(channelErrorText(channelErrorIndex, channelErrorSeed ^ channelErrorMask), e);
        }
        // Returns the Netty channel held by the player's ChannelWrapper.
        return wrapper.getHandle();
    }

    @Override
    public boolean isActive() {
        try {
            // A null field means the reflective lookup found nothing. In that case the method logs
            // the scheduler's name between two texts, waits sleepDelay milliseconds, then reports
            // firedFlag.
            if (connectionField == null) {
                ErrorLogger.log(missingFieldPrefixText(missingPrefixIndex, missingPrefixSeed ^ missingPrefixMask)
                        + getScheduler().getName()
                        + missingFieldSuffixText(missingSuffixIndex & missingSuffixMask, missingSuffixKey));
                Thread.sleep(sleepDelay);
                return firedFlag != 0;
            }
            return enabledFlag != 0;
        } catch (Throwable thrown) {
            // An InterruptedException from the sleep, and any other throwable, leaves the method
            // unchanged through fogErase.
            throw fogErase(thrown);
        }
    }

    /**
     * The unchecked cast to T is erased, so any throwable, checked ones included, is thrown as it
     * is. The RuntimeException return type only lets callers write throw fogErase(x) so the
     * compiler sees the path end; the method never returns.
     */
    private static <T extends Throwable> RuntimeException fogErase(Throwable fault) throws T {
        throw (T) fault;
    }

    private static String channelErrorText(int index, long key) {
        // Slot 0 holds this accessor's call site. On first use it is linked through bootstrapAtlas
        // with this class's lookup and the (int, long) -> String type. If linking fails, the
        // LinkageError is stored instead, so every later call rethrows that error rather than
        // retrying.
        AnchorVault vault = AnchorVault.cells.get(0);
        if (vault == null) {
            try {
                vault = AnchorVault.retainAnchor(0, AnchorVault.stitchAtlasSite(bootstrapAtlas(),
                        MethodHandles.lookup(), "", keyType()), null);
            } catch (LinkageError error) {
                vault = AnchorVault.retainAnchor(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String type at the call site, which the
            // primitive arguments and the String cast provide. stitchAtlasSite has already checked
            // that the target has this type.
            return (String) ((CallSite) vault.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target throws, without wrapping it.
            throw AnchorVault.sneakyThrow(thrown);
        }
    }

    private static MethodHandle bootstrapAtlas() {
        // Slot 1 caches the bootstrap handle shared by every text accessor: a static method of
        // this class with the (Lookup, String, MethodType) -> Object shape that g also has.
        // Reflective lookup failures are turned into a LinkageError by sealAnchorFailure and
        // cached like any other linkage error.
        AnchorVault vault = AnchorVault.cells.get(1);
        if (vault == null) {
            try {
                vault = AnchorVault.retainAnchor(1, MethodHandles.lookup()
                        .findStatic(AntibotBungee.class, "", atlasType()), null);
            } catch (ReflectiveOperationException e) {
                vault = AnchorVault.retainAnchor(1, null, AnchorVault.sealAnchorFailure(e));
            } catch (LinkageError e) {
                vault = AnchorVault.retainAnchor(1, null, e);
            }
        }
        // Throws the cached LinkageError if the lookup failed.
        return (MethodHandle) vault.get();
    }

    private static MethodType atlasType() {
        // Bootstrap signature: (Lookup, String, MethodType) returning Object.
        Class<?>[] elements = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, elements);
    }

    private static MethodType keyType() {
        // Call-site signature: (int, long) returning String, which every text accessor invokes
        // exactly.
        Class<?>[] elements = {int.class, long.class};
        return MethodType.methodType(String.class, elements);
    }

    private static String missingFieldPrefixText(int index, long key) {
        // Slot 2, linked and cached as in channelErrorText. Its text comes before the scheduler
        // name in isActive's log line.
        AnchorVault vault = AnchorVault.cells.get(2);
        if (vault == null) {
            try {
                vault = AnchorVault.retainAnchor(2, AnchorVault.stitchAtlasSite(bootstrapAtlas(),
                        MethodHandles.lookup(), "", keyType()), null);
            } catch (LinkageError error) {
                vault = AnchorVault.retainAnchor(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) vault.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw AnchorVault.sneakyThrow(thrown);
        }
    }

    private static String missingFieldSuffixText(int index, long key) {
        // Slot 3. Its text follows the scheduler name in isActive's log line.
        AnchorVault vault = AnchorVault.cells.get(3);
        if (vault == null) {
            try {
                vault = AnchorVault.retainAnchor(3, AnchorVault.stitchAtlasSite(bootstrapAtlas(),
                        MethodHandles.lookup(), "", keyType()), null);
            } catch (LinkageError error) {
                vault = AnchorVault.retainAnchor(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) vault.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw AnchorVault.sneakyThrow(thrown);
        }
    }

    private static String superArgumentText(int index, long key) {
        // Slot 4. Supplies the text the constructor passes to AbstractBootstrap.
        AnchorVault vault = AnchorVault.cells.get(4);
        if (vault == null) {
            try {
                vault = AnchorVault.retainAnchor(4, AnchorVault.stitchAtlasSite(bootstrapAtlas(),
                        MethodHandles.lookup(), "", keyType()), null);
            } catch (LinkageError error) {
                vault = AnchorVault.retainAnchor(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) vault.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw AnchorVault.sneakyThrow(thrown);
        }
    }

    private static String verifierText0(int index, long key) {
        // Slot 5. Provides the first ResourceVerifier argument; its key is a seed XORed with a
        // mask.
        AnchorVault vault = AnchorVault.cells.get(5);
        if (vault == null) {
            try {
                vault = AnchorVault.retainAnchor(5, AnchorVault.stitchAtlasSite(bootstrapAtlas(),
                        MethodHandles.lookup(), "", keyType()), null);
            } catch (LinkageError error) {
                vault = AnchorVault.retainAnchor(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) vault.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw AnchorVault.sneakyThrow(thrown);
        }
    }

    private static String verifierText1(int index, long key) {
        // Slot 6. Provides the second ResourceVerifier argument; its index is ANDed with
        // verifierMask1.
        AnchorVault vault = AnchorVault.cells.get(6);
        if (vault == null) {
            try {
                vault = AnchorVault.retainAnchor(6, AnchorVault.stitchAtlasSite(bootstrapAtlas(),
                        MethodHandles.lookup(), "", keyType()), null);
            } catch (LinkageError error) {
                vault = AnchorVault.retainAnchor(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) vault.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw AnchorVault.sneakyThrow(thrown);
        }
    }

    private static String verifierText2(int index, long key) {
        // Slot 7. Provides the third ResourceVerifier argument.
        AnchorVault vault = AnchorVault.cells.get(7);
        if (vault == null) {
            try {
                vault = AnchorVault.retainAnchor(7, AnchorVault.stitchAtlasSite(bootstrapAtlas(),
                        MethodHandles.lookup(), "", keyType()), null);
            } catch (LinkageError error) {
                vault = AnchorVault.retainAnchor(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) vault.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw AnchorVault.sneakyThrow(thrown);
        }
    }

    private static String verifierText3(int index, long key) {
        // Slot 8. Provides the fourth ResourceVerifier argument; its index is masked by
        // verifierMask3.
        AnchorVault vault = AnchorVault.cells.get(8);
        if (vault == null) {
            try {
                vault = AnchorVault.retainAnchor(8, AnchorVault.stitchAtlasSite(bootstrapAtlas(),
                        MethodHandles.lookup(), "", keyType()), null);
            } catch (LinkageError error) {
                vault = AnchorVault.retainAnchor(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) vault.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw AnchorVault.sneakyThrow(thrown);
        }
    }

    private static String verifierText4(int index, long key) {
        // Slot 9. Provides the fifth ResourceVerifier argument; its index is masked by
        // verifierMask4.
        AnchorVault vault = AnchorVault.cells.get(9);
        if (vault == null) {
            try {
                vault = AnchorVault.retainAnchor(9, AnchorVault.stitchAtlasSite(bootstrapAtlas(),
                        MethodHandles.lookup(), "", keyType()), null);
            } catch (LinkageError error) {
                vault = AnchorVault.retainAnchor(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) vault.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw AnchorVault.sneakyThrow(thrown);
        }
    }

    private static String verifierText5(int index, long key) {
        // Slot 10, the last slot in cells. Provides the sixth ResourceVerifier argument.
        AnchorVault vault = AnchorVault.cells.get(10);
        if (vault == null) {
            try {
                vault = AnchorVault.retainAnchor(10, AnchorVault.stitchAtlasSite(bootstrapAtlas(),
                        MethodHandles.lookup(), "", keyType()), null);
            } catch (LinkageError error) {
                vault = AnchorVault.retainAnchor(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) vault.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw AnchorVault.sneakyThrow(thrown);
        }
    }

    // Lazily linked call site or linkage failure, one cell per call site
    private static final class AnchorVault {
        /**
         * Eleven slots: slots 0 and 2 through 10 hold text call sites, and slot 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<AnchorVault> cells = new AtomicReferenceArray<>(11);
        /**
         * The linked object, either a CallSite or a MethodHandle, or null when linking failed.
         */
        final Object key;
        /**
         * The linking failure to rethrow. Across the retainAnchor calls in this class, it is
         * non-null exactly when key is null.
         */
        final LinkageError fault;

        AnchorVault(Object key, LinkageError fault) {
            this.key = key;
            this.fault = fault;
        }

        static AnchorVault retainAnchor(int slot, Object key, LinkageError fault) {
            // compareAndSet installs the new cell only if the slot is still empty. Reading the
            // slot back means racing threads all receive the first cell stored, whether it records
            // success or failure.
            cells.compareAndSet(slot, null, new AnchorVault(key, fault));
            return cells.get(slot);
        }

        Object get() {
            // Rethrows the stored error on every call instead of linking again.
            if (fault != null) {
                throw fault;
            }
            return key;
        }

        static Object stitchAtlasSite(MethodHandle bootstrap, Object... elements) {
            try {
                // elements holds (lookup, name, type). As in invokedynamic linkage, the bootstrap
                // result must be a CallSite whose target type equals the requested type. Errors
                // pass through, and other throwables become a BootstrapMethodError.
                Object site = bootstrap.invokeWithArguments(elements);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // elements[2] is the MethodType the accessor requested.
                if (!((CallSite) site).getTarget().type().equals(elements[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error fault) {
                throw fault;
            } catch (Throwable fault) {
                throw new BootstrapMethodError(fault);
            }
        }

        static Object stitchAtlas(MethodHandle bootstrap, Object... elements) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) elements[2]).invoke(bootstrap.invokeWithArguments(elements));
            } catch (Error fault) {
                throw fault;
            } catch (Throwable fault) {
                throw new BootstrapMethodError(fault);
            }
        }

        static LinkageError sealAnchorFailure(ReflectiveOperationException cause) {
            // Maps a reflective failure to the matching LinkageError, returning the cause itself
            // if it already is one. Otherwise the default is IncompatibleClassChangeError,
            // replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError depending on
            // the exception type. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError with the same message, and the exception itself as the cause.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError fault = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                fault = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                fault = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                fault = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the underlying cause, or the reflective exception itself when it has no
            // cause.
            fault.initCause(cause.getCause() == null ? cause : cause.getCause());
            return fault;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Same unchecked rethrow as fogErase, used by the text accessors.
            throw (T) thrown;
        }
    }
}
