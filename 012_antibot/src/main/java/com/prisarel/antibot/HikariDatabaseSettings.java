/*
 * Builds the HikariCP settings for a remote database: the driver class name, a JDBC URL assembled
 * from host, port and name, the username and password, and a set of default connection properties.
 * Every literal the class contributes sits as Base64 cipher text in a 28-entry table that the
 * static initializer fills. The first read of an entry goes through a lazily linked
 * MutableCallSite to method a, which decrypts the entry with a DESKeySpec key built from a salt
 * and caches the plain text. CallSiteLinkage keeps one atomic cell per call site plus one for the
 * bootstrap handle, so each site is linked, or fails to link, only once. The static initializer
 * must finish before any accessor runs, because the arrays and index fields it sets are what every
 * lookup reads.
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
 * Fills in the abstract hooks of AbstractConnectionPool for a remote database. Instances come only
 * from the static create methods, because the constructor is private.
 */
public class HikariDatabaseSettings extends AbstractConnectionPool {
    /**
     * The int slot fields hold indices into the string tables; each is set once in the static
     * block and then only read. Java masks an int shift count to its low five bits, so (x >>> n) |
     * x << -n rotates x right by n. For intSlot07, 2097152 is 2^21, 245 masks to 21 and -245 masks
     * to 11, so the result is 1 | 0, which is 1.
     */
    private static int intSlot00;

    private static int intSlot01;

    /**
     * The long slot fields hold the salts handed to the resolvers, each being Long.reverse of one
     * of three constants. Every salt passed at a call site is either the reverse of the third
     * constant on its own, or the XOR of the reverses of the other two.
     */
    private static long longSlot00;

    private static long longSlot01;

    private static int intSlot02;

    private static long longSlot02;

    private static long longSlot03;

    private static int intSlot03;

    private static int intSlot04;

    private static int intSlot05;

    private static int intSlot06;

    private static long longSlot04;

    private static int intSlot07;

    private static long longSlot05;

    private static long longSlot06;

    private static int intSlot08;

    private static long longSlot07;

    private static int intSlot09;

    private static long longSlot08;

    private static long longSlot09;

    private static int intSlot10;

    private static long longSlot10;

    private static long longSlot11;

    private static long longSlot12;

    private static int intSlot11;

    private static long longSlot13;

    private static int intSlot12;

    private static int intSlot13;

    /**
     * Both shifted operands are zero, so the result is 0 whatever the shift counts. That 0 is the
     * table index getDriverClassName reads. Static field initializers and the static block run in
     * textual order, so this value is set before the block runs.
     */
    private static int intSlot14 = (0 >>> 152) | 0 << ~152 + 1;

    private static long longSlot14;

    private static int intSlot15;

    private static long longSlot15;

    private static int intSlot16;

    private static long longSlot16;

    private static long longSlot17;

    private static long longSlot18;

    private static int intSlot17;

    private static int intSlot18;

    private static int intSlot19;

    private static int intSlot20;

    private static int intSlot21;

    private static long longSlot19;

    private static int intSlot22;

    private static long longSlot20;

    private static int intSlot23;

    private static long longSlot21;

    private static long longSlot22;

    private static long longSlot23;

    private static long longSlot24;

    private static long longSlot25;

    private static long longSlot26;

    private static int intSlot24;

    private static long longSlot27;

    /**
     * Set at its declaration rather than in the static block. getDriverClassName XORs it with
     * longSlot25 to form its salt, and it holds the same reversed constant the block assigns to
     * longSlot24.
     */
    private static long longSlot28 = Long.reverse(-1187535546241170134L);

    private static int intSlot25;

    private static long longSlot29;

    /**
     * Plain-text cache indexed like decryptedStrings2. An entry stays null until method a first
     * decrypts it, and from then on the cached string is returned without running the cipher
     * again.
     */
    private static String[] encryptedStrings3;

    private static long longSlot30;

    private static long longSlot31;

    private static int intSlot26;

    private static long longSlot32;

    private static long longSlot33;

    private static int intSlot27;

    private static int intSlot28;

    private static int intSlot29;

    private static long longSlot34;

    private static int intSlot30;

    private static long longSlot35;

    /**
     * Base64 cipher text per index, written by initEncryptedStrings. Method a decodes and decrypts
     * entry k of this array into entry k of encryptedStrings3, so the two arrays must have the
     * same length.
     */
    private static String[] decryptedStrings2;

    private static int intSlot31;

