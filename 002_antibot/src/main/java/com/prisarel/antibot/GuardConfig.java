/*
 * Opens a byte store for the plugin, migrates older entries in it and records a chosen bot mode as
 * a byte, saving the file only when something changed. Every text the constructor uses, such as
 * folder and file names, store keys, mode names and messages, comes from a decryptSiteN method.
 * Each such method lazily links a MutableCallSite into Linkage.cells and calls its target with an
 * index and a key. That target has the (int, long) to String shape of a, which DES-decrypts the
 * Base64 entry of encodedTable at that index and caches it in decodedCache. The static initializer
 * must finish first: it sets every site index and key, sizes both tables and fills encodedTable.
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

@Getter
public class GuardConfig {
    /**
     * For each site N, siteNIndex selects the encodedTable slot, ANDed with siteNIndexMask where a
     * mask exists. siteNKey is passed as the magic argument, XORed with siteNKeySalt where a salt
     * exists.
     */
    private static long site9Key;
    private static long site17Key;
    private static int site0Index = Integer.reverse(0);
    private static long site15KeySalt;
    private static long site4Key;
    private static int site1IndexMask;
    /**
     * Result code for the mode switch in the constructor: -1 keeps its value under any rotation,
     * so it never equals case 0 or 1 and falls to the default branch.
     */
    private static int noModeMatch;
    private static long site8KeySalt;
    /**
     * Base64 ciphertexts indexed by site; filled once by loadEncodedStrings and only read
     * afterwards by a.
     */
    private static String[] encodedTable;
    private static long site4KeySalt;
    private static long site0Key;
    /**
     * Assigned to changed when the first mode rewrite runs; its value is nonzero, so save is
     * triggered.
     */
    private static int changedByFirstMode;
    private static int site15Index;
    private static int site16Index;
    private static int site3Index;
    private static int secondModeMatch;
    private static long site2KeySalt;
    private static long site15Key;
    private static long site11Key;
    private static long site12Key;
    private static long site6Key;
    private static long site7KeySalt;
    private static int site17Index;
    private static long site9KeySalt;
    /**
     * Like changedByFirstMode, this is nonzero after the static initializer: 8192 (1 << 13)
     * rotated right by 77 mod 32 = 13 gives 1.
     */
    private static int changedBySecondMode;
    private static int site13Index;
    private static int site12Index;
    private static long site13Key;
    /**
     * Store opened by the constructor. It stays null when either folder cannot be created, because
     * the constructor returns before opening it.
     */
    private PersistentByteStore decodedStrings;
    private static long site12KeySalt;
    /**
     * Nonzero marker for the first key migration: 524288 (1 << 19) rotated right by 243 mod 32 =
     * 19 gives 1.
     */
    private static int changedByFirstMigration;
    private static long site3KeySalt;
    private static long site7Key;
    private static int site6IndexMask;
    private static int site7Index;
    private static long site5Key;
    private static long site8Key;
    /**
     * Created before any folder check, so it exists even when the constructor returns early.
     */
    private final PluginUpdater updater;
    private static int encodedTableSize;
    private static long site10Key;
    /**
     * Rotating 0 by any amount gives 0, so a match on the first mode name selects case 0.
     */
    private static int firstModeMatch;
    private static int site17IndexMask;
    private static int subFolderArgCount;
    private static int site6Index;
    private static int site14IndexMask;
    private static int site2Index;
    private static int site5Index;
    private static long cipherSeed;
    private static int changedBySecondMigration;
    private static int dataFolderArgCount;
    /**
     * One slot per encodedTable index. A slot is filled on the first decryption of that index and
     * reused afterwards.
     */
    private static String[] decodedCache;
    private static long site14Key;
    private static long site3Key;
    private static int decodedCacheSize;
    /**
     * Location of the class file or archive that LoaderBootstrap was loaded from, as reported by
     * ClassLocator.
     */
    private final File location;
    private static int site10Index;
    private static int site1Index;
    private static int site11IndexMask;
    private static int site11Index;
    private static long site2Key;
    private static int site9Index;
    private static long site1Key;
    /**
     * Zero start value for changed; the constructor saves only if changed moves away from this.
     */
    private static int notChanged;
    private static long site16Key;
    /**
     * Rotating -1 right by 24 still gives -1, so ANDing an index with this mask leaves it
     * unchanged.
     */
    private static int site0IndexMask = (-1 >>> 24 | -1 << ~24 + 1) & ~0;
    private static int site14Index;
    private static int site8Index;
    private static int site4Index;

    static {
        site0Key = Long.reverse(-5262801295527799306L);
        site1Index = Integer.reverse(Integer.MIN_VALUE);
        site1IndexMask = Integer.reverse(-1);
        site1Key = Long.reverse(-5262801295527799306L);
        // Rotating 0 gives 0, so the log call below receives an empty argument array.
        dataFolderArgCount = (0 >>> 86 | 0 << ~86 + 1) & ~0;
        site2Index = Integer.reverse(1073741824);
        site2Key = Long.reverse(7419335255147517430L);
        site2KeySalt = Long.reverse(-3458764513820540928L);
        site3Index = (393216 >>> 209 | 393216 << ~209 + 1) & ~0;
        site3Key = Long.reverse(7419335255147517430L);
        site3KeySalt = Long.reverse(-3458764513820540928L);
        subFolderArgCount = Integer.reverse(0);
        site4Index = 8192 >>> 235 | 8192 << -235;
        site4Key = Long.reverse(7419335255147517430L);
        site4KeySalt = Long.reverse(-3458764513820540928L);
        notChanged = (0 >>> 52 | 0 << ~52 + 1) & ~0;
        site5Index = Integer.reverse(-1610612736);
        site5Key = Long.reverse(-5262801295527799306L);
        site6Index = Integer.reverse(1610612736);
        site6IndexMask = Integer.reverse(-1);
        site6Key = Long.reverse(-5262801295527799306L);
        site7Index = (14680064 >>> 213 | 14680064 << ~213 + 1) & ~0;
        site7Key = Long.reverse(7419335255147517430L);
        site7KeySalt = Long.reverse(-3458764513820540928L);
        site8Index = Integer.reverse(268435456);
        site8Key = Long.reverse(7419335255147517430L);
        site8KeySalt = Long.reverse(-3458764513820540928L);
        changedByFirstMigration = (524288 >>> 243 | 524288 << ~243 + 1) & ~0;
        site9Index = Integer.reverse(-1879048192);
        site9Key = Long.reverse(7419335255147517430L);
        site9KeySalt = Long.reverse(-3458764513820540928L);
        site10Index = 1310720 >>> 113 | 1310720 << ~113 + 1;
        site10Key = Long.reverse(-5262801295527799306L);
        site11Index = (1441792 >>> 49 | 1441792 << -49) & ~0;
        site11IndexMask = Integer.reverse(-1);
        site11Key = Long.reverse(-5262801295527799306L);
        site12Index = 98304 >>> 109 | 98304 << ~109 + 1;
        site12Key = Long.reverse(7419335255147517430L);
        site12KeySalt = Long.reverse(-3458764513820540928L);
        // Integer.reverse moves the sign bit to bit 0, so this is 1 and counts as a change.
        changedBySecondMigration = Integer.reverse(Integer.MIN_VALUE);
        site13Index = (3328 >>> 168 | 3328 << ~168 + 1) & ~0;
        site13Key = Long.reverse(-5262801295527799306L);
        noModeMatch = (-1 >>> 41 | -1 << ~41 + 1) & ~0;
        site14Index = (117440512 >>> 119 | 117440512 << ~119 + 1) & ~0;
        site14IndexMask = (-1 >>> 160 | -1 << ~160 + 1) & ~0;
        site14Key = Long.reverse(-5262801295527799306L);
        firstModeMatch = 0 >>> 241 | 0 << ~241 + 1;
        site15Index = Integer.reverse(-268435456);
        site15Key = Long.reverse(7419335255147517430L);
        site15KeySalt = Long.reverse(-3458764513820540928L);
        // 2097152 is 1 << 21; rotated right by 213 mod 32 = 21 it gives 1, the case label of the
        // second mode.
        secondModeMatch = (2097152 >>> 213 | 2097152 << ~213 + 1) & ~0;
        site16Index = (4096 >>> 136 | 4096 << -136) & ~0;
        site16Key = Long.reverse(-5262801295527799306L);
        changedByFirstMode = Integer.reverse(Integer.MIN_VALUE);
        site17Index = 17825792 >>> 244 | 17825792 << ~244 + 1;
        site17IndexMask = (-1 >>> 144 | -1 << ~144 + 1) & ~0;
        site17Key = Long.reverse(-5262801295527799306L);
        changedBySecondMode = (8192 >>> 77 | 8192 << -77) & ~0;
        // 536870913 is (1 << 29) + 1; rotated right by 124 mod 32 = 28 it gives 2 + 16 = 18.
        // encodedTableSize likewise turns (1 << 30) + 2 into 18. Both arrays therefore cover
        // indexes 0 to 17, matching the site indexes and the slots filled below.
        decodedCacheSize = (536870913 >>> 124 | 536870913 << ~124 + 1) & ~0;
        encodedTableSize = 1073741826 >>> 189 | 1073741826 << -189;
        decodedCache = new String[decodedCacheSize];
        encodedTable = new String[encodedTableSize];
        // Must run after both arrays are allocated, because it writes straight into encodedTable.
        loadEncodedStrings();
    }

    // Fills the table of encrypted string constants
    private static void loadEncodedStrings() {
        // Any failure in cipher setup or table filling is rethrown below and aborts class
        // initialization.
        try {
            cipherSeed = 8046130500460572518L;
            // The same XOR constant is applied in a, so the two derivations stay in step.
            long realKey = cipherSeed ^ 0x9c9df16cab5418daL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits realKey into eight bytes, most significant first. Shifting left by 8*i and
            // then right by 56 keeps byte i counted from the top, so 0x0102030405060708 becomes
            // {1, 2, ..., 8}.
            byte[] key = new byte[8];
            key[0] = (byte) (realKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (realKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The loop visits round numbers 0 to rounds - 1, so with rounds at 1 only case 0
            // assigns the table.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // The slot number is the index that a later decrypts. Moving an entry to
                        // another slot changes the text returned by the site whose index points
                        // there.
                        encodedTable[0] = TextCipher.unpack("",
                                (byte) 10, 70);
                        encodedTable[1] = TextScrambler.expand("",
                                (byte) 10, 69);
                        encodedTable[2] = StringMask.unmask("",
                                (byte) 10, 67);
                        encodedTable[3] = StringShuffle.unmask("",
                                (byte) 10, 67);
                        encodedTable[4] = CharRotator.unmask("",
                                (byte) 10, 67);
                        encodedTable[5] = ByteMixer.decode("",
                                (byte) 10, 65);
                        encodedTable[6] = TextScrambler.unscramble("",
                                (byte) 10, 66);
                        encodedTable[7] = KeyStream.expand("",
                                (byte) 10, 69);
                        encodedTable[8] = XorTable.expand("",
                                (byte) 10, 69);
                        encodedTable[9] = ByteMixer.unmask("",
                                (byte) 10, 67);
                        encodedTable[10] = SymbolMap.expand("",
                                (byte) 10, 69);
                        encodedTable[11] = GlyphShifter.unscramble("",
                                (byte) 10, 66);
                        encodedTable[12] = CodeBook.expand("",
                                (byte) 10, 69);
                        encodedTable[13] = StringShuffle.unmask("",
                                (byte) 10, 67);
                        encodedTable[14] = StringShuffle.decode("",
                                (byte) 10, 65);
                        encodedTable[15] = LetterSwap.restore("",
                                (byte) 10, 68);
                        encodedTable[16] = KeyStream.unscramble("",
                                (byte) 10, 66);
                        encodedTable[17] = StringMask.decode("",
                                (byte) 10, 65);
                        break;
                    case 1:
                        encodedTable[0] = ByteMixer.unpack("",
                                (byte) 10, 70);
                        encodedTable[1] = SaltedText.restore("",
                                (byte) 10, 68);
                        encodedTable[2] = LetterSwap.expand("",
                                (byte) 10, 69);
                        encodedTable[3] = CharTwister.unscramble("",
                                (byte) 10, 66);
                        encodedTable[4] = TokenMangler.decode("",
                                (byte) 10, 65);
                        encodedTable[5] = SaltedText.decode("",
                                (byte) 10, 65);
                        encodedTable[6] = GlyphShifter.restore("",
                                (byte) 10, 68);
                        encodedTable[7] = SymbolMap.restore("",
                                (byte) 10, 68);
                        encodedTable[8] = XorTable.expand("",
                                (byte) 10, 69);
                        encodedTable[9] = WordScrambler.unpack("",
                                (byte) 10, 70);
                        encodedTable[10] = TextEncoder.decode("",
                                (byte) 10, 65);
                        encodedTable[11] = StreamMask.restore("",
                                (byte) 10, 68);
                        encodedTable[12] = TextCipher.decode("",
                                (byte) 10, 65);
                        encodedTable[13] = CipherBlock.unpack("",
                                (byte) 10, 70);
                        encodedTable[14] = SymbolMap.unmask("",
                                (byte) 10, 67);
                        encodedTable[15] = RunCodec.unpack("",
                                (byte) 10, 70);
                        encodedTable[16] = PadCodec.decode("",
                                (byte) 10, 65);
                        encodedTable[17] = RunCodec.unmask("",
                                (byte) 10, 67);
                        break;
                    case 2:
                        encodedTable[0] = WordScrambler.restore("",
                                (byte) 10, 68);
                        break;
                    case 4:
                        encodedTable[0] = CharPermuter.unmask("",
                                (byte) 10, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // In a static initializer, a non-Error throwable reaches the first user of GuardConfig
            // wrapped in ExceptionInInitializerError, and later uses of the class then fail with
            // NoClassDefFoundError.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts the string constant at the given index once and caches it
    private static String a(int index, long magic) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on magic and two fixed constants, so each site's siteNKey, with its
        // salt, must be the value its ciphertext was made with.
        long realKey = magic ^ 0xbL ^ 0x9c9df16cab5418daL;
        // Decryption happens only on the first call for an index. Later calls return the cached
        // String whatever magic they pass, so the first magic used for an index decides its text.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringMask.decode("",
                        (byte) 68, 65));
            }
            // Same most-significant-first byte split as in loadEncodedStrings; for example,
            // realKey 0x0102030405060708 yields key bytes 1 to 8.
            byte[] key = new byte[8];
            key[0] = (byte) (realKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (realKey << i * 8 >>> 56);
            }
            // DESKeySpec takes its key from the first eight bytes, and the eight-byte all-zero IV
            // matches the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text. It is decoded to bytes, decrypted and read as UTF-8
            // before being cached.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Steps run in a fixed order: locate the loader, create the updater, make the data folder and
     * subfolder, open the store, run two key migrations, convert a mode name and save if needed.
     * Only a failure to locate LoaderBootstrap throws. Folder failures are logged and end
     * construction early.
     */
    public GuardConfig(PluginFacade<?> plugin) {
        try {
            location = ClassLocator.getClassLocation(LoaderBootstrap.class);
        } catch (Exception e) {
            // The cause is kept so the underlying failure from ClassLocator stays visible.
            throw new RuntimeException(decryptSite0(site0Index & site0IndexMask, site0Key), e);
        }

        updater = new PluginUpdater(plugin);

        File dataFolder = plugin.getDataFolder();
        // mkdirs is tried only when the folder is missing; a false result means it still could not
        // be created.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            AppLogger.log(decryptSite1(site1Index & site1IndexMask, site1Key), new Object[dataFolderArgCount]);
            return;
        }

        // The subfolder name comes from site 2, inside the plugin's data folder.
        File subFolder = new File(dataFolder, decryptSite2(site2Index, site2Key ^ site2KeySalt));
        if (!subFolder.exists() && !subFolder.mkdirs()) {
            AppLogger.log(decryptSite3(site3Index, site3Key ^ site3KeySalt), new Object[subFolderArgCount]);
            return;
        }

        String name = plugin.getName2();
        File file = new File(subFolder, name.toLowerCase(Locale.ENGLISH) + decryptSite4(site4Index, site4Key ^ site4KeySalt));
        decodedStrings = new PersistentByteStore(name, file);

        // Each branch below overwrites changed with a nonzero marker. Any number of applied steps
        // therefore leads to a single save at the end.
        int changed = GuardConfig.notChanged;
        // First migration: when the site 5 entry is present, the value read under the site 7 key
        // is written under the site 6 key and the site 8 entry is removed.
        if (decodedStrings.contains(decryptSite5(site5Index, site5Key))) {
            decodedStrings.set(decryptSite6(site6Index & site6IndexMask, site6Key), decodedStrings.get(decryptSite7(site7Index, site7Key ^ site7KeySalt)));
            decodedStrings.remove(decryptSite8(site8Index, site8Key ^ site8KeySalt));
            changed = changedByFirstMigration;
        }

        // Second migration, applied after the first with the same pattern using sites 9 to 12. If
        // both apply, changed holds the second marker, which is also nonzero.
        if (decodedStrings.contains(decryptSite9(site9Index, site9Key ^ site9KeySalt))) {
            decodedStrings.set(decryptSite10(site10Index, site10Key), decodedStrings.get(decryptSite11(site11Index & site11IndexMask, site11Key)));
            decodedStrings.remove(decryptSite12(site12Index, site12Key ^ site12KeySalt));
            changed = changedBySecondMigration;
        }

        // A missing entry returns null and skips the whole mode conversion.
        String mode = decodedStrings.getStringOrNull(decryptSite13(site13Index, site13Key));
        if (mode != null) {
            // Stores the mode name as the ordinal of the matching BotMode2 constant
            int modeMatch = GuardConfig.noModeMatch;
            // A match needs both the hash label and equals: the labels must equal hashCode of the
            // strings decrypted by sites 14 and 15, and equals rules out other strings with the
            // same hash.
            switch (mode.hashCode()) {
                case -892499141:
                    if (mode.equals(decryptSite14(site14Index & site14IndexMask, site14Key))) {
                        modeMatch = firstModeMatch;
                    }
                    break;
                case -224813765:
                    if (mode.equals(decryptSite15(site15Index, site15Key ^ site15KeySalt))) {
                        modeMatch = secondModeMatch;
                    }
                    break;
                default:
                    break;
            }
            // modeMatch is 0, 1 or -1 here, so a name that matched neither string leaves the store
            // untouched.
            switch (modeMatch) {
                case 0:
                    {
                        // The byte holds the constant's ordinal, so reordering BotMode2 constants
                        // changes the meaning of bytes already saved.
                        decodedStrings.set(decryptSite16(site16Index, site16Key), (byte) BotMode2.PRIMARY.ordinal());
                        changed = changedByFirstMode;
                        break;
                    }
                case 1:
                    {
                        decodedStrings.set(decryptSite17(site17Index & site17IndexMask, site17Key), (byte) BotMode2.SECONDARY.ordinal());
                        changed = changedBySecondMode;
                        break;
                    }
                default:
                    break;
            }
        }

        // Writing only after a migration or mode rewrite leaves the file untouched on an ordinary
        // start.
        if (changed != 0) {
            decodedStrings.save();
        }
    }

    // Bootstrap for the string call sites: binds each one to the static method a
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(GuardConfig.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextEncoder.restore("",
                    (byte) 123, 68), GuardConfig.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCodec.unscramble("",
                    (byte) 123, 66) + name
                    + CipherBlock.unpack("", (byte) 123, 70)
                    + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased, so a checked throwable escapes without a throws clause;
     * the RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Cell 0 holds this site's CallSite or its linkage error. The first call links it, and every
     * later call reuses the stored result.
     */
    private static String decryptSite0(int index, long magic) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives this class's lookup, a name and siteType, in the order
                // Linkage.site passes to invokeWithArguments.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // Storing the error means later calls rethrow the same LinkageError from get()
                // instead of trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to be exactly (int, long) to String; the
            // argument types and the String cast supply it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all sites. It is looked up as a static method
     * of GuardConfig with bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(GuardConfig.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be stored and rethrown like linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the same parameters and return type as c.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) returning String, the parameter and return types of a and of every decryptSiteN
     * method.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decryptSite0, using cell 2.
     */
    private static String decryptSite1(int index, long magic) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 3.
     */
    private static String decryptSite2(int index, long magic) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 4.
     */
    private static String decryptSite3(int index, long magic) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 5; supplies the suffix added to the lowercase plugin name
     * to form the store file name.
     */
    private static String decryptSite4(int index, long magic) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 6.
     */
    private static String decryptSite5(int index, long magic) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 7.
     */
    private static String decryptSite6(int index, long magic) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 8.
     */
    private static String decryptSite7(int index, long magic) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 9.
     */
    private static String decryptSite8(int index, long magic) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 10.
     */
    private static String decryptSite9(int index, long magic) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 11.
     */
    private static String decryptSite10(int index, long magic) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 12.
     */
    private static String decryptSite11(int index, long magic) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 13.
     */
    private static String decryptSite12(int index, long magic) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 14; supplies the store key of the mode name.
     */
    private static String decryptSite13(int index, long magic) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 15.
     */
    private static String decryptSite14(int index, long magic) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 16.
     */
    private static String decryptSite15(int index, long magic) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 17.
     */
    private static String decryptSite16(int index, long magic) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 18, the last of the 19 cells.
     */
    private static String decryptSite17(int index, long magic) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, magic);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and bootstrap handle, each cell set at most once
    private static final class Linkage {
        /**
         * Cell 0 is for site 0, cell 1 for the bootstrap handle, and cells 2 to 18 for sites 1 to
         * 17. A cell is null until its first link attempt.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store a result. A thread that loses the
            // race gets the winner's value from the following get, so all threads share one call
            // site.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Exactly one of value and error is meant to be set; when an error is stored, every call
         * rethrows that same instance.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and accepts only a CallSite. Errors pass through unchanged and
         * other throwables are wrapped in BootstrapMethodError, as the JVM does for a failed
         * invokedynamic bootstrap.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed by the caller. A call site whose target
                // has another type is rejected before invokeExact can fail on it.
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
         * Accepts a bootstrap only if it has at least two parameters and the first is a Lookup.
         * The result is passed through an identity handle for the class in arguments[2], which
         * converts it to that type or fails.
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
         * A LinkageError cause is returned as is. Otherwise the exception is mapped to the closest
         * LinkageError subtype, with IncompatibleClassChangeError as the fallback.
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
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself, so the chain is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used by the decryptSiteN methods to let any
         * throwable from a target escape.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
