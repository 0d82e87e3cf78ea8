/*
 * Turns a channel given as a String or a ChannelIdentifier into a Velocity ChannelIdentifier and
 * registers it with the proxy's channel registrar, optionally also registering a listener factory;
 * addListener unregisters the channel instead, and removeListener registers it with no listener.
 * The split pattern and error texts are kept as Base64 ciphertext in a static array filled when
 * the class loads, and a decrypts each one on first use and caches the plaintext. The decodeLinked
 * methods reach a through a MutableCallSite made by the bootstrap c. Each site, and the handle to
 * c, is linked once and stored in a CallSiteCache cell, so a failed link is remembered and
 * rethrown on every later call.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All state is static, so every instance shares the same decrypted text and linked call sites; the
 * constructor only passes the core to the superclass.
 */
public class CacheImpl extends AbstractBotCheck<PluginCore> {

    /**
     * Plaintext cache with the same indices as encoded; a null entry means a has not yet decrypted
     * that index.
     */
    private static String[] decoded;
    /**
     * Base64 ciphertext, one entry for each index 0 to 6 that callers pass to a; filled once by
     * initEncodedStrings.
     */
    private static String[] encoded;

    static {
        // Both arrays must exist before initEncodedStrings writes into encoded and before any call
        // of a reads from them.
        decoded = new String[7];
        encoded = new String[7];
        initEncodedStrings();
    }

