/*
 * Bootstraps the anti-bot core on a BungeeCord proxy and gives it the proxy-specific hooks it
 * needs: the listening port, each player's Netty channel, event listeners and a connection hook.
 * Class loading sets numeric constants, fills encryptedStrings2 and locates the UserConnection
 * field that holds a ChannelWrapper; the constructor then builds the parent with text from the
 * link methods and installs an AntiBotPlugin core. Each linkN method lazily creates a
 * MutableCallSite over the decrypting method a, caches it in one Linkage cell, and calls it with
 * an (int, long) pair. Decrypted text is memoised per index in decryptedCache.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.ErrorLogger;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.AntiBotBungeeHook;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.BungeeConnectionHandler;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.BungeeBootstrap;
import com.prisarel.antibot.ResourceLoader;
import com.prisarel.antibot.MessageEncoder;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.PlayerSession;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.Registrable;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.ChannelInjector2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.BungeeEventListener;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.StringDecoderE;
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
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;

/**
 * Extends the shared BungeeBootstrap and fills in the BungeePlatform contract with proxy-specific
 * lookups.
 */
public class AntibotBungee extends BungeeBootstrap implements BungeePlatform {

    /**
     * Many of these statics are only key material for the link methods, passed in pairs (int
     * index, long seed) or with two longs XORed together into one seed.
     */
    private static long seedOne;
    private static int seedFour;
    private static long seedThirteen;
    private static int cacheSize2;
    private static int seedTwo;
    private static long stringSeed;
    /**
     * Fields with declaration initialisers, such as this one, are assigned in textual order before
     * the static block below runs.
     */
    private static int hostKey = Integer.reverse(0);
    private static long seedTen;
    private static int delayA;
    private static long seedEleven;
    private static int defaultPort;
    private static long seedSeven;
    // encrypted strings (DES+Base64)
    private static String[] encryptedStrings2;
    private static long seedEight;
    private static long seedThree;
    private static int fieldIndexKey;
    private static long hostSeed = Long.reverse(6659378155020420254L);
    private static int flagA;
    private static int errorCode;
    private static long hostSeedB = Long.reverse(-8502796096475496448L);
    /**
     * Holds decrypted text by index; a null entry means that index has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static int nameKey = Integer.reverse(Integer.MIN_VALUE);
    private static long seedSix;
    private static long seedFourteen;
    private static long sleepMillis;
    private static int stringCount2;
    private static long seedTwelve;
    private static int countA;
    private static int maskB;
    private static int stepIndex;
    private static long seedFive;
    private static int readyFlag;
    private static int maskD2;
    private static long seedNine;
    private static long seedFifteen;
    private static long seedSixteen;
    private static int verifiedFlag;
    private static int maskA;
    /**
     * The UserConnection field of type ChannelWrapper; set once at class load and read by
     * isConnected and getChannel.
     */
    private static final Field channelField;
    private static int maskC;

    static {
        seedOne = Long.reverse(-2996339446061923170L);
        seedTwo = Integer.reverse(1073741824);
        seedThree = Long.reverse(-2996339446061923170L);
        seedFour = Integer.reverse(-1073741824);
        seedFive = Long.reverse(6659378155020420254L);
        seedSix = Long.reverse(-8502796096475496448L);
        // For an int, Java masks shift distances to the low five bits, so x >>> n | x << -n
        // rotates x right by n mod 32; the same idiom recurs below.
        delayA = 1024 >>> 168 | 1024 << ~168 + 1;
        seedSeven = Long.reverse(6659378155020420254L);
        seedEight = Long.reverse(-8502796096475496448L);
        maskA = (2621440 >>> 19 | 2621440 << -19) & ~0;
        seedNine = Long.reverse(-2996339446061923170L);
        maskB = Integer.reverse(1610612736);
        seedTen = Long.reverse(6659378155020420254L);
        seedEleven = Long.reverse(-8502796096475496448L);
        maskC = (14336 >>> 75 | 14336 << -75) & ~0;
        // Rotating -1 by 0 leaves -1 with every bit set, so maskC & flagA later equals maskC.
        flagA = -1 >>> 0 | -1 << -0;
        seedTwelve = Long.reverse(-2996339446061923170L);
        maskD2 = 33554432 >>> 214 | 33554432 << ~214 + 1;
        seedThirteen = Long.reverse(6659378155020420254L);
        seedFourteen = Long.reverse(-8502796096475496448L);
        // Integer.reverse(0) is 0, so the log call in isConnected gets an empty argument array.
        countA = Integer.reverse(0);
        sleepMillis = Long.reverse(1281274093986906112L);
        verifiedFlag = Integer.reverse(0);
        // The shift of 196 reduces to 4, and 16 rotated right by 4 is 1, so readyFlag is non-zero
        // and isConnected returns true whenever channelField was found.
        readyFlag = (16 >>> 196 | 16 << -196) & ~0;
        // Also 0, giving reset an empty extra Registrable array.
        stepIndex = Integer.reverse(0);
        defaultPort = 52357120 >>> 203 | 52357120 << -203;
        errorCode = Integer.reverse(-1879048192);
        seedFifteen = Long.reverse(6659378155020420254L);
        seedSixteen = Long.reverse(-8502796096475496448L);
        cacheSize2 = Integer.reverse(1342177280);
        stringCount2 = 1073741825 >>> 189 | 1073741825 << -189;
        // Rotating 0 gives 0, so the reflective search uses index 0.
        fieldIndexKey = (0 >>> 197 | 0 << -197) & ~0;
        // Both arrays must be allocated before decodeStrings, which writes into encryptedStrings2;
        // their sizes come from the two counts set just above.
        decryptedCache = new String[cacheSize2];
        encryptedStrings2 = new String[stringCount2];
        // A failure here is rethrown unchecked and, inside a static initialiser, surfaces as
        // ExceptionInInitializerError, leaving the class unusable.
        decodeStrings();
        // Runs last so that fieldIndexKey is already set; the result may be null, which
        // isConnected checks.
        channelField = ReflectionHelper.findFieldOfType(UserConnection.class, ChannelWrapper.class, fieldIndexKey);
    }

