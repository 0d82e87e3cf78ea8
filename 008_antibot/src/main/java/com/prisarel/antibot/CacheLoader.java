/*
 * Opens the plugin's on-disk byte cache and upgrades it in place: the constructor makes the data
 * folder and a cache subfolder, opens a versioned cache file, moves entries stored under older
 * keys to newer ones, turns a stored mode string into an enum ordinal byte, and saves only if a
 * step asked for it. Every folder name, file suffix, cache key and log message it uses comes from
 * a decryptSiteN call. Each such call lazily links a MutableCallSite, through bootstrap, to the
 * private method a, which decrypts a Base64 entry of encodedStrings and memoizes it in
 * decryptedStrings. The static block must finish first, since it sets every index, key and mask
 * and fills encodedStrings. CallSiteLinkage keeps one shared slot per linked site or handle, so
 * each slot records one linking result, success or error, that later calls reuse.
 */
package com.prisarel.antibot;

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

/**
 * Instances hold the cache opened by the constructor and a FileUpdater; all decryption and linking
 * state is static and shared by every instance.
 */
public class CacheLoader {
    /**
     * The int fields passed as the first argument of a decryptSiteN call pick a slot in
     * encodedStrings and decryptedStrings, and the long fields, often combined as key ^ mask, form
     * the key handed on to a; all are assigned in the static block, which completes before any
     * constructor can read them.
     */
    static int firstLegacyRemoveIndex;
    static int modeEntryIndex;
    static int firstModeValueIndex;
    static long stringKeySeed;
    static long dataFolderErrorKey;
    static long secondModeValueKey;
    static int firstMigrationSaveFlag;
    static long fileSuffixMask;
    static long secondLegacyRemoveKey;
    static long modeEntryKey;
    static int secondMigrationSaveFlag;
    static long firstModeValueKey;
    static long secondLegacyReadKey;
    static int secondLegacyRemoveIndex;
    static int firstModeEntryIndex;
    static int encodedStringCount;
    static long secondLegacyCheckMask;
    static long firstLegacyReadMask;
    static long firstLegacyReadKey;
    static int cacheFolderIndex;
    /**
     * Assigned only after both folders exist, so it stays null when either folder cannot be
     * created; callers of getCacheFile must allow for that.
     */
    PersistentByteCache cacheFile;
    static long secondTargetKey;
    static int firstTargetIndex;
    static int unmatchedModeCase;
    static int cacheFolderErrorIndex;
    /**
     * Assigned before any file work, so it is set even when folder creation fails and the
     * constructor only logs.
     */
    final FileUpdater handle;
    static int secondLegacyCheckIndex;
    static long firstLegacyRemoveKey;
    static long dataFolderErrorMask;
    static long firstTargetKey;
    static int secondTargetIndex;
    static long secondModeEntryMask;
    static long cacheFolderErrorKey;
    static int firstTargetIndexMask;
    static int firstLegacyReadIndex;
    static long secondLegacyCheckKey;
    static int secondLegacyReadIndexMask;
    static int secondModeEntryIndex;
    static int firstLegacyCheckIndex;
    static int firstModeCase;
    /**
     * Base64 ciphertext per index, filled by initEncodedStrings; a reads entry i only on the first
     * request for i.
     */
    static String[] encodedStrings;
    static int firstModeSaveFlag;
    static int secondModeSaveFlag;
    static int secondLegacyRemoveIndexMask;
    static long firstLegacyRemoveMask;
    static long fileSuffixKey;
    static int secondModeCase;
    /**
     * Memo of plaintext per index, where null means not yet decrypted; its length comes from a
     * count with the same expression as encodedStrings, so the two arrays line up index for index.
     */
    static String[] decryptedStrings;
    static long secondModeEntryKey;
    static long firstModeValueMask;
    static int fileSuffixIndex;
    static int secondModeValueIndex;
    static long firstModeEntryKey;
    /**
     * Reversing the bits of zero gives zero; this initializer runs before the static block because
     * Java runs static initializers in textual order.
     */
    static int dataFolderErrorIndex = Integer.reverse(0);
    static int secondModeValueIndexMask;
    static long firstLegacyCheckKey;
    static int decryptedStringCount;
    static int firstModeEntryIndexMask;
    static long cacheFolderMask;
    static long cacheFolderKey;
    static int secondLegacyReadIndex;
    /**
     * A nonzero value makes the constructor save even when no migration or mode conversion runs.
     */
    static int initialSaveFlag;
    static long firstLegacyCheckMask;