    public CacheImpl(PluginCore core) {
        super(core);
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants, so the same caller key always gives
        // the same cipher key.
        long mixedKey = key ^ 0x4aL ^ 0xa942301cf73eb4a1L;
        // Decryption runs only on the first call for an index. Later calls return the cached
        // string, and the key passed then has no effect.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The transformation and key-factory names are built from byte arrays; if either
                // lookup fails, the checked exception is replaced by a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (38 + 30), (byte) (64 + 5), (byte) (3 + 80),
                        (byte) (19 + 28), (byte) (42 + 25), (byte) (37 + 29), 67, 47, (byte) (53 + 27), (byte) (2 + 73),
                        (byte) (45 + 22), (byte) (78 + 5), (byte) (45 + 8), (byte) (3 + 77), (byte) (44 + 53),
                        (byte) (97 + 3), (byte) (45 + 55), (byte) (26 + 79), (byte) (81 + 29), (byte) (32 + 71)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (48 + 20), (byte) (40 + 29), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherC2.decrypt("\u014e\u015b\u015a\u011d\u015d\u0159\u0154\u015d\u0168\u0157\u0124\u0157\u0165\u016c\u0162\u015c\u016a\u0170\u012c\u04bc\u04be\u04bc\u04c0\u04bd\u04bb\u04be\u04c5\u04b9\u04cb", (byte) 54, 66));
            }

            // The key bytes are the eight bytes of mixedKey, most significant first.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (mixedKey >>> 56));

            for (int i = 1; i < 8; ++i) {
                // Shifting left by 8*i drops the i higher bytes and >>> 56 keeps the next one. For
                // 0x0102030405060708 and i = 3, the shift gives 0x0405060708000000, then 0x04, so
                // the array ends up as 01 02 03 04 05 06 07 08.
                keyBytes[i] = (byte) ((int) (mixedKey << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec takes its key from the first eight
            // bytes of keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8. A wrong key or a corrupt
            // entry can surface from doFinal as one of the checked exceptions that a declares.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }

        return decoded[index];
    }

    /**
     * Resolves channel to a ChannelIdentifier by the same rule as dispatch, then unregisters it
     * from the proxy's channel registrar; no listener is involved.
     */
    @Override
    public void addListener(Object channel) {
        ChannelIdentifier channelIdentifier;
        if (channel instanceof String) {
            String s = (String) channel;
            // String.split treats the decrypted separator as a regular expression; when it yields
            // exactly two parts, they become the namespace and the name.
            String[] split = s.split(decodeLinked0(4, Long.reverse(7067197319058065087L)));
            if (split.length == 2) {
                channelIdentifier = MinecraftChannelIdentifier.create(split[0], split[1]);
            } else {
                // Any other part count falls back to a legacy identifier built from the whole
                // unsplit string; an empty string splits to one part and lands here.
                channelIdentifier = new LegacyChannelIdentifier(s);
            }
        } else {
            // Any other type is rejected with a message that embeds the value and its class name.
            // A null channel instead fails in channel.getClass() while that message is built, so
            // it ends in a NullPointerException.
            if (!(channel instanceof ChannelIdentifier)) {
                throw new IllegalArgumentException(decodeLinked1(5, Long.reverse(3464317617161668287L) ^ Long.reverse(5908722711110090752L)) + channel + decodeLinked2(6, Long.reverse(3464317617161668287L) ^ Long.reverse(5908722711110090752L)) + channel.getClass().getCanonicalName());
            }

            channelIdentifier = (ChannelIdentifier) channel;
        }

        ChannelRegistrar channelRegistrar = PluginAccessor.getProxyServer().getChannelRegistrar();
        channelRegistrar.unregister(new ChannelIdentifier[] { channelIdentifier });
    }

    @Override
    public void removeListener(Object listener) {
        // The argument is passed as the channel with a null listener, so dispatch registers that
        // channel and registers no listener.
        dispatch(listener, null);
    }

    /**
     * Derives a key and sets up a cipher the same way a does, then fills encoded. Any failure is
     * rethrown unchanged through sneakyThrow and so escapes the static initializer; a failure that
     * is not an Error reaches the class's first user as an ExceptionInInitializerError.
     */
    private static void initEncodedStrings() {
        long key = -188816910780086260L;
        key ^= 0xa942301cf73eb4a1L;

        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (64 + 5), 83, (byte) (38 + 9),
                    (byte) (6 + 61), (byte) (2 + 64), (byte) (25 + 42), (byte) (25 + 22), (byte) (20 + 60),
                    (byte) (7 + 68), (byte) (13 + 54), (byte) (52 + 31), (byte) (43 + 10), (byte) (8 + 72),
                    (byte) (67 + 30), (byte) (65 + 35), (byte) (42 + 58), (byte) (37 + 68), (byte) (9 + 101),
                    (byte) (94 + 9)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (47 + 21), 69, 83},
                    StandardCharsets.UTF_8));
            // The same most-significant-first byte split as in a.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1, the loop makes a single pass with round 0, so the case 0
            // branch sets all seven entries.
            int rounds = 1;

            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0:
                        // Each entry comes from its own helper decoder; the position of each entry
                        // must match the index that its decodeLinked caller passes to a.
                        encoded[0] = DescriptorDecoder.decode("\u0125\u012f\u0134\u0123\u010e\u0158\u013f\u015f\u015d\u015f\u011f\u0121\u012d\u013f\u012e\u013b\u0169\u0126\u0139\u0154\u013e\u0142\u015a\u0159\u013c\u0143\u015b\u0166\u0154\u0150\u0156\u012f", (byte) 48, 65);
                        encoded[1] = StringCipherI.decrypt("\u0133\u0150\u010c\u0153\u0148\u0126\u011d\u0128\u013a\u014c\u015c\u0127", (byte) 48, 66);
                        encoded[2] = ConstantDecoder.restore("\u0532\u053c\u0541\u0530\u051b\u0565\u054c\u056c\u056a\u056c\u052a\u055e\u0548\u0563\u0565\u0542\u0542\u0551\u0535\u0541\u0536\u0537\u0535\u052e\u054a\u0570\u0576\u0532\u0569\u056b\u0579\u0585\u055e\u0579\u057c\u0582\u0574\u0572\u0543\u0568\u0583\u0561\u0579\u0554", (byte) 48, 70);
                        encoded[3] = StringCipherB3.reveal("\u055e\u0553\u0550\u0567\u0521\u054b\u0561\u053f\u056c\u0556\u0526\u0534", (byte) 48, 69);
                        encoded[4] = StringCipherC.restore("\u0540\u055d\u0519\u0560\u0555\u0533\u052a\u0535\u0547\u0559\u0569\u0534", (byte) 48, 70);
                        encoded[5] = StringCipherB2.reveal("\u0532\u053c\u0541\u0530\u051b\u0565\u054c\u056c\u056a\u056c\u052a\u055e\u0548\u0563\u0565\u0542\u0542\u0551\u0535\u0541\u0536\u0537\u0535\u052e\u054a\u0570\u0576\u0532\u0569\u056b\u0579\u0585\u055e\u0579\u057c\u0582\u0574\u0572\u0543\u0568\u0583\u0561\u0579\u0554", (byte) 48, 69);
                        encoded[6] = StringCipherC2.restore("\u055e\u0553\u0550\u0567\u0521\u054b\u0561\u053f\u056c\u0556\u0526\u0534", (byte) 48, 70);
                        break;
                    case 1:
                        encoded[0] = StringCipherL.unscramble("\u048b\u0495\u049a\u0489\u0474\u04be\u04a5\u04c5\u04c3\u04c5\u0485\u0487\u0493\u04a5\u0494\u04a1\u04cf\u048c\u049f\u04ba\u04a4\u04a9\u04c0\u04a6\u0492\u04cd\u04a1\u04c2\u0499\u04ce\u04ad\u04b2", (byte) 48, 67);
                        encoded[1] = StringCipherB3.unscramble("\u048f\u04ac\u049e\u04b3\u04b3\u0498\u049e\u0481\u04c2\u04be\u0498\u048d", (byte) 48, 67);
                        encoded[2] = StringDecoderI.decode("\u0125\u012f\u0134\u0123\u010e\u0158\u013f\u015f\u015d\u015f\u011d\u0151\u013b\u0156\u0158\u0135\u0135\u0144\u0128\u0134\u0129\u012a\u0128\u0121\u013d\u0163\u0169\u0125\u015c\u015e\u016c\u0178\u0168\u016c\u0142\u0132\u016d\u0175\u0137\u0172\u017e\u0177\u015e\u014c\u0152\u0171\u0173\u0159\u013a\u0174\u015a\u013d\u017e\u0155\u0152\u0153", (byte) 48, 66);
                        encoded[3] = DescriptorDecoder.unscramble("\u04ad\u04b2\u04a1\u0499\u04bb\u049e\u04b6\u0499\u0482\u0483\u04a8\u048d", (byte) 48, 67);
                        encoded[4] = StringCipherI.decode("\u0114\u0156\u0115\u014b\u0133\u0149\u0131\u0115\u0140\u013c\u015c\u0127", (byte) 48, 65);
                        encoded[5] = StringCipherH.unmask("\u048b\u0495\u049a\u0489\u0474\u04be\u04a5\u04c5\u04c3\u04c5\u0483\u04b7\u04a1\u04bc\u04be\u049b\u049b\u04aa\u048e\u049a\u048f\u0490\u048e\u0487\u04a3\u04c9\u04cf\u048b\u04c2\u04c4\u04d2\u04de\u04d1\u04c8\u04dd\u04b4\u04cf\u04b4\u04a0\u04db\u04a6\u04df\u04d1\u04e9\u04e0\u04e4\u04b9\u04e1\u04e7\u04d0\u04cf\u04ca\u04ca\u04cb\u04b8\u04b9", (byte) 48, 68);
                        encoded[6] = ErrorMessageDecoder1.unscramble("\u0475\u04b4\u049d\u048f\u049b\u04bb\u04c3\u04a0\u04bb\u0487\u04c6\u048d", (byte) 48, 67);
                        break;
                    case 2:
                        encoded[0] = ErrorTextDecoder.restore("\u053c\u0547\u0566\u0557\u0562\u055c\u055f\u055d\u053a\u056d\u0561\u052d\u056d\u0548\u0563\u0571\u052d\u0577\u0547\u0546\u056b\u0552\u053f\u0540", (byte) 48, 70);
                        break;
                    default:
                        break;
                    case 4:
                        encoded[0] = MethodDescriptorDecoder.unscramble("\u049d\u0490\u04b9\u04bc\u04bb\u0491\u04c3\u0477\u047c\u049c\u0481\u04aa\u049a\u04a9\u04c5\u04bc\u04a6\u04bb\u04bd\u04cd\u048d\u04ce\u04b1\u04a6\u04b0\u049f\u048a\u04a4\u04ce\u04b3\u04c6\u04d5", (byte) 48, 67);
                }
            }
        } catch (Throwable thrown) {
            // The throw is there only for the compiler's flow analysis, because sneakyThrow throws
            // by itself.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Every decodeLinked site must have this type: the (int, long) arguments and String result of
     * their invokeExact calls. CallSiteCache.site compares each linked target against it.
     */
    private static MethodType decodeSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    // Bootstrap method linking the decodeLinked call sites to a.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds the static method from a descriptor decoded at run time and adapts it to the
        // requested site type with asType; name appears only in the error text.
        try {
            return new MutableCallSite(lookup.findStatic(CacheImpl.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherA.decode("\u011d\u013f\u0141\u0121\u0145\u0164\u015c\u0172\u015e\u012d\u016b\u0161\u016f\u0169\u0132\u0157\u0179\u0178\u0170\u0176\u0170\u0145", (byte) 59, 65),
                            CacheImpl.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A failed lookup, or an asType mismatch raised as WrongMethodTypeException, is
            // rethrown with the site name and type appended and the original exception kept as the
            // cause.
            String message = ErrorTextDecoder.unscramble("\u04c9\u04d6\u04d5\u0498\u04d8\u04d4\u04cf\u04d8\u04e3\u04d2\u049f\u04d2\u04e0\u04e7\u04dd\u04d7\u04e5\u04eb\u04a7\u0837\u0839\u0837\u083b\u0838\u0836\u0839\u0840\u0834\u0846\u04bd", (byte) 59, 67);
            throw new RuntimeException(message + name + StringCipherB.decode("\u012f", (byte) 59, 65) + type.toString(), e);
        }
    }

    /**
     * Checks that listener is null or a VelocityListenerRegistrar, resolves channel to a
     * ChannelIdentifier, registers the channel with the proxy, and then hands a non-null listener
     * to PluginAccessor.registerListener.
     */
    @Override
    public void dispatch(Object channel, Object listener) {
        // The listener is checked before the channel is touched, so a listener of the wrong type
        // fails with nothing registered.
        if (listener != null && !(listener instanceof VelocityListenerRegistrar)) {
            throw new IllegalArgumentException(decodeLinked3(0, Long.reverse(7067197319058065087L)) + listener.getClass().getCanonicalName());
        } else {
            ChannelIdentifier channelIdentifier;
            if (channel instanceof String) {
                String string = (String) channel;
                // Uses the same split rule as addListener: two parts give a namespaced identifier,
                // and any other count gives a legacy identifier.
                String[] split = string.split(decodeLinked4(1, Long.reverse(3464317617161668287L) ^ Long.reverse(5908722711110090752L)));
                if (split.length == 2) {
                    channelIdentifier = MinecraftChannelIdentifier.create(split[0], split[1]);
                } else {
                    channelIdentifier = new LegacyChannelIdentifier(string);
                }
            } else {
                if (!(channel instanceof ChannelIdentifier)) {
                    throw new IllegalArgumentException(decodeLinked5(2, Long.reverse(3464317617161668287L) ^ Long.reverse(5908722711110090752L)) + channel + decodeLinked6(3, Long.reverse(7067197319058065087L)) + channel.getClass().getCanonicalName());
                }

                channelIdentifier = (ChannelIdentifier) channel;
            }

            ChannelRegistrar channelRegistrar = PluginAccessor.getProxyServer().getChannelRegistrar();
            // Registration happens before the listener step, so if that step throws, the channel
            // stays registered.
            channelRegistrar.register(new ChannelIdentifier[] { channelIdentifier });
            if (listener != null) {
                // The listener is cast to ListenerFactory and passed along with an empty array of
                // further factories.
                PluginAccessor.registerListener((ListenerFactory) listener, new ListenerFactory[0]);
            }

        }
    }

    /**
     * The generic cast is erased at run time, so any throwable, checked or not, leaves without
     * being declared. The RuntimeException return type only lets callers write throw in front of
     * the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Builds, on first use, the call site held in cell 0 through the bootstrap c, then invokes its
     * target with index and key. A LinkageError raised while linking, including the
     * BootstrapMethodError that site wraps other failures in, is stored in the cell and rethrown
     * on every later call.
     */
    private static String decodeLinked0(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // The arguments follow the shape of an invokedynamic bootstrap call: a lookup, a
                // site name and the site type.
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺀", decodeSiteType());
                // If another thread stored first, keep returns that thread's entry, so every
                // caller ends up sharing one site.
                linked = CallSiteCache.keep(0, site, null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the (int, long) argument types and the String cast to match the
            // target's type exactly, which site has already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows without wrapping, so a's checked crypto exceptions reach the caller
            // undeclared.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Keeps in cell 1 a handle to the bootstrap c, shared by all seven decodeLinked methods.
     * failure turns a reflective lookup failure into the matching LinkageError, which is then
     * cached like a link error.
     */
    private static MethodHandle linkedHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                Object handle = MethodHandles.lookup().findStatic(CacheImpl.class, "c", bootstrapType());
                linked = CallSiteCache.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }

        // get rethrows a cached error, so once this lookup fails, every decodeLinked method that
        // is not yet linked fails the same way.
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's parameters (Lookup, String, MethodType) and its Object return type exactly,
     * or findStatic raises NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Works like decodeLinked0 but keeps its site in cell 2; addListener uses it with index 5.
     */
    private static String decodeLinked1(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺃", decodeSiteType());
                linked = CallSiteCache.keep(2, site, null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Works like decodeLinked0 but keeps its site in cell 3; addListener uses it with index 6.
     */
    private static String decodeLinked2(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺆", decodeSiteType());
                linked = CallSiteCache.keep(3, site, null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Works like decodeLinked0 but keeps its site in cell 4; dispatch uses it with index 0.
     */
    private static String decodeLinked3(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺀", decodeSiteType());
                linked = CallSiteCache.keep(4, site, null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Works like decodeLinked0 but keeps its site in cell 5; dispatch uses it with index 1 for the
     * split pattern.
     */
    private static String decodeLinked4(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺃", decodeSiteType());
                linked = CallSiteCache.keep(5, site, null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Works like decodeLinked0 but keeps its site in cell 6; dispatch uses it with index 2.
     */
    private static String decodeLinked5(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺆", decodeSiteType());
                linked = CallSiteCache.keep(6, site, null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Works like decodeLinked0 but keeps its site in cell 7; dispatch uses it with index 3.
     */
    private static String decodeLinked6(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺉", decodeSiteType());
                linked = CallSiteCache.keep(7, site, null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Holds each lazily linked call site or handle, or the error raised while linking it.
    private static final class CallSiteCache {
        /**
         * Eight cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 7 hold the seven
         * decodeLinked sites. The atomic array makes each first store visible to every thread.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
        /**
         * Every call to keep in this class passes either value or error as null.
         */
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only while the cell is empty, so the first stored entry wins;
            // reading the cell afterwards returns that winner, which need not be this call's
            // entry.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call if one is present; otherwise returns the linked
         * object.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    MethodHandle target = ((CallSite) made).getTarget();
                    // arguments[2] is the requested MethodType; a target of type (int,long)Object,
                    // for example, would be rejected here.
                    if (!target.type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                }
            } catch (Error error) {
                // Errors, including any LinkageError, pass through unchanged, while every other
                // throwable, such as the two exceptions above, becomes a BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a bootstrap whose first parameter is a Lookup, then passes the result through
         * identity on the class in arguments[2], whose invoke casts or unboxes the result to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup exception to a LinkageError. A LinkageError cause is returned
         * as it is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to the matching Error types, and anything else maps to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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

            // The new error takes the original cause when there is one, or otherwise the exception
            // itself, so the trace of the lookup failure is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same undeclared rethrow as sneakyThrow, used by the nested class's callers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
