/*
 * Sets up a plugin's cache file when an instance is built. It finds the jar that holds
 * LoaderBootstrap, creates a settings installer, makes the data folder and a subfolder, then opens
 * a per-plugin CacheFile. It moves older entries to newer keys, turns a text mode into a byte
 * SessionMode ordinal, and saves once if anything changed. Every key, folder name, file suffix and
 * message comes from an 18-entry string table: the static block computes small integer ids and
 * long seeds and fills the encoded table. Each decryptSiteN call lazily links a MutableCallSite,
 * through the bootstrap c, to the caching decrypter a, and keeps the link result, even a failure,
 * in a shared 19-cell atomic array so each site links once.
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

/**
 * Instances hold the loader jar, the settings installer and the cache. The static members are
 * shared by all instances and must be ready before the constructor's first decryptSite call, which
 * class initialisation guarantees because the static block runs first.
 */
public class CacheLoader {
    /**
     * The int and long key fields below are set once in the static block. The ints serve as
     * string-table ids, mode numbers or change flags. The longs are XORed in pairs or passed whole
     * as the seed that a turns into a cipher key.
     */
    private static int xorKey01;
    /**
     * Jar that contains LoaderBootstrap, resolved first in the constructor. If that lookup throws,
     * construction fails, so any built instance has this set.
     */
    private final File loaderFile;
    private static long xorKey02;
    private static long xorKey03;
    private static long xorKey04;
    private static long xorKey05;
    private static int xorKey06;
    private static int xorKey07;
    private static long xorKey08;
    private static int xorKey09;
    private static int xorKey10;
    private static long xorKey11;
    private static int xorKey12;
    private static long xorKey13;
    /**
     * Stays null when the constructor returns early because a folder could not be created;
     * otherwise it is the per-plugin cache, opened and possibly migrated.
     */
    @Getter
    private CacheFile cache;
    private static int xorKey14;
    private static int xorKey15;
    private static int xorKey16;
    private static long xorKey17;
    /**
     * Built before any folder work, so it is set even when the constructor returns early.
     */
    @Getter
    private final PendingFileInstaller settings;
    private static long xorKey18;
    private static long xorKey19;
    private static int xorKey20;
    private static int xorKey21;
    private static int xorKey22;
    private static int xorKey23;
    private static int xorKey24;
    private static long xorKey25;
    /**
     * Base64 text of each encrypted table entry, indexed by the same id that a receives; filled by
     * initStringTables.
     */
    private static String[] encodedStrings;
    private static long xorKey26;
    private static int xorKey27;
    private static int xorKey28;
    private static int xorKey29;
    private static long xorKey30;
    /**
     * Rotating zero by any distance gives zero, so this is id 0, used by decryptSite0. As a field
     * initialiser placed earlier in the class, it is set before the static block runs.
     */
    private static int xorKey31 = (0 >>> 130 | 0 << ~130 + 1) & ~0;
    private static long xorKey32;
    private static int xorKey33;
    private static long xorKey34;
    private static long xorKey35;
    private static long xorKey36;
    private static int xorKey37;
    private static long xorKey38;
    private static long xorKey39;
    private static long xorKey40;
    private static long xorKey41;
    private static long xorKey42;
    private static int xorKey43;
    private static long xorKey44;
    /**
     * Lazily filled plaintext entries. A slot stays null until a first decrypts that id; after
     * that the stored string is returned without touching the cipher.
     */
    private static String[] decodedStrings;
    private static int xorKey45;
    private static long xorKey46;
    private static int xorKey47;
    private static int xorKey48;
    private static int xorKey49;
    private static int xorKey50;
    private static long xorKey51;
    private static long xorKey52;
    private static int xorKey53;
    private static int xorKey54;
    private static int xorKey55;
    private static int xorKey56;
    private static long xorKey57;
    private static int xorKey58;
    private static int xorKey59;

