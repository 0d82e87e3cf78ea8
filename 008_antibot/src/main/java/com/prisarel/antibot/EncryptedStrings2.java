/*
 * Builds, at class load, a set of GuardEntry path providers whose text fields come from strings
 * resolved at run time, and lets callers query that set through an EntryRef. The static
 * initializer fills dozens of int and long fields by bit reversal and rotation, allocates the two
 * string tables, fills the encoded table, and only then resolves keyName, siteName and each
 * entry's four strings through the site$ methods. Each site$ method links a call site once through
 * the bootstrap handle from handle$0, caches it or its linkage error in a slot of Linkage$.cells,
 * and invokes its target with an int and a long. decryptString turns a Base64 slot of
 * encodedStrings into DES-decrypted UTF-8 text and keeps the result in decodedStrings.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStrings2 {

    private static int partAp;
    private static int partW;
    private static int partAz;
    private static int partAk;
    private static int partQ;
    private static long partAd;
    private static long partAj;
    private static long partM;
    private static long partAw;
    private static long partT;
    private static int partAn;
    private static long partU;
    private static int partV;
    private static long partR;
    private static long partAr;
    private static int partK;
    private static int partAy;
    /**
     * Decrypted text per index; a null slot means that index has not been decrypted yet, so
     * decryptString fills it on first use.
     */
    private static String[] decodedStrings;
    private static int partZ;
    private static long partAt;
    /**
     * Passed straight as the int argument of site$0 when keyName is resolved.
     */
    private static int bootstrapFlags;
    public static final String keyName;
    private static long partP;
    private static int partB;
    private static long partAi;
    private static int partX;
    /**
     * Built once in the static block from the providers array and only read afterwards, through
     * getEntries and containsEntry.
     */
    private static final Set<PathProvider> entries;
    private static int partAe;
    private static int stringCount;
    private static long partD;
    private static int partAm;
    private static int partAs;
    /**
     * Base64 ciphertext per index, written by initEncryptedStrings and read by decryptString under
     * the same index as decodedStrings.
     */
    private static String[] encodedStrings;
    private static int partN;
    private static long partE;
    private static final String siteName;
    private static int partY;
    private static long partAg;
    private static int partAh;
    private static int partL;
    private static long partAq;
    /**
     * Set only inside initEncryptedStrings; the key actually used there is this value XORed with a
     * fixed mask.
     */
    private static long cipherKey;
    private static int partAl;
    private static long partAo;
    private static int partAv;
    private static long partAx;
    private static int partF;
    private static int partI;
    private static int partS;
    private static long partH;
    private static int partG;
    private static long partO;
    private static long partAc;
    private static long partAu;
    private static int partJ;
    private static long partAa;
    private static int partAb;
    private static int partAf;

    static {
        // Int fields here are either Integer.reverse of a literal or x >>> n | x << -n, which
        // rotates x right by n because Java masks int shift counts to five bits; a count of 128
        // masks to 0, so 3 >>> 128 | 3 << -128 is 3. ~103 + 1 equals -103 in two's complement,
        // matching the -n form used elsewhere.
        EncryptedStrings2.stringCount = 1792 >>> 103 | 1792 << ~103 + 1;
        EncryptedStrings2.partB = Integer.reverse(1879048192);
        EncryptedStrings2.bootstrapFlags = Integer.reverse(0);
        EncryptedStrings2.partD = Long.reverse(3756413998186307231L);
        EncryptedStrings2.partE = Long.reverse(-5620492334958379008L);
        EncryptedStrings2.partF = Integer.reverse(Integer.MIN_VALUE);
        // ~0 has every bit set, so the & ~0 mask leaves the rotated value unchanged.
        EncryptedStrings2.partG = (-1 >>> 132 | -1 << -132) & ~0;
        EncryptedStrings2.partH = Long.reverse(-8781607364413153633L);
        EncryptedStrings2.partI = 3 >>> 128 | 3 << -128;
        EncryptedStrings2.partJ = 0 >>> 100 | 0 << ~100 + 1;
        EncryptedStrings2.partK = Integer.reverse(1073741824);
        EncryptedStrings2.partL = (-1 >>> 163 | -1 << ~163 + 1) & ~0;
        EncryptedStrings2.partM = Long.reverse(-8781607364413153633L);
        EncryptedStrings2.partN = 3145728 >>> 20 | 3145728 << ~20 + 1;
        EncryptedStrings2.partO = Long.reverse(3756413998186307231L);
        EncryptedStrings2.partP = Long.reverse(-5620492334958379008L);
        EncryptedStrings2.partQ = 2097152 >>> 51 | 2097152 << -51;
        EncryptedStrings2.partR = Long.reverse(-8781607364413153633L);
        EncryptedStrings2.partS = Integer.reverse(-1610612736);
        EncryptedStrings2.partT = Long.reverse(3756413998186307231L);
        EncryptedStrings2.partU = Long.reverse(-5620492334958379008L);
        EncryptedStrings2.partV = 0 >>> 227 | 0 << -227;
        EncryptedStrings2.partW = Integer.reverse(0);
        EncryptedStrings2.partX = Integer.reverse(Integer.MIN_VALUE);
        EncryptedStrings2.partY = 201326592 >>> 217 | 201326592 << -217;
        EncryptedStrings2.partZ = -1 >>> 255 | -1 << -255;
        EncryptedStrings2.partAa = Long.reverse(-8781607364413153633L);
        EncryptedStrings2.partAb = Integer.reverse(-536870912);
        EncryptedStrings2.partAc = Long.reverse(3756413998186307231L);
        EncryptedStrings2.partAd = Long.reverse(-5620492334958379008L);
        EncryptedStrings2.partAe = (1048576 >>> 177 | 1048576 << -177) & ~0;
        EncryptedStrings2.partAf = Integer.reverse(-1);
        EncryptedStrings2.partAg = Long.reverse(-8781607364413153633L);
        EncryptedStrings2.partAh = (4608 >>> 201 | 4608 << -201) & ~0;
        EncryptedStrings2.partAi = Long.reverse(3756413998186307231L);
        EncryptedStrings2.partAj = Long.reverse(-5620492334958379008L);
        EncryptedStrings2.partAk = 0 >>> 168 | 0 << -168;
        EncryptedStrings2.partAl = Integer.reverse(0);
        EncryptedStrings2.partAm = Integer.reverse(1073741824);
        EncryptedStrings2.partAn = Integer.reverse(1342177280);
        EncryptedStrings2.partAo = Long.reverse(-8781607364413153633L);
        EncryptedStrings2.partAp = Integer.reverse(-805306368);
        EncryptedStrings2.partAq = Long.reverse(3756413998186307231L);
        EncryptedStrings2.partAr = Long.reverse(-5620492334958379008L);
        EncryptedStrings2.partAs = 1572864 >>> 17 | 1572864 << -17;
        EncryptedStrings2.partAt = Long.reverse(3756413998186307231L);
        EncryptedStrings2.partAu = Long.reverse(-5620492334958379008L);
        EncryptedStrings2.partAv = Integer.reverse(-1342177280);
        EncryptedStrings2.partAw = Long.reverse(3756413998186307231L);
        EncryptedStrings2.partAx = Long.reverse(-5620492334958379008L);
        EncryptedStrings2.partAy = Integer.reverse(0);
        EncryptedStrings2.partAz = (0 >>> 175 | 0 << -175) & ~0;
        // Both tables must exist before initEncryptedStrings runs, because it writes into
        // encodedStrings and decryptString reads both by the same index.
        EncryptedStrings2.decodedStrings = new String[EncryptedStrings2.stringCount];
        // Case 0 below writes indices 0 through 13, so an array shorter than 14 would throw
        // ArrayIndexOutOfBoundsException during class initialization.
        EncryptedStrings2.encodedStrings = new String[EncryptedStrings2.partB];
        // Runs before any site$ call so the encoded table is filled before anything asks for text.
        EncryptedStrings2.initEncryptedStrings();
        // The long argument is either one field or the XOR of two fields, and the int argument is
        // either one field or the AND of two; both fields of each pair were set above, so this
        // order of statements matters.
        keyName = site$0(EncryptedStrings2.bootstrapFlags,
                EncryptedStrings2.partD ^ EncryptedStrings2.partE);
        siteName = site$1(EncryptedStrings2.partF & EncryptedStrings2.partG,
                EncryptedStrings2.partH);
        // The length and every slot index come from fields computed above; WrappedSet.of receives
        // the array only after each indexed slot is assigned, and a slot left unset would pass a
        // null element.
        PathProvider[] providers = new PathProvider[EncryptedStrings2.partI];
        // Each GuardEntry takes four strings from consecutive site$ calls, a boolean that is true
        // only when its int field is nonzero, and a ReplacedText array whose length comes from
        // another field.
        providers[EncryptedStrings2.partJ] = new GuardEntry(
                site$2(EncryptedStrings2.partK & EncryptedStrings2.partL, EncryptedStrings2.partM),
                site$3(EncryptedStrings2.partN, EncryptedStrings2.partO ^ EncryptedStrings2.partP),
                site$4(EncryptedStrings2.partQ, EncryptedStrings2.partR),
                site$5(EncryptedStrings2.partS, EncryptedStrings2.partT ^ EncryptedStrings2.partU),
                EncryptedStrings2.partV != 0,
                new ReplacedText[EncryptedStrings2.partW]);
        providers[EncryptedStrings2.partX] = new GuardEntry(
                site$6(EncryptedStrings2.partY & EncryptedStrings2.partZ, EncryptedStrings2.partAa),
                site$7(EncryptedStrings2.partAb, EncryptedStrings2.partAc ^ EncryptedStrings2.partAd),
                site$8(EncryptedStrings2.partAe & EncryptedStrings2.partAf, EncryptedStrings2.partAg),
                site$9(EncryptedStrings2.partAh, EncryptedStrings2.partAi ^ EncryptedStrings2.partAj),
                EncryptedStrings2.partAk != 0,
                new ReplacedText[EncryptedStrings2.partAl]);
        providers[EncryptedStrings2.partAm] = new GuardEntry(
                site$10(EncryptedStrings2.partAn, EncryptedStrings2.partAo),
                site$11(EncryptedStrings2.partAp, EncryptedStrings2.partAq ^ EncryptedStrings2.partAr),
                site$12(EncryptedStrings2.partAs, EncryptedStrings2.partAt ^ EncryptedStrings2.partAu),
                site$13(EncryptedStrings2.partAv, EncryptedStrings2.partAw ^ EncryptedStrings2.partAx),
                EncryptedStrings2.partAy != 0,
                new ReplacedText[EncryptedStrings2.partAz]);
        entries = WrappedSet.of(providers);
    }

    /**
     * Delegates wholly to the caller's EntryRef, which receives the shared entries set.
     */
    public static ParallelUrlClassLoader3 getEntries(EntryRef ref) {
        return ref.resolve(EncryptedStrings2.entries);
    }

    /**
     * Prepares a DES cipher from a key derived from cipherKey, then fills encodedStrings from the
     * decoder classes.
     */
    private static void initEncryptedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // XOR with the same mask again would give back cipherKey, so the stored field and the
        // derived key determine each other.
        EncryptedStrings2.cipherKey = -470400896376863700L;
        long decryptKey = EncryptedStrings2.cipherKey ^ 0x923b30fe61199d7eL;

        Cipher cip = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        // Split the key into its eight big-endian bytes
        byte[] longBytes = new byte[8];
        longBytes[0] = (byte) (decryptKey >>> 56);
        for (int i = 1; i < 8; ++i) {
            // Shifting left by i bytes and then right by 56 keeps byte i counted from the top; for
            // 0x1122334455667788 and i = 2 the left shift gives 0x3344556677880000 and the right
            // shift leaves 0x33.
            longBytes[i] = (byte) (decryptKey << (i * 8) >>> 56);
        }
        // DESKeySpec reads the first eight bytes of the array, which are exactly the eight bytes
        // built above.
        DESKeySpec ks = new DESKeySpec(longBytes);
        // The IV is eight zero bytes, matching the eight-byte DES block.
        cip.init(Cipher.DECRYPT_MODE, skf.generateSecret(ks), new IvParameterSpec(new byte[8]));

        // lS bounds how many passes the switch gets, in order from 0; at 1 the loop runs once,
        // with i = 0.
        int lS = 1;
        for (int i = 0; i < lS; i++){
            switch(i){
                case 0:
                    // Each slot receives the string returned by a decoder method called with an
                    // empty string, byte 85 and a small int; decryptString later Base64-decodes
                    // these slots, so each must hold Base64 text.
                    EncryptedStrings2.encodedStrings[0] = StringDecoderE3.decodeD("", (byte) 85, 68);
                    EncryptedStrings2.encodedStrings[1] = StringDecoder12.decodeF("", (byte) 85, 70);
                    EncryptedStrings2.encodedStrings[2] = DescriptorDecoder.decodeE("", (byte) 85, 69);
                    EncryptedStrings2.encodedStrings[3] = StringDecoderE2.decodeD("", (byte) 85, 68);
                    EncryptedStrings2.encodedStrings[4] = StringDecoderA.decodeE("", (byte) 85, 69);
                    EncryptedStrings2.encodedStrings[5] = StringDecoderFive.decodeD("", (byte) 85, 68);
                    EncryptedStrings2.encodedStrings[6] = DescriptorDecoder.decodeE("", (byte) 85, 69);
                    EncryptedStrings2.encodedStrings[7] = DecoderZeta.decodeC("", (byte) 85, 67);
                    EncryptedStrings2.encodedStrings[8] = StringDecoder1.decodeB("", (byte) 85, 66);
                    EncryptedStrings2.encodedStrings[9] = StringCipherF.decodeB("", (byte) 85, 66);
                    EncryptedStrings2.encodedStrings[10] = StringDecoder1.decodeA("", (byte) 85, 65);
                    EncryptedStrings2.encodedStrings[11] = StringDecoderF2.decodeC("", (byte) 85, 67);
                    EncryptedStrings2.encodedStrings[12] = StringDecryptor8.decodeF("", (byte) 85, 70);
                    EncryptedStrings2.encodedStrings[13] = StringDecoderTwo.decodeE("", (byte) 85, 69);
                    break;
                case 1:
                    EncryptedStrings2.encodedStrings[0] = StringCipherF.decodeD("", (byte) 85, 68);
                    EncryptedStrings2.encodedStrings[1] = StringDecoderDelta.decodeB("", (byte) 85, 66);
                    EncryptedStrings2.encodedStrings[2] = StringDecoderTwo.decodeB("", (byte) 85, 66);
                    EncryptedStrings2.encodedStrings[3] = StringDecoderTwo.decodeA("", (byte) 85, 65);
                    EncryptedStrings2.encodedStrings[4] = StringDecoderF2.decodeD("", (byte) 85, 68);
                    EncryptedStrings2.encodedStrings[5] = StringDecoderA.decodeC("", (byte) 85, 67);
                    EncryptedStrings2.encodedStrings[6] = StringDecoderF.decodeE("", (byte) 85, 69);
                    EncryptedStrings2.encodedStrings[7] = StringDecoderF3.decodeC("", (byte) 85, 67);
                    EncryptedStrings2.encodedStrings[8] = StringDecoderJ.decodeE("", (byte) 85, 69);
                    EncryptedStrings2.encodedStrings[9] = StringDecoder1.decodeB("", (byte) 85, 66);
                    EncryptedStrings2.encodedStrings[10] = StringDecoderD2.decodeD("", (byte) 85, 68);
                    EncryptedStrings2.encodedStrings[11] = StringDecoderH.decodeC("", (byte) 85, 67);
                    EncryptedStrings2.encodedStrings[12] = StringDecoderH.decodeF("", (byte) 85, 70);
                    EncryptedStrings2.encodedStrings[13] = StringDecoderF2.decodeA("", (byte) 85, 65);
                    break;
                case 2:
                    EncryptedStrings2.encodedStrings[0] = StringCipherF.decodeA("", (byte) 85, 65);
                    break;
                case 4:
                    EncryptedStrings2.encodedStrings[0] = StringDecoderFive.decodeF("", (byte) 85, 70);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the plaintext for slot i, decrypting it on the first request and serving the stored
     * copy after that.
     */
    private static String decryptString(int i, long decryptKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The two XORs cancel any masking the caller applied: passing k ^ 77 ^ 0x923b30fe61199d7eL
        // yields exactly k, since XOR with the same value twice cancels.
        decryptKey ^= 77L;
        decryptKey ^= 0x923b30fe61199d7eL;

        // Only a null slot triggers decryption, so the key passed on a later call for the same i
        // is ignored and the first successful key fixes that slot's text.
        if(EncryptedStrings2.decodedStrings[i] == null){
            Cipher cip;
            SecretKeyFactory skf;
            try {
                cip = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is rethrown unchecked, with a
                // message taken from a decoder method.
                throw new RuntimeException(DecoderZeta.decodeE("", (byte) 42, 69));
            }
            // Same big-endian split as in initEncryptedStrings, byte i2 taken from the top of the
            // long.
            byte[] longBytes = new byte[8];
            longBytes[0] = (byte) (decryptKey >>> 56);
            for (int i2 = 1; i2 < 8; ++i2) {
                longBytes[i2] = (byte) (decryptKey << (i2 * 8) >>> 56);
            }
            DESKeySpec ks = new DESKeySpec(longBytes);
            cip.init(Cipher.DECRYPT_MODE, skf.generateSecret(ks), new IvParameterSpec(new byte[8]));

            // The Base64 decoder throws IllegalArgumentException on text outside its alphabet;
            // checked failures from doFinal propagate as declared, and the slot stays null when
            // any step throws.
            EncryptedStrings2.decodedStrings[i] = new String(cip.doFinal(Base64.getDecoder().decode(EncryptedStrings2.encodedStrings[i])), StandardCharsets.UTF_8);
        }

        return EncryptedStrings2.decodedStrings[i];
    }

    /**
     * Delegates wholly to the caller's EntryRef, which tests the shared entries set.
     */
    public static boolean containsEntry(EntryRef ref) {
        return ref.matches(EncryptedStrings2.entries);
    }

    /**
     * Resolves a string by calling the target of the call site cached in cell 0, linking it on
     * first use.
     */
    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Links with the handle$0 bootstrap, this class's lookup, a name and the (int,
                // long) String type; keep stores the result only if the cell is still empty.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                // A LinkageError is cached instead of a site, so every later call rethrows the
                // same error rather than relinking.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call shape to equal the target's type exactly, which is
            // why the arguments stay int and long and the result is cast to String; Linkage$.site
            // already checked that type at link time.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // pass rethrows anything from the target unchanged, checked exceptions included; the
            // throw keyword lets the compiler see that this path never returns.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Returns the bootstrap handle shared by every site$ method, cached in cell 1.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // findStatic searches this class for a static method with the bootstrap shape of
                // type$0.
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(EncryptedStrings2.class, "", type$0()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so the cell can
                // cache them as errors.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        // get throws the cached error if linking failed, on this call and every later one.
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap shape (Lookup, String, MethodType) returning Object, matching the three arguments
     * each site$ method hands to Linkage$.site.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call shape (int, long) returning String, used both to link each site and to check its
     * target's type.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as site$0 on cell 2; for k of 1 or more site$k uses cell k + 1, since cell 1
     * belongs to handle$0.
     */
    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$4(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$5(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$6(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$7(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$8(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$9(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$10(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$11(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$12(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Uses cell 14, the last of the fifteen cells in Linkage$.cells.
     */
    private static String site$13(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each cached once with its linkage error if any
    private static final class Linkage$ {
        /**
         * Fifteen cells: one for each of the fourteen site$ methods and one for handle$0.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(15);
        /**
         * The linked CallSite or MethodHandle, or null when linking failed.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a new holder only if the cell is still empty, then returns whatever the cell
         * holds.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // When two threads race, compareAndSet lets only the first holder in, and reading the
            // cell back makes every racer use that same winner.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Exactly one of value or error is meaningful in each holder; the error, when present,
         * takes precedence.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle with the given arguments and checks the result before it is
         * cached.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A null result also fails this test, since null is never an instance of CallSite.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed by the caller, so a target of any other
                // type is rejected here rather than failing later in invokeExact.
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
         * Runs a bootstrap handle whose result must be of the class given as arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap needs at least two parameters with a Lookup first; the
                // BootstrapMethodError thrown here is an Error and so passes the first catch
                // unchanged.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke on the identity handle for arguments[2] casts the bootstrap result to
                // that class, so a value of another type throws ClassCastException, which the
                // catch below wraps.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError the VM would report for the same
         * failure.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as it is, without wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the three subtype checks below replace
            // it, and since those exception classes are siblings at most one of them matches.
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
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so no check runs and any throwable leaves as
            // it is; callers infer T as RuntimeException and need no throws clause.
            throw (T) thrown;
        }
    }
}