    // Links each call site to this class's method "a".
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found handle to the type the caller asks for; if the lookup or the
        // adaptation fails, the RuntimeException thrown below reaches CallSiteLinkage.site, which
        // rewraps it as a BootstrapMethodError.
        try {
            return new MutableCallSite(lookup.findStatic(CacheLoader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoderF.reveal("", (byte) 95, 70), CacheLoader.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message appends the requested name and type so the failing link can be told
            // apart, and the original exception is kept as the cause.
            throw new RuntimeException(MessageDecoderF.decipher("", (byte) 95, 67) + name + ChatStrings.unscramble("", (byte) 95, 68) + type.toString(), e);
        }
    }

    // Fills the encoded string table; the cipher set up here is not used afterwards.
    static void initEncodedStrings() {
        try {
            // Uses the same 64-bit XOR constant as a, but without a's extra 0x3c and without any
            // per-call key.
            stringKeySeed = -2683893916357242218L;
            long derivedKey = stringKeySeed ^ 0xb3fd5d4d8f6b26f3L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key is split most significant byte first: for derivedKey 0x1122334455667788,
            // byte 0 is 0x11, and for i = 1 the left shift by 8 brings 0x22 to the top so the
            // unsigned shift by 56 yields it, ending with bytes 11 22 33 44 55 66 77 88.
            keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (derivedKey << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; a DESKeySpec reads its eight key bytes from the array
            // given.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Each case stores into fixed slots of encodedStrings; any slot written must stay
            // below encodedStringCount or the store throws ArrayIndexOutOfBoundsException.
            for (int round = 0; round < 1; ++round) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecoder1.unscramble("", (byte) 6, 68);
                        encodedStrings[1] = BitDecoder.decode("", (byte) 6, 65);
                        encodedStrings[2] = DecryptorA.reveal("", (byte) 6, 70);
                        encodedStrings[3] = MessageDecoderE.reveal("", (byte) 6, 70);
                        encodedStrings[4] = Decoder2.unmask("", (byte) 6, 69);
                        encodedStrings[5] = Decoder5.reveal("", (byte) 6, 70);
                        encodedStrings[6] = ChatStrings.decrypt("", (byte) 6, 66);
                        encodedStrings[7] = Decoder11.unmask("", (byte) 6, 69);
                        encodedStrings[8] = StringDecoder7.unmask("", (byte) 6, 69);
                        encodedStrings[9] = MessageDecoderE.reveal("", (byte) 6, 70);
                        encodedStrings[10] = Decoder11.unmask("", (byte) 6, 69);
                        encodedStrings[11] = ChainDecoder.unscramble("", (byte) 6, 68);
                        encodedStrings[12] = Decoder3.unscramble("", (byte) 6, 68);
                        encodedStrings[13] = ConfigStrings.decode("", (byte) 6, 65);
                        encodedStrings[14] = Decoder14.decipher("", (byte) 6, 67);
                        encodedStrings[15] = Decoder5.decipher("", (byte) 6, 67);
                        encodedStrings[16] = Decoder4.decode("", (byte) 6, 65);
                        break;
                    case 1:
                        encodedStrings[0] = Decoder14.decode("", (byte) 6, 65);
                        encodedStrings[1] = DecryptorA.unmask("", (byte) 6, 69);
                        encodedStrings[2] = Decoder10.decode("", (byte) 6, 65);
                        encodedStrings[3] = MessageDecoderH.unscramble("", (byte) 6, 68);
                        encodedStrings[4] = CipherMessageDecoder.decipher("", (byte) 6, 67);
                        encodedStrings[5] = ConfigStrings.unscramble("", (byte) 6, 68);
                        encodedStrings[6] = CodeDecoder.decipher("", (byte) 6, 67);
                        encodedStrings[7] = StringDecoder7.unscramble("", (byte) 6, 68);
                        encodedStrings[8] = DescriptorDecoder.decrypt("", (byte) 6, 66);
                        encodedStrings[9] = DecryptorA.decipher("", (byte) 6, 67);
                        encodedStrings[10] = ChatStrings.decipher("", (byte) 6, 67);
                        encodedStrings[11] = Decoder10.decode("", (byte) 6, 65);
                        encodedStrings[12] = CountDecoder.decrypt("", (byte) 6, 66);
                        encodedStrings[13] = Decoder2.decode("", (byte) 6, 65);
                        encodedStrings[14] = Decoder4.decipher("", (byte) 6, 67);
                        encodedStrings[15] = CodeDecoder.unmask("", (byte) 6, 69);
                        encodedStrings[16] = ErrorStrings.reveal("", (byte) 6, 70);
                        break;
                    case 2:
                        encodedStrings[0] = MessageDecoderF.decode("", (byte) 6, 65);
                        break;
                    case 4:
                        encodedStrings[0] = CipherFailureFactory.decipher("", (byte) 6, 67);
                        break;
                    default:
                }
            }
        } catch (Throwable thrown) {
            // This method runs from the static block, so anything thrown here fails class
            // initialization, and later uses of CacheLoader then fail with NoClassDefFoundError.
            throw sneakyThrow(thrown);
        }
    }

