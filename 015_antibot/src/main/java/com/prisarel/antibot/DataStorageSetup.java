/*
 * Builds the plugin's storage: it finds the data directory from where the class LoaderBootstrap
 * lives, creates a settings object, makes a storage folder under the config file, opens a
 * key-value store file named after the running version, and rewrites some stored entries before
 * saving. Every literal text it needs is fetched at run time by index from an encrypted table. The
 * static block computes int and long operands and fills that table. Each linkedStringN method
 * links a call site once, through bootstrap, to the method a, which decrypts one entry and caches
 * it. The nested Linkage class holds one cell per site in an AtomicReferenceArray, so a link, or
 * the error from a failed link, is created once and reused.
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

public class DataStorageSetup {

    /**
     * Set only in the constructor, from ResourceLocator.getClassLocation(LoaderBootstrap.class).
     * If that lookup throws, the constructor throws a RuntimeException instead, so a built
     * instance always has this field assigned.
     */
    @Getter private final File dataDir;
    @Getter private final SettingsFile settings;
    /**
     * Stays null when the constructor returns early because the config folder or the storage
     * folder could not be created. Callers of getStore must therefore be ready for null.
     */
    @Getter private KeyValueStore store;
    // Index and key operands for the encrypted string table
    private static int keyIntA3;
    private static int keyIntB2;
    private static long keyLongC;
    private static long keyLongD;
    private static int keyIntE;
    private static long keyLongF2;
    private static int keyIntG;
    private static int keyIntH;
    private static long keyLongI;
    private static long keyLongJ;
    private static int keyIntK;
    private static long keyLongL;
    private static int keyIntM;
    private static int keyIntN;
    private static int keyIntO;
    private static long keyLongP;
    private static int keyIntQ;
    private static int keyIntR;
    private static long keyLongS;
    private static int keyIntT;
    private static int keyIntU;
    private static long keyLongV;
    private static int keyIntW;
    private static long keyLongX;
    private static long keyLongY;
    private static int keyIntZ;
    private static long keyLongAa;
    private static int keyIntAb;
    private static int keyIntAc;
    private static int keyIntAd;
    private static long keyLongAe;
    private static int keyIntAf;
    private static long keyLongAg;
    private static long keyLongAh;
    private static int keyIntAi;
    private static int keyIntAj;
    private static long keyLongAk;
    private static int keyIntAl;
    private static long keyLongAm;
    private static long keyLongAn;
    private static int keyIntAo;
    private static int keyIntAp;
    private static long keyLongAq;
    private static int keyIntAr;
    private static int keyIntAs;
    private static long keyLongAt;
    private static int keyIntAu;
    private static int keyIntAv;
    private static int keyIntAw;
    private static long keyLongAx;
    private static int keyIntAy;
    private static int keyIntAz;
    private static int keyIntBa;
    private static long keyLongBb;
    private static int keyIntBc;
    private static int keyIntBd;
    private static long keyLongBe;
    private static int keyIntBf;
    private static int keyIntBg;
    private static int keyIntBh;
    /**
     * Cache of plain texts, filled one slot at a time by a. A slot holds null until its first
     * request, and later calls return the cached String without decrypting again.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts indexed the same way as decryptedStrings. They are written once, by
     * fillEncryptedStrings during class initialisation, and only read after that.
     */
    private static String[] encryptedStrings;

    static {
        // Each operand is built from a literal with a bit operation that the language defines
        // exactly. Integer.reverse and Long.reverse mirror the bit order, so bit 0 becomes bit 31
        // (or bit 63). A form like x >>> n | x << -n rotates x right by n, and Java uses only the
        // low 5 bits of an int shift, so 151 acts as 151 % 32 = 23.
        keyIntA3 = Integer.reverse(0);
        // ~112 + 1 is the two's complement of 112, which is -112, so this is the same rotate-right
        // form. The trailing & ~0 masks with all ones and leaves the value unchanged.
        keyIntB2 = (-1 >>> 112 | -1 << ~112 + 1) & ~0;
        // For long shifts Java uses the low 6 bits of the distance, and Long.reverse mirrors all
        // 64 bits. Several fields are assigned from the same literal, so they hold equal values.
        keyLongD = Long.reverse(-5383609032833398141L);
        keyIntE = 8388608 >>> 151 | 8388608 << -151;
        keyLongF2 = Long.reverse(-5383609032833398141L);
        keyIntG = Integer.reverse(0);
        keyIntH = Integer.reverse(1073741824);
        keyLongI = Long.reverse(-4518917904378262909L);
        keyLongJ = Long.reverse(8358680908399640576L);
        keyIntK = -2147483647 >>> 223 | -2147483647 << -223;
        keyLongL = Long.reverse(-5383609032833398141L);
        keyIntM = (0 >>> 77 | 0 << ~77 + 1) & ~0;
        keyIntN = Integer.reverse(536870912);
        keyIntO = Integer.reverse(-1);
        keyLongP = Long.reverse(-5383609032833398141L);
        keyIntQ = (0 >>> 228 | 0 << ~228 + 1) & ~0;
        keyIntR = Integer.reverse(-1610612736);
        keyLongS = Long.reverse(-5383609032833398141L);
        keyIntT = (12 >>> 225 | 12 << -225) & ~0;
        keyIntU = -1 >>> 227 | -1 << ~227 + 1;
        keyLongV = Long.reverse(-5383609032833398141L);
        keyIntW = 1835008 >>> 178 | 1835008 << ~178 + 1;
        keyLongX = Long.reverse(-4518917904378262909L);
        keyLongY = Long.reverse(8358680908399640576L);
        keyIntZ = Integer.reverse(268435456);
        keyLongAa = Long.reverse(-5383609032833398141L);
        keyIntAb = (2048 >>> 43 | 2048 << -43) & ~0;
        keyIntAc = (36864 >>> 44 | 36864 << ~44 + 1) & ~0;
        keyIntAd = -1 >>> 4 | -1 << -4;
        keyLongAe = Long.reverse(-5383609032833398141L);
        keyIntAf = (20 >>> 97 | 20 << ~97 + 1) & ~0;
        keyLongAg = Long.reverse(-4518917904378262909L);
        keyLongAh = Long.reverse(8358680908399640576L);
        keyIntAi = 176 >>> 228 | 176 << ~228 + 1;
        keyIntAj = Integer.reverse(-1);
        keyLongAk = Long.reverse(-5383609032833398141L);
        keyIntAl = 1572864 >>> 145 | 1572864 << ~145 + 1;
        keyLongAm = Long.reverse(-4518917904378262909L);
        keyLongAn = Long.reverse(8358680908399640576L);
        keyIntAo = Integer.reverse(Integer.MIN_VALUE);
        keyIntAp = 425984 >>> 239 | 425984 << ~239 + 1;
        keyLongAq = Long.reverse(-5383609032833398141L);
        keyIntAr = -1 >>> 103 | -1 << -103;
        keyIntAs = Integer.reverse(1879048192);
        keyLongAt = Long.reverse(-5383609032833398141L);
        keyIntAu = Integer.reverse(0);
        keyIntAv = 2013265920 >>> 187 | 2013265920 << ~187 + 1;
        keyIntAw = Integer.reverse(-1);
        keyLongAx = Long.reverse(-5383609032833398141L);
        keyIntAy = Integer.reverse(Integer.MIN_VALUE);
        keyIntAz = (16 >>> 96 | 16 << ~96 + 1) & ~0;
        keyIntBa = Integer.reverse(-1);
        keyLongBb = Long.reverse(-5383609032833398141L);
        keyIntBc = Integer.reverse(Integer.MIN_VALUE);
        keyIntBd = (17408 >>> 42 | 17408 << -42) & ~0;
        keyLongBe = Long.reverse(-5383609032833398141L);
        keyIntBf = Integer.reverse(Integer.MIN_VALUE);
        keyIntBg = Integer.reverse(1207959552);
        keyIntBh = (1073741826 >>> 189 | 1073741826 << -189) & ~0;
        // Both arrays must exist before fillEncryptedStrings runs, because it writes straight into
        // encryptedStrings. Their lengths come from the computed operands, so any index passed to
        // a must stay below them.
        decryptedStrings = new String[keyIntBg];
        encryptedStrings = new String[keyIntBh];
        // Runs last in the static block, after every operand field is assigned. Because this is
        // class initialisation, no constructor or linkedString call can reach the table before it
        // is filled.
        fillEncryptedStrings();
    }

    // Looked up by name from the call site bootstrap, so the name must stay "a"
    private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The call-site argument seed is combined with two constants by XOR to rebuild the 64-bit
        // key. The key is computed on every call, but it is used only on the first call for a
        // given index.
        long key = seed ^ 0x2eL ^ 0xe1488811ebd2182aL;
        // The decrypt is lazy, one slot per index, and runs without any lock. Two threads asking
        // for the same index for the first time may both decrypt, and both then store the same
        // deterministic result.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Any failure to get the cipher or the key factory is turned into a
                // RuntimeException whose message is itself decoded by StringCrypt, so the caller
                // sees an unchecked exception.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCrypt.decodeB("", (byte) 76, 66));
            }
            // The 8-byte DES key is taken big-endian from the long. For a key of
            // 0x0102030405060708, byte 0 is key >>> 56 = 0x01. For index 3, key << 24 >>> 56 =
            // 0x04. The last byte is 0x08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV comes from a freshly allocated eight-byte
            // array, so every slot is decrypted with the same IV and only the key changes between
            // calls.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded first, then decrypted with doFinal, and the plain
            // bytes are read as UTF-8. A bad key or bad padding surfaces as the checked exceptions
            // that this method declares.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    /**
     * Fills encryptedStrings with texts produced by many decoder helper classes. Any throwable,
     * including checked ones, escapes through rethrow and makes class initialisation of
     * DataStorageSetup fail.
     */
    private static void fillEncryptedStrings() {
        try {
            keyLongC = -4516681419817643389L;
            // Builds a key and cipher with the same byte-extraction steps as method a.
            long key = keyLongC ^ 0xe1488811ebd2182aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1, the loop body runs once, with round equal to 0.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Case 0 writes slots 0 through 17, one helper call per slot. Slots 13 and
                        // 14 use the same helper call with the same arguments.
                        DataStorageSetup.encryptedStrings[0] = StringDecoder4.decodeC("", (byte) 97, 67);
                        DataStorageSetup.encryptedStrings[1] = DescriptorStrings.decodeD("", (byte) 97, 68);
                        DataStorageSetup.encryptedStrings[2] = ArrayStringHelper.decodeB("", (byte) 97, 66);
                        DataStorageSetup.encryptedStrings[3] = KeyStrings.decodeB("", (byte) 97, 66);
                        DataStorageSetup.encryptedStrings[4] = ExceptionMessageDecoder2.decodeD("", (byte) 97, 68);
                        DataStorageSetup.encryptedStrings[5] = ByteStringHelper.decodeD("", (byte) 97, 68);
                        DataStorageSetup.encryptedStrings[6] = StringDecoder10.decodeC("", (byte) 97, 67);
                        DataStorageSetup.encryptedStrings[7] = ExceptionMessageDecoder1.decodeE("", (byte) 97, 69);
                        DataStorageSetup.encryptedStrings[8] = StringDecoder11.decodeB("", (byte) 97, 66);
                        DataStorageSetup.encryptedStrings[9] = MethodDescriptorParser.decodeD("", (byte) 97, 68);
                        DataStorageSetup.encryptedStrings[10] = StringDecoder13.decodeC("", (byte) 97, 67);
                        DataStorageSetup.encryptedStrings[11] = StringDecoder1.decodeA("", (byte) 97, 65);
                        DataStorageSetup.encryptedStrings[12] = StringTableDecoder.decodeE("", (byte) 97, 69);
                        DataStorageSetup.encryptedStrings[13] = DigestStringHelper.decodeA("", (byte) 97, 65);
                        DataStorageSetup.encryptedStrings[14] = DigestStringHelper.decodeA("", (byte) 97, 65);
                        DataStorageSetup.encryptedStrings[15] = CipherStringHelper.decodeA("", (byte) 97, 65);
                        DataStorageSetup.encryptedStrings[16] = ParameterStrings.decodeF("", (byte) 97, 70);
                        DataStorageSetup.encryptedStrings[17] = StringDecoder19.decodeD("", (byte) 97, 68);
                        break;
                    case 1:
                        DataStorageSetup.encryptedStrings[0] = StringDecoder11.decodeB("", (byte) 97, 66);
                        DataStorageSetup.encryptedStrings[1] = ByteStringHelper.decodeA("", (byte) 97, 65);
                        DataStorageSetup.encryptedStrings[2] = ExceptionMessageDecoder1.decodeB("", (byte) 97, 66);
                        DataStorageSetup.encryptedStrings[3] = ErrorMessages.decodeD("", (byte) 97, 68);
                        DataStorageSetup.encryptedStrings[4] = StringDecoder1.decodeF("", (byte) 97, 70);
                        DataStorageSetup.encryptedStrings[5] = KeyStrings.decodeF("", (byte) 97, 70);
                        DataStorageSetup.encryptedStrings[6] = StringDecoder2.decodeC("", (byte) 97, 67);
                        DataStorageSetup.encryptedStrings[7] = ExceptionMessageDecoder2.decodeD("", (byte) 97, 68);
                        DataStorageSetup.encryptedStrings[8] = StringDecoder2.decodeE("", (byte) 97, 69);
                        DataStorageSetup.encryptedStrings[9] = StringDecoder10.decodeA("", (byte) 97, 65);
                        DataStorageSetup.encryptedStrings[10] = StringDecoder10.decodeB("", (byte) 97, 66);
                        DataStorageSetup.encryptedStrings[11] = StringDecoder22.decodeF("", (byte) 97, 70);
                        DataStorageSetup.encryptedStrings[12] = StringDecoder23.decodeB("", (byte) 97, 66);
                        DataStorageSetup.encryptedStrings[13] = ExceptionMessageDecoder1.decodeE("", (byte) 97, 69);
                        DataStorageSetup.encryptedStrings[14] = StringDecoder19.decodeD("", (byte) 97, 68);
                        DataStorageSetup.encryptedStrings[15] = StringDecoder13.decodeC("", (byte) 97, 67);
                        DataStorageSetup.encryptedStrings[16] = StringDecoder19.decodeE("", (byte) 97, 69);
                        DataStorageSetup.encryptedStrings[17] = DigestStringHelper.decodeC("", (byte) 97, 67);
                        break;
                    case 2:
                        DataStorageSetup.encryptedStrings[0] = StringDecoder13.decodeE("", (byte) 97, 69);
                        break;
                    case 4:
                        DataStorageSetup.encryptedStrings[0] = StringDecoder10.decodeA("", (byte) 97, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns. Writing throw in front of the call lets the compiler treat
            // this branch as ending in a throw.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to the type variable T is erased at run time, so the original throwable, even a
     * checked one, is thrown unchanged. T is inferred as RuntimeException at the call site, so no
     * throws clause is needed there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Steps run in this order: data directory, settings, config folder, storage folder, store
     * file, and then entry rewrites. A failure to make a folder is reported and ends the
     * constructor early, with store left null and nothing saved.
     */
    public DataStorageSetup(PluginBridge<?> frontend) {
        try {
            // A failure here is wrapped, with the original exception kept as the cause, so
            // construction aborts instead of leaving dataDir unset.
            this.dataDir = ResourceLocator.getClassLocation(LoaderBootstrap.class);
        } catch (Exception exc) {
            throw new RuntimeException(linkedString0(DataStorageSetup.keyIntA3 & DataStorageSetup.keyIntB2, DataStorageSetup.keyLongD), exc);
        }
        // Settings are created before any folder check, so they exist even when the constructor
        // later returns early.
        settings = new SettingsFile(frontend);
        File config = frontend.getConfigFile();
        // mkdirs is called only when the folder is missing, and it also creates missing parent
        // folders. If it returns false the constructor gives up. A path that already exists is
        // accepted without checking whether it is a directory.
        if (!config.exists() && !config.mkdirs()) {
            // The report gets an Object array whose length comes from keyIntG, as its format
            // arguments.
            ErrorReporter.report(linkedString1(DataStorageSetup.keyIntE, DataStorageSetup.keyLongF2), new Object[DataStorageSetup.keyIntG]);
            return;
        }
        // The storage folder is a child of the config path, named by an entry from the decrypted
        // table.
        File storage = new File(config, linkedString2(DataStorageSetup.keyIntH, DataStorageSetup.keyLongI ^ DataStorageSetup.keyLongJ));
        if (!storage.exists() && !storage.mkdirs()) {
            ErrorReporter.report(linkedString3(DataStorageSetup.keyIntK, DataStorageSetup.keyLongL), new Object[DataStorageSetup.keyIntM]);
            return;
        }
        String version = frontend.getVersion();
        // The file name is the version in lower case plus a decrypted suffix. Locale.ENGLISH keeps
        // the result independent of the default locale, so for example "ABC" always becomes "abc".
        // Each version therefore gets its own store file.
        File storeFile = new File(storage, version.toLowerCase(Locale.ENGLISH) + linkedString4(DataStorageSetup.keyIntN & DataStorageSetup.keyIntO, DataStorageSetup.keyLongP));
        store = new KeyValueStore(version, storeFile);
        // save records whether anything changed. Each branch below that rewrites an entry assigns
        // it from another operand, and store.save runs only if the final value is non-zero.
        int save = DataStorageSetup.keyIntQ;
        // Key rename step: if the store holds the first key, the bytes read under one key are
        // written under another and a key is removed. The second block repeats this for a
        // different set of keys.
        if (store.contains(linkedString5(DataStorageSetup.keyIntR, DataStorageSetup.keyLongS))) {
            store.putBytes(linkedString6(DataStorageSetup.keyIntT & DataStorageSetup.keyIntU, DataStorageSetup.keyLongV), store.getBytes(linkedString7(DataStorageSetup.keyIntW, DataStorageSetup.keyLongX ^ DataStorageSetup.keyLongY)));
            store.remove(linkedString8(DataStorageSetup.keyIntZ, DataStorageSetup.keyLongAa));
            save = DataStorageSetup.keyIntAb;
        }
        if (store.contains(linkedString9(DataStorageSetup.keyIntAc & DataStorageSetup.keyIntAd, DataStorageSetup.keyLongAe))) {
            store.putBytes(linkedString10(DataStorageSetup.keyIntAf, DataStorageSetup.keyLongAg ^ DataStorageSetup.keyLongAh), store.getBytes(linkedString11(DataStorageSetup.keyIntAi & DataStorageSetup.keyIntAj, DataStorageSetup.keyLongAk)));
            store.remove(linkedString12(DataStorageSetup.keyIntAl, DataStorageSetup.keyLongAm ^ DataStorageSetup.keyLongAn));
            save = DataStorageSetup.keyIntAo;
        }
        // A missing entry gives null and skips the whole mode-conversion step.
        String stringOrNull = store.getStringOrNull(linkedString13(DataStorageSetup.keyIntAp, DataStorageSetup.keyLongAq));
        if (stringOrNull != null) {
            String str = stringOrNull;
            int choice = DataStorageSetup.keyIntAr;
            // This is the expanded form of a switch on a String. The hash code picks the
            // candidate, and equals confirms it, because different strings can share a hash. If
            // neither matches, choice keeps its starting value from keyIntAr.
            int iHashCode = str.hashCode();
            if (iHashCode != -892499141) {
                if (iHashCode == -224813765 && str.equals(linkedString15(DataStorageSetup.keyIntAv & DataStorageSetup.keyIntAw, DataStorageSetup.keyLongAx))) {
                    choice = DataStorageSetup.keyIntAy;
                }
            } else if (str.equals(linkedString14(DataStorageSetup.keyIntAs, DataStorageSetup.keyLongAt))) {
                choice = DataStorageSetup.keyIntAu;
            }
            // Each switch writes a StorageMode ordinal as a single byte, so the stored value
            // depends on the enum's declaration order. Reordering StorageMode would change what
            // gets stored and how older files are read.
            switch (choice) {
                case 0:
                    store.putByte(linkedString16(DataStorageSetup.keyIntAz & DataStorageSetup.keyIntBa, DataStorageSetup.keyLongBb), (byte) StorageMode.modeB.ordinal());
                    save = DataStorageSetup.keyIntBc;
            }
            // This switch is separate from the one above, so the two cases are tested
            // independently. choice cannot be both 0 and 1, so at most one of them writes.
            switch (choice) {
                case 1:
                    store.putByte(linkedString17(DataStorageSetup.keyIntBd, DataStorageSetup.keyLongBe), (byte) StorageMode.modeC.ordinal());
                    save = DataStorageSetup.keyIntBf;
            }
        }
        // Writes to disk only when a rewrite changed save, so an unchanged store file is not
        // rewritten on every start.
        if (save != 0) {
            store.save();
        }
    }

    // Bootstrap that links each string call site to the decryptor
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds the static decrypt method, adapts it with asType to the requested call-site type,
        // and wraps it in a MutableCallSite. Linkage.site then checks that the site's target type
        // equals the requested type.
        try {
            return new MutableCallSite(lookup.findStatic(DataStorageSetup.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LinkDescriptorStrings.decodeA("",
                    (byte) 23, 65), DataStorageSetup.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The lookup or adaptation failure is kept as the cause. The message includes the site
            // name and the type that was requested.
            throw new RuntimeException(LinkErrorStrings.decodeF("",
                    (byte) 23, 70) + name + DescriptorStrings.decodeB("", (byte) 23, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Uses cell 0. The first call links the site and stores it. Later calls reuse the stored
     * CallSite, or rethrow the stored LinkageError if linking failed.
     */
    private static String linkedString0(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(0);
        if (linkageAt == null) {
            try {
                // Passes the bootstrap handle, a Lookup of this class, a site name and the type
                // (int, long) -> String, in the argument order that bootstrap expects.
                linkageAt = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call type to match the target exactly, which means (int, long)
            // returning String. The asType call in bootstrap and the type check in Linkage.site
            // make sure it does.
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            // Any throwable from the target, including the checked exceptions of a, is rethrown
            // unchanged, without being wrapped.
            throw Linkage.pass(th);
        }
    }

    /**
     * The handle to bootstrap is cached in cell 1, shared by every linkedString method, so the
     * reflective lookup happens at most once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkageAt = Linkage.cells.get(1);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(DataStorageSetup.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // The reflective exception is converted into the matching LinkageError, so the
                // failure is cached and replayed like any other link error.
                linkageAt = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(1, null, e);
            }
        }
        // If the cell holds an error, get throws it here, and every later caller sees the same
        // error.
        return (MethodHandle) linkageAt.get();
    }

    /**
     * Matches the signature of bootstrap: it takes a Lookup, a String and a MethodType, and
     * returns Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type (int, long) -> String, shared by every string call site.
     */
    private static MethodType stringIntLongType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as linkedString0, but on cell 2. Each linkedStringN method uses cell N + 1,
     * because cell 1 belongs to bootstrapHandle.
     */
    private static String linkedString1(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(2);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString2(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(3);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString3(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(4);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString4(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(5);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString5(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(6);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString6(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(7);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString7(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(8);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString8(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(9);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString9(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(10);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString10(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(11);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString11(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(12);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString12(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(13);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString13(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(14);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString14(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(15);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString15(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(16);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static String linkedString16(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(17);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Uses cell 18, the highest index in the 19-slot cells array. Adding another string site would
     * need a larger array.
     */
    private static String linkedString17(int i, long j) {
        Linkage linkageAt = Linkage.cells.get(18);
        if (linkageAt == null) {
            try {
                linkageAt = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageAt = Linkage.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkageAt.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    // Lazily linked call sites, one cell per site; a linkage failure is cached and rethrown
    private static final class Linkage {
        /**
         * There is one slot per linked site: cells 0 and 2 to 18 for the string sites, and cell 1
         * for the bootstrap handle. A null slot means not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);
        /**
         * A successful link result, either a CallSite or a MethodHandle. It is null when error is
         * set.
         */
        final Object value;
        /**
         * A failure that is cached so it can be thrown again on every later use of the cell.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new entry only if the slot is still null. The method then
         * returns whatever the slot holds, so threads that race all share the first entry stored.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * A stored error takes priority over the value, which makes a failed link fail the same
         * way on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap method with invokeWithArguments. arguments[2] must be the expected
         * MethodType. A result that is not a CallSite, or whose target type differs, is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Comparing the target type with arguments[2] catches a bootstrap that returned a
                // site of another type before invokeExact is ever attempted.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                // Errors pass through unchanged. Any other throwable is wrapped in
                // BootstrapMethodError, which is a LinkageError, so callers can cache it in a
                // cell.
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Variant for constant values. It checks that the bootstrap handle has at least two
         * parameters and that the first one is a Lookup.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through MethodHandles.identity of the class in
                // arguments[2] converts or casts it to that class, and fails if the value does not
                // fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError of the same kind, if the cause is not
         * already a LinkageError. For example, a NoSuchMethodException becomes a NoSuchMethodError
         * with the same message.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback for kinds not listed below. The checks
            // after it replace it for the three specific kinds.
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
            // The cause is set to the wrapped cause when there is one, and otherwise to the
            // original exception, so the stack trace still shows where the lookup failed.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow method: the erased cast lets any throwable
         * leave a method without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
