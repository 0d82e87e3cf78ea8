/*
 * Formats time in two ways: as a duration between two instants, built from the DurationUnit
 * values, and as eight date strings for one fixed instant and locale, computed lazily with
 * SimpleDateFormat. The literal text used here (date patterns, the separator between units and the
 * fallback suffix) is produced at runtime rather than written inline. The static initializer fills
 * a table of encoded entries. Each stringSiteN method then links a call site once through a
 * bootstrap handle, caching the result in a Linkage cell, and invokes it with an (int, long) pair.
 * The target decrypts one table entry with a DESKeySpec key and caches the plain text per index.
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

/**
 * Instances hold only a fixed instant and locale plus lazily filled strings, so every getter on
 * one instance returns the same text.
 */
public class ByteUnits {

    /**
     * Encoded entries written by initTables and read by index in the decryption method; an index
     * must be valid here and in decryptedCache.
     */
    private static String[] encryptedStrings;
    /**
     * Plain-text cache parallel to encryptedStrings: a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;

    /**
     * All eight are filled together by ensureFormatted; formattedA being null is the only signal
     * that none have been computed.
     */
    private String formattedE, formattedG, formattedH, formattedB, formattedC, formattedD, formattedA, formattedF;
    /**
     * The instant every getter formats; it is fixed at construction, so repeated getter calls do
     * not move with the clock.
     */
    private final long timeMillis;
    private final Locale locale;

    /**
     * The no-argument form captures the current time at construction and uses the JVM default
     * locale.
     */
    public ByteUnits() {
        this(Locale.getDefault());
    }

    public ByteUnits(Locale locale) {
        this(System.currentTimeMillis(), locale);
    }

    public ByteUnits(long timeMillis) {
        this(timeMillis, Locale.getDefault());
    }

    /**
     * All other constructors funnel here, so timeMillis and locale are always both set.
     */
    public ByteUnits(long timeMillis, Locale locale) {
        this.timeMillis = timeMillis;
        this.locale = locale;
    }

    /**
     * The pattern x >>> n | x << ~n + 1 equals x >>> n | x << -n, which is a right rotation of x
     * by n modulo the bit width; several fields below use it. All of these statics are set in
     * textual order before the static block runs.
     */
    private static int maskA = (0 >>> 104 | 0 << ~104 + 1) & ~0;

    private static int maskB = Integer.reverse(-1);

    private static long keySeed;

    private static long keyD = Long.reverse(7870305193898426394L);

    private static int keyE = 1073741824 >>> 190 | 1073741824 << ~190 + 1;

    private static long maskF = Long.reverse(5996807748912300058L);

    private static long maskG = Long.reverse(4467570830351532032L);

    private static int seedH = Integer.reverse(1073741824);

    private static long maskI = Long.reverse(5996807748912300058L);

    private static long keyJ = Long.reverse(4467570830351532032L);

    private static int keyK = Integer.reverse(-1073741824);

    private static long maskL = Long.reverse(5996807748912300058L);

    private static long maskM = Long.reverse(4467570830351532032L);

    private static int seedN = (64 >>> 4 | 64 << ~4 + 1) & ~0;

    private static long stringCount = Long.reverse(7870305193898426394L);

    private static int encodedCount = Integer.reverse(-1610612736);

    private static long keyQ = Long.reverse(7870305193898426394L);

    private static int maskR = Integer.reverse(1610612736);

    private static int maskS = Integer.reverse(-1);

    private static long keyT = Long.reverse(7870305193898426394L);

    private static int maskU = Integer.reverse(-536870912);

    private static long maskV = Long.reverse(5996807748912300058L);

    private static long maskW = Long.reverse(4467570830351532032L);

    /**
     * Supplies the requireMinute default for the two-argument formatDuration: any nonzero value
     * means true.
     */
    private static int strictFlag = (0 >>> 188 | 0 << ~188 + 1) & ~0;

    /**
     * First index into DurationUnit.values() that formatDuration consults; units before it are
     * never printed.
     */
    private static int startIndex = 0 >>> 227 | 0 << ~227 + 1;

    /**
     * Compared with the duration in formatDuration to decide whether unit d is skipped when
     * requireMinute is set.
     */
    private static long shortThreshold = Long.reverse(456833887201394688L);

    private static int maskAa = Integer.reverse(268435456);

    private static int keyAb = Integer.reverse(-1);

    private static long active = Long.reverse(7870305193898426394L);

