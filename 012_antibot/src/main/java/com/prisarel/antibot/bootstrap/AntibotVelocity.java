/*
 * Adapts the shared anti-bot core to a Velocity proxy: the constructor passes the loader and
 * decrypted strings to the superclass, then creates the core plugin and stores it with setPlugin
 * so later callbacks (reset, getRemoteAddress, getChannel) can reach it. Each string comes from a
 * helper that links, once, a MutableCallSite targeting the static decryptor a, which turns one
 * Base64 entry of encryptedStrings into text with a DES key spec and caches it in
 * decryptedStrings. The static initializer must size both arrays and fill encryptedStrings before
 * any helper runs. LinkageCache holds the linked sites and handles in ten shared cells.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.prisarel.antibot.ErrorLogger;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.AntiBotListener;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.ResourceLoader;
import com.prisarel.antibot.MessageEncoder;
import com.prisarel.antibot.AntiBotPlugin2;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.PlayerSession;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.Registrable;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.ChannelInjector2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.ByteStringDecoder2;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.AntiBotInjector;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.NbtComponentCodec;
import com.prisarel.antibot.StringDecoder42;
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

public class AntibotVelocity extends AntiBotPlugin2
        implements ConnectionContext {
    /**
     * The int fields below are slot indexes or counts and the long fields are key parts. All are
     * set only in the static initializer.
     */
    private static int firstIndex;
    private static int encryptedCount;
    private static int fieldMask;
    private static int decryptedCount;
    private static int reversedIntX;
    /**
     * Key parts are XORed in pairs, or used alone, to form the long key argument that a turns into
     * the 8-byte DES key for one slot.
     */
    private static long keyPartP;
    /**
     * Base64 ciphertexts, one per slot; the int passed to a selects the entry, so every index used
     * must be below encryptedCount.
     */
    private static String[] encryptedStrings;
    private static long keyPartAa;
    private static long keyPartN;
    /**
     * Read by isConnected as its false result (0) when the class check fails; resultFlagAl
     * supplies the true result (1).
     */
    private static int resultFlagAk;
    private static long keyPartQ;
    private static long keyPartM;
    private static int argIntAg;
    private static int secondIndex;
    private static long keyPartY;
    private static int argCountAi;
    private static int intMaskR;
    private static int argCountAf;
    private static long keyPartAc;
    private static int intMaskAd;
    /**
     * Decryption cache parallel to encryptedStrings; a null entry means that slot has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Pause in milliseconds taken by isConnected before it reports failure.
     */
    private static long sleepMillis;
    /**
     * Shifting 0 either way gives 0, so this is the slot index of the string passed to the
     * superclass constructor.
     */
    private static int zeroInt = 0 >>> 108 | 0 << ~108 + 1;
    private static long keyPartS;
    private static long keyPartE;
    private static int intMaskAb;
    private static long keyPartAh;
    private static long keyPartAe;
    private static int intMaskO;
    private static long keyPartW;
    private static int resultFlagAl;
    private static int intMaskZ;
    private static long keyPartV;

    static {
        // Each value is a literal with its bit order reversed, so the number used differs from the
        // number written. The long results are keys and stay opaque here.
        keyPartM = Long.reverse(8956223042248974198L);
        keyPartN = Long.reverse(7061644215716937728L);
        // The pattern x >>> n | x << ~n + 1 rotates x right by n mod 32, since ~n + 1 equals -n.
        // Here 84 mod 32 is 20 and 1048576 is 2^20, so the result is 1; the & ~0 changes nothing.
        intMaskO = (1048576 >>> 84 | 1048576 << ~84 + 1) & ~0;
        keyPartP = Long.reverse(8956223042248974198L);
        keyPartQ = Long.reverse(7061644215716937728L);
        // Rotating 2^29 right by 188 mod 32 = 28 gives 2, the slot for the second resource string.
        intMaskR = 536870912 >>> 188 | 536870912 << ~188 + 1;
        keyPartS = Long.reverse(2182809202683748214L);
        // 49152 is 2^15 + 2^14; rotating right by 142 mod 32 = 14 gives 3.
        fieldMask = (49152 >>> 142 | 49152 << ~142 + 1) & ~0;
        keyPartV = Long.reverse(8956223042248974198L);
        keyPartW = Long.reverse(7061644215716937728L);
        // Reversing moves bit 29 to bit 2, giving slot 4; likewise intMaskZ becomes 5, intMaskAb
        // 6, intMaskAd 7 and argIntAg 8.
        reversedIntX = Integer.reverse(536870912);
        keyPartY = Long.reverse(2182809202683748214L);
        intMaskZ = Integer.reverse(-1610612736);
        keyPartAa = Long.reverse(2182809202683748214L);
        intMaskAb = Integer.reverse(1610612736);
        keyPartAc = Long.reverse(2182809202683748214L);
        intMaskAd = Integer.reverse(-536870912);
        keyPartAe = Long.reverse(2182809202683748214L);
        // argCountAf and argCountAi reverse 0 to 0, so isConnected passes empty argument arrays.
        argCountAf = Integer.reverse(0);
        argIntAg = Integer.reverse(268435456);
        keyPartAh = Long.reverse(2182809202683748214L);
        argCountAi = Integer.reverse(0);
        // Bits 60, 56, 55, 54 and 51 reverse to bits 3, 7, 8, 9 and 12, so sleepMillis is 5000.
        sleepMillis = Long.reverse(1281274093986906112L);
        resultFlagAk = (0 >>> 76 | 0 << -76) & ~0;
        // Integer.MIN_VALUE has only bit 31 set, which reverses to 1; resultFlagAk stays 0.
        resultFlagAl = Integer.reverse(Integer.MIN_VALUE);
        firstIndex = Integer.reverse(0);
        secondIndex = (0 >>> 30 | 0 << ~30 + 1) & ~0;
        // -1879048192 sets bits 31 and 28, which reverse to 9, so each array holds slots 0 through
        // 8.
        decryptedCount = Integer.reverse(-1879048192);
        encryptedCount = Integer.reverse(-1879048192);
        // Both arrays must exist before loadEncryptedStrings writes into them and before any
        // string helper calls a.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
    }

    /**
     * Returns the port of the address the proxy is bound to; this reads getServer, so the server
     * must be available when called.
     */
    @Override
    public int getProtocolVersion() {
        return getServer().getBoundAddress().getPort();
    }

    /**
     * Builds a new NbtComponentCodec on every call; nothing is cached.
     */
    @Override
    public MessageEncoder getProfile2() {
        return new NbtComponentCodec();
    }

    // Links the string call sites to the static method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // findStatic must match the descriptor exactly, and asType adapts the handle to the type
        // the caller requested, so a mismatch fails here instead of at call time.
        try {
            return new MutableCallSite(lookup.findStatic(AntibotVelocity.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ByteStringDecoder2.decodeString("",
                    (byte) 53, 66), AntibotVelocity.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Any lookup or type failure becomes a RuntimeException whose message includes the
            // requested name and type, with the original exception kept as its cause.
            throw new RuntimeException(DescriptorDecoder.decodeChunk("",
                    (byte) 53, 69) + name + StringDecoderC.decode("", (byte) 53, 65)
                    + type.toString(), ex);
        }
    }

    /**
     * Each call builds a new AntiBotInjector around the core plugin and server; the cast assumes
     * setPlugin stored an AntiBotPlugin, as the constructor does.
     */
    @Override
    @Nullable
    public ChannelInjector2 getRemoteAddress() {
        return new AntiBotInjector((com.prisarel.antibot.AntiBotPlugin) getPlugin(), getServer());
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants, so the same slot decrypts correctly only
        // when the matching key part pair is passed.
        long derivedKey = key ^ 0x46L ^ 0x9ace1d2e06214653L;
        // The null check makes decryption happen once per slot; later calls return the cached text
        // without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failing to obtain the cipher or key factory is reported as an unchecked
                // exception, so callers need no handler for it.
                throw new RuntimeException(StringDecoderB3.decodeEntry("", (byte) 65, 68));
            }
            // The key is split big-endian: byte 0 takes bits 63 to 56, and byte i takes the top 8
            // bits after shifting left by 8 * i, so byte 7 holds the lowest 8 bits.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (derivedKey << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded before decryption, and the plaintext bytes are
            // read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * The helper calls in the super arguments run before the object exists, which works because
     * they are static and the static initializer has already filled the string tables. Slot 0
     * supplies the constructor string and slots 1 to 6 the ResourceLoader arguments.
     */
    public AntibotVelocity(VelocityLoader loader) {
        super(
                loader, constructorString(zeroInt, keyPartM ^ keyPartN),
                new ResourceLoader(
                        firstResourceString(intMaskO, keyPartP ^ keyPartQ),
                        secondResourceString(intMaskR, keyPartS),
                        thirdResourceString(fieldMask, keyPartV ^ keyPartW),
                        fourthResourceString(reversedIntX, keyPartY),
                        fifthResourceString(intMaskZ, keyPartAa),
                        sixthResourceString(intMaskAb, keyPartAc)
                )
        );
        // The core plugin is created only after super returns, because it receives this; until
        // setPlugin runs, getPlugin cannot return it.
        com.prisarel.antibot.AntiBotPlugin plugin = new com.prisarel.antibot.AntiBotPlugin(this);
        setPlugin(plugin);
    }

    /**
     * Registers a listener and a bootstrap object, both built from the current plugin; firstIndex
     * and secondIndex are 0, so each call gets an empty Registrable array.
     */
    @Override
    public void reset() {
        AntiBotListener listener = new AntiBotListener((com.prisarel.antibot.AntiBotPlugin) getPlugin());
        register(listener, new Registrable[firstIndex]);
        AntibotBootstrap bootstrap = new AntibotBootstrap(this);
        register(bootstrap, new Registrable[secondIndex]);
    }

    /**
     * Runs once from the static initializer. Any failure is rethrown unchecked, which stops class
     * initialization.
     */
    private static void loadEncryptedStrings() {
        try {
            keyPartE = 7996376734107128382L;
            long key = keyPartE ^ 0x9ace1d2e06214653L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds fixed at 1, only the round 0 branch runs, filling slots 0 through 8, one
            // for each index the string helpers pass.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = DescriptorDecryptor.decodeEntry("", (byte) 74, 68);
                        encryptedStrings[1] = StringDecoder.decode("", (byte) 74, 65);
                        encryptedStrings[2] = StringDecoderC2.decodeValue("", (byte) 74, 67);
                        encryptedStrings[3] = StringDecoderH.decodeEntry("", (byte) 74, 68);
                        encryptedStrings[4] = StringDecoderJ.decodePart("", (byte) 74, 70);
                        encryptedStrings[5] = StringDecoderF.decodeChunk("", (byte) 74, 69);
                        encryptedStrings[6] = StringDecoderB.decodeChunk("", (byte) 74, 69);
                        encryptedStrings[7] = StringDecoderA3.decodeChunk("", (byte) 74, 69);
                        encryptedStrings[8] = ByteStringDecoder.decodeChunk("", (byte) 74, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder2.decodePart("", (byte) 74, 70);
                        encryptedStrings[1] = StringDecoder.decodeEntry("", (byte) 74, 68);
                        encryptedStrings[2] = DescriptorDecoder.decodePart("", (byte) 74, 70);
                        encryptedStrings[3] = StringDecoderD.decodeValue("", (byte) 74, 67);
                        encryptedStrings[4] = StringDecoderA3.decodeEntry("", (byte) 74, 68);
                        encryptedStrings[5] = DescriptorDecryptor.decodeValue("", (byte) 74, 67);
                        encryptedStrings[6] = StringDecoderE.decodeChunk("", (byte) 74, 69);
                        encryptedStrings[7] = StringDecoderG.decodeEntry("", (byte) 74, 68);
                        encryptedStrings[8] = StringDecoderF.decodeString("", (byte) 74, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder42.decodeValue("", (byte) 74, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE.decodePart("", (byte) 74, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions from the crypto and decoder calls leave a method
            // that declares none.
            throw rethrow(thrown);
        }
    }

    /**
     * Assumes the session's provided object is a Velocity Player; any other type makes the cast
     * throw ClassCastException.
     */
    @Override
    public Channel getChannel(PlayerSession session) {
        Player player = (Player) session.provide();
        return ChannelAccessor.getChannel(player);
    }

    /**
     * Checks for a class whose name is decrypted from slot 7. If it is absent, logs the slot 8
     * message, sleeps 5000 ms on the calling thread and returns false; otherwise returns true.
     */
    @Override
    public boolean isConnected() {
        try {
            String checked = checkString(intMaskAd, keyPartAe);
            String[] checkArguments = new String[argCountAf];
            boolean present = ReflectionUtil.isClassPresent(checked, checkArguments);
            if (!present) {
                String message = warningString(argIntAg, keyPartAh);
                Object[] messageArguments = new Object[argCountAi];
                ErrorLogger.log(message, messageArguments);
                // InterruptedException from the sleep is not handled here; it passes out through
                // rethrow unchecked.
                Thread.sleep(sleepMillis);
                int result = resultFlagAk;
                return result != 0;
            }
            int result = resultFlagAl;
            return result != 0;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown unchanged.
     * Declaring a RuntimeException return lets callers write throw rethrow(t) so the compiler sees
     * the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each string call site is linked lazily and cached in its own cell
    private static String constructorString(int index, long key) {
        // Cell 0 holds this helper's call site. The first caller links it and later callers reuse
        // the stored site.
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null) {
            try {
                // The site is built by invoking the bootstrap handle with a Lookup, a name and the
                // (int, long) String type, matching the bootstrap method's three parameters.
                linked = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linking failure is stored as well, so every later call rethrows the same
                // LinkageError instead of trying to link again.
                linked = LinkageCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String; site already
            // checked this, so the argument and cast types here must not change.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Cell 1 is reserved for the bootstrap MethodHandle that every string helper shares, so the
     * reflective lookup happens at most once.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup errors are turned into the matching LinkageError before
                // caching, so the cache only stores errors of that type.
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType) Object; any change to
     * bootstrap's parameters must be made here too.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type each string call site must have: an int slot and a long key in, a String out.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking scheme as constructorString, using cell 2; called with slot 1 for the first
     * ResourceLoader argument.
     */
    private static String firstResourceString(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Uses cell 3 and is called with slot 2 and a single key part rather than an XORed pair.
     */
    private static String secondResourceString(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Uses cell 4; called with slot 3.
     */
    private static String thirdResourceString(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Uses cell 5; called with slot 4.
     */
    private static String fourthResourceString(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(5, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Uses cell 6; called with slot 5.
     */
    private static String fifthResourceString(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(6, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Uses cell 7; called with slot 6, the last ResourceLoader argument.
     */
    private static String sixthResourceString(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(7, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Uses cell 8; isConnected calls it with slot 7 to get the class name to check.
     */
    private static String checkString(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(8, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Uses cell 9; isConnected calls it with slot 8 to get the message logged when the check
     * fails.
     */
    private static String warningString(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(9, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking. Each of the ten cells
     * is written at most once.
     */
    private static final class LinkageCache {
        private static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(10);
        private final Object value;
        private final LinkageError error;

        private LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored for a cell; a thread that loses the race
            // returns the winner's entry, so all callers share one site.
            cells.compareAndSet(index, null, new LinkageCache(value, error));
            return cells.get(index);
        }

        /**
         * Returns the stored value, or rethrows the stored error on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the given arguments and accepts only a CallSite whose target
         * type equals the requested type in arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs at least two parameters with a Lookup first. The bootstrap result passes through
         * an identity handle of the class in arguments[2], so a result of another type fails the
         * conversion.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned as is. Otherwise the default is
         * IncompatibleClassChangeError, replaced by the subtype matching the exception, such as
         * NoSuchMethodError for NoSuchMethodException.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError wrapped;
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            wrapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                wrapped = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                wrapped = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                wrapped = new NoSuchFieldError(error.getMessage());
            }
            // The cause is set to the original cause when there is one, else to the exception
            // itself, so the reflective failure stays in the stack trace.
            wrapped.initCause(error.getCause() == null ? error : error.getCause());
            return wrapped;
        }

        /**
         * Works like rethrow: any throwable leaves unchecked, and the RuntimeException return type
         * lets call sites write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
