/*
 * Serializes a tag that holds a single int code as one byte, and answers identity, height and flag
 * queries straight from that code. Its text methods (spec, prefix, suffix and the read-error
 * message) get their text from a table of four Base64-encoded, encrypted strings that the static
 * initializer fills. Each string is decrypted on first use and cached. Those lookups go through
 * lazily linked call sites kept in the nested CallSiteCache. Each site is built once by a
 * bootstrap handle, and its target is then invoked with an index and a key.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringCipher2;
import com.prisarel.antibot.CipherErrors;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderB4;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaType extends Tag {

    private static int trueFlag;
    private static int decodedCount;
    private static String[] decodedStrings3;
    private static String[] encodedStrings4;
    private static int maskValue;
    private static long nameKey;
    private static int falseFlag;
    private static long labelKey;
    private static int encodedCount;
    private static int titleMask;
    private static long titleKey;
    private static int titleFlagMask;
    public final int code;
    private static int zeroShift = 0 >>> 165 | 0 << ~165 + 1;
    private static int labelMask;
    private static int hiddenFlag;
    private static int mismatchFlag;
    private static int allOnes = Integer.reverse(-1);
    private static long hintKey;
    private static int visibleFlag;
    private static int nameMask;
    private static long specKey;
    private static int matchFlag;

    static {
        // The four keys titleKey, labelKey, nameKey and hintKey are each Long.reverse of the same
        // literal, so all four hold the same value.
        titleKey = Long.reverse(-793084138567917845L);
        // Rotate right by 24 of 2^24: the >>> part gives 1 and the << -88 part shifts by 8, which
        // overflows to 0, so titleMask is 1.
        titleMask = 16777216 >>> 88 | 16777216 << -88;
        // Rotating -1 by 16 each way gives 0xFFFF | 0xFFFF0000 = -1, and & ~0 keeps it, so
        // titleFlagMask is -1 and titleMask & titleFlagMask stays 1.
        titleFlagMask = (-1 >>> 176 | -1 << ~176 + 1) & ~0;
        labelKey = Long.reverse(-793084138567917845L);
        // 16384 is 2^14; >>> 13 gives 2 and << 19 overflows to 0, so nameMask is 2.
        nameMask = 16384 >>> 13 | 16384 << -13;
        nameKey = Long.reverse(-793084138567917845L);
        // 24 >>> 3 is 3 and 24 << 29 overflows to 0, so labelMask is 3.
        labelMask = (24 >>> 195 | 24 << -195) & ~0;
        hintKey = Long.reverse(-793084138567917845L);
        // Integer.reverse(MIN_VALUE) is 1, which makes maskValue, visibleFlag and matchFlag 1.
        // reverse(0) makes falseFlag and mismatchFlag 0.
        maskValue = Integer.reverse(Integer.MIN_VALUE);
        visibleFlag = Integer.reverse(Integer.MIN_VALUE);
        hiddenFlag = (0 >>> 82 | 0 << -82) & ~0;
        // Shift distances are taken mod 32: 64 >>> 6 is 1 and 64 << 26 overflows to 0, so trueFlag
        // is 1.
        trueFlag = (64 >>> 70 | 64 << ~70 + 1) & ~0;
        falseFlag = Integer.reverse(0);
        matchFlag = Integer.reverse(Integer.MIN_VALUE);
        mismatchFlag = Integer.reverse(0);
        // reverse(2^29) is 4, and the rotate on the next line also yields 4. Both tables therefore
        // have four slots, indexed 0 to 3.
        decodedCount = Integer.reverse(536870912);
        encodedCount = (536870912 >>> 187 | 536870912 << ~187 + 1) & ~0;
        decodedStrings3 = new String[decodedCount];
        encodedStrings4 = new String[encodedCount];
        // Must run after both arrays are allocated, since it writes encodedStrings4 and later
        // lookups read decodedStrings3 by the same index.
        initStrings2();
    }

    @Override
    public int getTypeId() {
        // maskValue was set to 1 in the static initializer, so every instance reports type id 1.
        return maskValue;
    }

    public String getSpec() {
        // Uses index 2 (nameMask) with nameKey.
        return decryptSite0(nameMask, nameKey);
    }

    /**
     * The argument is ignored; the result is always the stored code.
     */
    @Override
    public int identityIndex(int index) {
        return getCode();
    }

    @Override
    public boolean equals(Object o) {
        // True when o is this same object or is a CaptchaType with an equal code, because the
        // first branch yields mismatchFlag & 1 = 0 and the second yields matchFlag & 1 = 1. This
        // agrees with hashCode, which returns code.
        return this != o && !(o instanceof CaptchaType && ((CaptchaType) o).code == this.code) ? (mismatchFlag & 1) != 0 : (matchFlag & 1) != 0;
    }

    @Override
    public void write(DataOutputStream dataoutputstream) throws IOException {
        // Only the low 8 bits are written, so a code outside -128..127 does not survive a round
        // trip through readFrom. For example, 200 is written as 0xC8 and read back as -56.
        dataoutputstream.writeByte(getCode());
    }

    @Override
    public boolean identityBool(boolean flag) {
        // The flag is ignored. The result is true exactly when code is non-zero, since trueFlag &
        // 1 is 1 and falseFlag & 1 is 0.
        return getCode() != 0 ? (trueFlag & 1) != 0 : (falseFlag & 1) != 0;
    }

    /**
     * Fills encodedStrings4 with the Base64 ciphertexts that the decryption path later turns into
     * text. Any failure, including a checked crypto exception, is rethrown unchanged through
     * sneakyThrow, so class initialization fails.
     */
    private static void initStrings2() {
        try {
            specKey = -2920138155465736407L;
            long key = specKey ^ 0x983bc9ee15dd6ab2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (59+9), (byte) 69, (byte) (21+62), (byte) (11+36), (byte) (4+63), (byte) (41+25), (byte) (55+12), (byte) (45+2), (byte) (22+58), (byte) (50+25), (byte) (10+57), (byte) (82+1), 53, (byte) (3+77), (byte) (51+46), (byte) (45+55), (byte) (46+54), (byte) (6+99), (byte) (44+66), (byte) (43+60)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) (57+26)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight big-endian bytes: byte k is (key << 8k) >>> 56. For
            // example, 0x0102030405060708 gives the bytes 01 through 08, which DESKeySpec takes as
            // the key.
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Fill the encoded string table
            int caseCount = 1;
            // caseCount is 1, so the loop runs once with caseIndex 0, and case 0 fills all four
            // slots 0 to 3.
            for (int caseIndex = 0; caseIndex < caseCount; caseIndex++) {
                switch (caseIndex) {
                    case 0:
                        encodedStrings4[0] = StringDecryptorH.unscramble("\u0194\u0180\u018e\u0180\u0191\u019d\u0190\u0175\u0189\u01a8\u01ac\u01ae\u0176\u018c\u016b\u016c\u01a5\u017d\u016a\u01a5\u0197\u0193\u0174\u0170\u01a6\u0172\u017b\u0186\u01b3\u0192\u0195\u0179\u0193\u0180\u01b1\u01a5\u0178\u0186\u01b4\u0187\u0198\u0189\u01ad\u0195\u01aa\u01a8\u0189\u01c4\u01bb\u01ca\u018a\u018f\u018c\u01c5\u019c\u019d", (byte) 85, 65);
                        encodedStrings4[1] = CipherErrors.decode("\u0196\u018f\u015f\u0162\u0174\u0164\u0160\u018a\u0165\u015d\u0167\u0171", (byte) 85, 66);
                        encodedStrings4[2] = StringDecoderG.reveal("\u0545\u0567\u0574\u0544\u055e\u0570\u0565\u0589\u058b\u0590\u0569\u054e\u054f\u0551\u0588\u0575\u059b\u055b\u059d\u0591\u055e\u0577\u0564\u0565", (byte) 85, 70);
                        encodedStrings4[3] = StringCipher2.decipher("\u04e8\u050a\u0517\u04e7\u0501\u0513\u0508\u052c\u052e\u0533\u050c\u04f1\u04f2\u04f4\u052b\u0518\u053e\u04fe\u0540\u0534\u0501\u051a\u0507\u0508", (byte) 85, 67);
                        break;

                    case 1:
                        encodedStrings4[0] = StringDecoderB4.deobfuscate("\u051f\u050b\u0519\u050b\u051c\u0528\u051b\u0500\u0514\u0533\u0537\u0539\u0501\u0517\u04f6\u04f7\u0530\u0508\u04f5\u0530\u0522\u051e\u04ff\u04fb\u0531\u04fd\u0506\u0511\u053e\u051d\u0520\u0504\u051e\u050b\u053c\u0530\u0503\u0511\u053f\u0512\u0523\u0514\u0540\u0555\u0547\u0510\u052f\u0553" + "\u0519\u053f\u052f\u051f\u053d\u053a\u0519\u0522\u0564\u055a\u0547\u0556\u0523\u0547\u053f\u0541", (byte) 85, 68);
                        encodedStrings4[1] = StringDecoderE2.reveal("\u0541\u054a\u055a\u0569\u0580\u055b\u0566\u0569\u054f\u0594\u054f\u0559", (byte) 85, 70);
                        encodedStrings4[2] = StringDecoderG.decode("\u015d\u017f\u018c\u015c\u0176\u0188\u017d\u01a1\u01a3\u01a8\u0183\u019e\u016e\u017f\u0167\u01b1" + "\u0189\u0192\u01b0\u018a\u01b6\u018f\u017c\u017d", (byte) 85, 66);
                        encodedStrings4[3] = StringCipher2.reveal("\u0545\u0567\u0574\u0544\u055e\u0570\u0565\u0589\u058b\u0590\u0568\u058c\u057f\u0580\u0590" + "\u0559\u0574\u0579\u0588\u056d\u058f\u0577\u0564\u0565", (byte) 85, 70);
                        break;

                    case 2:
                        encodedStrings4[0] = StringDecoderB3.decode("\u019d\u016e\u0180\u018f\u0172\u0175\u019c\u01a1\u01a9\u0168\u0174\u0171", (byte) 85, 66);
                        break;

                    case 4:
                        encodedStrings4[0] = StringDecoderH.unscramble("\u0191\u0180\u019e\u0194\u01a4\u0186\u01a5\u01a9\u0160" + "\u0197\u0174\u0180\u0168\u01aa\u0199\u0169\u01b2\u01b2\u0193\u0195\u01ad\u0184\u0185\u01ac\u01b4\u0174\u0178\u01aa\u01a6\u01b3\u01ac\u01a1", (byte) 85, 65);
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public boolean isAnimated() {
        // Same rule as identityBool: code non-zero gives visibleFlag & 1 (true), and zero gives
        // hiddenFlag & 1 (false).
        return getCode() != 0 ? (visibleFlag & 1) != 0 : (hiddenFlag & 1) != 0;
    }

    public static Tag readFrom(DataInputStream datainputstream) {
        try {
            // readByte is signed, so the code read back is in -128..127.
            return new CaptchaType(datainputstream.readByte());
        } catch (IOException ex) {
            // On a read failure it returns a different Tag rather than throwing. That tag's text
            // is the string at index 0 (zeroShift & allOnes is 0 & -1) followed by the exception
            // message. A null message is appended as the text "null".
            return new EncryptedStringHolder(decryptSite1(zeroShift & allOnes, titleKey) + ex.getMessage());
        }
    }

    public CaptchaType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    // Bootstrap method for the call sites below; looked up by name
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaType.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherErrors.decode("\u00ff\u0121\u0123\u0103\u0127\u0146\u013e\u0154\u0140\u010f" + "\u014d\u0143\u0151\u014b\u0114\u0139\u015b\u015a\u0152\u0158" + "\u0152\u0127", (byte) 44, 66), CaptchaType.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderF2.deobfuscate("\u049c\u04a9\u04a8\u046b\u04ab\u04a7\u04a2\u04ab\u04b6\u04a5\u0472\u04a5" + "\u04b3\u04ba\u04b0\u04aa\u04b8\u04be\u047a\u04af\u04ae\u04be\u04c3" + "\u04b3\u04b9\u04b3\u0482\u04c2\u04b7\u04ca\u0486\u07ec\u0820\u0815" + "\u0804\u0824\u0811\u0819\u07fa\u0819\u0828\u049c", (byte) 44, 68) + name + StringDecoderD.deobfuscate("\u0473", (byte) 44, 68) + type.toString(), ex);
        }
    }

    @Override
    public int getHeight() {
        return getCode();
    }

    // Decrypts the string at the given index once and caches it; looked up by name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixed = key ^ 0x6 ^ 0x983bc9ee15dd6ab2L;
        if (decodedStrings3[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (40+28), (byte) (26+43), (byte) (8+75), (byte) (9+38), (byte) (2+65), (byte) 66, (byte) (61+6), (byte) (38+9), (byte) (36+44), (byte) (17+58), (byte) (24+43), (byte) (20+63), (byte) (2+51), (byte) 80, (byte) (23+74), (byte) (70+30), (byte) (67+33), (byte) (99+6), (byte) (78+32), (byte) (20+83)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (25+43), (byte) 69, (byte) 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failing to obtain the cipher or key factory is reported as a RuntimeException;
                // the crypto exceptions declared in the signature come from init and doFinal.
                throw new RuntimeException(StringDecoderC.unscramble("\u0152\u015f\u015e\u0121\u0161\u015d\u0158\u0161\u016c\u015b" + "\u0128\u015b\u0169\u0170\u0166\u0160\u016e\u0174\u0130\u0165" + "\u0164\u0174\u0179\u0169\u016f\u0169\u0138\u0178\u016d\u0180" + "\u013c\u04a2\u04d6\u04cb\u04ba\u04da\u04c7\u04cf\u04b0\u04cf" + "\u04de", (byte) 56, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixed >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (mixed << k * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decodes the Base64 text to ciphertext, decrypts it in one doFinal call and reads the
            // plaintext as UTF-8.
            decodedStrings3[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings4[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings3[index];
    }

    @Override
    public String getPrefix() {
        // Uses index 3 (labelMask) with hintKey.
        return decryptSite2(labelMask, hintKey);
    }

    @Override
    public String getSuffix() {
        // Uses index 1 (titleMask & titleFlagMask) with labelKey, then appends the decimal code,
        // e.g. code 7 adds "7".
        return decryptSite3(titleMask & titleFlagMask, labelKey) + getCode();
    }

    @Override
    public int hashCode() {
        return code;
    }

    /**
     * Lets a checked Throwable escape a method that does not declare it: the unchecked cast to T
     * is erased, so the original object is thrown as is.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links once into cell 0, then invokes the site's target with (index, key). A LinkageError
     * during linking, including one rethrown from a cached failure in bootstrapHandle or a
     * BootstrapMethodError from site, is stored in the cell. Every later call then rethrows that
     * same error from get(). invokeExact needs the exact (int, long)String type, which site has
     * already verified.
     */
    private static String decryptSite0(int index, long key) {
      CaptchaType.CallSiteCache linked = CaptchaType.CallSiteCache.cells.get(0);
      if(linked == null) {
        try {
          linked = CaptchaType.CallSiteCache
          .keep(0, CaptchaType.CallSiteCache.site(CaptchaType.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CaptchaType
          .decryptType()), null);
        }
        catch(LinkageError error) {
          linked = CaptchaType.CallSiteCache.keep(0, null, error);
        }
      }

      try {
        return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown) {
        throw CaptchaType.CallSiteCache.pass(thrown);
      }
    }

    /**
     * Cell 1 holds the handle to c. A reflective failure is converted to a LinkageError by failure
     * and cached, so a lookup that failed once is not retried.
     */
    private static MethodHandle bootstrapHandle() {
      CaptchaType.CallSiteCache linked = CaptchaType.CallSiteCache.cells.get(1);
      if(linked == null) {
        try {
          linked = CaptchaType.CallSiteCache
          .keep(1, MethodHandles.lookup().findStatic(CaptchaType.class, "c", CaptchaType.bootstrapType()), null);
        }
        catch(ReflectiveOperationException reflectiveError) {
          linked = CaptchaType.CallSiteCache.keep(1, null, CaptchaType.CallSiteCache.failure(reflectiveError));
        }
        catch(LinkageError error) {
          linked = CaptchaType.CallSiteCache.keep(1, null, error);
        }
      }

      return (MethodHandle)linked.get();
    }

    /**
     * Must match c's parameter list exactly, or findStatic throws NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[3];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String type that call sites are built with and that invokeExact in the
     * decryptSite methods depends on.
     */
    private static MethodType decryptType() {
      Class<?>[] parameters = new Class<?>[2];
      parameters[0] = Integer.TYPE;
      parameters[1] = Long.TYPE;
      return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking scheme as decryptSite0, using cell 2.
     */
    private static String decryptSite1(int index, long key) {
      CaptchaType.CallSiteCache linked = CaptchaType.CallSiteCache.cells.get(2);
      if(linked == null) {
        try {
          linked = CaptchaType.CallSiteCache
          .keep(2, CaptchaType.CallSiteCache.site(CaptchaType.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CaptchaType
          .decryptType()), null);
        }
        catch(LinkageError error) {
          linked = CaptchaType.CallSiteCache.keep(2, null, error);
        }
      }

      try {
        return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown) {
        throw CaptchaType.CallSiteCache.pass(thrown);
      }
    }

    /**
     * Same linking scheme as decryptSite0, using cell 3.
     */
    private static String decryptSite2(int index, long key) {
      CaptchaType.CallSiteCache linked = CaptchaType.CallSiteCache.cells.get(3);
      if(linked == null) {
        try {
          linked = CaptchaType.CallSiteCache
          .keep(3, CaptchaType.CallSiteCache.site(CaptchaType.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CaptchaType
          .decryptType()), null);
        }
        catch(LinkageError error) {
          linked = CaptchaType.CallSiteCache.keep(3, null, error);
        }
      }

      try {
        return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown) {
        throw CaptchaType.CallSiteCache.pass(thrown);
      }
    }

    /**
     * Same linking scheme as decryptSite0, using cell 4.
     */
    private static String decryptSite3(int index, long key) {
      CaptchaType.CallSiteCache linked = CaptchaType.CallSiteCache.cells.get(4);
      if(linked == null) {
        try {
          linked = CaptchaType.CallSiteCache
          .keep(4, CaptchaType.CallSiteCache.site(CaptchaType.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CaptchaType
          .decryptType()), null);
        }
        catch(LinkageError error) {
          linked = CaptchaType.CallSiteCache.keep(4, null, error);
        }
      }

      try {
        return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown) {
        throw CaptchaType.CallSiteCache.pass(thrown);
      }
    }

    /**
     * Holds, per cell, either a linked value or the LinkageError from linking it. Cell 1 is the
     * bootstrap handle; cells 0, 2, 3 and 4 are the call sites of decryptSite0 to decryptSite3.
     */
    private static final class CallSiteCache {
      static final AtomicReferenceArray<CallSiteCache> cells;
      private final Object value;
      private final LinkageError error;

      static {
        cells = new AtomicReferenceArray<>(5);
      }

      CallSiteCache(Object value, LinkageError error) {
        super();
        this.value = value;
        this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
        // compareAndSet from null means the first thread to finish linking wins. A thread that
        // loses the race gets the stored entry rather than its own, so every caller sees the same
        // value or error.
        CaptchaType.CallSiteCache.cells.compareAndSet(cell, null, new CaptchaType.CallSiteCache(value, error));
        return CaptchaType.CallSiteCache.cells.get(cell);
      }

      Object get() {
        // A cached failure is rethrown on every access instead of retrying the link.
        if(this.error != null) {
          throw this.error;
        }

        return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
          // The arguments are (lookup, name, type). The result must be a CallSite whose target
          // type equals the requested type (arguments[2]); otherwise a ClassCastException or
          // WrongMethodTypeException is raised and wrapped in a BootstrapMethodError. Errors pass
          // through unwrapped.
          Object made = bootstrap.invokeWithArguments(arguments);
          if(!(made instanceof CallSite)) {
            throw new ClassCastException();
          }

          if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          }

          return made;
        }
        catch(Error error) {
          throw error;
        }
        catch(Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
          if(bootstrap.type().parameterCount() >= 2) {
            if(bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
              throw new BootstrapMethodError();
            }

            return MethodHandles.identity(((Class<?>)arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
          }

          throw new BootstrapMethodError();
        }
        catch(Error error) {
          throw error;
        }
        catch(Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }
      }

      /**
       * Maps a reflective exception to the matching LinkageError. A LinkageError cause is returned
       * as is. Otherwise the default is IncompatibleClassChangeError, replaced by
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError when the exception is of the
       * matching type.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
        if((thrown.getCause() instanceof LinkageError)) {
          return ((LinkageError)thrown.getCause());
        }

        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if((thrown instanceof IllegalAccessException)) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        if((thrown instanceof NoSuchMethodException)) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        if((thrown instanceof NoSuchFieldException)) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        // The cause is set to the original's cause when there is one, otherwise to the exception
        // itself.
        error.initCause((thrown.getCause() == null ? thrown : thrown.getCause()));
        return error;
      }

      /**
       * Rethrows any Throwable unchecked, in the same way as sneakyThrow. Its RuntimeException
       * return type lets callers write "throw pass(t)", so the compiler accepts the method as
       * ending there.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }

}