    public AntibotBungee(BungeeLoader loader) {
        // The superclass receives one decrypted string plus a ResourceLoader built from six more;
        // each link call decrypts through a different Linkage cell, so each call's text is cached
        // separately.
        super(loader, link2(hostKey, hostSeed ^ hostSeedB), new ResourceLoader(link3(nameKey, seedOne), link4(seedTwo, seedThree), link5(seedFour, seedFive ^ seedSix), link6(delayA, seedSeven ^ seedEight), link7(maskA, seedNine), link8(maskB, seedTen ^ seedEleven)));
        // The core is created only after super has finished, since AntiBotPlugin receives this
        // fully constructed bootstrap.
        setCore(new AntiBotPlugin(this));
    }

    @Override
    public int getProtocolVersion() {
        // Despite the method name, the value returned is a listener's TCP port, not a protocol
        // number.
        Collection<ListenerInfo> listenerInfos = this.getProxy().getConfig().getListeners();
        if (listenerInfos != null) {
            // only the first configured listener is considered
            Iterator<ListenerInfo> iterator = listenerInfos.iterator();
            // If the listener collection is null or empty, control falls through to defaultPort.
            if (iterator.hasNext()) {
                SocketAddress socketAddress = iterator.next().getSocketAddress();
                // Listeners bound to a non-IP address, such as a Unix domain socket, also fall
                // back to defaultPort.
                if (socketAddress instanceof InetSocketAddress) {
                    return ((InetSocketAddress) socketAddress).getPort();
                }
            }
        }
        return defaultPort;
    }

    @Override
    public MessageEncoder getProfile2() {
        // A new handler is built on each call; nothing is cached here.
        return new BungeeConnectionHandler();
    }

    @Override
    public void reset() {
        // unwrap must return the AntiBotPlugin installed in the constructor, or this cast fails
        // with ClassCastException.
        AntiBotPlugin core = (AntiBotPlugin) unwrap();
        // stepIndex is 0, so only the BungeeEventListener is registered, with an empty extra
        // array.
        registerListeners(new BungeeEventListener(core), new Registrable[stepIndex]);
        // The motion tracker is started only after the listeners are registered.
        core.getMotionTracker().start();
    }

    @Override
    public boolean isConnected() {
        try {
            // Without the channel field, getChannel cannot work, so this branch logs a formatted
            // message that includes the proxy name, waits sleepMillis and returns verifiedFlag !=
            // 0, which is false because verifiedFlag is 0.
            if (channelField == null) {
                ErrorLogger.logFormatted(link0(maskC & flagA, seedTwelve) + getProxy().getName() + link1(maskD2, seedThirteen ^ seedFourteen), new Object[countA]);
                Thread.sleep(sleepMillis);
                return verifiedFlag != 0;
            }
            return readyFlag != 0;
        } catch (Throwable t) {
            // Catching Throwable covers the InterruptedException from sleep; it is rethrown
            // unchecked and not wrapped.
            throw sneakyThrow(t);
        }
    }

