/*
 * Creates the loader's data directories and a per-platform config file, then moves old config
 * entries to new keys and turns a textual state into a BotState ordinal. Every path, key and
 * message text comes from an 18-slot string table, fetched by index through the decodeSite
 * methods. The static initializer computes the indexes, seeds and flags, allocates both tables and
 * fills the encrypted one. It must finish before any decodeSite call. Each decodeSite method
 * lazily links a call site through CallSiteLinker and invokes its target, which reaches a(int,
 * long) to decrypt the slot once and cache it.
 */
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

public class AntiBotLoaderSetup {
    /**
     * The static ints and longs are set only in the static initializer. The ints serve as table
     * indexes, masks, switch cases, save flags and counts. The longs are seeds and masks that are
     * XORed into the seed handed to a().
     */
    private static int secondSourceIndexMask;
    private static int subfolderErrorArgCount;
    private static int subfolderIndex;
    private static int secondRemoveIndex;
    private static int encryptedStringCount;
    /**
     * Lombok generates getLoaderDir(). The field is final and is always assigned, because the
     * constructor throws when the jar location cannot be found.
     */
    @Getter
    private final File loaderDir;
    private static int folderErrorArgCount;
    private static int decodedStringCount;
    private static long stateKeySeed;
    private static long firstSourceSeed;
    private static int folderErrorIndexMask;
    private static long stateKeySeedMask;
    private static int stateKeyIndex;
    private static int secondStateIndex;
    @Getter
    private final FileUpdater config;
    private static int secondSourceIndex;
    private static long encryptionSeed;
    private static long firstTargetSeedMask;
    /**
     * Cache of plaintext strings, one slot per encrypted entry. A null slot means not yet
     * decrypted, and a() fills it on first use.
     */
    private static String[] decodedStrings;
    private static long secondTargetSeed;
    private static int firstStateChanged;
    private static long firstCheckSeed;
    private static long secondStateTargetSeed;
    private static int firstStateIndexMask;
    private static int firstStateCase;
    private static long fileSuffixSeed;
    /**
     * Integer.reverse(0) is 0, so the jar-location error message is table slot 0.
     */
    private static int jarErrorIndex = Integer.reverse(0);
    private static int subfolderErrorIndex;
    private static long firstCheckSeedMask;
    private static int secondTargetIndex;
    private static long firstTargetSeed;
    private static int firstSourceIndexMask;
    private static int secondChanged;
    private static int secondCheckIndex;
    /**
     * The error seed and its mask are both bit-reversed literals. Only their XOR reaches a(), so
     * changing one without the other changes the derived key.
     */
    private static long jarErrorSeed = Long.reverse(3101491116029403382L);
    private static int firstStateTargetIndex;
    private static int secondStateChanged;
    private static int fileSuffixIndex;
    private static int secondStateTargetIndex;
    private static long secondCheckSeedMask;
    private static long subfolderErrorSeedMask;
    private static long jarErrorSeedMask = Long.reverse(4755801206503243776L);
    private static long firstStateTargetSeed;
    private static long secondStateSeed;
    private static long subfolderErrorSeed;
    private static long firstStateTargetSeedMask;
    private static int firstTargetIndex;
    private static long secondSourceSeed;
    private static long secondRemoveSeed;
    /**
     * Assigned only after both directories exist. It stays null when the constructor returns
     * early, so callers of getSession() must expect null.
     */
    @Getter
    private ConfigEditor session;
    private static long subfolderSeed;
    private static int secondStateCase;
    private static int noStateCase;
    private static int firstSourceIndex;
    private static int firstStateIndex;
    private static int unchanged;
    private static long folderErrorSeed;
    private static long firstRemoveSeedMask;
    private static int firstRemoveIndex;
    private static long firstRemoveSeed;
    private static long firstStateSeed;
    private static long subfolderSeedMask;
    private static long secondCheckSeed;
    /**
     * Ciphertext table, one Base64 string per slot, filled by loadEncryptedStrings during class
     * initialization.
     */
    private static String[] encryptedStrings;
    private static long secondRemoveSeedMask;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving index 1.
     */
    private static int folderErrorIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int firstChanged;
    private static int firstCheckIndex;
    private static int secondStateTargetIndexMask;

