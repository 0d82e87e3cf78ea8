/*
 * Removes old files and selected jar files from directories, and reads YAML entries out of jar
 * files. Log texts, entry names, the jar-name ending and the version key are not stored as plain
 * literals: static initialisation fills encryptedStrings with Base64 text and builds the YAML
 * loader. Each text accessor lazily links a MutableCallSite through bootstrap method c, whose
 * target is a, and a decrypts one slot and caches it in decryptedStrings. Linkage keeps one
 * write-once cell per accessor, so each cell is linked at most once, even when linking fails.
 * cleanOldJars reads every candidate jar through loadYamlEntry, while cleanFile walks directory
 * trees through cleanDirectory.
 */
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
 * Every member is static and no instance is ever created here, so all state lives in the static
 * fields and in the Linkage cells.
 */
public class JarFileCleaner {
    private static long alternateEntryKey;
    private static int defaultEntryIndex;
    private static int fileSuffixIndex;
    private static int oldFileStartIndex;
    private static long failureEndMask;
    private static long undeletableEndMask;
    private static long cipherSeed;
    private static int oldFileEndIndex;
    private static int undeletableEndIndex;
    private static int undeletableStartIndexMask;
    private static long defaultEntryKey;
    private static int failureMiddleIndex;
    private static long fileSuffixMask;
    private static long defaultEntryMask;
    private static long oldFileStartMask;
    private static long undeletableStartKey;
    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long failureEndKey;
    /**
     * Built with SafeConstructor, so loading yields standard YAML types such as maps, lists and
     * scalars rather than arbitrary Java objects.
     */
    private static final Yaml yamlLoader;
    private static long fileSuffixKey;
    private static int failureStartIndex;
    private static long cleanupFailedKey;
    private static int cleanupFailedIndex;
    private static long cleanupFailedMask;
    private static long oldFileStartKey;
    private static long versionFieldMask;
    private static long failureMiddleKey;
    private static long failureStartKey;
    private static int versionFieldIndex;
    private static long undeletableEndKey;
    private static long versionFieldKey;
    private static int encryptedCount;
    private static int decryptedCount;
    private static long oldFileEndMask;
    private static int failureEndIndex;
    /**
     * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which exceeds
     * Integer.MAX_VALUE and so needs the long literal.
     */
    private static final long THIRTY_DAYS_MILLIS = 2592000000L;
    private static long oldFileEndKey;
    private static int undeletableStartIndex;
    private static long failureMiddleMask;
    /**
     * Base64 ciphertexts, one per text index from 0 to 11, written only during static
     * initialisation.
     */
    private static String[] encryptedStrings;
    private static int alternateEntryIndex;

