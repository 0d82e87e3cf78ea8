/*
 * Boots the anti-bot plugin on a Velocity proxy. The constructor passes the loader, a string and a
 * StorageConfig built from eight more strings to the shared bootstrap, and the overrides supply
 * the pipeline injector, player channels, listeners, packet encoder and an environment check.
 * Strings are kept as Base64 text in the encrypted table. Each xxxString helper links a call site
 * on first use, and its target turns an (index, key) pair into plain text; a() decrypts one entry
 * with a DES key derived from its key argument and caches the result. Linkage stores each linked
 * site, or its linking error, once per slot.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AbstractVelocityBootstrap;
import com.prisarel.antibot.AntiBotListener;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.AntiBotSession;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.ComponentEncoder;
import com.prisarel.antibot.ConnectionHandler2;
import com.prisarel.antibot.Dispatcher;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.PacketEncoder2;
import com.prisarel.antibot.PipelineInjector;
import com.prisarel.antibot.ReflectionUtils;
import com.prisarel.antibot.ResourceLocator;
import com.prisarel.antibot.StorageConfig;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.StringDecoder04;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoder152;
import com.prisarel.antibot.StringDecoder26;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderG;
import com.velocitypowered.api.proxy.Player;
import com.prisarel.antibot.loader.platform.VelocityLoader;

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

/**
 * Instances are made by the Velocity loader. Every field below is static and set in the static
 * initializer, so all instances share the same string tables, keys and counts.
 */
public class AntibotVelocity extends AbstractVelocityBootstrap implements VelocityPlatform {
    private static long thirdKey;
    /**
     * Holds the Base64 ciphertexts, one per string index, written by initStrings and read by a().
     */
    private static String[] encrypted;
    private static int thirdMask;
    private static long seed;
    private static int sixthIndex;
    private static long seventhKeyLow;
    private static int sixthMask;
    private static int resourceCount;
    private static int firstMask;
    private static int encryptedCount;
    private static int fourthIndex;
    private static long sixthKey;
    private static int failureResult;
    private static int seventhIndex;
    private static int velocityListenerOptionCount;
    private static long fifthKeyHigh;
    /**
     * Caches the plain text for each index. A null slot means that index has not been decrypted
     * yet, so a() decrypts each index at most once per thread race.
     */
    private static String[] decrypted;
    private static int decryptedCount;
    private static int checkIndex;
    private static long eighthKey;
    private static int messageIndex;
    private static long secondKeyLow;
    private static long messageKey;
    private static long fourthKeyHigh;
    private static int messageArgCount;
    private static int listenerOptionCount;
    private static int fifthIndex;
    private static int eighthIndex;
    private static int thirdIndex;
    private static long seventhKeyHigh;
    private static long fourthKeyLow;
    private static long checkKey;
    private static int successResult;
    private static long failureDelay;
    private static long fifthKeyLow;
    private static long secondKeyHigh;
    private static int checkArgCount;
    private static int secondIndex;
    private static long firstKey;
    /**
     * This initializer runs before the static block below because it appears first in the source,
     * so firstIndex is already set when the block starts.
     */
    private static int firstIndex = Integer.reverse(0);

