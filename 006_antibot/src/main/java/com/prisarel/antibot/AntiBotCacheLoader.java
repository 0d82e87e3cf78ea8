package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;

import java.io.File;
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class AntiBotCacheLoader {

    /**
     * Lombok generates a public getter for each annotated field.
     */
    @Getter
    private final File cacheDir;
    @Getter
    private final CacheIndex cacheIndex;
    @Getter
    private PersistentByteStore currentFile;

    public AntiBotCacheLoader(PluginAccess<?> pluginAccess) {
        try {
            this.cacheDir = FileUtil.getJarLocation(LoaderBootstrap.class);
        } catch (Exception ex) {
            // A failure to locate the jar aborts construction with the cause attached. Nothing
            // else is set up first.
            throw new RuntimeException(jarErrorMessage(jarErrorIndex & jarErrorIndexMask, jarErrorKey), ex);
        }
        this.cacheIndex = new CacheIndex(pluginAccess);
        File dataFolder = pluginAccess.getDataFolder();
        // On failure this only logs and returns, leaving currentFile null. getCurrentFile()
        // callers must handle that.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            ErrorLogger.log(dataFolderErrorMessage(dataFolderErrorIndex & dataFolderErrorIndexMask, dataFolderErrorKey));
            return;
        }
        File originalDir = new File(dataFolder, subfolderName(subfolderNameIndex, subfolderNameKey));
        // Same as above: if the subfolder cannot be created, currentFile stays null.
        if (!originalDir.exists() && !originalDir.mkdirs()) {
            ErrorLogger.log(subfolderErrorMessage(subfolderErrorIndex, subfolderErrorKey ^ subfolderErrorKeyMask));
            return;
        }
        String name2 = pluginAccess.getName2();
        // Locale.ENGLISH keeps the lower-casing independent of the default locale, so the file
        // name is the same on every system.
        File originalFile = new File(originalDir, name2.toLowerCase(Locale.ENGLISH) + fileSuffix(fileSuffixIndex, fileSuffixKey ^ fileSuffixKeyMask));
        this.currentFile = new PersistentByteStore(name2, originalFile);
        int save = saveNone;

        if (this.currentFile.contains(firstOldEntry(firstOldEntryIndex, firstOldEntrySeed))) {
            // The old value is read and written under the new key before the old key is removed.
            // Reversing these steps would lose the value.
            this.currentFile.put(firstNewEntry(firstNewEntryIndex, firstNewEntrySeed), this.currentFile.get(firstOldEntryRead(firstOldEntryReadIndex & firstOldEntryReadIndexMask, firstOldEntryReadSeed)));
            this.currentFile.remove(firstOldEntryRemoved(firstOldEntryRemoveIndex, firstOldEntryRemoveSeed ^ firstOldEntryRemoveSeedMask));
            save = saveAfterFirstMove;
        }

        // This runs after the first move and sees its result. Both moves can apply on the same
        // load.
        if (this.currentFile.contains(secondOldEntry(secondOldEntryIndex, secondOldEntrySeed))) {
            this.currentFile.put(secondNewEntry(secondNewEntryIndex, secondNewEntrySeed ^ secondNewEntrySeedMask), this.currentFile.get(secondOldEntryRead(secondOldEntryReadIndex, secondOldEntryReadSeed ^ secondOldEntryReadSeedMask)));
            this.currentFile.remove(secondOldEntryRemoved(secondOldEntryRemoveIndex, secondOldEntryRemoveSeed ^ secondOldEntryRemoveSeedMask));
            save = saveAfterSecondMove;
        }

        // This is read after the moves, so it sees any entries they rewrote.
        String s = this.currentFile.read(modeEntry(modeEntryIndex, modeEntrySeed));
        if (s != null) {
            int branch = noModeBranch;
            // The hash only narrows to a candidate. equals confirms it, because different strings
            // can share a hash code.
            switch (s.hashCode()) {
                case -892499141:
                    if (s.equals(firstModeValue(firstModeValueIndex, firstModeValueSeed ^ firstModeValueSeedMask))) {
                        branch = firstModeBranch;
                    }
                    break;
                case -224813765:
                    if (s.equals(secondModeValue(secondModeValueIndex & secondModeValueIndexMask, secondModeValueSeed))) {
                        branch = secondModeBranch;
                    }
                    break;
            }
            switch (branch) {
                case 0:
                    // Stores the enum ordinal, so the byte on disk depends on CacheState's
                    // declaration order. Reordering the constants changes what existing files
                    // mean.
                    this.currentFile.writeByte(firstModeEntry(firstModeEntryIndex & firstModeEntryIndexMask, firstModeEntrySeed), (byte) CacheState.FIRST.ordinal());
                    save = saveAfterFirstMode;
                    break;
                case 1:
                    this.currentFile.writeByte(secondModeEntry(secondModeEntryIndex, secondModeEntrySeed), (byte) CacheState.SECOND.ordinal());
                    save = saveAfterSecondMode;
                    break;
            }
        }

        // The file is written at most once, and only when a move or mode write changed it. A load
        // with nothing to change leaves the file untouched.
        if (save != 0) {
            this.currentFile.save();
        }
    }

    // Decrypts the string at the given index with a DES key derived from the seed and caches it.
    // The call-site bootstrap looks this method up by its name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // This key has an extra XOR term that initStrings' key lacks, so the two keys differ even
        // when given the same seed.
        long key = seed ^ 0x6bL ^ 0xe3627fe1cce38823L;
        // Each index is decrypted once and the plaintext is kept in decodedCache. decodedStrings
        // holds the ciphertext for the same index, so both arrays must have a slot for every index
        // used.
        if (decodedCache[index] == null) {
            Cipher cipher;
            DESKeySpec desKeySpec;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(
                        new String(new byte[]{(byte) (43 + 25), (byte) (63 + 6), (byte) (33 + 50),
                                (byte) (30 + 17), (byte) (24 + 43), (byte) (14 + 52), 67, (byte) (37 + 10), (byte) (42 + 38),
                                (byte) (15 + 60), (byte) (43 + 24), (byte) (53 + 30), (byte) (21 + 32), (byte) (53 + 27), 97,
                                (byte) (6 + 94), (byte) (12 + 88), (byte) (35 + 70), (byte) (24 + 86), (byte) (76 + 27)},
                                StandardCharsets.UTF_8)
                );
                secretKeyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[]{68, 69, (byte) (26 + 57)},
                                StandardCharsets.UTF_8)
                );
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder3.decode("\u013a\u0147\u0146\u0109\u0149\u0145\u0140\u0149\u0154\u0143\u0110\u0143\u0151\u0158\u014e\u0148\u0156\u015c\u0118\u0493\u04a4\u04a4\u04a8\u04ac\u04a0\u04b8\u04b6\u04aa\u0487\u0488\u04b6\u04b3\u04b5\u04bc", (byte) 44, 65));
            }
            // The key is split big-endian into the 8 bytes DESKeySpec needs. keyBytes[0] is bits
            // 63..56, and keyBytes[i] shifts byte i to the top, then down. For example, i = 1
            // yields bits 55..48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            desKeySpec = new DESKeySpec(keyBytes);
            // 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            // The stored text is Base64. It is decoded to bytes before decryption, and the
            // plaintext is read back as UTF-8.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    // Bootstrap that links a call site to the string decryptor; looked up by its name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // asType adapts the found handle to the requested type. Linkage.site then requires the
            // result to equal that type exactly.
            return new MutableCallSite(lookup.findStatic(AntiBotCacheLoader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BlacklistTexts.unmask("\u0530\u0552\u0554\u0534\u0558\u0577\u056f\u0585\u0571\u0540\u057e\u0574\u0582\u057c\u0545\u056a\u058c\u058b\u0583\u0589\u0583\u0558", (byte) 113, 67), AntiBotCacheLoader.class.getClassLoader())).asType(methodType));
        } catch (Exception ex) {
            // name and methodType only appear in this failure message. They do not affect which
            // method gets linked.
            throw new RuntimeException(MessageStrings.reveal("\u056b\u0578\u0577\u053a\u057a\u0576\u0571\u057a\u0585\u0574\u0541\u0574\u0582\u0589\u057f\u0579\u0587\u058d\u0549\u08c4\u08d5\u08d5\u08d9\u08dd\u08d1\u08e9\u08e7\u08db\u08b8\u08b9\u08e7\u08e4\u08e6\u08ed\u0564", (byte) 113, 68) + name + StringDecoderC2.deobfuscate("\u0567", (byte) 113, 70) + methodType.toString(), ex);
        }
    }

    /**
     * Same rethrow trick as Linkage.pass. initStrings uses it so that a cipher setup failure
     * during class initialization surfaces unchanged.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * x >>> n | x << -n rotates x right by n mod 32 bits. Rotating -1 leaves -1, so masks built
     * this way are all ones, and "& mask" or "& ~0" leaves the index unchanged.
     */
    private static int jarErrorIndex = 0 >>> 134 | 0 << -134;
    private static int jarErrorIndexMask = -1 >>> 249 | -1 << -249;
    private static String[] decodedStrings;
    private static String[] decodedCache;
    private static long seedC;
    private static long jarErrorKey;
    private static int dataFolderErrorIndex;
    private static int dataFolderErrorIndexMask;
    private static long dataFolderErrorKey;
    private static int subfolderNameIndex;
    private static long subfolderNameKey;
    private static int subfolderErrorIndex;
    private static long subfolderErrorKey;
    private static long subfolderErrorKeyMask;
    private static int fileSuffixIndex;
    private static long fileSuffixKey;
    private static long fileSuffixKeyMask;
    private static int saveNone;
    private static int firstOldEntryIndex;
    private static long firstOldEntrySeed;
    private static int firstNewEntryIndex;
    private static long firstNewEntrySeed;
    private static int firstOldEntryReadIndex;
    private static int firstOldEntryReadIndexMask;
    private static long firstOldEntryReadSeed;
    private static int firstOldEntryRemoveIndex;
    private static long firstOldEntryRemoveSeed;
    private static long firstOldEntryRemoveSeedMask;
    private static int saveAfterFirstMove;
    private static int secondOldEntryIndex;
    private static long secondOldEntrySeed;
    private static int secondNewEntryIndex;
    private static long secondNewEntrySeed;
    private static long secondNewEntrySeedMask;
    private static int secondOldEntryReadIndex;
    private static long secondOldEntryReadSeed;
    private static long secondOldEntryReadSeedMask;
    private static int secondOldEntryRemoveIndex;
    private static long secondOldEntryRemoveSeed;
    private static long secondOldEntryRemoveSeedMask;
    private static int saveAfterSecondMove;
    private static int modeEntryIndex;
    private static long modeEntrySeed;
    private static int noModeBranch;
    private static int firstModeValueIndex;
    private static long firstModeValueSeed;
    private static long firstModeValueSeedMask;
    private static int firstModeBranch;
    private static int secondModeValueIndex;
    private static int secondModeValueIndexMask;
    private static long secondModeValueSeed;
    private static int secondModeBranch;
    private static int firstModeEntryIndex;
    private static int firstModeEntryIndexMask;
    private static long firstModeEntrySeed;
    private static int saveAfterFirstMode;
    private static int secondModeEntryIndex;
    private static long secondModeEntrySeed;
    private static int saveAfterSecondMode;
    private static int stringCount;
    private static int encryptedCount;

    static {
        jarErrorKey = Long.reverse(6811755661375990957L);
        dataFolderErrorIndex = (32 >>> 197 | 32 << -197) & ~0;
        dataFolderErrorIndexMask = -1 >>> 136 | -1 << ~136 + 1;
        dataFolderErrorKey = Long.reverse(6811755661375990957L);
        subfolderNameIndex = Integer.reverse(1073741824);
        subfolderNameKey = Long.reverse(6811755661375990957L);
        subfolderErrorIndex = (192 >>> 198 | 192 << ~198 + 1) & ~0;
        subfolderErrorKey = Long.reverse(-8608569462740587347L);
        subfolderErrorKeyMask = Long.reverse(-3026418949592973312L);
        fileSuffixIndex = Integer.reverse(536870912);
        fileSuffixKey = Long.reverse(-8608569462740587347L);
        fileSuffixKeyMask = Long.reverse(-3026418949592973312L);
        // Integer.reverse mirrors the bit order. Integer.reverse(0) is 0, so save starts as "no
        // save".
        saveNone = Integer.reverse(0);
        firstOldEntryIndex = 1280 >>> 72 | 1280 << ~72 + 1;
        firstOldEntrySeed = Long.reverse(6811755661375990957L);
        firstNewEntryIndex = Integer.reverse(1610612736);
        firstNewEntrySeed = Long.reverse(6811755661375990957L);
        firstOldEntryReadIndex = (28672 >>> 76 | 28672 << -76) & ~0;
        firstOldEntryReadIndexMask = (-1 >>> 233 | -1 << -233) & ~0;
        firstOldEntryReadSeed = Long.reverse(6811755661375990957L);
        firstOldEntryRemoveIndex = (268435456 >>> 153 | 268435456 << -153) & ~0;
        firstOldEntryRemoveSeed = Long.reverse(-8608569462740587347L);
        firstOldEntryRemoveSeedMask = Long.reverse(-3026418949592973312L);
        // This is a rotate by 16: 65536 >>> 16 is 1, and 65536 << 16 overflows to 0, so the value
        // is 1. The other save values also come out as 1, so save is only ever 0 or 1.
        saveAfterFirstMove = 65536 >>> 48 | 65536 << -48;
        secondOldEntryIndex = Integer.reverse(-1879048192);
        secondOldEntrySeed = Long.reverse(6811755661375990957L);
        secondNewEntryIndex = Integer.reverse(1342177280);
        secondNewEntrySeed = Long.reverse(-8608569462740587347L);
        secondNewEntrySeedMask = Long.reverse(-3026418949592973312L);
        secondOldEntryReadIndex = (-1073741822 >>> 254 | -1073741822 << -254) & ~0;
        secondOldEntryReadSeed = Long.reverse(-8608569462740587347L);
        secondOldEntryReadSeedMask = Long.reverse(-3026418949592973312L);
        secondOldEntryRemoveIndex = Integer.reverse(805306368);
        secondOldEntryRemoveSeed = Long.reverse(-8608569462740587347L);
        secondOldEntryRemoveSeedMask = Long.reverse(-3026418949592973312L);
        saveAfterSecondMove = (8 >>> 67 | 8 << -67) & ~0;
        modeEntryIndex = Integer.reverse(-1342177280);
        modeEntrySeed = Long.reverse(6811755661375990957L);
        // Integer.reverse(-1) is -1. This matches neither switch case, so an unknown mode value
        // writes nothing.
        noModeBranch = Integer.reverse(-1);
        firstModeValueIndex = 117440512 >>> 55 | 117440512 << -55;
        firstModeValueSeed = Long.reverse(-8608569462740587347L);
        firstModeValueSeedMask = Long.reverse(-3026418949592973312L);
        // The switch in the constructor uses literal cases 0 and 1. firstModeBranch is 0, and
        // secondModeBranch rotates 16 right by 4 to give 1. Changing either value means the mode
        // is silently ignored.
        firstModeBranch = Integer.reverse(0);
        secondModeValueIndex = Integer.reverse(-268435456);
        secondModeValueIndexMask = -1 >>> 241 | -1 << -241;
        secondModeValueSeed = Long.reverse(6811755661375990957L);
        secondModeBranch = 16 >>> 164 | 16 << ~164 + 1;
        firstModeEntryIndex = (2048 >>> 7 | 2048 << ~7 + 1) & ~0;
        firstModeEntryIndexMask = (-1 >>> 246 | -1 << ~246 + 1) & ~0;
        firstModeEntrySeed = Long.reverse(6811755661375990957L);
        saveAfterFirstMode = Integer.reverse(Integer.MIN_VALUE);
        secondModeEntryIndex = Integer.reverse(-2013265920);
        secondModeEntrySeed = Long.reverse(6811755661375990957L);
        saveAfterSecondMode = Integer.reverse(Integer.MIN_VALUE);
        // 1207959552 has bits 30 and 27 set, and reversing gives bits 1 and 4, which is 18.
        // encryptedCount rotates 9 right by 31, which is 9 << 1 = 18. Both arrays hold the 18
        // entries initStrings writes.
        stringCount = Integer.reverse(1207959552);
        encryptedCount = (9 >>> 95 | 9 << ~95 + 1) & ~0;
        // The arrays must exist before initStrings fills them. Fields initialized at their
        // declaration, like jarErrorIndex, are set before this block runs.
        decodedCache = new String[stringCount];
        decodedStrings = new String[encryptedCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            seedC = -5389039979224887023L;
            long key = seedC ^ 0xe3627fe1cce38823L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (63 + 5), (byte) (11 + 58),
                    (byte) (62 + 21), (byte) (28 + 19), (byte) (63 + 4), (byte) (47 + 19), 67, (byte) (25 + 22),
                    (byte) (37 + 43), (byte) (33 + 42), (byte) (59 + 8), 83, (byte) (31 + 22), (byte) (27 + 53),
                    (byte) (58 + 39), (byte) (6 + 94), (byte) (90 + 10), (byte) (20 + 85), (byte) (58 + 52),
                    (byte) (99 + 4)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (38 + 31), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first round runs.
            int rounds = 1;
            // rounds is 1, so only case 0 runs, and it fills slots 0 to 17.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        decodedStrings[0] = StringDecoderJ.decode("\u01be\u01aa\u01d2\u01a1\u0191\u01aa\u01ce\u01b6\u01d0\u01d4\u01b5\u01d3\u01e3\u01b3\u01d7\u01b4\u01b2\u01da\u01dc\u019f\u01b4\u01e3\u01bb\u01da\u01e2\u01d0\u01e1\u01af\u01c4\u01e9\u01d2\u01ed\u01f5\u01f2\u01f4\u01cc\u01c2\u01cc\u01f5\u01c5\u01b0\u01cc\u01bf\u01c0\u01d8\u01d2\u01ec\u01f9\u01bc\u01fd\u01d8\u01dd\u01ff\u0202\u01dc\u01fd\u01de\u01c5\u01e7\u01fc\u01ef\u01ea\u01f2\u01ee", (byte) 111, 65);
                        decodedStrings[1] = StringDecoderC4.reveal("\u0571\u0571\u056c\u0537\u055d\u0575\u0533\u053f\u0559\u0561\u055a\u057c\u0565\u0583\u055c\u0587\u0542\u0545\u0548\u054a\u0570\u0589\u0550\u0581\u057b\u0574\u0554\u0595\u0591\u0558\u0574\u0568\u056a\u0578\u056c\u0573\u0576\u0568\u056e\u055b\u0573\u05a2\u0597\u0586\u0571\u0568\u05a7\u0594\u057b\u0585\u05ab\u05a4\u05a0\u058c\u059f\u05a2\u057e\u0582\u057d\u05ad\u05ad\u05b7\u0570\u05b1", (byte) 111, 68);
                        decodedStrings[2] = StringDecoderC3.deobfuscate("\u055b\u0579\u057b\u059c\u0561\u059e\u058a\u057c\u058c\u056c\u05a8\u0573", (byte) 111, 70);
                        decodedStrings[3] = StringDecoderSeven.decode("\u01cc\u01cc\u01c7\u0192\u01b8\u01d0\u018e\u019a\u01b4\u01bc\u01b5\u01d7\u01c0\u01de\u01b7\u01e2\u019d\u01a0\u01a3\u01a5\u01cb\u01e4\u01ab\u01dc\u01d6\u01cf\u01af\u01f0\u01ec\u01b3\u01cf\u01c3\u01ef\u01e9\u01ee\u01ee\u01b2\u01c6\u01f7\u01fd\u01d7\u01f8\u01f2\u01f8\u01cc\u01f9\u01d2\u0203\u01ce\u01f4\u01c2\u01f1\u01dd\u01f7\u01c9\u01d9\u01c4\u020f\u01db\u020e\u0200\u01cf\u0202\u0216", (byte) 111, 65);
                        decodedStrings[4] = StringCipherE.decode("\u01b5\u01c8\u01d3\u01ab\u01cb\u01a8\u01aa\u0196\u01d1\u01aa\u01de\u01a5", (byte) 111, 65);
                        decodedStrings[5] = StringDecoderN.unmask("\u0548\u054c\u0579\u0557\u056a\u054f\u0539\u0572\u055c\u0582\u0576\u0572\u0561\u0546\u0574\u0545\u0541\u0578\u0555\u056f\u056b\u0568\u0555\u0556", (byte) 111, 67);
                        decodedStrings[6] = StringCipherM.unscramble("\u0192\u01ca\u01a7\u01d1\u01b3\u01af\u01d6\u01ba\u0195\u01c7\u01d0\u01b7\u019f\u01bf\u01dd\u01e6\u01e6\u01d6\u01a3\u01d9\u01a8\u01c3\u01b0\u01b1", (byte) 111, 66);
                        decodedStrings[7] = XorStringDecoder.unscramble("\u01a3\u01a7\u01d4\u01b2\u01c5\u01aa\u0194\u01cd\u01b7\u01dd\u01d1\u01cd\u01bc\u01a1\u01cf\u01a0\u019c\u01d3\u01b0\u01ca\u01c6\u01c3\u01b0\u01b1", (byte) 111, 66);
                        decodedStrings[8] = StringCipherE.unmask(
                                "\u0548\u054c\u0579\u0557\u056a\u054f\u0539\u0572\u055c\u0582\u0576\u0572\u0561\u0546\u0574\u0545\u0541\u0578\u0555\u056f\u056b\u0568\u0555\u0556", (byte) 111, 67);
                        decodedStrings[9] = StringDecoderE2.reveal("\u0557\u053a\u054e\u056e\u054d\u0578\u053d\u054d\u0550\u054f\u0545\u057a\u057f\u0583\u0542\u056a\u0582\u0587\u058d\u0565\u057c\u058e\u0555\u0556", (byte) 111, 68);
                        decodedStrings[10] = ErrorMessages3.deobfuscate("\u0598\u0574\u058e\u0586\u0567\u05a2\u0581\u05a2\u057f\u0584\u057d\u0585\u056a\u058f\u05a1\u05a4\u056d\u0567\u058c\u058d\u05b9\u05b7\u057e\u057f", (byte) 111, 70);
                        decodedStrings[11] = ConfigStringDecoder.unscramble("\u01b2\u0195\u01a9\u01c9\u01a8\u01d3\u0198\u01a8\u01ab\u01aa\u01a0\u01d5\u01da\u01de\u019d\u01c5\u01dd\u01e2\u01e8\u01c0\u01d7\u01e9\u01b0\u01b1", (byte) 111, 66);
                        decodedStrings[12] = ErrorMessages3.unmask("\u0557\u053a\u054e\u056e\u054d\u0578\u053d\u054d\u0550\u054f\u0545\u057a\u057f\u0583\u0542\u056a\u0582\u0587\u058d\u0565\u057c\u058e\u0555\u0556", (byte) 111, 67);
                        decodedStrings[13] = StringDecoderBeta.restore("\u0560\u0598\u0575\u059f\u0581\u057d\u05a4\u0588\u0563\u0595\u059e\u0585\u056d\u058d\u05ab\u05b4\u05b4\u05a4\u0571\u05a7\u0576\u0591\u057e\u057f", (byte) 111, 69);
                        decodedStrings[14] = StringCipherE.reveal("\u0544\u0568\u053d\u0548\u0577\u0572\u0577\u0560\u0551\u054d\u0583\u054a", (byte) 111, 68);
                        decodedStrings[15] = StringDecoder27.decode("\u019e\u01ce\u01ab\u01cd\u01a9\u01ab\u01cc\u0195\u01d7\u01ac\u0198\u01d2\u01b8\u01cd\u01dd\u01e3\u01e2\u01e2\u01c3\u01bc\u01e8\u01c3\u01b0\u01b1", (byte) 111, 65);
                        decodedStrings[16] = StringCipherG.restore("\u0560\u0598\u0575\u059f\u0581\u057d\u05a4\u0588\u0563\u0595\u059e\u0585\u056d\u058d\u05ab\u05b4\u05b4\u05a4\u0571\u05a7\u0576\u0591\u057e\u057f", (byte) 111, 69);
                        decodedStrings[17] = StringDecoderN.unmask("\u0537\u056f\u054c\u0576\u0558\u0554\u057b\u055f\u053a\u056c\u0575\u055c\u0544\u0564\u0582\u058b\u058b\u057b\u0548\u057e\u054d\u0568\u0555\u0556", (byte) 111, 67);
                        break;
                    case 1:
                        decodedStrings[0] = StringCipherM.unscramble("\u01be\u01aa\u01d2\u01a1\u0191\u01aa\u01ce\u01b6\u01d0\u01d4\u01b5\u01d3\u01e3\u01b3\u01d7\u01b4\u01b2\u01da\u01dc\u019f\u01b4\u01e3\u01bb\u01da\u01e2\u01d0\u01e1\u01af\u01c4\u01e9\u01d2\u01ed\u01f5\u01f2\u01f4\u01cc\u01c2\u01cc\u01f5\u01c5\u01b0\u01cc\u01bf\u01c0\u01d8\u01d2\u01ec\u01f9\u01bc\u01fd\u01d8\u01dd\u01ff\u0200\u01ec\u0201\u01c4\u0206\u01c9\u01e0\u0209\u01f1\u0214\u0207", (byte) 111, 66);
                        decodedStrings[1] = ErrorMessages.deobfuscate("\u059a\u059a\u0595\u0560\u0586\u059e\u055c\u0568\u0582\u058a\u0583\u05a5\u058e\u05ac\u0585\u05b0\u056b\u056e\u0571\u0573\u0599\u05b2\u0579\u05aa\u05a4\u059d\u057d\u05be\u05ba\u0581\u059d\u0591\u0593\u05a1\u0595\u059c\u059f\u0591\u0597\u0584\u059c\u05cb\u05c0\u05af\u059a\u0591\u05d0\u05bd\u05a4\u05ae\u05d4\u05cd\u05c9\u05c3\u05b9\u05cf\u05d8\u05d2\u05bb\u05d2\u05b5\u05d1\u0599\u05b0\u05b2\u05c4\u05a0\u05e1\u05a8\u05d4\u05c7\u05e3\u05b4\u05c2\u05ce\u05b3", (byte) 111, 70);
                        decodedStrings[2] = StringDecryptorH.restore("\u059c\u058e\u0576\u0584\u0560\u0568\u056a\u0562\u05a7\u059c\u05a8\u0573", (byte) 111, 69);
                        decodedStrings[3] = StringDecoderBeta.unmask("\u0571\u0571\u056c\u0537\u055d\u0575\u0533\u053f\u0559\u0561\u055a\u057c\u0565\u0583\u055c\u0587\u0542\u0545\u0548\u054a\u0570\u0589\u0550\u0581\u057b\u0574\u0554\u0595\u0591\u0558\u0574\u0568\u0594\u058e\u0593\u0593\u0557\u056b\u059c\u05a2\u057c\u059d\u0597\u059d\u0571\u059e\u0577\u05a8\u0573\u0599\u0567\u0596\u0582\u0598\u058b\u058c\u05ac\u056f\u0588\u05a6\u058b\u05b0\u0599\u0589", (byte) 111, 67);
                        decodedStrings[4] = ErrorMessages.restore("\u056e\u056e\u0578\u05a1\u059e\u05a7\u057a\u0580\u0567\u057a\u057b\u059b\u059a\u059b\u0590\u057e\u0589\u058a\u0586\u0591\u05ae\u05b7\u057e\u057f", (byte) 111, 69);
                        decodedStrings[5] = CaptchaStringDecoder.unscramble("\u01a3\u01a7\u01d4\u01b2\u01c5\u01aa\u0194\u01cd\u01b7\u01dd\u01d1\u01d2\u01b8\u01b7\u01ae\u01d6\u019d\u01c8\u01b5\u01b3\u01cb\u01cb\u01ec\u01cc\u01dc\u01bb\u01b8\u01e0\u01bb\u01df\u01ab\u01dd", (byte) 111, 66);
                        decodedStrings[6] = StringCipherE.reveal("\u0537\u056f\u054c\u0576\u0558\u0554\u057b\u055f\u053a\u056c\u0575\u0544\u0572\u0555\u0577\u057c\u0575\u0588\u057d\u0546\u055d\u0558\u0560\u054f\u055c\u0565\u0581\u0553\u0585\u0579\u0577\u056f", (byte) 111, 68);
                        decodedStrings[7] = StringDecoderN.restore("\u0571\u0575\u05a2\u0580\u0593\u0578\u0562\u059b\u0585\u05ab\u059f\u05a5\u056f\u0580\u0593\u0589\u0566\u0590\u056e\u0576\u058f\u0582\u0599\u0575\u0578\u0595\u0594\u05bd\u057a\u058b\u05b1\u05b7", (byte) 111, 69);
                        decodedStrings[8] = ConfigStringDecoder.decode("\u01a3\u01a7\u01d4\u01b2\u01c5\u01aa\u0194\u01cd\u01b7\u01dd\u01ce\u01b0\u01b3\u01af\u01dd\u01a0\u01d7\u01b3\u01d5\u01c2\u01bc\u01da\u01e3\u01d6\u01ce\u01a9\u01ad\u01ae\u01da\u01bb\u01de\u01be", (byte) 111, 65);
                        decodedStrings[9] = StringDecoderE2.decode("\u01b2\u0195\u01a9\u01c9\u01a8\u01d3\u0198\u01a8\u01ab\u01aa\u0192\u01bb\u01b1\u01b8\u01e0\u01e6\u01d2\u01db\u01db\u01a7\u01bf\u01b3\u01b0\u01b1", (byte) 111, 65);
                        decodedStrings[10] = StringDecoderN.decode("\u01ca\u01a6\u01c0\u01b8\u0199\u01d4\u01b3\u01d4\u01b1\u01b6\u01ad\u01d2\u01cc\u01bd\u01b2\u01b6\u01c2\u01bf\u01e6\u019f\u01d6\u01d9\u01b0\u01b1", (byte) 111, 65);
                        decodedStrings[11] = ConfigStringDecoder.decode("\u01b2\u0195\u01a9\u01c9\u01a8\u01d3\u0198\u01a8\u01ab\u01aa\u01a0\u01aa\u01dd\u01a0\u01b8\u01b4\u01dc\u01af\u01e7\u01c1\u01c0\u01e9\u01b0\u01b1", (byte) 111, 65);
                        decodedStrings[12] = XorStringDecoder.reveal("\u0557\u053a\u054e\u056e\u054d\u0578\u053d\u054d\u0550\u054f\u0537\u055d\u0563\u0565\u057f\u057d\u0573\u0586\u058b\u0563\u0548\u058e\u0555\u0556", (byte) 111, 68);
                        decodedStrings[13] = StringDecoderE2.restore("\u0560\u0598\u0575\u059f\u0581\u057d\u05a4\u0588\u0563\u0595\u059f\u056e\u0591\u0586\u057c\u05b1\u058e\u0583\u0572\u0595\u05a1\u05a2\u05a4\u0584\u05a9\u058b\u05ba\u05a8\u05bc\u0589\u05bf\u05c2", (byte) 111, 69);
                        decodedStrings[14] = StringCipherG.reveal("\u0551\u053b\u0554\u0537\u0558\u053c\u056b\u0580\u0553\u0553\u055e\u0540\u0559\u0555\u055b\u0564\u055d\u0567\u056b\u0584\u0583\u0558\u0555\u0556", (byte) 111, 68);
                        decodedStrings[15] = EncodedStrings05.deobfuscate("\u056c\u059c\u0579\u059b\u0577\u0579\u059a\u0563\u05a5\u057a\u0567\u0584\u05a5\u059c\u058b\u0580\u0573\u056d\u0573\u05ac\u05b7\u0591\u057e\u057f", (byte) 111, 70);
                        decodedStrings[16] = StringDecoderA.reveal("\u0537\u056f\u054c\u0576\u0558\u0554\u057b\u055f\u053a\u056c\u0574\u056f\u0550\u0585\u0540\u055c\u0562\u0582\u0562\u0566\u056f\u0559\u058f\u0572\u057e\u0574\u056e\u055f\u0590\u0574\u0599\u0567", (byte) 111, 68);
                        decodedStrings[17] = StringDecoder2.reveal("\u0537\u056f\u054c\u0576\u0558\u0554\u057b\u055f\u053a\u056c\u0574\u057c\u0544\u055c\u0559\u0563\u058b\u053e\u058c\u0568\u0560\u058b\u0561\u0587\u0581\u056f\u054f\u058e\u056e\u054e\u0584\u0557", (byte) 111, 68);
                        break;
                    case 2:
                        decodedStrings[0] = ConfigStringDecoder.restore("\u0577\u059f\u059c\u05a6\u0585\u05a0\u057e\u0576\u0597\u05a5\u0566\u05ad\u0590\u05aa\u0590\u057b\u0589\u057f\u056c\u05b4\u0599\u0591\u057e\u057f", (byte) 111, 69);
                        break;
                    case 4:
                        decodedStrings[0] = StringDecoderC3.decode("\u01bf\u01d1\u01b8\u01aa\u0197\u01b4\u0197\u01be\u0195\u01d3\u019f\u01a5", (byte) 111, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure here happens during class initialization. After it, the class cannot be
            // used.
            throw sneakyThrow(thrown);
        }
    }

    // Each of the following links its call site to the decryptor on first use and calls it through that site.
    private static String jarErrorMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name string is used only in c's error text. The type from decryptType() is
                // what the site must match.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long)String. The String
            // cast and the int and long arguments produce that type, and site() has already
            // checked the target against it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable, including the checked decryption exceptions, without
            // wrapping it, so callers see the original exception type.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The bootstrap handle is resolved once, kept in cell 1, and shared by every accessor.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotCacheLoader.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure becomes the matching LinkageError, so it can be
                // cached and rethrown like a direct LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every accessor's call site must have this exact type, (int, long) returning String.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String dataFolderErrorMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String subfolderName(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String subfolderErrorMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fileSuffix(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String firstOldEntry(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String firstNewEntry(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String firstOldEntryRead(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String firstOldEntryRemoved(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secondOldEntry(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secondNewEntry(int index, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secondOldEntryRead(int index, long seed) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secondOldEntryRemoved(int index, long seed) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String modeEntry(int index, long seed) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String firstModeValue(int index, long seed) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secondModeValue(int index, long seed) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String firstModeEntry(int index, long seed) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secondModeEntry(int index, long seed) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds a linked call site or handle, or the error raised while linking it, one per cell.
    private static final class Linkage {
        /**
         * There are 19 cells. Cell 0 and cells 2 to 18 hold one call site per accessor, and cell 1
         * holds the bootstrap handle. Adding an accessor needs a new unused index and a larger
         * array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result into a cell. If two threads link at once,
            // both get back the stored winner, never their own discarded copy.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            // Reading the cell again, rather than returning the new object, gives every caller the
            // same Linkage even when the swap above lost the race.
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed link is stored as well, so every later call through that cell throws
                // the same LinkageError instead of retrying.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            // Errors pass through untouched. Any other throwable from the bootstrap is wrapped in
            // BootstrapMethodError.
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed as the third argument after the lookup and
                // name. The target must match it exactly, because callers use invokeExact with
                // (int, long)String. A mismatch becomes WrongMethodTypeException, which the catch
                // below wraps in BootstrapMethodError.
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
            // A LinkageError wrapped as the cause is returned as is. Otherwise the most specific
            // error type is picked, and the cause is kept for the stack trace.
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
         * The unchecked cast to T lets a checked Throwable leave a method that declares none. The
         * RuntimeException return type only lets callers write "throw pass(...)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