    // Índices e chaves das strings cifradas usadas pelos call sites abaixo.
    static {
        // The index expressions each resolve to a distinct slot; Integer.reverse(0) stays 0, and
        // the key and mask pairs are combined by XOR only at the call sites.
        oldFileStartIndex = Integer.reverse(0);
        oldFileStartKey = Long.reverse(4320106457231394075L);
        oldFileStartMask = Long.reverse(-2017612633061982208L);
        // Integer.reverse moves bit 31 of Integer.MIN_VALUE to bit 0, so oldFileEndIndex is 1.
        oldFileEndIndex = Integer.reverse(Integer.MIN_VALUE);
        oldFileEndKey = Long.reverse(4320106457231394075L);
        oldFileEndMask = Long.reverse(-2017612633061982208L);
        alternateEntryIndex = Integer.reverse(1073741824);
        alternateEntryKey = Long.reverse(-2309192194257976037L);
        // The shifts rotate: 24 >>> 163 shifts by 163 & 31 = 3 and gives 3, while 24 << -163
        // shifts by 29 and pushes every set bit past bit 31, so the index is 3. The & ~0 leaves
        // the value unchanged.
        defaultEntryIndex = (24 >>> 163 | 24 << -163) & ~0;
        defaultEntryKey = Long.reverse(4320106457231394075L);
        defaultEntryMask = Long.reverse(-2017612633061982208L);
        fileSuffixIndex = (256 >>> 6 | 256 << ~6 + 1) & ~0;
        fileSuffixKey = Long.reverse(4320106457231394075L);
        fileSuffixMask = Long.reverse(-2017612633061982208L);
        versionFieldIndex = Integer.reverse(-1610612736);
        versionFieldKey = Long.reverse(4320106457231394075L);
        versionFieldMask = Long.reverse(-2017612633061982208L);
        undeletableStartIndex = Integer.reverse(1610612736);
        // -1 rotated by any amount is still -1, so masking undeletableStartIndex with it at the
        // call site keeps index 6, which is bits 29 and 30 reversed to bits 2 and 1.
        undeletableStartIndexMask = (-1 >>> 154 | -1 << -154) & ~0;
        undeletableStartKey = Long.reverse(-2309192194257976037L);
        // 234881024 is 0x0E000000; shifting it right by 57 & 31 = 25 gives 7, and the left shift
        // by 7 overflows to 0, so the index is 7.
        undeletableEndIndex = 234881024 >>> 57 | 234881024 << ~57 + 1;
        undeletableEndKey = Long.reverse(4320106457231394075L);
        undeletableEndMask = Long.reverse(-2017612633061982208L);
        failureStartIndex = Integer.reverse(268435456);
        failureStartKey = Long.reverse(-2309192194257976037L);
        // 0x24000000 shifted right by 90 & 31 = 26 gives 9, and the left part overflows to 0.
        failureMiddleIndex = (603979776 >>> 90 | 603979776 << ~90 + 1) & ~0;
        failureMiddleKey = Long.reverse(4320106457231394075L);
        failureMiddleMask = Long.reverse(-2017612633061982208L);
        failureEndIndex = 671088640 >>> 90 | 671088640 << -90;
        failureEndKey = Long.reverse(4320106457231394075L);
        failureEndMask = Long.reverse(-2017612633061982208L);
        // Reversing 0xD0000000 moves bits 31, 30 and 28 to bits 0, 1 and 3, giving 11, the last
        // text index.
        cleanupFailedIndex = Integer.reverse(-805306368);
        cleanupFailedKey = Long.reverse(4320106457231394075L);
        cleanupFailedMask = Long.reverse(-2017612633061982208L);
        decryptedCount = Integer.reverse(805306368);
        // 3072 >>> 8 is 12 and 3072 << 24 overflows to 0. decryptedCount, Integer.reverse of
        // 0x30000000, is also 12, so both arrays have twelve slots for text indices 0 to 11.
        encryptedCount = (3072 >>> 8 | 3072 << ~8 + 1) & ~0;
        // The arrays must exist before loadEncryptedStrings writes into encryptedStrings; running
        // that call first would throw NullPointerException during class initialisation.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // An exception thrown here ends static initialisation with ExceptionInInitializerError and
        // leaves the class unusable for the rest of the run.
        loadEncryptedStrings();
        // Assigned last, after the string table is ready; it is final and shared by every
        // loadYamlEntry call.
        yamlLoader = new Yaml(new SafeConstructor(new LoaderOptions()));
    }