    static {
        // Each index, mask and key is rebuilt at class load from reversed or rotated literals. The
        // constructor combines them, as index & mask or keyHigh ^ keyLow, into the arguments for
        // the string helpers.
        firstMask = Integer.reverse(-1);
        firstKey = Long.reverse(-6218509916261494032L);
        secondIndex = 65536 >>> 48 | 65536 << ~48 + 1;
        secondKeyHigh = Long.reverse(1419595051758867184L);
        secondKeyLow = Long.reverse(-5044031582654955520L);
        thirdIndex = Integer.reverse(1073741824);
        thirdMask = -1 >>> 245 | -1 << -245;
        thirdKey = Long.reverse(-6218509916261494032L);
        fourthIndex = Integer.reverse(-1073741824);
        fourthKeyHigh = Long.reverse(1419595051758867184L);
        fourthKeyLow = Long.reverse(-5044031582654955520L);
        fifthIndex = 8 >>> 193 | 8 << ~193 + 1;
        fifthKeyHigh = Long.reverse(1419595051758867184L);
        fifthKeyLow = Long.reverse(-5044031582654955520L);
        sixthIndex = Integer.reverse(-1610612736);
        sixthMask = -1 >>> 97 | -1 << -97;
        sixthKey = Long.reverse(-6218509916261494032L);
        seventhIndex = (48 >>> 67 | 48 << -67) & ~0;
        seventhKeyHigh = Long.reverse(1419595051758867184L);
        seventhKeyLow = Long.reverse(-5044031582654955520L);
        eighthIndex = -1073741823 >>> 254 | -1073741823 << ~254 + 1;
        eighthKey = Long.reverse(-6218509916261494032L);
        checkIndex = Integer.reverse(268435456);
        checkKey = Long.reverse(-6218509916261494032L);
        checkArgCount = Integer.reverse(0);
        messageIndex = Integer.reverse(-1879048192);
        messageKey = Long.reverse(-6218509916261494032L);
        messageArgCount = Integer.reverse(0);
        failureDelay = Long.reverse(1281274093986906112L);
        failureResult = 0 >>> 226 | 0 << ~226 + 1;
        successResult = Integer.reverse(Integer.MIN_VALUE);
        listenerOptionCount = Integer.reverse(0);
        velocityListenerOptionCount = 0 >>> 72 | 0 << -72;
        resourceCount = Integer.reverse(0);
        decryptedCount = 327680 >>> 47 | 327680 << -47;
        encryptedCount = 1073741825 >>> 157 | 1073741825 << -157;
        // Both tables must be allocated before initStrings runs, because it writes straight into
        // encrypted. encryptedCount must be at least 10, since section 0 stores into slots 0 to 9.
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        // A failure here escapes through sneakyThrow, so the class fails to initialise and later
        // uses of it fail too.
        initStrings();
    }

    @Override
    public int getProtocolVersion() {
        // Returns the port of the address the proxy is bound to. getProxy() must already be
        // usable.
        return getProxy().getBoundAddress().getPort();
    }

    @Override
    @Nullable
    public ConnectionHandler2 getConnection() {
        // Builds a new injector on every call, so this never returns null despite the annotation.
        // It casts getPlugin() to AntiBotPlugin, which the constructor sets.
        return new PipelineInjector((AntiBotPlugin) getPlugin(), getProxy());
    }

    @Override
    public Channel openChannel(AntiBotSession antiBotSession) {
        // The session's supplied object must be a Velocity Player, or the cast throws
        // ClassCastException.
        return ChannelResolver.getChannel((Player) antiBotSession.supply());
    }

    // Bootstrap for the string call sites: binds them to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up the target by name and by a method descriptor decoded at run time, then
            // adapts it with asType to the type the call site requested. The result is a
            // MutableCallSite, so its target could be replaced later.
            return new MutableCallSite(lookup.findStatic(AntibotVelocity.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder03.reveal("",
                    (byte) 76, 69), AntibotVelocity.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(StringDecoder04.decode("",
                    (byte) 76, 65) + name
                    + StringDecoder06.reveal("", (byte) 76, 69)
                    + type.toString(), e);
        }
    }

    @Override
    protected ResourceLocator[] createResources() {
        // The returned array has resourceCount slots, all null, and the shared bootstrap fills or
        // reads it.
        return new ResourceLocator[resourceCount];
    }

