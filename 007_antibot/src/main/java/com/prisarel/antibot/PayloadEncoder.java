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
import javax.crypto.IllegalBlockSizeException;

/**
 * Builds URL-encoded key=value request bodies and gzip-compressed payloads. Every text constant it
 * needs comes from a decodeSiteN helper, which links a call site once and caches it.
 */
public class PayloadEncoder {

    private static long cipherSeed;
    private static int equalsCode;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static int pairSize = Integer.reverse(1073741824);
    private static int encryptedCount;
    private static int cacheSize;
    private static long encodingKeySeed;
    private static long nullValueSeedR;
    private static long separatorSeedG;
    private static int maskC;
    private static long separatorSeedH;
    private static int separatorCode;
    private static int gzipKeyCode;
    private static long gzipErrorSeed;
    private static int valueEncodingCode;
    private static int gzipStepMask;
    private static int gzipErrorCode;
    private static long nullKeySeed;
    private static long gzipStepSeed;
    private static long nullValueSeedQ;
    private static long gzipKeyMask;
    private static long valueEncodingSeed;
    private static long equalsSeedN;
    private static int nullValueCode;
    private static long equalsMask;
    private static long gzipKeySeed;
    private static int encodingKeyCode;
    private static int nullKeyCode;
    private static int gzipStepCode;
    private static long queryMaskD;
    private static int startIndex;
    private static int offsetBase = Integer.reverse(0);

    // Bootstrap method for the decoding call sites below.
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The lookup ignores the requested name and always resolves the same static method.
            // asType adapts that method to the type the call site asked for.
            return new MutableCallSite(caller.findStatic(PayloadEncoder.class,
                    new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CredentialTexts.reveal("\u0512\u0534\u0536\u0516\u053a\u0559\u0551\u0567\u0553\u0522\u0560\u0556\u0564\u055e\u0527\u054c\u056e\u056d\u0565\u056b\u0565\u053a", (byte)46, 70),
                    PayloadEncoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The name and type are appended so a failed link shows which site requested it.
            throw new RuntimeException(StringDecoderA.unscramble("\u04a2\u04af\u04ae\u0471\u04b1\u04ad\u04a8\u04b1\u04bc\u04ab\u0478\u04ab\u04b9\u04c0\u04b6\u04b0\u04be\u04c4\u0480\u07f2\u0814\u0814\u0811\u0807\u080f\u080c\u0811\u081b\u0820\u0814\u0497", (byte)46, 68) + name + CipherErrors.decipher("\u0479", (byte)46, 67) + type.toString(), e);
        }
    }

