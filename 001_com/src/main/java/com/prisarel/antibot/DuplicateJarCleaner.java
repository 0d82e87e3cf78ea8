/*
 * Scans a plugins directory for other jar files that carry the same plugin identifier as the
 * running plugin, and deletes each match, falling back to deletion at JVM exit when an immediate
 * delete fails. removeDuplicateJars opens each candidate jar through loadYamlEntry, which parses
 * one named entry with the shared Yaml parser, and compares one of its values with the plugin's
 * identifier. deleteFile and deleteChildren walk a file tree and remove files that pass a FileOps
 * age check. The texts it logs and matches are kept as Base64 ciphertext in encodedStrings and
 * fetched through the linkedString methods: each links a call site once via CallSiteCache and the
 * bootstrap c, then calls a, which decrypts with a DES key and caches the plain text in
 * decodedStrings. The two static blocks must run in order: ids, keys and arrays first, then the
 * ciphertext table and the parser.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.Yaml;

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

public class DuplicateJarCleaner {

    private static final long MAX_FILE_AGE_MILLIS = 30L * 24 * 60 * 60 * 1000;
    /**
     * Created in the second static block, after the string table is filled, and shared by every
     * loadYamlEntry call.
     */
    private static final Yaml yamlParser;

    /**
     * Returns the parsed YAML map of one named entry inside a jar, or null when entryName is null
     * or the jar has no such entry. The nested try-with-resources closes the entry stream before
     * the jar. Any failure, such as an IOException from opening the jar or a YAML error, is
     * rethrown unchanged through sneakyThrow, so callers can receive checked exceptions that are
     * not declared; removeDuplicateJars catches them per file.
     */
    @Nullable
    public static Map<String, Object> loadYamlEntry(File jarFile, String entryName) {
        try {
            if (entryName != null) {
                try (JarFile jar = new JarFile(jarFile)) {
                    JarEntry entry = jar.getJarEntry(entryName);
                    if (entry != null) {
                        try (InputStream stream = jar.getInputStream(entry)) {
                            return yamlParser.load(stream);
                        }
                    }
                }
            }
            return null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Deletes every other jar in pluginsDir whose embedded YAML names the same identifier as
     * plugin. Only regular files are examined: files ending with the jar suffix text and not named
     * like this plugin. A failure on one jar is logged (when verbose) and the scan moves on. The
     * entry name and own name are computed before the try, so a failure there reaches the caller.
     */
    public static void removeDuplicateJars(PluginDelegate<?> plugin, File pluginsDir) {
        // The protection mode decides which jar entry is read: cipherSeed selects linked string 2,
        // any other mode linked string 3. Each key argument is the XOR of two stored longs, so
        // only the combined value reaches the string lookup.
        String entryName = plugin.getExecutor().getMode() == ProtectionMode.cipherSeed
                ? linkedString2(primaryJarNameId, primaryJarNameKeyA ^ primaryJarNameKeyB)
                : linkedString3(fallbackJarNameId, fallbackJarNameKeyA ^ fallbackJarNameKeyB);
        // Files whose name equals this plugin's declared name are skipped below, so a jar carrying
        // exactly that name is never opened.
        String myName = plugin.getCommandHandler().getPluginInfo().getName();
        try {
            // listFiles returns null when the path is not a directory or cannot be read; the scan
            // then ends without deleting anything.
            File[] files = pluginsDir.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    continue;
                }
                String fileName = file.getName();
                // Apart from the own-name check, only names ending with linked string 4 go on to
                // be opened.
                if (myName.equals(fileName) || !fileName.endsWith(linkedString4(jarSuffixId, jarSuffixKey))) {
                    continue;
                }
                try {
                    // A null map means the jar has no such entry, and the file is kept.
                    Map<String, Object> data = loadYamlEntry(file, entryName);
                    if (data == null) continue;
                    // The value is cast to String; a value of another type throws
                    // ClassCastException, which the catch below turns into a warning for this file
                    // only.
                    String id = (String) data.get(linkedString5(pluginNameKeyId, pluginNameKeyA ^ pluginNameKeyB));
                    // equals with a null id yields false, so jars whose YAML lacks the key are
                    // kept; only exact identifier matches reach the delete.
                    if (!plugin.getIdentifier().equals(id)) continue;
                    // When delete fails, the file is queued with deleteOnExit so it is removed
                    // when the JVM stops; the warning is written only in verbose mode.
                    if (!file.delete()) {
                        if (EntryTable.isVerbose()) {
                            // duplicateLogSuffixId & duplicateLogSuffixMask leaves the id
                            // unchanged because the mask is -1: 7 & -1 is 7.
                            Logger3.logWarning(linkedString6(duplicateLogPrefixId, duplicateLogPrefixKeyA ^ duplicateLogPrefixKeyB)
                                    + fileName + linkedString7(duplicateLogSuffixId & duplicateLogSuffixMask, duplicateLogSuffixKey));
                        }
                        file.deleteOnExit();
                    }
                } catch (Throwable error) {
                    // The warning wraps the error message and file name in three linked strings.
                    // It is silent unless verbose, and the loop continues with the next file.
                    if (EntryTable.isVerbose()) {
                        Logger3.logWarning(linkedString8(errorLogPrefixId, errorLogPrefixKeyA ^ errorLogPrefixKeyB)
                                + error.getMessage() + linkedString9(errorLogMiddleId, errorLogMiddleKeyA ^ errorLogMiddleKeyB)
                                + fileName + linkedString10(errorLogSuffixId, errorLogSuffixKeyA ^ errorLogSuffixKeyB));
                    }
                }
            }
        } catch (Exception e) {
            // Reached for failures outside the per-file try, such as a SecurityException while
            // listing the directory, a null own name, or a failure fetching the suffix text.
            e.printStackTrace();
            Logger3.logWarning(linkedString11(failedScanMessageId & failedScanMessageMask, failedScanMessageKey));
        }
    }

    /**
     * Calls deleteFile on each child. A null listing from an unreadable directory ends that branch
     * quietly, and the directory entry itself is left in place.
     */
    private static void deleteChildren(PluginDelegate<?> plugin, File file) throws IOException {
        File[] files = file.listFiles();
        if (files == null) return;
        for (File f : files) {
            deleteFile(plugin, f);
        }
    }

    /**
     * Deletes a single file, or for a directory every file beneath it, leaving the directories
     * themselves. A file is removed only when FileOps.isCreatedBefore with jarCheckKey returns
     * true; otherwise it is skipped without logging. Nothing here catches exceptions, so one
     * failure ends the rest of the walk and reaches the caller.
     */
    public static void deleteFile(PluginDelegate<?> plugin, File file) throws IOException {
        if (file.isDirectory()) {
            // Returning right after the recursion means a directory never goes through the age
            // check or the delete.
            deleteChildren(plugin, file);
            return;
        }
        if (!FileOps.isCreatedBefore(file, jarCheckKey)) {
            return;
        }
        if (EntryTable.isVerbose()) {
            Logger3.logInfo(linkedString0(deletePrefixId, deletePrefixKeyA ^ deletePrefixKeyB) + file
                    + linkedString1(deleteSuffixId, deleteSuffixKeyA ^ deleteSuffixKeyB));
        }
        // A failed delete falls back to deleteOnExit, so the file can remain until the JVM stops
        // even though the log line above was already written.
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }

    // --- ciphered string keys ---
    private static long desKeySeed;
    /**
     * Each linked text has an int id that indexes encodedStrings and decodedStrings, plus either
     * one key or two keys that are XORed together at the call. The first static block assigns ids
     * 0 to 11.
     */
    private static int errorLogSuffixId;
    private static long errorLogSuffixKeyA;
    private static long errorLogSuffixKeyB;
    private static int errorLogMiddleId;
    private static long errorLogMiddleKeyA;
    private static long errorLogMiddleKeyB;
    private static int errorLogPrefixId;
    private static long errorLogPrefixKeyA;
    private static long errorLogPrefixKeyB;
    /**
     * Masks are ANDed with their id at the call site; a mask of -1 keeps every bit.
     */
    private static int duplicateLogSuffixMask;
    private static int duplicateLogSuffixId;
    private static long duplicateLogSuffixKey;
    private static int duplicateLogPrefixId;
    private static long duplicateLogPrefixKeyA;
    private static long duplicateLogPrefixKeyB;
    private static int pluginNameKeyId;
    private static long pluginNameKeyA;
    private static long pluginNameKeyB;
    private static int jarSuffixId;
    private static long jarSuffixKey;
    private static int fallbackJarNameId;
    private static long fallbackJarNameKeyA;
    private static long fallbackJarNameKeyB;
    private static int primaryJarNameId;
    private static long primaryJarNameKeyA;
    private static long primaryJarNameKeyB;
    private static int failedScanMessageId;
    private static int failedScanMessageMask;
    private static long failedScanMessageKey;
    /**
     * Passed to FileOps.isCreatedBefore in deleteFile rather than used as a string key.
     */
    private static long jarCheckKey;
    private static int deleteSuffixId;
    private static long deleteSuffixKeyA;
    private static long deleteSuffixKeyB;
    private static int deletePrefixId;
    private static long deletePrefixKeyA;
    private static long deletePrefixKeyB;
    /**
     * Both counts are 12, covering ids 0 through 11, and they size the two arrays below.
     */
    private static int decodedStringCount;
    private static int encodedStringCount;
    /**
     * Plain-text cache per id; a null slot means a has not yet decrypted that id.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertext per id, filled once by initEncodedStrings and read by a.
     */
    private static String[] encodedStrings;

    static {
        // Ids and keys of the linked strings
        jarCheckKey = Long.reverse(5486945274691584L);
        deletePrefixId = 0;
        // Each value passes through Long.reverse, which mirrors the 64-bit pattern, so the literal
        // written here is not the value stored.
        deletePrefixKeyA = Long.reverse(7836971220090759554L);
        deletePrefixKeyB = Long.reverse(7926335344172072960L);
        deleteSuffixId = 1;
        deleteSuffixKeyA = Long.reverse(7836971220090759554L);
        deleteSuffixKeyB = Long.reverse(7926335344172072960L);
        primaryJarNameId = 2;
        primaryJarNameKeyA = Long.reverse(7836971220090759554L);
        primaryJarNameKeyB = Long.reverse(7926335344172072960L);
        fallbackJarNameId = 3;
        fallbackJarNameKeyA = Long.reverse(7836971220090759554L);
        fallbackJarNameKeyB = Long.reverse(7926335344172072960L);
        jarSuffixId = 4;
        jarSuffixKey = Long.reverse(198866252070398338L);
        pluginNameKeyId = 5;
        pluginNameKeyA = Long.reverse(7836971220090759554L);
        pluginNameKeyB = Long.reverse(7926335344172072960L);
        duplicateLogPrefixId = 6;
        duplicateLogPrefixKeyA = Long.reverse(7836971220090759554L);
        duplicateLogPrefixKeyB = Long.reverse(7926335344172072960L);
        duplicateLogSuffixId = 7;
        duplicateLogSuffixMask = -1;
        duplicateLogSuffixKey = Long.reverse(198866252070398338L);
        errorLogPrefixId = 8;
        errorLogPrefixKeyA = Long.reverse(7836971220090759554L);
        errorLogPrefixKeyB = Long.reverse(7926335344172072960L);
        errorLogMiddleId = 9;
        errorLogMiddleKeyA = Long.reverse(7836971220090759554L);
        errorLogMiddleKeyB = Long.reverse(7926335344172072960L);
        errorLogSuffixId = 10;
        errorLogSuffixKeyA = Long.reverse(7836971220090759554L);
        errorLogSuffixKeyB = Long.reverse(7926335344172072960L);
        failedScanMessageId = 11;
        failedScanMessageMask = -1;
        failedScanMessageKey = Long.reverse(198866252070398338L);
        // Each count must exceed the highest id, 11, or a would index past the end of the arrays.
        decodedStringCount = 12;
        encodedStringCount = 12;
        // The arrays are created here, before the next static block writes into encodedStrings;
        // running the blocks in the other order would throw NullPointerException.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
    }

    static {
        // Any failure here aborts class initialisation, so the JVM reports an error and every
        // later use of the class fails.
        initEncodedStrings();
        yamlParser = new Yaml();
    }

    /**
     * Fills the ciphertext table that a reads. Each slot is produced by a helper call whose text,
     * byte and int arguments are interpreted by that helper. Any exception is rethrown unchanged
     * through sneakyThrow.
     */
    private static void initEncodedStrings() {
        try {
            desKeySeed = 4725435026232132406L;
            // The seed is XORed with the same fixed mask that a applies to its own seed argument.
            long desKey = desKeySeed ^ 0XF740D44450F29DF6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // keyBytes holds the 64-bit key in big-endian order: byte 0 is the top 8 bits, and
            // byte i is taken by the loop below. For desKey 0x0102030405060708 the bytes are 01,
            // 02, through 08.
            keyBytes[0] = (byte) ((int) (desKey >>> 56));

            for (int i = 1; i < 8; i++) {
                // i * 8 binds tighter than the shifts, and the shifts run left to right. For i = 3
                // the value is shifted left by 24, which drops the three higher bytes, then right
                // by 56, which leaves only the fourth byte.
                keyBytes[i] = (byte) ((int) (desKey << i * 8 >>> 56));
            }

            // DESKeySpec takes the first 8 bytes of the array as the key.
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a new array of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            int rounds = 1;

            // With rounds set to 1, only id 0 is visited, and case 0 writes all twelve slots.
            for (int id = 0; id < rounds; id++) {
                switch (id) {
                    case 0:
                        encodedStrings[0] = MessageBundleEight.decrypt("\u04d1\u0518\u0505\u051b\u0515\u0505\u0508\u04d1\u04ec\u0511\u0513\u0503\u050f\u0506\u0514\u0505\u0511\u04e8\u0528\u04e5\u052b\u04fe\u04e5\u050f\u04fb\u0527\u0510\u04fb\u052c\u0526\u0509\u0514", (byte) 78, 68);
                        encodedStrings[1] = EncodedTextN.decrypt("\u0540\u0576\u0579\u057e\u0555\u0558\u0546\u055d\u058c\u055e\u0569\u0552", (byte) 78, 70);
                        encodedStrings[2] = FooterText.decrypt("\u014e\u0183\u0148\u016c\u0155\u0163\u016f\u0169\u019a\u016a\u015c\u015a\u0190\u019b\u01a1\u0196\u015a\u017d\u0162\u015e\u0171\u0181\u016e\u016f", (byte) 78, 65);
                        encodedStrings[3] = EncodedTextJ.decrypt("\u0507\u0511\u0511\u0511\u051a\u050f\u04fd\u04db\u050f\u0510\u04e0\u04d5\u04df\u0501\u04d8\u04e7\u04da\u0527\u0525\u04e9\u0515\u04f5\u04f2\u04f3", (byte) 78, 67);
                        encodedStrings[4] = EncodedTextA.decrypt("\u0552\u054d\u0551\u0586\u0579\u0558\u058a\u0547\u056c\u058a\u0559\u0552", (byte) 78, 70);
                        encodedStrings[5] = EncodedTextM.decrypt("\u0555\u0552\u057f\u0578\u054f\u0586\u055f\u0585\u0547\u056a\u0583\u0552", (byte) 78, 69);
                        encodedStrings[6] = ChatStringDecoder.decrypt("\u054c\u0541\u055e\u0550\u0560\u0574\u0587\u0567\u058a\u055d\u0586\u058c\u054b\u0547\u055c\u0582\u057e\u0568\u055d\u0588\u056e\u0582\u0567\u0589\u0572\u0552\u0598\u0596\u057f\u0588\u05a0\u059a\u059f\u058e\u0576\u05a3\u057d\u055a\u0568\u05a1\u05a6\u05a8\u058c\u05a0\u0569\u059f\u0582\u05a8\u056b\u0583\u0583\u057f\u0593\u05a4\u0571\u0585\u059c\u058e\u0597\u0574\u05bf\u05a8\u05b8\u05c0\u05b6\u0584\u05c1\u05c5\u05b7\u0596\u0592\u05c5\u059c\u0584\u0586\u05bd\u05c2\u058a\u059f\u05a2\u059e\u05ab\u05a0\u05d0\u05c7\u05cb\u0599\u05b8\u05b0\u058e\u05de\u05bc\u05da\u05cc\u05d4\u0594\u05d4\u05b9\u05be\u059f\u05d4\u05b2\u05df\u05a5\u05a6\u05d6\u05bf\u05ed\u05b8\u05cd\u05a9\u05f0\u05c1\u05ab\u05cf\u05c1\u05c0\u05d0\u05bd\u05be", (byte) 78, 70);
                        encodedStrings[7] = StringDecoderC2.decrypt("\u0560\u0575\u0562\u057a\u0568\u0577\u0553\u0540\u0575\u057e\u0561\u0552", (byte) 78, 69);
                        encodedStrings[8] = EncodedTextM.decode("\u054c\u0541\u055e\u0550\u0560\u0574\u0587\u0567\u058a\u055d\u0586\u058c\u054b\u0547\u055c\u0582\u057e\u0568\u055d\u0588\u056e\u0582\u0567\u0589\u0572\u0552\u0598\u0596\u057f\u0588\u05a0\u059a\u059f\u058e\u0576\u05a3\u057d\u055a\u0568\u05a1\u05a6\u05a8\u058c\u05a0\u0569\u059f\u0582\u05a8\u056b\u0583\u0583\u057f\u0593\u05a5\u05ab\u0599\u0578\u058a\u0587\u05bc\u057b\u05bd\u059b\u0578", (byte) 78, 70);
                        encodedStrings[9] = ErrorMessages.decrypt("\u0577\u0575\u0555\u0540\u055c\u0565\u055f\u0581\u0585\u0543\u057d\u054a\u057c\u058b\u0579\u057f\u0583\u056b\u0569\u054c\u0578\u0575\u0586\u0583\u0572\u056e\u0558\u0558\u0592\u0578\u055c\u05a2", (byte) 78, 70);
                        encodedStrings[10] = EncodedTextF.decrypt("\u04f5\u050a\u04f7\u050f\u04fd\u050c\u04e8\u04d5\u050a\u0513\u04f6\u04e7", (byte) 78, 68);
                        encodedStrings[11] = ReasonMessages.decrypt("\u04e1\u04d6\u04f3\u04e5\u04f5\u0509\u051c\u04fc\u051f\u04f2\u051b\u0521\u04e0\u04dc\u04f1\u0517\u0513\u04fd\u04f2\u051d\u0503\u0517\u04fc\u051e\u0507\u04e7\u052d\u052b\u0514\u051d\u0535\u052f\u0534\u0523\u050b\u0538\u0512\u04ef\u04fd\u0536\u053b\u053d\u0521\u0535\u04fe\u0534\u0517\u053d\u0500\u0518\u0518\u0514\u0528\u052b\u0527\u0543\u0525\u0519\u0553\u053f\u051f\u0554\u0546\u0522", (byte) 78, 67);
                        break;
                    case 1:
                        encodedStrings[0] = SealedText.decrypt("\u014d\u0194\u0181\u0197\u0191\u0181\u0184\u014d\u0168\u018d\u018f\u017f\u018b\u0182\u0190\u0181\u018d\u0164\u01a4\u0161\u01a7\u0180\u019b\u0195\u01ab\u019c\u018e\u019e\u0179\u01a6\u0186\u01b2\u0188\u01b0\u01a9\u018b\u0175\u01ad\u018a\u01bc\u0186\u01ae\u017d\u0183", (byte) 78, 66);
                        encodedStrings[1] = MaskedText.decrypt("\u054f\u0579\u0561\u054f\u0565\u0570\u0547\u057a\u057f\u0562\u0559\u0552", (byte) 78, 70);
                        encodedStrings[2] = HintText.decode("\u053d\u0572\u0537\u055b\u0544\u0552\u055e\u0558\u0589\u0559\u0548\u058a\u0581\u056b\u0560\u0548\u055d\u0560\u0552\u0553\u0561\u0596\u055d\u055e", (byte) 78, 69);
                        encodedStrings[3] = ScrambledText.decrypt("\u0572\u057c\u057c\u057c\u0585\u057a\u0568\u0546\u057a\u057b\u054a\u0540\u0581\u058c\u0564\u0571\u0571\u0565\u0587\u0594\u0581\u0570\u055d\u055e", (byte) 78, 69);
                        encodedStrings[4] = EncodedTextM.decode("\u0562\u0570\u056e\u053f\u0570\u0560\u055a\u058a\u053d\u0547\u057a\u058d\u0587\u0567\u0569\u0582\u0587\u0551\u055f\u056e\u0566\u0560\u055d\u055e", (byte) 78, 70);
                        encodedStrings[5] = HiddenText.decrypt("\u04e4\u0516\u04e3\u04d8\u04d8\u04f4\u0512\u04ea\u04fe\u04f4\u04fe\u04e7", (byte) 78, 68);
                        encodedStrings[6] = ScrambledText.decode("\u015d\u0152\u016f\u0161\u0171\u0185\u0198\u0178\u019b\u016e\u0197\u019d\u015c\u0158\u016d\u0193\u018f\u0179\u016e\u0199\u017f\u0193\u0178\u019a\u0183\u0163\u01a9\u01a7\u0190\u0199\u01b1\u01ab\u01b0\u019f\u0187\u01b4\u018e\u016b\u0179\u01b2\u01b7\u01b9\u019d\u01b1\u017a\u01b0\u0193\u01b9\u017c\u0194\u0194\u0190\u01a4\u01b5\u0182\u0196\u01ad\u019f\u01a8\u0185\u01d0\u01b9\u01c9\u01d1\u01c7\u0195\u01d2\u01d6\u01c8\u01a7\u01a3\u01d6\u01ad\u0195\u0197\u01ce\u01d3\u019b\u01b0\u01b3\u01af\u01bc\u01b1\u01e1\u01d8\u01dc\u01aa\u01c9\u01c1\u019f\u01ef\u01cd\u01eb\u01dd\u01e5\u01a5\u01e5\u01ca\u01cf\u01b0\u01e5\u01c3\u01f0\u01b6\u01b7\u01e7\u01d0\u01b8\u01ef\u01fe\u01d7\u0200\u01ef\u01e4\u01d6\u01f4\u01fb\u01d1\u01ce\u01cf", (byte) 78, 66);
                        encodedStrings[7] = ObscuredText.decrypt("\u0583\u0585\u0545\u0555\u0573\u0568\u0548\u055f\u0560\u0560\u058b\u0552", (byte) 78, 70);
                        encodedStrings[8] = PackedText.decrypt("\u015d\u0152\u016f\u0161\u0171\u0185\u0198\u0178\u019b\u016e\u0197\u019d\u015c\u0158\u016d\u0193\u018f\u0179\u016e\u0199\u017f\u0193\u0178\u019a\u0183\u0163\u01a9\u01a7\u0190\u0199\u01b1\u01ab\u01b0\u019f\u0187\u01b4\u018e\u016b\u0179\u01b2\u01b7\u01b9\u019d\u01b1\u017a\u01b0\u0193\u01b9\u017c\u0194\u0194\u0190\u01a4\u01aa\u01bf\u01bb\u01ca\u019f\u018a\u019c\u019f\u01ac\u01b0\u01d4", (byte) 78, 66);
                        encodedStrings[9] = EncodedTextJ.decode("\u0188\u0186\u0166\u0151\u016d\u0176\u0170\u0192\u0196\u0154\u018e\u015b\u018d\u019c\u018a\u0190\u0194\u017c\u017a\u015d\u0189\u0196\u016a\u0164\u0168\u0182\u0178\u01ad\u0184\u017a\u01a7\u0188", (byte) 78, 65);
                        encodedStrings[10] = ErrorMessages.decode("\u0151\u017e\u017f\u015f\u0196\u018a\u0156\u0197\u0198\u0190\u0198\u0163", (byte) 78, 65);
                        encodedStrings[11] = HintText.decode("\u054c\u0541\u055e\u0550\u0560\u0574\u0587\u0567\u058a\u055d\u0586\u058c\u054b\u0547\u055c\u0582\u057e\u0568\u055d\u0588\u056e\u0582\u0567\u0589\u0572\u0552\u0598\u0596\u057f\u0588\u05a0\u059a\u059f\u058e\u0576\u05a3\u057d\u055a\u0568\u05a1\u05a6\u05a8\u058c\u05a0\u0569\u059f\u0582\u05a8\u056b\u0583\u0583\u057f\u0593\u05a4\u0577\u0599\u0596\u0597\u05b6\u05a9\u05c0\u05a9\u058c\u0578", (byte) 78, 69);
                        break;
                    case 2:
                        encodedStrings[0] = MessageBundleEight.decode("\u04f8\u04e8\u0509\u04d8\u04f2\u04f6\u050f\u051a\u0510\u04db\u0510\u0524\u0500\u04f8\u0519\u04e4\u04e2\u0511\u0525\u051b\u0502\u052d\u0505\u04e9\u0501\u052d\u0500\u0503\u051c\u0513\u0501\u0530", (byte) 78, 67);
                        break;
                    case 4:
                        encodedStrings[0] = PackedText.decode("\u0575\u0574\u055e\u0563\u0551\u057c\u0567\u0586\u0547\u0554\u0548\u0552", (byte) 78, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable error) {
            // Any failure, checked or not, leaves through sneakyThrow without being wrapped.
            throw sneakyThrow(error);
        }
    }

    // Bootstrap of the linked string sites; binds each site to the static method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a static method of this class by name and descriptor using the caller's
            // lookup, adapts it with asType to the type the site requested, and wraps it in a
            // MutableCallSite. The name argument is used only in the error message below.
            return new MutableCallSite(lookup.findStatic(DuplicateJarCleaner.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStrings.decrypt("\u050c\u052e\u0530\u0510\u0534\u0553\u054b\u0561\u054d\u051c\u055a\u0550\u055e\u0558\u0521\u0546\u0568\u0567\u055f\u0565\u055f\u0534", (byte) 101, 67), DuplicateJarCleaner.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup or type failure becomes a RuntimeException that carries the site name and
            // type; CallSiteCache.site then wraps it in a BootstrapMethodError.
            throw new RuntimeException(MessageBundleFour.decrypt("\u01ac\u01b9\u01b8\u017b\u01bb\u01b7\u01b2\u01bb\u01c6\u01b5\u0182\u01b5\u01c3\u01ca\u01c0\u01ba\u01c8\u01ce\u018a\u0525\u04f1\u0522\u0515\u0527\u051a\u0513\u0528\u04f8\u0529\u01a0", (byte) 101, 65) + name + HintText.decrypt("\u051e", (byte) 101, 68) + type.toString(), e);
        }
    }

    // Decrypts the encoded string of the given entry once and caches it.
    private static String a(int entry, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 0x76 and the shared mask to form the DES key, so callers pass the
        // combined key from their XORed pair. Decryption runs only while the slot is empty; later
        // calls return the cached text without touching the cipher. Each first-time call creates
        // its own Cipher and key factory.
        long desKey = seed ^ 0x76L ^ 0XF740D44450F29DF6L;
        if (decodedStrings[entry] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A missing algorithm or provider is reported as a RuntimeException that does not
                // keep the original exception as its cause.
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChunkStringDecoder.decrypt("\u04ae\u04bb\u04ba\u047d\u04bd\u04b9\u04b4\u04bd\u04c8\u04b7\u0484\u04b7\u04c5\u04cc\u04c2\u04bc\u04ca\u04d0\u048c\u0827\u07f3\u0824\u0817\u0829\u081c\u0815\u082a\u07fa\u082b", (byte) 50, 67));
            }
            byte[] keyBytes = new byte[8];
            // Uses the same big-endian split into eight key bytes as initEncodedStrings.
            keyBytes[0] = (byte) ((int) (desKey >>> 56));

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (desKey << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // The slot's ciphertext is Base64-decoded, passed through doFinal and read as UTF-8. A
            // key that does not match can end in the declared BadPaddingException, which passes to
            // the caller.
            decodedStrings[entry] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[entry])), StandardCharsets.UTF_8);
        }

        return decodedStrings[entry];
    }

    /**
     * Throws e without wrapping it. The cast to T is erased at run time, so the compiler treats
     * the throw as unchecked while the JVM throws the real object. The RuntimeException return
     * type only lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T)e;
    }

    /**
     * Returns the linked text for id through a call site kept in cell 0. The first call builds the
     * site from the bootstrap handle, this class's lookup, a site name and the (int, long) String
     * type; later calls reuse it. A LinkageError during linking is stored, so every later call
     * rethrows that same error instead of retrying. linkedString1 to linkedString11 follow the
     * same pattern with cells 2 to 12.
     */
    private static String linkedString0(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "\u3e80", stringCallType());
                // keep stores a value only while the cell is empty, so when two threads race, both
                // use whichever result was stored first.
                cache = CallSiteCache.keep(0, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the target type to be exactly (int, long) String;
            // CallSiteCache.site verified this while linking. Anything the target throws, checked
            // or not, is rethrown as is by pass.
            return (String)(((CallSite)cache.get()).getTarget().invokeExact(id, key));
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Resolves the bootstrap method c once and keeps it in cell 1, shared by all twelve
     * linkedString methods. A ReflectiveOperationException is converted by failure so it can be
     * stored as a LinkageError, and get rethrows a stored error on every call.
     */
    private static MethodHandle linkedHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = bootstrapType();
                MethodHandle handle = lookup.findStatic(DuplicateJarCleaner.class, "c", type);
                cache = CallSiteCache.keep(1, handle, (LinkageError)null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle)cache.get();
    }

    /**
     * Must match c's parameter and return types exactly, or findStatic fails with
     * NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Every linkedString method links with this type, and it must equal the signature used with
     * invokeExact.
     */
    private static MethodType stringCallType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String linkedString1(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                // Cell 2 belongs to this method alone; the site name reaches c only for its error
                // message.
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺃", stringCallType());
                cache = CallSiteCache.keep(2, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String)(((CallSite)cache.get()).getTarget().invokeExact(id, key));
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString2(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                // Uses the same site name as linkedString0 but links its own site in cell 3, so
                // the two never share a cached target.
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "\u3e80", stringCallType());
                cache = CallSiteCache.keep(3, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String)(((CallSite)cache.get()).getTarget().invokeExact(id, key));
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString3(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                // Uses the same site name as linkedString1 but is cached separately in cell 4.
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺃", stringCallType());
                cache = CallSiteCache.keep(4, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (String)(((CallSite)cache.get()).getTarget().invokeExact(id, key));
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString4(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                // Called once per non-directory entry during the jar scan; after the first call
                // each use costs one array read and one call.
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺆", stringCallType());
                cache = CallSiteCache.keep(5, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }

        try {
            return (String)(((CallSite)cache.get()).getTarget().invokeExact(id, key));
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString5(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                // Provides the YAML key whose value is compared with the plugin identifier.
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺉", stringCallType());
                cache = CallSiteCache.keep(6, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }

        try {
            return (String)(((CallSite)cache.get()).getTarget().invokeExact(id, key));
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString6(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                // Called only when a matching jar could not be deleted and verbose mode is on, so
                // this site may never be linked.
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺌", stringCallType());
                cache = CallSiteCache.keep(7, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }

        try {
            return (String)(((CallSite)cache.get()).getTarget().invokeExact(id, key));
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString7(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺏", stringCallType());
                cache = CallSiteCache.keep(8, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }

        try {
            return (String)(((CallSite)cache.get()).getTarget().invokeExact(id, key));
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString8(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                // Linked lazily like the others, on the first per-file error logged in verbose
                // mode.
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺒", stringCallType());
                cache = CallSiteCache.keep(9, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(9, null, error);
            }
        }

        try {
            return (String)(((CallSite)cache.get()).getTarget().invokeExact(id, key));
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString9(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺕", stringCallType());
                cache = CallSiteCache.keep(10, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(10, null, error);
            }
        }

        try {
            return (String)(((CallSite)cache.get()).getTarget().invokeExact(id, key));
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString10(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺘", stringCallType());
                cache = CallSiteCache.keep(11, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(11, null, error);
            }
        }

        try {
            return (String)(((CallSite)cache.get()).getTarget().invokeExact(id, key));
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString11(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                // Cell 12 is the last of the 13 cells in CallSiteCache.
                Object site = CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "㺛", stringCallType());
                cache = CallSiteCache.keep(12, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(12, null, error);
            }
        }

        try {
            return (String)(((CallSite)cache.get()).getTarget().invokeExact(id, key));
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Holds one linking result per cell: either a value or the LinkageError that linking raised.
     * Of the thirteen cells, 0 and 2 to 12 hold the twelve string sites and 1 holds the bootstrap
     * handle. A cell is never replaced once set, and an outcome is shared by all threads.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet against null keeps only the first result for a cell. Reading the cell back
         * returns the stored winner even when this call lost the race.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link fails each later use in
         * the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap with the given arguments (callers pass lookup, name and type) and
         * accepts only a CallSite whose target type equals the third argument. Errors, including
         * LinkageError, pass through unchanged. Anything else, including the ClassCastException
         * and WrongMethodTypeException raised here, is wrapped in BootstrapMethodError, so callers
         * that catch LinkageError catch every linking failure.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    // MethodType equality compares the return type and every parameter type, so
                    // the asType in c must produce exactly the requested type.
                    if (!((CallSite)result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }

                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                Object result;
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    result = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>) args[2]).invoke(result);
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
         * Turns a reflective exception into a LinkageError that can be stored and rethrown. A
         * cause that is already a LinkageError is returned as is. Otherwise the default
         * IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError, according to the exception type. For example, a NoSuchMethodException
         * from findStatic becomes a NoSuchMethodError with the same message.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }

            LinkageError found = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                found = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
                found = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
                found = new NoSuchFieldError(cause.getMessage());
            }

            // The new error's cause is the inner cause when there is one, otherwise the reflective
            // exception itself.
            found.initCause(cause.getCause() == null ? cause : cause.getCause());
            return found;
        }

        /**
         * Same unchecked rethrow as sneakyThrow; the linkedString methods use it to pass on
         * whatever the call site target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
