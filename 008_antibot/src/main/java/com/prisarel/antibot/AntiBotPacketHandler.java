/*
 * Netty duplex handler that watches inbound packets of one server packet class and, once the
 * attached player state reports verified, reads a string field and an int field from each such
 * packet and passes them with that state to the manager. At class initialisation, string literals
 * are fetched from a DES-encrypted, Base64-encoded table through lazily linked method-handle call
 * sites, and those strings name the packet class that reflection resolves. Each stringSiteN method
 * owns one cell of CallSiteLinkage.cells, links its site on first use through the bootstrap method
 * c, and then calls a, which decrypts and caches one table slot. Every packet is forwarded down
 * the pipeline whatever happens in the handler.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.ncore.bukkit.reflection.BukkitReflection;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Only channelRead is overridden; outbound traffic and the other inbound events go through the
 * ChannelDuplexHandler defaults.
 */
public class AntiBotPacketHandler extends ChannelDuplexHandler {

    /**
     * Receives the string and int values read from matching packets; it is read only in
     * channelRead.
     */
    private AntiBotManager manager;
    /**
     * Base64 ciphertexts indexed by slot, filled by initDecryptKeys; a decrypts a slot only when
     * its decodedCache entry is still empty.
     */
    private static String[] encodedStrings;
    /**
     * Plaintext per slot, written by a on the first request for that slot and returned as is on
     * later requests.
     */
    private static String[] decodedCache;
    /**
     * These long values are set in the static block and passed, alone or XORed in pairs, as the
     * key argument of the string sites.
     */
    private static long seedA;
    private static long seedB;
    private static long seedC;
    private static long seedD;
    private static long seedE;
    private static long signatureSeed;
    private static long seedLong;
    /**
     * These int values are set in the static block and used as array positions or slot indexes for
     * the string sites and the field lookups.
     */
    private static int indexA;
    private static int indexB;
    private static int indexC;
    private static int indexD;
    private static int maskA;
    private static int errorSlot;
    private static int initErrorSlot;
    private static int classNameCount;
    private static int tableSize;
    private static int cacheSize;
    /**
     * Class of the packets this handler inspects; it stays null if resolution in the static block
     * fails.
     */
    private static Class<?> packetClass;
    /**
     * Both accessors come from BukkitReflection.getField on packetClass, selected by field type
     * and the index held in intFieldIndex or stringFieldIndex.
     */
    private static BukkitReflection.FieldAccessor<Integer> intFieldAccessor;
    private static BukkitReflection.FieldAccessor<String> stringFieldAccessor;
    private static int intFieldIndex;
    private static int stringFieldIndex;
    /**
     * Supplies isVerified, which gates processing, and is passed to manager.process with the
     * packet values.
     */
    private PlayerSender playerState;

