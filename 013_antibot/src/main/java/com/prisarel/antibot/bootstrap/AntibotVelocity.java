/*
 * Supplies the Velocity platform pieces of the anti-bot bootstrap: a channel injector, a packet
 * encoder, the bound port, a player's Netty channel, listener registration and a class-presence
 * check. Every string it needs is kept as Base64 ciphertext in a three-entry table filled during
 * class initialisation. A string is read through one of the decryptViaSite methods, which lazily
 * link a call site through the bootstrap f and cache the outcome in IndyLinkage slots. The call
 * site's target decrypts the entry with a DES key and keeps the plaintext in decodedStrings, so
 * each index is decrypted at most once per successful path. The static initialiser must finish
 * before any of these methods run.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntibotEventListener;
import com.prisarel.antibot.NbtComponentEncoder;
import com.prisarel.antibot.MessageCatalogF;
import com.prisarel.antibot.ReflectionProbe;
import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.MessageCatalogE;
import com.prisarel.antibot.MessageCatalogB;
import com.prisarel.antibot.MessageCatalogN;
import com.prisarel.antibot.MessageCatalogU;
import com.prisarel.antibot.MessageCatalogM;
import com.prisarel.antibot.MessageCatalogQ;
import com.prisarel.antibot.StringDecoder08;
import com.prisarel.antibot.AntiBotChannelInjector;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.EventType;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.VelocityBootstrap;
import com.prisarel.antibot.StringCipher2;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.PacketEncoder;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.loader.platform.VelocityLoader;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All state is static and set once during class initialisation, so every instance shares the same
 * string tables and call-site cells.
 */
public class AntibotVelocity extends VelocityBootstrap implements PlatformBootstrap {
    private static int argumentCount;
    private static int stringCacheSize;
    private static long seedA;
    private static long seedB;
    /**
     * Pause in milliseconds used by isOnline when the probed class is absent; its value comes from
     * Long.reverse in the static initialiser.
     */
    private static long delayMillis;
    private static int encodedStringCount;
    private static int firstIndex;
    /**
     * Plaintext cache indexed like encodedStrings; a null entry means that index has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;
    private static long desKey;
    private static long keyB;
    private static int passResult;
    /**
     * Base64 ciphertexts read by the decrypting target; an entry must be valid Base64 or the first
     * decrypt of that index throws.
     */
    private static String[] encodedStrings;
    private static int secondIndex;
    private static long seedC;
    private static int siteIndexA;
    private static long seedD;
    /**
     * Site index passed by the constructor; the rotation of 0 yields 0, so the constructor reads
     * entry 0.
     */
    private static int constructorSiteKey = (0 >>> 149 | 0 << -149) & ~0;
    /**
     * Combined with seedB by XOR in the constructor; seedA^seedD and seedC^keyB reverse the same
     * two constants, so all three sites pass the same long key.
     */
    private static long constructorSeed = Long.reverse(-7993210685605325299L);
    private static int siteIndexC;
    private static int waitResult;

    static {
        // Int fields are rotations of constants: Java masks int shift distances to five bits, so 2
        // >>> 129 | 2 << -129 shifts by 1 and 31, giving 1.
        seedB = Long.reverse(4179340454199820288L);
        siteIndexA = 2 >>> 129 | 2 << -129;
        seedA = Long.reverse(-7993210685605325299L);
        seedD = Long.reverse(4179340454199820288L);
        argumentCount = 0 >>> 76 | 0 << ~76 + 1;
        siteIndexC = (262144 >>> 49 | 262144 << ~49 + 1) & ~0;
        seedC = Long.reverse(-7993210685605325299L);
        keyB = Long.reverse(4179340454199820288L);
        delayMillis = Long.reverse(1281274093986906112L);
        waitResult = (0 >>> 137 | 0 << ~137 + 1) & ~0;
        // 2097152 is 1<<21 and the distances become 21 and 11, so passResult is 1, while
        // waitResult, firstIndex, secondIndex and argumentCount all rotate 0 and stay 0.
        passResult = (2097152 >>> 149 | 2097152 << -149) & ~0;
        firstIndex = 0 >>> 181 | 0 << -181;
        secondIndex = (0 >>> 113 | 0 << -113) & ~0;
        // Integer.reverse of 0xC0000000 is 3, and 3145728 (3<<20) rotated right by 20 is also 3,
        // so both string arrays hold three entries.
        stringCacheSize = Integer.reverse(-1073741824);
        encodedStringCount = 3145728 >>> 244 | 3145728 << -244;
        decodedStrings = new String[stringCacheSize];
        encodedStrings = new String[encodedStringCount];

        // Must run after both arrays are allocated, because it writes into encodedStrings.
        initStrings();
    }

