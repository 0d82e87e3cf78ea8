package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings("unused")
public class PayloadEncoder {

    static int ARG_ERROR_OFFSET = (0 >>> 36) | (0 << (36 * -1));
    static long KEY_A = Long.reverse(-6610500096105583259L);
    static long ERROR_OFFSET_LONG = Long.reverse(-6485183463413514240L);
    static int START_INDEX = (0 >>> 84) | (0 << (84 * -1));
    static int SEPARATOR_SEED = ((1 >>> 96) | (1 << (96 * -1))) | 0;
    static int MASK_H = Integer.reverse(-1);
    static long LONG_SEED_I = Long.reverse(162913743459642725L);
    static int MASK_J = (((536870912 >>> 28) | (536870912 << (28 * -1)))) ^ 0;
    static long KEY_K = Long.reverse(-6610500096105583259L);
    static long KEY_F = Long.reverse(-6485183463413514240L);
    static int MASK_M = Integer.reverse(-1073741824);
    static long KEY_B = Long.reverse(-6610500096105583259L);
    static long KEY_G = Long.reverse(-6485183463413514240L);
    static int ENCODE_SEED = (67108864 >>> 88) | (67108864 << (88 * -1));
    static int MASK_Q = Integer.reverse(-1);
    static long KEY_H = Long.reverse(162913743459642725L);
    static int SHIFT_SEED = (5 >>> 96) | (5 << (96 * -1));
    static long KEY_C = Long.reverse(-6610500096105583259L);
    static long KEY_D = Long.reverse(-6485183463413514240L);
    static int ENC_OFFSET = ((24 >>> 226) | (24 << (226 * -1))) ^ 0;
    static long KEY_L = Long.reverse(162913743459642725L);
    static int MASK_X = Integer.reverse(-536870912);
    static long KEY_J = Long.reverse(162913743459642725L);
    static int MAP_OFFSET = ((16384 >>> 171) | (16384 << ~171 + 1)) ^ 0;
    static long KEY_M = Long.reverse(-6610500096105583259L);
    static long KEY_E = Long.reverse(-6485183463413514240L);
    static int ERROR_SEED_AC = Integer.reverse(-1879048192);
    static long IO_ERROR_KEY = Long.reverse(162913743459642725L);
    static int PAIR_SIZE = Integer.reverse(1073741824);
    static int decryptedStringCount = Integer.reverse(1342177280);
    static int ENCRYPTED_STRING_COUNT = (10 >>> 160) | (10 << ~160 + 1);
    /**
     * Static fields initialize in textual order, so both counts must be declared above these
     * arrays. They would still be zero here if declared below.
     */
    static String[] decryptedStrings = new String[decryptedStringCount];
    /**
     * Case 0 of loadEncryptedStrings writes indices 0 to 9, so this array must hold at least ten
     * entries.
     */
    static String[] encryptedStrings = new String[ENCRYPTED_STRING_COUNT];
    static long CIPHER_KEY;

    // fills the encrypted string table when the class is loaded
    static {
        // This runs after every field initializer above, so encryptedStrings already exists. Any
        // failure escapes through sneakyThrow. A non-Error throwable then surfaces as
        // ExceptionInInitializerError, and the class cannot be used afterwards.
        loadEncryptedStrings();
    }