    /**
     * Together with divisor, shapes the fallback number printed when no unit produced a positive
     * value.
     */
    private static long modulus = Long.reverse(1711367858400788480L);

    private static double divisor = Double.longBitsToDouble(Long.reverse(192770L));

    private static int keyAf = 1073741826 >>> 126 | 1073741826 << ~126 + 1;

    private static int maskAg = -1 >>> 103 | -1 << -103;

    private static long keyAh = Long.reverse(7870305193898426394L);

    /**
     * Length of decryptedCache; it must cover every index the call sites decrypt.
     */
    private static int cacheSize = (2560 >>> 232 | 2560 << -232) & ~0;

    /**
     * Length of encryptedStrings; initTables writes slots 0 to 9, so it must be at least ten.
     */
    private static int encryptedSize = Integer.reverse(1342177280);

    static {
        // Both arrays must exist before initTables runs, because initTables stores into
        // encryptedStrings and later decryptions read both.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        initTables();
    }

    /**
     * Delegates with requireMinute taken from strictFlag.
     */
    public static String formatDuration(long start, long end) {
        return formatDuration(start, end, strictFlag != 0);
    }

    /**
     * Measures from start to the moment of the call. Because the distance is absolute, a start in
     * the future is treated the same as one in the past.
     */
    public static String formatElapsed(long start) {
        return ByteUnits.formatDuration(start, System.currentTimeMillis());
    }

    /**
     * Walks the units in declaration order from startIndex. Each unit's converter maps the whole
     * distance to a count, and every positive count is appended as the number followed by the unit
     * suffix, with a separator between entries. If nothing is appended, a single fractional number
     * with a suffix is returned instead.
     */
    public static String formatDuration(long start, long end, boolean requireMinute) {
        // Argument order does not matter: (5000, 2000) and (2000, 5000) both give a distance of
        // 3000.
        long delta = Math.max(start, end) - Math.min(start, end);
        StringBuilder sb = new StringBuilder();
        // values() returns the constants in declaration order, which fixes the order of the parts
        // in the output.
        DurationUnit[] units = DurationUnit.values();
        for (int index = startIndex; index < units.length; index++) {
            DurationUnit unit = units[index];
            // With requireMinute set, unit d is left out once the distance reaches shortThreshold;
            // every other unit is still considered.
            if (requireMinute && unit == DurationUnit.d && delta >= shortThreshold) {
                continue;
            }
            // Counts of zero or below are dropped, so a unit only appears when its converter
            // reports at least one.
            long value = unit.converter.apply(delta);
            if (value > 0) {
                // The separator, produced by stringSite8, goes only between entries, so the result
                // never starts with it.
                if (sb.length() > 0) {
                    sb.append(ByteUnits.stringSite8(maskAa & keyAb, active));
                }
                sb.append(value).append(unit.suffix);
            }
        }
        // Reached when every consulted unit gave zero or was skipped. The remainder is computed in
        // double arithmetic because divisor is a double, so the text shows a decimal part.
        if (sb.length() == 0) {
            double remainder = delta % modulus / divisor;
            return remainder + ByteUnits.stringSite9(keyAf & maskAg, keyAh);
        }
        return sb.toString();
    }

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
     * calls.
     */
    private String formatDate(String pattern) {
        return new SimpleDateFormat(pattern, locale).format(new Date(timeMillis));
    }

    /**
     * Runs its body only while formattedA is null, so the patterns are fetched and applied once
     * per instance.
     */
    private void ensureFormatted() {
        if (formattedA == null) {
            // Each pattern comes from its own call site (stringSite0 to stringSite7), which
            // decrypts its entry on first use and caches it in decryptedCache.
            formattedA = formatDate(ByteUnits.stringSite0(maskA & maskB, keyD));
            formattedB = formatDate(ByteUnits.stringSite1(keyE, maskF ^ maskG));
            formattedC = formatDate(ByteUnits.stringSite2(seedH, maskI ^ keyJ));
            formattedD = formatDate(ByteUnits.stringSite3(keyK, maskL ^ maskM));
            formattedE = formatDate(ByteUnits.stringSite4(seedN, stringCount));
            formattedF = formatDate(ByteUnits.stringSite5(encodedCount, keyQ));
            formattedG = formatDate(ByteUnits.stringSite6(maskR & maskS, keyT));
            formattedH = formatDate(ByteUnits.stringSite7(maskU, maskV ^ maskW));
        }
    }

