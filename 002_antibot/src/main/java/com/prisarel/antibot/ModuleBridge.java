package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Loads a class through the host's class loader and drives it reflectively: construct it with two
 * files and a map, then call one no-argument method. The names it needs come from the cached
 * strings that a() decrypts.
 */
public class ModuleBridge {

    public static final LogFileLayout[] kindTable;
    public static final String displayName;
    private static final String fileKey;
    private static final String classNameKey;

    private final ConfigHolder host;
    private final Constructor<?> constructorRef;
    private final Method writeMethod;

    /**
     * Both shifts of zero give 0, so the class name is read from cache slot 0.
     */
    private static int classNameIndex = 0 >>> 232 | 0 << ~232 + 1;
    private static long classNameSeed = Long.reverse(2463609743670288309L);
    private static long classNameMask;
    private static int constructorArgCount;
    private static int sourceFileIndex;
    private static int targetFileIndex;
    private static int mapTypeIndex;
    private static int accessibleFlag;
    private static int methodNameIndex;
    private static int methodNameMask;
    private static long methodNameSeed;
    private static int methodParamCount;
    private static int methodAccessibleFlag;
    private static int keySuffixIndex;
    private static int keySuffixMask;
    private static long keySuffixSeed;
    private static int valueFormatIndex;
    private static long valueFormatSeed;
    private static long valueFormatMask;
    private static int valueSuffixIndex;
    private static long valueSuffixSeed;
    private static long valueSuffixMask;
    private static int stringCacheSize;
    private static int encodedStringCount;
    private static int displayNameIndex;
    private static long displayNameSeed;
    private static long displayNameMask;
    private static int fileKeyIndex;
    private static int fileKeyMask;
    private static long fileKeySeed;
    private static int classNameKeyIndex;
    private static int classNameKeyMask;
    private static long classNameKeySeed;
    private static int kindTableSize;
    private static int firstKindIndex;
    private static int secondKindIndex;
    private static int thirdKindIndex;

    private static long cipherSeed;
    private static String[] stringCache;
    private static String[] encodedStrings;

    static {
        // The rotate-and-reverse expressions fold to small ints. For example,
        // Integer.reverse(-1073741824) is 3, Integer.reverse(Integer.MIN_VALUE) is 1, and 128
        // rotated right by 6 is 2. That gives a three-slot constructor signature at positions 0, 1
        // and 2.
        classNameMask = Long.reverse(3458764513820540928L);
        constructorArgCount = Integer.reverse(-1073741824);
        sourceFileIndex = Integer.reverse(0);
        targetFileIndex = Integer.reverse(Integer.MIN_VALUE);
        mapTypeIndex = (128 >>> 134 | 128 << ~134 + 1) & ~0;
        accessibleFlag = Integer.reverse(Integer.MIN_VALUE);
        methodNameIndex = (536870912 >>> 157 | 536870912 << -157) & ~0;
        // A rotated -1 is still -1, so each "index & mask" below leaves the index unchanged.
        methodNameMask = (-1 >>> 222 | -1 << -222) & ~0;
        methodNameSeed = Long.reverse(1310688239063441333L);
        methodParamCount = (0 >>> 72 | 0 << -72) & ~0;
        methodAccessibleFlag = Integer.reverse(Integer.MIN_VALUE);
        keySuffixIndex = Integer.reverse(1073741824);
        keySuffixMask = (-1 >>> 71 | -1 << -71) & ~0;
        keySuffixSeed = Long.reverse(1310688239063441333L);
        valueFormatIndex = 805306368 >>> 92 | 805306368 << ~92 + 1;
        valueFormatSeed = Long.reverse(2463609743670288309L);
        valueFormatMask = Long.reverse(3458764513820540928L);
        valueSuffixIndex = (32768 >>> 13 | 32768 << -13) & ~0;
        valueSuffixSeed = Long.reverse(2463609743670288309L);
        valueSuffixMask = Long.reverse(3458764513820540928L);
        // Both sizes fold to 8: reverse(268435456) is 8, and 512 rotated right by 6 is 8. Every
        // string index used here (0 to 7) must stay below this.
        stringCacheSize = Integer.reverse(268435456);
        encodedStringCount = (512 >>> 134 | 512 << ~134 + 1) & ~0;
        displayNameIndex = 40 >>> 67 | 40 << -67;
        displayNameSeed = Long.reverse(2463609743670288309L);
        displayNameMask = Long.reverse(3458764513820540928L);
        fileKeyIndex = 1610612736 >>> 92 | 1610612736 << -92;
        fileKeyMask = -1 >>> 171 | -1 << -171;
        fileKeySeed = Long.reverse(1310688239063441333L);
        classNameKeyIndex = 3584 >>> 105 | 3584 << -105;
        classNameKeyMask = Integer.reverse(-1);
        classNameKeySeed = Long.reverse(1310688239063441333L);
        // 1536 rotated right by 9 is 3, and the three kind indices fold to 0, 1 and 2.
        kindTableSize = 1536 >>> 201 | 1536 << -201;
        firstKindIndex = 0 >>> 208 | 0 << -208;
        secondKindIndex = Integer.reverse(Integer.MIN_VALUE);
        thirdKindIndex = Integer.reverse(1073741824);
        // The two arrays must exist and initEncodedStrings() must have run before the first
        // linkedString call. Each of those calls decrypts through a(), which reads both arrays by
        // index.
        stringCache = new String[stringCacheSize];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
        // Slots 5, 6 and 7 are used here; the instance code uses slots 0 to 4.
        displayName = linkedString0(displayNameIndex, displayNameSeed ^ displayNameMask);
        fileKey = linkedString1(fileKeyIndex & fileKeyMask, fileKeySeed);
        classNameKey = linkedString2(classNameKeyIndex & classNameKeyMask, classNameKeySeed);

        // The slot order follows the three kind indices. kindTable is public, and the constructor
        // passes it to the host.
        LogFileLayout[] layouts = new LogFileLayout[kindTableSize];
        layouts[firstKindIndex] = ModuleType.encodedStrings;
        layouts[secondKindIndex] = ModuleType.cipherKey;
        layouts[thirdKindIndex] = ModuleType.seed;
        kindTable = layouts;
    }