    static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            String descriptor = Decoder11.decode("\u0101\u0123\u0125\u0105\u0129\u0148\u0140\u0156\u0142\u0111\u014f\u0145\u0153\u014d\u0116\u013b\u015d\u015c\u0154\u015a\u0154\u0129", (byte) 45, 66);
            // asType adapts the found method to the type requested at the call site. A mismatch
            // that cannot be adapted ends up in the catch below.
            return new MutableCallSite(caller.findStatic(PayloadEncoder.class, new String(new byte[]{97 /*a*/}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(descriptor, PayloadEncoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The error message carries the requested name and type to identify which site failed.
            throw new RuntimeException(StringDecoder7.decode("\u013c\u0149\u0148\u010b\u014b\u0147\u0142\u014b\u0156\u0145\u0112\u0145\u0153\u015a\u0150\u014a\u0158\u015e\u011a\u04b3\u04a6\u04b0\u04a5\u0483\u04a9\u04bb\u04b9\u04b5\u04b4\u0130", (byte) 45, 65) + name + Decryptor.decode("\u0476", (byte) 45, 68) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        // This rethrows any Throwable without declaring it. Checked exceptions pass out unchanged
        // rather than wrapped.
        throw (T) e;
    }

    static void loadEncryptedStrings() {
        try {
            CIPHER_KEY = -6433655959271030235L;
            long k = CIPHER_KEY ^ 0xFE1EC3B88D54FD3DL;
            Cipher depsDecrypter = Cipher.getInstance(new String(new byte[]{(byte) (49 + 19) /*D*/, (byte) (26 + 43) /*E*/, 83 /*S*/, (byte) (29 + 18) /*/*/, (byte) (55 + 12) /*C*/, (byte) (60 + 6) /*B*/, (byte) (45 + 22) /*C*/, (byte) (42 + 5) /*/*/, (byte) (32 + 48) /*P*/, (byte) (8 + 67) /*K*/, 67 /*C*/, (byte) (30 + 53) /*S*/, (byte) (52 + 1) /*5*/, (byte) (56 + 24) /*P*/, (byte) (38 + 59) /*a*/, (byte) (96 + 4) /*d*/, (byte) (13 + 87) /*d*/, (byte) (94 + 11) /*i*/, (byte) (9 + 101) /*n*/, (byte) (59 + 44) /*g*/}, StandardCharsets.UTF_8));
            SecretKeyFactory depsDecrypterFactory = SecretKeyFactory.getInstance(new String(new byte[]{68 /*D*/, 69 /*E*/, (byte) (72 + 11) /*S*/}, StandardCharsets.UTF_8));

            byte[] byteKey = new byte[8];
            // The key bytes are taken big-endian, most significant byte first. For example, k =
            // 0x0102030405060708L gives the bytes 01 02 03 04 05 06 07 08.
            byteKey[0] = (byte) (k >>> 56);
            // Shifting left by 8*i drops the higher bytes, then >>> 56 keeps byte i alone.
            for (int i = 1; i < 8; ++i) byteKey[i] = (byte) (k << 8 * i >>> 56);
            DESKeySpec desKeySpec = new DESKeySpec(byteKey);
            // The IV is all zero bytes. The same IV is used in a(), so both sides must agree on
            // it.
            depsDecrypter.init(Cipher.DECRYPT_MODE, depsDecrypterFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));

            int strLen = 1;
            // strLen is 1, so only case 0 runs and fills the table.
            for (int i = 0; i < strLen; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = Decoder10.decode("\u045a\u0461\u0433\u0431\u0452\u0468\u0455\u0453\u0448\u0439\u045b\u044a\u0429\u046b\u0464\u0448\u0466\u045d\u046c\u0466\u046b\u044d\u046a\u044d\u044d\u045e\u045a\u0435\u045d\u043c\u0458\u0474\u0456\u0470\u0483\u047f\u0450\u043f\u045f\u0474\u045e\u044b\u0456\u046d\u0450\u046e\u044a\u0451\u047f\u046b\u0465\u048c\u0495\u0487\u045e\u045f", (byte) 18, 67);
                        encryptedStrings[1] = Decoder15.decode("\u0455\u0440\u0418\u0467\u0458\u0427\u0460\u0440\u043e\u0463\u0468\u0433", (byte) 18, 68);
                        encryptedStrings[2] = CipherMessageDecoder.decode("\u00fd\u00d5\u00dd\u011a\u00d6\u00df\u00d8\u00fa\u00e3\u00e1\u0118\u0114\u00fa\u0124\u00ff\u00f6\u012a\u00e7\u00e9\u0119\u00fc\u0106\u0129\u0114\u0130\u010a\u0106\u00f6\u00f0\u00f4\u0136\u00ed", (byte) 18, 65);
                        encryptedStrings[3] = DecryptorA.decode("\u041c\u0437\u0436\u0453\u0427\u043b\u0425\u0460\u0446\u043b\u044a\u0433", (byte) 18, 67);
                        encryptedStrings[4] = MessageDecoderF.decode("\u0114\u010c\u011b\u010c\u00db\u011f\u00e2\u0104\u00ee\u00dc\u0110\u00eb", (byte) 18, 66);
                        encryptedStrings[5] = Decryptor.decrypt("\u0110\u00eb\u00f5\u0107\u00e9\u00f8\u0113\u00f8\u0104\u00e4\u00f6\u00eb", (byte) 18, 65);
                        encryptedStrings[6] = MessageDecoderH.decode("\u04ff\u051a\u0519\u0536\u050a\u051e\u0508\u0543\u0529\u051e\u052d\u0516", (byte) 18, 69);
                        encryptedStrings[7] = CipherMessageDecoder.decrypt("\u0461\u041f\u0439\u0437\u0420\u0466\u0460\u0442\u0460\u043c\u0458\u045a\u0460\u0451\u044f\u0448\u044e\u046d\u0442\u0463\u046d\u045a\u046a\u043a\u0433\u046b\u047f\u047a\u046b\u0477\u044f\u0464", (byte) 18, 67);
                        encryptedStrings[8] = Decoder12.decode("\u0437\u044d\u0456\u0457\u043d\u0427\u0468\u0437\u043e\u0438\u044a\u0433", (byte) 18, 68);
                        encryptedStrings[9] = Decoder2.decode("\u00ed\u010b\u011e\u0108\u0109\u00dc\u0117\u011b\u00f0\u0117\u00f6\u00df\u0110\u011f\u00dc\u0100\u011b\u00fc\u0120\u0106\u012f\u0111\u0106\u012e\u0106\u0110\u0121\u0108\u0104\u012f\u0128\u010c\u0105\u0112\u0135\u012a\u0118\u00f3\u011a\u0117\u0138\u0117\u0122\u010b", (byte) 18, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoder7.decrypt("\u053d\u0544\u0516\u0514\u0535\u054b\u0538\u0536\u052b\u051c\u053e\u052d\u050c\u054e\u0547\u052b\u0549\u0540\u054f\u0549\u054e\u0530\u054d\u0530\u0530\u0541\u053d\u0518\u0540\u051f\u053b\u0557\u0539\u0553\u0566\u0562\u0533\u0522\u0542\u0557\u0541\u052e\u0539\u0553\u0546\u053f\u0546\u0554\u056e\u0561\u0534\u0546\u0533\u054f\u054f\u0557\u0550\u056d\u056d\u0578\u0572\u056f\u0561\u053e", (byte) 18, 69);
                        encryptedStrings[1] = CountDecoder.decode("\u0546\u053d\u0504\u0528\u0502\u0527\u053f\u053c\u051c\u054e\u0521\u0516", (byte) 18, 70);
                        encryptedStrings[2] = CodeDecoder.decode("\u0445\u041d\u0425\u0462\u041e\u0427\u0420\u0442\u042b\u0429\u0460\u045c\u0442\u046c\u0447\u043e\u0472\u042f\u0431\u0461\u0444\u0441\u0465\u0451\u047d\u046d\u045a\u045d\u0440\u0478\u043b\u047f", (byte) 18, 68);
                        encryptedStrings[3] = Decoder8.decode("\u0433\u0466\u0422\u0434\u0425\u045d\u0469\u043c\u046c\u042c\u043d\u0466\u0441\u0464\u0441\u0441\u0446\u0427\u044c\u0466\u0469\u0451\u043e\u043f", (byte) 18, 68);
                        encryptedStrings[4] = ChainDecoder.decode("\u0465\u0458\u0453\u041f\u045d\u0463\u043e\u0441\u046c\u0465\u0446\u0433", (byte) 18, 68);
                        encryptedStrings[5] = MessageDecoderE.decode("\u0433\u043e\u0424\u0459\u0445\u0437\u0469\u0463\u0447\u045c\u046c\u0433", (byte) 18, 67);
                        encryptedStrings[6] = Decoder3.decode("\u0105\u00db\u011f\u00de\u0116\u00f2\u00ea\u0100\u00ff\u0124\u0110\u00eb", (byte) 18, 66);
                        encryptedStrings[7] = Decryptor.decrypt("\u0119\u00d7\u00f1\u00ef\u00d8\u011e\u0118\u00fa\u0118\u00f4\u0110\u0112\u0118\u0109\u0107\u0100\u0106\u0125\u00fa\u011b\u0125\u011d\u0111\u00f3\u0131\u0104\u0113\u012a\u0119\u011a\u0102\u010f", (byte) 18, 65);
                        encryptedStrings[8] = DecryptorA.decrypt("\u0526\u0502\u0544\u0536\u0508\u051f\u0518\u053c\u054d\u0521\u050a\u051b\u050a\u0542\u053f\u054d\u052b\u0511\u0510\u0531\u0516\u055a\u0521\u0522", (byte) 18, 69);
                        encryptedStrings[9] = Decoder3.decrypt("\u0435\u0453\u0466\u0450\u0451\u0424\u045f\u0463\u0438\u045f\u043e\u0427\u0458\u0467\u0424\u0448\u0463\u0444\u0468\u044e\u0477\u0459\u044e\u0476\u044e\u0458\u0469\u0450\u044c\u0477\u0470\u0454\u0477\u043b\u0470\u0457\u0464\u047b\u0453\u0480\u0479\u0485\u0456\u0453", (byte) 18, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = Decoder3.decrypt("\u0453\u0460\u043f\u0440\u0467\u0438\u0467\u0424\u045f\u046c\u044c\u0462\u0428\u044b\u044e\u0463\u045f\u044e\u046e\u0450\u0473\u0477\u043e\u043f", (byte) 18, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder7.decipher("\u0452\u0461\u0456\u042f\u045f\u0441\u0421\u045c\u0441\u042c\u044e\u0433", (byte) 18, 67);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            sneakyThrow(e);
        }
    }

    // looked up by name from c(); decrypts and caches one entry of the string table
    private static String a(int idx, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The supplied k is mixed with 'e' and the same constant as in loadEncryptedStrings before
        // it becomes the DES key.
        k ^= (long) 'e' ^ 0xFE1EC3B88D54FD3DL;
        // Once an index is cached, later calls return it directly and the k argument is ignored.
        if (decryptedStrings[idx] == null) {
            Cipher depsDecrypter;
            SecretKeyFactory depsDecrypterFactory;
            try {
                depsDecrypter = Cipher.getInstance(new String(new byte[]{(byte) 68 /*D*/, (byte) (15 + 54) /*E*/, (byte) (52 + 31) /*S*/, (byte) (11 + 36) /*/*/, (byte) (13 + 54) /*C*/, (byte) (52 + 14) /*B*/, (byte) (36 + 31) /*C*/, (byte) (11 + 36) /*/*/, (byte) (10 + 70) /*P*/, (byte) (22 + 53) /*K*/, 67 /*C*/, (byte) (73 + 10) /*S*/, (byte) (26 + 27) /*5*/, (byte) (60 + 20) /*P*/, (byte) (15 + 82) /*a*/, (byte) (49 + 51) /*d*/, (byte) (10 + 90) /*d*/, 105 /*i*/, (byte) (7 + 103) /*n*/, (byte) (35 + 68) /*g*/}, StandardCharsets.UTF_8));
                depsDecrypterFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68 /*D*/, (byte) (59 + 10) /*E*/, 83 /*S*/}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Decoder4.decode("\u0112\u011f\u011e\u00e1\u0121\u011d\u0118\u0121\u012c\u011b\u00e8\u011b\u0129\u0130\u0126\u0120\u012e\u0134\u00f0\u0489\u047c\u0486\u047b\u0459\u047f\u0491\u048f\u048b\u048a", (byte) 24, 65));
            }
            byte[] byteKey = new byte[8];
            byteKey[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) byteKey[i] = (byte) (k << 8 * i >>> 56);
            DESKeySpec desKeySpec = new DESKeySpec(byteKey);
            depsDecrypter.init(Cipher.DECRYPT_MODE, depsDecrypterFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            // Each entry is Base64 text that decrypts to UTF-8. If decryption throws, such as
            // BadPaddingException for a wrong key, nothing is stored, so the next call tries
            // again.
            decryptedStrings[idx] = new String(depsDecrypter.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    public static byte[] gzipCompress(RequestContext $this, byte[] payload) {
        // This header pair is added to the builder before compression starts. It stays added even
        // if compression then fails.
        $this.put(requestKey(MASK_X, KEY_J), requestValue(MAP_OFFSET, KEY_M ^ KEY_E));
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             GZIPOutputStream gzipOS = new GZIPOutputStream(baos)) {
            gzipOS.write(payload);
            // The stream is closed before reading the bytes so the GZIP trailer is written.
            // Without this, toByteArray would return a truncated stream. The automatic close at
            // the end of the try does nothing on a stream already closed.
            gzipOS.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            // IOException is wrapped unchecked, so callers do not declare it.
            throw new RuntimeException(ioErrorMessage(ERROR_SEED_AC, IO_ERROR_KEY), ex);
        }
    }

    public static byte[] buildQueryString(Object... params) {
        // Params alternate key, value, key, value. The loop reads two entries per pass, so a count
        // not divisible by PAIR_SIZE is rejected before anything is read.
        if (params.length % PAIR_SIZE != 0) {
            throw new IllegalArgumentException(emptyArgsMessage(ARG_ERROR_OFFSET, KEY_A ^ ERROR_OFFSET_LONG));
        }
        StringBuilder paramsString = new StringBuilder();
        int index = START_INDEX;
        // Besides the ++ here, index also advances inside the body at params[index++]. Each pass
        // therefore consumes one key and one value. With empty params the loop never runs and an
        // empty byte array is returned.
        for (; index < params.length; ++index) {
            // The separator goes before every pair except the first, so the result has no leading
            // or trailing separator.
            if (paramsString.length() > 0) {
                paramsString.append(pairSeparator(SEPARATOR_SEED & MASK_H, LONG_SEED_I));
            }
            Object param = params[index++];
            // A null key is rejected. A null value is allowed and encoded as the text from
            // nullValueText.
            if (param == null) {
                throw new IllegalArgumentException(nullArgMessage(MASK_J, KEY_K ^ KEY_F));
            }
            Object value = params[index];
            try {
                paramsString
                        .append(URLEncoder.encode(param.toString(), keyCharset(MASK_M, KEY_B ^ KEY_G)))
                        .append(keyValueSeparator(ENCODE_SEED & MASK_Q, KEY_H))
                        .append(URLEncoder.encode(value == null ? nullValueText(SHIFT_SEED, KEY_C ^ KEY_D) : value.toString(), valueCharset(ENC_OFFSET, KEY_L)));
            } catch (UnsupportedEncodingException ex) {
                // URLEncoder throws this for an unknown charset name. It is wrapped unchecked, so
                // callers never handle it.
                throw new RuntimeException(ex);
            }
        }
        // The encoded text is ASCII after URL encoding, so UTF-8 here gives one byte per
        // character.
        return paramsString.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String requestKey(int v0, long v1) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(0);
        if (callSite == null) {
            try {
                // Cell 0 holds this site. Other helpers pass the same name but keep their own
                // cells (2 to 10), and cell 1 is taken by the bootstrap handle.
                callSite = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static type (int, long)String. The cast and the int and
            // long arguments must match siteType(), or the call throws WrongMethodTypeException.
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(v0, v1);
        } catch (Throwable v) {
            throw CallSiteLinkage.pass(v);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage handle = CallSiteLinkage.cells.get(1);
        if (handle == null) {
            try {
                handle = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(PayloadEncoder.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                handle = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                handle = CallSiteLinkage.keep(1, null, error);
            }
        }
        // If the lookup of "c" failed, this rethrows the cached error on every call.
        return (MethodHandle) handle.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String requestValue(int v0, long v1) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(v0, v1);
        } catch (Throwable v) {
            throw CallSiteLinkage.pass(v);
        }
    }

    private static String ioErrorMessage(int v0, long v1) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(3);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(v0, v1);
        } catch (Throwable v) {
            throw CallSiteLinkage.pass(v);
        }
    }

    private static String emptyArgsMessage(int v0, long v1) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(4);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(v0, v1);
        } catch (Throwable v) {
            throw CallSiteLinkage.pass(v);
        }
    }

    private static String pairSeparator(int v0, long v1) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(5);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(v0, v1);
        } catch (Throwable v) {
            throw CallSiteLinkage.pass(v);
        }
    }

    private static String nullArgMessage(int v0, long v1) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(6);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(v0, v1);
        } catch (Throwable v) {
            throw CallSiteLinkage.pass(v);
        }
    }

    private static String nullValueText(int v0, long v1) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(7);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(v0, v1);
        } catch (Throwable v) {
            throw CallSiteLinkage.pass(v);
        }
    }