    /**
     * Fills encryptedStrings through codec calls chosen by a switch on round, passing each codec
     * its encoded literal and two numeric arguments. Any Throwable, checked ones included, leaves
     * unwrapped through rethrow.
     */
    private static void loadEncryptedStrings() {
        try {
            cipherSeed = -2837156813494276132L;
            long key = cipherSeed ^ 0xa0bee2c734eb5b70L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (25 + 43), 69, (byte) (7 + 76),
                    (byte) (41 + 6), (byte) (60 + 7), (byte) (52 + 14), (byte) (52 + 15), (byte) (7 + 40),
                    (byte) (50 + 30), (byte) (27 + 48), 67, (byte) (14 + 69), (byte) (51 + 2), (byte) (34 + 46),
                    (byte) (83 + 14), (byte) (80 + 20), (byte) (19 + 81), (byte) (2 + 103), (byte) (16 + 94),
                    (byte) (101 + 2)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (62 + 7),
                    (byte) (38 + 45)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Case 0 writes every slot from 0 through 11.
                        encryptedStrings[0] = TextCodec.reveal("\u0521\u0543\u04fb\u0525\u052d\u0538\u051f\u0548\u0541\u0544\u0503\u053a\u04ff\u054d\u0542\u053c\u054f\u0521\u0533\u054d\u0543\u0555\u054c\u0529\u0528\u054d\u055a\u052f\u051c\u0531\u052f\u051d",
                                (byte) 12, 69);
                        encryptedStrings[1] = CharCodec.decode("\u0102\u00dc\u0113\u0104\u00dd\u0101\u0110\u00df\u00e2\u010d\u0118\u00df",
                                (byte) 12, 65);
                        encryptedStrings[2] = SymbolCodec.unmask("\u0440\u0447\u0452\u0411\u0435\u044b\u0424\u0411\u045b\u0411\u0435\u044c\u0453\u0434\u045d\u042b\u045c\u044f\u0460\u0439\u043a\u042f\u042c\u042d",
                                (byte) 12, 67);
                        encryptedStrings[3] = CharCodec.unscramble("\u040a\u041e\u0452\u0413\u0443\u0430\u0420\u044c\u042c\u043b\u0426\u0451\u0459\u043e\u042f\u045f\u043b\u041d\u045f\u0456\u043b\u043f\u042c\u042d",
                                (byte) 12, 68);
                        encryptedStrings[4] = GlyphCodec.unwrap("\u053a\u0522\u0534\u0542\u053f\u053e\u0505\u0540\u0527\u0535\u050a\u0510",
                                (byte) 12, 70);
                        encryptedStrings[5] = TokenCodec.decipher("\u00c9\u00ca\u00e5\u00c9\u00ec\u00ee\u00de\u00d0\u010a\u00d3\u00ee\u00df",
                                (byte) 12, 66);
                        encryptedStrings[6] = LetterCodec.unscramble("\u0433\u0440\u0454\u042a\u0422\u042d\u0426\u0416\u0451\u0455\u042e\u042e\u044f\u042b\u043c\u043b\u043a\u0461\u0453\u0460\u0446\u0448\u0438\u043d\u0434\u0424\u0428\u044a\u0440\u0441\u0460\u0430\u044f\u0465\u0449\u0431\u043e\u044e\u0451\u0478\u0455\u046e\u0459\u047e\u046b\u0467\u0478\u046e\u0439\u047f\u0442\u0485\u0481\u0447\u047e\u0441\u0477\u046b\u047a\u0448\u044e\u0469\u047f\u044b\u0444\u0450\u0463\u0493\u0496\u0494\u0485\u044b\u0454\u046c\u047d\u0470\u0466\u0493\u0474\u0478\u0460\u049d\u047e\u0464\u0483\u0481\u0463\u0491\u0485\u049e\u0476\u047b\u046a\u04a8\u0488\u046b\u048c\u046f\u046d\u0486\u04b0\u0470\u04a6\u04a2\u04ae\u0473\u0489\u0486\u04b4\u04b5\u0493\u0489\u04c3\u04b0\u0492\u049b\u04af\u049f\u048c\u048d",
                                (byte) 12, 68);
                        encryptedStrings[7] = WordCodec.reveal("\u050f\u04fa\u0543\u050d\u051d\u04fe\u0533\u0512\u053c\u0535\u0513\u0510",
                                (byte) 12, 69);
                        encryptedStrings[8] = PhraseCodec.decipher("\u00f1\u00fe\u0112\u00e8\u00e0\u00eb\u00e4\u00d4\u010f\u0113\u00ec\u00ec\u010d\u00e9\u00fa\u00f9\u00f8\u011f\u0111\u011e\u0104\u0106\u00f6\u00fb\u00f2\u00e2\u00e6\u0108\u00fe\u00ff\u011e\u00ee\u010d\u0123\u0107\u00ef\u00fc\u010c\u010f\u0136\u0113\u012c\u0117\u013c\u0129\u0125\u0136\u012c\u00f7\u013d\u0100\u0143\u013f\u00fc\u0121\u0119\u0140\u014a\u014a\u0127\u014d\u0126\u0126\u0108",
                                (byte) 12, 66);
                        encryptedStrings[9] = LabelCodec.unmask("\u043f\u044c\u043e\u0430\u0430\u0448\u0457\u0455\u045a\u0436\u0445\u042d\u042a\u0449\u045f\u0454\u041b\u0452\u0452\u041f\u0453\u043f\u043a\u043d\u045b\u042a\u046c\u0426\u046e\u0440\u042d\u043f",
                                (byte) 12, 67);
                        encryptedStrings[10] = MessageCodec.reveal("\u050f\u04fa\u0543\u050d\u051d\u04fe\u0533\u0512\u053c\u0535\u0513\u0510",
                                (byte) 12, 69);
                        encryptedStrings[11] = SignCodec.unwrap("\u0522\u052f\u0543\u0519\u0511\u051c\u0515\u0505\u0540\u0544\u051d\u051d\u053e\u051a\u052b\u052a\u0529\u0550\u0542\u054f\u0535\u0537\u0527\u052c\u0523\u0513\u0517\u0539\u052f\u0530\u054f\u051f\u053e\u0554\u0538\u0520\u052d\u053d\u0540\u0567\u0544\u055d\u0548\u056d\u055a\u0556\u0567\u055d\u0528\u056e\u0531\u0574\u0570\u0533\u0573\u0549\u0575\u0578\u057a\u057b\u054e\u053b\u0548\u054c",
                                (byte) 12, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = LetterCodec.decipher("\u00f0\u0112\u00ca\u00f4\u00fc\u0107\u00ee\u0117\u0110\u0113\u00d2\u0109\u00ce\u011c\u0111\u010b\u011e\u00f0\u0102\u011c\u0112\u00e4\u00fd\u0102\u0128\u00fc\u0102\u0119\u011e\u00fc\u0126\u00ff\u00e8\u012f\u012f\u0128\u0103\u0120\u012e\u0110\u00ef\u0124\u0134\u00ff",
                                (byte) 12, 66);
                        encryptedStrings[1] = MarkCodec.unscramble("\u0451\u0448\u040c\u0448\u042f\u0415\u044a\u0445\u0447\u0449\u044e\u0421",
                                (byte) 12, 68);
                        encryptedStrings[2] = NameCodec.reveal("\u052f\u0536\u0541\u0500\u0524\u053a\u0513\u0500\u054a\u0500\u0525\u052b\u050b\u051f\u0539\u0518\u053d\u0541\u050f\u0520\u0542\u051e\u051b\u051c",
                                (byte) 12, 69);
                        encryptedStrings[3] = KeyCodec.decode("\u00c8\u00dc\u0110\u00d1\u0101\u00ee\u00de\u010a\u00ea\u00f9\u00e4\u0110\u00f0\u011e\u00f0\u00e7\u00f9\u00f2\u00f5\u00fd\u011e\u00ed\u00ea\u00eb",
                                (byte) 12, 65);
                        encryptedStrings[4] = PathCodec.reveal("\u051b\u0541\u0520\u0535\u0505\u052f\u0526\u0537\u0504\u0516\u0545\u0510",
                                (byte) 12, 69);
                        encryptedStrings[5] = LineCodec.decipher("\u00e1\u00e0\u00fd\u00d2\u00e2\u00e3\u00e6\u00e9\u00d5\u00f6\u00f6\u00df",
                                (byte) 12, 66);
                        encryptedStrings[6] = SignCodec.unscramble("\u0433\u0440\u0454\u042a\u0422\u042d\u0426\u0416\u0451\u0455\u042e\u042e\u044f\u042b\u043c\u043b\u043a\u0461\u0453\u0460\u0446\u0448\u0438\u043d\u0434\u0424\u0428\u044a\u0440\u0441\u0460\u0430\u044f\u0465\u0449\u0431\u043e\u044e\u0451\u0478\u0455\u046e\u0459\u047e\u046b\u0467\u0478\u046e\u0439\u047f\u0442\u0485\u0481\u0447\u047e\u0441\u0477\u046b\u047a\u0448\u044e\u0469\u047f\u044b\u0444\u0450\u0463\u0493\u0496\u0494\u0485\u044b\u0454\u046c\u047d\u0470\u0466\u0493\u0474\u0478\u0460\u049d\u047e\u0464\u0483\u0481\u0463\u0491\u0485\u049e\u0476\u047b\u046a\u04a8\u0488\u046b\u048c\u046f\u046d\u0486\u04b0\u0470\u04a6\u04a2\u04ae\u0473\u0488\u0488\u049d\u0494\u0472\u04a2\u04b2\u04a4\u048e\u04b0\u04b5\u049f\u048c\u048d",
                                (byte) 12, 68);
                        encryptedStrings[7] = CharCodec.unscramble("\u0421\u040d\u0447\u0411\u0410\u042d\u042f\u0457\u044e\u0416\u0446\u0421",
                                (byte) 12, 68);
                        encryptedStrings[8] = MessageCodec.decode("\u00f1\u00fe\u0112\u00e8\u00e0\u00eb\u00e4\u00d4\u010f\u0113\u00ec\u00ec\u010d\u00e9\u00fa\u00f9\u00f8\u011f\u0111\u011e\u0104\u0106\u00f6\u00fb\u00f2\u00e2\u00e6\u0108\u00fe\u00ff\u011e\u00ee\u010d\u0123\u0107\u00ef\u00fc\u010c\u010f\u0136\u0113\u012c\u0117\u013c\u0129\u0125\u0136\u012c\u00f7\u013d\u0100\u0143\u013f\u00fb\u0117\u0132\u013f\u0127\u011a\u0149\u0144\u012a\u0107\u0107",
                                (byte) 12, 65);
                        encryptedStrings[9] = KeyCodec.unscramble("\u043f\u044c\u043e\u0430\u0430\u0448\u0457\u0455\u045a\u0436\u0445\u042d\u042a\u0449\u045f\u0454\u041b\u0452\u0452\u041f\u0453\u0454\u0433\u0460\u0437\u0453\u0466\u043e\u043e\u046f\u044b\u043e\u045a\u0441\u0434\u0463\u043f\u0460\u0444\u0439\u0452\u0467\u0472\u0441",
                                (byte) 12, 68);
                        encryptedStrings[10] = TitleCodec.unscramble("\u042c\u0410\u0451\u0430\u0442\u044b\u0451\u0435\u042a\u042e\u0446\u0421",
                                (byte) 12, 68);
                        encryptedStrings[11] = NoteCodec.decipher("\u00f1\u00fe\u0112\u00e8\u00e0\u00eb\u00e4\u00d4\u010f\u0113\u00ec\u00ec\u010d\u00e9\u00fa\u00f9\u00f8\u011f\u0111\u011e\u0104\u0106\u00f6\u00fb\u00f2\u00e2\u00e6\u0108\u00fe\u00ff\u011e\u00ee\u010d\u0123\u0107\u00ef\u00fc\u010c\u010f\u0136\u0113\u012c\u0117\u013c\u0129\u0125\u0136\u012c\u00f7\u013d\u0100\u0143\u013f\u0143\u011a\u0114\u0128\u0134\u013f\u0118\u012d\u011b\u0125\u0137",
                                (byte) 12, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = SignCodec.unscramble("\u043d\u0450\u040f\u0424\u0444\u0416\u0412\u0434\u0455\u0426\u0446\u0421",
                                (byte) 12, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = KeyCodec.unwrap("\u0533\u0511\u0516\u04ff\u0515\u04fc\u0537\u04fa\u053d\u0533\u0539\u0510",
                                (byte) 12, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns normally; the throw statement lets this catch block end
            // without a return path.
            throw rethrow(thrown);
        }
    }

    /**
     * listFiles returns null when file is not a directory or cannot be listed, and that case ends
     * quietly. Each child goes back through cleanFile, so nested directories are walked to any
     * depth. An exception from one child stops the remaining siblings.
     */
    private static void cleanDirectory(Platform<?> platform, File file) throws IOException {
        File[] files=file.listFiles();
        if(files==null){ return; }
        for(File subFile:files){
            cleanFile(platform,subFile);
        }
    }

    /**
     * Apaga o arquivo se for mais antigo que 30 dias; diretórios são percorridos recursivamente.
     *
     * @param platform a referência da plataforma.
     * @param file o arquivo ou diretório a verificar.
     */
    public static void cleanFile(Platform<?> platform, File file) throws IOException {
        // Directories themselves are never deleted, only the files inside them.
        if(file.isDirectory()){ cleanDirectory(platform,file); return; }
        // A file is kept unless FileUtils.isOlderThan reports it older than THIRTY_DAYS_MILLIS.
        // The log line puts the file path between text indices 0 and 1 and appears only when
        // EntryStore.isEnabled() is true. It is written before the delete, so it appears even when
        // deletion is deferred.
        if(!FileUtils.isOlderThan(file,THIRTY_DAYS_MILLIS)){ return; } if(EntryStore.isEnabled()){ ConsoleLogger.info(oldFileMessageStart(oldFileStartIndex,oldFileStartKey^oldFileStartMask)+file
                +oldFileMessageEnd(oldFileEndIndex,oldFileEndKey^oldFileEndMask),new Object[0]); }
        // When delete returns false, the file is registered with deleteOnExit and removed when the
        // JVM exits normally; no error is reported.
        if(!file.delete()){ file.deleteOnExit(); }
    }

    // Bootstrap dos call sites de texto; localizado pelo nome "c" em bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type){
        // Links a call site whose target is the static method a of this class. Its descriptor text
        // is decoded at run time and resolved through this class's loader. asType adapts the
        // target to the requested type, which is (int, long)String for every accessor. The name
        // argument is read only in the error text below.
        try{
            return new MutableCallSite(
                    lookup.findStatic(JarFileCleaner.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(TypeCodec.decipher("\u0101\u0123\u0125\u0105\u0129\u0148\u0140\u0156\u0142\u0111\u014f\u0145\u0153\u014d\u0116\u013b\u015d\u015c\u0154\u015a\u0154\u0129",
                                    (byte) 45, 66), JarFileCleaner.class.getClassLoader()))
                            .asType(type)
            );
        }
        catch(Exception e){
            // A failed lookup is wrapped with the call-site name and type in its message;
            // Linkage.site then rethrows it wrapped in BootstrapMethodError.
            throw new RuntimeException(
                    NameCodec.decipher("\u013c\u0149\u0148\u010b\u014b\u0147\u0142\u014b\u0156\u0145\u0112\u0145\u0153\u015a\u0150\u014a\u0158\u015e\u011a\u048f\u04a5\u0494\u0482\u04ac\u04b0\u048d\u04b6\u04a6\u04a7\u04aa\u0131",
                            (byte) 45, 66) + name
                            + WordCodec.reveal("\u0523", (byte) 45, 69)
                            + type.toString(),
                    e
            );
        }
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown
     * undeclared and unwrapped. The RuntimeException return type lets callers write throw
     * rethrow(e) so their branch ends in a throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Carregar uma entrada do tipo {@code .yml} de um arquivo jar.
     *
     * @implNote O arquivo é fechado automaticamente.
     * @param file a referência do arquivo.
     * @param entry a localização da entrada dentro do jar.
     * @return o mapa contendo as configurações da entrada, ou {@code null} se a entrada não existir.
     */
    @Nullable
    public static Map<String, Object> loadYamlEntry(File file, String entry) {
        // A null entry name returns null without opening the jar.
        if (entry != null) {
            try {
                // The JarFile is closed in the finally below on every path, including when the
                // entry is absent.
                JarFile jar = new JarFile(file);
                try {
                    // getJarEntry returns null for an absent name; loading is then skipped and the
                    // method falls through to return null.
                    JarEntry resource = jar.getJarEntry(entry);
                    if (resource != null) {
                        InputStream istream = jar.getInputStream(resource);
                        try {
                            // The loaded value is cast to Map inside this try, so a document whose
                            // root is a list or a scalar raises ClassCastException, which the
                            // outer catch rethrows. An empty document yields null.
                            return yamlLoader.load(istream);
                        } finally {
                            // The stream is closed before the jar, so a parse failure still
                            // releases both.
                            if (null != istream) {
                                istream.close();
                            }
                        }
                    }
                } finally {
                    if (null != jar) {
                        jar.close();
                    }
                }
            } catch (Throwable e) {
                // IOException from opening an unreadable or damaged jar, and any parse or cast
                // error, leave unchanged through rethrow although none is declared.
                throw JarFileCleaner.rethrow(e);
            }
        }
        return null;
    }

    // Decifra e guarda em cache a string do índice; localizado pelo nome "a" no bootstrap c.
    private static String a(int index,long key)throws InvalidAlgorithmParameterException,InvalidKeyException,InvalidKeySpecException,BadPaddingException,IllegalBlockSizeException{
        // mixedKey is derived from the caller's key with two fixed XORs on every call, but
        // decryption runs only while the slot is null. The check and the store are not
        // synchronized, so two threads may both decrypt one slot; each stores an equal String.
        long mixedKey=key^0x27L^0xa0bee2c734eb5b70L;if(decryptedStrings[index]==null){
            // The eight key bytes are mixedKey in big-endian order: byte 0 is its top eight bits,
            // and byte n comes from shifting left n × 8 and then unsigned right 56, so n = 1
            // yields bits 55 to 48. The cipher runs in mode 2, Cipher.DECRYPT_MODE, over the
            // Base64-decoded slot, and the result is read as UTF-8. A missing algorithm becomes
            // RuntimeException; key and padding failures leave as the declared checked exceptions.
            Cipher decipher;SecretKeyFactory securityFactory;try{
                decipher=Cipher.getInstance(new String(new byte[]{(byte) (36 + 32), (byte) (10 + 59),
                        (byte) (66 + 17), 47, (byte) (18 + 49), (byte) (7 + 59), (byte) (17 + 50), (byte) (9 + 38),
                        (byte) (10 + 70), (byte) (70 + 5), (byte) (61 + 6), (byte) (36 + 47), (byte) (8 + 45),
                        (byte) (71 + 9), 97, (byte) (98 + 2), (byte) (94 + 6), (byte) (41 + 64), (byte) (61 + 49),
                        (byte) (78 + 25)}, StandardCharsets.UTF_8));securityFactory=SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (24 + 59)},
                        StandardCharsets.UTF_8));
            }catch(Exception e){throw new RuntimeException(ErrorCodec.decode("\u0110\u011d\u011c\u00df\u011f\u011b\u0116\u011f\u012a\u0119\u00e6\u0119\u0127\u012e\u0124\u011e\u012c\u0132\u00ee\u0463\u0479\u0468\u0456\u0480\u0484\u0461\u048a\u047a\u047b\u047e",
                    (byte) 23, 65));}byte[]s=
                    new byte[8];s[0]=(byte)(mixedKey>>>56);for(int n=1;n<8;n++){s[n]=(byte)
                    (mixedKey<<(n*8)>>>56);}decipher.init(2,
                    securityFactory.generateSecret(new DESKeySpec(s)),new IvParameterSpec(new byte[8]));decryptedStrings[index]=new
                    String(decipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),StandardCharsets.UTF_8);}return
                    decryptedStrings[index];}