    static {
        // Java takes int shift counts mod 32, so this is -1 >>> 6 | -1 << 26. That rotates -1 and
        // leaves it -1, so offsetBase & maskC in buildQuery is just offsetBase, which is 0.
        maskC = -1 >>> 134 | -1 << -134;
        queryMaskD = Long.reverse(-5371949909990997974L);
        startIndex = Integer.reverse(0);
        separatorCode = Integer.reverse(Integer.MIN_VALUE);
        separatorSeedG = Long.reverse(2698500622256930858L);
        separatorSeedH = Long.reverse(-8070450532247928832L);
        nullKeyCode = Integer.reverse(1073741824);
        nullKeySeed = Long.reverse(-5371949909990997974L);
        encodingKeyCode = Integer.reverse(-1073741824);
        encodingKeySeed = Long.reverse(-5371949909990997974L);
        equalsCode = Integer.reverse(536870912);
        equalsSeedN = Long.reverse(2698500622256930858L);
        equalsMask = Long.reverse(-8070450532247928832L);
        nullValueCode = Integer.reverse(-1610612736);
        nullValueSeedQ = Long.reverse(2698500622256930858L);
        nullValueSeedR = Long.reverse(-8070450532247928832L);
        valueEncodingCode = Integer.reverse(1610612736);
        valueEncodingSeed = Long.reverse(-5371949909990997974L);
        gzipKeyCode = Integer.reverse(-536870912);
        gzipKeySeed = Long.reverse(2698500622256930858L);
        gzipKeyMask = Long.reverse(-8070450532247928832L);
        gzipStepCode = Integer.reverse(268435456);
        gzipStepMask = Integer.reverse(-1);
        gzipStepSeed = Long.reverse(-5371949909990997974L);
        gzipErrorCode = (536870913 >>> 157 | 536870913 << ~157 + 1) & ~0;
        gzipErrorSeed = Long.reverse(-5371949909990997974L);
        // Integer.reverse moves bits 30 and 28 to bits 1 and 3, giving 10. The rotation on the
        // next line also yields 10 (10240 >>> 10). Both arrays therefore hold indexes 0 to 9,
        // matching the ten codes set above (0 through 9).
        cacheSize = Integer.reverse(1342177280);
        encryptedCount = (10240 >>> 106 | 10240 << -106) & ~0;
        // The arrays must exist before initEncryptedStrings runs, because it writes into
        // encryptedStrings directly.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // Any exception thrown here escapes the static initializer, so the class fails to
        // initialize with ExceptionInInitializerError.
        initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        cipherSeed = 6053352346610618020L;
        long deobfKey = cipherSeed ^ 0x689ae5e711e00295L;
        javax.crypto.Cipher cipher = null;
        javax.crypto.SecretKeyFactory factory = null;

        {
            // Splits the 64-bit key into 8 bytes, most significant first: buf[i] is byte i counted
            // from the top. For example, i = 1 shifts left 8 and then right 56.
            byte[] buf = new byte[8];
            buf[0] = (byte)(deobfKey >>> 56);
            for (int i = 1; i < 8; i++) {
                buf[i] = (byte)(deobfKey << (i*8) >>> 56);
            }
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{(byte)(14+54), (byte)(20+49), (byte)(43+40), (byte)(33+14), (byte)(16+51), (byte)(27+39), (byte)(33+34), (byte)(14+33), (byte)(46+34), (byte)(20+55), (byte)(34+33), (byte)(9+74), (byte)(46+7), (byte)(13+67), (byte)(74+23), (byte)(97+3), (byte)100, (byte)(29+76), (byte)(31+79), (byte)103}, StandardCharsets.UTF_8));
                factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{(byte)(55+13), (byte)69, (byte)83}, StandardCharsets.UTF_8));
                java.security.spec.KeySpec spec = new javax.crypto.spec.DESKeySpec(buf);
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(spec), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            } catch (Throwable t) {throw rethrow(t);}
        }

        // The local encryptedCount shadows the static field of the same name. The loop bound is
        // this local, not the field.
        int encryptedIdx = 0;
        int encryptedCount = 1;
        for (; encryptedIdx < encryptedCount; encryptedIdx++) {
            switch (encryptedIdx) {
                case 0:
                    encryptedStrings[0] = CipherErrors.decipher("\u04e1\u04e9\u0509\u04ff\u0520\u0519\u052b\u0519\u050c\u04eb\u0511\u04fe\u04fe\u0505\u0501\u0515\u0524\u050d\u0511\u04f4\u04fb\u051d\u04fc\u050a\u052e\u04f5\u0538\u04fc\u0539\u04fe\u0507\u0502\u0533\u0524\u0527\u0519\u0549\u0524\u053d\u0528\u0509\u0551\u051c\u0512\u054a\u0514\u052e\u0512\u0514\u0535\u0535\u0514\u051a\u0527\u0524\u0525", (byte)84, 67);
                    encryptedStrings[1] = DescriptorDecoder2.decipher("\u0518\u0522\u04fd\u0524\u0500\u052a\u0509\u0511\u0529\u051f\u0532\u04f9", (byte)84, 67);
                    encryptedStrings[2] = EncodedStringTable1.unscramble("\u04e2\u0517\u04fc\u04fb\u052a\u051a\u0508\u0523\u0526\u0527\u04f2\u04f5\u0502\u050d\u0527\u0516\u0510\u0527\u052f\u0528\u0537\u04fd\u053b\u050d\u0518\u0518\u04fe\u051f\u053a\u051f\u0522\u0541", (byte)84, 68);
                    encryptedStrings[3] = StringDecoderA.decode("\u0189\u019b\u017c\u0155\u019e\u01a1\u0160\u0162\u0164\u019e\u01a8\u016f", (byte)84, 65);
                    encryptedStrings[4] = EncodedStringsF.decode("\u0194\u019b\u016b\u01a1\u0162\u019f\u0173\u01a1\u017d\u017a\u0161\u016f", (byte)84, 65);
                    encryptedStrings[5] = CredentialTexts.decipher("\u04fb\u051e\u0524\u052a\u0520\u0523\u052c\u052f\u04ee\u0508\u051e\u04f9", (byte)84, 67);
                    encryptedStrings[6] = EncodedStringTable2.unscramble("\u0513\u0525\u0506\u04df\u0528\u052b\u04ea\u04ec\u04ee\u0528\u0532\u04f9", (byte)84, 68);
                    encryptedStrings[7] = EncodedStringTable13.unscramble("\u04e4\u0516\u0509\u0525\u0504\u0509\u052f\u051c\u0500\u050e\u051c\u0507\u0509\u0522\u0532\u051a\u0533\u0503\u0516\u0510\u0507\u0515\u0516\u0521\u0534\u0532\u0535\u0503\u04fd\u0539\u0546\u0511", (byte)84, 68);
                    encryptedStrings[8] = EncodedStringsE.unscramble("\u0527\u04e8\u050b\u0518\u04e5\u050b\u051b\u0524\u0529\u0527\u0514\u04f9", (byte)84, 68);
                    encryptedStrings[9] = EncodedStringTable1.restore("\u0545\u0566\u0589\u056a\u0559\u0549\u0557\u057f\u056b\u0581\u0573\u0580\u0587\u058c\u0566\u0555\u0590\u0585\u0593\u0570\u056a\u056e\u0574\u0559\u059d\u056c\u05a3\u0577\u0563\u055d\u0559\u05a7\u0579\u05a9\u0566\u0562\u058b\u058f\u058e\u05a0\u057b\u0589\u05a1\u0578", (byte)84, 69);
                    break;
                case 1:
                    encryptedStrings[0] = ChannelIdentifierFactory.decipher("\u04e1\u04e9\u0509\u04ff\u0520\u0519\u052b\u0519\u050c\u04eb\u0511\u04fe\u04fe\u0505\u0501\u0515\u0524\u050d\u0511\u04f4\u04fb\u051d\u04fc\u050a\u052e\u04f5\u0538\u04fc\u0539\u04fe\u0507\u0502\u0533\u0524\u0527\u0519\u0549\u0524\u053d\u0528\u0509\u0551\u051d\u0532\u0531\u0544\u0555\u052f\u0544\u052f\u0532\u055a\u051d\u054e\u0558\u052f\u0551\u0544\u055b\u0540\u055c\u053a\u0524\u053f", (byte)84, 67);
                    encryptedStrings[1] = EncodedStringsE.decode("\u01a1\u019c\u01a1\u0172\u01a4\u018d\u0158\u019f\u0195\u019f\u0165\u016f", (byte)84, 65);
                    encryptedStrings[2] = EncodedStringsK.decipher("\u04e2\u0517\u04fc\u04fb\u052a\u051a\u0508\u0523\u0526\u0527\u04f2\u04f5\u0502\u050d\u0527\u0516\u0510\u0527\u052f\u0528\u0537\u053e\u0530\u0512\u053a\u0502\u04fc\u0505\u0543\u052f\u0549\u0501", (byte)84, 67);
                    encryptedStrings[3] = EncodedStringTable4.unmask("\u0179\u0181\u015d\u01a4\u0184\u01a3\u018f\u0159\u01a0\u0185\u019c\u017d\u0162\u01a8\u016a\u0161\u0168\u01a2\u0168\u019c\u016b\u01a3\u017a\u017b", (byte)84, 66);
                    encryptedStrings[4] = StringCipherB.restore("\u0566\u0589\u0579\u0557\u058c\u054e\u0581\u054b\u057f\u058a\u058d\u0558", (byte)84, 69);
                    encryptedStrings[5] = EncodedStringsA.decode("\u0196\u0158\u0161\u0160\u0181\u0195\u0174\u01a0\u0162\u01a5\u01a0\u019e\u0189\u0183\u01a2\u016f\u0191\u0163\u01a2\u019d\u018b\u017d\u017a\u017b", (byte)84, 65);
                    encryptedStrings[6] = DescriptorDecoder3.decode("\u01a1\u019d\u019d\u0183\u019e\u01a2\u018e\u015e\u01a3\u0168\u0187\u0187\u019d\u0163\u01a6\u017c\u017c\u01a8\u01b0\u01aa\u016a\u01b3\u017a\u017b", (byte)84, 65);
                    encryptedStrings[7] = EncodedStringsF.restore("\u0543\u0575\u0568\u0584\u0563\u0568\u058e\u057b\u055f\u056d\u057b\u0566\u0568\u0581\u0591\u0579\u0592\u0562\u0575\u056f\u0566\u056e\u0578\u0598\u055b\u057f\u0590\u0585\u056f\u0565\u05a7\u0573", (byte)84, 69);
                    encryptedStrings[8] = StringDecoderI.unmask("\u018c\u0169\u0194\u0180\u0192\u0178\u015d\u01a2\u019f\u0176\u018a\u016f", (byte)84, 66);
                    encryptedStrings[9] = EncodedStringTable4.reveal("\u0545\u0566\u0589\u056a\u0559\u0549\u0557\u057f\u056b\u0581\u0573\u0580\u0587\u058c\u0566\u0555\u0590\u0585\u0593\u0570\u056a\u056e\u0574\u0559\u059d\u056c\u05a3\u0577\u0563\u055d\u0559\u05a7\u058a\u05a2\u0578\u0598\u0568\u0564\u0589\u0579\u058d\u0592\u058b\u056c\u0584\u0584\u0570\u05a2\u05a1\u05ad\u05b1\u0578\u0593\u0596\u0583\u0584", (byte)84, 70);
                    break;
                case 2:
                    encryptedStrings[0] = StringCipherB.decipher("\u0528\u0525\u04fb\u052d\u0525\u050b\u0531\u0512\u0509\u0511\u04ef\u04f9", (byte)84, 67);
                    break;
                case 4:
                    encryptedStrings[0] = EncodedStringTable2.unscramble("\u04e9\u04e2\u0518\u051e\u04f8\u0509\u052e\u04f9\u04f2\u0512\u04eb\u0527\u050b\u0534\u0535\u052b\u0531\u0513\u051a\u04fb\u0530\u053d\u0504\u0505", (byte)84, 68);
                    break;
            }
        }
    }

    // Only reached through the call sites bound in c(), which looks this method up by name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's seed with a fixed offset and mask. Only the cache-miss path
        // below uses it.
        long offset = 9L;
        long deobfKey = seed ^ offset ^ 0x689ae5e711e00295L;
        // An index is decrypted at most once per stored result. After a hit, the seed is ignored,
        // so whichever seed first filled a slot decides its text.
        if (decryptedCache[index] == null) {
            javax.crypto.Cipher cipher = null;
            javax.crypto.SecretKeyFactory factory = null;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{(byte)(42+26), (byte)(13+56), (byte)(54+29), (byte)(10+37), (byte)67, (byte)(62+4), (byte)(36+31), (byte)(17+30), (byte)(37+43), (byte)(34+41), (byte)(26+41), (byte)(81+2), (byte)(13+40), (byte)(43+37), (byte)(85+12), (byte)100, (byte)(29+71), (byte)(93+12), (byte)(3+107), (byte)(55+48)}, StandardCharsets.UTF_8));
                factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)(12+71)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStringTable11.decode("\u017c\u0189\u0188\u014b\u018b\u0187\u0182\u018b\u0196\u0185\u0152\u0185\u0193\u019a\u0190\u018a\u0198\u019e\u015a\u04cc\u04ee\u04ee\u04eb\u04e1\u04e9\u04e6\u04eb\u04f5\u04fa\u04ee", (byte)77, 65));
            }
            byte[] buf = new byte[8];
            buf[0] = (byte)(deobfKey >>> 56);
            for (int i = 1; i < 8; i++) {
                buf[i] = (byte)(deobfKey << (i*8) >>> 56);
            }
            java.security.spec.KeySpec spec = new javax.crypto.spec.DESKeySpec(buf);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(spec), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // encryptedStrings[index] must hold Base64 text. A null entry for an index makes this
            // call fail.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Takes alternating keys and values and returns the query as UTF-8 bytes. An empty argument
     * list gives an empty array.
     */
    public static byte[] buildQuery(Object ... args) {
        // pairSize is Integer.reverse(1 << 30) = 2, so an odd number of arguments is rejected
        // before anything is built.
        if (args.length % pairSize != 0) {
            throw new IllegalArgumentException(decodeSite0(offsetBase & maskC, queryMaskD));
        }
        StringBuilder builder = new StringBuilder();
        int index = startIndex;
        while (index < args.length) {
            // The separator goes before every pair except the first, so it is never leading or
            // trailing.
            if (builder.length() > 0) {
                builder.append(decodeSite1(separatorCode, separatorSeedG ^ separatorSeedH));
            }
            // index now points at the value. It only advances past the value after both parts are
            // encoded.
            Object key = args[index++];
            // A null key is rejected. A null value is not: it is replaced by a decoded
            // placeholder.
            if (key == null) {
                throw new IllegalArgumentException(decodeSite2(nullKeyCode, nullKeySeed));
            }
            Object value = args[index];
            try {
                // Key and value are encoded separately, so separator or equals characters inside
                // them are escaped and cannot split a pair.
                builder.append(URLEncoder.encode(key.toString(), decodeSite6(encodingKeyCode, encodingKeySeed)))
                        .append(decodeSite5(equalsCode, equalsSeedN ^ equalsMask))
                        .append(URLEncoder.encode(value == null ? decodeSite3(nullValueCode, nullValueSeedQ ^ nullValueSeedR) : value.toString(), decodeSite4(valueEncodingCode, valueEncodingSeed)));
                ++index;
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sets a property on the factory and returns bytes as a complete gzip stream.
     */
    public static byte[] gzip(ConnectionFactory factory, byte[] bytes) {
        // The property is set before compression starts, so it stays set even when compression
        // throws.
        factory.setProperty(decodeSite7(gzipKeyCode, gzipKeySeed ^ gzipKeyMask), decodeSite8(gzipStepCode & gzipStepMask, gzipStepSeed));
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Closing the GZIPOutputStream writes the gzip trailer. toByteArray must run after the
            // try-with-resources block, or the output would be truncated.
            try (GZIPOutputStream gzipOut = new GZIPOutputStream(baos)) {
                gzipOut.write(bytes);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(decodeSite9(gzipErrorCode, gzipErrorSeed), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable leaves without
     * being declared. The return type lets callers write "throw rethrow(t)" so the compiler treats
     * the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * One slot per lazily linked call site. Slot 1 holds the handle to c, and slots 0 and 2 to 10
     * hold the decodeSiteN call sites.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first value stored wins. Racing threads all get back the same winner, so each site
         * links once in practice and every caller sees one target.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Failures are cached like successes. A site that failed to link rethrows the same
         * LinkageError on every later call and never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * argv is (lookup, name, type). The bootstrap result must be a CallSite whose target type
         * equals the requested type exactly, or linkage fails.
         */
        static Object site(MethodHandle bootstrap, Object... argv) {
            try {
                Object callSite = bootstrap.invokeWithArguments(argv);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(argv[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... argv) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) argv[2]).invoke(bootstrap.invokeWithArguments(argv));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is reused as-is. Otherwise the most specific matching error
         * replaces the IncompatibleClassChangeError default, and since the checks are independent,
         * the last matching one wins.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The original exception becomes the cause when it has none of its own, so the stack
            // trace is not lost.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow. It keeps invokeExact's Throwable from
         * having to be declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static String decodeSite0(int code, long seed) {
        CallSiteLinkage callSite0 = CallSiteLinkage.cells.get(0);
        if (callSite0 == null) {
            try {
                // The name passed here only reaches c for its error message, and c does not use it
                // for the lookup. Cell 8 reuses this name but links a separate call site.
                callSite0 = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                callSite0 = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, so both the cast and the
            // argument types must match decodeType. c adapts the target with asType to make this
            // hold.
            return (String)((CallSite)callSite0.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSite0 = CallSiteLinkage.cells.get(1);
        if (callSite0 == null) {
            try {
                // Resolves the bootstrap method once. A reflective failure is converted to the
                // matching LinkageError and cached.
                callSite0 = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PayloadEncoder.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                callSite0 = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                callSite0 = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)callSite0.get();
    }

    /**
     * This is the standard bootstrap shape: lookup, name and type in, a CallSite out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Each decodeSiteN must call with exactly these parameter types for invokeExact to succeed.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String decodeSite1(int code, long seed) {
        CallSiteLinkage callSite0 = CallSiteLinkage.cells.get(2);
        if (callSite0 == null) {
            try {
                callSite0 = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                callSite0 = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite0.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite2(int code, long seed) {
        CallSiteLinkage callSite0 = CallSiteLinkage.cells.get(3);
        if (callSite0 == null) {
            try {
                callSite0 = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
            } catch (LinkageError error) {
                callSite0 = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite0.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite3(int code, long seed) {
        CallSiteLinkage callSite0 = CallSiteLinkage.cells.get(4);
        if (callSite0 == null) {
            try {
                callSite0 = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decodeType()), null);
            } catch (LinkageError error) {
                callSite0 = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite0.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite4(int code, long seed) {
        CallSiteLinkage callSite0 = CallSiteLinkage.cells.get(5);
        if (callSite0 == null) {
            try {
                callSite0 = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decodeType()), null);
            } catch (LinkageError error) {
                callSite0 = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite0.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite5(int code, long seed) {
        CallSiteLinkage callSite0 = CallSiteLinkage.cells.get(6);
        if (callSite0 == null) {
            try {
                callSite0 = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decodeType()), null);
            } catch (LinkageError error) {
                callSite0 = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite0.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite6(int code, long seed) {
        CallSiteLinkage callSite0 = CallSiteLinkage.cells.get(7);
        if (callSite0 == null) {
            try {
                callSite0 = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType()), null);
            } catch (LinkageError error) {
                callSite0 = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite0.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite7(int code, long seed) {
        CallSiteLinkage callSite0 = CallSiteLinkage.cells.get(8);
        if (callSite0 == null) {
            try {
                callSite0 = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                callSite0 = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite0.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite8(int code, long seed) {
        CallSiteLinkage callSite0 = CallSiteLinkage.cells.get(9);
        if (callSite0 == null) {
            try {
                callSite0 = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                callSite0 = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite0.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite9(int code, long seed) {
        CallSiteLinkage callSite0 = CallSiteLinkage.cells.get(10);
        if (callSite0 == null) {
            try {
                callSite0 = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
            } catch (LinkageError error) {
                callSite0 = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)callSite0.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}