    static {
        // The pattern x >>> n | x << -n rotates x right by n mod 32. Rotating -1 leaves -1, so
        // ANDing an index with this mask changes nothing.
        folderErrorIndexMask = -1 >>> 241 | -1 << -241;
        folderErrorSeed = Long.reverse(7569061946380935414L);
        // Rotating 0 gives 0, so the folder-error log call gets an empty argument array.
        folderErrorArgCount = 0 >>> 23 | 0 << -23;
        // 1073741824 has only bit 30 set, and reversing it gives bit 1, so this index is 2. Across
        // all sites the index passed to decodeSiteN works out to N.
        subfolderIndex = Integer.reverse(1073741824);
        subfolderSeed = Long.reverse(3101491116029403382L);
        subfolderSeedMask = Long.reverse(4755801206503243776L);
        subfolderErrorIndex = Integer.reverse(-1073741824);
        subfolderErrorSeed = Long.reverse(3101491116029403382L);
        subfolderErrorSeedMask = Long.reverse(4755801206503243776L);
        subfolderErrorArgCount = Integer.reverse(0);
        fileSuffixIndex = Integer.reverse(536870912);
        fileSuffixSeed = Long.reverse(7569061946380935414L);
        // Save flag starts at 0. Each change below sets it to a nonzero value, which makes the
        // constructor write the file.
        unchanged = 0 >>> 87 | 0 << -87;
        firstCheckIndex = Integer.reverse(-1610612736);
        firstCheckSeed = Long.reverse(3101491116029403382L);
        firstCheckSeedMask = Long.reverse(4755801206503243776L);
        // 768 is 2^9 + 2^8. Rotating right by 231 mod 32 = 7 gives 6, and the left-shift half
        // overflows to 0.
        firstTargetIndex = (768 >>> 231 | 768 << -231) & ~0;
        firstTargetSeed = Long.reverse(3101491116029403382L);
        firstTargetSeedMask = Long.reverse(4755801206503243776L);
        // 234881024 is 14 * 2^24. Rotating right by 217 mod 32 = 25 gives 7.
        firstSourceIndex = (234881024 >>> 217 | 234881024 << -217) & ~0;
        firstSourceIndexMask = Integer.reverse(-1);
        firstSourceSeed = Long.reverse(7569061946380935414L);
        firstRemoveIndex = 268435456 >>> 217 | 268435456 << ~217 + 1;
        firstRemoveSeed = Long.reverse(3101491116029403382L);
        firstRemoveSeedMask = Long.reverse(4755801206503243776L);
        // Reversing bit 31 gives 1, the nonzero flag that triggers a save.
        firstChanged = Integer.reverse(Integer.MIN_VALUE);
        secondCheckIndex = Integer.reverse(-1879048192);
        secondCheckSeed = Long.reverse(3101491116029403382L);
        secondCheckSeedMask = Long.reverse(4755801206503243776L);
        secondTargetIndex = Integer.reverse(1342177280);
        secondTargetSeed = Long.reverse(7569061946380935414L);
        secondSourceIndex = (1476395008 >>> 59 | 1476395008 << -59) & ~0;
        secondSourceIndexMask = Integer.reverse(-1);
        secondSourceSeed = Long.reverse(7569061946380935414L);
        secondRemoveIndex = Integer.reverse(805306368);
        secondRemoveSeed = Long.reverse(3101491116029403382L);
        secondRemoveSeedMask = Long.reverse(4755801206503243776L);
        // 4194304 is 2^22. Rotating right by 246 mod 32 = 22 gives 1, the same flag value as
        // firstChanged.
        secondChanged = 4194304 >>> 246 | 4194304 << ~246 + 1;
        stateKeyIndex = Integer.reverse(-1342177280);
        stateKeySeed = Long.reverse(3101491116029403382L);
        stateKeySeedMask = Long.reverse(4755801206503243776L);
        // A shift by 32 is masked to 0, so both halves are -1 and the result is -1. That value
        // matches neither state case, so an unknown state is left as it is.
        noStateCase = (-1 >>> 32 | -1 << ~32 + 1) & ~0;
        firstStateIndex = Integer.reverse(1879048192);
        firstStateIndexMask = Integer.reverse(-1);
        firstStateSeed = Long.reverse(7569061946380935414L);
        // Evaluates to 0, the first case of the state switch.
        firstStateCase = (0 >>> 140 | 0 << ~140 + 1) & ~0;
        secondStateIndex = Integer.reverse(-268435456);
        secondStateSeed = Long.reverse(7569061946380935414L);
        // Evaluates to 1, the second case of the state switch.
        secondStateCase = Integer.reverse(Integer.MIN_VALUE);
        firstStateTargetIndex = Integer.reverse(134217728);
        firstStateTargetSeed = Long.reverse(3101491116029403382L);
        firstStateTargetSeedMask = Long.reverse(4755801206503243776L);
        firstStateChanged = Integer.reverse(Integer.MIN_VALUE);
        // 1073741828 is 2^30 + 4. Rotating right by 254 mod 32 = 30 maps 2^30 to 1 and 4 to 16,
        // giving 17, the last slot.
        secondStateTargetIndex = 1073741828 >>> 254 | 1073741828 << ~254 + 1;
        secondStateTargetIndexMask = Integer.reverse(-1);
        secondStateTargetSeed = Long.reverse(7569061946380935414L);
        // Rotating 2 right by 33 mod 32 = 1 gives 1.
        secondStateChanged = (2 >>> 33 | 2 << -33) & ~0;
        // 1207959552 has bits 30 and 27 set. Reversed, they become bits 1 and 4, so the count is
        // 18.
        decodedStringCount = Integer.reverse(1207959552);
        // 4718592 is 2^22 + 2^19. Rotating right by 18 gives 16 + 2 = 18, so both tables have the
        // same length.
        encryptedStringCount = 4718592 >>> 18 | 4718592 << -18;
        decodedStrings = new String[decodedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Must run after both arrays exist, since it writes into encryptedStrings. Any exception
        // here fails class initialization.
        loadEncryptedStrings();
    }

    // Bootstrap for the string call sites: links each of them to a(int, long), which is found by name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the caller asked for. The MutableCallSite
            // wrapping it becomes the linked site that CallSiteLinker.link checks.
            return new MutableCallSite(lookup.findStatic(AntiBotLoaderSetup.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ByteStringDecoder.decipher("",
                    (byte) 104, 67), AntiBotLoaderSetup.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or type failure is reported as a RuntimeException whose message includes
            // the requested name and type, with the original exception as cause.
            throw new RuntimeException(StringCache.unmask("",
                    (byte) 104, 65) + name
                    + StringArchive.decipher("", (byte) 104, 67) + type.toString(),
                    e);
        }
    }

    /**
     * Runs once per platform instance. Directory failures log a message and return early, leaving
     * session null, while a failure to find the jar throws.
     */
    public AntiBotLoaderSetup(Platform<?> platform) {
        try {
            // The loader directory is derived from where the jar holding LoaderBootstrap lives.
            loaderDir = FileUtils.getJarLocation(LoaderBootstrap.class);
        } catch (Exception e) {
            // Uses slot 0, seeded with jarErrorSeed ^ jarErrorSeedMask. This is the first string
            // lookup after class initialization.
            throw new RuntimeException(decodeSite0(jarErrorIndex, jarErrorSeed ^ jarErrorSeedMask), e);
        }

        // Created before any directory check, so config is set even when the constructor returns
        // early.
        config = new FileUpdater(platform);

        File configDir = platform.getDataFolder();
        // mkdirs is tried only when the folder is missing. A false result from it is treated as
        // failure and stops setup.
        if (!configDir.exists() && !configDir.mkdirs()) {
            // Slot 1, with folderErrorIndex & folderErrorIndexMask = 1 & -1 = 1. The argument
            // array has length 0.
            Logger.log(decodeSite1(folderErrorIndex & folderErrorIndexMask, folderErrorSeed),
                    new Object[folderErrorArgCount]);
            return;
        }

        // The subfolder name comes from slot 2, created inside the platform data folder.
        File configPathDir = new File(configDir, decodeSite2(subfolderIndex, subfolderSeed ^ subfolderSeedMask));
        if (!configPathDir.exists() && !configPathDir.mkdirs()) {
            // Slot 3, logged when the subfolder cannot be created. The constructor then returns
            // without a session.
            Logger.log(decodeSite3(subfolderErrorIndex, subfolderErrorSeed ^ subfolderErrorSeedMask),
                    new Object[subfolderErrorArgCount]);
            return;
        }

        // The platform name serves both as the ConfigEditor's name and as the stem of the config
        // file name.
        String name = platform.getName();

        // Locale.ENGLISH keeps lowercasing independent of the default locale, so the file name is
        // stable across systems. The suffix comes from slot 4.
        File configFile = new File(configPathDir, name.toLowerCase(Locale.ENGLISH) + decodeSite4(fileSuffixIndex, fileSuffixSeed));
        // Opens the per-platform file. Every later contains, get, set and remove works on this
        // editor.
        session = new ConfigEditor(name, configFile);

        // Stays 0 unless one of the migrations below runs, so an unchanged file is not rewritten.
        int save = unchanged;

        // Move the first old entry to its new key
        if (session.contains(decodeSite5(firstCheckIndex, firstCheckSeed ^ firstCheckSeedMask))) {
            // Writes under slot 6 the value read from slot 7 before removing slot 8. The read must
            // happen first, or the value would be gone.
            session.set(decodeSite6(firstTargetIndex, firstTargetSeed ^ firstTargetSeedMask),
                    session.get(decodeSite7(firstSourceIndex & firstSourceIndexMask, firstSourceSeed)));
            session.remove(decodeSite8(firstRemoveIndex, firstRemoveSeed ^ firstRemoveSeedMask));
            // firstChanged is 1, which marks the file for saving.
            save = firstChanged;
        }

        // Move the second old entry to its new key
        if (session.contains(decodeSite9(secondCheckIndex, secondCheckSeed ^ secondCheckSeedMask))) {
            // Same move as above, with slots 10 and 11, then removal of slot 12.
            session.set(decodeSite10(secondTargetIndex, secondTargetSeed),
                    session.get(decodeSite11(secondSourceIndex & secondSourceIndexMask, secondSourceSeed)));
            session.remove(decodeSite12(secondRemoveIndex, secondRemoveSeed ^ secondRemoveSeedMask));
            // secondChanged is 1 as well, so either migration alone is enough to save.
            save = secondChanged;
        }

        // Replace a textual state value by the ordinal of the matching BotState
        String state = session.getString(decodeSite13(stateKeyIndex, stateKeySeed ^ stateKeySeedMask));
        // A missing or non-text value returns null here and skips the state conversion entirely.
        if (state != null) {
            int stateCase = noStateCase;
            // Switching on hashCode selects a candidate cheaply. The equals check inside each case
            // then rejects other strings that happen to share the hash.
            switch (state.hashCode()) {
                case -892499141:
                    if (state.equals(decodeSite14(firstStateIndex & firstStateIndexMask, firstStateSeed))) {
                        stateCase = firstStateCase;
                    }
                    break;
                case -224813765:
                    if (state.equals(decodeSite15(secondStateIndex, secondStateSeed))) {
                        stateCase = secondStateCase;
                    }
                    break;
                default:
                    break;
            }
            // stateCase is 0, 1 or -1. The value -1 falls to default and writes nothing. Example:
            // a value equal to the slot 14 string gives case 0 and stores STATE_B's ordinal as a
            // byte under the slot 16 key.
            switch (stateCase) {
                case 0:
                    session.set(decodeSite16(firstStateTargetIndex, firstStateTargetSeed ^ firstStateTargetSeedMask),
                            (byte) BotState.STATE_B.ordinal());
                    save = firstStateChanged;
                    break;
                case 1:
                    session.set(decodeSite17(secondStateTargetIndex & secondStateTargetIndexMask, secondStateTargetSeed),
                            (byte) BotState.STATE_C.ordinal());
                    save = secondStateChanged;
                    break;
                default:
                    break;
            }
        }

        // All change flags evaluate to 1, so any migration or state conversion leads to exactly
        // one save call at the end.
        if (save != 0) {
            session.save();
        }
    }

    // Decrypts and caches the string at the given index; the key is derived from the seed.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's seed with 0x42 and a fixed constant. loadEncryptedStrings
        // uses the same constant without the 0x42 term.
        long key = seed ^ 0x42L ^ 0x850756b16fd76b9eL;
        // Only a null slot is decrypted. An empty plaintext is cached like any other value and is
        // not decrypted again.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // A missing cipher or key factory is wrapped in a RuntimeException without the
                // original cause.
                cipher = Cipher.getInstance(
                        new String(new byte[]{
                        }, StandardCharsets.UTF_8)
                );
                factory = SecretKeyFactory.getInstance(
                        new String(new byte[]{
                        }, StandardCharsets.UTF_8)
                );
            } catch (Exception e) {
                throw new RuntimeException(StringTable.unmask("",
                        (byte) 75, 65));
            }