    static {
        // Integer.reverse and Long.reverse reverse the bit order, so each stored value is the
        // bit-mirror of its literal and not the literal itself.
        errorSlot = Integer.reverse(0);
        signatureSeed = Long.reverse(-8609102052604451757L);
        seedLong = Long.reverse(-1441151880758558720L);
        cacheSize = Integer.reverse(536870912);
        // x >>> n | x << ~n + 1 is a right rotation of x by n mod 32 bits, because ~n + 1 equals
        // -n and Java masks int shift counts to five bits; the & ~0 leaves the result as it is.
        tableSize = (64 >>> 164 | 64 << ~164 + 1) & ~0;
        classNameCount = (131072 >>> 208 | 131072 << ~208 + 1) & ~0;
        indexA = (0 >>> 171 | 0 << ~171 + 1) & ~0;
        indexC = Integer.reverse(Integer.MIN_VALUE);
        seedB = Long.reverse(7243568635739694163L);
        indexB = Integer.reverse(Integer.MIN_VALUE);
        indexD = Integer.reverse(1073741824);
        // -1 rotated by any amount is still -1, so maskA has every bit set and indexD & maskA
        // equals indexD.
        maskA = -1 >>> 115 | -1 << -115;
        seedC = Long.reverse(7243568635739694163L);
        stringFieldIndex = Integer.reverse(0);
        intFieldIndex = Integer.reverse(0);
        initErrorSlot = (98304 >>> 15 | 98304 << ~15 + 1) & ~0;
        seedD = Long.reverse(-8609102052604451757L);
        seedE = Long.reverse(-1441151880758558720L);
        // Both arrays must exist before initDecryptKeys writes encodedStrings and before any
        // string site reaches a, which reads decodedCache; reordering these lines would cause a
        // NullPointerException during class loading.
        decodedCache = new String[cacheSize];
        encodedStrings = new String[tableSize];
        // A cipher setup failure is rethrown as ExceptionInInitializerError, so the class fails to
        // load; a failure in the reflection block below is only logged.
        try {
            initDecryptKeys();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
        try {
            // The array length and both positions come from the values set earlier; the two
            // entries are filled with strings decrypted through sites 0 and 1.
            String[] classNames = new String[classNameCount];
            classNames[indexA] = stringSite0(indexC, seedB);
            classNames[indexB] = stringSite1(indexD & maskA, seedC);
            packetClass = BukkitReflection.getClass(classNames);
            stringFieldAccessor = BukkitReflection.getField(packetClass, String.class, stringFieldIndex);
            intFieldAccessor = BukkitReflection.getField(packetClass, int.class, intFieldIndex);
        } catch (Exception e) {
            // The log message is itself decrypted through site 3; if getClass threw, packetClass
            // remains null and the class check in channelRead matches no packet.
            ConsoleLogger.error(stringSite2(initErrorSlot, seedD ^ seedE), e);
        }
    }

    /**
     * Decrypted string for table slot a using key b, through cell 0; the first call links the
     * site, and later calls reuse the cell, including a stored linkage error, which is rethrown
     * each time.
     */
    private static String stringSite0(int a, long b) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(0);

        if (cs == null) {
            try {
                // The bootstrap handle from lookupHandle is invoked with this class's Lookup, a
                // site name and the (int, long) String type; keep stores the result only if no
                // other thread has filled cell 0 first.
                cs = CallSiteLinkage.keep(
                    0,
                    CallSiteLinkage.site(
                        AntiBotPacketHandler.lookupHandle(),
                        MethodHandles.lookup(),
                        "\u3e80",
                        AntiBotPacketHandler.stringSiteType()
                    ),
                    null
                );
            } catch (final LinkageError err) {
                cs = CallSiteLinkage.keep(0, null, err);
            }
        }

        try {
            // invokeExact needs the call-site target type to be exactly (int, long) String, which
            // CallSiteLinkage.site has checked against stringSiteType during linking.
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (final Throwable e) {
            // pass always throws, so this throw statement only satisfies the compiler; checked
            // exceptions from a, such as BadPaddingException, leave the method unwrapped.
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Handle to the static method c with the lookupType signature, cached in cell 1 and shared by
     * every string site as its bootstrap.
     */
    private static MethodHandle lookupHandle() {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(1);

        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(
                        AntiBotPacketHandler.class,
                        "c",
                        AntiBotPacketHandler.lookupType()
                    ),
                    null
                );
            } catch (final ReflectiveOperationException err) {
                // A reflective lookup failure is turned into a LinkageError and stored, so every
                // later call throws the same error without a new lookup.
                cs = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));
            } catch (final LinkageError err) {
                cs = CallSiteLinkage.keep(1, null, err);
            }
        }

        return (MethodHandle) cs.get();
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType) returning Object, the argument order that
     * CallSiteLinkage.site passes through.
     */
    private static MethodType lookupType() {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Type of every string site target: an int slot and a long key in, a String out.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }

    // Bootstrap method: links each string call site to the static decrypt method "a"
    private static Object c(final MethodHandles.Lookup l, final String name, final MethodType type) {
        final MethodHandles.Lookup invocationLookup = l;
        final String invocationName = name;
        final MethodType invocationType = type;

        try {
            // The method name and descriptor are built at run time; the handle is then adapted
            // with asType to the type the caller requested.
            final MethodHandle methodHandle = invocationLookup.findStatic(
                AntiBotPacketHandler.class,
                new String(new byte[] {97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(
                    ErrorStrings.decode("\u0103\u0125\u0127\u0107\u012b\u014a\u0142\u0158\u0144\u0113\u0151\u0147\u0155\u014f\u0118\u013d\u015f\u015e\u0156\u015c\u0156\u012b", (byte)46, 66),
                    AntiBotPacketHandler.class.getClassLoader()
                )
            );
            // A MutableCallSite carries the adapted handle, and its target type equals
            // invocationType, so the type check in CallSiteLinkage.site passes.
            return new MutableCallSite(methodHandle.asType(invocationType));
        } catch (final Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message ends with
            // the site name and requested type; CallSiteLinkage.site then wraps it in a
            // BootstrapMethodError.
            throw new RuntimeException(
                ChatStrings.decode("\u04a2\u04af\u04ae\u0471\u04b1\u04ad\u04a8\u04b1\u04bc\u04ab\u0478\u04ab\u04b9\u04c0\u04b6\u04b0\u04be\u04c4\u0480\u0818\u081c\u07fc\u07f5\u081f\u080c\u081e\u081c\u0813\u0495", (byte)46, 68) + invocationName
                    + Decoder4.decode("\u0524", (byte)46, 69) + invocationType.toString(),
                e
            );
        }
    }

    /**
     * Same pattern as stringSite0, but bound to cell 2 and a different site name.
     */
    private static String stringSite1(int a, long b) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(2);

        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(
                    2,
                    CallSiteLinkage.site(
                        AntiBotPacketHandler.lookupHandle(),
                        MethodHandles.lookup(),
                        "\u3e83",
                        AntiBotPacketHandler.stringSiteType()
                    ),
                    null
                );
            } catch (final LinkageError err) {
                cs = CallSiteLinkage.keep(2, null, err);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (final Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same pattern again on cell 3; it only produces the log text for a failed class or field
     * lookup.
     */
    private static String stringSite2(int a, long b) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(3);

        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(
                    3,
                    CallSiteLinkage.site(
                        AntiBotPacketHandler.lookupHandle(),
                        MethodHandles.lookup(),
                        "\u3e86",
                        AntiBotPacketHandler.stringSiteType()
                    ),
                    null
                );
            } catch (final LinkageError err) {
                cs = CallSiteLinkage.keep(3, null, err);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (final Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Fills encodedStrings with ciphertext strings; it runs once from the static block, after
     * encodedStrings has been allocated.
     */
    private static void initDecryptKeys() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        seedA = -3880072133114961647L;
        // The key is spread over eight bytes from most significant to least; for i = 1, shifting
        // left by 8 drops the top byte and >>> 56 leaves the second byte as the low eight bits.
        long keyBase = seedA ^ 0x97b0ab902f21b723L;

        Cipher cipherLocal;
        SecretKeyFactory factoryLocal;

        cipherLocal = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
        factoryLocal = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));

        byte[] baSource = new byte[8];

        baSource[0] = (byte) (keyBase >>> 56);

        for (int i = 1; i < 8; ++i) {
            baSource[i] = (byte) (keyBase << i * 8 >>> 56);
        }

        // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec uses the first eight bytes of baSource as the
        // DES key material.
        cipherLocal.init(2, factoryLocal.generateSecret(new DESKeySpec(baSource)), new IvParameterSpec(new byte[8]));

        // With count set to 1 the loop body runs for i = 0, and case 0 fills table slots 0 to 3.
        int count = 1;
        for (int i = 0; i < count; i++) {
            switch (i) {
                case 0:
                    encodedStrings[0] = Decryptor.decode("\u0517\u051d\u04fa\u0511\u04fd\u04fc\u0543\u0523\u050f\u0543\u0534\u0517\u0513\u053b\u0502\u0547\u053a\u052a\u0506\u050f\u0545\u052b\u0546\u0510\u054a\u052b\u0540\u0522\u0550\u054a\u0534\u0557\u053c\u0533\u051a\u054a\u051b\u055b\u054d\u0558\u053a\u052d\u0538\u0556\u0538\u0522\u0563\u0549\u055e\u056a\u055d\u0541\u0527\u0550\u056e\u052f\u0553\u0540\u055e\u0552\u0570\u0544\u0556\u0565", (byte)7, 69);
                    encodedStrings[1] = Decoder12.decode("\u03fd\u0445\u0419\u0406\u0439\u0400\u0415\u042a\u0409\u043f\u0441\u042b\u0440\u041c\u0424\u042d\u0413\u0429\u0433\u044a\u0440\u0452\u0438\u0414\u0439\u0438\u0428\u0415\u0456\u0448\u043c\u0452\u0450\u0422\u043b\u044e\u0434\u0423\u0467\u0465\u0464\u0445\u043c\u044e\u043a\u045b\u0441\u0428\u0463\u0473\u0453\u0440\u0434\u0468\u0434\u0455\u044d\u0433\u0453\u043d\u0458\u047e\u0460\u0456\u045d\u0476\u0460\u045d\u0487\u0453\u043b\u044a\u047a\u0467\u043f\u0480\u044a\u048d\u045e\u045e\u0445\u0470\u0468\u0461\u0487\u0470\u045d\u045e", (byte)7, 67);
                    encodedStrings[2] = Decoder12.unmask("\u0507\u050b\u050a\u0512\u052c\u04f3\u0542\u0520\u0520\u04fd\u051f\u0502\u0539\u0539\u0526\u054b\u0542\u0538\u053d\u0527\u0523\u0526\u052f\u053b\u050a\u051e\u0521\u0523\u0547\u0525\u0546\u054d\u0556\u052a\u054d\u0555\u055b\u0561\u053c\u053f\u0551\u053c\u0521\u052b", (byte)7, 69);
                    encodedStrings[3] = ConfigStrings.decode("\u041e\u0424\u0401\u0418\u0404\u0403\u044a\u042a\u0416\u044a\u043b\u042b\u0446\u0449\u044d\u0425\u0450\u044c\u0444\u043f\u042a\u0442\u0417\u0432\u0456\u0427\u0456\u0419\u0458\u0454\u045b\u0440\u042f\u042e\u0466\u043f\u0463\u0435\u043a\u0463\u041d\u0429\u044e\u042b\u042a\u045d\u044b\u042b\u0443\u0448\u0463\u0473\u0458\u044a\u0456\u0442\u0478\u042e\u0434\u045d\u046f\u044a\u044f\u0439\u047b\u0436\u043c\u0443\u045d\u043f\u0462\u0480\u0464\u0449\u0444\u0452", (byte)7, 67);
                    break;
                case 1:
                    encodedStrings[0] = MessageDecoderH.decode("\u00e1\u00e7\u00c4\u00db\u00c7\u00c6\u010d\u00ed\u00d9\u010d\u00fe\u00e1\u00dd\u0105\u00cc\u0111\u0104\u00f4\u00d0\u00d9\u010f\u00f5\u0110\u00da\u0114\u00f5\u010a\u00ec\u011a\u0114\u00fe\u0121\u0106\u00fd\u00e4\u0114\u00e5\u0125\u0117\u0122\u0104\u00f7\u0102\u0120\u0102\u00ec\u012d\u0113\u0128\u0134\u0127\u010b\u00f1\u0119\u012e\u0105\u010e\u00f5\u00f7\u0109\u0135\u00fe\u013e\u0140\u0104\u013a\u0128\u011e\u0122\u013e\u0137\u0140\u0122\u0142\u0146\u0115", (byte)7, 66);
                    encodedStrings[1] = Decoder11.decode("\u04f6\u053e\u0512\u04ff\u0532\u04f9\u050e\u0523\u0502\u0538\u053a\u0524\u0539\u0515\u051d\u0526\u050c\u0522\u052c\u0543\u0539\u054b\u0531\u050d\u0532\u0531\u0521\u050e\u054f\u0541\u0535\u054b\u0549\u051b\u0534\u0547\u052d\u051c\u0560\u055e\u055d\u053e\u0535\u0547\u0533\u0554\u053a\u0521\u055c\u056c\u054c\u0539\u052d\u0561\u052d\u054e\u0546\u052c\u054c\u0536\u0551\u0577\u0559\u054f\u0556\u056f\u0559\u0556\u0580\u054c\u0534\u0543\u0573\u0560\u0545\u0570\u0554\u0561\u057b\u0555\u0560\u0557\u058a\u0563\u0581\u0569\u0556\u0557", (byte)7, 69);
                    encodedStrings[2] = StringDecoder1.decode("\u0507\u050b\u050a\u0512\u052c\u04f3\u0542\u0520\u0520\u04fd\u051f\u0502\u0539\u0539\u0526\u054b\u0542\u0538\u053d\u0527\u0523\u0526\u052f\u053b\u050a\u051e\u0521\u0523\u0547\u0525\u0546\u054d\u0546\u0548\u052f\u054d\u0559\u0534\u055c\u055e\u0530\u051c\u0525\u052b", (byte)7, 69);
                    encodedStrings[3] = StringDecoder10.decode("\u0517\u051d\u04fa\u0511\u04fd\u04fc\u0543\u0523\u050f\u0543\u0534\u0524\u053f\u0542\u0546\u051e\u0549\u0545\u053d\u0538\u0523\u053b\u0510\u052b\u054f\u0520\u054f\u0512\u0551\u054d\u0554\u0539\u0528\u0527\u055f\u0538\u055c\u052e\u0533\u055c\u0516\u0522\u0547\u0524\u0523\u0556\u0544\u0524\u053c\u0541\u055c\u056c\u0551\u0543\u054f\u053b\u0571\u0527\u052d\u0556\u0568\u0543\u0548\u0532\u0535\u053d\u0549\u0578\u057f\u053a\u053b\u055e\u057e\u0583\u0574\u054b", (byte)7, 70);
                    break;
                case 2:
                    encodedStrings[0] = ExceptionStrings.decode("\u041d\u0445\u03fe\u0412\u0404\u0429\u0415\u041d\u042a\u0429\u0406\u041d\u040e\u0442\u042a\u0450\u041f\u0454\u0430\u0411\u0413\u044a\u0433\u0429\u044f\u042f\u0429\u0454\u0438\u0418\u041b\u0433", (byte)7, 68);
                    break;
                case 4:
                    encodedStrings[0] = BitDecoder.decode("\u041d\u040c\u0410\u041d\u0443\u0413\u041b\u0447\u043c\u042c\u043e\u0417\u044e\u0422\u0428\u042d\u040a\u0441\u0414\u0448\u0410\u0456\u041d\u041e", (byte)7, 67);
                    break;
                default:
                    break;
            }
        }
    }

    // Decrypts the encoded string at the given index once and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived anew on each call, but it only matters on the first call for a slot;
        // once decodedCache[index] is set, the cached text is returned whatever key is passed.
        long keyBase = key ^ 0x37L ^ 0x97b0ab902f21b723L;
        // The cache test happens before any cipher work, so each slot is Base64-decoded and
        // decrypted at most once per cached result.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is rethrown unchecked, and the cache
                // entry stays null so a later call tries again.
                throw new RuntimeException(TextDecoder.decode("\u0152\u015f\u015e\u0121\u0161\u015d\u0158\u0161\u016c\u015b\u0128\u015b\u0169\u0170\u0166\u0160\u016e\u0174\u0130\u04c8\u04cc\u04ac\u04a5\u04cf\u04bc\u04ce\u04cc\u04c3", (byte)56, 65));
            }

            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (keyBase >>> 56);

            // Same big-endian byte split as in initDecryptKeys: byte i is bits 63 - 8i down to 56
            // - 8i of keyBase.
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (keyBase << i * 8 >>> 56);
            }

            // A key that is wrong for the stored ciphertext normally fails at doFinal with
            // BadPaddingException, which reaches the caller through the string site.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted, and read as UTF-8; an empty
            // encodedStrings slot causes a NullPointerException here before anything is cached.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {
        try {
            // Reference equality on the class matches only that exact packet class, not
            // subclasses; the verified check runs only after the class matches.
            if (packet.getClass() == packetClass && this.playerState.isVerified()) {
                String addressString = stringFieldAccessor.get(packet);
                int port = intFieldAccessor.get(packet);
                // Any exception from the accessors or from process is caught below and logged, so
                // the handler never throws for a matching packet.
                this.manager.process(this.playerState, addressString, port);
            }
        } catch (Exception e) {
            // The log text comes from site 4, whose key is signatureSeed XOR seedLong.
            ConsoleLogger.error(AntiBotPacketHandler.stringSite3(errorSlot, signatureSeed ^ seedLong), e);
        } finally {
            // In finally, so the packet goes on to the next handler on success, on a logged error,
            // and for every packet that does not match.
            super.channelRead(ctx, packet);
        }
    }

    /**
     * Same pattern as stringSite0, but on cell 4, used for the packet-handling error message.
     */
    private static String stringSite3(int a, long b) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(4);

        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(
                    4,
                    CallSiteLinkage.site(
                        AntiBotPacketHandler.lookupHandle(),
                        MethodHandles.lookup(),
                        "\u3e80",
                        AntiBotPacketHandler.stringSiteType()
                    ),
                    null
                );
            } catch (final LinkageError err) {
                cs = CallSiteLinkage.keep(4, null, err);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (final Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    // Lazily linked call sites, one cell per site
    private static final class CallSiteLinkage {

        /**
         * Five slots: 0, 2, 3 and 4 for the string sites and 1 for the bootstrap handle; cells
         * stay null until first use.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored cell, so under a race every thread returns the same
         * cell, even if its own new cell was discarded.
         */
        static CallSiteLinkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a failed link fails the same way each time
         * and is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
         * target type equals the requested type in args[2].
         */
        static Object site(final MethodHandle identity, final Object... args) {
            Object result = null;
            try {
                result = identity.invokeWithArguments(args);
                if (result instanceof java.lang.invoke.CallSite) {
                    if (!(((java.lang.invoke.CallSite) result).getTarget().type()).equals(args[2])) {
                        // The WrongMethodTypeException and the ClassCastException below are not
                        // Errors, so the catch wraps them in BootstrapMethodError before they
                        // leave.
                        throw new java.lang.invoke.WrongMethodTypeException();
                    }
                    return result;
                }
                throw new ClassCastException();
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle identity, final Object... args) {
            Object result = null;
            try {
                if (identity.type().parameterCount() < 2 || identity.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                result = MethodHandles.identity((Class<?>) args[2]).invoke(identity.invokeWithArguments(args));
                return result;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError, using its cause directly when that cause is
         * already a LinkageError.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            LinkageError le;
            if (error.getCause() instanceof LinkageError) {
                le = (LinkageError) error.getCause();
            } else {
                // IncompatibleClassChangeError is the default; the checks below replace it for
                // access, missing-method and missing-field failures.
                le = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    le = new IllegalAccessError(error.getMessage());
                }
                if (error instanceof NoSuchMethodException) {
                    le = new NoSuchMethodError(error.getMessage());
                }
                if (error instanceof NoSuchFieldException) {
                    le = new NoSuchFieldError(error.getMessage());
                }
                // The cause is the original exception's cause if it has one, otherwise the
                // exception itself.
                le.initCause((error.getCause() == null) ? error : error.getCause());
            }
            return le;
        }

        /**
         * Casting to the inferred type variable lets any throwable, checked or not, leave without
         * a throws clause or wrapping; the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }

    }
}