    /**
     * Each getter triggers the one-time formatting of all eight fields, then returns its own
     * field.
     */
    public String getFormattedA() {
        ensureFormatted();
        return formattedA;
    }

    /**
     * Same lazy scheme; the result comes from the pattern returned by stringSite1.
     */
    public String getFormattedB() {
        ensureFormatted();
        return formattedB;
    }

    /**
     * Same lazy scheme; the result comes from the pattern returned by stringSite2.
     */
    public String getFormattedC() {
        ensureFormatted();
        return formattedC;
    }

    /**
     * Same lazy scheme; the result comes from the pattern returned by stringSite3.
     */
    public String getFormattedD() {
        ensureFormatted();
        return formattedD;
    }

    /**
     * Same lazy scheme; the result comes from the pattern returned by stringSite4.
     */
    public String getFormattedE() {
        ensureFormatted();
        return formattedE;
    }

    /**
     * Same lazy scheme; the result comes from the pattern returned by stringSite5.
     */
    public String getFormattedF() {
        ensureFormatted();
        return formattedF;
    }

    /**
     * Same lazy scheme; the result comes from the pattern returned by stringSite6.
     */
    public String getFormattedG() {
        ensureFormatted();
        return formattedG;
    }

    /**
     * Same lazy scheme; the result comes from the pattern returned by stringSite7.
     */
    public String getFormattedH() {
        ensureFormatted();
        return formattedH;
    }

