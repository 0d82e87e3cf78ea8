/*
 * Sets up a HikariConfig connection pool from a ServerEntry, taking the driver class name, the
 * JDBC URL fragments and twelve default property pairs from strings that are kept encrypted until
 * first use. The static initializer computes the slot numbers and seeds, sizes two 28-slot arrays
 * and fills encryptedStrings through initStrings. Every string lookup goes through a siteN helper.
 * On its first call that helper links a MutableCallSite built by the bootstrap method c, then
 * invokes the site's target with a slot index and a seed. The method a has the matching (int,
 * long) -> String shape; it Base64-decodes and DES-decrypts a slot and caches the text in
 * decryptedStrings. CallSiteCell keeps each linked site, or the LinkageError that stopped it, in a
 * shared atomic array, so each site is resolved at most once.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Overrides four hooks of AbstractPoolConfig: driverClassName, configure, buildJdbcUrl and
 * applyProperties. The constructor is private, so instances come only from the create and create2
 * factories.
 */
public class DatabaseConfigurer extends AbstractPoolConfig {
    /**
     * The int offsets below become slot numbers into encryptedStrings and decryptedStrings once
     * the static block runs. Where a mask exists, it is ANDed with its offset before use.
     */
    private static int entry10KeyOffset;
    /**
     * The long seeds are XORed in pairs, or used alone, to form the seed passed to the decrypting
     * lookup. Every SeedA holds the same reversed constant, and so does every SeedB and every
     * single Seed, so at most two distinct seed values reach the lookup.
     */
    private static long urlPrefixSeed;
    private static long entry3ValueSeedB;
    private static int entry7ValueOffset;
    private static long entry4KeySeedB;
    private static int urlPrefixOffset;
    private static int entry11KeyMask;
    private static long urlMiddleSeedA;
    private static long entry1ValueSeedB;
    private static long entry0KeySeedB;
    private static long entry4KeySeedA;
    private static int entry2KeyOffset;
    private static int entry0KeyOffset;
    private static long urlSuffixSeedA;
    private static int entry1KeyOffset;
    private static int entry10KeyMask;
    private static int entry3ValueOffset;
    private static long entry0KeySeedA;
    private static int entry1ValueOffset;
    private static long entry2ValueSeedB;
    private static long entry2ValueSeedA;
    private static long entry0ValueSeedB;
    private static long entry7ValueSeedB;
    private static int entry5KeyOffset;
    private static int entry4ValueMask;
    private static long entry11KeySeed;
    /**
     * Assigned inside initStrings rather than in the static block; a derives its key from its seed
     * argument instead of from this field.
     */
    private static long cipherKeySeed;
    private static long entry9ValueSeedA;
    private static long entry4ValueSeed;
    private static int urlMiddleOffset;
    private static long entry10ValueSeedA;
    private static long entry9KeySeedA;
    private static int entry9ValueOffset;
    private static long driverNameSeedA;
    /**
     * Evaluates to 28: 224 >>> 3 is 28, and 224 << 29 shifts every set bit out. It sizes
     * encryptedStrings.
     */
    private static int encryptedStringCount;
    private static long entry1KeySeedB;
    private static long entry2KeySeedA;
    private static long entry7KeySeedA;
    private static long entry1ValueSeedA;
    private static long entry10ValueSeedB;
    private static long entry0ValueSeedA;
    private static int entry10ValueOffset;
    private static long entry8ValueSeed;
    private static long entry6KeySeed;
    private static long urlMiddleSeedB;
    private static int urlSuffixOffset;
    private static int entry11ValueOffset;
    /**
     * Evaluates to 28, because Integer.reverse of 0x38000000 sets bits 2, 3 and 4 (4 + 8 + 16).
     * The decrypted cache therefore matches encryptedStrings, and both arrays share slots 0 to 27.
     */
    private static int decryptedStringCount;
    private static int entry3KeyOffset;
    private static long entry3ValueSeedA;
    private static int entry9KeyOffset;
    private static int entry2ValueOffset;
    private static long entry1KeySeedA;
    private static int entry4KeyOffset;
    private static int entry6ValueOffset;
    private static long urlSuffixSeedB;
    private static long entry11ValueSeed;
    private static int entry5ValueOffset;
    private static long entry2KeySeedB;
    private static long driverNameSeedB;
    private static long entry5ValueSeedA;
    private static int entry8ValueOffset;
    private static int entry0ValueOffset;
    private static int urlPrefixMask;
    private static long entry6ValueSeed;
    private static int entry4ValueOffset;
    private static int entry5KeyMask;
    private static long entry9ValueSeedB;
    private static int entry6KeyOffset;
    private static long entry3KeySeed;
    private static long entry5KeySeed;
    private static long entry5ValueSeedB;
    private static long entry10KeySeed;
    private static long entry7KeySeedB;
    private static int entry8KeyOffset;
    /**
     * Integer.reverse(0) is 0, so driverClassName asks for slot 0.
     */
    private static int driverNameIndex = Integer.reverse(0);
    private static int entry11KeyOffset;
    /**
     * One Base64 ciphertext per slot. initStrings writes the slots and a reads them, by the same
     * index that decryptedStrings uses.
     */
    private static String[] encryptedStrings;
    private static long entry7ValueSeedA;
    private static long entry9KeySeedB;
    /**
     * Decrypted cache indexed like encryptedStrings. A null slot means a has not yet produced that
     * string.
     */
    private static String[] decryptedStrings;
    private static long entry8KeySeedA;
    private static int entry7KeyOffset;
    private static long entry8KeySeedB;