    /**
     * Apaga do diretório os arquivos jar, exceto o da própria plataforma, cuja
     * entrada de configuração indica a mesma versão da plataforma. Se um arquivo
     * não puder ser apagado agora, ele é apagado ao encerrar a JVM.
     *
     * @param platform a referência da plataforma.
     * @param directory o diretório para buscar jars e remover os desatualizados.
     */
    public static void cleanOldJars(Platform<?> platform, File directory) {
        // The entry name is text index 2 when the messenger type is Alias.ALTERNATE and text index
        // 3 otherwise. It is resolved before the try, so a failure to link or decrypt it
        // propagates to the caller.
        String yamlEntry = platform.getMessenger().getType() == Alias.ALTERNATE ? alternateEntryName(alternateEntryIndex, alternateEntryKey)
                : defaultEntryName(defaultEntryIndex, defaultEntryKey ^ defaultEntryMask);
        // Compared by name only, so any file in directory named like the platform's own file is
        // skipped, whatever its contents.
        String cleanJar = platform.getCore().getFile().getName();
        try {
            File[] files = directory.listFiles();
            // null means directory is not a directory or could not be listed; nothing is done
            // then.
            if (files == null) {
                return;
            }
            for (File file : files) {
                // Subdirectories are not searched; only the top level of directory is examined.
                if (file.isDirectory()) {
                    continue;
                }
                String fileName = file.getName();
                // The required ending is text index 4. This test sits outside the inner try, so a
                // failure here ends the whole scan through the outer catch instead of skipping one
                // file. After the first call the text is cached.
                if (!cleanJar.equals(fileName) && fileName.endsWith(fileSuffix(fileSuffixIndex, fileSuffixKey ^ fileSuffixMask))) {
                    try {
                        // A jar without the entry returns null and is left alone; an unreadable
                        // jar throws and is logged by the inner catch.
                        Map<String, Object> yamlMap = loadYamlEntry(file,
                                yamlEntry);
                        if (yamlMap != null) {
                            // The value under the key at text index 5 is cast to String, so a
                            // number or other type there throws ClassCastException into the inner
                            // catch. A missing key gives null, and equals(null) is false, so that
                            // file is kept.
                            String version = (String) yamlMap.get(versionField(versionFieldIndex, versionFieldKey ^ versionFieldMask));
                            // delete runs only when the versions match, because && stops at the
                            // first false operand; a successful delete logs nothing.
                            if (platform.getVersion().equals(version) && !file.delete()) {
                                if (EntryStore.isEnabled()) {
                                    // The warning puts the file name between text indices 6 and 7;
                                    // masking with -1 keeps index 6 unchanged.
                                    ConsoleLogger.warn(undeletableMessageStart(undeletableStartIndex & undeletableStartIndexMask, undeletableStartKey) + fileName
                                                    + undeletableMessageEnd(undeletableEndIndex, undeletableEndKey ^ undeletableEndMask),
                                            new Object[0]);
                                }
                                // deleteOnExit is registered whether or not logging is enabled.
                                file.deleteOnExit();
                            }
                        }
                    } catch (Throwable e) {
                        // Every per-file Throwable, Errors included, is caught so the loop moves
                        // on to the next file. It is logged with its stack only when
                        // EntryStore.isEnabled() is true.
                        if (EntryStore.isEnabled()) {
                            // The message joins text index 8, the exception message (which reads
                            // null when absent), text index 9, the file name and text index 10.
                            ConsoleLogger.error(failureMessageStart(failureStartIndex, failureStartKey) + e.getMessage()
                                            + failureMessageMiddle(failureMiddleIndex, failureMiddleKey ^ failureMiddleMask)
                                            + fileName + failureMessageEnd(failureEndIndex, failureEndKey ^ failureEndMask), e,
                                    new Object[0]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reached by failures outside the per-file try, such as the name-ending lookup. The
            // stack is logged and then the warning at text index 11, regardless of EntryStore.
            ConsoleLogger.logException(e);
            ConsoleLogger.warn(cleanupFailedMessage(cleanupFailedIndex, cleanupFailedKey ^ cleanupFailedMask), new Object[0]);
        }
    }

    /**
     * Resolves text index 0 through cell 0. The first call links a call site through
     * bootstrapHandle and Linkage.site, and Linkage.keep stores it so later calls skip linking. A
     * LinkageError is stored in the cell too, so later calls rethrow that same error instead of
     * retrying.
     */
    private static String oldFileMessageStart(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The (String) cast and the int and long arguments give this invocation the type (int,
            // long)String, which must match the site type exactly. Exceptions from a, checked
            // cipher exceptions included, leave unwrapped through Linkage.pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Every accessor shares the handle to c stored in cell 1. Concurrent first callers may each
     * perform the lookup, but all of them return the first stored result. A
     * ReflectiveOperationException is turned into the matching LinkageError by Linkage.failure
     * before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(JarFileCleaner.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the parameter list of c; findStatic fails if the
     * signature of c changes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long)String, the type of a; Linkage.site rejects a linked target whose type differs
     * from this.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as oldFileMessageStart, for text index 1 through cell 2; the name
     * literal is read only by c for its error text.
     */
    private static String oldFileMessageEnd(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3, text index 2: the entry name cleanOldJars uses for the Alias.ALTERNATE messenger.
     */
    private static String alternateEntryName(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4, text index 3: the entry name used for every other messenger type.
     */
    private static String defaultEntryName(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5, text index 4: the ending a file name must have before cleanOldJars reads the file.
     */
    private static String fileSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6, text index 5: the map key whose value is compared with the platform version.
     */
    private static String versionField(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7, text index 6: the start of the warning about a matching jar that could not be
     * deleted.
     */
    private static String undeletableMessageStart(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8, text index 7: the end of that same warning.
     */
    private static String undeletableMessageEnd(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9, text index 8: the start of the per-file failure message.
     */
    private static String failureMessageStart(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10, text index 9: the text between the exception message and the file name.
     */
    private static String failureMessageMiddle(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11, text index 10: the end of the per-file failure message.
     */
    private static String failureMessageEnd(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12, text index 11: the warning logged after a failure of the whole scan.
     */
    private static String cleanupFailedMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Guarda, por célula, o call site ligado ou o erro de ligação.
    private static final class Linkage {
        /**
         * Thirteen cells: cell 1 holds the handle to c and the other twelve hold one call site per
         * accessor, so from text index 1 on, text index i lives in cell i + 1.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        /**
         * Every keep call in this class passes either a value with a null error or a null value
         * with an error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only an empty cell, so the first stored result wins and a losing
         * thread returns the winner's entry. This keeps one shared call site per cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals arguments[2]. Errors pass through as they are; any other Throwable, such as
         * the RuntimeException from c, is wrapped in BootstrapMethodError.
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

        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup. It runs
         * that bootstrap and passes the result through an identity handle on the class in
         * arguments[2], so a result of the wrong type fails. Failures follow the same Error and
         * BootstrapMethodError split as site.
         */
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

        /**
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become the matching Error, and anything
         * else becomes IncompatibleClassChangeError with the same message. The cause is set to the
         * original cause, or to the exception itself when it has none.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-cast throw as rethrow, so checked exceptions from invokeExact leave the
         * accessors without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
