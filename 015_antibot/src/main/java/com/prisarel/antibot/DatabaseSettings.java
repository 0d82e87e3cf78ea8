/*
 * Configures a Hikari connection pool for a remote server endpoint. configure fills the config
 * with a driver class name, a JDBC URL built from the endpoint's host, port and name, and the
 * endpoint's token and secret as user name and password; putValidationTimeout adds twelve
 * properties when enabled. The fixed text these methods use comes from decodeSite methods, each of
 * which links a MutableCallSite once through bootstrap and then calls it with an int index and a
 * long seed. Its target, a, decrypts the Base64 entry at that index of encryptedStrings with a DES
 * key derived from the seed and caches the plaintext in decryptedStrings. The static initializer
 * must finish first, because it sets the index and seed fields and fills the encrypted table.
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

public class DatabaseSettings extends AbstractHikariPool {

    /**
     * The int and long fields below are assigned once in the static initializer and passed in
     * pairs to the decode sites, either directly or combined with & or ^ at the call. The int
     * becomes a table index and the long a seed, so changing one changes which entry is read or
     * which key decrypts it.
     */
    private static int seedV;
    private static long keyCo;
    private static long seedW;
    private static long keyAv;
    private static long keyBb;
    private static long keyBn;
    private static int maskCk;
    private static int bitmaskN;
    private static int maskCp;
    private static long keyI;
    private static long keyBp;
    private static long keyAp;
    private static int bitmaskJ;
    private static long keyBy;
    private static long keyAy;
    private static int decryptedTableSize;
    private static long keyBq;
    private static long keyAe;
    private static long keyBz;
    private static int maskBj;
    private static long keyAr;
    private static int bitmaskY;
    private static long keyBg;
    private static long keyCi;
    private static long keyBm;
    private static long keyBt;
    private static long keyCq;
    private static int maskAn;
    private static int maskAt;
    /**
     * Base64 text of the DES ciphertext for each index, filled by initDecryptionTable; a reads an
     * entry only while the matching decryptedStrings slot is still null.
     */
    private static String[] encryptedStrings;
    private static long keyAm;
    private static long keyBw;
    private static int maskAw;
    private static long keyBf;
    private static long seedX;
    private static long keyU;
    private static int maskAd;
    private static int maskBo;
    private static long keyCg;
    private static int maskBl;
    private static int maskCd;
    private static int maskAq;
    /**
     * Plaintext cache of the same length as encryptedStrings. A slot stays null until a first
     * decrypts it. After that, a returns it without looking at the seed, so the first seed used
     * for an index decides the cached text.
     */
    private static String[] decryptedStrings;
    private static long keyCs;
    private static int bitmaskP;
    private static int maskBr;
    private static int bitmaskE;
    private static long keyL;
    private static int maskAu;
    private static long keyBk;
    private static long keyCe;
    private static long keyBs;
    private static long keyAs;
    private static long keyAh;
    private static int maskAl;
    private static long keyO;
    private static int maskCf;
    private static long keyAa;
    private static long keyCj;
    private static int stringTableSize2;
    private static long keyAo;
    private static int maskCh;
    private static int maskCr;
    private static int maskCa;
    private static long keyF;
    private static long keyCc;
    private static long keyCm;
    private static long keyBv;
    private static int maskCn;
    private static int maskCl;
    private static int maskBu;
    private static long keyR;
    private static int maskBc;
    private static int bitmaskK;
    private static long keyCb;
    private static int maskAj;
    private static int maskBx;
    private static int maskBa;

    static {
        // Each value is computed from a literal at class load. Integer.reverse and Long.reverse
        // flip the bit order. x >>> n | x << ~n + 1 is a rotate right by n, because ~n + 1 equals
        // -n and Java keeps only the low five bits of an int shift distance: with n = 132 the
        // right shift is 132 & 31 = 4 and the left shift is -132 & 31 = 28. A trailing & ~0 keeps
        // every bit.
        bitmaskE = Integer.reverse(0);
        // Fields reversed from the same literal hold equal values; keyI, keyL and keyO, for
        // example, all come from one constant.
        keyI = Long.reverse(7468383982661234446L);
        bitmaskJ = (16 >>> 132 | 16 << ~132 + 1) & ~0;
        bitmaskK = Integer.reverse(-1);
        keyL = Long.reverse(7468383982661234446L);
        bitmaskN = 512 >>> 40 | 512 << -40;
        keyO = Long.reverse(7468383982661234446L);
        bitmaskP = (-2147483647 >>> 63 | -2147483647 << -63) & ~0;
        keyR = Long.reverse(-2475563994572820722L);
        keyU = Long.reverse(-5044031582654955520L);
        seedV = Integer.reverse(536870912);
        seedW = Long.reverse(-2475563994572820722L);
        seedX = Long.reverse(-5044031582654955520L);
        bitmaskY = 1310720 >>> 146 | 1310720 << ~146 + 1;
        keyAa = Long.reverse(7468383982661234446L);
        maskAd = Integer.reverse(1610612736);
        keyAe = Long.reverse(-2475563994572820722L);
        keyAh = Long.reverse(-5044031582654955520L);
        maskAj = Integer.reverse(-536870912);
        maskAl = Integer.reverse(-1);
        keyAm = Long.reverse(7468383982661234446L);
        maskAn = Integer.reverse(268435456);
        keyAo = Long.reverse(-2475563994572820722L);
        keyAp = Long.reverse(-5044031582654955520L);
        maskAq = Integer.reverse(-1879048192);
        keyAr = Long.reverse(-2475563994572820722L);
        keyAs = Long.reverse(-5044031582654955520L);
        maskAt = 327680 >>> 15 | 327680 << -15;
        maskAu = Integer.reverse(-1);
        keyAv = Long.reverse(7468383982661234446L);
        maskAw = Integer.reverse(-805306368);
        keyAy = Long.reverse(7468383982661234446L);
        maskBa = (384 >>> 197 | 384 << ~197 + 1) & ~0;
        keyBb = Long.reverse(7468383982661234446L);
        maskBc = -805306368 >>> 124 | -805306368 << ~124 + 1;
        keyBf = Long.reverse(-2475563994572820722L);
        keyBg = Long.reverse(-5044031582654955520L);
        maskBj = 29360128 >>> 117 | 29360128 << ~117 + 1;
        keyBk = Long.reverse(7468383982661234446L);
        maskBl = Integer.reverse(-268435456);
        keyBm = Long.reverse(-2475563994572820722L);
        keyBn = Long.reverse(-5044031582654955520L);
        maskBo = (2048 >>> 39 | 2048 << -39) & ~0;
        keyBp = Long.reverse(-2475563994572820722L);
        keyBq = Long.reverse(-5044031582654955520L);
        maskBr = (278528 >>> 46 | 278528 << ~46 + 1) & ~0;
        keyBs = Long.reverse(-2475563994572820722L);
        keyBt = Long.reverse(-5044031582654955520L);
        maskBu = (75497472 >>> 54 | 75497472 << ~54 + 1) & ~0;
        keyBv = Long.reverse(-2475563994572820722L);
        keyBw = Long.reverse(-5044031582654955520L);
        maskBx = 9961472 >>> 19 | 9961472 << ~19 + 1;
        keyBy = Long.reverse(-2475563994572820722L);
        keyBz = Long.reverse(-5044031582654955520L);
        maskCa = 5120 >>> 168 | 5120 << -168;
        keyCb = Long.reverse(-2475563994572820722L);
        keyCc = Long.reverse(-5044031582654955520L);
        maskCd = Integer.reverse(-1476395008);
        keyCe = Long.reverse(7468383982661234446L);
        maskCf = (738197504 >>> 121 | 738197504 << ~121 + 1) & ~0;
        keyCg = Long.reverse(7468383982661234446L);
        maskCh = Integer.reverse(-402653184);
        keyCi = Long.reverse(-2475563994572820722L);
        keyCj = Long.reverse(-5044031582654955520L);
        maskCk = Integer.reverse(402653184);
        maskCl = Integer.reverse(-1);
        keyCm = Long.reverse(7468383982661234446L);
        maskCn = Integer.reverse(-1744830464);
        keyCo = Long.reverse(7468383982661234446L);
        maskCp = Integer.reverse(1476395008);
        keyCq = Long.reverse(7468383982661234446L);
        maskCr = Integer.reverse(-671088640);
        keyCs = Long.reverse(7468383982661234446L);

        // Both sizes come from the same literal, so the two tables always have equal length. That
        // length must be at least 28, since initDecryptionTable writes indexes 0 to 27 and would
        // otherwise throw ArrayIndexOutOfBoundsException during class loading.
        decryptedTableSize = Integer.reverse(939524096);
        stringTableSize2 = Integer.reverse(939524096);
        // The arrays have to exist before initDecryptionTable runs, because it writes into
        // encryptedStrings directly.
        decryptedStrings = new String[decryptedTableSize];
        encryptedStrings = new String[stringTableSize2];
        initDecryptionTable();
    }

    /**
     * Derives a 64-bit DES key from keyF, splits it into eight bytes and initializes a decrypting
     * cipher. It then stores the ciphertext strings returned by static helpers into
     * encryptedStrings by slot number. It runs once, from the static initializer, before any
     * decode site can call a.
     */
    private static void initDecryptionTable() {
        try {
            keyF = 8139901448723932603L;
            // keyF is XORed with the same constant that a applies to its seeds; a additionally
            // XORs in 93 first.
            long key = keyF ^ 0x814d768994bf89daL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {
 
            }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {
 
            }, StandardCharsets.UTF_8));
            // The key is split big-endian. Byte 0 is the top eight bits, and for index i, shifting
            // left by i*8 and then right by 56 leaves byte i. For example, 0x0102030405060708
            // yields 01, 02 and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            for(int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte)(key << index * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, one DES block, and a
            // initializes its own cipher with the same settings.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int caseCount = 1;

            for(int caseIndex = 0; caseIndex < caseCount; ++caseIndex) {
                switch(caseIndex) {
                    // Case 0 writes slots 0 through 27 in one pass. Each slot gets its text from a
                    // static helper called with an empty string, the byte 90 and an int. The slot
                    // number is what decode sites later pass as their int argument.
                    case 0:
                        encryptedStrings[0] = KeyStrings.decodeD("", (byte)90, 68);
                        encryptedStrings[1] = ByteStringHelper.decodeE("", (byte)90, 69);
                        encryptedStrings[2] = StringDecoder1.decodeF("", (byte)90, 70);
                        encryptedStrings[3] = StringDecryptorB.decodeE("", (byte)90, 69);
                        encryptedStrings[4] = StringDecoder2.decodeF("", (byte)90, 70);
                        encryptedStrings[5] = DecryptionErrors.decodeE("", (byte)90, 69);
                        encryptedStrings[6] = ParameterStrings.decodeE("", (byte)90, 69);
                        encryptedStrings[7] = DescriptorDecoder.decodeF("", (byte)90, 70);
                        encryptedStrings[8] = StringDecoder19.decodeA("", (byte)90, 65);
                        encryptedStrings[9] = StringDecoder2.decodeA("", (byte)90, 65);
                        encryptedStrings[10] = StringDecoder22.decodeB("", (byte)90, 66);
                        encryptedStrings[11] = DecryptionErrors.decodeA("", (byte)90, 65);
                        encryptedStrings[12] = ErrorMessages.decodeA("", (byte)90, 65);
                        encryptedStrings[13] = StringDecoder10.decodeA("", (byte)90, 65);
                        encryptedStrings[14] = DecryptionErrors.decodeC("", (byte)90, 67);
                        encryptedStrings[15] = CipherStringHelper.decodeA("", (byte)90, 65);
                        encryptedStrings[16] = ArrayStringHelper.decodeA("", (byte)90, 65);
                        encryptedStrings[17] = StringDecryptorB.decodeF("", (byte)90, 70);
                        encryptedStrings[18] = DigestStringHelper.decodeC("", (byte)90, 67);
                        encryptedStrings[19] = DigestStringHelper.decodeD("", (byte)90, 68);
                        encryptedStrings[20] = StringDecryptorB.decodeC("", (byte)90, 67);
                        encryptedStrings[21] = StringDecoder3.decodeD("", (byte)90, 68);
                        encryptedStrings[22] = ExceptionMessageDecoder2.decodeE("", (byte)90, 69);
                        encryptedStrings[23] = StringDecoder14.decodeB("", (byte)90, 66);
                        encryptedStrings[24] = CipherStringHelper.decodeD("", (byte)90, 68);
                        encryptedStrings[25] = StringDecoder3.decodeF("", (byte)90, 70);
                        encryptedStrings[26] = StringDecoder22.decodeC("", (byte)90, 67);
                        encryptedStrings[27] = StringDecoder4.decodeE("", (byte)90, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder2.decodeE("", (byte)90, 69);
                        encryptedStrings[1] = StringDecoder4.decodeA("", (byte)90, 65);
                        encryptedStrings[2] = ByteStringHelper.decodeB("", (byte)90, 66);
                        encryptedStrings[3] = ByteStringHelper.decodeA("", (byte)90, 65);
                        encryptedStrings[4] = StringDecoderNine.decodeC("", (byte)90, 67);
                        encryptedStrings[5] = StringDecoderNine.decodeF("", (byte)90, 70);
                        encryptedStrings[6] = StringDecoder19.decodeB("", (byte)90, 66);
                        encryptedStrings[7] = ByteStringHelper.decodeE("", (byte)90, 69);
                        encryptedStrings[8] = StringDecoder4.decodeD("", (byte)90, 68);
                        encryptedStrings[9] = DecryptionErrors.decodeE("", (byte)90, 69);
                        encryptedStrings[10] = StringDecoder13.decodeD("", (byte)90, 68);
                        encryptedStrings[11] = StringDecoder11.decodeD("", (byte)90, 68);
                        encryptedStrings[12] = StringDecoder22.decodeA("", (byte)90, 65);
                        encryptedStrings[13] = DecryptionErrors.decodeD("", (byte)90, 68);
                        encryptedStrings[14] = DigestStringHelper.decodeA("", (byte)90, 65);
                        encryptedStrings[15] = ArrayStringHelper.decodeF("", (byte)90, 70);
                        encryptedStrings[16] = MethodDescriptorParser.decodeB("", (byte)90, 66);
                        encryptedStrings[17] = StringDecoderC.decodeD("", (byte)90, 68);
                        encryptedStrings[18] = MethodDescriptorParser.decodeE("", (byte)90, 69);
                        encryptedStrings[19] = ByteStringHelper.decodeD("", (byte)90, 68);
                        encryptedStrings[20] = StringDecoder2.decodeF("", (byte)90, 70);
                        encryptedStrings[21] = ErrorMessages.decodeD("", (byte)90, 68);
                        encryptedStrings[22] = StringDecoder14.decodeB("", (byte)90, 66);
                        encryptedStrings[23] = StringDecoder4.decodeD("", (byte)90, 68);
                        encryptedStrings[24] = StringDecoder19.decodeD("", (byte)90, 68);
                        encryptedStrings[25] = StringDecoderC.decodeA("", (byte)90, 65);
                        encryptedStrings[26] = ByteStringHelper.decodeE("", (byte)90, 69);
                        encryptedStrings[27] = KeyStrings.decodeA("", (byte)90, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = DecryptionErrors.decodeA("", (byte)90, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderNine.decodeA("", (byte)90, 65);
                }
            }

        } catch (Throwable thrown) {
            // rethrow lets the caught exception leave unchanged. Because this runs during static
            // initialization, any exception that is not an Error reaches the first user of the
            // class as ExceptionInInitializerError, and the class stays unusable after that.
            throw rethrow(thrown);
        }
    }

    /**
     * Shortcut for the three-argument create with a null consumer, so the pool is built as
     * PoolType.PRIMARY.
     */
    public static DatabaseSettings create(PluginBridge<?> plugin, ServerEndpoint endpoint) {
        return create(plugin, endpoint, null);
    }

    // Kept as "a": the call-site bootstrap looks this method up by that name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 93 and the fixed constant to form the DES key. The Base64 text at
        // encryptedStrings[index] is then decoded and decrypted, and the UTF-8 result is stored so
        // that later calls for the same index return it directly, whatever seed they pass.
        long key = seed ^ 93L ^ 0x814d768994bf89daL;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // A filled slot skips all cipher work, including the lookups below.
        if(decryptedStrings[index] == null) {
            try {
                // A new Cipher and SecretKeyFactory are obtained on each cache miss. Failure to
                // obtain either becomes an unchecked RuntimeException, while errors from key
                // building and decryption leave as the checked exceptions declared on a.
                cipher = Cipher.getInstance(new String(new byte[] {
 
                }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {
 
                }, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(DigestStringHelper.decodeC("", (byte)107, 67));
            }

            // Same big-endian split as in initDecryptionTable: keyBytes[i] is byte i of key,
            // counted from the most significant end.
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte)(key >>> 56);

            for(int counter = 1; counter < 8; ++counter) {
                keyBytes[counter] = (byte)(key << counter * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64 text, so it is decoded to bytes before doFinal. A seed that
            // differs from the one the entry was made with gives a different key, and doFinal then
            // either throws or returns other bytes.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Calls the superclass first, so its entries are already in properties. Then, only when
     * enabled, it adds twelve key and value pairs, each taken from a decode site. putIfAbsent
     * leaves any key that is already present untouched, so values set by the superclass or by the
     * caller win over these. With enabled false, only the superclass behaviour applies.
     */
    @Override
    protected void putValidationTimeout(Properties properties, boolean enabled) {
        super.putValidationTimeout(properties, enabled);
        if(enabled) {
            // Both arguments are evaluated from the static fields on every call. In each pair, the
            // even-numbered site gives the key and the odd-numbered site gives the value.
            properties.putIfAbsent(decodeSite0(seedV, seedW ^ seedX), decodeSite1(bitmaskY, keyAa));
            properties.putIfAbsent(decodeSite2(maskAd, keyAe ^ keyAh), decodeSite3(maskAj & maskAl, keyAm));
            properties.putIfAbsent(decodeSite4(maskAn, keyAo ^ keyAp), decodeSite5(maskAq, keyAr ^ keyAs));
            properties.putIfAbsent(decodeSite6(maskAt & maskAu, keyAv), decodeSite7(maskAw, keyAy));
            properties.putIfAbsent(decodeSite8(maskBa, keyBb), decodeSite9(maskBc, keyBf ^ keyBg));
            properties.putIfAbsent(decodeSite10(maskBj, keyBk), decodeSite11(maskBl, keyBm ^ keyBn));
            properties.putIfAbsent(decodeSite12(maskBo, keyBp ^ keyBq), decodeSite13(maskBr, keyBs ^ keyBt));
            properties.putIfAbsent(decodeSite14(maskBu, keyBv ^ keyBw), decodeSite15(maskBx, keyBy ^ keyBz));
            properties.putIfAbsent(decodeSite16(maskCa, keyCb ^ keyCc), decodeSite17(maskCd, keyCe));
            properties.putIfAbsent(decodeSite18(maskCf, keyCg), decodeSite19(maskCh, keyCi ^ keyCj));
            properties.putIfAbsent(decodeSite20(maskCk & maskCl, keyCm), decodeSite21(maskCn, keyCo));
            properties.putIfAbsent(decodeSite22(maskCp, keyCq), decodeSite23(maskCr, keyCs));
        }
    }

    /**
     * Builds a primary-type pool for the endpoint. The consumer may be null, as the two-argument
     * overload passes, and it is handed to the superclass together with ConnectionSettings.REMOTE.
     */
    public static DatabaseSettings create(PluginBridge<?> plugin, ServerEndpoint endpoint, Consumer<HikariConfig> consumer) {
        return new DatabaseSettings(plugin, endpoint, consumer, PoolType.PRIMARY);
    }

    /**
     * Private, so instances come only from the factory methods, which choose the pool type; every
     * instance uses ConnectionSettings.REMOTE.
     */
    private DatabaseSettings(PluginBridge<?> plugin, ServerEndpoint endpoint, Consumer<HikariConfig> consumer, PoolType poolType) {
        super(ConnectionSettings.REMOTE, plugin, endpoint, consumer, poolType);
    }

    /**
     * Builds a secondary-type pool with a null consumer.
     */
    public static DatabaseSettings createWithoutConsumer(PluginBridge<?> plugin, ServerEndpoint endpoint) {
        return new DatabaseSettings(plugin, endpoint, null, PoolType.SECONDARY);
    }

    /**
     * Concatenates three fixed decoded pieces with the endpoint's values in the order piece, host,
     * piece, port, piece, name. Host, port and name are inserted exactly as the endpoint returns
     * them.
     */
    @Override
    protected String getJdbcUrl(ServerEndpoint endpoint) {
        return decodeSite24(bitmaskJ & bitmaskK, keyL) + endpoint.getHost() + decodeSite25(bitmaskN, keyO) + endpoint.getPort() + decodeSite26(bitmaskP, keyR ^ keyU) + endpoint.getName();
    }

    /**
     * Bootstrap for every decode site. It finds a static method of this class by name and by a
     * descriptor string from a helper, resolved with this class's loader. It adapts that method to
     * the type the site requests with asType and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DatabaseSettings.class, new String(new byte[] {
 97

            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ParameterStrings.decodeE("", (byte)101, 69), DatabaseSettings.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the site and its
            // type. CallSiteLinkage.link then wraps it in BootstrapMethodError, which the decode
            // site caches.
            throw new RuntimeException(StringDecoder13.decodeF("", (byte)101, 70) + name + DecryptionErrors.decodeC("", (byte)101, 67) + type.toString(), exception);
        }
    }

    /**
     * Fills the Hikari config from the endpoint: the driver class from getDriverClassName, the URL
     * from getJdbcUrl, and the endpoint's token and secret as user name and password. Both getters
     * are called through this, so a subclass override of either takes effect here.
     */
    @Override
    protected void configure(HikariConfig config, ServerEndpoint endpoint) {
        config.setDriverClassName(this.getDriverClassName());
        config.setJdbcUrl(this.getJdbcUrl(endpoint));
        config.setUsername(endpoint.getToken());
        config.setPassword(endpoint.getSecret());
    }

    /**
     * Each call goes through decodeSite27, but after the first call the text comes from the
     * decryptedStrings cache.
     */
    @Override
    protected String getDriverClassName() {
        return decodeSite27(bitmaskE, keyI);
    }

    /**
     * Throws x unchanged, without wrapping. T is inferred as RuntimeException at the call, so the
     * compiler accepts a checked Throwable, and the erased cast does no check at run time. The
     * return type only lets callers write throw rethrow(x), so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T)x;
    }

    /**
     * Each decodeSite method owns one cell of CallSiteLinkage.cells. On first use the cell is
     * empty, so the site is linked through the bootstrap and stored. A LinkageError during linking
     * is stored instead, and every later call rethrows that same error without retrying.
     */
    private static String decodeSite0(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands exactly the type (int, long) String, which the cast and the
            // primitive parameters supply; link has already checked that the target has this type.
            // getTarget is read on each call, so a new target set on the MutableCallSite applies
            // from the next call.
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, including the checked exceptions of a,
            // without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up the bootstrap method once and caches the handle in cell 1, which all decode sites
     * share. A ReflectiveOperationException from findStatic is turned by failure into a
     * LinkageError and cached. A decode site linking afterwards then catches that error and also
     * stores it in its own cell.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DatabaseSettings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return ((MethodHandle) linked.get());
    }

    /**
     * Must match bootstrap's declaration, (Lookup, String, MethodType) returning Object; otherwise
     * findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every decode site is linked and invoked with; link compares the new target's type
     * against it.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decodeSite0, but on cell 2. From here on, site N uses cell N + 1. Every site links
     * identically, because the index and seed arrive as call arguments rather than as part of the
     * link.
     */
    private static String decodeSite1(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; this site and the next give the second key and value pair in putValidationTimeout.
     */
    private static String decodeSite2(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite3(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite4(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite5(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; gives the key of the fourth property pair, whose index argument is maskAt & maskAu.
     */
    private static String decodeSite6(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite7(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite8(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; gives the value of the fifth pair, its seed formed by XOR of two fields at the
     * call.
     */
    private static String decodeSite9(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite10(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite11(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite12(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite13(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite14(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16; gives the value of the eighth pair.
     */
    private static String decodeSite15(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite16(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite17(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite18(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite19(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite20(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite21(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite22(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 24; gives the value of the last property pair, the final putIfAbsent call in
     * putValidationTimeout.
     */
    private static String decodeSite23(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 25; gives the first URL piece, placed before the host.
     */
    private static String decodeSite24(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 26; gives the URL piece between the host and the port.
     */
    private static String decodeSite25(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 27; gives the URL piece between the port and the database name.
     */
    private static String decodeSite26(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 28, the last cell; a new site would need the cells array to grow.
     */
    private static String decodeSite27(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked object or the LinkageError met while linking it, one per cell. cells
     * is shared by every decode site and by bootstrapHandle, and an entry, once stored, is never
     * replaced.
     */
    private static final class CallSiteLinkage {

        /**
         * 29 cells: cell 0 for decodeSite0, cell 1 for the bootstrap handle, and cells 2 to 28 for
         * decodeSite1 to decodeSite27.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(29);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell. If two threads link the same cell at once,
         * the first store wins, both get that entry back from the following get, and the other
         * thread's new object is dropped.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link keeps failing the same way
         * instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then checks that the result is a
         * CallSite whose target type equals arguments[2], the requested MethodType. Errors pass
         * through as they are. Any other Throwable is wrapped in BootstrapMethodError, a
         * LinkageError the decode sites cache; this includes the ClassCastException or
         * WrongMethodTypeException thrown here.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Handles a bootstrap that returns a plain value. It requires at least two parameters with
         * Lookup first, calls the bootstrap, and passes the result through identity of the class
         * in arguments[2], so invoke casts or unboxes it to that class. Failures follow the same
         * Error and BootstrapMethodError rule as link.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective lookup exception into a LinkageError. A LinkageError cause is
         * returned as it is. Otherwise IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError, each keeping the message.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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

                // The new error's cause is the original cause when there is one, else the
                // exception itself, so the trace leads back to the failed lookup.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * Same unchecked rethrow as rethrow; each decode site's catch hands the target's exception
         * back to the caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