    public CacheLoader(BotPlugin<?> plugin) {
        this.handle = new FileUpdater(plugin);
        File dataFolder = plugin.getDataFolder();
        // Short-circuit order means mkdirs is tried only when the folder is missing; if that also
        // fails, the else branch logs and cacheFile stays null.
        if (dataFolder.exists() || dataFolder.mkdirs()) {
            File cacheFolder = new File(dataFolder, decryptSite1(cacheFolderIndex, cacheFolderKey ^ cacheFolderMask));
            if (cacheFolder.exists() || cacheFolder.mkdirs()) {
                String version = plugin.getVersion();
                // Locale.ENGLISH keeps lower-casing independent of the server's default locale, so
                // one version string always maps to one file name; under Turkish rules, for
                // example, 'I' would become a dotless 'ı'.
                File file = new File(cacheFolder, version.toLowerCase(Locale.ENGLISH) + decryptSite3(fileSuffixIndex, fileSuffixKey ^ fileSuffixMask));
                this.cacheFile = new PersistentByteCache(version, file);
                // Starts from initialSaveFlag; each later step that runs replaces this value
                // rather than adding to it.
                boolean shouldSave = initialSaveFlag != 0;
                // Move entries found under older keys to their current keys.
                if (this.cacheFile.containsKey(decryptSite4(firstLegacyCheckIndex, firstLegacyCheckKey ^ firstLegacyCheckMask))) {
                    // The value is read from the older key inside the argument list, so it is
                    // written under the target key before the removal runs and the removal cannot
                    // affect what was copied.
                    this.cacheFile.putBytes(decryptSite5(firstTargetIndex & firstTargetIndexMask, firstTargetKey), this.cacheFile.getBytes(decryptSite6(firstLegacyReadIndex, firstLegacyReadKey ^ firstLegacyReadMask)));
                    this.cacheFile.removeEntry(decryptSite7(firstLegacyRemoveIndex, firstLegacyRemoveKey ^ firstLegacyRemoveMask));
                    // A plain assignment, not an OR: whichever step sets shouldSave last decides
                    // whether save runs.
                    shouldSave = firstMigrationSaveFlag != 0;
                }

                // Independent of the first block: either, both or neither may run, each depending
                // only on containsKey for its own key.
                if (this.cacheFile.containsKey(decryptSite8(secondLegacyCheckIndex, secondLegacyCheckKey ^ secondLegacyCheckMask))) {
                    this.cacheFile.putBytes(decryptSite9(secondTargetIndex, secondTargetKey), this.cacheFile.getBytes(decryptSite10(secondLegacyReadIndex & secondLegacyReadIndexMask, secondLegacyReadKey)));
                    this.cacheFile.removeEntry(decryptSite11(secondLegacyRemoveIndex & secondLegacyRemoveIndexMask, secondLegacyRemoveKey));
                    shouldSave = secondMigrationSaveFlag != 0;
                }

                // A null result skips the conversion entirely; a string that matches neither value
                // also leaves the cache unchanged.
                String mode = this.cacheFile.getString(decryptSite12(modeEntryIndex, modeEntryKey));
                if (mode != null) {
                    int modeCase = unmatchedModeCase;
                    // The hashCode switch narrows to one candidate and equals confirms it, so a
                    // different string sharing a hash keeps unmatchedModeCase and ends in the
                    // default branch.
                    switch (mode.hashCode()) {
                        case -892499141:
                            if (mode.equals(decryptSite13(firstModeValueIndex, firstModeValueKey ^ firstModeValueMask))) {
                                modeCase = firstModeCase;
                            }
                            break;
                        case -224813765:
                            if (mode.equals(decryptSite14(secondModeValueIndex & secondModeValueIndexMask, secondModeValueKey))) {
                                modeCase = secondModeCase;
                            }
                            break;
                        default:
                            break;
                    }

                    switch (modeCase) {
                        case 0 -> {
                            // Stores the enum constant's ordinal as one byte, so reordering or
                            // inserting constants in ConnectionType2 changes how bytes saved
                            // earlier are read; an ordinal above 127 would wrap to a negative
                            // byte.
                            this.cacheFile.putByte(decryptSite15(firstModeEntryIndex & firstModeEntryIndexMask, firstModeEntryKey), (byte) ConnectionType2.MODE_ONE.ordinal());
                            shouldSave = firstModeSaveFlag != 0;
                        }
                        case 1 -> {
                            this.cacheFile.putByte(decryptSite16(secondModeEntryIndex, secondModeEntryKey ^ secondModeEntryMask), (byte) ConnectionType2.MODE_TWO.ordinal());
                            shouldSave = secondModeSaveFlag != 0;
                        }
                        // An unmatched mode leaves the stored entry as it was and does not change
                        // shouldSave.
                        default -> {
                        }
                    }
                }

                // Writes to disk only when the last flag assigned was nonzero, so opening a cache
                // that needs no change can skip the write.
                if (shouldSave) {
                    this.cacheFile.save();
                }

            } else {
                // The cache subfolder could not be made; cacheFile stays null and nothing is read
                // or saved.
                ConsoleLogger.log(decryptSite2(cacheFolderErrorIndex, cacheFolderErrorKey));
            }
        } else {
            // The data folder could not be made; no cache subfolder is tried and cacheFile stays
            // null.
            ConsoleLogger.log(decryptSite0(dataFolderErrorIndex, dataFolderErrorKey ^ dataFolderErrorMask));
        }
    }

