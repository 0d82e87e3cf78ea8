/*
 * Formats one fixed instant in a chosen locale into eight date and time strings, and renders the
 * distance between two instants as unit-suffixed text. The format patterns, the separator and the
 * seconds suffix are not literals: each is a Base64 ciphertext in encryptedData, decrypted on
 * demand with a DES key built from a long argument and cached by index in decryptCache. Every
 * siteStringN method links a MutableCallSite the first time it runs, through the bootstrap method
 * c, and stores it in a CallSiteCache cell so later calls reuse it. The static initializer must
 * fill encryptedData before any decryption runs.
 */
package com.prisarel.antibot;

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
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TimeFormatter {

    /**
     * Decrypted plaintext for each index of encryptedData, filled lazily by a; a null entry means
     * that index has not been decrypted yet.
     */
    private static String[] decryptCache;

    /**
     * Base64 ciphertexts indexed 0 to 9. Entries 0 to 7 feed the eight patterns in initFormats,
     * entry 8 is the separator and entry 9 the seconds suffix in formatDuration.
     */
    private static String[] encryptedData;

    private final Locale locale;

    /**
     * The instant is fixed at construction, so every getter on one instance formats the same
     * moment.
     */
    private final long millis;

    /**
     * All eight cached results are assigned together in initFormats, so a null fullDate alone
     * marks them all as not yet computed.
     */
    private String fullDate;
    private String shortDate;
    private String monthName;
    private String weekday;
    private String hourMinute;
    private String isoDate;
    private String isoTime;
    private String timestamp;

    static {
        // Both arrays are allocated before initEncryptedStrings writes into encryptedData;
        // reversing these steps would fail with a NullPointerException during class
        // initialization.
        decryptCache = new String[10];
        encryptedData = new String[10];
        initEncryptedStrings();
    }

    /**
     * Uses the current time and the default locale.
     */
    public TimeFormatter() {
        this(Locale.getDefault());
    }

    /**
     * Formats the given epoch milliseconds in the default locale.
     */
    public TimeFormatter(long millis) {
        this(millis, Locale.getDefault());
    }

    /**
     * Captures the current time once, at construction, not at each getter call.
     */
    public TimeFormatter(Locale locale) {
        this(System.currentTimeMillis(), locale);
    }

    public TimeFormatter(long millis, Locale locale) {
        this.millis = millis;
        this.locale = locale;
    }

    // Formats all patterns once, on first access.
    private void initFormats() {
        if (fullDate == null) {
            // Each pattern comes through its own call site; all pass the same key constant, and
            // the first argument picks the entry of encryptedData to decrypt.
            fullDate = format2(siteString0(0, -892713622365058087L));
            shortDate = format2(siteString1(1, -892713622365058087L));
            monthName = format2(siteString2(2, -892713622365058087L));
            weekday = format2(siteString3(3, -892713622365058087L));
            hourMinute = format2(siteString4(4, -892713622365058087L));
            isoDate = format2(siteString5(5, -892713622365058087L));
            isoTime = format2(siteString6(6, -892713622365058087L));
            timestamp = format2(siteString7(7, -892713622365058087L));
        }
    }

    public String getFullDate() {
        // Every getter runs initFormats first, so the first getter called on an instance pays for
        // decrypting and formatting all eight values.
        initFormats();
        return fullDate;
    }

    public String getShortDate() {
        initFormats();
        return shortDate;
    }

    public String getMonthName() {
        initFormats();
        return monthName;
    }

    public String getWeekday() {
        initFormats();
        return weekday;
    }

    public String getHourMinute() {
        initFormats();
        return hourMinute;
    }

    public String getIsoDate() {
        initFormats();
        return isoDate;
    }

    public String getIsoTime() {
        initFormats();
        return isoTime;
    }

    public String getTimestamp() {
        initFormats();
        return timestamp;
    }

    /**
     * Gives the distance between ms and now; since formatDuration takes the absolute difference, a
     * past or a future time gives the same text.
     */
    public static String formatElapsed(long ms) {
        return formatDuration(ms, System.currentTimeMillis());
    }

    public static String formatDuration(long timeA, long timeB) {
        return formatDuration(timeA, timeB, false);
    }

    /**
     * Walks the DurationUnit constants in declaration order, appends each unit whose converted
     * value is positive with its suffix, and puts the decrypted separator from index 8 only
     * between parts, never before the first.
     */
    public static String formatDuration(long timeA, long timeB, boolean compact) {
        // Subtracting the minimum from the maximum makes the argument order irrelevant, e.g.
        // (5000, 2000) and (2000, 5000) both give 3000.
        long diff = Math.max(timeA, timeB) - Math.min(timeA, timeB);
        StringBuilder formatted = new StringBuilder();
        for (DurationUnit unit : DurationUnit.values()) {
            // In compact mode this unit is left out once the difference reaches a minute
            if (compact && unit == DurationUnit.DAYS && diff >= 60000) {
                continue;
            }
            long value = unit.converter.apply(diff);
            if (value > 0) {
                if (formatted.length() > 0) {
                    formatted.append(siteString8(8, -892713622365058087L));
                }
                formatted.append(value).append(unit.suffix);
            }
        }
        // Reached only when no unit produced a positive value. Only the remainder below one second
        // is kept, as a fraction: a diff of 250 gives 0.25, a diff of 0 gives 0.0, followed by the
        // suffix decrypted from index 9.
        if (formatted.length() == 0) {
            double sec = (diff % 1000) / 1000D;
            return sec + siteString9(9, -892713622365058087L);
        }
        return formatted.toString();
    }

    // Bootstrap method: links a call site to the decrypting method.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class whose name and descriptor are decoded at run
            // time, adapts it with asType to the requested call-site type and wraps it in a
            // MutableCallSite. The name argument is only used to build the failure message.
            return new MutableCallSite(lookup.findStatic(TimeFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA.A("\u016f\u0191\u0193\u0173\u0197\u01b6\u01ae\u01c4\u01b0\u017f\u01bd\u01b3\u01c1\u01bb\u0184\u01a9\u01cb\u01ca\u01c2\u01c8\u01c2\u0197",
                    (byte) 100, 65), TimeFormatter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException; CallSiteCache.site then
            // wraps it in a BootstrapMethodError, which the siteString caller caches as a
            // LinkageError.
            throw new RuntimeException(BootstrapMessages.B("\u01aa\u01b7\u01b6\u0179\u01b9\u01b5\u01b0\u01b9\u01c4\u01b3\u0180\u01b3\u01c1\u01c8\u01be\u01b8\u01c6\u01cc\u0188\u0500\u0518\u051e\u050e\u0504\u0502\u051c\u050a\u050a\u0506\u050a\u0525\u0527\u01a1",
                    (byte) 100, 66) + name + BootstrapMessages.A("\u0181", (byte) 100, 65)
                    + type.toString(), e);
        }
    }

    private static void initEncryptedStrings() {
        try {
            // The same key construction as in a; it feeds only the cipher set up in this method.
            final long key = (-892713622365058107L) ^ 0x29AF0F008387465FL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (55 + 14),
                    (byte) (28 + 55), (byte) (28 + 19), (byte) (58 + 9), (byte) (48 + 18), (byte) (28 + 39),
                    (byte) (3 + 44), (byte) (17 + 63), (byte) (22 + 53), 67, (byte) (8 + 75), (byte) (23 + 30),
                    (byte) (17 + 63), (byte) (49 + 48), (byte) (78 + 22), (byte) (25 + 75), (byte) (97 + 8), 110,
                    (byte) (64 + 39)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (2 + 66), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            for (int i = 0; i < 8; i++) {
                // Takes the key's bytes from most to least significant: shifting left by i*8 and
                // then logically right by 56 leaves byte i in the low eight bits. For a key
                // 0x0102030405060708 this yields 01, 02, ... 08.
                keyData[i] = (byte) (key << (i * 8) >>> 56);
            }
            // Uses an all-zero eight-byte IV, so each ciphertext decrypts on its own with no
            // chaining state carried between entries.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

            // Only the first table is loaded
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each index written here must match the index a siteString call passes,
                        // since a decrypts encryptedData[index] with that call's key.
                        encryptedData[0] = MessageDecoder.A("\u0126\u0101\u00fa\u00fe\u0121\u0102\u012d\u0132\u012d\u0120\u00fc\u00f9",
                                (byte) 25, 65);
                        encryptedData[1] = StringDecoder1.A("\u0116\u00f6\u0118\u00ff\u00fd\u0124\u011c\u00f1\u012d\u0121\u00eb\u00f9",
                                (byte) 25, 65);
                        encryptedData[2] = StringDecoderC2.F("\u052b\u051b\u053a\u052a\u0523\u0531\u051e\u0511\u0530\u0511\u0556\u051d",
                                (byte) 25, 70);
                        encryptedData[3] = CipherMessages.E("\u050d\u054b\u0551\u054b\u0525\u050a\u053d\u052e\u0530\u052d\u0556\u051d",
                                (byte) 25, 69);
                        encryptedData[4] = ErrorMessages.D("\u0437\u0451\u0459\u0477\u0473\u045d\u0458\u0439\u046a\u043a\u0481\u0448",
                                (byte) 25, 68);
                        encryptedData[5] = StringDecoderE2.B("\u0126\u00f6\u00e5\u00fb\u00f7\u00e8\u0104\u00fd\u0105\u0128\u0122\u00f9",
                                (byte) 25, 66);
                        encryptedData[6] = StringDecoderC2.E("\u054e\u0540\u054a\u0526\u053f\u0529\u054b\u0547\u0522\u0514\u0524\u051d",
                                (byte) 25, 69);
                        encryptedData[7] = StringDecoderD.A("\u00f7\u0119\u0121\u00f8\u010f\u00fb\u0110\u0126\u0110\u00ee\u0126\u00f9",
                                (byte) 25, 65);
                        encryptedData[8] = ErrorStrings.B("\u00e1\u00f4\u00f6\u012c\u00f6\u00fa\u00e6\u011b\u00fe\u010f\u0100\u00f9",
                                (byte) 25, 66);
                        encryptedData[9] = StringDecoder4.E("\u052a\u052a\u0524\u0539\u054b\u054d\u054d\u0554\u0551\u0531\u0520\u051d",
                                (byte) 25, 69);
                        break;
                    case 1:
                        encryptedData[0] = ErrorMessages.D("\u0448\u044b\u045a\u0439\u0456\u0453\u0437\u045b\u0470\u0471\u046d\u0448",
                                (byte) 25, 68);
                        encryptedData[1] = StringDecoderG.C("\u0456\u0447\u045c\u0455\u0446\u047c\u0479\u0473\u0476\u045f\u0442\u0448",
                                (byte) 25, 67);
                        encryptedData[2] = Base64Decoder.C("\u0465\u044b\u0479\u0477\u046f\u0450\u047f\u0457\u0470\u046b\u043e\u0448",
                                (byte) 25, 67);
                        encryptedData[3] = ErrorMessages.B("\u0105\u00e5\u0118\u010d\u0119\u00e5\u00e6\u00eb\u00ef\u00f2\u00f3\u00f9",
                                (byte) 25, 66);
                        encryptedData[4] = Base64Decoder.E("\u0529\u0521\u054d\u053a\u0549\u052d\u052a\u0547\u054a\u0549\u0520\u051d",
                                (byte) 25, 69);
                        encryptedData[5] = StringDecoderE2.A("\u00f6\u012c\u0125\u00ea\u0127\u00f9\u012d\u0102\u0125\u0100\u0128\u0105\u0121\u010d\u00ea\u010b\u0126\u011b\u0133\u0130\u0137\u0117\u0104\u0105",
                                (byte) 25, 65);
                        encryptedData[6] = MessageDecoder.B("\u0127\u0117\u0117\u00f8\u0127\u010c\u00ff\u0119\u00fa\u010d\u0123\u00f1\u0132\u010c\u0133\u00f2\u0139\u0119\u010e\u013a\u0137\u0117\u0104\u0105",
                                (byte) 25, 66);
                        encryptedData[7] = StringDecoderC.E("\u0521\u0505\u053a\u0507\u050e\u0544\u052d\u053d\u0514\u0521\u0542\u051d",
                                (byte) 25, 69);
                        encryptedData[8] = StringDecoder4.C("\u046e\u0433\u0457\u044b\u0433\u0459\u044d\u044f\u047d\u0476\u0471\u0448",
                                (byte) 25, 67);
                        encryptedData[9] = StringDecoderA.C("\u046f\u044f\u0464\u046a\u0457\u0471\u043d\u0477\u047e\u043d\u0479\u0448",
                                (byte) 25, 67);
                        break;
                    case 2:
                        encryptedData[0] = StringDecoder15.D("\u0453\u044a\u0453\u046b\u046e\u043a\u0476\u045b\u0451\u0474\u0442\u0448",
                                (byte) 25, 68);
                        break;
                    case 4:
                        encryptedData[0] = StringDecoderC.A("\u010a\u00e5\u0107\u00ec\u00fd\u0117\u0101\u0122\u00e4\u0133\u012c\u0103\u012d\u00f1\u00f0\u00ef\u00ec\u00f2\u0130\u0115\u00f9\u0116\u013d\u0120\u013f\u0131\u0123\u0138\u0138\u0113\u0130\u0144",
                                (byte) 25, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Lets any checked exception from the cipher setup escape the static initializer
            // without declaring it; it then surfaces as an ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Decrypts one entry on first request and caches the plaintext. The key argument is XORed with
     * two constants before its bytes become the DES key, so a wrong key argument gives garbage or
     * a BadPaddingException rather than the plaintext.
     */
    private static String a(int index, long key) throws
            InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 0x1CL ^ 0x29AF0F008387465FL;
        // The cache check comes after the key mixing, but the mixed key is only used on a miss; a
        // hit returns the stored string whatever key was passed.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), (byte) (38 + 31),
                        (byte) (27 + 56), (byte) (35 + 12), (byte) (16 + 51), (byte) (43 + 23), 67, (byte) (6 + 41),
                        (byte) (30 + 50), (byte) (37 + 38), (byte) (33 + 34), (byte) (4 + 79), (byte) (9 + 44),
                        (byte) (51 + 29), (byte) (52 + 45), 100, (byte) (25 + 75), (byte) (45 + 60), (byte) (64 + 46),
                        (byte) (37 + 66)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (66 + 17)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // exception so callers need not handle those checked types.
                throw new RuntimeException(StringDecoder04.A("\u0162\u016f\u016e\u0131\u0171\u016d\u0168\u0171\u017c\u016b\u0138\u016b\u0179\u0180\u0176\u0170\u017e\u0184\u0140\u04b8\u04d0\u04d6\u04c6\u04bc\u04ba\u04d4\u04c2\u04c2\u04be\u04c2\u04dd\u04df", (byte) 64, 65));
            }
            byte[] keyData = new byte[8];
            for (int i = 0; i < 8; i++) {
                keyData[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8; an
            // encryptedData entry still null here would throw a NullPointerException.
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedData[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    /**
     * Returns nothing in practice: the unchecked cast makes the compiler treat any Throwable as a
     * RuntimeException, so callers can write throw rethrow(t) to pass checked exceptions through
     * undeclared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private String format2(String pattern) {
        // A new SimpleDateFormat per call means no formatter state is shared between calls or
        // threads; an invalid pattern throws IllegalArgumentException.
        return (new SimpleDateFormat(pattern, locale)).format(new Date(millis));
    }

    /**
     * Links its call site once in cell 0 and then invokes its target with (index, key).
     * invokeExact needs the cast to String and the int and long arguments to match siteType
     * exactly, or it throws WrongMethodTypeException.
     */
    private static String siteString0(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying the bootstrap.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Passes the target's exceptions through unchanged, including the checked cipher
            // exceptions, without wrapping them.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Caches the handle to bootstrap method c in cell 1, which no siteString method uses for its
     * own call site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(TimeFormatter.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException t) {
                // Reflective failures are converted to the matching LinkageError so they can be
                // stored and rethrown like any other linkage failure.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(t));
            } catch (LinkageError t) {
                linked = CallSiteCache.keep(1, null, t);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of c: lookup, name and type in, call site returned as Object.
        Class<?>[] fromParamTypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, };
        return MethodType.methodType(Object.class,fromParamTypes);
    }

    private static MethodType siteType() {
        // The (int, long) to String type that every call site must have; CallSiteCache.site
        // rejects a site whose target type differs.
        Class<?>[] fromParamTypes = new Class<?>[] {int.class, long.class, };
        return MethodType.methodType(String.class,fromParamTypes);
    }

    /**
     * Same scheme as siteString0, using cell 2; siteString1 through siteString9 use cells 2 to 10
     * in order.
     */
    private static String siteString1(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString2(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString3(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString4(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString5(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString6(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString7(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Passes the same name as siteString0, but as it owns cell 9 it links a separate call site of
     * its own.
     */
    private static String siteString8(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString9(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Holds, per cell, either a linked object or the LinkageError met while linking it; cells
     * start null and are written once.
     */
    private static final class CallSiteCache {
        /**
         * Eleven cells: 0 and 2 to 10 for the ten call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value,LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell,Object field,LinkageError error) {
            // compareAndSet lets only the first writer fill a cell; a thread that loses the race
            // gets the winner's entry, so all threads share one result.
            cells.compareAndSet(cell,null,new CallSiteCache(field,error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every access, so a cell that failed once keeps
            // failing.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is rather than being wrapped
            // again.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for the
            // three specific reflective exception kinds.
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the deepest known cause, or the exception itself when it has none, for
            // diagnosis.
            t.initCause(e.getCause() == null?e:e.getCause());
            return t;
        }

        static Object site(MethodHandle bootstrap,Object... arguments) {
            Object made;
            try {
                // Calls the bootstrap with (lookup, name, type), the same order as c declares
                // them.
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a site whose target type differs, e.g.
                // one returning Object, is rejected before its invokeExact call could fail later.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return made;
        }

        static Object constant(MethodHandle bootstrap,Object... arguments) {
            try {
                Object made;
                // Rejects a bootstrap that cannot take a Lookup as its first argument before
                // invoking it.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                made = bootstrap.invokeWithArguments(arguments);
                // The identity handle for the class in arguments[2] checks or converts the
                // bootstrap result to that class, so a mismatched result raises
                // ClassCastException, wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(made);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Same unchecked rethrow as TimeFormatter.rethrow, so call-site callers rethrow target
         * exceptions as they are.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