    // Fills the table of encrypted strings.
    private static void initTables() {
        try {
            keySeed = 6341732586637696202L;
            // The 64-bit key comes from keySeed XORed with the same constant the decryption method
            // also folds into its key.
            long xorKey = keySeed ^ 0x105663102f62bf5dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The eight lines split the key big-endian: keyBytes[k] is (xorKey << 8k) >>> 56. For
            // k = 1, the left shift drops the top byte and the right shift keeps what was the
            // second-highest byte.
            keyBytes[0] = (byte) (xorKey >>> 56);
            keyBytes[1] = (byte) (xorKey << 1 * 8 >>> 56);
            keyBytes[2] = (byte) (xorKey << 2 * 8 >>> 56);
            keyBytes[3] = (byte) (xorKey << 3 * 8 >>> 56);
            keyBytes[4] = (byte) (xorKey << 4 * 8 >>> 56);
            keyBytes[5] = (byte) (xorKey << 5 * 8 >>> 56);
            keyBytes[6] = (byte) (xorKey << 6 * 8 >>> 56);
            keyBytes[7] = (byte) (xorKey << 7 * 8 >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1, the loop runs only for i = 0, so only case 0 stores entries.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        // Slots 0 to 9 are filled from helper decoders, each called with a string,
                        // a byte and an int.
                        encryptedStrings[0] = ErrorMessages.decipher("", (byte) 61, 68);
                        encryptedStrings[1] = StringDecoder2.decipher("", (byte) 61, 68);
                        encryptedStrings[2] = ExceptionMessageDecoder1.decrypt("", (byte) 61, 66);
                        encryptedStrings[3] = ParameterStrings.decrypt("", (byte) 61, 66);
                        encryptedStrings[4] = StringDecoderH.reveal("", (byte) 61, 70);
                        encryptedStrings[5] = ParameterStrings.unscramble("", (byte) 61, 67);
                        encryptedStrings[6] = StringCrypt.decipher("", (byte) 61, 68);
                        encryptedStrings[7] = ExceptionMessageDecoder1.unmask("", (byte) 61, 69);
                        encryptedStrings[8] = StringDecryptorB.decode("", (byte) 61, 65);
                        encryptedStrings[9] = StringCrypt.unmask("", (byte) 61, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder4.decipher("", (byte) 61, 68);
                        encryptedStrings[1] = StringDecoderE.reveal("", (byte) 61, 70);
                        encryptedStrings[2] = StringDecoderH.unmask("", (byte) 61, 69);
                        encryptedStrings[3] = DescriptorStrings.decrypt("", (byte) 61, 66);
                        encryptedStrings[4] = DescriptorStrings.unmask("", (byte) 61, 69);
                        encryptedStrings[5] = StringCrypt.decode("", (byte) 61, 65);
                        encryptedStrings[6] = StringDecoderH.unscramble("", (byte) 61, 67);
                        encryptedStrings[7] = StringDecoder16.reveal("", (byte) 61, 70);
                        encryptedStrings[8] = DescriptorDecoder.unmask("", (byte) 61, 69);
                        encryptedStrings[9] = ExceptionMessageDecoder1.decode("", (byte) 61, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = MethodDescriptorParser.decrypt("", (byte) 61, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE.reveal("", (byte) 61, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows any failure unchanged, including checked exceptions, so class
            // initialization fails with the original cause.
            throw rethrow(throwable);
        }
    }

    // Decrypts the string at the given index once and caches it; bound to the call sites by name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived per call from the site's key argument XORed with 0x7c and the shared
        // constant. It is then split into bytes exactly as in initTables.
        long xorKey = key ^ 0x7cL ^ 0x105663102f62bf5dL;
        // Only the first call for an index decrypts; later calls return the cached string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If the cipher or key factory cannot be obtained, the failure is turned into an
                // unchecked exception with a decoded message.
                throw new RuntimeException(StringDecoder22.unmask("", (byte) 68, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (xorKey >>> 56);
            // Same big-endian extraction as the unrolled lines in initTables: byte i1 takes bits
            // 63 - 8*i1 down to 56 - 8*i1.
            for (int i1 = 1; i1 < 8; i1++) {
                keyBytes[i1] = (byte) (xorKey << i1 * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, then read as UTF-8; a bad entry or key
            // surfaces as one of the declared crypto exceptions.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Bootstrap for the string call sites: links them to the decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class, by a name built from bytes and a descriptor
            // from ErrorStrings. It adapts that method to the requested call type with asType and
            // wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ByteUnits.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorStrings.unmask("", (byte) 91, 69), ByteUnits.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Lookup or adaptation failures are rethrown with the requested name and type in the
            // message and the original exception as cause.
            throw new RuntimeException(CipherStringHelper.unmask("", (byte) 91, 69)
                    + name
                    + StringDecoder14.unscramble("", (byte) 91, 67)
                    + type.toString(), ex);
        }
    }

    /**
     * Uses cell 0. The site is linked on the first call, and a LinkageError during linking is
     * stored too, so every later call rethrows that same error. invokeExact needs the target type
     * to be exactly (int, long) String, which Linkage.site has already checked.
     */
    private static String stringSite0(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Anything the target throws, checked or not, propagates unchanged through
            // Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 2 (cell 1 holds the bootstrap handle); supplies formattedB's pattern.
     */
    private static String stringSite1(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle once and caches it in cell 1. Reflective failures are
     * converted to a LinkageError first, so they are cached and replayed like linking errors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ByteUnits.class, "", ByteUnits.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The unchecked cast is erased, so any Throwable, checked ones included, leaves without being
     * declared. The RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Matches the bootstrap method's parameters (Lookup, String, MethodType) and its Object
     * return.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Same scheme on cell 3; supplies formattedC's pattern.
     */
    private static String stringSite2(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The (int, long) String type that every stringSite call and the decryption method share;
     * Linkage.site compares the linked target against it.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same scheme on cell 4; supplies formattedD's pattern.
     */
    private static String stringSite3(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 5; supplies formattedE's pattern.
     */
    private static String stringSite4(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 6; supplies formattedF's pattern.
     */
    private static String stringSite5(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 7; supplies formattedG's pattern.
     */
    private static String stringSite6(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 8; supplies formattedH's pattern.
     */
    private static String stringSite7(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 9; supplies the separator formatDuration puts between units.
     */
    private static String stringSite8(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 10; supplies the suffix of formatDuration's fallback number.
     */
    private static String stringSite9(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One resolved link per cell: either the linked value or the LinkageError that linking
     * produced, never replaced once stored.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        /**
         * Eleven cells: 0 and 2 to 10 hold the string call sites, and 1 holds the bootstrap
         * handle.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell. If two threads link at once, the first
            // stored result wins, and both callers get it from the following read.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link stays failed for the life of
         * the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are (lookup, name, type). The result must be a CallSite whose target type
                // equals the requested type, or the call fails.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
                // Requires a bootstrap of at least two parameters whose first is a Lookup. It then
                // passes the result through an identity handle of the class in args[2], which
                // casts or unboxes it to that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. If its cause is already a
         * LinkageError, that cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // The default is IncompatibleClassChangeError; the checks below replace it for access,
            // method and field failures. For example, a NoSuchMethodException with no cause
            // becomes a NoSuchMethodError whose cause is that exception.
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