    private static String valueCharset(int v0, long v1) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(8);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(v0, v1);
        } catch (Throwable v) {
            throw CallSiteLinkage.pass(v);
        }
    }

    private static String keyValueSeparator(int v0, long v1) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(9);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(v0, v1);
        } catch (Throwable v) {
            throw CallSiteLinkage.pass(v);
        }
    }

    private static String keyCharset(int v0, long v1) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(10);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(v0, v1);
        } catch (Throwable v) {
            throw CallSiteLinkage.pass(v);
        }
    }

    private final static class CallSiteLinkage {
        /**
         * Sized 11 to cover cell indices 0 to 10. Every index passed to keep() must stay below
         * this length.
         */
        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // Only the first value stored for an index is kept. A thread that loses the race gets
            // the winner's cell back, so every caller sees one call site per index. A cached
            // failure is shared the same way.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A cached LinkageError is rethrown on every later use, so a failed link is never
                // retried for that cell.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The bootstrap must return a CallSite whose target type equals the requested type
                // (args[2]). Otherwise invokeExact in the helpers would fail later, far from the
                // cause.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Bootstrap methods take a Lookup first, so handles with fewer than two parameters
                // or a different first parameter are refused.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity with the class in args[2] casts the bootstrap result to the requested
                // type. A mismatch fails here instead of at the use site.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // If the reflective error already wraps a LinkageError, that one is returned as is.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // IncompatibleClassChangeError is the fallback. The checks below swap in a more
            // specific error for access, method or field lookups.
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                out = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the underlying cause when present, otherwise the reflective exception
            // itself, so the stack trace is kept.
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The unchecked cast lets a checked Throwable escape. Callers write "throw pass(v)" so
            // the compiler sees the path ends in a throw.
            throw (T) throwable;
        }
    }
}