    /**
     * Fills encodedStrings with the Base64 ciphertexts that a() decrypts on demand. Any failure
     * propagates unchecked and aborts class initialization.
     */
    private static void initEncodedStrings() {
        try {
            cipherSeed = -5910669764740445116L;
            long keyValue = cipherSeed ^ 0xd92443391059e408L;
            // initialize the cipher
            Cipher cipher0 = Cipher.getInstance(new String(new byte[]{(byte) (29 + 39), (byte) (42 + 27),
                    (byte) (3 + 80), (byte) (9 + 38), 67, (byte) (27 + 39), (byte) (50 + 17), (byte) (10 + 37),
                    (byte) (66 + 14), 75, (byte) (55 + 12), (byte) (50 + 33), (byte) (19 + 34), (byte) (32 + 48),
                    (byte) (66 + 31), (byte) (40 + 60), (byte) (39 + 61), (byte) (53 + 52), (byte) (84 + 26),
                    (byte) (98 + 5)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (35 + 34), 83},
                    StandardCharsets.UTF_8));
            // init byte array key
            final byte[] keyAsBytes = new byte[8];
            // The key bytes take the long in big-endian order. For example, 0x0102030405060708
            // becomes {1, 2, 3, 4, 5, 6, 7, 8}, which is the 8 bytes DESKeySpec requires.
            keyAsBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyAsBytes[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            cipher0.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyAsBytes)),
                    new IvParameterSpec(new byte[8]));
            // The loop bound picks which cases run. Case 0 writes all eight slots 0 to 7 that a()
            // can read.
            int count = 1;
            // decode strings
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoder.decode("\u04f1\u04d4\u04f7\u04da\u04ee\u04dc\u04e1\u0503\u0519\u04de\u04f2\u0507\u0502\u04f8\u04f8\u051a\u0515\u0506\u0528\u051a\u04fe\u051a\u04ef\u052e\u0510\u0512\u0528\u052f\u0508\u04ea\u050f\u050c\u051a\u04f7\u0519\u04f5\u0516\u051e\u0534\u052a\u0502\u0543\u053f\u051b\u04fd\u0546\u0509\u0512\u0527\u0506\u0509\u0517\u0526\u054e\u0515\u0516",
                                (byte) 79, 67);
                        encodedStrings[1] = TextDecoder.decode("\u0578\u0580\u053d\u0560\u0568\u0547\u0547\u058a\u0558\u0588\u0556\u0553",
                                (byte) 79, 69);
                        encodedStrings[2] = CharDecoder.decode("\u0517\u04f0\u04d6\u04ea\u04db\u04f5\u04ed\u050e\u04e0\u04fc\u0501\u04ea",
                                (byte) 79, 67);
                        encodedStrings[3] = SymbolDecoder.decode("\u0164\u0164\u0165\u0182\u0197\u0172\u0193\u017e\u0167\u0199\u015c\u0195\u0161\u0183\u0197\u0170\u0173\u0187\u01a2\u0168\u019a\u01ac\u01ad\u01a4\u019b\u01a1\u01af\u018f\u018b\u017f\u016c\u01a2",
                                (byte) 79, 65);
                        encodedStrings[4] = LiteralDecoder.decode("\u0192\u016b\u0151\u0165\u0156\u0170\u0168\u0189\u015b\u0177\u017c\u0165",
                                (byte) 79, 65);
                        encodedStrings[5] = ValueDecoder.decode("\u0164\u0164\u0165\u0182\u0197\u0172\u0193\u017e\u0167\u0199\u015c\u0195\u0161\u0183\u0197\u0170\u0173\u0187\u01a2\u0168\u019a\u01ac\u01ad\u01a4\u019b\u01a1\u01af\u018f\u018b\u017f\u016c\u01a2",
                                (byte) 79, 65);
                        encodedStrings[6] = PhraseDecoder.decode("\u055a\u053d\u0560\u0543\u0557\u0545\u054a\u056c\u0582\u0547\u055b\u0570\u056b\u0561\u0561\u0583\u057e\u056f\u0591\u0583\u0567\u0583\u0558\u0597\u0579\u057b\u0591\u0598\u0571\u0553\u0578\u0575\u0583\u0560\u0582\u055e\u057f\u0587\u059d\u0593\u056b\u05ac\u05a8\u0584\u0566\u05af\u0572\u057b\u0590\u056f\u0572\u0580\u058f\u05b7\u057e\u057f",
                                (byte) 79, 70);
                        encodedStrings[7] = WordDecoder.decode("\u050f\u0517\u04d4\u04f7\u04ff\u04de\u04de\u0521\u04ef\u051f\u04ed\u04ea",
                                (byte) 79, 68);
                        break;
                    case 1:
                        encodedStrings[0] = TokenDecoder.decode("\u016c\u014f\u0172\u0155\u0169\u0157\u015c\u017e\u0194\u0159\u016d\u0182\u017d\u0173\u0173\u0195\u0190\u0181\u01a3\u0195\u0179\u0195\u016a\u01a9\u018b\u018d\u01a3\u01aa\u0183\u0165\u018a\u0187\u0195\u0172\u0194\u0170\u0191\u0199\u01af\u01a5\u017d\u01be\u01bb\u01b5\u01a0\u0195\u01c0\u01ba\u017e\u01b7\u0198\u017f\u0183\u0193\u0190\u0191",
                                (byte) 79, 66);
                        encodedStrings[1] = MessageDecoder.decode("\u0556\u0583\u0554\u0587\u055a\u0549\u0573\u0581\u0567\u055e\u054d\u0553",
                                (byte) 79, 69);
                        encodedStrings[2] = LabelDecoder.decode("\u0175\u0182\u016f\u0194\u0151\u0164\u0153\u0157\u0190\u0196\u018e\u0165",
                                (byte) 79, 66);
                        encodedStrings[3] = NameDecoder.decode("\u0164\u0164\u0165\u0182\u0197\u0172\u0193\u017e\u0167\u0199\u015c\u0195\u0161\u0183\u0197\u0170\u0173\u0187\u01a2\u0168\u019a\u01aa\u0178\u01ab\u019e\u0185\u0184\u017c\u0170\u016d\u0190\u0183",
                                (byte) 79, 65);
                        encodedStrings[4] = SignDecoder.decode("\u0543\u0580\u0573\u0540\u055b\u053f\u0572\u0565\u0555\u0558\u054d\u0553",
                                (byte) 79, 69);
                        encodedStrings[5] = NoteDecoder.decode("\u0164\u0164\u0165\u0182\u0197\u0172\u0193\u017e\u0167\u0199\u015c\u0195\u0161\u0183\u0197\u0170\u0173\u0187\u01a2\u0168\u019a\u0162\u0163\u01a0\u01ab\u0183\u016b\u019a\u016e\u018b\u01ae\u0172\u01ae\u0185\u01a2\u018d\u0195\u01b7\u01b9\u01a7\u01a7\u019e\u017f\u0185",
                                (byte) 79, 65);
                        encodedStrings[6] = PhraseDecoder.decodeAlt("\u016c\u014f\u0172\u0155\u0169\u0157\u015c\u017e\u0194\u0159\u016d\u0182\u017d\u0173\u0173\u0195\u0190\u0181\u01a3\u0195\u0179\u0195\u016a\u01a9\u018b\u018d\u01a3\u01aa\u0183\u0165\u018a\u0187\u0195\u0172\u0194\u0170\u0191\u0199\u01af\u01a5\u017d\u01be\u01bd\u01b3\u01a1\u01bb\u01b8\u01b9\u01ae\u01a8\u01a4\u019b\u01b6\u01c9\u0190\u0191",
                                (byte) 79, 66);
                        encodedStrings[7] = EntryDecoder.decode("\u0519\u04ed\u051e\u04f5\u04f6\u04ea\u04fb\u04fe\u050d\u04e1\u051b\u04ea",
                                (byte) 79, 68);
                        break;
                    case 2:
                        encodedStrings[0] = LineDecoder.decode("\u04f1\u04e4\u04ed\u0516\u051f\u04de\u0515\u0500\u04ec\u0501\u0503\u0511\u0512\u04e7\u04e3\u04f7\u0518\u0528\u050b\u0528\u0523\u04f8\u04f5\u04f6",
                                (byte) 79, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder.decodeAlt("\u0168\u0190\u016e\u0174\u0185\u0199\u0169\u0175\u0175\u0158\u0193\u0189\u018a\u0191\u015f\u0170\u016e\u0191\u017a\u0164\u0164\u0173\u0170\u0171",
                                (byte) 79, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not. The throw keyword only
            // satisfies the compiler, since rethrow never returns.
            throw rethrow(thrown);
        }
    }