    /**
     * Returns null when the constructor could not create its folders.
     */
    public PersistentByteCache getCacheFile() {
        return this.cacheFile;
    }

    /**
     * Set before any file work in the constructor, so it is non-null even when folder creation
     * failed.
     */
    public FileUpdater getHandle() {
        return this.handle;
    }

    static {
        // Long.reverse and Integer.reverse mirror the bit order of the literal; the constructor
        // cannot run until this block completes, so it always sees these values.
        dataFolderErrorKey = Long.reverse(7587313233680597851L);
        dataFolderErrorMask = Long.reverse(4323455642275676160L);
        // x >>> n | x << (~n + 1) rotates an int right by n, since ~n + 1 equals -n and int shifts
        // use only the low five bits of the distance; a distance of 33, for instance, rotates by
        // 1, and the trailing & ~0 used elsewhere ANDs with all ones and changes nothing.
        cacheFolderIndex = 1 >>> 192 | 1 << ~192 + 1;
        cacheFolderKey = Long.reverse(7587313233680597851L);
        cacheFolderMask = Long.reverse(4323455642275676160L);
        cacheFolderErrorIndex = Integer.reverse(1073741824);
        cacheFolderErrorKey = Long.reverse(6146161352922039131L);
        fileSuffixIndex = 384 >>> 39 | 384 << ~39 + 1;
        fileSuffixKey = Long.reverse(7587313233680597851L);
        fileSuffixMask = Long.reverse(4323455642275676160L);
        initialSaveFlag = Integer.reverse(0);
        firstLegacyCheckIndex = (32 >>> 195 | 32 << ~195 + 1) & ~0;
        firstLegacyCheckKey = Long.reverse(7587313233680597851L);
        firstLegacyCheckMask = Long.reverse(4323455642275676160L);
        firstTargetIndex = (41943040 >>> 215 | 41943040 << ~215 + 1) & ~0;
        // Integer.reverse(-1) is still all ones, so ANDing an index with a mask built this way
        // leaves the index unchanged.
        firstTargetIndexMask = Integer.reverse(-1);
        firstTargetKey = Long.reverse(6146161352922039131L);
        // Same right rotation as the other index expressions, with the negated distance written
        // directly instead of as ~n + 1.
        firstLegacyReadIndex = (48 >>> 131 | 48 << -131) & ~0;
        firstLegacyReadKey = Long.reverse(7587313233680597851L);
        firstLegacyReadMask = Long.reverse(4323455642275676160L);
        firstLegacyRemoveIndex = -536870912 >>> 29 | -536870912 << ~29 + 1;
        firstLegacyRemoveKey = Long.reverse(7587313233680597851L);
        firstLegacyRemoveMask = Long.reverse(4323455642275676160L);
        firstMigrationSaveFlag = Integer.reverse(Integer.MIN_VALUE);
        secondLegacyCheckIndex = Integer.reverse(268435456);
        secondLegacyCheckKey = Long.reverse(7587313233680597851L);
        secondLegacyCheckMask = Long.reverse(4323455642275676160L);
        secondTargetIndex = Integer.reverse(-1879048192);
        secondTargetKey = Long.reverse(6146161352922039131L);
        secondLegacyReadIndex = Integer.reverse(1342177280);
        secondLegacyReadIndexMask = Integer.reverse(-1);
        secondLegacyReadKey = Long.reverse(6146161352922039131L);
        secondLegacyRemoveIndex = Integer.reverse(-805306368);
        secondLegacyRemoveIndexMask = (-1 >>> 31 | -1 << ~31 + 1) & ~0;
        secondLegacyRemoveKey = Long.reverse(6146161352922039131L);
        secondMigrationSaveFlag = 32768 >>> 111 | 32768 << ~111 + 1;
        modeEntryIndex = (768 >>> 38 | 768 << ~38 + 1) & ~0;
        modeEntryKey = Long.reverse(6146161352922039131L);
        // Integer.reverse(-1) is -1, outside the 0 and 1 cases of the mode switch, so an unmatched
        // mode falls to the default branch.
        unmatchedModeCase = Integer.reverse(-1);
        firstModeValueIndex = (26 >>> 161 | 26 << ~161 + 1) & ~0;
        firstModeValueKey = Long.reverse(7587313233680597851L);
        firstModeValueMask = Long.reverse(4323455642275676160L);
        // Integer.reverse(0) is 0, and reversing Integer.MIN_VALUE moves its single set bit to bit
        // 0, giving 1; these two values select the two conversion cases.
        firstModeCase = Integer.reverse(0);
        secondModeValueIndex = (469762048 >>> 57 | 469762048 << ~57 + 1) & ~0;
        secondModeValueIndexMask = Integer.reverse(-1);
        secondModeValueKey = Long.reverse(6146161352922039131L);
        secondModeCase = Integer.reverse(Integer.MIN_VALUE);
        firstModeEntryIndex = Integer.reverse(-268435456);
        firstModeEntryIndexMask = Integer.reverse(-1);
        firstModeEntryKey = Long.reverse(6146161352922039131L);
        firstModeSaveFlag = 2097152 >>> 181 | 2097152 << ~181 + 1;
        secondModeEntryIndex = Integer.reverse(134217728);
        secondModeEntryKey = Long.reverse(7587313233680597851L);
        secondModeEntryMask = Long.reverse(4323455642275676160L);
        secondModeSaveFlag = 8192 >>> 77 | 8192 << ~77 + 1;
        // Both counts come from the same expression, so every index valid in one array is valid in
        // the other.
        decryptedStringCount = Integer.reverse(-2013265920);
        encodedStringCount = Integer.reverse(-2013265920);
        // The arrays must exist before initEncodedStrings writes into encodedStrings, or its first
        // store throws NullPointerException.
        decryptedStrings = new String[decryptedStringCount];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument passed by each site, XORed with 0x3c and the 64-bit constant, forms the
        // key for this index.
        long derivedKey = key ^ 0x3cL ^ 0xb3fd5d4d8f6b26f3L;
        // Only the first call for an index decrypts; later calls return the memo even with a
        // different key, so the first key used for an index decides its text. The check is not
        // locked, so concurrent first calls may each decrypt and store.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher is built on each miss, so no cipher object is shared between
                // threads; Cipher instances are not thread-safe.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A lookup failure becomes an unchecked exception, which reaches the decryptSiteN
                // caller unchanged through CallSiteLinkage.pass.
                throw new RuntimeException(Decoder2.decode("", (byte) 32, 65));
            }