    static {
        // These assignments run in textual order, ahead of the array creation and initStrings at
        // the end. In the rotations, Java masks int shift distances to five bits, so x >>> n | x
        // << -n rotates x right by n & 31.
        driverNameSeedA = Long.reverse(8153199331479832362L);
        driverNameSeedB = Long.reverse(2017612633061982208L);
        // 68 & 31 is 4, so 16 >>> 4 gives 1 and 16 << 28 overflows to 0. The offset is 1, and
        // ANDing it with urlPrefixMask (Integer.reverse(-1), which is -1) keeps it at 1.
        urlPrefixOffset = (16 >>> 68 | 16 << -68) & ~0;
        urlPrefixMask = Integer.reverse(-1);
        urlPrefixSeed = Long.reverse(7864968955328120618L);
        // Integer.reverse moves bit 30 of 1073741824 to bit 1, giving 2, the slot read between the
        // entry name and port.
        urlMiddleOffset = Integer.reverse(1073741824);
        urlMiddleSeedA = Long.reverse(8153199331479832362L);
        urlMiddleSeedB = Long.reverse(2017612633061982208L);
        // 98304 is 3 * 2^15 and 47 & 31 is 15, so the right shift yields 3. The left shift by 17
        // pushes every bit out, which leaves slot 3.
        urlSuffixOffset = (98304 >>> 47 | 98304 << -47) & ~0;
        urlSuffixSeedA = Long.reverse(8153199331479832362L);
        urlSuffixSeedB = Long.reverse(2017612633061982208L);
        // Reversing 2^29 gives 2^2, so entry 0's key is slot 4. The entry slots then climb by one,
        // with each key followed by its value, up to 27.
        entry0KeyOffset = Integer.reverse(536870912);
        entry0KeySeedA = Long.reverse(8153199331479832362L);
        entry0KeySeedB = Long.reverse(2017612633061982208L);
        // 2560 is 5 * 2^9 and 201 & 31 is 9, giving slot 5 for entry 0's value.
        entry0ValueOffset = (2560 >>> 201 | 2560 << -201) & ~0;
        entry0ValueSeedA = Long.reverse(8153199331479832362L);
        entry0ValueSeedB = Long.reverse(2017612633061982208L);
        // ~190 + 1 equals -190, the same left distance the other rotations write with a minus
        // sign. 0x80000001 rotated right by 30 gives 2 | 4, which is 6.
        entry1KeyOffset = -2147483647 >>> 190 | -2147483647 << ~190 + 1;
        entry1KeySeedA = Long.reverse(8153199331479832362L);
        entry1KeySeedB = Long.reverse(2017612633061982208L);
        entry1ValueOffset = (917504 >>> 177 | 917504 << -177) & ~0;
        entry1ValueSeedA = Long.reverse(8153199331479832362L);
        entry1ValueSeedB = Long.reverse(2017612633061982208L);
        entry2KeyOffset = (1048576 >>> 145 | 1048576 << ~145 + 1) & ~0;
        entry2KeySeedA = Long.reverse(8153199331479832362L);
        entry2KeySeedB = Long.reverse(2017612633061982208L);
        // 0x90000000 has bits 31 and 28 set; reversed, these become bits 0 and 3, giving 9.
        entry2ValueOffset = Integer.reverse(-1879048192);
        entry2ValueSeedA = Long.reverse(8153199331479832362L);
        entry2ValueSeedB = Long.reverse(2017612633061982208L);
        entry3KeyOffset = Integer.reverse(1342177280);
        entry3KeySeed = Long.reverse(7864968955328120618L);
        entry3ValueOffset = Integer.reverse(-805306368);
        entry3ValueSeedA = Long.reverse(8153199331479832362L);
        entry3ValueSeedB = Long.reverse(2017612633061982208L);
        entry4KeyOffset = Integer.reverse(805306368);
        entry4KeySeedA = Long.reverse(8153199331479832362L);
        entry4KeySeedB = Long.reverse(2017612633061982208L);
        entry4ValueOffset = (106496 >>> 173 | 106496 << -173) & ~0;
        entry4ValueMask = Integer.reverse(-1);
        entry4ValueSeed = Long.reverse(7864968955328120618L);
        // 14336 is 14 * 2^10 and 138 & 31 is 10, so the offset is 14. entry5KeyMask is -1 rotated,
        // still -1, so the AND in applyProperties keeps 14.
        entry5KeyOffset = 14336 >>> 138 | 14336 << -138;
        entry5KeyMask = (-1 >>> 115 | -1 << ~115 + 1) & ~0;
        entry5KeySeed = Long.reverse(7864968955328120618L);
        entry5ValueOffset = Integer.reverse(-268435456);
        entry5ValueSeedA = Long.reverse(8153199331479832362L);
        entry5ValueSeedB = Long.reverse(2017612633061982208L);
        entry6KeyOffset = 262144 >>> 46 | 262144 << ~46 + 1;
        entry6KeySeed = Long.reverse(7864968955328120618L);
        entry6ValueOffset = Integer.reverse(-2013265920);
        entry6ValueSeed = Long.reverse(7864968955328120618L);
        entry7KeyOffset = Integer.reverse(1207959552);
        entry7KeySeedA = Long.reverse(8153199331479832362L);
        entry7KeySeedB = Long.reverse(2017612633061982208L);
        entry7ValueOffset = Integer.reverse(-939524096);
        entry7ValueSeedA = Long.reverse(8153199331479832362L);
        entry7ValueSeedB = Long.reverse(2017612633061982208L);
        entry8KeyOffset = (10485760 >>> 243 | 10485760 << -243) & ~0;
        entry8KeySeedA = Long.reverse(8153199331479832362L);
        entry8KeySeedB = Long.reverse(2017612633061982208L);
        // 1409286144 is 21 * 2^26 and 122 & 31 is 26, so the right shift gives 21 and the left
        // shift contributes nothing.
        entry8ValueOffset = 1409286144 >>> 122 | 1409286144 << -122;
        entry8ValueSeed = Long.reverse(7864968955328120618L);
        entry9KeyOffset = 92274688 >>> 214 | 92274688 << -214;
        entry9KeySeedA = Long.reverse(8153199331479832362L);
        entry9KeySeedB = Long.reverse(2017612633061982208L);
        entry9ValueOffset = 1472 >>> 166 | 1472 << ~166 + 1;
        entry9ValueSeedA = Long.reverse(8153199331479832362L);
        entry9ValueSeedB = Long.reverse(2017612633061982208L);
        entry10KeyOffset = 3145728 >>> 241 | 3145728 << ~241 + 1;
        entry10KeyMask = Integer.reverse(-1);
        entry10KeySeed = Long.reverse(7864968955328120618L);
        // 0x98000000 reversed sets bits 0, 3 and 4: 1 + 8 + 16 = 25.
        entry10ValueOffset = Integer.reverse(-1744830464);
        entry10ValueSeedA = Long.reverse(8153199331479832362L);
        entry10ValueSeedB = Long.reverse(2017612633061982208L);
        entry11KeyOffset = Integer.reverse(1476395008);
        entry11KeyMask = (-1 >>> 197 | -1 << ~197 + 1) & ~0;
        entry11KeySeed = Long.reverse(7864968955328120618L);
        // 226492416 is 27 * 2^23 and 215 & 31 is 23, giving 27, the last slot of both arrays.
        entry11ValueOffset = 226492416 >>> 215 | 226492416 << -215;
        entry11ValueSeed = Long.reverse(7864968955328120618L);
        decryptedStringCount = Integer.reverse(939524096);
        encryptedStringCount = 224 >>> 3 | 224 << -3;
        // Both arrays must exist before initStrings runs, because it stores into encryptedStrings
        // and a later reads both arrays at the same index.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Runs last so that the arrays are in place. A throwable raised inside it leaves unchanged
        // through rethrowUnchecked and fails class initialization.
        initStrings();
    }