    @Override
    public Channel getChannel(PlayerSession session) {
        // The session must provide a ProxiedPlayer whose runtime class is a UserConnection; a
        // different class makes Field.get throw IllegalArgumentException, which escapes uncaught
        // because it is not a ReflectiveOperationException.
        ProxiedPlayer player = (ProxiedPlayer) session.provide();
        ChannelWrapper wrapper;
        try {
            // Requires channelField to be non-null, the state that isConnected reports as true;
            // with a null field this line throws NullPointerException.
            wrapper = (ChannelWrapper) channelField.get(player);
        } catch (ReflectiveOperationException e) {
            // Access failures are wrapped with a decrypted message so that callers see only an
            // unchecked exception.
            throw new RuntimeException(link9(errorCode, seedFifteen ^ seedSixteen), e);
        }
        return wrapper.getHandle();
    }

    @Override
    @Nullable
    public ChannelInjector2 getRemoteAddress() {
        // Each call creates and activates a fresh hook, so repeated calls register repeated hooks.
        AntiBotBungeeHook hook = new AntiBotBungeeHook((AntiBotPlugin) unwrap());
        hook.invokeHook();
        return hook;
    }

    // looked up by name from the call-site bootstrap method
    private static String a(int index, long obfSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two fixed values to get the 64-bit key; only the seed differs
        // between call sites.
        long key = obfSeed ^ (long) 0x51 ^ 0xd0466d8fe3d30659L;
        // Memoised per index: the cipher work runs only on the first request for an index.
        // Concurrent first requests may each decrypt, but they store the same text. The index must
        // fit both cacheSize2 and stringCount2, or an ArrayIndexOutOfBoundsException follows.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder.decode("", (byte) 62, 70));
            }
            // The key bytes come out big-endian: for key 0x0102030405060708, byte 0 is 0x01 from
            // the top shift, and for i = 3 the shift left by 24 then right by 56 leaves 0x04.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (8 * i)) >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            // The IV is eight zero bytes, so decryption depends only on the key and the stored
            // Base64 text.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // An index whose encryptedStrings2 entry was never filled is null, and decoding it
            // throws NullPointerException rather than caching anything.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings2[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void decodeStrings() {
        try {
            // stringSeed is assigned here instead of in its declaration, so it is set only once
            // the static block reaches this call.
            stringSeed = 8728186447032178234L;
            long key = stringSeed ^ 0xd0466d8fe3d30659L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Same big-endian byte extraction as in a.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (8 * i)) >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // With a bound of 1, the loop runs once with i = 0, so only case 0 fills entries; the
            // other cases are never reached while this bound stays 1.
            int decryptionVersion = 1;
            for (int i = 0; i < decryptionVersion; i++) {
                switch (i) {
                    case 0:
                        // Case 0 fills indices 0 to 9, so stringCount2 must be at least 10 or this
                        // block throws ArrayIndexOutOfBoundsException.
                        encryptedStrings2[0] = StringDecoder.decode("", (byte) 113, 70);
                        encryptedStrings2[1] = StringDecoderJ.unscramble("", (byte) 113, 66);
                        encryptedStrings2[2] = StringDecoderD.decode("", (byte) 113, 70);
                        encryptedStrings2[3] = StringDecoder06.decode("", (byte) 113, 70);
                        encryptedStrings2[4] = StringDecoderG.deobfuscate("", (byte) 113, 68);
                        encryptedStrings2[5] = StringDecoderD.decode("", (byte) 113, 70);
                        encryptedStrings2[6] = StringDecoder06.decrypt("", (byte) 113, 65);
                        encryptedStrings2[7] = ByteStringDecoder.unscramble("", (byte) 113, 66);
                        encryptedStrings2[8] = StringDecoderH.decrypt("", (byte) 113, 65);
                        encryptedStrings2[9] = StringDecoder.reveal("", (byte) 113, 69);
                        break;
                    case 1:
                        encryptedStrings2[0] = StringDecoderA3.reveal("", (byte) 113, 69);
                        encryptedStrings2[1] = StringDecoderB2.reveal("", (byte) 113, 69);
                        encryptedStrings2[2] = DescriptorDecoder.reveal("", (byte) 113, 69);
                        encryptedStrings2[3] = StringDecoder2.decrypt("", (byte) 113, 65);
                        encryptedStrings2[4] = StringDecoderE.unmask("", (byte) 113, 67);
                        encryptedStrings2[5] = StringDecoderC.deobfuscate("", (byte) 113, 68);
                        encryptedStrings2[6] = StringDecoderG.reveal("", (byte) 113, 69);
                        encryptedStrings2[7] = StringDecoderA2.decode("", (byte) 113, 70);
                        encryptedStrings2[8] = StringDecoderJ.decrypt("", (byte) 113, 65);
                        encryptedStrings2[9] = DescriptorDecoder.reveal("", (byte) 113, 69);
                        break;
                    case 2:
                        encryptedStrings2[0] = StringDecoderA3.unscramble("", (byte) 113, 66);
                        break;
                    case 4:
                        encryptedStrings2[0] = StringDecoderJ.deobfuscate("", (byte) 113, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean isEnabled() {
        // The whole decision is delegated to the hook's check of the current environment.
        return AntiBotBungeeHook.checkEnvironment(getEnvironment());
    }

    /**
     * Built with the standard bootstrap shape (Lookup, name, MethodType); it finds the static
     * decrypting method by a name built from a single byte and a descriptor decoded at run time.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(
                    AntibotBungee.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderD.unmask("", (byte) 71, 67), AntibotBungee.class.getClassLoader())
            ).asType(type);
            // A MutableCallSite lets the target be replaced later without relinking the callers.
            return new MutableCallSite(handle);
        } catch (Exception e) {
            // The error message includes the requested name and type, and the original exception
            // is kept as its cause.
            throw new RuntimeException(DescriptorDecoder2.unscramble("", (byte) 71, 66) + name + StringDecoderG.decode("", (byte) 71, 70) + type.toString(), e);
        }
    }

    /**
     * At call sites T is inferred as RuntimeException, so checked exceptions pass through without
     * being declared. The RuntimeException return type only lets callers write throw
     * sneakyThrow(t); the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String link0(int chain, long seed) {
        // Cell 0 belongs to link0; link1 to link9 use cells 2 to 10, and cell 1 holds the
        // bootstrap handle.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The empty name is passed through to the bootstrap, which ignores it, and
                // stringSiteType fixes the site's signature at (int, long) -> String.
                linkage = Linkage.keep(0, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError t) {
                // A failed link is stored as its error, so every later call rethrows the same
                // LinkageError and never retries.
                linkage = Linkage.keep(0, null, t);
            }
        }
        try {
            // invokeExact needs the argument types to match exactly, which they do because the
            // parameters are already int and long and the result is cast to String.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(chain, seed);
        } catch (Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Resolved once and shared by every link method: a static method of this class with the
     * (Lookup, String, MethodType) -> Object shape described by bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(AntibotBungee.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so that they can
                // be cached and rethrown the same way as linkage failures.
                linkage = Linkage.keep(1, null, Linkage.toLinkageError(error));
            } catch (LinkageError t) {
                linkage = Linkage.keep(1, null, t);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String link1(int chain, long seed) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError t) {
                linkage = Linkage.keep(2, null, t);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(chain, seed);
        } catch (Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    private static String link2(int chain, long seed) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError t) {
                linkage = Linkage.keep(3, null, t);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(chain, seed);
        } catch (Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    private static String link3(int chain, long seed) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError t) {
                linkage = Linkage.keep(4, null, t);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(chain, seed);
        } catch (Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    private static String link4(int chain, long seed) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError t) {
                linkage = Linkage.keep(5, null, t);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(chain, seed);
        } catch (Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    private static String link5(int chain, long seed) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError t) {
                linkage = Linkage.keep(6, null, t);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(chain, seed);
        } catch (Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    private static String link6(int chain, long seed) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError t) {
                linkage = Linkage.keep(7, null, t);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(chain, seed);
        } catch (Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    private static String link7(int chain, long seed) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError t) {
                linkage = Linkage.keep(8, null, t);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(chain, seed);
        } catch (Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    private static String link8(int chain, long seed) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError t) {
                linkage = Linkage.keep(9, null, t);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(chain, seed);
        } catch (Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    private static String link9(int chain, long seed) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError t) {
                linkage = Linkage.keep(10, null, t);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(chain, seed);
        } catch (Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    // lazily linked call sites, one cell per site; a failed link is cached as its error
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object site;
        final LinkageError error;

        Linkage(Object site, LinkageError error) {
            this.site = site;
            this.error = error;
        }

        static Linkage keep(int cell, Object site, LinkageError error) {
            // compareAndSet keeps whichever Linkage is stored first; a thread that loses the race
            // reads the winner back, so all callers share one call site or one error.
            cells.compareAndSet(cell, null, new Linkage(site, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, so one failed link disables that cell for
            // the rest of the class's life.
            if (error != null) {
                throw error;
            }
            return site;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks two things: the result must be a
         * CallSite, and its target type must equal the requested type, arguments[2]. Errors pass
         * through unchanged; any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object createSite(MethodHandle site, Object... arguments) {
            try {
                Object result = site.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Used for constant values: the bootstrap must take at least two parameters with a Lookup
         * first, and its result is passed through an identity handle for the class in
         * arguments[2], which casts it to that type.
         */
        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is.
         */
        static LinkageError toLinkageError(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            // The default is IncompatibleClassChangeError; the three checks below replace it with
            // the error matching the specific reflective exception.
            LinkageError error = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                error = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(source.getMessage());
            }
            // The new error's cause is the source's own cause if present, otherwise the source
            // itself, so the original stack stays reachable.
            error.initCause(source.getCause() == null ? source : source.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, kept inside Linkage for the link methods.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
            throw (T) error;
        }
    }
}