    private static void initStrings() {
        try {
            // Derives a 64-bit key from seed XOR a fixed constant. The key bytes below come from
            // that value.
            seed = 1101903090066836936L;
            long key = seed ^ 0xac3257815bf7a802L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the key big-endian into eight bytes: byte i is bits 63-8i down to 56-8i. For
            // example, a key of 0x0102030405060708 gives the bytes 01 through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, one DES block.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With sectionCount at 1, the loop takes only case 0, which loads ten ciphertexts into
            // slots 0 to 9 of encrypted.
            int sectionCount = 1;
            for (int section = 0; section < sectionCount; section++) {
                switch (section) {
                    case 0:
                        encrypted[0] = StringDecoder1.unscramble("",
                                (byte) 123, 67);
                        encrypted[1] = StringDecoder12.unscramble("",
                                (byte) 123, 67);
                        encrypted[2] = StringDecoder152.restore("",
                                (byte) 123, 70);
                        encrypted[3] = StringDecoder26.unmask("",
                                (byte) 123, 68);
                        encrypted[4] = StringDecoderC.decode("",
                                (byte) 123, 65);
                        encrypted[5] = StringDecoder26.restore("",
                                (byte) 123, 70);
                        encrypted[6] = StringDecoderC2.decrypt("",
                                (byte) 123, 66);
                        encrypted[7] = StringDecoderC4.decode("",
                                (byte) 123, 65);
                        encrypted[8] = StringDecoder1.unscramble("",
                                (byte) 123, 67);
                        encrypted[9] = StringDecoderD.unmask("",
                                (byte) 123, 68);
                        break;
                    case 1:
                        encrypted[0] = StringDecoderC2.unscramble("",
                                (byte) 123, 67);
                        encrypted[1] = StringDecoderE.unscramble("",
                                (byte) 123, 67);
                        encrypted[2] = StringDecoder12.unmask("",
                                (byte) 123, 68);
                        encrypted[3] = StringDecoderE2.unscramble("",
                                (byte) 123, 67);
                        encrypted[4] = StringDecoderC2.reveal("",
                                (byte) 123, 69);
                        encrypted[5] = StringDecoder06.decrypt("",
                                (byte) 123, 66);
                        encrypted[6] = StringDecoder1.decode("",
                                (byte) 123, 65);
                        encrypted[7] = StringDecoderG.decode("",
                                (byte) 123, 65);
                        encrypted[8] = StringDecoderC.unscramble("",
                                (byte) 123, 67);
                        encrypted[9] = StringDecoderC4.decrypt("",
                                (byte) 123, 66);
                        break;
                    case 2:
                        encrypted[0] = Base64Decoder.restore("",
                                (byte) 123, 70);
                        break;
                    case 4:
                        encrypted[0] = CipherMessages.decode("",
                                (byte) 123, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    public AntibotVelocity(VelocityLoader loader) {
        // The order matters. Each helper links its call site on first use and returns the
        // decrypted string for its (index, key) pair. super must receive the first string and the
        // StorageConfig before setPlugin runs.
        super(loader, firstString(firstIndex & firstMask, firstKey),
                new StorageConfig(secondString(secondIndex, secondKeyHigh ^ secondKeyLow),
                thirdString(thirdIndex & thirdMask, thirdKey),
                fourthString(fourthIndex, fourthKeyHigh ^ fourthKeyLow),
                fifthString(fifthIndex, fifthKeyHigh ^ fifthKeyLow),
                sixthString(sixthIndex & sixthMask, sixthKey),
                seventhString(seventhIndex, seventhKeyHigh ^ seventhKeyLow),
                eighthString(eighthIndex, eighthKey)));
        // The plugin is set last because getConnection and registerListeners cast getPlugin() to
        // AntiBotPlugin. They must not run before construction finishes.
        setPlugin(new AntiBotPlugin(this));
    }

    @Override
    public void registerListeners() {
        // Registers the shared listener and then the Velocity one. Each gets a Dispatcher array
        // sized by its count field, with all elements null.
        registerListener(new AntiBotListener((AntiBotPlugin) getPlugin()),
                new Dispatcher[listenerOptionCount]);
        registerListener(new AntiBotVelocityListener(this), new Dispatcher[velocityListenerOptionCount]);
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Combines the caller's key with two constants to form the DES key. So a given index
        // decrypts correctly only with the key paired with it in the constructor or in
        // checkEnvironment.
        long desKey = key ^ 0x5dL ^ 0xac3257815bf7a802L;
        // Two threads may both see null and both decrypt. The inputs are the same, so each stores
        // the same string.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If either factory is unavailable, the original exception is dropped and a
                // RuntimeException with a decoded message is thrown.
                throw new RuntimeException(CipherErrorMessages.decode("",
                        (byte) 124, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8. A wrong
            // key or corrupt entry surfaces here as BadPaddingException or
            // IllegalBlockSizeException.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    @Override
    public boolean checkEnvironment() {
        try {
            // When ReflectionUtils reports the check string as unavailable, this logs a message,
            // sleeps, and returns the failure flag. Otherwise it returns the success flag. Both
            // flags are ints read as booleans by comparing with zero.
            if (!ReflectionUtils.isAvailable(checkString(checkIndex, checkKey), new String[checkArgCount])) {
                Logger2.log(messageString(messageIndex, messageKey), new Object[messageArgCount]);
                // Blocks the calling thread for failureDelay milliseconds. A negative value would
                // make Thread.sleep throw IllegalArgumentException, and an interrupt rethrows
                // InterruptedException through sneakyThrow.
                Thread.sleep(failureDelay);
                return failureResult != 0;
            }
            return successResult != 0;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public PacketEncoder2 getSettings() {
        // Returns a new ComponentEncoder on every call, so callers do not share encoder state.
        return new ComponentEncoder();
    }

    /**
     * Relies on erasure: the cast to T is unchecked, so any Throwable is thrown as is without
     * being declared. The RuntimeException return type only lets callers write throw
     * sneakyThrow(...); the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String firstString(int p0, long p1) {
        // Slot 0 of Linkage.cells caches this helper's call site. The first call links it, and
        // later calls reuse it or rethrow the cached linking error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Links through the handle from bootstrapHandle, passing this class's lookup, a
                // name and the (int, long)String type. Linkage.site checks that the returned site
                // has exactly that type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape. Linkage.site has already
            // checked the target type, so a mismatch fails at linking, not here.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle itself, so every string helper shares one lookup.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Finds a static method of this class with the (Lookup, String, MethodType)Object
                // shape from bootstrapType, which is the shape of bootstrap().
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError and cached, so
                // every later call rethrows the same error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the cached error if the lookup failed, so the string helpers see that failure as
        // a LinkageError, which they catch and cache in their own slots.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These parameters must match bootstrap's signature, or the findStatic above fails with
        // NoSuchMethodException.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // This is the shape shared by every string call site and by a(int, long).
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String secondString(int p0, long p1) {
        // Same scheme as firstString, using slot 2. Each helper has its own slot, from 0 and 2 to
        // 10.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String thirdString(int p0, long p1) {
        // Slot 3 holds this helper's call site.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fourthString(int p0, long p1) {
        // Slot 4 holds this helper's call site.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fifthString(int p0, long p1) {
        // Slot 5 holds this helper's call site.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String sixthString(int p0, long p1) {
        // Slot 6 holds this helper's call site.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String seventhString(int p0, long p1) {
        // Slot 7 holds this helper's call site.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String eighthString(int p0, long p1) {
        // Slot 8 holds this helper's call site.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String checkString(int p0, long p1) {
        // Slot 9 holds the call site for the string checkEnvironment passes to ReflectionUtils.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String messageString(int p0, long p1) {
        // Slot 10 holds the call site for the message checkEnvironment logs on failure. It is the
        // last of the eleven slots.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links call sites and method handles, caching either the result or the linkage error
    private static final class Linkage {
        /**
         * Eleven slots: 1 holds the bootstrap handle, and 0 and 2 to 10 hold the string call
         * sites. Adding a helper means enlarging this array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of value or error is meant to be set. get() gives the error priority.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first racing thread store its result. Re-reading the
            // slot makes every thread use that winner, even if its own attempt succeeded or failed
            // differently.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Rethrows the same cached error object on every call, so a failed link is never
                // retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are lookup, name and type, in that order. That is why arguments[2]
                // below is the requested MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested one. Otherwise the
                // later invokeExact would fail on every call.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged. Any other throwable is wrapped in
                // BootstrapMethodError, a LinkageError, which the callers catch and cache.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters, the first a Lookup. The bootstrap's result is
                // then checked or cast to the class in arguments[2] by passing it through an
                // identity handle of that type.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception type chooses the
            // error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError for anything else. These exception types are disjoint,
            // so at most one of the three checks below replaces the default.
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
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself, so the stack trace points at the real failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Uses the same erasure trick as sneakyThrow. Throwables from invokeExact, including
            // checked ones, reach the caller unwrapped.
            throw (T) thrown;
        }
    }
}