    /**
     * Builds an instance bound to BootstrapTable.primary. configConsumer is handed straight to the
     * superclass and may be null, which is what the two-argument overload passes.
     */
    public static DatabaseConfigurer create(ProjectDirectory<?> plugin, ServerEntry entry,
            Consumer<HikariConfig> configConsumer) {
        return new DatabaseConfigurer(plugin, entry, configConsumer, BootstrapTable.primary);
    }

    /**
     * Shorthand for the three-argument create with no config consumer, so it also uses
     * BootstrapTable.primary.
     */
    public static DatabaseConfigurer create(ProjectDirectory<?> plugin, ServerEntry entry) {
        return create(plugin, entry, null);
    }

    /**
     * Returns the decrypted text of slot 0, seeded by the XOR of driverNameSeedA and
     * driverNameSeedB. The first call also links site0's call site and the bootstrap handle.
     */
    @Override
    protected String driverClassName() {
        return site0(driverNameIndex, driverNameSeedA ^ driverNameSeedB);
    }

    /**
     * Fills encryptedStrings for slots 0 to 27. Each slot takes the string a decoder call returns
     * for one literal, and a later Base64-decodes and decrypts that string.
     */
    private static void initStrings() {
        try {
            cipherKeySeed = 6116860211142567054L;
            long key = cipherKeySeed ^ 0x64feefc07dbc820dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), (byte) (14 + 55),
                    (byte) (81 + 2), (byte) (43 + 4), (byte) (55 + 12), (byte) (40 + 26), 67, (byte) (18 + 29),
                    (byte) (34 + 46), (byte) (65 + 10), (byte) (47 + 20), (byte) (43 + 40), (byte) (7 + 46),
                    (byte) (36 + 44), (byte) (93 + 4), (byte) (27 + 73), (byte) (79 + 21), (byte) (55 + 50),
                    (byte) (55 + 55), (byte) (13 + 90)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (25 + 43),
                    (byte) (28 + 41), 83}, StandardCharsets.UTF_8));
            // Spread the 64-bit key into 8 big-endian bytes
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                bytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // passes is 1, so the loop body runs once with pass 0, and the case-0 branch fills all
            // 28 slots.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each call in this switch passes (byte) 39 and an int from 64 to 70. The
                        // returned string is stored unchanged for a to decode on demand.
                        encryptedStrings[0] = StringDecoder.reveal("\u0460\u0495\u04a6\u04a4\u04a4\u04a8\u0468\u04a5\u049c\u0467\u048a\u047d\u046b\u048d\u048e\u0493\u048b\u04ad\u04b1\u048c\u0475\u04af\u04b0\u04a9\u04bb\u048a\u04b4\u0496\u049e\u04b0\u04ae\u04bf\u04c1\u04af\u04a6\u0497\u049d\u047f\u049b\u0484\u04bb\u04c0\u0487\u04a0\u04b0\u04ae\u04d2\u049e\u04a5\u04ad\u04aa\u04b1\u04cb\u04c3\u04cb\u04d8\u04b0\u04a8\u04a9\u04bd\u04b9\u04bc\u04e1\u04bf",
                                (byte) 39, 68);
                        encryptedStrings[1] = TextDecoder.unwrap("\u0534\u0525\u0555\u0550\u0549\u053e\u0555\u0555\u0521\u0550\u0559\u0552\u0521\u0538\u0560\u0558\u053c\u053d\u056b\u054c\u052b\u056f\u0536\u0537",
                                (byte) 39, 70);
                        encryptedStrings[2] = LiteralDecoder.decode("\u010e\u0107\u0113\u0104\u00fc\u011c\u014d\u0144\u0143\u0123\u010b\u0115",
                                (byte) 39, 65);
                        encryptedStrings[3] = ConstantDecoder.restore("\u0549\u054f\u0534\u0554\u052c\u051d\u0520\u0554\u0545\u051c\u051d\u052b",
                                (byte) 39, 69);
                        encryptedStrings[4] = TextDecoder.restore("\u055a\u053d\u052e\u051c\u0552\u054d\u0536\u0551\u0520\u0534\u0552\u051d\u053a\u0546\u0560\u052b\u056d\u0540\u0537\u055e\u052c\u0539\u0536\u0537",
                                (byte) 39, 69);
                        encryptedStrings[5] = MessageDecoder.decode("\u0139\u0122\u011e\u011b\u0126\u014a\u0141\u014d\u011e\u0127\u0130\u0115",
                                (byte) 39, 65);
                        encryptedStrings[6] = ValueDecoder.unmask("\u0101\u010f\u0102\u0133\u0138\u0120\u0136\u0124\u0145\u0123\u014c\u013b\u0130\u0110\u012a\u0146\u0143\u0129\u0151\u0136\u0143\u0128\u0139\u012e\u015e\u0129\u012d\u0141\u0134\u0144\u0142\u0140",
                                (byte) 39, 66);
                        encryptedStrings[7] = SymbolDecoder.decode("\u013f\u0115\u0122\u0146\u0126\u00fd\u0127\u0123\u0122\u0122\u0120\u0115",
                                (byte) 39, 65);
                        encryptedStrings[8] = NameDecoder.unmask("\u0101\u010f\u0102\u0133\u0138\u0120\u0136\u0124\u0145\u0123\u014a\u0140\u0126\u0141\u012a\u0107\u0129\u0141\u0110\u0144\u0136\u0124\u0134\u0153\u013a\u011c\u011c\u0160\u015b\u0157\u015e\u0165",
                                (byte) 39, 66);
                        encryptedStrings[9] = KeyDecoder.restore("\u0557\u0555\u053e\u055c\u051c\u053a\u052f\u055a\u0540\u0520\u0554\u052b",
                                (byte) 39, 69);
                        encryptedStrings[10] = LabelDecoder.unscramble("\u04a0\u046f\u04a0\u0462\u047c\u04a2\u04a3\u04aa\u04aa\u0463\u0479\u0488\u047e\u04ae\u048b\u0480\u04ad\u04b3\u04b3\u048d\u046f\u04a9\u04b8\u0473\u04aa\u04b8\u04b2\u0488\u049d\u0496\u04c2\u047f",
                                (byte) 39, 67);
                        encryptedStrings[11] = StringDecoder.reveal("\u0496\u047f\u047b\u0478\u0483\u04a7\u049e\u04aa\u047b\u0484\u048d\u0472",
                                (byte) 39, 68);
                        encryptedStrings[12] = PhraseDecoder.unwrap("\u053a\u054e\u053b\u054c\u051e\u053c\u054d\u055e\u055c\u0557\u0532\u0568\u0537\u0568\u0539\u055d\u0544\u0555\u0527\u052a\u0529\u0541\u0550\u0570\u0530\u0535\u0536\u0563\u054f\u0552\u053a\u052d",
                                (byte) 39, 70);
                        encryptedStrings[13] = TokenDecoder.restore("\u054f\u0538\u0534\u0531\u053c\u0560\u0557\u0563\u0534\u053d\u0546\u052b",
                                (byte) 39, 69);
                        encryptedStrings[14] = WordDecoder.decode("\u0127\u0121\u0107\u0106\u011b\u012c\u0137\u013a\u010a\u011a\u011c\u0141\u011f\u0141\u0145\u0126\u0157\u012e\u0148\u0156\u014e\u0144\u013b\u014b\u0134\u0128\u013b\u014d\u013d\u0160\u014f\u0140\u0146\u0144\u011e\u015e\u0129\u0121\u015e\u0140\u0165\u0147\u013c\u0135",
                                (byte) 39, 65);
                        encryptedStrings[15] = PropertyDecoder.unmask("\u0139\u0122\u011e\u011b\u0126\u014a\u0141\u014d\u011e\u0127\u0130\u0115",
                                (byte) 39, 66);
                        encryptedStrings[16] = SettingDecoder.restore("\u0532\u052d\u052f\u0532\u0549\u051a\u053c\u0523\u0545\u0543\u051c\u0526\u0533\u0531\u0541\u0556\u055c\u0528\u054d\u0541\u0543\u0543\u052c\u0572\u0549\u055f\u0554\u0554\u0546\u0539\u0562\u055b",
                                (byte) 39, 69);
                        encryptedStrings[17] = OptionDecoder.unscramble("\u0496\u047f\u047b\u0478\u0483\u04a7\u049e\u04aa\u047b\u0484\u048d\u0472",
                                (byte) 39, 67);
                        encryptedStrings[18] = StringDecoder.restore("\u0518\u050f\u0514\u054b\u0550\u0535\u053f\u052e\u0524\u053c\u053c\u0544\u0533\u0529\u0529\u055c\u055f\u052b\u0569\u0559\u056e\u056f\u0562\u0545\u054f\u0572\u0572\u056b\u0545\u0565\u0550\u0569\u0578\u0565\u0553\u0554\u0577\u057d\u0581\u053c\u0561\u0579\u0578\u054b",
                                (byte) 39, 69);
                        encryptedStrings[19] = LiteralDecoder.reveal("\u0496\u047f\u047b\u0478\u0483\u04a7\u049e\u04aa\u047b\u0484\u048d\u0472",
                                (byte) 39, 68);
                        encryptedStrings[20] = SettingDecoder.reveal("\u04a4\u0474\u0474\u0464\u0485\u0473\u0496\u048b\u047c\u0495\u0478\u0464\u04a3\u048d\u04ab\u04ae\u0482\u04a7\u047e\u048a\u0483\u0499\u04a9\u04a4\u04a7\u04b0\u0497\u048d\u0495\u04ba\u0492\u0494",
                                (byte) 39, 68);
                        encryptedStrings[21] = EntryDecoder.decode("\u0139\u0122\u011e\u011b\u0126\u014a\u0141\u014d\u011e\u0127\u0130\u0115",
                                (byte) 39, 65);
                        encryptedStrings[22] = LiteralDecoder.restore("\u0549\u052a\u055f\u055f\u054f\u0513\u051f\u051a\u0557\u0562\u0560\u0562\u0569\u053d\u053f\u0553\u055d\u0548\u0547\u0525\u052a\u0571\u0544\u053d\u052d\u0573\u0548\u0548\u056e\u0553\u0533\u0555",
                                (byte) 39, 69);
                        encryptedStrings[23] = PhraseDecoder.reveal("\u0470\u049a\u046e\u047b\u04a6\u0483\u0478\u0487\u0462\u0466\u0468\u0472",
                                (byte) 39, 68);
                        encryptedStrings[24] = SettingDecoder.unwrap("\u0554\u0514\u0552\u0511\u055d\u052b\u052a\u0542\u0536\u053b\u0533\u0548\u0520\u0561\u0548\u0534\u054d\u0536\u0537\u0567\u0538\u0563\u0573\u0533\u055e\u0563\u054c\u0545\u056f\u0567\u0538\u057b",
                                (byte) 39, 70);
                        encryptedStrings[25] = PhraseDecoder.unwrap("\u0529\u0553\u0527\u0534\u055f\u053c\u0531\u0540\u051b\u051f\u0521\u052b",
                                (byte) 39, 70);
                        encryptedStrings[26] = FieldDecoder.decode("\u013c\u00fe\u013d\u0136\u0123\u0139\u0128\u010a\u014b\u0126\u011b\u012f\u011e\u014d\u0151\u010b\u012a\u0112\u0127\u0129\u014d\u015a\u015c\u0113\u013b\u011a\u015f\u0138\u0155\u0163\u0133\u0159",
                                (byte) 39, 65);
                        encryptedStrings[27] = ConstantDecoder.decode("\u0139\u0122\u011e\u011b\u0126\u014a\u0141\u014d\u011e\u0127\u0130\u0115",
                                (byte) 39, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ConstantDecoder.restore("\u0519\u054e\u055f\u055d\u055d\u0561\u0521\u055e\u0555\u0520\u0543\u0536\u0524\u0546\u0547\u054c\u0544\u0566\u056a\u0545\u052e\u0568\u0569\u0562\u0574\u0543\u056d\u054f\u0557\u0569\u0567\u0578\u057a\u0568\u055f\u0550\u0556\u0538\u0554\u053d\u0574\u0579\u0540\u0559\u0569\u0567\u058b\u0557\u055e\u0566\u0563\u056a\u0584\u056d\u057a\u0563\u0570\u0555\u0554\u0584\u0557\u0585\u058a\u0551",
                                (byte) 39, 69);
                        encryptedStrings[1] = RecordDecoder.reveal("\u047b\u046c\u049c\u0497\u0490\u0485\u049c\u049c\u0468\u0497\u04a1\u0469\u048b\u0488\u0471\u048f\u047f\u048c\u0493\u04a1\u048e\u0482\u0493\u04b7\u048c\u0491\u0496\u04be\u0488\u048d\u0477\u04ac",
                                (byte) 39, 68);
                        encryptedStrings[2] = ValueDecoder.restore("\u0550\u0556\u052e\u0515\u0528\u055a\u052a\u0523\u0543\u051f\u052e\u052b",
                                (byte) 39, 69);
                        encryptedStrings[3] = PropertyDecoder.decode("\u011a\u0127\u00fa\u0115\u0140\u0115\u0139\u0145\u0139\u0107\u014e\u0115",
                                (byte) 39, 65);
                        encryptedStrings[4] = ResourceDecoder.unscramble("\u04a1\u0484\u0475\u0463\u0499\u0494\u047d\u0498\u0467\u047b\u0499\u049a\u048e\u0467\u04a0\u04a4\u04a2\u0490\u0495\u04a8\u0489\u0496\u04b1\u04a6\u04a7\u0484\u048d\u047d\u04ab\u04b6\u049e\u049b",
                                (byte) 39, 67);
                        encryptedStrings[5] = LabelDecoder.decode("\u0113\u013f\u0120\u0120\u0133\u0146\u0109\u0126\u014d\u010d\u013e\u0115",
                                (byte) 39, 65);
                        encryptedStrings[6] = StringDecoder.reveal("\u045e\u046c\u045f\u0490\u0495\u047d\u0493\u0481\u04a2\u0480\u04a9\u0498\u048d\u046d\u0487\u04a3\u04a0\u0486\u04ae\u0493\u04a0\u048c\u0492\u04ac\u049c\u04ba\u0488\u049e\u048c\u049c\u047a\u04b2",
                                (byte) 39, 68);
                        encryptedStrings[7] = TextDecoder.reveal("\u04a1\u0470\u0499\u0473\u0480\u04a0\u045f\u047c\u047e\u04ac\u0485\u0472",
                                (byte) 39, 68);
                        encryptedStrings[8] = ResourceDecoder.unscramble("\u045e\u046c\u045f\u0490\u0495\u047d\u0493\u0481\u04a2\u0480\u04a7\u049d\u0483\u049e\u0487\u0464\u0486\u049e\u046d\u04a1\u0493\u048a\u04b5\u0489\u0473\u047c\u04b9\u04b7\u04b2\u04b8\u04b8\u04a3\u0496\u04b7\u04b3\u04b4\u047e\u04a5\u04a9\u0493\u04c5\u04c3\u0488\u0492",
                                (byte) 39, 67);
                        encryptedStrings[9] = ContentDecoder.unscramble("\u047a\u046e\u04a3\u046e\u047e\u0485\u049f\u047a\u047b\u0495\u0479\u0472",
                                (byte) 39, 67);
                        encryptedStrings[10] = PayloadDecoder.decode("\u0143\u0112\u0143\u0105\u011f\u0145\u0146\u014d\u014d\u0106\u011c\u012b\u0121\u0151\u012e\u0123\u0150\u0156\u0156\u0130\u0112\u014b\u0130\u0116\u011c\u0138\u011a\u0140\u0155\u0161\u0165\u0117",
                                (byte) 39, 65);
                        encryptedStrings[11] = TokenDecoder.decode("\u013c\u0137\u0114\u013f\u0100\u011a\u0114\u010a\u0118\u0124\u011c\u0115",
                                (byte) 39, 65);
                        encryptedStrings[12] = StringDecoder.decode("\u0124\u0138\u0125\u0136\u0108\u0126\u0137\u0148\u0146\u0141\u011c\u0152\u0121\u0152\u0123\u0147\u012e\u013f\u0111\u0114\u0113\u012c\u0148\u014e\u015a\u011a\u015a\u012d\u0154\u0120\u012d\u0150",
                                (byte) 39, 65);
                        encryptedStrings[13] = WordDecoder.unwrap("\u053c\u053a\u0534\u0549\u0537\u0532\u0530\u0521\u055b\u0551\u0551\u0551\u0522\u0525\u0559\u0561\u0535\u0555\u053a\u056c\u053f\u0549\u0536\u0537",
                                (byte) 39, 70);
                        encryptedStrings[14] = WordDecoder.reveal("\u0484\u047e\u0464\u0463\u0478\u0489\u0494\u0497\u0467\u0477\u0479\u049e\u047c\u049e\u04a2\u0483\u04b4\u048b\u04a5\u04b3\u04ab\u04a1\u0498\u04a8\u0491\u0485\u0498\u04aa\u049a\u04bd\u04ac\u049d\u0479\u048c\u04c6\u04b0\u049c\u0495\u0487\u04bd\u04c3\u049e\u04c7\u0492",
                                (byte) 39, 68);
                        encryptedStrings[15] = WordDecoder.restore("\u055d\u0550\u052a\u0549\u051e\u052e\u0552\u0520\u0565\u0555\u0546\u052b",
                                (byte) 39, 69);
                        encryptedStrings[16] = TokenDecoder.decode("\u011c\u0117\u0119\u011c\u0133\u0104\u0126\u010d\u012f\u012d\u0106\u0110\u011d\u011b\u012b\u0140\u0146\u0112\u0137\u012b\u012d\u012b\u0126\u0134\u014d\u0148\u013c\u011c\u0163\u0152\u0153\u0166\u0124\u0165\u0126\u013c\u0139\u014a\u0146\u0149\u0141\u0139\u0166\u0135",
                                (byte) 39, 65);
                        encryptedStrings[17] = WordDecoder.reveal("\u0493\u049d\u0486\u0480\u0474\u049c\u0471\u049f\u047a\u046a\u0475\u0472",
                                (byte) 39, 68);
                        encryptedStrings[18] = RecordDecoder.decode("\u0102\u00f9\u00fe\u0135\u013a\u011f\u0129\u0118\u010e\u0126\u0126\u012e\u011d\u0113\u0113\u0146\u0149\u0115\u0153\u0143\u0158\u0159\u014c\u012f\u0139\u015c\u015c\u0155\u012f\u014f\u013a\u0153\u0155\u0124\u013d\u0134\u0138\u0161\u012a\u0165\u013f\u0126\u0138\u0135",
                                (byte) 39, 65);
                        encryptedStrings[19] = PhraseDecoder.reveal("\u04a2\u0472\u045e\u048f\u049d\u0493\u047f\u0489\u049a\u049c\u049b\u0472",
                                (byte) 39, 68);
                        encryptedStrings[20] = ContentDecoder.decode("\u0147\u0117\u0117\u0107\u0128\u0116\u0139\u012e\u011f\u0138\u011b\u0107\u0146\u0130\u014e\u0151\u0125\u014a\u0121\u012d\u0126\u0135\u0157\u014e\u0138\u014b\u013d\u012a\u0161\u013d\u014f\u0123",
                                (byte) 39, 65);
                        encryptedStrings[21] = SegmentDecoder.decode("\u0136\u0144\u0115\u0140\u0117\u013d\u0142\u0144\u012e\u014e\u0107\u014c\u0123\u0143\u0133\u010e\u0144\u013f\u0149\u0110\u0136\u0123\u0120\u0121",
                                (byte) 39, 65);
                        encryptedStrings[22] = KeyDecoder.reveal("\u0490\u0471\u04a6\u04a6\u0496\u045a\u0466\u0461\u049e\u04a9\u04a7\u04a9\u04b0\u0484\u0486\u049a\u04a4\u048f\u048e\u046c\u0471\u04b7\u0473\u0498\u04b5\u0490\u048e\u0478\u04b3\u04c1\u04af\u047d",
                                (byte) 39, 68);
                        encryptedStrings[23] = PropertyDecoder.decode("\u013e\u0104\u0129\u0145\u0104\u014c\u0107\u0137\u0138\u0139\u010f\u0111\u011a\u0110\u0155\u011d\u0108\u0126\u0134\u0114\u0125\u0123\u0120\u0121",
                                (byte) 39, 65);
                        encryptedStrings[24] = EntryDecoder.unwrap("\u0554\u0514\u0552\u0511\u055d\u052b\u052a\u0542\u0536\u053b\u0533\u0548\u0520\u0561\u0548\u0534\u054d\u0536\u0537\u0567\u0538\u056d\u0573\u0525\u0565\u0551\u0550\u0576\u0563\u054e\u0535\u0544\u0549\u0574\u055f\u057a\u054d\u057d\u0581\u0583\u0561\u0565\u053d\u054b",
                                (byte) 39, 70);
                        encryptedStrings[25] = SymbolDecoder.unwrap("\u0549\u054a\u0517\u051f\u0560\u0557\u0539\u0521\u055f\u0552\u0555\u0565\u0537\u0552\u053a\u0522\u054b\u054b\u052c\u0559\u0548\u0539\u0536\u0537",
                                (byte) 39, 70);
                        encryptedStrings[26] = ErrorDecoder.unwrap("\u0552\u0514\u0553\u054c\u0539\u054f\u053e\u0520\u0561\u053c\u0531\u0545\u0534\u0563\u0567\u0521\u0540\u0528\u053d\u053f\u0563\u052f\u0530\u0531\u055d\u0544\u056a\u0576\u0576\u0558\u0555\u0533",
                                (byte) 39, 70);
                        encryptedStrings[27] = OptionDecoder.restore("\u0545\u053c\u0553\u052f\u0554\u0551\u054e\u0560\u055b\u052d\u051d\u052b",
                                (byte) 39, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder.decode("\u00fd\u0130\u0108\u00ff\u0136\u0149\u0117\u0121\u0127\u012d\u0108\u012b\u011f\u012d\u0128\u0130\u0125\u0109\u014a\u012d\u0148\u0144\u0150\u0134\u014e\u0130\u0160\u011d\u0120\u0115\u011f\u0153",
                                (byte) 39, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = KeyDecoder.decode("\u0102\u0126\u0125\u0116\u0107\u0101\u0146\u010a\u0137\u012d\u011c\u0149\u0129\u012e\u011f\u014a\u013e\u0112\u0123\u012c\u0144\u0133\u0120\u0121",
                                (byte) 39, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Throws the caught throwable as it is, checked or not, so a failing decoder or cipher
            // lookup surfaces with its own type.
            throw rethrowUnchecked(throwable);
        }
    }

    // Looked up by name from the bootstrap method c; decrypts and caches the string at the given index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the seed XORed with two constants. It is computed before the cache check, so
        // for a cached slot this XOR is the only work done.
        long key = seed ^ 0x38L ^ 0x64feefc07dbc820dL;
        // Only a slot that is still null gets decrypted. Once the slot is filled, later calls
        // return the cached text, and the seed they pass no longer affects that index.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // A new Cipher and SecretKeyFactory are obtained for every decryption. Failures in
                // getInstance become a RuntimeException with a decoded message, while errors from
                // key generation, init or doFinal propagate as the declared checked exceptions.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (34 + 34), (byte) (32 + 37),
                        (byte) (41 + 42), (byte) (32 + 15), (byte) (38 + 29), (byte) (16 + 50), (byte) (33 + 34), 47,
                        (byte) (19 + 61), (byte) (73 + 2), (byte) (56 + 11), 83, (byte) (35 + 18), (byte) (53 + 27),
                        (byte) (11 + 86), (byte) (25 + 75), (byte) (32 + 68), (byte) (73 + 32), (byte) (24 + 86),
                        (byte) (49 + 54)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (41 + 27), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ErrorDecoder.decode("\u0122\u012f\u012e\u00f1\u0131\u012d\u0128\u0131\u013c\u012b\u00f8\u012b\u0139\u0140\u0136\u0130\u013e\u0144\u0100\u0475\u0493\u047d\u048a\u047e\u0498\u04a1\u04a2\u046e\u049e\u04a4\u048f",
                        (byte) 32, 65));
            }
            byte[] bytes = new byte[8];
            // bytes[0] takes the top byte of the key, and the loop fills the remaining seven bytes
            // from most to least significant.
            bytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                // Example: for key 0x0102030405060708 and position 3, shifting left by 24 brings
                // 0x04 to the top, and >>> 56 then leaves 0x04 in bytes[3].
                bytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the eight bytes built above, and the
            // key factory turns them into the DES key.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption, and the plaintext is read as
            // UTF-8. The slot is assigned only after doFinal returns, so a throw here leaves it
            // null and the next call tries again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap method, looked up by name from bootstrapHandle
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Builds the call site that every siteN links. It finds a static method of this class by a
        // name spelled in bytes, with a type parsed from a descriptor string through this class's
        // loader, and adapts it with asType to the requested type.
        try {
            // asType must yield exactly the requested (int, long) -> String type, because
            // CallSiteCell.site rejects any other target type and siteN calls the target with
            // invokeExact.
            return new MutableCallSite(lookup.findStatic(DatabaseConfigurer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ErrorDecoder.restore("\u0528\u054a\u054c\u052c\u0550\u056f\u0567\u057d\u0569\u0538\u0576\u056c\u057a\u0574\u053d\u0562\u0584\u0583\u057b\u0581\u057b\u0550",
                    (byte) 68, 69), DatabaseConfigurer.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            // The name argument is used only here, where the message names the failing site
            // together with the requested type. The original exception is kept as the cause.
            throw new RuntimeException(FailureDecoder.reveal("\u04e4\u04f1\u04f0\u04b3\u04f3\u04ef\u04ea\u04f3\u04fe\u04ed\u04ba\u04ed\u04fb\u0502\u04f8\u04f2\u0500\u0506\u04c2\u0837\u0855\u083f\u084c\u0840\u085a\u0863\u0864\u0830\u0860\u0866\u0851\u04da",
                    (byte) 68, 68) + name + SeparatorDecoder.unwrap("\u053a", (byte) 68, 70)
                    + type.toString(), exception);
        }
    }

    @Override
    protected void configure(HikariConfig config, ServerEntry entry) {
        // Sets the four connection settings in order: driver class, URL, user and password.
        config.setDriverClassName(driverClassName());
        // buildJdbcUrl decrypts slots 1 to 3 on first use, so the first configure call also links
        // those three call sites.
        config.setJdbcUrl(buildJdbcUrl(entry));
        // The user name comes from entry.getPath() and the password from entry.getSecret(), as
        // written here.
        config.setUsername(entry.getPath());
        config.setPassword(entry.getSecret());
    }

    @Override
    protected String buildJdbcUrl(ServerEntry entry) {
        // Concatenates, in order: slot 1, entry.getName(), slot 2, entry.getPort(), slot 3 and
        // entry.getHost(). urlPrefixOffset & urlPrefixMask is 1 & -1, so the prefix is slot 1, and
        // a null name or host shows up as the text null.
        return site1(urlPrefixOffset & urlPrefixMask, urlPrefixSeed) + entry.getName()
                + site2(urlMiddleOffset, urlMiddleSeedA ^ urlMiddleSeedB)
                + entry.getPort() + site3(urlSuffixOffset, urlSuffixSeedA ^ urlSuffixSeedB)
                + entry.getHost();
    }

    @Override
    protected void applyProperties(Properties properties, boolean applyDefaults) {
        // The superclass adds its properties first. Because putIfAbsent never replaces an existing
        // key, its entries, and anything the caller put in, take precedence over the defaults
        // below.
        super.applyProperties(properties, applyDefaults);
        // When applyDefaults is false, only the superclass contributes properties.
        if (applyDefaults) {
            // Each pair reads a key slot and the value slot after it: entry 0 uses slots 4 and 5,
            // and entry 11 uses 26 and 27. Properties rejects null keys and values, so each
            // decrypted string must be non-null.
            properties.putIfAbsent(site4(entry0KeyOffset, entry0KeySeedA ^ entry0KeySeedB),
                    site5(entry0ValueOffset, entry0ValueSeedA ^ entry0ValueSeedB));
            properties.putIfAbsent(site6(entry1KeyOffset, entry1KeySeedA ^ entry1KeySeedB),
                    site7(entry1ValueOffset, entry1ValueSeedA ^ entry1ValueSeedB));
            properties.putIfAbsent(site8(entry2KeyOffset, entry2KeySeedA ^ entry2KeySeedB),
                    site9(entry2ValueOffset, entry2ValueSeedA ^ entry2ValueSeedB));
            // Entry 3's key is seeded by a single seed and its value by an XORed pair; the slots
            // are 10 and 11.
            properties.putIfAbsent(site10(entry3KeyOffset, entry3KeySeed),
                    site11(entry3ValueOffset, entry3ValueSeedA ^ entry3ValueSeedB));
            properties.putIfAbsent(site12(entry4KeyOffset, entry4KeySeedA ^ entry4KeySeedB),
                    site13(entry4ValueOffset & entry4ValueMask, entry4ValueSeed));
            // entry5KeyOffset & entry5KeyMask is 14 & -1, so slot 14. The masks on entries 4, 5,
            // 10 and 11 are all -1 and change nothing.
            properties.putIfAbsent(site14(entry5KeyOffset & entry5KeyMask, entry5KeySeed),
                    site15(entry5ValueOffset, entry5ValueSeedA ^ entry5ValueSeedB));
            // Entry 6 uses single seeds on both sides, reading slot 16 for the key and slot 17 for
            // the value.
            properties.putIfAbsent(site16(entry6KeyOffset, entry6KeySeed), site17(entry6ValueOffset, entry6ValueSeed));
            properties.putIfAbsent(site18(entry7KeyOffset, entry7KeySeedA ^ entry7KeySeedB),
                    site19(entry7ValueOffset, entry7ValueSeedA ^ entry7ValueSeedB));
            properties.putIfAbsent(site20(entry8KeyOffset, entry8KeySeedA ^ entry8KeySeedB),
                    site21(entry8ValueOffset, entry8ValueSeed));
            properties.putIfAbsent(site22(entry9KeyOffset, entry9KeySeedA ^ entry9KeySeedB),
                    site23(entry9ValueOffset, entry9ValueSeedA ^ entry9ValueSeedB));
            properties.putIfAbsent(site24(entry10KeyOffset & entry10KeyMask, entry10KeySeed),
                    site25(entry10ValueOffset, entry10ValueSeedA ^ entry10ValueSeedB));
            // The last pair reads slots 26 and 27, the final two of the 28 slots in both arrays
            // and the last two CallSiteCell cells.
            properties.putIfAbsent(site26(entry11KeyOffset & entry11KeyMask, entry11KeySeed),
                    site27(entry11ValueOffset, entry11ValueSeed));
        }
    }

    private DatabaseConfigurer(ProjectDirectory<?> plugin, ServerEntry entry, Consumer<HikariConfig> configConsumer,
            BootstrapTable bootstrapTable) {
        // Always hands ConnectionSettings.defaults to the superclass; only the consumer and the
        // bootstrap table vary between the factories.
        super(ConnectionSettings.defaults, plugin, entry, configConsumer, bootstrapTable);
    }

    /**
     * Like the two-argument create, with no consumer, but bound to BootstrapTable.secondary
     * instead of primary.
     */
    public static DatabaseConfigurer create2(ProjectDirectory<?> plugin, ServerEntry entry) {
        return new DatabaseConfigurer(plugin, entry, null, BootstrapTable.secondary);
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler sees no checked
     * exception. The cast is unchecked at run time, so the original throwable is thrown as it is.
     * The RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * On its first call, links cell 0 of CallSiteCell.cells; it then invokes the cached site's
     * target with the caller's index and seed. The cell number is fixed, and the index comes from
     * driverClassName.
     */
    private static String site0(int index, long seed) {
        // A null cell means no thread has linked this site yet. Racing threads may both bootstrap,
        // but keep stores only the first result and returns it to both.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(0,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError linkageError) {
                // A LinkageError from bootstrapping is stored in place of the site, so get
                // rethrows it on this call and every later one, and linking is never retried.
                callSiteCell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String shape, which the int and long
            // arguments and the String cast provide.
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            // Any failure from the target, including a stored LinkageError or a checked cipher
            // exception, leaves unchanged through pass.
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Caches in cell 1 a handle to the static method c with bootstrapType's signature. Every siteN
     * asks for this handle when it links, but only the first lookup does reflective work.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(1,
                        MethodHandles.lookup()
                        .findStatic(DatabaseConfigurer.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into the matching LinkageError by failure, so the
                // cell can hold them like any other linkage error.
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(1, null, linkageError);
            }
        }
        // get throws the stored error if the lookup failed; otherwise it returns the handle.
        return (MethodHandle) callSiteCell.get();
    }

    /**
     * (Lookup, String, MethodType) -> Object, matching c's declared parameters and its Object
     * return.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) -> String, the shape every siteN invokes. CallSiteCell.site checks that the
     * linked target has exactly this type.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as site0, on cell 2. buildJdbcUrl calls it for slot 1, the text placed before
     * the entry name.
     */
    private static String site1(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(2);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(2,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 3. buildJdbcUrl calls it for slot 2, the text placed between the entry
     * name and port.
     */
    private static String site2(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(3);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(3,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 4. buildJdbcUrl calls it for slot 3, the text placed between the port
     * and host.
     */
    private static String site3(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(4);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(4,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 5. applyProperties calls it for entry 0's key, slot 4.
     */
    private static String site4(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(5);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(5,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 6. applyProperties calls it for entry 0's value, slot 5.
     */
    private static String site5(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(6);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(6,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 7. applyProperties calls it for entry 1's key, slot 6.
     */
    private static String site6(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(7);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(7,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 8. applyProperties calls it for entry 1's value, slot 7.
     */
    private static String site7(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(8);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(8,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 9. applyProperties calls it for entry 2's key, slot 8.
     */
    private static String site8(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(9);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(9,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 10. applyProperties calls it for entry 2's value, slot 9.
     */
    private static String site9(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(10);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(10,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 11. applyProperties calls it for entry 3's key, slot 10, seeded by
     * entry3KeySeed alone.
     */
    private static String site10(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(11);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(11,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 12. applyProperties calls it for entry 3's value, slot 11.
     */
    private static String site11(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(12);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(12,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 13. applyProperties calls it for entry 4's key, slot 12.
     */
    private static String site12(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(13);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(13,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 14. applyProperties calls it for entry 4's value, slot 13 & -1, which
     * is 13.
     */
    private static String site13(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(14);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(14,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 15. applyProperties calls it for entry 5's key, slot 14.
     */
    private static String site14(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(15);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(15,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(15, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 16. applyProperties calls it for entry 5's value, slot 15.
     */
    private static String site15(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(16);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(16,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(16, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 17. applyProperties calls it for entry 6's key, slot 16.
     */
    private static String site16(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(17);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(17,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(17, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 18. applyProperties calls it for entry 6's value, slot 17.
     */
    private static String site17(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(18);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(18,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(18, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 19. applyProperties calls it for entry 7's key, slot 18.
     */
    private static String site18(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(19);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(19,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(19, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 20. applyProperties calls it for entry 7's value, slot 19.
     */
    private static String site19(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(20);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(20,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(20, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 21. applyProperties calls it for entry 8's key, slot 20.
     */
    private static String site20(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(21);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(21,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(21, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 22. applyProperties calls it for entry 8's value, slot 21, with a
     * single seed.
     */
    private static String site21(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(22);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(22,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(22, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 23. applyProperties calls it for entry 9's key, slot 22.
     */
    private static String site22(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(23);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(23,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(23, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 24. applyProperties calls it for entry 9's value, slot 23.
     */
    private static String site23(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(24);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(24,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(24, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 25. applyProperties calls it for entry 10's key, slot 24 & -1, which is
     * 24.
     */
    private static String site24(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(25);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(25,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(25, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 26. applyProperties calls it for entry 10's value, slot 25.
     */
    private static String site25(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(26);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(26,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(26, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 27. applyProperties calls it for entry 11's key, slot 26.
     */
    private static String site26(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(27);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(27,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(27, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 28, the last of the 29 cells. applyProperties calls it for entry 11's
     * value, slot 27.
     */
    private static String site27(int index, long seed) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(28);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(28,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", siteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(28, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Write-once holder for either a linked object or the LinkageError that prevented linking.
     * cells has 29 slots: 0 for site0, 1 for the bootstrap handle, and 2 to 28 for site1 through
     * site27.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(29);

        /**
         * The linked CallSite or MethodHandle; it is null when linking failed and error is set.
         */
        final Object value;

        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new cell only if the slot is still empty. The returned cell
         * is whatever the slot holds afterwards, so a thread that loses the race drops its own
         * result and uses the winner's.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the same stored error object on every call, so a failed link keeps failing in the
         * same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals arguments[2], the requested type. Errors pass through,
         * and any other throwable becomes a BootstrapMethodError, a LinkageError that siteN can
         * store.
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
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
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
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers a LinkageError cause when one exists. Otherwise it maps by exception type, with
         * IncompatibleClassChangeError as the fallback. For example, an IllegalAccessException
         * with no cause becomes an IllegalAccessError whose cause is that exception.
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
            // Keeps the underlying cause when there is one; otherwise the cause is the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked: it throws the given throwable unchanged and
         * never returns. The return type exists only so that callers can write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