    private static int intSlot32;

    private static int intSlot33;

    private static int intSlot34;

    private static int intSlot35;

    private static long longSlot36;

    private static int intSlot36;

    private static long longSlot37;

    private static long longSlot38;

    private static int intSlot37;

    private static long longSlot39;

    private static long longSlot40;

    private static long longSlot41;

    private static long longSlot42;

    private static long longSlot43;
    static {
        // Runs once at class initialization and assigns every index and salt slot before any
        // resolver can be reached.
        longSlot25 = Long.reverse(8358680908399640576L);
        intSlot07 = ((2097152 >>> 245) | 2097152 << -245) & ~0;
        longSlot24 = Long.reverse(-1187535546241170134L);
        longSlot08 = Long.reverse(8358680908399640576L);
        intSlot06 = ((134217728 >>> 218) | 134217728 << ~218 + 1) & ~0;
        intSlot20 = ((-1 >>> 183) | -1 << -183) & ~0;
        longSlot22 = Long.reverse(-7240373445427116758L);
        intSlot11 = ((100663296 >>> 185) | 100663296 << -185) & ~0;
        longSlot43 = Long.reverse(-1187535546241170134L);
        longSlot32 = Long.reverse(8358680908399640576L);
        intSlot21 = (536870912 >>> 187) | 536870912 << -187;
        longSlot40 = Long.reverse(-1187535546241170134L);
        longSlot36 = Long.reverse(8358680908399640576L);
        intSlot13 = Integer.reverse(-1610612736);
        longSlot06 = Long.reverse(-7240373445427116758L);
        intSlot27 = Integer.reverse(1610612736);
        longSlot15 = Long.reverse(-1187535546241170134L);
        longSlot02 = Long.reverse(8358680908399640576L);
        intSlot22 = Integer.reverse(-536870912);
        intSlot25 = ((-1 >>> 125) | -1 << ~125 + 1) & ~0;
        longSlot12 = Long.reverse(-7240373445427116758L);
        intSlot35 = (16777216 >>> 21) | 16777216 << -21;
        intSlot23 = ((-1 >>> 40) | -1 << -40) & ~0;
        longSlot11 = Long.reverse(-7240373445427116758L);
        intSlot26 = Integer.reverse(-1879048192);
        intSlot33 = ((-1 >>> 135) | -1 << -135) & ~0;
        longSlot30 = Long.reverse(-7240373445427116758L);
        intSlot29 = ((80 >>> 163) | 80 << ~163 + 1) & ~0;
        intSlot37 = Integer.reverse(-1);
        longSlot31 = Long.reverse(-7240373445427116758L);
        intSlot04 = Integer.reverse(-805306368);
        intSlot32 = Integer.reverse(-1);
        longSlot29 = Long.reverse(-7240373445427116758L);
        intSlot17 = ((3145728 >>> 50) | 3145728 << ~50 + 1) & ~0;
        longSlot00 = Long.reverse(-1187535546241170134L);
        longSlot16 = Long.reverse(8358680908399640576L);
        intSlot36 = Integer.reverse(-1342177280);
        longSlot18 = Long.reverse(-1187535546241170134L);
        longSlot05 = Long.reverse(8358680908399640576L);
        intSlot02 = Integer.reverse(1879048192);
        intSlot05 = Integer.reverse(-1);
        longSlot42 = Long.reverse(-7240373445427116758L);
        intSlot12 = Integer.reverse(-268435456);
        longSlot04 = Long.reverse(-1187535546241170134L);
        longSlot27 = Long.reverse(8358680908399640576L);
        intSlot24 = Integer.reverse(134217728);
        intSlot18 = Integer.reverse(-1);
        longSlot10 = Long.reverse(-7240373445427116758L);
        intSlot16 = ((35651584 >>> 21) | 35651584 << -21) & ~0;
        longSlot17 = Long.reverse(-1187535546241170134L);
        longSlot13 = Long.reverse(8358680908399640576L);
        intSlot09 = Integer.reverse(1207959552);
        longSlot03 = Long.reverse(-1187535546241170134L);
        longSlot23 = Long.reverse(8358680908399640576L);
        intSlot00 = Integer.reverse(-939524096);
        longSlot07 = Long.reverse(-7240373445427116758L);
        intSlot34 = (20480 >>> 10) | 20480 << -10;
        longSlot34 = Long.reverse(-1187535546241170134L);
        longSlot09 = Long.reverse(8358680908399640576L);
        intSlot28 = ((10752 >>> 9) | 10752 << ~9 + 1) & ~0;
        longSlot26 = Long.reverse(-1187535546241170134L);
        longSlot38 = Long.reverse(8358680908399640576L);
        intSlot31 = Integer.reverse(1744830464);
        longSlot39 = Long.reverse(-1187535546241170134L);
        longSlot33 = Long.reverse(8358680908399640576L);
        intSlot03 = Integer.reverse(-402653184);
        longSlot37 = Long.reverse(-7240373445427116758L);
        intSlot15 = ((-2147483647 >>> 124) | -2147483647 << -124) & ~0;
        longSlot35 = Long.reverse(-1187535546241170134L);
        longSlot41 = Long.reverse(8358680908399640576L);
        intSlot10 = Integer.reverse(-1744830464);
        longSlot14 = Long.reverse(-7240373445427116758L);
        intSlot19 = Integer.reverse(1476395008);
        longSlot20 = Long.reverse(-7240373445427116758L);
        intSlot08 = ((7077888 >>> 114) | 7077888 << ~114 + 1) & ~0;
        longSlot19 = Long.reverse(-1187535546241170134L);
        longSlot01 = Long.reverse(8358680908399640576L);
        // Integer.reverse of 939524096 (bits 27 to 29 set) gives bits 2 to 4, which is 28. Both
        // tables therefore get 28 entries, indices 0 to 27, matching the indices that case 0 of
        // initEncryptedStrings writes.
        intSlot30 = Integer.reverse(939524096);
        intSlot01 = Integer.reverse(939524096);
        // Both arrays must exist before initEncryptedStrings runs, since it writes straight into
        // decryptedStrings2. Calling it earlier would throw NullPointerException during class
        // initialization.
        encryptedStrings3 = new String[intSlot30];
        decryptedStrings2 = new String[intSlot01];
        // Fills the Base64 table. An exception thrown here aborts class initialization, so no
        // method of the class can be used afterwards.
        initEncryptedStrings();
    }

