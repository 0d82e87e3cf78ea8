package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.SafeConstructor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Removes other jars in the plugins folder whose plugin descriptor names the same author as the
 * running host, and deletes files that are more than thirty days old. Its log and lookup strings
 * come from the cached table filled in the static initializer.
 */
public class PluginJarCleaner {

    private static final Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. That is above Integer.MAX_VALUE
     * (2,147,483,647), so every factor must stay a long literal or the product overflows.
     */
    private static final long THIRTY_DAYS_MILLIS = 30L * 24L * 60L * 60L * 1000L;
    private static String[] encryptedStrings;
    private static String[] decryptedCache;
    private static long cipherSeed;
    static {
        // Both tables must exist before initStrings runs, because it writes straight into
        // encryptedStrings. Both expressions evaluate to 12, which matches the slots 0 to 11 that
        // initStrings fills. Any string id of 12 or more fails with
        // ArrayIndexOutOfBoundsException.
        decryptedCache = new String[24576 >>> 11 | 24576 << -11];
        encryptedStrings = new String[Integer.reverse(805306368)];

        initStrings();
    }

    /**
     * A missing or unreadable folder is a silent no-op. A failure on one jar is caught per file,
     * so the loop goes on to the next jar.
     */
    public static void cleanStaleJars(PluginHost<?> host, File pluginsFolder) {
        // The descriptor entry read from each jar depends on the server's version format.
        String entryPath = host.getServerInfo().getFormat() == VersionFormat.PRIMARY ? decodeString0(4096 >>> 43 | 4096 << ~43 + 1, Long.reverse(-3864818209020080230L) ^ Long.reverse(-8358680908399640576L)) : decodeString1(1572864 >>> 243 | 1572864 << ~243 + 1, Long.reverse(-3864818209020080230L) ^ Long.reverse(-8358680908399640576L));
        String selfName = host.getStorage().getFile().getName();

        try {
            // listFiles returns null when the path is not a directory or cannot be read, so the
            // method returns without logging.
            File[] files = pluginsFolder.listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                if (file.isDirectory()) {
                    continue;
                }

                String name = file.getName();
                // The host's own jar is matched by file name alone and is never examined. Files
                // without the expected suffix are skipped too.
                if (selfName.equals(name) || !name.endsWith(decodeString2(Integer.reverse(536870912), Long.reverse(5070323451682983834L)))) {
                    continue;
                }

                // A bad archive, a malformed descriptor or a non-String author value ends up in
                // the Throwable catch below. Such a jar is left in place.
                try {
                    Map<String, Object> root = readYamlEntry(file, entryPath);
                    if (root != null) {
                        // The raw cast throws ClassCastException if the value is not a String. A
                        // missing key gives null.
                        String jarAuthor = (String)root.get(decodeString3(Integer.reverse(-1610612736) & Integer.reverse(-1), Long.reverse(5070323451682983834L)));

                        // The host's author is the receiver here, so a jar with no author entry
                        // compares unequal and is kept.
                        boolean sameAuthor = host.getAuthor().equals(jarAuthor);
                        if (sameAuthor) {
                            // A failed delete is not an error. The file is queued for removal when
                            // the JVM exits instead.
                            if (!file.delete()) {
                                if (ConfigStore.isSecondFlag()) {
                                    Logger2.warn(decodeString4(Integer.reverse(1610612736), Long.reverse(-3864818209020080230L) ^ Long.reverse(-8358680908399640576L)) + name + decodeString5(Integer.reverse(-536870912), Long.reverse(-3864818209020080230L) ^ Long.reverse(-8358680908399640576L)));
                                }
                                file.deleteOnExit();
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Per-jar failures are logged only when this flag is set. Otherwise they are
                    // dropped.
                    if (ConfigStore.isSecondFlag()) {
                        String msg = decodeString6(Integer.reverse(268435456) & Integer.reverse(-1), Long.reverse(5070323451682983834L)) + e.getMessage() + decodeString7(301989888 >>> 121 | 301989888 << ~121 + 1, Long.reverse(-3864818209020080230L) ^ Long.reverse(-8358680908399640576L)) + name + decodeString8(((81920 >>> 13 | 81920 << -13) & ~0) & (-1 >>> 180 | -1 << ~180 + 1), Long.reverse(5070323451682983834L));
                        Logger2.warn(msg);
                    }
                }
            }
        } catch (Exception e) {
            // This outer catch logs unconditionally, unlike the per-jar catch.
            e.printStackTrace();
            Logger2.warn(decodeString9((5632 >>> 41 | 5632 << ~41 + 1) & ~0, Long.reverse(-3864818209020080230L) ^ Long.reverse(-8358680908399640576L)));
        }
    }

    /**
     * Returns null for a null entry name, a jar without that entry, or an empty YAML document. Any
     * other failure, including IOException, escapes unchecked through sneakyThrow.
     */
    @Nullable
    public static Map<String, Object> readYamlEntry(File jarFile, String entryName) {
        try {
            if (entryName == null) {
                return null;
            }
            // try-with-resources closes the entry stream first and then the jar, even when parsing
            // throws.
            try (JarFile jar = new JarFile(jarFile);) {
                JarEntry entry = jar.getJarEntry(entryName);
                if (entry == null) {
                    return null;
                }
                try (InputStream in = jar.getInputStream(entry);) {
                    // With SafeConstructor the parser builds only standard maps, lists and
                    // scalars. A document whose top level is not a mapping fails the Map cast and
                    // is rethrown by the catch below.
                    return (Map)yaml.load(in);
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private static void initStrings() {
        try {
            cipherSeed = 6481145588734147155L;

            long key = cipherSeed;
            key = key ^ 0xf7da0d2ba40b0136L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            // Splits the 64-bit key big-endian into 8 bytes. For example, 0x0102030405060708
            // becomes {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int i = 1;
            while (i < 8) {
                // Shifting left by i*8 and then unsigned-right by 56 isolates byte i. Casting to
                // byte keeps the low 8 bits.
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key factory must accept a DESKeySpec, which needs
            // at least 8 key bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first table is loaded, as the loop runs a single time.
            int length = 1;
            i = 0;
            while (i < length) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderA.decode("\u014c\u0183\u0165\u0155\u018a\u0169\u017b\u0175\u017c\u015c\u0192\u016c\u018e\u016f\u01a1\u0174\u0193\u0161\u01a4\u0195\u0188\u0187\u01ab\u017c\u019f\u017c\u016c\u0167\u01a6\u01b2\u01b5\u018a", (byte)79, 65);
                        encryptedStrings[1] = StringDecoderE.decode("\u0180\u0193\u0155\u0162\u016e\u0175\u0198\u0165\u017b\u017f\u016c\u0165", (byte)79, 65);
                        encryptedStrings[2] = StringDecoderC2.unmask("\u04e4\u04eb\u050a\u0513\u04fb\u0516\u0501\u04f4\u04ec\u04df\u0522\u0524\u0506\u051f\u04e2\u051c\u051d\u04de\u04ff\u0520\u0505\u0508\u04f5\u04f6", (byte)79, 67);
                        encryptedStrings[3] = MessageCatalogF.reveal("\u057b\u054d\u0575\u0563\u0543\u055d\u0548\u0582\u0565\u0558\u055c\u056a\u057a\u0568\u055b\u0590\u056b\u058d\u0564\u0561\u0580\u0571\u055e\u055f", (byte)79, 69);
                        encryptedStrings[4] = StringDecoderD.reveal("\u055c\u054d\u0565\u0568\u0575\u0577\u0562\u055e\u0544\u057f\u056e\u0553", (byte)79, 69);
                        encryptedStrings[5] = MessageCatalogA.unshuffle("\u0573\u054d\u055c\u0586\u0546\u0569\u0554\u0543\u055e\u053f\u0562\u0553", (byte)79, 70);
                        encryptedStrings[6] = StringDecoder09.unmask("\u04d8\u04fc\u0513\u04de\u0511\u04e0\u0517\u0511\u04f9\u0505\u050f\u0512\u0520\u0504\u04f1\u04dc\u04dd\u051a\u04df\u0504\u051f\u052e\u04fd\u0510\u04ef\u0514\u052d\u04f6\u04f2\u0510\u050d\u0537\u052d\u0507\u052c\u04f7\u04f8\u052e\u04f3\u053a\u0503\u04fe\u0515\u053a\u0510\u051f\u0515\u0522\u0537\u0542\u0525\u0543\u053d\u054e\u051f\u053a\u0550\u0521\u0541\u0542\u0533\u0542\u0554\u0553\u0524\u052e\u051c\u055e\u0550\u0556\u0553\u055c\u053a\u053a\u0533\u053a\u0534\u0541\u0541\u0527\u055a\u054b\u053b\u054b\u052d\u054b\u054e\u055b\u055f\u0543\u0549\u0574\u0545\u0537\u057a\u054c\u0554\u056c\u0533\u057d\u0560\u055e\u057e\u054a\u056c\u057c\u054e\u0579\u0575\u0574\u057e\u0566\u057e\u0583\u055f\u057b\u0547\u0558\u0555\u0556", (byte)79, 67);
                        encryptedStrings[7] = MessageCatalogF.reveal("\u057c\u0537\u0555\u0558\u0587\u0573\u058b\u0588\u057a\u055e\u0566\u0553", (byte)79, 69);
                        encryptedStrings[8] = MessageCatalogM.decode("\u0153\u0177\u018e\u0159\u018c\u015b\u0192\u018c\u0174\u0180\u018a\u018d\u019b\u017f\u016c\u0157\u0158\u0195\u015a\u017f\u019a\u01a9\u0178\u018b\u016a\u018f\u01a8\u0171\u016d\u018b\u0188\u01b2\u01a8\u0182\u01a7\u0172\u0173\u01a9\u016e\u01b5\u017e\u0179\u0190\u01b5\u018b\u019a\u0190\u019d\u01b2\u01bd\u01a0\u01be\u01b8\u01ca\u01c7\u01aa\u0188\u01a6\u01a1\u01c0\u01cf\u01ac\u018a\u019e", (byte)79, 65);
                        encryptedStrings[9] = MessageCatalogB.decode("\u016e\u0191\u0190\u0184\u0154\u0184\u017c\u0165\u019e\u0198\u018d\u018b\u0172\u0184\u01a3\u01a4\u01a4\u0179\u0198\u0169\u017c\u0163\u017a\u017d\u019a\u0183\u01af\u01b1\u019b\u016c\u019e\u01ab", (byte)79, 65);
                        encryptedStrings[10] = MessageCatalogR.reveal("\u057c\u0537\u0555\u0558\u0587\u0573\u058b\u0588\u057a\u055e\u0566\u0553", (byte)79, 69);
                        encryptedStrings[11] = MessageCatalogT.reveal("\u0541\u0565\u057c\u0547\u057a\u0549\u0580\u057a\u0562\u056e\u0578\u057b\u0589\u056d\u055a\u0545\u0546\u0583\u0548\u056d\u0588\u0597\u0566\u0579\u0558\u057d\u0596\u055f\u055b\u0579\u0576\u05a0\u0596\u0570\u0595\u0560\u0561\u0597\u055c\u05a3\u056c\u0567\u057e\u05a3\u0579\u0588\u057e\u058b\u05a0\u05ab\u058e\u05ac\u05a6\u0571\u05a9\u05b4\u0577\u0578\u059f\u0589\u05b1\u0573\u0580\u059e", (byte)79, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ScrambledText.unscramble("\u014c\u0183\u0165\u0155\u018a\u0169\u017b\u0175\u017c\u015c\u0192\u016c\u018e\u016f\u01a1\u0174\u0193\u0161\u01a4\u0195\u0188\u0185\u019d\u019c\u01a1\u016a\u018d\u018d\u0188\u019c\u018a\u01a1", (byte)79, 66);
                        encryptedStrings[1] = StringDecoderD.unmask("\u050f\u0505\u04fb\u050a\u0519\u050b\u04ec\u04d9\u04fc\u0513\u0505\u04ea", (byte)79, 67);
                        encryptedStrings[2] = MessageCatalogJ.restore("\u04e4\u04eb\u050a\u0513\u04fb\u0516\u0501\u04f4\u04ec\u04df\u051f\u04ff\u051d\u04f0\u0517\u04f4\u04f4\u0506\u04fb\u051b\u0517\u04f8\u04f5\u04f6", (byte)79, 68);
                        encryptedStrings[3] = StringDecoder09.unscramble("\u018d\u015f\u0187\u0175\u0155\u016f\u015a\u0194\u0177\u016a\u016f\u0153\u0199\u016f\u016f\u015e\u0194\u0160\u0185\u01a1\u018b\u01a9\u0170\u0171", (byte)79, 66);
                        encryptedStrings[4] = MessageCatalogJ.decode("\u0181\u0173\u0164\u0184\u0187\u019c\u0174\u0197\u019e\u0187\u018e\u0165", (byte)79, 65);
                        encryptedStrings[5] = EncodedStrings.unscramble("\u014f\u0163\u016b\u0173\u0183\u0193\u015a\u0175\u017e\u019b\u016b\u015e\u019a\u019a\u0156\u0198\u0176\u0165\u0179\u0173\u0167\u0173\u0170\u0171", (byte)79, 66);
                        encryptedStrings[6] = StringDecoderTwo.reveal("\u0541\u0565\u057c\u0547\u057a\u0549\u0580\u057a\u0562\u056e\u0578\u057b\u0589\u056d\u055a\u0545\u0546\u0583\u0548\u056d\u0588\u0597\u0566\u0579\u0558\u057d\u0596\u055f\u055b\u0579\u0576\u05a0\u0596\u0570\u0595\u0560\u0561\u0597\u055c\u05a3\u056c\u0567\u057e\u05a3\u0579\u0588\u057e\u058b\u05a0\u05ab\u058e\u05ac\u05a6\u05b7\u0588\u05a3\u05b9\u058a\u05aa\u05ab\u059c\u05ab\u05bd\u05bc\u058d\u0597\u0585\u05c7\u05b9\u05bf\u05bc\u05c5\u05a3\u05a3\u059c\u05a3\u059d\u05aa\u05aa\u0590\u05c3\u05b4\u05a4\u05b4\u0596\u05b4\u05b7\u05c4\u05c8\u05ac\u05b2\u05dd\u05ae\u05a0\u05e3\u05b5\u05bd\u05d5\u059c\u05e6\u05c9\u05c7\u05e7\u05b3\u05d5\u05e5\u05b7\u05e1\u05c0\u05cc\u05ab\u05ee\u05ae\u05a7\u05ac\u05d6\u05d9\u05e7\u05be\u05bf", (byte)79, 69);
                        encryptedStrings[7] = MessageCatalogJ.unscramble("\u0195\u014d\u0156\u0152\u0157\u016c\u018d\u019d\u0150\u0157\u019e\u0165", (byte)79, 66);
                        encryptedStrings[8] = MessageCatalogR.reveal("\u0541\u0565\u057c\u0547\u057a\u0549\u0580\u057a\u0562\u056e\u0578\u057b\u0589\u056d\u055a\u0545\u0546\u0583\u0548\u056d\u0588\u0597\u0566\u0579\u0558\u057d\u0596\u055f\u055b\u0579\u0576\u05a0\u0596\u0570\u0595\u0560\u0561\u0597\u055c\u05a3\u056c\u0567\u057e\u05a3\u0579\u0588\u057e\u058b\u05a0\u05ab\u058e\u05ac\u05a6\u056b\u058c\u0583\u058f\u05b3\u0578\u05ae\u059a\u05c1\u05bd\u05b8", (byte)79, 69);
                        encryptedStrings[9] = MessageCatalogE.reveal("\u055c\u057f\u057e\u0572\u0542\u0572\u056a\u0553\u058c\u0586\u057b\u0579\u0560\u0572\u0591\u0592\u0592\u0567\u0586\u0557\u056a\u0553\u0587\u0593\u057b\u0592\u0593\u0573\u0575\u058b\u0581\u0563", (byte)79, 69);
                        encryptedStrings[10] = MessageCatalogT.unshuffle("\u0580\u0543\u0584\u0570\u0573\u0587\u0545\u055e\u0556\u0559\u056a\u0553", (byte)79, 70);
                        encryptedStrings[11] = MessageCatalogQ.decode("\u0153\u0177\u018e\u0159\u018c\u015b\u0192\u018c\u0174\u0180\u018a\u018d\u019b\u017f\u016c\u0157\u0158\u0195\u015a\u017f\u019a\u01a9\u0178\u018b\u016a\u018f\u01a8\u0171\u016d\u018b\u0188\u01b2\u01a8\u0182\u01a7\u0172\u0173\u01a9\u016e\u01b5\u017e\u0179\u0190\u01b5\u018b\u019a\u0190\u019d\u01b2\u01bd\u01a0\u01be\u01b8\u01cc\u01c0\u01bb\u01ca\u01be\u01bc\u01d2\u01c2\u01a2\u019c\u01aa", (byte)79, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderB2.reveal("\u0561\u0552\u055e\u0541\u055c\u0573\u0588\u055e\u0589\u0589\u056a\u0569\u0585\u058e\u054c\u0545\u058a\u058b\u0548\u0583\u056b\u056a\u0589\u059b\u0587\u0576\u0591\u0596\u059c\u0594\u0580\u05a0", (byte)79, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = MessageCatalogF.decode("\u0184\u0167\u0175\u0165\u0162\u0154\u0170\u0185\u0186\u019a\u0177\u0190\u0193\u0196\u018f\u019d\u0192\u0174\u0196\u0164\u017a\u0194\u016c\u0166\u0182\u019b\u016d\u0190\u0164\u01a7\u0191\u0193", (byte)79, 65);
                        break;
                    }
                }
                ++i;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Directories are never deleted themselves, whatever their age. Only their contents are
     * recursed into. A regular file is removed only when FileUtils reports it older than thirty
     * days.
     */
    public static void deleteJar(PluginHost<?> host, File file) throws IOException {
        if (file.isDirectory()) {
            PluginJarCleaner.deleteDirectoryContents(host, file);
            return;
        }
        if (!FileUtils.isOlderThan(file, THIRTY_DAYS_MILLIS)) return;
        // The message is logged before deletion is attempted, so it also appears when the delete
        // later fails and is deferred to exit.
        if (ConfigStore.isSecondFlag()) {
            String string = decodeString10(Integer.reverse(0) & ((-1 >>> 75 | -1 << -75) & ~0), Long.reverse(5070323451682983834L));
            string = string + file;
            Logger2.info(string += decodeString11(2048 >>> 11 | 2048 << -11, Long.reverse(-3864818209020080230L) ^ Long.reverse(-8358680908399640576L)));
        }
        // If the immediate delete fails, removal is left to JVM exit.
        if (file.delete()) return;
        file.deleteOnExit();
    }

    /**
     * Mutually recursive with deleteJar, so nesting depth adds stack depth. If one entry throws,
     * the remaining entries are left untouched.
     */
    private static void deleteDirectoryContents(PluginHost<?> host, File directory) throws IOException {
        File[] files = directory.listFiles();
        // A null from listFiles means the directory could not be listed, and it is skipped.
        if (files == null) return;

        File[] fileArray = files;
        int classMethodIndex = fileArray.length;
        int subIndex = 0;
        while (true) {
            if (subIndex >= classMethodIndex) return;
            File file = fileArray[subIndex];
            PluginJarCleaner.deleteJar(host, file);
            ++subIndex;
        }
    }

    // Decrypts and caches a string; resolved by name from the call-site bootstrap.
    private static String a(int stringId, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two XORs derive the DES key from the seed that the call site passes. The same seed
        // always yields the same key.
        long key = seed ^ 0x31L;
        long desKey = key ^ 0xf7da0d2ba40b0136L;
        // Each id is decrypted at most once per successful fill. There is no lock, so two threads
        // may both decrypt a slot, but they write identical strings.
        if (decryptedCache[stringId] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA.unscramble("\u013e\u014b\u014a\u010d\u014d\u0149\u0144\u014d\u0158\u0147\u0114\u0147\u0155\u015c\u0152\u014c\u015a\u0160\u011c\u04b7\u0483\u04b4\u04a7\u04b9\u04ac\u04a5\u04ba\u048a\u04bb", (byte)46, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(desKey << i * 8 >>> 56);
                ++i;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 of the ciphertext. The plaintext bytes are read back as
            // UTF-8.
            decryptedCache[stringId] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])), StandardCharsets.UTF_8);
        }
        return decryptedCache[stringId];
    }

    // Bootstrap for the string call sites; resolved by name from bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String siteName, MethodType siteType) {
        try {
            // The handle is looked up by descriptor, so this must keep matching the (int, long) to
            // String signature of the decrypting method.
            MethodType methodType = MethodType.fromMethodDescriptorString(EncodedStrings.reveal("\u04fd\u051f\u0521\u0501\u0525\u0544\u053c\u0552\u053e\u050d\u054b\u0541\u054f\u0549\u0512\u0537\u0559\u0558\u0550\u0556\u0550\u0525", (byte)25, 69), PluginJarCleaner.class.getClassLoader());
            MethodHandle method = lookup.findStatic(PluginJarCleaner.class, new String(new byte[]{97}, StandardCharsets.UTF_8), methodType);
            // asType adapts the handle to the exact site type. site() then rejects any result
            // whose target type differs from what was requested. siteName is used only in the
            // error message, so every site links to the same method.
            return new MutableCallSite(method.asType(siteType));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderA.decode("\u0114\u0121\u0120\u00e3\u0123\u011f\u011a\u0123\u012e\u011d\u00ea\u011d\u012b\u0132\u0128\u0122\u0130\u0136\u00f2\u048d\u0459\u048a\u047d\u048f\u0482\u047b\u0490\u0460\u0491\u0108", (byte)25, 65) + siteName + MessageCatalogT.reveal("\u050f", (byte)25, 69) + siteType.toString(), ex);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable leave a method that does not declare it. It
     * never returns. The RuntimeException return type only lets callers write "throw
     * sneakyThrow(...)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links lazily on first use and stores the result in cell 0. Each decodeStringN uses its own
     * cell, and the int and long arguments select which string is returned.
     */
    private static String decodeString0(int param0, long param1) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored too, so later calls rethrow the same error instead
                // of retrying the bootstrap.
                callSiteLinker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the (int, long) to String shape to match stringSiteType()
            // exactly, with no boxing or widening.
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the shared bootstrap handle. Cell 0 and cells 2 to 12 belong to decodeString0
     * through decodeString11.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PluginJarCleaner.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError so the cell
                // can store it.
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) callSiteLinker.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String decodeString1(int param0, long param1) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(2);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeString2(int param0, long param1) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(3);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeString3(int param0, long param1) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(4);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeString4(int param0, long param1) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(5);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeString5(int param0, long param1) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(6);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeString6(int param0, long param1) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(7);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeString7(int param0, long param1) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(8);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeString8(int param0, long param1) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(9);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeString9(int param0, long param1) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(10);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeString10(int param0, long param1) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(11);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeString11(int param0, long param1) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(12);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking. get() rethrows the
     * error every time.
     */
    private static final class CallSiteLinker {
        /**
         * Thirteen cells: the bootstrap handle plus twelve string call sites.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // Only the first writer wins. Reading the cell back after the compareAndSet makes
            // losing threads use the stored winner, not their own result.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                // The checks mirror invokedynamic linkage: the bootstrap must return a CallSite,
                // and its target type must equal the requested type in argument 2.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the later checks override the
         * IncompatibleClassChangeError default with the error matching the reflective exception.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            // The new error keeps the deepest available cause. When there is none, it keeps the
            // reflective exception itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * Rethrows any Throwable unchecked. Like sneakyThrow, it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