    // bootstrap for the linked string sites; looked up by name in bootstrapHandle()
    private static Object c(MethodHandles.Lookup l, String n, MethodType t) {
        // Links any name to the same static target in this class. n is used only in the failure
        // message. asType adapts the target to the requested type t, and an incompatible t fails
        // there and is wrapped.
        try {
            return new MutableCallSite(l.findStatic(ModuleBridge.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CharDecoder.decodeAlt("\u011d\u013f\u0141\u0121\u0145\u0164\u015c\u0172\u015e\u012d\u016b\u0161\u016f\u0169\u0132\u0157\u0179\u0178\u0170\u0176\u0170\u0145",
                    (byte) 59, 66), ModuleBridge.class.getClassLoader()))
                    .asType(t));
        } catch (Exception e) {
            throw new RuntimeException(NoteDecoder.decodeAlt("\u04c9\u04d6\u04d5\u0498\u04d8\u04d4\u04cf\u04d8\u04e3\u04d2\u049f\u04d2\u04e0\u04e7\u04dd\u04d7\u04e5\u04eb\u04a7\u082f\u083d\u0816\u0843\u0844\u083a\u0828\u0839\u0844\u083c\u0836\u0843\u0845\u083a\u0848\u04c2",
                    (byte) 59, 68) + n + SignDecoder.decodeAlt("\u0531", (byte) 59, 70) + t.toString(),
                    e);
        }
    }

    /**
     * host.proxyServer runs before host.classLoader, and both receive kindTable. Any reflective
     * failure, including a missing class or member, surfaces as a RuntimeException.
     */
    public ModuleBridge(ConfigHolder host) {
        try {
            this.host = host;
            host.proxyServer(kindTable);
            ClassLoader loader = host.classLoader(kindTable);
            Class<?> clazz = loader.loadClass(linkedString3(classNameIndex, classNameSeed ^ classNameMask));
            // The positions come from the folded indices 0, 1 and 2, giving the signature (File,
            // File, Map). This must match the argument order in exportEntries.
            Class<?>[] argumentTypes = new Class[constructorArgCount];
            argumentTypes[sourceFileIndex] = File.class;
            argumentTypes[targetFileIndex] = File.class;
            argumentTypes[mapTypeIndex] = Map.class;
            constructorRef = clazz.getDeclaredConstructor(argumentTypes);
            // accessibleFlag folds to 1, so this passes true and allows a non-public constructor.
            constructorRef.setAccessible(accessibleFlag != 0);

            // methodParamCount folds to 0, so the lookup is for a no-argument method.
            writeMethod = clazz.getDeclaredMethod(linkedString4(methodNameIndex & methodNameMask, methodNameSeed), new Class[methodParamCount]);
            writeMethod.setAccessible(methodAccessibleFlag != 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // decrypts and caches one string; resolved by name through the call-site bootstrap c()
    private static String a(int index, long cipherKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decrypts one ciphertext slot on first use and caches the plaintext, so later calls with
        // the same index skip the cipher. The key is derived from cipherKey for each call, but the
        // cache is checked first, so only the first key used for an index matters.
        long keyValue = cipherKey ^ 0xcL ^ 0xd92443391059e408L;
        if (stringCache[index] == null) {
            // initialize the cipher
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (31 + 37), 69, (byte) (19 + 64),
                        (byte) (25 + 22), (byte) (66 + 1), (byte) (12 + 54), (byte) (28 + 39), (byte) (42 + 5),
                        (byte) (30 + 50), (byte) (55 + 20), 67, (byte) (62 + 21), (byte) (17 + 36), (byte) (77 + 3),
                        (byte) (17 + 80), (byte) (4 + 96), (byte) (32 + 68), (byte) (67 + 38), (byte) (33 + 77),
                        (byte) (60 + 43)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (64 + 5), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only cipher and key-factory lookup failures are wrapped here. Key and padding
                // errors escape as the declared checked exceptions.
                throw new RuntimeException(MessageDecoder.decodeAlt("\u019e\u01ab\u01aa\u016d\u01ad\u01a9\u01a4\u01ad\u01b8\u01a7\u0174\u01a7\u01b5\u01bc\u01b2\u01ac\u01ba\u01c0\u017c\u0504\u0512\u04eb\u0518\u0519\u050f\u04fd\u050e\u0519\u0511\u050b\u0518\u051a\u050f\u051d",
                        (byte) 94, 65));
            }
            // create the decoding key
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64, and the plaintext is read as UTF-8. A null slot makes the
            // Base64 decoder throw.
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    /**
     * Collects the entries of the layout into a map and runs the loaded class on both files with it.
     *
     * @param sourceFile source file;
     * @param targetFile target file;
     * @param section    the layout whose entries are written;
     */
    public void exportEntries(File sourceFile, File targetFile, LogFileLayout section) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // One map entry per layout entry. A key that repeats after the suffix is added keeps only
        // the last value.
        Map<String, String> map = new HashMap<>();
        section.getEntries().forEach(tv -> {
            String insertKey = tv.getFirst() + linkedString5(keySuffixIndex & keySuffixMask, keySuffixSeed);
            // The second entry value must be non-null. A null passes String.format but fails at
            // isEmpty() below.
            String insertValue = String.format(linkedString6(valueFormatIndex, valueFormatSeed ^ valueFormatMask),
                    host.formatArgument(), tv.getSecond());
            // The suffix is added only when the entry value is non-empty.
            if (!tv.getSecond().isEmpty()) {
                insertValue += linkedString7(valueSuffixIndex, valueSuffixSeed ^ valueSuffixMask);
            }
            map.put(insertKey, insertValue);
        });
        // Each call builds a fresh instance. Exceptions thrown inside the constructor or the
        // method arrive wrapped in InvocationTargetException.
        final Object obj = constructorRef.newInstance(sourceFile, targetFile, map);
        writeMethod.invoke(obj);
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The linkedStringN methods differ only in their cell and site name. Each links once through
     * the bootstrap c() and then calls the site with (int, long).
     */
    private static String linkedString0(int callSiteIndex, long linkedArgumentSalt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact symbolic type (int, long)String. Dropping the String
            // cast or boxing the arguments throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, linkedArgumentSalt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all sites. Site cells are 0 and 2 to 8, so the
     * table needs 9 cells.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ModuleBridge.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // A failed lookup is stored as an error, so every later call rethrows it and the lookup is
        // never retried.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * This must equal the target type that c() produces via asType, or site() rejects the call
     * site.
     */
    private static MethodType siteType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String linkedString1(int callSiteIndex, long linkedArgumentSalt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, linkedArgumentSalt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString2(int callSiteIndex, long linkedArgumentSalt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, linkedArgumentSalt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString3(int callSiteIndex, long linkedArgumentSalt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, linkedArgumentSalt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString4(int callSiteIndex, long linkedArgumentSalt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, linkedArgumentSalt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString5(int callSiteIndex, long linkedArgumentSalt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, linkedArgumentSalt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString6(int callSiteIndex, long linkedArgumentSalt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, linkedArgumentSalt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString7(int callSiteIndex, long linkedArgumentSalt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, linkedArgumentSalt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds one lazily linked value or the LinkageError from linking it, per cell.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins under a race. Every caller gets the stored cell, so concurrent
         * linkers end up sharing one call site.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached linkage error is thrown again on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Errors from the bootstrap pass through unchanged, and any other throwable becomes a
         * BootstrapMethodError. The result must be a CallSite whose target type equals
         * arguments[2], the requested site type.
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
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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
            // A LinkageError already in the cause is returned as-is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback. Later checks override it for access,
            // method and field failures.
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
            // The cause is the underlying cause when present, and otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