    static {
        // Values come from bit reversal or from rotate expressions x >>> n | x << -n, where Java
        // uses only the low five bits of an int shift distance. For example, 1048576 is 2 to the
        // 20th and 148 mod 32 is 20, so xorKey48 is 1, the id passed by decryptSite1.
        xorKey19 = Long.reverse(-3780382653860646125L);
        xorKey03 = Long.reverse(-7349874591868649472L);
        xorKey48 = 1048576 >>> 148 | 1048576 << ~148 + 1;
        xorKey51 = Long.reverse(-3780382653860646125L);
        xorKey26 = Long.reverse(-7349874591868649472L);
        xorKey22 = Integer.reverse(1073741824);
        xorKey44 = Long.reverse(-3780382653860646125L);
        xorKey05 = Long.reverse(-7349874591868649472L);
        xorKey23 = Integer.reverse(-1073741824);
        xorKey40 = Long.reverse(-3780382653860646125L);
        xorKey08 = Long.reverse(-7349874591868649472L);
        xorKey59 = (65536 >>> 14 | 65536 << ~14 + 1) & ~0;
        xorKey21 = Integer.reverse(-1);
        xorKey36 = Long.reverse(5875334947221697299L);
        xorKey29 = (0 >>> 125 | 0 << -125) & ~0;
        xorKey33 = Integer.reverse(-1610612736);
        xorKey17 = Long.reverse(5875334947221697299L);
        xorKey56 = Integer.reverse(1610612736);
        xorKey46 = Long.reverse(5875334947221697299L);
        xorKey01 = Integer.reverse(-536870912);
        xorKey39 = Long.reverse(5875334947221697299L);
        xorKey43 = 1 >>> 29 | 1 << ~29 + 1;
        xorKey35 = Long.reverse(5875334947221697299L);
        xorKey07 = Integer.reverse(Integer.MIN_VALUE);
        xorKey54 = Integer.reverse(-1879048192);
        xorKey12 = Integer.reverse(-1);
        xorKey13 = Long.reverse(5875334947221697299L);
        xorKey16 = 335544320 >>> 57 | 335544320 << -57;
        xorKey37 = Integer.reverse(-1);
        xorKey52 = Long.reverse(5875334947221697299L);
        xorKey55 = Integer.reverse(-805306368);
        xorKey34 = Long.reverse(-3780382653860646125L);
        xorKey18 = Long.reverse(-7349874591868649472L);
        xorKey24 = (12582912 >>> 244 | 12582912 << -244) & ~0;
        xorKey38 = Long.reverse(5875334947221697299L);
        xorKey10 = Integer.reverse(Integer.MIN_VALUE);
        xorKey58 = Integer.reverse(-1342177280);
        xorKey42 = Long.reverse(-3780382653860646125L);
        xorKey02 = Long.reverse(-7349874591868649472L);
        xorKey49 = Integer.reverse(-1);
        xorKey28 = (3670016 >>> 18 | 3670016 << -18) & ~0;
        xorKey41 = Long.reverse(-3780382653860646125L);
        xorKey25 = Long.reverse(-7349874591868649472L);
        xorKey47 = 0 >>> 66 | 0 << -66;
        xorKey09 = Integer.reverse(-268435456);
        xorKey32 = Long.reverse(5875334947221697299L);
        xorKey45 = (131072 >>> 81 | 131072 << ~81 + 1) & ~0;
        xorKey14 = (262144 >>> 14 | 262144 << -14) & ~0;
        xorKey50 = Integer.reverse(-1);
        xorKey04 = Long.reverse(5875334947221697299L);
        xorKey27 = (16384 >>> 110 | 16384 << -110) & ~0;
        xorKey53 = 1073741828 >>> 30 | 1073741828 << -30;
        xorKey57 = Long.reverse(-3780382653860646125L);
        xorKey11 = Long.reverse(-7349874591868649472L);
        xorKey06 = (16777216 >>> 120 | 16777216 << -120) & ~0;
        xorKey20 = Integer.reverse(1207959552);
        xorKey15 = 2359296 >>> 17 | 2359296 << -17;
        // Both tables must hold the 18 entries that initStringTables writes. 1207959552 has only
        // bits 30 and 27 set, which reverse to bits 1 and 4, giving 18. 2359296 shifted right by
        // 17 also gives 18, because its left-shifted part overflows to zero.
        decodedStrings = new String[xorKey20];
        encodedStrings = new String[xorKey15];
        // Must run last, because it writes into encodedStrings, so both arrays have to exist
        // first.
        initStringTables();
    }

