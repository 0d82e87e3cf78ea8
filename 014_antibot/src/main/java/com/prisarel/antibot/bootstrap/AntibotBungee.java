/*
 * Bootstraps the antibot on a BungeeCord proxy by passing the loader, a name string and a
 * ResourceIntegrityChecker to AbstractBootstrap, then attaching an AntiBotPlugin. Class
 * initialisation fills the numeric key fields, allocates the string caches, runs initStrings and
 * then reflectively locates the ChannelWrapper field of UserConnection that createChannel reads.
 * Text values come from the linkedString helpers. Each one lazily links a call site and calls it
 * with an (int, long) pair, and the site built by bootstrapLink targets method a, which decrypts
 * one Base64 entry of encryptedStrings and caches it. The Linkage cells record every link result
 * or failure, so each site is linked at most once.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.AbstractBootstrap;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.PacketInjector;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.BungeeListener;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.DescriptorTextDecoder;
import com.prisarel.antibot.StringDecryptorE2;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.ObjectHandler;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.ChatComponentCodec;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.BungeeAntiBot;
import com.prisarel.antibot.PlatformSettings;
import com.prisarel.antibot.ClientConnection2;
import com.prisarel.antibot.ResourceIntegrityChecker;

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

public class AntibotBungee extends AbstractBootstrap implements NettyBridge {
    private static int keyLongG = Integer.reverse(0);
    private static long keyLongAz;
    private static int intKeyAg;
    private static long nameIndexJ;
    private static int chatTypeIndex;
    private static int intKeyAn;
    private static long keyLongBu;
    private static int decryptedLength;
    private static int intKeyAu;
    /**
     * Field of UserConnection that holds its ChannelWrapper, found once at class init. It stays
     * null when the lookup finds nothing, and isActive reports that case.
     */
    private static final Field wrapperField;
    private static long sleepMillis;
    private static int emptyArgCount;
    /**
     * Base64 ciphertexts filled by initStrings and indexed by the int argument of a. It is sized
     * by encryptedLength, which reverses 0x50000000 (bits 30 and 28) to bits 1 and 3, giving 10.
     */
    private static String[] encryptedStrings;
    private static long encryptedCapacity;
    /**
     * Index passed to the field lookup; rotating zero gives 0.
     */
    private static int fieldIndex;
    /**
     * Zero, so isActive returns false when wrapperField is missing.
     */
    private static int nullPathFlag;
    private static int keyLongQ;
    private static int intKeyX;
    private static long keyLongZ;
    private static long keyLongAh;
    private static long intKeyR;
    private static int intKeyAt;
    private static long intKeyN;
    private static long keyLongAo;
    private static int keyLongO;
    /**
     * Port returned by getPort2 when no listener yields an InetSocketAddress.
     */
    private static int fallbackPort;
    /**
     * Cache of plaintexts, one slot per encrypted entry. decryptedLength rotates 163840 (10 << 14)
     * right by 110 mod 32 = 14 and gives 10, matching encryptedStrings.
     */
    private static String[] decryptedStrings;
    private static long levelM;
    private static int argCount;
    private static long keyLongE;
    private static long keyLongH = Long.reverse(-3253271508332865719L);
    private static int intKeyBt;
    private static long keyLongBv;
    private static long maskOne;
    private static int encryptedLength;
    private static long keyLongAr;
    private static int intKeyAx;
    private static int keyLongK;
    private static long keyLongAv;
    private static long keyLongAm;
    private static int keyLongAf;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, so this is 1 and isActive returns
     * true once wrapperField exists.
     */
    private static int activeFlag;

    static {
        // The keys are built with Integer/Long.reverse and shift-or rotations, whose shift counts
        // Java takes mod 32 or 64. For example keyLongQ = Integer.reverse(-1) = -1, and argCount =
        // Integer.reverse(0) = 0.
        nameIndexJ = Long.reverse(5188146770730811392L);
        keyLongK = Integer.reverse(Integer.MIN_VALUE);
        levelM = Long.reverse(-3253271508332865719L);
        intKeyN = Long.reverse(5188146770730811392L);
        keyLongO = Integer.reverse(1073741824);
        keyLongQ = Integer.reverse(-1);
        intKeyR = Long.reverse(-7288496774456830135L);
        intKeyX = Integer.reverse(-1073741824);
        keyLongZ = Long.reverse(-3253271508332865719L);
        maskOne = Long.reverse(5188146770730811392L);
        keyLongAf = (33554432 >>> 55 | 33554432 << -55) & ~0;
        intKeyAg = (-1 >>> 156 | -1 << ~156 + 1) & ~0;
        keyLongAh = Long.reverse(-7288496774456830135L);
        emptyArgCount = (640 >>> 135 | 640 << -135) & ~0;
        encryptedCapacity = Long.reverse(-3253271508332865719L);
        keyLongAm = Long.reverse(5188146770730811392L);
        intKeyAn = Integer.reverse(1610612736);
        keyLongAo = Long.reverse(-3253271508332865719L);
        keyLongAr = Long.reverse(5188146770730811392L);
        intKeyAt = 28 >>> 130 | 28 << ~130 + 1;
        intKeyAu = Integer.reverse(-1);
        keyLongAv = Long.reverse(-7288496774456830135L);
        intKeyAx = Integer.reverse(268435456);
        keyLongAz = Long.reverse(-7288496774456830135L);
        argCount = Integer.reverse(0);
        sleepMillis = Long.reverse(1281274093986906112L);
        nullPathFlag = (0 >>> 226 | 0 << -226) & ~0;
        activeFlag = Integer.reverse(Integer.MIN_VALUE);
        chatTypeIndex = (0 >>> 51 | 0 << ~51 + 1) & ~0;
        fallbackPort = (-1174404921 >>> 121 | -1174404921 << ~121 + 1);
        intKeyBt = Integer.reverse(-1879048192);
        keyLongBu = Long.reverse(-3253271508332865719L);
        keyLongBv = Long.reverse(5188146770730811392L);
        decryptedLength = 163840 >>> 110 | 163840 << -110;
        encryptedLength = Integer.reverse(1342177280);
        fieldIndex = 0 >>> 217 | 0 << ~217 + 1;
        // Both arrays must exist before initStrings writes into encryptedStrings, and the lookup
        // at the end runs last so a failure there cannot leave the string tables empty.
        decryptedStrings = new String[decryptedLength];
        encryptedStrings = new String[encryptedLength];
        initStrings();
        // Searches UserConnection for a field of type ChannelWrapper at index fieldIndex (0).
        wrapperField = ReflectionHelper.findFieldByTypeAndIndex(UserConnection.class, ChannelWrapper.class, fieldIndex);
    }

    public AntibotBungee(BungeeLoader l) {
        // Each argument is built from static key pairs. keyLongQ is -1, so keyLongO & keyLongQ
        // equals keyLongO. intKeyAg rotates -1, which stays -1, so keyLongAf & intKeyAg equals
        // keyLongAf.
        super(l,
                linkedString0(keyLongG, keyLongH ^ nameIndexJ),
                new ResourceIntegrityChecker(
                        linkedString1(keyLongK, levelM ^ intKeyN),
                        linkedString2(keyLongO & keyLongQ, intKeyR),
                        linkedString3(intKeyX, keyLongZ ^ maskOne),
                        linkedString4(keyLongAf & intKeyAg, keyLongAh),
                        linkedString5(emptyArgCount, encryptedCapacity ^ keyLongAm),
                        linkedString6(intKeyAn, keyLongAo ^ keyLongAr)
                ));
        // The plugin is created after super returns because its constructor receives this
        // bootstrap.
        setPlugin(new AntiBotPlugin(this));
    }

    // Looked up by its name "a" from the call-site bootstrap method below.
    private static String a(int paramInt, long cursor) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the per-call DES key from the cursor argument, so each call site passes the long
        // that, combined with these two constants, forms its key.
        long l1 = cursor ^ 0x12L ^ 0xd48cc7dea2187a9bL;
        // Only the first request for an index runs the cipher. Later calls return the cached
        // plaintext, so a key passed later for an already-filled slot is ignored.
        if (decryptedStrings[paramInt] == null) {
            Cipher localCipher;
            SecretKeyFactory localSecretKeyFactory;
            try {
                localCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                localSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception localException1) {
                // Failure to obtain the cipher or key factory surfaces as an unchecked exception,
                // so callers need no checked-exception handling.
                throw new RuntimeException(StringDecoderF3.decrypt("", (byte) 102, 68));
            }
            // Splits the key big-endian into eight bytes. For l1 = 0x0102030405060708, byte 0 is
            // 0x01 (l1 >>> 56) and byte 3 is (l1 << 24) >>> 56 = 0x04.
            byte[] arrayOfByte = new byte[8];
            arrayOfByte[0] = (byte) (int) (l1 >>> 56);
            for (int i = 1; i < 8; i++) {
                arrayOfByte[i] = (byte) (int) (l1 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
            localCipher.init(2, localSecretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8 before being stored in the
            // cache slot of the same index.
            decryptedStrings[paramInt] = new String(localCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[paramInt])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[paramInt];
    }

    @Nullable
    @Override
    public PacketInjector findSession() {
        // Injection happens before the object is returned, so callers always receive a
        // BungeeAntiBot that has already run inject and never null.
        BungeeAntiBot bungeeAntiBot = new BungeeAntiBot((AntiBotPlugin) getPlugin());
        bungeeAntiBot.inject();
        return bungeeAntiBot;
    }

    @Override
    public PlatformSettings getHandler() {
        // A new ChatComponentCodec is returned on every call, so no instance is shared between
        // callers.
        return new ChatComponentCodec();
    }

    @Override
    public void reset() {
        AntiBotPlugin antiBotPlugin = (AntiBotPlugin)getPlugin();
        // chatTypeIndex is 0, so the listener is registered with an empty ObjectHandler array.
        registerListener(new BungeeListener(antiBotPlugin), new ObjectHandler[chatTypeIndex]);
        // The manager starts only after the listener is registered.
        antiBotPlugin.getManager().start();
    }

    @Override
    public boolean isActive() {
        try {
            if (wrapperField == null) {
                // argCount is 0, so the warning gets an empty argument array. Its text is two
                // linked strings around the proxy name.
                Logger2.warn(linkedString7(intKeyAt & intKeyAu, keyLongAv) + getProxy().getName() + linkedString8(intKeyAx, keyLongAz), new Object[argCount]);
                // Pauses for sleepMillis before reporting the bootstrap as inactive.
                Thread.sleep(sleepMillis);
                return nullPathFlag != 0;
            } else {
                return activeFlag != 0;
            }
        } catch (Throwable th) {
            // Any Throwable, including InterruptedException from the sleep, is rethrown as-is
            // rather than wrapped.
            throw rethrow(th);
        }
    }

    @Override
    public boolean isIgnored() {
        // Delegates the decision to BungeeAntiBot.shouldBlock with this bootstrap's loader.
        return BungeeAntiBot.shouldBlock(getLoader());
    }

    @Override
    public int getPort2() {
        // Only the first configured listener is inspected. With no listeners, a null collection or
        // a non-IP address such as a domain socket, fallbackPort is returned.
        Collection<ListenerInfo> listenerInfo = getProxy().getConfig().getListeners();
        if (listenerInfo != null) {
            Iterator<ListenerInfo> iterator = listenerInfo.iterator();
            if (iterator.hasNext()) {
                SocketAddress socketAddress = iterator.next().getSocketAddress();
                if (socketAddress instanceof InetSocketAddress) {
                    return ((InetSocketAddress) socketAddress).getPort();
                }
            }
        }
        return fallbackPort;
    }

    private static void initStrings() {
        try {
            // Fixed seed for the init-time key, combined with the same constant that method a
            // uses.
            keyLongE = (-7860514329547744437L);
            long j = keyLongE ^ 0xd48cc7dea2187a9bL;
            Cipher localCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory localSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] arrayOfByte = new byte[8];
            arrayOfByte[0] = (byte) (int) (j >>> 56);
            for (int i = 1; i < 8; i++) {
                // Same big-endian byte split as in method a.
                arrayOfByte[i] = (byte) (int) (j << i * 8 >>> 56);
            }
            localCipher.init(2, localSecretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
            // With k = 1 the loop body runs once with m = 0, so only the case 0 branch assigns
            // encryptedStrings[0] to [9].
            int k = 1;
            for (int m = 0; m < k; m++) {
                switch (m) {
                    case 1:
                        encryptedStrings[0] = StringDecryptorE2.decode("", (byte) 114, 67);
                        encryptedStrings[1] = DescriptorDecoder.unscramble("", (byte) 114, 69);
                        encryptedStrings[2] = StringDecryptorE2.reveal("", (byte) 114, 70);
                        encryptedStrings[3] = StringDecoder2.decode("", (byte) 114, 67);
                        encryptedStrings[4] = StringDecoderJ.decrypt("", (byte) 114, 68);
                        encryptedStrings[5] = DescriptorTextDecoder.unscramble("", (byte) 114, 69);
                        encryptedStrings[6] = StringDecoderC3.decrypt("", (byte) 114, 68);
                        encryptedStrings[7] = StringDecoderF2.reveal("", (byte) 114, 70);
                        encryptedStrings[8] = StringDecoderD.restore("", (byte) 114, 65);
                        encryptedStrings[9] = StringDecoderH.decode("", (byte) 114, 67);
                        break;
                    case 0:
                        encryptedStrings[0] = StringDecoder13.decode("", (byte) 114, 67);
                        encryptedStrings[1] = StringDecoderC4.reveal("", (byte) 114, 70);
                        encryptedStrings[2] = StringDecryptorF.unscramble("", (byte) 114, 69);
                        encryptedStrings[3] = StringDecoderE.unmask("", (byte) 114, 66);
                        encryptedStrings[4] = StringDecoderE.decode("", (byte) 114, 67);
                        encryptedStrings[5] = DescriptorDecoder.restore("", (byte) 114, 65);
                        encryptedStrings[6] = StringDecoderB2.decode("", (byte) 114, 67);
                        encryptedStrings[7] = StringDecoderF.unscramble("", (byte) 114, 69);
                        encryptedStrings[8] = StringDecoderB.reveal("", (byte) 114, 70);
                        encryptedStrings[9] = StringDecoderF2.decrypt("", (byte) 114, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder13.decrypt("", (byte) 114, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE2.decode("", (byte) 114, 67);
                        break;
                }
            }
        } catch (Throwable th) {
            // Rethrows the original Throwable unwrapped. Because this runs during class
            // initialisation, the JVM reports it as an initializer error.
            throw rethrow(th);
        }
    }

    private static Object bootstrapLink(MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType) {
        try {
            // Looks up static method a by the one-byte name and a descriptor from StringDecoderD,
            // then adapts it with asType to the type the caller requested. A MutableCallSite is
            // used so its target could be replaced later.
            return new MutableCallSite(paramLookup.findStatic(AntibotBungee.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.reveal("", (byte) 68, 70), AntibotBungee.class.getClassLoader())).asType(paramMethodType));
        } catch (Exception localException) {
            // The message includes the requested name and type so a failed link can be told apart
            // from other sites.
            throw new RuntimeException(StringDecoder13.reveal("", (byte) 68, 70) + paramString + StringDecoderF.unmask("", (byte) 68, 66) + paramMethodType.toString(), localException);
        }
    }

    @Override
    public Channel createChannel(ClientConnection2 clientConnection2) {
        ChannelWrapper wrapper;
        // Assumes the connection's player is a ProxiedPlayer; a different type fails with
        // ClassCastException.
        ProxiedPlayer proxiedPlayer = (ProxiedPlayer) clientConnection2.getPlayer();
        try {
            // Needs wrapperField to be non-null, otherwise this throws NullPointerException.
            // isActive is where that case is reported.
            wrapper = (ChannelWrapper)wrapperField.get(proxiedPlayer);
        } catch (ReflectiveOperationException e) {
            // Reflective access failures are wrapped with a linked message and keep the original
            // exception as cause.
            throw new RuntimeException(linkedString9(intKeyBt, keyLongBu ^ keyLongBv), e);
        }
        // Returns the Netty channel wrapped by the player's ChannelWrapper.
        return wrapper.getHandle();
    }

    /**
     * Generic unchecked cast that lets a checked Throwable escape without being declared. Callers
     * write "throw rethrow(th)" so the compiler sees the method end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
        throw (T) paramThrowable;
    }

    /**
     * Uses Linkage slot 0 and supplies the bootstrap name passed to the constructor. The first
     * call links the site and stores it, and later calls reuse it.
     */
    private static String linkedString0(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                // A link failure is stored too, so every later call rethrows the same LinkageError
                // instead of linking again.
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String. Linkage.site
            // checked this against stringSiteType when linking.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * Uses slot 1 to cache a handle to the static method of this class whose type is
     * bootstrapType(). All string sites share this handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotBungee.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup exceptions are converted to the matching LinkageError so they
                // can be cached and rethrown like JVM link errors.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the standard bootstrap shape (Lookup, name, MethodType) returning Object, the
        // same shape as bootstrapLink.
        Class<?>[] pTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, pTypes);
    }

    private static MethodType stringSiteType() {
        // Type of every string site: an int index and a long key producing a String, matching how
        // each linkedString helper invokes it.
        Class<?>[] pTypes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, pTypes);
    }

    /**
     * Slot 2, the first ResourceIntegrityChecker argument; same link-once pattern as
     * linkedString0.
     */
    private static String linkedString1(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * Slot 3, the second checker argument.
     */
    private static String linkedString2(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * Slot 4, the third checker argument.
     */
    private static String linkedString3(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * Slot 5, the fourth checker argument.
     */
    private static String linkedString4(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * Slot 6, the fifth checker argument.
     */
    private static String linkedString5(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * Slot 7, the sixth checker argument.
     */
    private static String linkedString6(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * Slot 8, the text before the proxy name in the isActive warning.
     */
    private static String linkedString7(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * Slot 9, the text after the proxy name in that warning.
     */
    private static String linkedString8(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * Slot 10, the message used when createChannel cannot read the wrapper field.
     */
    private static String linkedString9(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * Holds, per slot, either a linked value or the LinkageError raised while linking. Eleven
     * cells cover slots 0 to 10.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result. Concurrent callers that link at
            // the same time all read back the same winner, even if they computed different values.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored failure is thrown on every access, so a slot that failed once stays
                // failed.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Invokes the bootstrap with (lookup, name, type) and checks that it returned a
                // CallSite whose target type equals arguments[2].
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with a Lookup first. The result is passed
                // through identity on the type in arguments[2], which casts or converts it to that
                // type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly. Otherwise the checks run in order, so the
            // last matching exception type decides the error class, with
            // IncompatibleClassChangeError as the default.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                result = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(thrown.getMessage());
            }
            // Chains the underlying cause, or the exception itself when it has none.
            result.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
