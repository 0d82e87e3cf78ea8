/*
 * Checks five resources reachable through a class loader against expected values and, when one is
 * missing or does not match, logs a five-line message and pauses before setting the verified flag.
 * load calls buildResourceName, which fills ten strings as five (resource, expected value) pairs
 * and hands them to findResourcePath; that method opens each resource through the loader's parent
 * and returns a description of the first failing pair, or null. The log lines, path fragments and
 * result messages come from the decryptSiteN methods. Each links a call site once through a
 * bootstrap handle and invokes its target with a table index and a long, so the static initializer
 * must fill encryptedTable before any of them runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.MemClassLoader;

import java.io.InputStream;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

/**
 * Lombok generates a constructor taking the six final strings in declaration order. The last five
 * become the expected values of the five pairs, and rootPath prefixes every resource path.
 */
@RequiredArgsConstructor
public class ResourceVerifier {

    /**
     * Immutable per instance. Only rootPath enters a path; the other five are passed to the
     * checksum check as the expected value of their pair.
     */
    private final String rootPath, jarName, libName, pluginName, buildTag, sourceTag;

    /**
     * Lombok generates isVerified(). The field starts false and is written only inside load, after
     * findResourcePath has returned a non-null description.
     */
    @Getter
    private boolean verified;

    /**
     * SneakyThrows lets the checked cipher and key exceptions escape without a throws clause.
     * Because this runs from the static initializer, any such exception surfaces as an
     * ExceptionInInitializerError and the class becomes unusable.
     */
    @SneakyThrows
    private static void initEncryptedTables() {
        // Derive the DES key of the encrypted table
        tableKey = 4620485968544092973L;
        // The same XOR constant appears in a, which derives its key from the call-site seed in the
        // same way.
        long key = tableKey ^ 0xec8eee8e781761bbL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                StandardCharsets.UTF_8));
        // Packs the long into 8 bytes, highest byte first, for DESKeySpec, which reads exactly 8
        // key bytes.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            // Shifting left by 8*i drops the i bytes above the wanted one, and >>>56 moves that
            // byte to the bottom. For i = 1, key << 8 discards the top byte and >>> 56 leaves the
            // second-highest byte, which the cast keeps.
            keyBytes[i] = (byte) (key << (8 * i) >>> 56);
        }
        // The cipher is prepared for decryption but stays local to this method. a builds its own
        // cipher for each call.
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));

        // Fill the encrypted table; only the first pass runs
        int passes = 1;
        // passes is 1, so the loop body runs once with pass 0 and only case 0 writes the table.
        for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
                case 0:
                    // Case 0 fills all 18 slots, matching tableSize, so every index from 0 to 17
                    // that a later reads is set. a Base64-decodes each entry, so each one must be
                    // Base64 text.
                    encryptedTable[0] = StringUnscrambler.restore("", (byte) 44, 69);
                    encryptedTable[1] = TextDecoder.decode("", (byte) 44, 65);
                    encryptedTable[2] = StringDecryptor.restore("", (byte) 44, 69);
                    encryptedTable[3] = TextUnscrambler.unpack("", (byte) 44, 68);
                    encryptedTable[4] = EncodedStrings.decrypt("", (byte) 44, 66);
                    encryptedTable[5] = StringUnscrambler.decrypt("", (byte) 44, 66);
                    encryptedTable[6] = StringVault.decrypt("", (byte) 44, 66);
                    encryptedTable[7] = CipherStrings.unpack("", (byte) 44, 68);
                    encryptedTable[8] = TextUnscrambler.unscramble("", (byte) 44, 67);
                    encryptedTable[9] = TextDecoder.reveal("", (byte) 44, 70);
                    encryptedTable[10] = ScrambledText.restore("", (byte) 44, 69);
                    encryptedTable[11] = StringKeys.unpack("", (byte) 44, 68);
                    encryptedTable[12] = HiddenStrings.reveal("", (byte) 44, 70);
                    encryptedTable[13] = StringMask.reveal("", (byte) 44, 70);
                    encryptedTable[14] = StringKeys.decode("", (byte) 44, 65);
                    encryptedTable[15] = StringDecoderC.reveal("", (byte) 44, 70);
                    encryptedTable[16] = TextVault.unpack("", (byte) 44, 68);
                    encryptedTable[17] = ObscuredStrings.unpack("", (byte) 44, 68);
                    break;
                case 1:
                    encryptedTable[0] = ObscuredStrings.decrypt("", (byte) 44, 66);
                    encryptedTable[1] = StringDecryptor.unscramble("", (byte) 44, 67);
                    encryptedTable[2] = CipherStrings.decrypt("", (byte) 44, 66);
                    encryptedTable[3] = TextUnscrambler.unscramble("", (byte) 44, 67);
                    encryptedTable[4] = TextVault.reveal("", (byte) 44, 70);
                    encryptedTable[5] = TextUnscrambler.decode("", (byte) 44, 65);
                    encryptedTable[6] = StringSource.unpack("", (byte) 44, 68);
                    encryptedTable[7] = TextCipher.unscramble("", (byte) 44, 67);
                    encryptedTable[8] = EncodedStrings.unpack("", (byte) 44, 68);
                    encryptedTable[9] = StringUnscrambler.restore("", (byte) 44, 69);
                    encryptedTable[10] = PackedStrings.decode("", (byte) 44, 65);
                    encryptedTable[11] = StringStore.unscramble("", (byte) 44, 67);
                    encryptedTable[12] = TextUnscrambler.unscramble("", (byte) 44, 67);
                    encryptedTable[13] = TextDecoder.restore("", (byte) 44, 69);
                    encryptedTable[14] = StringDecryptor.decode("", (byte) 44, 65);
                    encryptedTable[15] = TextStore.restore("", (byte) 44, 69);
                    encryptedTable[16] = StringVault.unscramble("", (byte) 44, 67);
                    encryptedTable[17] = StringPool.decode("", (byte) 44, 65);
                    break;
                case 2:
                    encryptedTable[0] = HiddenStrings.decrypt("", (byte) 44, 66);
                    break;
                case 4:
                    encryptedTable[0] = TextCipher.unpack("", (byte) 44, 68);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * name is spliced into two formatted resource entries and into the third log line. loader
     * provides only its parent.
     */
    public void load(String name, MemClassLoader loader) {
        // Resources are looked up through the parent, not through loader itself, so only what the
        // parent can see is checked.
        ClassLoader parent = loader.getParent();

        // try verifying the resource
        String resourcePath = buildResourceName(name, parent);
        // A null result means every pair was found and matched, so nothing is logged and verified
        // keeps its value.
        if (resourcePath != null) {
            // The five log lines use table entries 0 to 6 through cells 6 to 12. For example,
            // firstLineIndex is Integer.reverse(0) = 0.
            ConsoleLogger.log(decryptSite5(firstLineIndex, firstLineKey));

            ConsoleLogger.log(decryptSite6(secondLineIndex, secondLineKey ^ secondLineMask));
            // The third line is entry 2, then the class name, then entry 3, then the failure
            // description from findResourcePath, then entry 4. The end index is 4, since the mask
            // is -1 and leaves it unchanged.
            ConsoleLogger.log(decryptSite7(thirdLineIndex, thirdLineKey ^ thirdLineMask) + name
                    + decryptSite8(thirdLineMiddleIndex, thirdLineMiddleKey) + resourcePath
                    + decryptSite9(thirdLineEndIndex & thirdLineEndIndexMask, thirdLineEndKey));
            ConsoleLogger.log(decryptSite10(fourthLineIndex, fourthLineKey ^ fourthLineMask));
            ConsoleLogger.log(decryptSite11(fifthLineIndex, fifthLineKey ^ fifthLineMask));
            try {
                // delayMillis works out to 2500. Long.reverse moves bits 61, 57, 56, 55 and 52 to
                // bits 2, 6, 7, 8 and 11, and 4 + 64 + 128 + 256 + 2048 = 2500.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // Thread.sleep clears the interrupt status when it throws, and the wrapping
                // RuntimeException ends load before verified is written.
                throw new RuntimeException(e);
            }

            // verifiedFlag evaluates to 1: 32768 is 2^15, and rotating right by 175 mod 32 = 15
            // gives 1. So this assignment stores true.
            verified = verifiedFlag != 0;
        }
    }

    /**
     * Builds a 10-slot array in which each even slot holds a resource entry and the following odd
     * slot holds its expected value. This pairing is what findResourcePath walks.
     */
    private String buildResourceName(String name, ClassLoader loader) {
        // entryCount is 10: 20 rotated right by 193 mod 32 = 1 gives 10, and the bit shifted out
        // to the left is lost.
        String[] parts = new String[entryCount];

        // The slot constants resolve to 0, 2, 4, 6 and 8 for entries and 1, 3, 5, 7 and 9 for
        // expected values. Here the entry comes from table index 7, since
        // Integer.reverse(0xE0000000) = 7.
        parts[firstClassSlot] = decryptSite0(firstClassIndex, firstClassKey ^ firstClassMask);
        parts[firstExpectedSlot] = jarName;

        // Table index 8: Integer.reverse(2^28) moves bit 28 to bit 3.
        parts[secondClassSlot] = decryptSite1(secondClassIndex, secondClassKey ^ secondClassMask);
        parts[secondExpectedSlot] = libName;

        // thirdClassIndex is 9: 73728 = 2^16 + 2^13 rotated right by 13 gives 8 + 1. The mask is
        // -1, so the AND keeps 9.
        parts[thirdClassSlot] = decryptSite2(thirdClassIndex & thirdClassIndexMask, thirdClassKey);
        parts[thirdExpectedSlot] = pluginName;

        // The argument count evaluates to 1 and the slot to 0, so the format call receives exactly
        // one argument, name.
        Object[] fourthArgs = new Object[fourthFormatArgCount];
        fourthArgs[fourthFormatArgSlot] = name;
        // The template is table index 10: 327680 = 2^18 + 2^16 rotated right by 15 gives 8 + 2.
        // The Object[] is passed straight as the varargs array.
        parts[fourthClassSlot] = String.format(decryptSite3(fourthFormatIndex & fourthFormatIndexMask,
                fourthFormatKey), fourthArgs);
        parts[fourthExpectedSlot] = buildTag;

        // Same pattern as the fourth entry, with its own template.
        Object[] fifthArgs = new Object[fifthFormatArgCount];
        fifthArgs[fifthFormatArgSlot] = name;
        // Template index 11: 5632 = 2^12 + 2^10 + 2^9 rotated right by 9 gives 8 + 2 + 1.
        parts[fifthClassSlot] = String.format(decryptSite4(fifthFormatIndex, fifthFormatKey ^ fifthFormatMask),
                fifthArgs);
        parts[fifthExpectedSlot] = sourceTag;

        // try verifying the resource
        return findResourcePath(loader, parts);
    }

    // Looked up by name from the call site bootstrap
    private static String a(int index, long seed) throws
            InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is the seed XOR 0xe XOR the constant shared with initEncryptedTables. The
        // caller's seed already has its own mask XORed in at the call site.
        long key = seed ^ 0xeL ^ 0xec8eee8e781761bbL;

        // The cache is keyed by index alone, so once an index is decrypted, later calls return the
        // stored text whatever seed they pass.
        if (decryptedCache[index] != null)
            return decryptedCache[index];
        Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
            // A fresh Cipher is built for every uncached call. Cipher instances are not
            // thread-safe, so none is shared between calls.
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure to obtain the cipher or key factory becomes an unchecked exception
            // carrying a message from a helper.
            throw new RuntimeException(CipherStrings.reveal("", (byte) 38, 70));
        }
        byte[] keyBytes = new byte[8];
        // Same big-endian packing of the long into 8 key bytes as in initEncryptedTables.
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << (8 * i) >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
        // Base64-decodes the table entry, decrypts it, and reads the bytes as UTF-8. A wrong key
        // or corrupted entry typically shows up as BadPaddingException, which is declared and
        // passed on.
        String result = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])),
                StandardCharsets.UTF_8);
        // Stored only after a successful decrypt, so a failed index is tried again on the next
        // call.
        decryptedCache[index] = result;
        return result;
    }

    /**
     * Walks the pairs in order and returns the first failure as text. SneakyThrows lets the
     * IOException from close escape undeclared.
     */
    @SneakyThrows
    private String findResourcePath(ClassLoader classLoader, String... argTemplate) {
        // pairSize is Integer.reverse(2^30) = 2, so an odd-length array is rejected using the
        // message at table index 12.
        if (argTemplate.length % pairSize != 0)
            throw new IllegalArgumentException(decryptSite12(oddArgsIndex, oddArgsKey));
        // startSlot is 0, so i takes the values 0, 2, 4, 6 and 8 for the ten-slot array built
        // above.
        for (int i = startSlot; i < argTemplate.length; i += 2) {
            String each = argTemplate[i];
            // The dot-to-slash replace covers rootPath, the separator from index 13 and the entry,
            // but not the suffix from index 14, which is appended afterwards and keeps its dots.
            String name = (rootPath + decryptSite13(separatorIndex, separatorKey ^ separatorMask) + each).replace('.', '/')
                    + decryptSite14(suffixIndex & suffixIndexMask, suffixKey);
            // expectedOffset is 1: 2048 = 2^11 rotated right by 11. The expected value is the odd
            // slot right after the entry.
            String expected = argTemplate[i + expectedOffset];
            // getResourceAsStream returns null when the resource is not found, which the next
            // branch reports.
            InputStream is = classLoader.getResourceAsStream(name);
            try {
                // Missing resource: returns the text at index 15, the unmodified entry, and the
                // text at index 16. Later pairs are not checked.
                if (is == null) return decryptSite15(missingPrefixIndex & missingPrefixIndexMask, missingPrefixKey) + each
                        + decryptSite16(missingSuffixIndex, missingSuffixKey);
                // On mismatch the message at index 17 is followed by the pair number i / 2. For i
                // = 6 it reports 3, the fourth pair.
                if (!Checksums.DEFAULT.matches(is, expected)) return decryptSite17(mismatchIndex, mismatchKey ^ mismatchMask) + i / pairDivisor;
            } finally {
                // singletonList(is).get(0) is is itself, so the stream is closed only when it was
                // opened. Because this is a finally block, it also runs on the early returns
                // above.
                if (Collections.singletonList(is).get(closeCheckSlot) != null) is.close();
            }
        }
        // Reached only when all five pairs were found and matched.
        return null;
    }

    private static int firstLineIndex = Integer.reverse(0);
    private static long firstLineKey = Long.reverse(-4266319313276569598L);
    /**
     * Rotating 2^28 right by 28 gives 1. The left shift by -28, taken as 4, pushes the bit past
     * bit 31, so that half contributes 0.
     */
    private static int secondLineIndex = 268435456 >>> 28 | 268435456 << ~28 + 1;
    private static long secondLineKey = Long.reverse(-5419240817883416574L);
    private static long secondLineMask = Long.reverse(8070450532247928832L);
    /**
     * 16 rotated right by 35 mod 32 = 3 gives 2, which selects table entry 2 for the start of the
     * third log line.
     */
    private static int thirdLineIndex = (16 >>> 35 | 16 << ~35 + 1) & ~0;
    private static long thirdLineKey = Long.reverse(-5419240817883416574L);
    private static long thirdLineMask = Long.reverse(8070450532247928832L);
    private static int thirdLineMiddleIndex = Integer.reverse(-1073741824);
    private static long thirdLineMiddleKey = Long.reverse(-4266319313276569598L);
    private static int thirdLineEndIndex = Integer.reverse(536870912);
    private static int thirdLineEndIndexMask = (-1 >>> 14 | -1 << ~14 + 1) & ~0;
    private static long thirdLineEndKey = Long.reverse(-4266319313276569598L);
    /**
     * 671088640 has bits 29 and 27 set, and rotating right by 251 mod 32 = 27 gives 4 + 1 = 5.
     */
    private static int fourthLineIndex = (671088640 >>> 251 | 671088640 << ~251 + 1) & ~0;
    private static long fourthLineKey = Long.reverse(-5419240817883416574L);
    private static long fourthLineMask = Long.reverse(8070450532247928832L);
    /**
     * 12288 = 2^13 + 2^12 rotated right by 107 mod 32 = 11 gives 4 + 2 = 6, the entry for the
     * fifth log line.
     */
    private static int fifthLineIndex = (12288 >>> 107 | 12288 << ~107 + 1) & ~0;
    private static long fifthLineKey = Long.reverse(-5419240817883416574L);
    private static long fifthLineMask = Long.reverse(8070450532247928832L);
    private static long delayMillis = Long.reverse(2562548187973812224L);
    private static int verifiedFlag = 32768 >>> 175 | 32768 << -175;
    private static int entryCount = (20 >>> 193 | 20 << ~193 + 1) & ~0;
    private static int firstClassSlot = Integer.reverse(0);
    private static int firstClassIndex = Integer.reverse(-536870912);
    private static long firstClassKey = Long.reverse(-5419240817883416574L);
    private static long firstClassMask = Long.reverse(8070450532247928832L);
    private static int firstExpectedSlot = (2 >>> 65 | 2 << -65) & ~0;
    private static int secondClassSlot = (1048576 >>> 19 | 1048576 << -19) & ~0;
    private static int secondClassIndex = Integer.reverse(268435456);
    private static long secondClassKey = Long.reverse(-5419240817883416574L);
    private static long secondClassMask = Long.reverse(8070450532247928832L);
    private static int secondExpectedSlot = Integer.reverse(-1073741824);
    private static int thirdClassSlot = (2048 >>> 169 | 2048 << ~169 + 1) & ~0;
    private static int thirdClassIndex = (73728 >>> 141 | 73728 << -141) & ~0;
    private static int thirdClassIndexMask = -1 >>> 179 | -1 << -179;
    private static long thirdClassKey = Long.reverse(-4266319313276569598L);
    private static int thirdExpectedSlot = 40960 >>> 205 | 40960 << ~205 + 1;
    private static int fourthClassSlot = 393216 >>> 80 | 393216 << ~80 + 1;
    private static int fourthFormatIndex = 327680 >>> 15 | 327680 << -15;
    private static int fourthFormatIndexMask = Integer.reverse(-1);
    private static long fourthFormatKey = Long.reverse(-4266319313276569598L);
    private static int fourthFormatArgCount = Integer.reverse(Integer.MIN_VALUE);
    private static int fourthFormatArgSlot = Integer.reverse(0);
    private static int fourthExpectedSlot = Integer.reverse(-536870912);
    private static int fifthClassSlot = Integer.reverse(268435456);
    private static int fifthFormatIndex = 5632 >>> 9 | 5632 << -9;
    private static long fifthFormatKey = Long.reverse(-5419240817883416574L);
    private static long fifthFormatMask = Long.reverse(8070450532247928832L);
    private static int fifthFormatArgCount = Integer.reverse(Integer.MIN_VALUE);
    private static int fifthFormatArgSlot = Integer.reverse(0);
    private static int fifthExpectedSlot = Integer.reverse(-1879048192);
    /**
     * Also used by findResourcePath's length check. pairDivisor below has the same value, 2.
     */
    private static int pairSize = Integer.reverse(1073741824);
    private static int oddArgsIndex = Integer.reverse(805306368);
    private static long oddArgsKey = Long.reverse(-4266319313276569598L);
    private static int startSlot = 0 >>> 120 | 0 << ~120 + 1;
    /**
     * Integer.reverse(0xB0000000) maps bits 31, 29 and 28 to bits 0, 2 and 3, giving index 13.
     */
    private static int separatorIndex = Integer.reverse(-1342177280);
    private static long separatorKey = Long.reverse(-5419240817883416574L);
    private static long separatorMask = Long.reverse(8070450532247928832L);
    /**
     * 0x70000000 rotated right by 123 mod 32 = 27 gives bits 3, 2 and 1, so the index is 14.
     */
    private static int suffixIndex = 1879048192 >>> 123 | 1879048192 << ~123 + 1;
    private static int suffixIndexMask = Integer.reverse(-1);
    private static long suffixKey = Long.reverse(-4266319313276569598L);
    private static int expectedOffset = 2048 >>> 11 | 2048 << ~11 + 1;
    /**
     * 0x3C0000 rotated right by 18 gives 15, and the -1 mask below leaves it unchanged.
     */
    private static int missingPrefixIndex = (3932160 >>> 114 | 3932160 << -114) & ~0;
    private static int missingPrefixIndexMask = -1 >>> 198 | -1 << -198;
    private static long missingPrefixKey = Long.reverse(-4266319313276569598L);
    private static int missingSuffixIndex = 32 >>> 161 | 32 << -161;
    private static long missingSuffixKey = Long.reverse(-4266319313276569598L);
    private static int closeCheckSlot = Integer.reverse(0);
    /**
     * 0x88000000 rotated right by 27 gives bits 4 and 0, so the mismatch message is index 17.
     */
    private static int mismatchIndex = -2013265920 >>> 123 | -2013265920 << ~123 + 1;
    private static long mismatchKey = Long.reverse(-5419240817883416574L);
    private static long mismatchMask = Long.reverse(8070450532247928832L);
    private static int pairDivisor = Integer.reverse(1073741824);
    /**
     * Both array sizes evaluate to 18, so indices 0 to 17 are valid for a, and every index
     * computed above falls inside that range.
     */
    private static int cacheSize = -1879048192 >>> 27 | -1879048192 << ~27 + 1;
    private static int tableSize = (589824 >>> 175 | 589824 << -175) & ~0;
    /**
     * Assigned inside initEncryptedTables. a uses its own constant rather than this field.
     */
    private static long tableKey;
    private static String[] decryptedCache;
    private static String[] encryptedTable;

    static {
        // Initialize encrypted tables
        decryptedCache = new String[cacheSize];
        // This block runs after the field initializers above because static initializers execute
        // in textual order. Placed earlier, it would read cacheSize and tableSize while they are
        // still 0.
        encryptedTable = new String[tableSize];
        // Must complete before any decryptSite call reaches a, since a reads encryptedTable by
        // index.
        initEncryptedTables();
    }

    /**
     * Holds the result of linking one site, either a value or the LinkageError that linking
     * raised. This lets every later call through that site behave the same way.
     */
    private static final class CallSiteLinkage {
        /**
         * Nineteen cells: cell 1 holds the bootstrap handle, while cell 0 and cells 2 to 18 hold
         * the call sites of decryptSite0 to decryptSite17.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(19);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only the first result. A thread that loses the race discards its
         * own result and returns whatever the winner stored.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every use, so a failed link keeps failing with the same
         * error instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. The bootstrap result must be a CallSite whose
         * target has exactly that type, otherwise a ClassCastException or WrongMethodTypeException
         * is thrown.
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
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError subtype. A
         * LinkageError cause is returned as is, and any other type defaults to
         * IncompatibleClassChangeError.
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
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself, so the original stack trace is not lost.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Resolves a static method of this class by name and descriptor, adapts it to the requested
     * type with asType, and wraps it in a MutableCallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                ResourceVerifier.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(
                    StringDecoderD2.unpack("", (byte) 2, 68),
                    ResourceVerifier.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message includes the requested name and type, so a failed link shows which site
            // could not be resolved.
            throw new RuntimeException(
                StringDecoderC.unpack("", (byte) 2, 68) + name +
                StringDecoderC.decode("", (byte) 2, 65) + type.toString(), e);
        }
    }

    /**
     * Looks up a static method of this class with bootstrapType's (Lookup, String, MethodType)
     * returning Object shape, once, and caches the handle or the failure in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(ResourceVerifier.class, "", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to a LinkageError so that later calls rethrow
                // the same error.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameter list of bootstrapCallSite. CallSiteLinkage.constant requires a Lookup
     * as the first of at least two parameters.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * invokeExact in each decryptSite must use exactly this (int, long) returning String type.
     * site checks the target against it before the call site is stored.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * The first call links cell 0. Later calls reuse the stored call site or rethrow its stored
     * error. Called with index 7 for the first resource entry.
     */
    private static String decryptSite0(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match exactly, which the (String) cast and the
            // int and long arguments provide. Any throwable is rethrown unwrapped by pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 2, because cell 1 belongs to the bootstrap handle. Used with index 8 for the second
     * resource entry.
     */
    private static String decryptSite1(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3, used with index 9 for the third resource entry.
     */
    private static String decryptSite2(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4. It supplies the String.format template at index 10, so the text must contain a
     * single format specifier for name.
     */
    private static String decryptSite3(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5, template index 11 for the fifth entry, formatted with name in the same way.
     */
    private static String decryptSite4(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cells 6 to 12, here through decryptSite11, produce the five log lines of load from indices 0
     * to 6.
     */
    private static String decryptSite5(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite6(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8 holds the start of the third log line, index 2. It precedes the class name in that
     * line.
     */
    private static String decryptSite7(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite8(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10, index 4, closes the third log line after the failure description.
     */
    private static String decryptSite9(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite10(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite11(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13, index 12: the message of the IllegalArgumentException for an odd-length argument
     * array.
     */
    private static String decryptSite12(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14, index 13: the separator placed between rootPath and each entry before dots become
     * slashes.
     */
    private static String decryptSite13(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 15, index 14: the suffix appended after the dot-to-slash replace.
     */
    private static String decryptSite14(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cells 16 and 17 give the prefix and suffix, indices 15 and 16, around the name of a missing
     * resource.
     */
    private static String decryptSite15(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite16(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 18, the last of the nineteen, gives index 17, the message placed before the pair number
     * on a mismatch.
     */
    private static String decryptSite17(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