    /**
     * Works in a fixed order: jar location, settings, folders, cache file, migrations, then at
     * most one save. An early return after a failed mkdirs leaves cache null and skips all
     * migration.
     */
    public CacheLoader(PluginWrapper<?> plugin) {
        try {
            // A failure here is rethrown as RuntimeException with the original as its cause, using
            // message entry 0, so nothing else in the constructor runs.
            loaderFile = FileUtils.getJarLocation(LoaderBootstrap.class);
        } catch (Exception e) {
            throw new RuntimeException(decryptSite0((xorKey31), (xorKey19^xorKey03)), e);
        }

        this.settings = new PendingFileInstaller(plugin);

        File pluginFolder = plugin.getDataFolder();
        // mkdirs is only tried for a missing folder. If it returns false, the error is logged and
        // the constructor returns without throwing, leaving cache unset.
        if (!pluginFolder.exists()) {
            if (!pluginFolder.mkdirs()) {
                ErrorLogger.log(decryptSite1((xorKey48), (xorKey51^xorKey26)));
                return;
            }
        }
        // The subfolder name is table entry 2 (Integer.reverse of 2 to the 30th is 2). It follows
        // the same create-or-log-and-return rule as the data folder.
        File folder = new File(pluginFolder, decryptSite2((xorKey22), (xorKey44^xorKey05)));
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                ErrorLogger.log(decryptSite3((xorKey23), (xorKey40^xorKey08)));
                return;
            }
        }

        String name = plugin.getName2();
        File file = new File(folder, name.toLowerCase(Locale.ENGLISH) + decryptSite4((((xorKey59) & (xorKey21))), (xorKey36)));
        // CacheFile receives the name in its original case, while the file on disk uses the
        // lower-cased form.
        this.cache = new CacheFile(name, file);

        // oldfmt starts at zero (a rotation of zero), and each migration below sets it to 1. It
        // serves only as a something-changed flag for the final save.
        int oldfmt = (xorKey29);
        // First rename. When the old key exists, its value is copied to the new key before the old
        // key is removed, so the value exists under one of them at every step. If both keys exist,
        // the old value overwrites the new one.
        if (cache.contains(decryptSite5((xorKey33), (xorKey17)))) {
            cache.set(decryptSite6((xorKey56), (xorKey46)), cache.get(decryptSite7((xorKey01), (xorKey39))));
            cache.remove(decryptSite8((xorKey43), (xorKey35)));
            // Integer.reverse of Integer.MIN_VALUE moves the top bit to bit 0, giving 1.
            oldfmt = (xorKey07);
        }
        // Second rename, using the same copy-then-remove steps. It is checked independently of the
        // first, so both can apply in one load. The masks with xorKey12 and xorKey37, both -1,
        // leave the ids unchanged.
        if (cache.contains(decryptSite9((((xorKey54) & (xorKey12))), (xorKey13)))) {
            cache.set(decryptSite10((((xorKey16) & (xorKey37))), (xorKey52)), cache.get(decryptSite11((xorKey55), (xorKey34^xorKey18))));
            cache.remove(decryptSite12((xorKey24), (xorKey38)));
            oldfmt = (xorKey10);
        }

        // Converts a mode stored as text into a SessionMode ordinal byte. A null result from
        // getString skips the whole block.
        String modeName = cache.getString(decryptSite13((xorKey58), (xorKey42^xorKey02)));
        if (modeName != null) {
            // mode starts at -1 (Integer.reverse of -1), which matches neither case in the second
            // switch, so an unrecognised name leaves the cache untouched.
            int mode = xorKey49;
            // The hash switch only narrows the choice; equals then confirms the exact text, so a
            // different string with a colliding hash still ends with mode -1.
            switch (modeName.hashCode()) {
                case -892499141:
                    if (modeName.equals(decryptSite14((xorKey28), (xorKey41^xorKey25)))) {
                        // xorKey47 is a rotation of zero, so this selects mode 0.
                        mode = xorKey47;
                    }
                    break;
                case -224813765:
                    if (modeName.equals(decryptSite15((xorKey09), (xorKey32)))) {
                        // 131072 is 2 to the 17th and 81 mod 32 is 17, so the rotation yields mode
                        // 1.
                        mode = xorKey45;
                    }
                    break;
                default:
                    break;
            }
            // The stored byte is a SessionMode ordinal, so reordering SessionMode constants would
            // change the meaning of bytes already saved. Each branch also sets oldfmt to 1: 2 to
            // the 14th rotated right by 110 mod 32, which is 14, and 2 to the 24th rotated right
            // by 120 mod 32, which is 24.
            switch (mode) {
                case 0:
                    cache.setByte(decryptSite16((((xorKey14) & (xorKey50))), (xorKey04)), (byte) SessionMode.PRIMARY.ordinal()); oldfmt = (xorKey27);
                    break;
                case 1:
                    cache.setByte(decryptSite17((xorKey53), (xorKey57^xorKey11)), (byte) SessionMode.SECONDARY.ordinal()); oldfmt = (xorKey06);
                    break;
                default:
                    break;
            }
        }

        // Saves only when a rename or mode conversion happened, so an already current cache file
        // is not rewritten on every load.
        if (oldfmt != 0) {
            cache.save();
        }
    }

    /**
     * Builds a cipher from a fixed seed, then fills encodedStrings by running a helper over each
     * literal. With count set to 1 the loop runs once, so the case 0 branch writes all 18 slots.
     * Any Throwable is rethrown unchanged; because this runs from the static block, a non-Error
     * failure reaches callers as ExceptionInInitializerError.
     */
    private static void initStringTables() {
        try {
        xorKey30 = -3977125360163188269L;
        // The seed is XORed with the same fixed mask that a uses, then split into eight key bytes.
        long key = xorKey30 ^ 0xe98e837ebf3b78d4L;
        Cipher c = Cipher.getInstance(new String(new byte[]{(byte) (26+42), (byte) (9+60), (byte) (29+54), (byte) (43+4), (byte) (28+39), (byte) (44+22), 67, (byte) (25+22), (byte) (48+32), (byte) (74+1), (byte) (56+11), 83, (byte) (29+24), (byte) (2+78), (byte) (72+25), (byte) (65+35), (byte) (12+88), (byte) (72+33), (byte) (78+32), (byte) (66+37)}, StandardCharsets.UTF_8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (32+37), 83}, StandardCharsets.UTF_8));
        // Bytes are taken most significant first. Shifting left by z*8 drops the top z bytes, and
        // >>> 56 keeps the next one, so keyb[1] holds bits 55 to 48 and keyb[7] holds bits 7 to 0.
        byte[] keyb = new byte[8]; keyb[0] = (byte)((key >>> 56)); for (int z = 1; z < 8; z++) { keyb[z] = (byte)(((key << z*8) >>> 56)); }
        // DESKeySpec reads the eight bytes of keyb, and the IV is a fresh eight-byte array.
        c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyb)), new IvParameterSpec(new byte[8]));
        String[] result = encodedStrings;
        int count = 1;
        for (int i = 0; i < count; i++) {
            switch (i) {
                case 0:
                    // Each helper takes a literal, a byte and an int. Slots 5 and 7, slots 9, 11
                    // and 12, and slots 13 and 16 share literals but go through different helpers
                    // or arguments, so their entries need not be equal.
                    result[0] = (StringDecoderA5.B("\u0102\u00d9\u0102\u011c\u010f\u00e7\u00f4\u00f5\u00ff\u010e\u00fd\u010e\u011e\u00e1\u0110\u0119\u011e\u011d\u0113\u0106\u0109\u011a\u0103\u0101\u0126\u0106\u0126\u0124\u010a\u00ec\u0132\u0114\u00f0\u00f1\u0116\u013a\u0139\u0109\u013a\u00fb\u0138\u0141\u00fb\u0136\u012f\u0132\u0106\u0147\u0112\u0120\u013c\u010b\u0115\u0144\u014b\u012d\u0107\u012d\u010a\u013d\u011f\u0143\u012b\u0157", (byte)16, 66));
                    result[1] = (StringDecoderH.F("\u0521\u053e\u0518\u0548\u053f\u0547\u053b\u0518\u053e\u052b\u0529\u052e\u0528\u050d\u0552\u0511\u050f\u0508\u0531\u0520\u053a\u0528\u055a\u051c\u054c\u051b\u055e\u051e\u0533\u053c\u053e\u054f\u053b\u055c\u055b\u0522\u053f\u053b\u055c\u0539\u055f\u056b\u052f\u0528\u0539\u056b\u053e\u0564\u0533\u0567\u0577\u0538\u0575\u054b\u056b\u0557\u057e\u0550\u054d\u0570\u055c\u054c\u0557\u056f", (byte)16, 70));
                    result[2] = (StringDecoderD.F("\u053e\u052f\u0543\u0519\u0516\u0506\u0547\u0516\u0519\u0541\u0523\u0514", (byte)16, 70));
                    result[3] = (StringDecoderG.A("\u00f4\u0111\u00eb\u011b\u0112\u011a\u010e\u00eb\u0111\u00fe\u00fc\u0101\u00fb\u00e0\u0125\u00e4\u00e2\u00db\u0104\u00f3\u010d\u00fb\u012d\u00ef\u011f\u00ee\u0131\u00f1\u0106\u010f\u0111\u0122\u0136\u0101\u012b\u012c\u010d\u0138\u0110\u011b\u013e\u011d\u0134\u012c\u013b\u0133\u0115\u0122\u0141\u0136\u010a\u0126\u0121\u0107\u0100\u0124\u013f\u011c\u0125\u013b\u011e\u014e\u014e\u012a", (byte)16, 65));
                    result[4] = (StringDecoderB2.B("\u00cf\u010c\u00f3\u011c\u00fc\u00d4\u00ea\u0118\u00ed\u011a\u011c\u00e7", (byte)16, 66));
                    result[5] = (StringDecoderC2.A("\u0117\u00f7\u0117\u00d4\u010e\u00dc\u0115\u010f\u0120\u010b\u0102\u0114\u0122\u00dc\u00f8\u0113\u0107\u0101\u0114\u00e3\u0102\u00f5\u00f2\u00f3", (byte)16, 65));
                    result[6] = (StringDecoderH.A("\u00d5\u00f1\u0105\u00ed\u00e8\u010b\u00dd\u00fb\u0120\u00db\u00fb\u00dc\u011c\u00fd\u0115\u0110\u0116\u0125\u0118\u0117\u00eb\u011b\u00f2\u00f3", (byte)16, 65));
                    result[7] = (StringDecoderB4.A("\u0117\u00f7\u0117\u00d4\u010e\u00dc\u0115\u010f\u0120\u010b\u0102\u0114\u0122\u00dc\u00f8\u0113\u0107\u0101\u0114\u00e3\u0102\u00f5\u00f2\u00f3", (byte)16, 65));
                    result[8] = (StringDecoderK.C("\u045d\u043d\u045d\u041a\u0454\u0422\u045b\u0455\u0466\u0451\u0448\u045a\u0468\u0422\u043e\u0459\u044d\u0447\u045a\u0429\u0448\u043b\u0438\u0439", (byte)16, 67));
                    result[9] = (StringDecoderA4.F("\u051c\u0513\u0537\u0549\u0509\u0508\u0502\u0520\u051d\u0520\u050b\u0522\u053c\u0511\u052a\u0531\u054f\u0512\u0558\u052f\u0527\u0532\u051f\u0520", (byte)16, 70));
                    result[10] = (StringDecoderB5.A("\u0109\u00f5\u0105\u00d8\u00d5\u0118\u00f7\u00eb\u0112\u011c\u0110\u00dc\u0100\u011b\u0113\u011e\u00f9\u00e8\u00f4\u0100\u0116\u00f5\u00f2\u00f3", (byte)16, 65));
                    result[11] = (StringDecoderB4.F("\u051c\u0513\u0537\u0549\u0509\u0508\u0502\u0520\u051d\u0520\u050b\u0522\u053c\u0511\u052a\u0531\u054f\u0512\u0558\u052f\u0527\u0532\u051f\u0520", (byte)16, 70));
                    result[12] = (StringDecoderE.E("\u051c\u0513\u0537\u0549\u0509\u0508\u0502\u0520\u051d\u0520\u050b\u0522\u053c\u0511\u052a\u0531\u054f\u0512\u0558\u052f\u0527\u0532\u051f\u0520", (byte)16, 69));
                    result[13] = (DescriptorDecoder2.D("\u041b\u0437\u044b\u0433\u042e\u0451\u0423\u0441\u0466\u0421\u0441\u0422\u0462\u0443\u045b\u0456\u045c\u046b\u045e\u045d\u0431\u0461\u0438\u0439", (byte)16, 68));
                    result[14] = (StringDecoderB5.D("\u0456\u0430\u0458\u044c\u041d\u041e\u045b\u0457\u041f\u043d\u0444\u042d", (byte)16, 68));
                    result[15] = (StringDecoderB.F("\u0535\u0518\u0542\u0516\u0545\u0549\u0542\u0515\u0538\u0517\u0543\u052e\u053f\u054b\u054d\u052c\u0529\u0547\u0542\u052e\u0546\u0558\u051f\u0520", (byte)16, 70));
                    result[16] = (StringDecoderB2.D("\u041b\u0437\u044b\u0433\u042e\u0451\u0423\u0441\u0466\u0421\u0441\u0422\u0462\u0443\u045b\u0456\u045c\u046b\u045e\u045d\u0431\u0461\u0438\u0439", (byte)16, 68));
                    result[17] = (StringDecoderH.B("\u00d5\u00f1\u0105\u00ed\u00e8\u010b\u00dd\u00fb\u0120\u00db\u00fb\u00dc\u011c\u00fd\u0115\u0110\u0116\u0125\u0118\u0117\u00eb\u011b\u00f2\u00f3", (byte)16, 66));
                    break;
                case 1:
                    result[0] = (DebugMessages.F("\u052f\u0506\u052f\u0549\u053c\u0514\u0521\u0522\u052c\u053b\u052a\u053b\u054b\u050e\u053d\u0546\u054b\u054a\u0540\u0533\u0536\u0547\u0530\u052e\u0553\u0533\u0553\u0551\u0537\u0519\u055f\u0541\u051d\u051e\u0543\u0567\u0566\u0536\u0567\u0528\u0565\u056e\u0528\u0563\u055c\u055f\u0533\u0574\u053f\u054d\u0569\u0538\u0542\u0568\u054d\u0550\u0554\u054f\u057a\u0576\u0558\u0570\u0573\u0580\u057c\u0579\u0573\u0552\u0579\u0552\u057b\u0555\u0582\u058a\u0567\u0554", (byte)16, 70));
                    result[1] = (StringDecoderA5.C("\u043a\u0457\u0431\u0461\u0458\u0460\u0454\u0431\u0457\u0444\u0442\u0447\u0441\u0426\u046b\u042a\u0428\u0421\u044a\u0439\u0453\u0441\u0473\u0435\u0465\u0434\u0477\u0437\u044c\u0455\u0457\u0468\u0454\u0475\u0474\u043b\u0458\u0454\u0475\u0452\u0478\u0484\u0448\u0441\u0452\u0484\u0457\u047d\u044c\u0480\u0490\u0451\u048e\u045f\u0490\u0455\u0473\u044d\u0451\u0487\u0476\u0464\u0476\u048a\u0469\u0493\u0491\u046e\u0479\u0490\u04a5\u0495\u0471\u0465\u0478\u046d", (byte)16, 67));
                    result[2] = (DescriptorDecoder2.B("\u00f4\u0109\u00d6\u00ec\u00d5\u00cf\u010c\u0114\u010f\u0121\u00e1\u00e7", (byte)16, 66));
                    result[3] = (StringDecoderN.B("\u00f4\u0111\u00eb\u011b\u0112\u011a\u010e\u00eb\u0111\u00fe\u00fc\u0101\u00fb\u00e0\u0125\u00e4\u00e2\u00db\u0104\u00f3\u010d\u00fb\u012d\u00ef\u011f\u00ee\u0131\u00f1\u0106\u010f\u0111\u0122\u0136\u0101\u012b\u012c\u010d\u0138\u0110\u011b\u013e\u011d\u0134\u012c\u013b\u0133\u0115\u0122\u0141\u0136\u010a\u0126\u0121\u014e\u0100\u0141\u012b\u0140\u013a\u014c\u010e\u0115\u014a\u0141", (byte)16, 66));
                    result[4] = (StringDecoderB4.B("\u00ed\u00f7\u00fa\u00d9\u0104\u00f2\u0116\u00ed\u00e0\u011d\u00d9\u00e7", (byte)16, 66));
                    result[5] = (StringDecoderA5.C("\u045d\u043d\u045d\u041a\u0454\u0422\u045b\u0455\u0466\u0451\u0450\u0460\u0440\u0442\u0438\u0456\u0461\u0458\u0429\u044a\u0445\u0473\u046d\u0433\u0452\u0460\u0430\u044d\u0430\u0432\u0477\u0473", (byte)16, 67));
                    result[6] = (StringDecoderA.A("\u00d5\u00f1\u0105\u00ed\u00e8\u010b\u00dd\u00fb\u0120\u00db\u00fa\u011a\u0121\u00fd\u0114\u0120\u011f\u00f4\u0115\u011c\u0127\u00ea\u0122\u011a\u00ed\u00e7\u0107\u011d\u0132\u010e\u012f\u0122", (byte)16, 65));
                    result[7] = (Cipher8.C("\u045d\u043d\u045d\u041a\u0454\u0422\u045b\u0455\u0466\u0451\u0451\u0434\u043f\u0444\u041e\u045c\u0425\u0444\u0427\u043a\u0450\u044e\u0466\u046c\u045f\u0435\u044e\u046a\u0474\u047c\u042e\u044a", (byte)16, 67));
                    result[8] = (StringDecoderB3.F("\u0544\u0524\u0544\u0501\u053b\u0509\u0542\u053c\u054d\u0538\u0537\u0528\u053a\u0551\u0548\u0551\u050f\u052e\u0548\u0550\u0554\u0519\u0549\u0547\u0552\u0514\u051c\u0541\u054e\u0562\u0534\u051a", (byte)16, 70));
                    result[9] = (StringDecoderB5.F("\u051c\u0513\u0537\u0549\u0509\u0508\u0502\u0520\u051d\u0520\u050d\u0541\u0529\u054c\u054c\u052e\u0530\u054a\u0538\u0530\u0538\u0522\u051f\u0520", (byte)16, 70));
                    result[10] = (StringDecoderC.D("\u044f\u043b\u044b\u041e\u041b\u045e\u043d\u0431\u0458\u0462\u0456\u045d\u0420\u0448\u0446\u0437\u0443\u044d\u045d\u045d\u044e\u0471\u0438\u0439", (byte)16, 68));
                    result[11] = (StringDecoderD.C("\u0435\u042c\u0450\u0462\u0422\u0421\u041b\u0439\u0436\u0439\u0426\u0460\u046b\u0456\u042b\u0436\u045c\u044e\u0463\u045e\u0462\u044b\u0438\u0439", (byte)16, 67));
                    result[12] = (StringDecoderB.A("\u00ef\u00e6\u010a\u011c\u00dc\u00db\u00d5\u00f3\u00f0\u00f3\u00dd\u010c\u0104\u0125\u0107\u00e7\u0127\u00f4\u011f\u010b\u00fc\u011b\u00f2\u00f3", (byte)16, 65));
                    result[13] = (StringDecoderD.B("\u00d5\u00f1\u0105\u00ed\u00e8\u010b\u00dd\u00fb\u0120\u00db\u00fd\u00fe\u00db\u00d7\u00fc\u0112\u00e6\u0113\u00f3\u012b\u012b\u00ea\u0127\u00fd\u0122\u010a\u0131\u0102\u011c\u0100\u00ef\u0104", (byte)16, 66));
                    result[14] = (StringDecoderI.C("\u0436\u041d\u0438\u0434\u0437\u0435\u0423\u0434\u044f\u0430\u0469\u045a\u0453\u045d\u0449\u0426\u044a\u044f\u044f\u045f\u0450\u0461\u0438\u0439", (byte)16, 67));
                    result[15] = (StringDecoderJ.E("\u0535\u0518\u0542\u0516\u0545\u0549\u0542\u0515\u0538\u0517\u0544\u0528\u0526\u054f\u054a\u052a\u0527\u0555\u0541\u0544\u050b\u0522\u051f\u0520", (byte)16, 69));
                    result[16] = (StringDecoderB5.A("\u00d5\u00f1\u0105\u00ed\u00e8\u010b\u00dd\u00fb\u0120\u00db\u00fb\u010b\u00f0\u00e5\u0121\u0111\u0104\u0128\u00e0\u00f5\u00eb\u0128\u00ea\u012e\u0108\u010b\u010f\u012b\u00ec\u0116\u0128\u010b", (byte)16, 65));
                    result[17] = (StringDecoderC4.A("\u00d5\u00f1\u0105\u00ed\u00e8\u010b\u00dd\u00fb\u0120\u00db\u00fa\u011a\u0121\u00fd\u0114\u0120\u011f\u00f4\u0115\u011c\u0127\u00ec\u011a\u0128\u0126\u011e\u0128\u00fd\u00fc\u0102\u0109\u011f", (byte)16, 65));
                    break;
                case 2:
                    result[0] = (DescriptorDecoder2.A("\u010d\u00d5\u010c\u0111\u00d2\u0111\u0106\u0114\u010c\u00f7\u011e\u00f2\u011b\u0119\u0119\u00e6\u00f0\u00f7\u0103\u00fc\u0123\u0105\u00f2\u00f3", (byte)16, 65));
                    break;
                case 4:
                    result[0] = (StringDecoderE.D("\u0449\u042f\u0441\u0413\u0450\u0441\u044d\u0437\u043d\u045a\u043c\u0469\u0434\u0442\u0455\u044d\u044f\u0442\u044e\u0451\u0431\u0466\u043f\u0464\u0432\u044c\u0435\u0476\u0462\u046a\u0435\u0476", (byte)16, 68));
                    break;
            }
        }
        } catch (Throwable ___t) {
            // rethrow passes checked exceptions from cipher setup through a method that declares
            // none.
            throw rethrow(___t);
        }
    }

    // Decrypts entry id of the string table once and caches it; bound by its name "a" from c.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 89 and then with the shared mask, so call-site seeds go through
        // one step more than the static-block seed. The key is computed on every call, even when
        // the entry is already cached.
        long key = (seed^89L)^0xe98e837ebf3b78d4L;
        // Decryption runs once per id, and later calls return the stored string. An id outside 0
        // to 17 throws ArrayIndexOutOfBoundsException.
        if (decodedStrings[id] == null) {
            Cipher c; SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{(byte) (29+39), (byte) (11+58), (byte) (60+23), 47, (byte) (55+12), (byte) (54+12), (byte) (62+5), (byte) (18+29), (byte) (66+14), (byte) (65+10), (byte) (14+53), (byte) (3+80), (byte) (11+42), (byte) (57+23), (byte) (77+20), (byte) (13+87), (byte) (69+31), (byte) (30+75), (byte) (55+55), 103}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (28+40), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing algorithm becomes an unchecked RuntimeException. The checked
                // exceptions this method declares come from key creation, init and doFinal below.
                throw new RuntimeException(StringDecoderC.B("\u01a8\u01b5\u01b4\u0177\u01b7\u01b3\u01ae\u01b7\u01c2\u01b1\u017e\u01b1\u01bf\u01c6\u01bc\u01b6\u01c4\u01ca\u0186\u0501\u0512\u0512\u0516\u051a\u050e\u0526\u0524\u0518\u04f5\u04f6\u0524\u0521\u0523\u052a", (byte)99, 66));
            }
            byte[] keyb = new byte[8]; keyb[0] = (byte)((key >>> 56)); for (int z = 1; z < 8; z++) { keyb[z] = (byte)(((key << z*8) >>> 56)); }
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyb)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to cipher bytes, decrypted in one doFinal, and read as
            // UTF-8 before it is cached.
            decodedStrings[id] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }
        return decodedStrings[id];
    }

    /**
     * Throws any Throwable without wrapping it. The cast to T is erased, so the compiler accepts
     * checked exceptions here; the RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Every decryptSiteN follows this pattern with its own cell: cell 0 here, cells 2 to 18 for
     * sites 1 to 17, and cell 1 for the bootstrap handle. The first call links a call site or
     * records the LinkageError, and every later call reuses that cell.
     */
    private static String decryptSite0(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The name reaches c, which uses it only in its error message. The type
                // (int,long)String must match the target that c builds, or createSite raises a
                // BootstrapMethodError, which is a LinkageError and so is caught below.
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType());
                linkage = CallSiteLinkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                // Recording the error means a failed link is not retried; linkage.get() rethrows
                // the same error on every later call.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call's static types to be exactly int, long and String, which
            // the cast and the parameter types provide. The target is a, so key0 is the table id
            // and key1 the seed.
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            // Exceptions from a, including its checked crypto exceptions, pass through without
            // being declared.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Finds the handle to c once and caches it in cell 1; all decryptSiteN methods share it.
     * Reflective failures are turned by failure into the matching LinkageError, so they are cached
     * like other link errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(CacheLoader.class, "c", bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the recorded error if the lookup failed.
        return (MethodHandle) linkage.get();
    }

    /**
     * Must match the signature of c exactly, since findStatic needs return type Object and
     * parameters Lookup, String and MethodType.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Signature of every decryptSiteN method, and the type each created call site is checked
     * against.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2, id 1: the message logged when the data folder cannot be created.
     */
    private static String decryptSite1(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType());
                linkage = CallSiteLinkage.keep(2, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 3, id 2: the subfolder name under the data folder.
     */
    private static String decryptSite2(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType());
                linkage = CallSiteLinkage.keep(3, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 4: the message logged when the subfolder cannot be created.
     */
    private static String decryptSite3(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType());
                linkage = CallSiteLinkage.keep(4, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 5, id 4: the suffix appended to the lower-cased plugin name to form the cache file
     * name.
     */
    private static String decryptSite4(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType());
                linkage = CallSiteLinkage.keep(5, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 6: the key tested for the first rename. Sites 7 and 8 read and remove a key with their
     * own ids.
     */
    private static String decryptSite5(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType());
                linkage = CallSiteLinkage.keep(6, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 7: the key that receives the copied value in the first rename.
     */
    private static String decryptSite6(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType());
                linkage = CallSiteLinkage.keep(7, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 8: the key read for the value copied in the first rename.
     */
    private static String decryptSite7(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptType());
                linkage = CallSiteLinkage.keep(8, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 9: the key removed after the first rename's copy.
     */
    private static String decryptSite8(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decryptType());
                linkage = CallSiteLinkage.keep(9, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 10: the key tested for the second rename.
     */
    private static String decryptSite9(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", decryptType());
                linkage = CallSiteLinkage.keep(10, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 11: the key that receives the copied value in the second rename.
     */
    private static String decryptSite10(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", decryptType());
                linkage = CallSiteLinkage.keep(11, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 12: the key read for the second rename's value.
     */
    private static String decryptSite11(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", decryptType());
                linkage = CallSiteLinkage.keep(12, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 13: the key removed after the second rename's copy.
     */
    private static String decryptSite12(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", decryptType());
                linkage = CallSiteLinkage.keep(13, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 14: the key whose string value decides the session mode.
     */
    private static String decryptSite13(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", decryptType());
                linkage = CallSiteLinkage.keep(14, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 15: the text compared for mode 0.
     */
    private static String decryptSite14(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", decryptType());
                linkage = CallSiteLinkage.keep(15, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(15, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 16: the text compared for mode 1.
     */
    private static String decryptSite15(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", decryptType());
                linkage = CallSiteLinkage.keep(16, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(16, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 17: the key written with the PRIMARY ordinal.
     */
    private static String decryptSite16(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", decryptType());
                linkage = CallSiteLinkage.keep(17, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(17, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 18, the last cell: the key written with the SECONDARY ordinal.
     */
    private static String decryptSite17(int key0, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", decryptType());
                linkage = CallSiteLinkage.keep(18, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(18, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Bootstrap for the string call sites; binds each one to the static method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a using a method type parsed from a descriptor string with this class's loader,
        // then adapts it with asType to the type the site requested, and wraps it in a
        // MutableCallSite.
        try {
            MethodHandle m = lookup.findStatic(CacheLoader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderI.F("\u051b\u053d\u053f\u051f\u0543\u0562\u055a\u0570\u055c\u052b\u0569\u055f\u056d\u0567\u0530\u0555\u0577\u0576\u056e\u0574\u056e\u0543", (byte)55, 70), CacheLoader.class.getClassLoader()));
            return new MutableCallSite(m.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the site and its
            // type; createSite then wraps it in BootstrapMethodError.
            throw new RuntimeException(StringDecoderC4.C("\u04bd\u04ca\u04c9\u048c\u04cc\u04c8\u04c3\u04cc\u04d7\u04c6\u0493\u04c6\u04d4\u04db\u04d1\u04cb\u04d9\u04df\u049b\u0816\u0827\u0827\u082b\u082f\u0823\u083b\u0839\u082d\u080a\u080b\u0839\u0836\u0838\u083f\u04b6", (byte)55, 67) + name + Cipher8.E("\u052d", (byte)55, 69) + type.toString(), e);
        }
    }

    /**
     * Holds one link result per cell: either a value (a CallSite or a MethodHandle) or the
     * LinkageError from creating it. Instances never change, and the shared array lets racing
     * threads agree on a single result.
     */
    private static final class CallSiteLinkage {
        /**
         * 19 cells: cell 0 and cells 2 to 18 for the 18 decrypt sites, and cell 1 for the
         * bootstrap handle. Any index of 19 or more throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(19);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell. If another thread linked first, its
         * result is returned instead of the one just built, and the losing call site is dropped.
         */
        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        /**
         * The error is checked first, so a failed cell rethrows on every access rather than
         * returning a null value.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * args holds the lookup, name and type in that order, so args[2] is the requested
         * MethodType that the target's type is compared with. Errors pass through unchanged; any
         * other Throwable, including both checks here, is wrapped in BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    ClassCastException bad = new ClassCastException();
                    throw bad;
                }
                if (!(((CallSite)result).getTarget().type().equals(args[2]))) {
                    WrongMethodTypeException bad = new WrongMethodTypeException();
                    throw bad;
                }
                return result;
            } catch (Error cause) {
                throw cause;
            } catch (Throwable cause) {
                BootstrapMethodError error = new BootstrapMethodError(cause);
                throw error;
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. It invokes the
         * bootstrap, then passes the result through identity on the class in args[2], which adapts
         * it to that class; failures are wrapped as in createSite.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    BootstrapMethodError bad = new BootstrapMethodError();
                    throw bad;
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error cause) {
                throw cause;
            } catch (Throwable cause) {
                BootstrapMethodError error = new BootstrapMethodError(cause);
                throw error;
            }
        }

        /**
         * Maps a reflective failure to the LinkageError the JVM would raise: a LinkageError cause
         * is returned as it is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                LinkageError error = (LinkageError) cause.getCause();
                return error;
            }
            LinkageError linkage = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(cause.getMessage());
            }
            // The original cause, or the exception itself when it has none, is kept as the cause
            // so the reason is not lost.
            linkage.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkage;
        }

        /**
         * Same erasure technique as rethrow: the failure is thrown as it is, whether checked or
         * not.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
    /**
     * Returns the jar location resolved in the constructor.
     */
    @SuppressWarnings("all")
    public File getLoaderFile() {
        return this.loaderFile;
    }
}