            // Splits the 64-bit key into 8 big-endian bytes, as DESKeySpec needs. For i = 1, key
            // << 8 drops the top byte and >>> 56 keeps the next one. For i = 7, only the lowest
            // byte remains.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // The IV is eight zero bytes, so the same seed and ciphertext always decrypt to the
            // same text.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(
                    new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted in one doFinal call and read as UTF-8. Padding
            // or block errors propagate to the caller, which is declared to throw them.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    // Fills the table of encrypted strings; only the first pass runs.
    private static void loadEncryptedStrings() {
        // Runs from the static initializer. Every failure, checked or not, leaves through rethrow
        // unchanged.
        try {
            // The seed is also stored in a static field, then XORed with the shared constant to
            // form this key.
            encryptionSeed = 8000204019579310292L;
            long key = encryptionSeed ^ 0x850756b16fd76b9eL;
            Cipher cipher = Cipher.getInstance(
                    new String(new byte[]{
                    }, StandardCharsets.UTF_8)
            );
            SecretKeyFactory factory = SecretKeyFactory.getInstance(
                    new String(new byte[]{
                    }, StandardCharsets.UTF_8)
            );

            // Same big-endian split of the key into 8 DES key bytes as in a().
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

            // With passes set to 1, the loop body runs once with pass 0.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Case 0 fills all 18 slots, 0 through 17. Each helper gets byte 45 and a
                        // small selector value.
                        encryptedStrings[0] = StringVault.restore("",
                                (byte) 45, 70);
                        encryptedStrings[1] = StringStore.unscramble("",
                                (byte) 45, 66);
                        encryptedStrings[2] = StringBank.reveal("",
                                (byte) 45, 69);
                        encryptedStrings[3] = ByteStringDecoder.unscramble("",
                                (byte) 45, 66);
                        encryptedStrings[4] = MethodDescriptorDecoder.restore("",
                                (byte) 45, 70);
                        encryptedStrings[5] = StringPool.restore("",
                                (byte) 45, 70);
                        encryptedStrings[6] = StringStore.decipher("",
                                (byte) 45, 67);
                        encryptedStrings[7] = DescriptorStrings.unmask("",
                                (byte) 45, 65);
                        encryptedStrings[8] = StringCache.restore("",
                                (byte) 45, 70);
                        encryptedStrings[9] = StringArchive.reveal("",
                                (byte) 45, 69);
                        encryptedStrings[10] = StringLedger.unmask("",
                                (byte) 45, 65);
                        encryptedStrings[11] = StringBank.unscramble("",
                                (byte) 45, 66);
                        encryptedStrings[12] = StringStore.decode("",
                                (byte) 45, 68);
                        encryptedStrings[13] = ArrayDecoder.reveal("",
                                (byte) 45, 69);
                        encryptedStrings[14] = StringLedger.unscramble("",
                                (byte) 45, 66);
                        encryptedStrings[15] = MessageDecoder.restore("",
                                (byte) 45, 70);
                        encryptedStrings[16] = StringRegistry.decode("",
                                (byte) 45, 68);
                        encryptedStrings[17] = StringVault.reveal("",
                                (byte) 45, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringLedger.unscramble("",
                                (byte) 45, 66);
                        encryptedStrings[1] = ExceptionMessages.unmask("",
                                (byte) 45, 65);
                        encryptedStrings[2] = StringLedger.reveal("",
                                (byte) 45, 69);
                        encryptedStrings[3] = BootstrapErrorSuffix.unmask("",
                                (byte) 45, 65);
                        encryptedStrings[4] = ErrorFactory.decode("",
                                (byte) 45, 68);
                        encryptedStrings[5] = StringBank.unmask("",
                                (byte) 45, 65);
                        encryptedStrings[6] = StringPool.decode("",
                                (byte) 45, 68);
                        encryptedStrings[7] = StringCatalog.reveal("",
                                (byte) 45, 69);
                        encryptedStrings[8] = MessageStrings.unmask("",
                                (byte) 45, 65);
                        encryptedStrings[9] = ByteStringDecoder.decipher("",
                                (byte) 45, 67);
                        encryptedStrings[10] = MessageDecoder.reveal("",
                                (byte) 45, 69);
                        encryptedStrings[11] = StringVault.unmask("",
                                (byte) 45, 65);
                        encryptedStrings[12] = DescriptorStrings.decode("",
                                (byte) 45, 68);
                        encryptedStrings[13] = MethodDescriptorDecoder.reveal("",
                                (byte) 45, 69);
                        encryptedStrings[14] = StringStore.unmask("",
                                (byte) 45, 65);
                        encryptedStrings[15] = LookupMessages.decode("",
                                (byte) 45, 68);
                        encryptedStrings[16] = StringArchive.reveal("",
                                (byte) 45, 69);
                        encryptedStrings[17] = BootstrapErrorSuffix.unscramble("",
                                (byte) 45, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringRegistry.reveal("",
                                (byte) 45, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorStrings.decipher("",
                                (byte) 45, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passing the Throwable through rethrow keeps its original type, for example a checked
            // cipher exception, without wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * The generic cast is erased, so any Throwable, checked or not, is thrown as is. The
     * RuntimeException return type lets callers write throw rethrow(t), which tells the compiler
     * the path ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Slot 0 uses cell 0. Sites 1 to 17 use cells 2 to 18, because cell 1 holds the bootstrap
     * handle.
     */
    private static String decodeSite0(int arg0, long arg1) {
        // A non-null cell holds either a linked call site or a cached LinkageError.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // Linking passes the lookup, an empty name and the (int, long)String type to the
                // bootstrap handle. The result is stored only if the cell is still empty.
                linked = CallSiteLinker.keep(0, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                // A failed link is cached, so every later call throws the same error instead of
                // retrying.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String. link has already checked that the
            // target has this type, so the cast and argument types must stay as written.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            // Exceptions from the target pass through unchanged rather than wrapped.
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once and caches the handle, or the failure, in cell 1. Every
     * decodeSite method shares it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                // The lookup uses the (Lookup, String, MethodType)Object signature from
                // bootstrapType.
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotLoaderSetup.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError subclass through failure
                // before caching.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        // Throws the cached LinkageError if resolving failed. Otherwise returns the shared handle.
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter list of the bootstrap method: a lookup, a site name and the site type, returning
     * the call site as Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The single type shared by all 18 sites: an int slot index and a long seed, returning the
     * text.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 1 via cell 2. The constructor uses it for the message when the data folder cannot be
     * created.
     */
    private static String decodeSite1(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 2 via cell 3: the name of the subfolder inside the data folder.
     */
    private static String decodeSite2(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 3 via cell 4: the message when the subfolder cannot be created.
     */
    private static String decodeSite3(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 4 via cell 5: the suffix appended to the lowercased platform name.
     */
    private static String decodeSite4(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 5 via cell 6: the key whose presence triggers the first migration.
     */
    private static String decodeSite5(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 6 via cell 7: the key the first migrated value is written under.
     */
    private static String decodeSite6(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 7 via cell 8: the key the first migrated value is read from.
     */
    private static String decodeSite7(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 8 via cell 9: the key removed after the first migration.
     */
    private static String decodeSite8(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 9 via cell 10: the key whose presence triggers the second migration.
     */
    private static String decodeSite9(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 10 via cell 11: the key the second migrated value is written under.
     */
    private static String decodeSite10(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 11 via cell 12: the key the second migrated value is read from.
     */
    private static String decodeSite11(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 12 via cell 13: the key removed after the second migration.
     */
    private static String decodeSite12(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 13 via cell 14: the key whose string value is checked against the two state names.
     */
    private static String decodeSite13(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 14 via cell 15: the text compared with the state value in the first hash case.
     */
    private static String decodeSite14(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 15 via cell 16: the text compared with the state value in the second hash case.
     */
    private static String decodeSite15(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(16, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 16 via cell 17: the key that receives STATE_B's ordinal.
     */
    private static String decodeSite16(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(17, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * Slot 17 via cell 18, the last cell: the key that receives STATE_C's ordinal.
     */
    private static String decodeSite17(int arg0, long arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(18, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.unwrap(thrown);
        }
    }

    /**
     * One immutable link result, holding either a value or a LinkageError. Instances live in
     * cells, one per decodeSite method plus one for the bootstrap handle.
     */
    private static final class CallSiteLinker {
        /**
         * 19 cells: 0 and 2 to 18 for the 18 string sites, 1 for the bootstrap handle. An index
         * outside 0..18 throws.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first stored result win when threads race. Reading the cell back
         * returns that winner, even if this thread's result was discarded.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every access, so a cell that failed once keeps failing.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments must be (lookup, name, type). Element 2 is compared with the target's type, so
         * a site of another shape fails here rather than at invokeExact.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A bootstrap result that is not a CallSite is rejected with ClassCastException,
                // which the catch below turns into a BootstrapMethodError.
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

        /**
         * Maps a reflective failure to a LinkageError. A cause that is already a LinkageError is
         * returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException get their matching error, and anything else becomes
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
            // The error's cause is the exception's own cause when present, else the exception
            // itself. Example: a NoSuchMethodException with no cause yields a NoSuchMethodError
            // caused by that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable with its type unchanged, using the same erased cast as the outer
         * rethrow, so target exceptions reach decodeSite callers as thrown.
         */
        static <T extends Throwable> RuntimeException unwrap(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