    private static void initStrings() {
        try {
            desKey = -5734553829277022071L;
            // decKey uses the same XOR constant that the decrypting method mixes into its key
            // argument.
            long decKey = desKey ^ 0x63ef281c46ebe748L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (64 + 5), (byte) (3 + 80),
                    (byte) (20 + 27), (byte) (19 + 48), (byte) (41 + 25), (byte) (17 + 50), (byte) (40 + 7),
                    (byte) (69 + 11), (byte) (50 + 25), (byte) (49 + 18), (byte) (2 + 81), (byte) (42 + 11),
                    (byte) (32 + 48), (byte) (25 + 72), 100, (byte) (23 + 77), (byte) (46 + 59), (byte) (100 + 10),
                    (byte) (41 + 62)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (19 + 49),
                    (byte) (51 + 18), 83}, StandardCharsets.UTF_8));
            // Splits decKey into eight bytes, most significant first; for 0x0102030405060708 the
            // loop yields 01, 02, … 08, because shifting left by i*8 and then right by 56 isolates
            // the i-th byte from the top.
            byte[] keyByte = new byte[8];
            keyByte[0] = (byte) (decKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyByte[i] = (byte) (decKey << (i * 8) >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyByte);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            // An all-zero eight-byte IV, matching the one the decrypting method builds.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            int length = 0x0001;

            for (int i = 0; i < length; i++) {
                switch (i) {
                    case 0x0000:
                        // Each entry is produced by a helper from an encoded string, a mask byte
                        // and an int; the result is stored as the Base64 text that is later
                        // decrypted by index.
                        encodedStrings[0] = MessageCatalogF.decrypt("\u059a\u0587\u057b\u055f\u0583\u0589\u0566\u0597\u05a7\u0568\u0565\u056c\u05a4\u0593\u058b\u0582\u05a3\u0587\u05a9\u0575\u0583\u05a8\u057f\u0580",
                                (byte) 125, 68);
                        encodedStrings[1] = StringCipher2.decode("\u01d3\u01e1\u01f1\u01d2\u01c3\u01f3\u01e3\u01d3\u01d4\u01b3\u01f6\u01f7\u01b5\u01c7\u01b7\u01ec\u01ba\u01d6\u01fe\u01f8\u01fa\u01c1\u01fc\u01f5\u01fa\u01e9\u01fc\u01c6\u01d8\u01e7\u01f0\u01ed\u0201\u0203\u01d4\u01d3\u0203\u0206\u01ef\u01f0\u01d7\u01db\u01e9\u01e7\u020a\u01d5\u021c\u021a\u0222\u021f\u01e3\u0210\u01e5\u0206\u0215\u01fb\u0225\u01e5\u0207\u0201\u020b\u020b\u0220\u01ee\u01fa\u0233\u0209\u0212\u020d\u0202\u01ee\u01f9\u01f0\u01f4\u01f7\u0217\u022a\u01fc\u0218\u023c\u022a\u0243\u0222\u0215\u0231\u0245\u020c\u020d",
                                (byte) 125, 65);
                        encodedStrings[2] = MessageCatalogM.decode("\u01e7\u01d4\u01c8\u01ac\u01d0\u01d6\u01b3\u01e4\u01f4\u01b5\u01bb\u01c8\u01ca\u01d3\u01cb\u01d8\u01ce\u01ce\u01cc\u0202\u01fb\u0200\u01f6\u01e8\u01f6\u01f3\u01d9\u01bf\u0206\u01cb\u01ff\u01d0\u0210\u020a\u01cf\u0209\u01ee\u020b\u01f3\u01f1\u0209\u020c\u01f1\u0214\u01d0\u021f\u01db\u01dd\u021b\u01f4\u021d\u01e3\u0219\u01ef\u01ec\u01ed",
                                (byte) 125, 65);
                        break;

                    case 0x0001:
                        encodedStrings[0] = StringDecoderB4.unmask("\u059a\u0587\u057b\u055f\u0583\u0589\u0566\u0597\u05a7\u0568\u056e\u05a4\u05ab\u0572\u0581\u05b3\u058c\u05a1\u05aa\u0591\u0579\u05b8\u057f\u0580",
                                (byte) 125, 67);
                        encodedStrings[1] = StringDecoderB4.decrypt("\u0586\u0594\u05a4\u0585\u0576\u05a6\u0596\u0586\u0587\u0566\u05a9\u05aa\u0568\u057a\u056a\u059f\u056d\u0589\u05b1\u05ab\u05ad\u0574\u05af\u05a8\u05ad\u059c\u05af\u0579\u058b\u059a\u05a3\u05a0\u05b4\u05b6\u0587\u0586\u05b6\u05b9\u05a2\u05a3\u058a\u058e\u059c\u059a\u05bd\u0588\u05cf\u05cd\u05d5\u05d2\u0596\u05c3\u0598\u05b9\u05c8\u05ae\u05d8\u0598\u05ba\u05b4\u05be\u05be\u05d3\u05a1\u05ad\u05e6\u05bc\u05c5\u05c0\u05b5\u05a1\u05ac\u05a3\u05a7\u05ad\u05e5\u05ae\u05aa\u05aa\u05ad\u05ad\u05b1\u05df\u05f0\u05ca\u05e8\u05bf\u05c0",
                                (byte) 125, 68);
                        encodedStrings[2] = MessageCatalogE.decrypt("\u059a\u0587\u057b\u055f\u0583\u0589\u0566\u0597\u05a7\u0568\u056e\u057b\u057d\u0586\u057e\u058b\u0581\u0581\u057f\u05b5\u05ae\u05b3\u05a9\u059b\u05a9\u05a6\u058c\u0572\u05b9\u057e\u05b2\u0583\u05c3\u05bd\u0582\u05bc\u05a1\u05be\u05a6\u05a4\u05bc\u05bf\u05a4\u05bd\u0590\u05d1\u05ab\u05bc\u059d\u05a2\u05a5\u05d6\u05a3\u05b2\u059f\u05a0",
                                (byte) 125, 68);
                        break;

                    case 0x0002:
                        encodedStrings[0] = StringDecoder08.unscramble("\u056b\u056c\u0593\u058f\u0575\u056e\u05b1\u0586\u058c\u05ad\u058f\u05a7\u05bc\u05be\u05b2\u0589\u0592\u059b\u059c\u058d\u05be\u058f\u058c\u058d",
                                (byte) 125, 69);
                        break;

                    case 0x0004:
                        encodedStrings[0] = MessageCatalogU.unmask("\u05a1\u057d\u058f\u0560\u057f\u0561\u0569\u05a1\u05aa\u0588\u058f\u0574",
                                (byte) 125, 67);
                        break;

                    default:
                        break;
                }
            }

        } catch (Throwable t) {
            // Rethrows the original throwable unchecked, so a failure here aborts class
            // initialisation.
            throw rethrow(t);
        }
    }

    @Override
    @Nullable
    public ChannelInjector getProfile() {
        // Casts the native adapter to AntiBotPlugin; any other adapter type makes this throw
        // ClassCastException.
        return new AntiBotChannelInjector((com.prisarel.antibot.AntiBotPlugin) getNativeAdapter(), getProxyServer());
    }

    @Override
    public PacketEncoder getSettings2() {
        return new NbtComponentEncoder();
    }

    // Decrypts and caches the string at the given index; bound by name from f().
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with 0x5C and the shared constant to recover the DES key
        // material.
        key ^= 0x5CL ^ 0x63EF281C46EBE748L;
        // The null check makes decryption lazy and one-time per index; an index of 3 or more
        // throws ArrayIndexOutOfBoundsException here.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (29 + 40), (byte) (56 + 27),
                        (byte) (14 + 33), (byte) (58 + 9), (byte) (53 + 13), (byte) (25 + 42), (byte) (24 + 23),
                        (byte) (60 + 20), (byte) (27 + 48), (byte) (12 + 55), (byte) (39 + 44), (byte) (47 + 6),
                        (byte) (64 + 16), (byte) (17 + 80), (byte) (53 + 47), 100, (byte) (54 + 51), (byte) (73 + 37),
                        (byte) (66 + 37)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (9 + 60), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only failures to obtain the cipher or key factory are wrapped; key, padding and
                // block-size errors propagate as the declared checked exceptions.
                throw new RuntimeException(StringDecoderF2.decipher("\u054c\u0559\u0558\u051b\u055b\u0557\u0552\u055b\u0566\u0555\u0522\u0555\u0563\u056a\u0560\u055a\u0568\u056e\u052a\u055e\u056c\u056d\u0573\u0573\u0575\u0574\u0564\u0574\u0534\u0547\u0575\u057c\u0572\u056c\u057a\u0580\u0563\u0573\u057b\u057f\u0574\u057b\u0587\u058d",
                        (byte) 45, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // Base64-decodes the stored entry, decrypts it, reads the bytes as UTF-8 and caches
            // the plaintext before returning it.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    public AntibotVelocity(VelocityLoader velocityLoader) {
        // The superclass receives the plaintext of entry 0, read through call-site slot 0.
        super(velocityLoader, decryptViaSiteA(constructorSiteKey, constructorSeed ^ seedB));
        // Listener registration happens only after the superclass constructor has run, so the
        // plugin sees a fully constructed bootstrap.
        registerListeners(new com.prisarel.antibot.AntiBotPlugin(this));
    }

    // Bootstrap for the dynamic call sites; binds them to a(int, long). Looked up by name.
    private static Object f(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle is adapted with asType to the requested call-site type, so
            // IndyLinkage.indy's type equality check passes when the looked-up method is
            // convertible.
            return new MutableCallSite(lookup.findStatic(AntibotVelocity.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageCatalogN.decrypt("\u0449\u046b\u046d\u044d\u0471\u0490\u0488\u049e\u048a\u0459\u0497\u048d\u049b\u0495\u045e\u0483\u04a5\u04a4\u049c\u04a2\u049c\u0471",
                            (byte) 36, 68), AntibotVelocity.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // The failure message carries the requested name and method type to help trace which
            // site failed to link.
            throw new RuntimeException(MessageCatalogQ.decode("\u012a\u0137\u0136\u00f9\u0139\u0135\u0130\u0139\u0144\u0133\u0100\u0133\u0141\u0148\u013e\u0138\u0146\u014c\u0108\u013c\u014a\u014b\u0151\u0151\u0153\u0152\u0142\u0152\u0112\u0125\u0153\u015a\u0150\u014a\u0158\u015e\u0141\u0151\u0159\u015d\u0152\u0159\u0165\u016b\u012d",
                    (byte) 36, 65) + name + MessageCatalogB.decode("\u0101", (byte) 36, 65)
                    + type.toString(), ex);
        }
    }

    @Override
    public int getPort2() {
        // Reads the port from the proxy's bound socket address.
        return getProxyServer().getBoundAddress().getPort();
    }

    @Override
    public void shutdown() {
        // Despite its name this method registers listeners; both receive an empty EventType array
        // because firstIndex and secondIndex are 0.
        registerEvents(new AntibotEventListener((com.prisarel.antibot.AntiBotPlugin) getNativeAdapter()), new EventType[firstIndex]);
        registerEvents(new AntibotListener(this), new EventType[secondIndex]);
    }

    @Override
    public boolean isOnline() {
        try {
            // argumentCount is 0, so the probe receives an empty String array along with the class
            // name read through site slot 2.
            if (!ReflectionProbe.classExists(decryptViaSiteB(siteIndexA, seedA ^ seedD), new String[argumentCount])) {
                Logger2.log(decryptViaSiteC(siteIndexC, seedC ^ keyB));
                // On a missing class it logs a message read through slot 3, blocks for delayMillis
                // and then returns false, since waitResult is 0.
                Thread.sleep(delayMillis);
                return waitResult != 0;
            } else {
                // passResult is 1, so a present class yields true.
                return passResult != 0;
            }
        } catch (Throwable thrown) {
            // Throwables thrown here, including InterruptedException from the sleep, leave
            // unchanged and unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public Channel createChannel(PlayerConnection playerConnection) {
        // Casts the wrapped value to a Velocity Player; any other object makes this throw
        // ClassCastException.
        return PlayerChannelAccess.getChannel((Player) playerConnection.getValue());
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked throwables escape without a
     * throws clause; the RuntimeException return type only lets callers write throw rethrow(t),
     * and it never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptViaSiteA(int siteA1, long siteA2) {
        // Slot 0 holds this site's linkage; it is built on first use and reused afterwards.
        IndyLinkage cell = IndyLinkage.indySiteCache.get(0);
        if (cell == null) {
            try {
                cell = IndyLinkage.cacheIndySite(0, IndyLinkage.indy(bootstrapI(), MethodHandles.lookup(), "\u3e80", decryptTypeI()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached, so every later call rethrows the same error instead
                // of retrying.
                cell = IndyLinkage.cacheIndySite(0, null, error);
            }
        }

        try {
            // invokeExact needs the call types to match (int, long)String exactly; changing the
            // argument types or the String cast would throw WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(siteA1, siteA2);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapI() {
        // Slot 1 caches the handle for the bootstrap method f, which all three call sites share.
        IndyLinkage cell = IndyLinkage.indySiteCache.get(1);
        if (cell == null) {
            try {
                cell = IndyLinkage.cacheIndySite(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "f", bootstrapTypeI()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError before
                // caching, so IndyLinkage.get can throw them unchecked.
                cell = IndyLinkage.cacheIndySite(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                cell = IndyLinkage.cacheIndySite(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapTypeI() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches f's signature (Lookup, String, MethodType)Object; findStatic fails if the two
        // drift apart.
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptTypeI() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        // The (int, long)String type every call site is linked to and invoked with.
        return MethodType.methodType(String.class, params);
    }

    private static String decryptViaSiteB(int siteB1, long siteB2) {
        // Same lazy linking as site A, cached in slot 2 and used by isOnline for the probed class
        // name.
        IndyLinkage cell = IndyLinkage.indySiteCache.get(2);
        if (cell == null) {
            try {
                cell = IndyLinkage.cacheIndySite(2, IndyLinkage.indy(bootstrapI(), MethodHandles.lookup(), "\u3e80", decryptTypeI()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.cacheIndySite(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(siteB1, siteB2);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static String decryptViaSiteC(int siteC1, long siteC2) {
        // Same lazy linking, cached in slot 3 and linked under a different name; used for the log
        // message in isOnline.
        IndyLinkage cell = IndyLinkage.indySiteCache.get(3);
        if (cell == null) {
            try {
                cell = IndyLinkage.cacheIndySite(3, IndyLinkage.indy(bootstrapI(), MethodHandles.lookup(), "\u3e83", decryptTypeI()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.cacheIndySite(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(siteC1, siteC2);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking raised, one per slot of a
     * four-entry table; slots 0, 2 and 3 hold call sites and slot 1 holds the bootstrap handle.
     */
    private static final class IndyLinkage {
        static final AtomicReferenceArray<IndyLinkage> indySiteCache;
        final Object value;
        final LinkageError error;

        static {
            indySiteCache = new AtomicReferenceArray<>(4);
        }

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage cacheIndySite(int key, Object value, LinkageError error) {
            // compareAndSet lets only the first thread store a cell; a losing thread gets the
            // winner's cell back, so all callers share one outcome per slot.
            IndyLinkage.indySiteCache.compareAndSet(key, null, new IndyLinkage(value, error));
            return IndyLinkage.indySiteCache.get(key);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown on every access.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object indy(MethodHandle bootstrap, Object... args) {
            try {
                // args are (lookup, name, type), so args[2] is the requested MethodType used in
                // the check below.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    // Rejects a call site whose target type differs from the requested one, as JVM
                    // call-site linking does.
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                // Errors pass through unchanged, while any other throwable from the bootstrap is
                // wrapped in BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object condy(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                Object ex = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    ex = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    ex = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    ex = new NoSuchFieldError(e.getMessage());
                }

                ((LinkageError) ex).initCause(e.getCause() == null ? e : e.getCause());
                return (LinkageError) ex;
            }
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used for failures from invoking a linked
         * call site.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