    // Looked up by its name "a" from the call-site bootstrap; decrypts one string and caches it.
    private static String a(int key, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the incoming salt with 46 and a fixed 64-bit constant, so the DES key depends on
        // the salt each call site supplies.
        salt = (salt ^ 46L ^ 0xCA005F9849B6EDE9L);
        // Only the first request for an index builds a cipher; every later request for that index
        // skips straight to the cached string.
        if (encryptedStrings3[key] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0x0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0x0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory is reported as an unchecked
                // RuntimeException with a decoded message.
                throw new RuntimeException(ChatStringsB.deobfuscate("", (byte)0, 68));
            }
            // The key bytes are the salt's eight bytes from most to least significant. For salt
            // 0x0102030405060708, shifting left by i*8 and then right by 56 isolates byte i, so
            // keyBytes becomes 01, 02, and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(salt >>> 56L);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte)(int)(salt << i * 8 >>> 56L);
            // Mode 2 is Cipher.DECRYPT_MODE, and the initialization vector is eight zero bytes.
            // DESKeySpec reads the first eight bytes of keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, reads the bytes as UTF-8 and caches the
            // result under the same index.
            encryptedStrings3[key] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptedStrings2[key])), StandardCharsets.UTF_8);
        }
        return encryptedStrings3[key];
    }

    /**
     * Concatenates table entry 1, the host, entry 2, the port, entry 3 and the name. The indices
     * trace as follows: intSlot07 is 1 (see the slot fields). intSlot06 & intSlot20 is 2:
     * 134217728 is 2^27, 218 masks to 26 so 2^27 >>> 26 is 2, and intSlot20 is -1 because rotating
     * -1 leaves it unchanged. intSlot11 is 3, since 3·2^25 rotated right by 25 is 3.
     */
    @Override
    protected String getJdbcUrl(PoolProperties properties) {
        String str = (HikariDatabaseSettings.resolveString0((HikariDatabaseSettings.intSlot07 & ~0), (HikariDatabaseSettings.longSlot24 ^ HikariDatabaseSettings.longSlot08))) + properties.getHost() + (HikariDatabaseSettings.resolveString1((HikariDatabaseSettings.intSlot06 & HikariDatabaseSettings.intSlot20), (HikariDatabaseSettings.longSlot22))) + properties.getPort() + (HikariDatabaseSettings.resolveString2((HikariDatabaseSettings.intSlot11 & ~0), (HikariDatabaseSettings.longSlot43 ^ HikariDatabaseSettings.longSlot32))) + properties.getName();
        return str;
    }

    /**
     * Writes the Base64 text for every index into decryptedStrings2; method a later decrypts
     * entries on demand.
     */
    private static void initEncryptedStrings() {
        longSlot21 = 6098617261644358135L;
        // Derives a salt the same way method a does before building the key bytes.
        long salt = longSlot21 ^ 0xCA005F9849B6EDE9L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[0x0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0x0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(salt >>> 56L);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte)(int)(salt << i * 8 >>> 56L);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // j is 1, so the loop body runs once with i equal to 0 and only case 0 executes. That
            // case writes each index from 0 to 27 exactly once.
            int j = 1;
            for (int i = 0; i < j; i++) {
                switch (i) {
                    case 1:
                        decryptedStrings2[0] = (DescriptorDecryptor.deobfuscate("", (byte)85, 68));
                        decryptedStrings2[1] = (StringDecoderB3.reveal("", (byte)85, 70));
                        decryptedStrings2[2] = (DescriptorDecoder2.reveal("", (byte)85, 70));
                        decryptedStrings2[3] = (StringDecoderA4.unscramble("", (byte)85, 67));
                        decryptedStrings2[4] = (StringDecoder.decode("", (byte)85, 65));
                        decryptedStrings2[5] = (StringDecoder.reveal("", (byte)85, 70));
                        decryptedStrings2[6] = (StringDecoderC2.decrypt("", (byte)85, 66));
                        decryptedStrings2[7] = (StringDecoder06.decode("", (byte)85, 65));
                        decryptedStrings2[8] = (StringDecoderB3.unmask("", (byte)85, 69));
                        decryptedStrings2[9] = (StringDecoderJ.unmask("", (byte)85, 69));
                        decryptedStrings2[10] = (StringDecryptorI.unscramble("", (byte)85, 67));
                        decryptedStrings2[11] = (ByteStringDecoder.deobfuscate("", (byte)85, 68));
                        decryptedStrings2[12] = (CipherErrorDecoder.deobfuscate("", (byte)85, 68));
                        decryptedStrings2[13] = (StringDecoderB.deobfuscate("", (byte)85, 68));
                        decryptedStrings2[14] = (StringDecoder42.decrypt("", (byte)85, 66));
                        decryptedStrings2[15] = (StringDecryptorI.reveal("", (byte)85, 70));
                        decryptedStrings2[16] = (DescriptorDecoder.deobfuscate("", (byte)85, 68));
                        decryptedStrings2[17] = (StringDecryptorL.deobfuscate("", (byte)85, 68));
                        decryptedStrings2[18] = (StringDecoder.decrypt("", (byte)85, 66));
                        decryptedStrings2[19] = (StringDecoderB.reveal("", (byte)85, 70));
                        decryptedStrings2[20] = (StringDecoderC.reveal("", (byte)85, 70));
                        decryptedStrings2[21] = (StringDecoder42.decode("", (byte)85, 65));
                        decryptedStrings2[22] = (StringDecoderC.deobfuscate("", (byte)85, 68));
                        decryptedStrings2[23] = (StringDecoderC.decode("", (byte)85, 65));
                        decryptedStrings2[24] = (StringDecoderE.unscramble("", (byte)85, 67));
                        decryptedStrings2[25] = (DescriptorDecoder2.unscramble("", (byte)85, 67));
                        decryptedStrings2[26] = (StringDecoder06.deobfuscate("", (byte)85, 68));
                        decryptedStrings2[27] = (DescriptorDecoder2.deobfuscate("", (byte)85, 68));
                        break;
                    case 2:
                        decryptedStrings2[0] = (CipherErrorDecoder.decode("", (byte)85, 65));
                        break;
                    case 0:
                        decryptedStrings2[0] = (CipherErrorDecoder.decrypt("", (byte)85, 66));
                        decryptedStrings2[1] = (StringDecoderC2.deobfuscate("", (byte)85, 68));
                        decryptedStrings2[2] = (StringDecoder11.decrypt("", (byte)85, 66));
                        decryptedStrings2[3] = (StringDecoderJ.unmask("", (byte)85, 69));
                        decryptedStrings2[4] = (StringDecoderJ.deobfuscate("", (byte)85, 68));
                        decryptedStrings2[5] = (StringDecoderC2.decode("", (byte)85, 65));
                        decryptedStrings2[6] = (StringDecoderA3.deobfuscate("", (byte)85, 68));
                        decryptedStrings2[7] = (StringDecoderB3.decrypt("", (byte)85, 66));
                        decryptedStrings2[8] = (StringDecoderB3.unmask("", (byte)85, 69));
                        decryptedStrings2[9] = (StringDecoder11.unscramble("", (byte)85, 67));
                        decryptedStrings2[10] = (StringDecryptorI.decode("", (byte)85, 65));
                        decryptedStrings2[11] = (StringDecoder11.unmask("", (byte)85, 69));
                        decryptedStrings2[12] = (DescriptorDecoder2.decode("", (byte)85, 65));
                        decryptedStrings2[13] = (StringDecryptorI.reveal("", (byte)85, 70));
                        decryptedStrings2[14] = (StringDecoderF.reveal("", (byte)85, 70));
                        decryptedStrings2[15] = (StringDecryptorF.decrypt("", (byte)85, 66));
                        decryptedStrings2[16] = (StringDecoderA3.unmask("", (byte)85, 69));
                        decryptedStrings2[17] = (StringDecryptorI.reveal("", (byte)85, 70));
                        decryptedStrings2[18] = (StringDecoderH.decrypt("", (byte)85, 66));
                        decryptedStrings2[19] = (StringDecoder2.unmask("", (byte)85, 69));
                        decryptedStrings2[20] = (StringDecryptorL.deobfuscate("", (byte)85, 68));
                        decryptedStrings2[21] = (StringDecoderH.deobfuscate("", (byte)85, 68));
                        decryptedStrings2[22] = (ByteStringDecoder.unmask("", (byte)85, 69));
                        decryptedStrings2[23] = (StringDecryptorF.unmask("", (byte)85, 69));
                        decryptedStrings2[24] = (StringDecoderC2.unmask("", (byte)85, 69));
                        decryptedStrings2[25] = (StringDecoderH.decode("", (byte)85, 65));
                        decryptedStrings2[26] = (StringDecoderF.unscramble("", (byte)85, 67));
                        decryptedStrings2[27] = (StringDecoderB.reveal("", (byte)85, 70));
                        break;
                    case 4:
                        decryptedStrings2[0] = (StringDecoderG.decode("", (byte)85, 65));
                        break;
                }
            }
        } catch (Throwable $ex) {
            // Any Throwable, checked or not, is rethrown unchanged through $sneakyThrow. Because
            // this runs inside the static initializer, a failure that is not an Error reaches
            // callers as ExceptionInInitializerError.
            throw $sneakyThrow($ex);
        }
    }

    /**
     * Calls super first so its values are already present. Each putIfAbsent then adds a key/value
     * pair only where no value exists, so settings from super or the caller win. The twelve pairs
     * read consecutive table entries: the first key is entry 4 (2^29 rotated right by 27) and its
     * value is entry 5 (Integer.reverse of bits 31 and 29 gives bits 0 and 2). The pairs continue
     * through key 26 with value 27. When overridable is false, nothing beyond super's properties
     * is added.
     */
    @Override
    protected void addTimeoutProperty(Properties props, boolean overridable) {
        super.addTimeoutProperty(props, overridable);
        if (overridable) {
            props.putIfAbsent(HikariDatabaseSettings.resolveString3((HikariDatabaseSettings.intSlot21 & ~0), (HikariDatabaseSettings.longSlot40 ^ HikariDatabaseSettings.longSlot36)), (HikariDatabaseSettings.resolveString4((HikariDatabaseSettings.intSlot13 & ~0), (HikariDatabaseSettings.longSlot06))));
            props.putIfAbsent(HikariDatabaseSettings.resolveString5((HikariDatabaseSettings.intSlot27 & ~0), (HikariDatabaseSettings.longSlot15 ^ HikariDatabaseSettings.longSlot02)), (HikariDatabaseSettings.resolveString6((HikariDatabaseSettings.intSlot22 & HikariDatabaseSettings.intSlot25), (HikariDatabaseSettings.longSlot12))));
            props.putIfAbsent(HikariDatabaseSettings.resolveString7((HikariDatabaseSettings.intSlot35 & HikariDatabaseSettings.intSlot23), (HikariDatabaseSettings.longSlot11)), (HikariDatabaseSettings.resolveString8((HikariDatabaseSettings.intSlot26 & HikariDatabaseSettings.intSlot33), (HikariDatabaseSettings.longSlot30))));
            props.putIfAbsent(HikariDatabaseSettings.resolveString9((HikariDatabaseSettings.intSlot29 & HikariDatabaseSettings.intSlot37), (HikariDatabaseSettings.longSlot31)), (HikariDatabaseSettings.resolveString10((HikariDatabaseSettings.intSlot04 & HikariDatabaseSettings.intSlot32), (HikariDatabaseSettings.longSlot29))));
            props.putIfAbsent(HikariDatabaseSettings.resolveString11((HikariDatabaseSettings.intSlot17 & ~0), (HikariDatabaseSettings.longSlot00 ^ HikariDatabaseSettings.longSlot16)), (HikariDatabaseSettings.resolveString12((HikariDatabaseSettings.intSlot36 & ~0), (HikariDatabaseSettings.longSlot18 ^ HikariDatabaseSettings.longSlot05))));
            props.putIfAbsent(HikariDatabaseSettings.resolveString13((HikariDatabaseSettings.intSlot02 & HikariDatabaseSettings.intSlot05), (HikariDatabaseSettings.longSlot42)), (HikariDatabaseSettings.resolveString14((HikariDatabaseSettings.intSlot12 & ~0), (HikariDatabaseSettings.longSlot04 ^ HikariDatabaseSettings.longSlot27))));
            props.putIfAbsent(HikariDatabaseSettings.resolveString15((HikariDatabaseSettings.intSlot24 & HikariDatabaseSettings.intSlot18), (HikariDatabaseSettings.longSlot10)), (HikariDatabaseSettings.resolveString16((HikariDatabaseSettings.intSlot16 & ~0), (HikariDatabaseSettings.longSlot17 ^ HikariDatabaseSettings.longSlot13))));
            props.putIfAbsent(HikariDatabaseSettings.resolveString17((HikariDatabaseSettings.intSlot09 & ~0), (HikariDatabaseSettings.longSlot03 ^ HikariDatabaseSettings.longSlot23)), (HikariDatabaseSettings.resolveString18((HikariDatabaseSettings.intSlot00 & ~0), (HikariDatabaseSettings.longSlot07))));
            props.putIfAbsent(HikariDatabaseSettings.resolveString19((HikariDatabaseSettings.intSlot34 & ~0), (HikariDatabaseSettings.longSlot34 ^ HikariDatabaseSettings.longSlot09)), (HikariDatabaseSettings.resolveString20((HikariDatabaseSettings.intSlot28 & ~0), (HikariDatabaseSettings.longSlot26 ^ HikariDatabaseSettings.longSlot38))));
            props.putIfAbsent(HikariDatabaseSettings.resolveString21((HikariDatabaseSettings.intSlot31 & ~0), (HikariDatabaseSettings.longSlot39 ^ HikariDatabaseSettings.longSlot33)), (HikariDatabaseSettings.resolveString22((HikariDatabaseSettings.intSlot03 & ~0), (HikariDatabaseSettings.longSlot37))));
            props.putIfAbsent(HikariDatabaseSettings.resolveString23((HikariDatabaseSettings.intSlot15 & ~0), (HikariDatabaseSettings.longSlot35 ^ HikariDatabaseSettings.longSlot41)), (HikariDatabaseSettings.resolveString24((HikariDatabaseSettings.intSlot10 & ~0), (HikariDatabaseSettings.longSlot14))));
            props.putIfAbsent(HikariDatabaseSettings.resolveString25((HikariDatabaseSettings.intSlot19 & ~0), (HikariDatabaseSettings.longSlot20)), (HikariDatabaseSettings.resolveString26((HikariDatabaseSettings.intSlot08 & ~0), (HikariDatabaseSettings.longSlot19 ^ HikariDatabaseSettings.longSlot01))));
        }
    }

    /**
     * Its signature matches bootstrapMethodType, which is how bootstrapHandle finds it. The result
     * must be a CallSite whose target type equals the requested type, or CallSiteLinkage.site
     * rejects it.
     */
    private static Object bootstrap(MethodHandles.Lookup l, String name, MethodType type) {
        try {
            // asType adapts method a's handle to the requested (int, long) String type, so the
            // exact-type check in CallSiteLinkage.site passes. MutableCallSite then wraps that
            // handle as its target.
            return new MutableCallSite(l.findStatic(HikariDatabaseSettings.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder06.deobfuscate("", (byte)99, 68), HikariDatabaseSettings.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message carries the site name and type, with the lookup exception
            // attached as the cause. CallSiteLinkage.site then wraps this RuntimeException in
            // BootstrapMethodError, and the resolvers cache it.
            throw new RuntimeException(StringDecoderJ.decrypt("", (byte)99, 66) + name + StringDecoderA3.decode("", (byte)99, 65) + type.toString(), e);
        }
    }

    /**
     * Fixes the database type as DatabaseType.REMOTE and forwards the platform, properties,
     * custom-property hook and pool mode to super unchanged. The hook is passed as null by two of
     * the factories.
     */
    private HikariDatabaseSettings(AntiBotPlatform<?> spec, PoolProperties properties, Consumer<HikariConfig> configureCustomProperties, PoolModeHolder poolModeHolder) {
        super(DatabaseType.REMOTE, spec, properties, configureCustomProperties, poolModeHolder);
    }

    /**
     * Returns table entry 0, since intSlot14 is 0, using the salt longSlot28 ^ longSlot25.
     */
    @Override
    protected String getDriverClassName() {
        String str = HikariDatabaseSettings.resolveString27((HikariDatabaseSettings.intSlot14 & ~0), (HikariDatabaseSettings.longSlot28 ^ HikariDatabaseSettings.longSlot25));
        return str;
    }

    /**
     * Same as the three-argument create with no custom-property hook.
     */
    public static HikariDatabaseSettings create(AntiBotPlatform<?> spec, PoolProperties properties) {
        return create(spec, properties, null);
    }

    /**
     * Builds settings in PoolModeHolder.STANDARD mode; configureCustomProperties is forwarded to
     * super as given.
     */
    public static HikariDatabaseSettings create(AntiBotPlatform<?> spec, PoolProperties properties, Consumer<HikariConfig> configureCustomProperties) {
        return new HikariDatabaseSettings(spec, properties, configureCustomProperties, PoolModeHolder.STANDARD);
    }

    /**
     * Builds settings in PoolModeHolder.DEFAULTS mode with no custom-property hook.
     */
    public static HikariDatabaseSettings createWithDefaults(AntiBotPlatform<?> spec, PoolProperties properties) {
        return new HikariDatabaseSettings(spec, properties, null, PoolModeHolder.DEFAULTS);
    }

    /**
     * Sets the driver class name and JDBC URL through the hooks above, so the first call links and
     * decrypts table entries 0 to 3. The username comes from properties.getToken and the password
     * from properties.getPath.
     */
    @Override
    protected void configureHikari(HikariConfig config, PoolProperties properties) {
        config.setDriverClassName(getDriverClassName());
        config.setJdbcUrl(getJdbcUrl(properties));
        config.setUsername(properties.getToken());
        config.setPassword(properties.getPath());
    }

    /**
     * Cell 1 holds this handle and is shared by every resolver. The first caller looks up a static
     * method of this class with the signature (Lookup, String, MethodType) Object, which bootstrap
     * has. Whatever happens, a handle or an error, is stored once; later calls return the same
     * handle or rethrow the same error without retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(HikariDatabaseSettings.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException failure) {
                // Reflective lookup exceptions are converted into the matching LinkageError so
                // that a single error type can be cached.
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The parameter list follows the JVM bootstrap-method shape: caller lookup, site name and site
     * type.
     */
    private static MethodType bootstrapMethodType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The shape every resolver exposes, matching method a. CallSiteLinkage.site compares each
     * linked target against this type.
     */
    private static MethodType siteMethodType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Reads table entry 1 for getJdbcUrl. It caches its CallSite in cell 0; resolveStringN for N
     * from 1 to 27 uses cell N+1, and cell 1 is kept for the bootstrap handle, which gives 29
     * cells. Every resolver links to the same target, method a, so the entry read depends only on
     * the slot and salt arguments.
     */
    private static String resolveString0(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The first call links the site by running the bootstrap handle with this class's
                // lookup and siteMethodType. A LinkageError from linking is cached, so every later
                // call rethrows it.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact requires the call's static type to be exactly (int, long) String; the
            // String cast and the int and long arguments provide that. Anything the target throws
            // is rethrown unchanged by pass.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads table entry 2 for getJdbcUrl through cell 2, using the same linking pattern as
     * resolveString0.
     */
    private static String resolveString1(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads table entry 3, the last literal of the JDBC URL, through cell 3.
     */
    private static String resolveString2(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 4, the first property key set by addTimeoutProperty, through cell 4.
     */
    private static String resolveString3(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 5, the value paired with key 4 in addTimeoutProperty, through cell 5.
     */
    private static String resolveString4(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 6 as a property key for addTimeoutProperty through cell 6.
     */
    private static String resolveString5(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 7, the value for key 6, through cell 7; its index is intSlot22 & intSlot25,
     * which is 7 & -1.
     */
    private static String resolveString6(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 8 as a property key through cell 8; 2^24 rotated right by 21 gives 8.
     */
    private static String resolveString7(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 9, the value for key 8, through cell 9.
     */
    private static String resolveString8(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 10 as a property key through cell 10; 80 rotated right by 3 gives 10.
     */
    private static String resolveString9(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 11, the value for key 10, through cell 11.
     */
    private static String resolveString10(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 12 as a property key through cell 12; 3·2^20 rotated right by 18 gives 12.
     */
    private static String resolveString11(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 13, the value for key 12, through cell 13.
     */
    private static String resolveString12(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(13, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 14 as a property key through cell 14.
     */
    private static String resolveString13(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(14, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 15, the value for key 14, through cell 15.
     */
    private static String resolveString14(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(15, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 16 as a property key through cell 16; Integer.reverse of 2^27 gives 2^4.
     */
    private static String resolveString15(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(16, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 17, the value for key 16, through cell 17; 17·2^21 rotated right by 21 gives 17.
     */
    private static String resolveString16(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(17, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 18 as a property key through cell 18.
     */
    private static String resolveString17(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(18, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 19, the value for key 18, through cell 19.
     */
    private static String resolveString18(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(19, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 20 as a property key through cell 20; 20480 rotated right by 10 gives 20.
     */
    private static String resolveString19(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(20, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 21, the value for key 20, through cell 21.
     */
    private static String resolveString20(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(21, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 22 as a property key through cell 22.
     */
    private static String resolveString21(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(22, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 23, the value for key 22, through cell 23.
     */
    private static String resolveString22(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(23, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 24 as a property key through cell 24. 0x80000001 rotated right by 28 gives 8 |
     * 16, which is 24.
     */
    private static String resolveString23(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(24, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 25, the value for key 24, through cell 25.
     */
    private static String resolveString24(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(25, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 26, the last property key, through cell 26.
     */
    private static String resolveString25(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(26, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 27, the value for key 26, through cell 27.
     */
    private static String resolveString26(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(27, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Reads entry 0, the driver class name, through cell 28, the last cell in the array.
     */
    private static String resolveString27(int slot, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteMethodType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(28, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, salt);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Throws the given Throwable as is; the unchecked cast to T lets checked exceptions pass
     * without being declared. The RuntimeException return type lets callers write throw
     * $sneakyThrow(x), so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException $sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

    // Lazily linked call sites and method handles, one cell per site.
    private static final class CallSiteLinkage {
        /**
         * Holds 29 cells: cell 0 for resolveString0, cell 1 for the bootstrap handle, and cells 2
         * to 28 for resolveString1 through resolveString27. Each cell is written at most once.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(29);

        /**
         * The linked CallSite or MethodHandle; every keep call in this class passes null here
         * whenever an error is stored.
         */
        final Object value;

        /**
         * The linkage failure to rethrow on every read, or null when linking succeeded.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only succeeds while the cell is empty. If two threads race, the first
         * stored result wins, and both return that stored instance, discarding the other's.
         * Failures are stored too, so a failed link is never retried.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(cell);
        }

        /**
         * Rethrows the same stored error instance on each call; otherwise returns the linked
         * object.
         */
        Object get() {
            if (error != null)
                throw this.error;
            return value;
        }

        /**
         * The args array is the lookup, the name and the type, in that order, so args[2] is the
         * requested MethodType. ClassCastException and WrongMethodTypeException are not Errors, so
         * they end up wrapped in BootstrapMethodError, a LinkageError that the resolvers catch and
         * cache. Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object object = bootstrap.invokeWithArguments(args);
                if (!(object instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)object).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return object;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap handle whose first of at least two parameters is a Lookup. It
         * invokes that handle and passes the result through an identity handle for the class in
         * args[2], which casts the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * If the cause is already a LinkageError, that cause is returned as is. Otherwise the
         * default is IncompatibleClassChangeError, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError when the exception type matches. The new error's
         * cause is the original cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows the failure unchanged, as $sneakyThrow does, so resolvers can write throw
         * pass(failure) without declaring Throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T)failure;
        }
    }
}