            byte[] keyBytes = new byte[8];
            // Same most-significant-first split as in initEncodedStrings: 0x1122334455667788 gives
            // bytes 11 22 33 44 55 66 77 88.
            keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (derivedKey << i * 8 >>> 56));
            }

            // A key that does not match the ciphertext usually fails the padding check with
            // BadPaddingException, which the throws clause lets escape.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decode, decrypt, then read the bytes as UTF-8; a null entry in encodedStrings
            // makes decode throw NullPointerException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown as is;
     * the RuntimeException return type lets callers write throw sneakyThrow(t) so Java sees that
     * path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite0(int index, long key) {
        // Each decryptSiteN owns one slot, with slot 1 reserved for bootstrapHandle; this one,
        // slot 0, yields the message logged when the data folder cannot be made.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // site() calls bootstrap with the lookup, name and decryptType and checks the
                // target type; keep returns whatever the slot holds after its compareAndSet, so a
                // concurrent winner's result is used.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // The LinkageError is stored, so after a failed link every later call rethrows the
                // same error without retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call's static type to be exactly (int, long)String, which the
            // String cast and the int and long arguments give and site() has already checked on
            // the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked exceptions included, without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Caches the handle for bootstrap in slot 1, so every site links through one lookup
        // result.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CacheLoader.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError so it can
                // be stored and rethrown like any other link error.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, String and MethodType returning Object matches bootstrap's signature; findStatic
        // needs this exact type.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // (int, long)String is the type each decryptSiteN invokes and the one site() compares the
        // target against.
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long key) {
        // Slot 2; resolves the cache subfolder name.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite2(int index, long key) {
        // Slot 3; resolves the message logged when the cache subfolder cannot be made.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite3(int index, long key) {
        // Slot 4; resolves the suffix appended to the lower-cased version to form the cache file
        // name.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite4(int index, long key) {
        // Slot 5; resolves the key whose presence starts the first migration.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite5(int index, long key) {
        // Slot 6; resolves the key the first migration writes to.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite6(int index, long key) {
        // Slot 7; resolves the key the first migration reads from.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite7(int index, long key) {
        // Slot 8; resolves the key the first migration removes.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite8(int index, long key) {
        // Slot 9; resolves the key whose presence starts the second migration.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite9(int index, long key) {
        // Slot 10; resolves the key the second migration writes to.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite10(int index, long key) {
        // Slot 11; resolves the key the second migration reads from.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite11(int index, long key) {
        // Slot 12; resolves the key the second migration removes.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite12(int index, long key) {
        // Slot 13; resolves the key whose string value is matched as the mode.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite13(int index, long key) {
        // Slot 14; resolves the first mode value compared with equals.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite14(int index, long key) {
        // Slot 15; resolves the second mode value compared with equals.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite15(int index, long key) {
        // Slot 16; resolves the key that receives the first mode's ordinal byte.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite16(int index, long key) {
        // Slot 17; resolves the key that receives the second mode's ordinal byte.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds a linked value or the LinkageError that linking produced, shared through the static
     * cells array.
     */
    private static final class CallSiteLinkage {
        /**
         * 18 slots: slots 0 and 2 to 17 for the seventeen decryptSite methods, and slot 1 for
         * bootstrapHandle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(18);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so the first result stored wins and
            // racing callers return the winner's entry whatever they computed themselves.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the stored error on every call, so a failed link stays failed for the life
            // of the class.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // invokeWithArguments spreads the varargs over the bootstrap's parameters;
                // arguments[2] is the requested MethodType checked just below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap taking a Lookup first and at least two parameters, then
                // runs its result through an identity handle of the type in arguments[2], which
                // converts the result to that type or throws if it does not fit.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Class<?> constantType = (Class<?>) arguments[2];
                    Object result = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity(constantType).invoke(result);
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the matching error subclass is
            // chosen, defaulting to IncompatibleClassChangeError, with the original exception or
            // its cause attached for the stack trace.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased cast as sneakyThrow: rethrows anything without wrapping it or declaring
            // it.
            throw (T) thrown;
        }
    }

}
