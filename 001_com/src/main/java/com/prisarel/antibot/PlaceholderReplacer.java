/*
 * Replaces the placeholders found by a regular expression in a text with the package name of the
 * running server's implementation class, or with one of three variants of that name made by plain
 * string replacement. The pattern, the placeholder names, the search and replacement texts, the
 * separator and the error message are not literals: each comes from a sixteen-entry table of
 * Base64 text that the decrypting method turns into a string on first use and caches. Each lookup
 * method reaches that decryptor through a call site it links on first call and keeps in a shared
 * Linkage cell, so linking happens at most once per cell. The static block must first size and
 * fill the table, then compile the pattern and build the package variants, so any lookup failure
 * or a missing Bukkit server stops class initialization.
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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;

public final class PlaceholderReplacer {
    private static int otherReplacementIndexMask;
    private static int innerReplacementIndex;
    /**
     * Server package after swapping the search text from table entry 10 for the replacement from
     * entry 11; chosen for variant value 1.
     */
    private static final String otherPackageVariant;
    private static int outerSearchIndex;
    private static int otherSearchIndex;
    private static int combinedPackageVariantCase;
    private static long outerReplacementKeyMask;
    private static int decryptedSize;
    private static int replacementIndex;
    private static long patternKey;
    private static long probeKey;
    private static long otherPackageVariantNameKey;
    private static long outerSearchKey;
    private static long keySeed;
    private static int serverPackageNameIndexMask;
    private static long innerReplacementKey;
    /**
     * Server package after two replacements in a row (entries 12/13, then 14/15); chosen for
     * variant value 3.
     */
    private static final String combinedPackageVariant;
    private static int otherPackageVariantCase;
    private static int innerSearchIndexMask;
    private static long invalidPlaceholderKeyMask;
    private static int outerReplacementIndex;
    /**
     * Base64 ciphertexts, one per index; filled by decryptStrings before the first lookup and read
     * by the decryptor as its input.
     */
    private static String[] encrypted;
    private static long searchKeyMask;
    private static long packageVariantNameKeyMask;
    private static int probeIndex;
    private static long combinedPackageVariantNameKey;
    private static long otherSearchKeyMask;
    private static long otherReplacementKey;
    /**
     * Compiled once from table entry 7; group placeholderGroup of each match is the placeholder
     * name that replacePlaceholders resolves.
     */
    private static final Pattern placeholderPattern;
    private static long separatorKey;
    private static int separatorChar;
    private static int patternIndexMask;
    private static long invalidPlaceholderKey;
    private static int separatorIndex;
    private static int invalidPlaceholderIndex;
    private static long innerSearchKey;
    /**
     * Variant value kept when a match names no known placeholder; works out to -1 below, which no
     * case of the second switch accepts.
     */
    private static int noCase;
    private static int otherReplacementIndex;
    private static long searchKey;
    private static long probeKeyMask;
    private static long otherPackageVariantNameKeyMask;
    private static int innerSearchIndex;
    private static long otherSearchKey;
    private static long serverPackageNameKey;
    private static long packageVariantNameKey;
    /**
     * Rotating 2^20 right by 20 gives 1, so the first capture group of placeholderPattern holds
     * the placeholder name.
     */
    private static int placeholderGroup = 1048576 >>> 20 | 1048576 << -20;
    private static int innerReplacementIndexMask;
    private static int encryptedSize;
    private static int searchIndex;
    /**
     * Package name of the live server implementation's class, read once during class
     * initialization; chosen for variant value 2.
     */
    private static final String serverPackage;
    private static int combinedPackageVariantNameIndexMask;
    private static int packageVariantNameIndex;
    private static int combinedPackageVariantNameIndex;
    private static int serverPackageNameIndex;
    private static int serverPackageCase;
    private static int otherPackageVariantNameIndex;
    private static int patternIndex;
    private static long replacementKey;
    private static long outerReplacementKey;
    /**
     * Cache of decrypted strings, indexed like encrypted; a null slot means the entry has not been
     * decrypted yet.
     */
    private static String[] decrypted;
    /**
     * Server package after swapping the text from table entry 8 for the one from entry 9; chosen
     * for variant value 0.
     */
    private static final String packageVariant;
    private static int packageVariantCase;

    static {
        // Expressions of the form x >>> n | x << -n rotate x right by n, since Java uses only the
        // low five bits of an int shift count (~n + 1 is just -n). Worked through, the sixteen
        // table indices set here come out as 0 through 15, each used once, for example 786432 (3 *
        // 2^18) rotated right by 114 & 31 = 18 gives 3.
        probeIndex = (0 >>> 19 | 0 << -19) & ~0;
        probeKey = Long.reverse(8667607447033690524L);
        probeKeyMask = Long.reverse(6196953087261802496L);
        // Reversing the bits of -1 leaves -1, so a name that matches nothing ends in the default
        // branch that throws.
        noCase = Integer.reverse(-1);
        packageVariantNameIndex = Integer.reverse(Integer.MIN_VALUE);
        packageVariantNameKey = Long.reverse(8667607447033690524L);
        packageVariantNameKeyMask = Long.reverse(6196953087261802496L);
        // The four case values come out as 0 (rotating zero), 1 (1024 rotated right by 202 & 31 =
        // 10), 2 (bit 30 reversed to bit 1) and 3 (bits 31 and 30 reversed to bits 0 and 1),
        // matching cases 0 to 3 of the second switch in replacePlaceholders.
        packageVariantCase = 0 >>> 26 | 0 << ~26 + 1;
        otherPackageVariantNameIndex = Integer.reverse(1073741824);
        otherPackageVariantNameKey = Long.reverse(8667607447033690524L);
        otherPackageVariantNameKeyMask = Long.reverse(6196953087261802496L);
        otherPackageVariantCase = (1024 >>> 202 | 1024 << -202) & ~0;
        serverPackageNameIndex = 786432 >>> 114 | 786432 << ~114 + 1;
        serverPackageNameIndexMask = Integer.reverse(-1);
        serverPackageNameKey = Long.reverse(3335345488227023260L);
        serverPackageCase = Integer.reverse(1073741824);
        combinedPackageVariantNameIndex = (8 >>> 193 | 8 << -193) & ~0;
        combinedPackageVariantNameIndexMask = Integer.reverse(-1);
        combinedPackageVariantNameKey = Long.reverse(3335345488227023260L);
        combinedPackageVariantCase = Integer.reverse(-1073741824);
        invalidPlaceholderIndex = (41943040 >>> 215 | 41943040 << ~215 + 1) & ~0;
        invalidPlaceholderKey = Long.reverse(8667607447033690524L);
        invalidPlaceholderKeyMask = Long.reverse(6196953087261802496L);
        separatorChar = (736 >>> 164 | 736 << -164) & ~0;
        separatorIndex = Integer.reverse(1610612736);
        separatorKey = Long.reverse(3335345488227023260L);
        // Both sizes are 2^27 bit-reversed, that is 16, which covers the highest index 15 used by
        // any lookup.
        decryptedSize = Integer.reverse(134217728);
        encryptedSize = Integer.reverse(134217728);
        patternIndex = Integer.reverse(-536870912);
        patternIndexMask = (-1 >>> 79 | -1 << ~79 + 1) & ~0;
        patternKey = Long.reverse(3335345488227023260L);
        searchIndex = Integer.reverse(268435456);
        searchKey = Long.reverse(8667607447033690524L);
        searchKeyMask = Long.reverse(6196953087261802496L);
        replacementIndex = Integer.reverse(-1879048192);
        replacementKey = Long.reverse(3335345488227023260L);
        otherSearchIndex = (40 >>> 34 | 40 << ~34 + 1) & ~0;
        otherSearchKey = Long.reverse(8667607447033690524L);
        otherSearchKeyMask = Long.reverse(6196953087261802496L);
        otherReplacementIndex = -1073741822 >>> 62 | -1073741822 << ~62 + 1;
        otherReplacementIndexMask = -1 >>> 60 | -1 << ~60 + 1;
        otherReplacementKey = Long.reverse(3335345488227023260L);
        outerSearchIndex = 12288 >>> 74 | 12288 << ~74 + 1;
        outerSearchKey = Long.reverse(3335345488227023260L);
        outerReplacementIndex = Integer.reverse(-1342177280);
        outerReplacementKey = Long.reverse(8667607447033690524L);
        outerReplacementKeyMask = Long.reverse(6196953087261802496L);
        innerSearchIndex = Integer.reverse(1879048192);
        innerSearchIndexMask = Integer.reverse(-1);
        innerSearchKey = Long.reverse(3335345488227023260L);
        innerReplacementIndex = Integer.reverse(-268435456);
        innerReplacementIndexMask = Integer.reverse(-1);
        innerReplacementKey = Long.reverse(3335345488227023260L);
        // Both arrays must exist before decryptStrings and the first lookup, or they would hit a
        // null array.
        decrypted = new String[decryptedSize];
        encrypted = new String[encryptedSize];
        decryptStrings();
        // Every int mask in this class works out to -1, so index & mask leaves the index
        // unchanged; long keys are passed either as is or XORed with their mask, and the decryptor
        // receives the resulting value as its seed.
        placeholderPattern = Pattern.compile(lookupPattern(patternIndex & patternIndexMask, patternKey));
        // Requires a running Bukkit server at class initialization; Bukkit.getServer() is
        // dereferenced directly.
        serverPackage = Bukkit.getServer().getClass().getPackage().getName();
        // String.replace swaps every occurrence; if the search text is absent the variant equals
        // serverPackage.
        packageVariant = serverPackage.replace(lookupSearch(searchIndex, searchKey ^ searchKeyMask),
                lookupReplacement(replacementIndex, replacementKey));
        otherPackageVariant = serverPackage.replace(lookupOtherSearch(otherSearchIndex, otherSearchKey ^ otherSearchKeyMask),
                lookupOtherReplacement(otherReplacementIndex & otherReplacementIndexMask, otherReplacementKey));
        // The inner replace runs on the output of the outer one, so the second search can match
        // text that the first replacement introduced.
        combinedPackageVariant = serverPackage.replace(lookupOuterSearch(outerSearchIndex, outerSearchKey),
                        lookupOuterReplacement(outerReplacementIndex, outerReplacementKey ^ outerReplacementKeyMask))
                .replace(lookupInnerSearch(innerSearchIndex & innerSearchIndexMask, innerSearchKey),
                        lookupInnerReplacement(innerReplacementIndex & innerReplacementIndexMask, innerReplacementKey));
    }

    /**
     * Only static members exist; the private constructor keeps the class from being instantiated.
     */
    private PlaceholderReplacer() {
    }

    // Bootstrap for the string lookups: binds them to the decryptor found by name below.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method of this class by the name in the one-byte array and a descriptor
        // from LinkStrings, adapts it to the requested type and wraps it in a MutableCallSite;
        // Linkage.site then checks that the target type matches exactly.
        try {
            return new MutableCallSite(lookup.findStatic(PlaceholderReplacer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LinkStrings.decode("",
                    (byte) 100, 65), PlaceholderReplacer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure is wrapped with the requested name and type in its message,
            // keeping the original exception as cause.
            throw new RuntimeException(FailureStrings.unmask("",
                    (byte) 100, 67) + name + DetailStrings.decode("", (byte) 100, 65)
                    + type.toString(), e);
        }
    }

    // Decrypts the encrypted table entry at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed passed by a lookup is folded with two fixed constants into the 64-bit value
        // from which the eight key bytes are cut.
        long key = seed ^ 0x6aL ^ 0xcdc2c43b64bd87f4L;
        // Decrypts only on the first request for an index; two threads racing here may both
        // decrypt, but they store the same text.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher and SecretKeyFactory are made per decryption because Cipher
                // instances keep state between init and doFinal.
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CryptoStrings.resolve("",
                        (byte) 31, 70));
            }
            // Splits the key big-endian: byte 0 takes bits 63 to 56, and shifting left by i * 8
            // before >>> 56 isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the first eight bytes of keyBytes as
            // the key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decodes the Base64 text, decrypts it, reads the bytes as UTF-8 and caches the result
            // for later calls.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    /**
     * Scans input for placeholder matches and copies everything between them unchanged. Each
     * placeholder name picks one of four precomputed package strings, and an unknown name throws
     * IllegalArgumentException without returning a partial result.
     */
    public static String replacePlaceholders(String input) {
        // Matcher.appendReplacement and appendTail take a StringBuffer in this form of the API.
        StringBuffer result = new StringBuffer();
        Matcher matcher = placeholderPattern.matcher(input);
        while (matcher.find()) {
            String placeholder = matcher.group(placeholderGroup);
            lookupProbe(probeIndex, probeKey ^ probeKeyMask);
            String name = placeholder;
            int variant = noCase;
            // The hashCode switch only narrows the choice; the equals call inside each case
            // confirms the name, so another string with the same hash keeps variant at noCase.
            switch (name.hashCode()) {
                case 3519:
                    if (name.equals(lookupOtherPackageVariantName(otherPackageVariantNameIndex,
                            otherPackageVariantNameKey ^ otherPackageVariantNameKeyMask))) {
                        variant = otherPackageVariantCase;
                    }
                    break;
                case 109204:
                    if (name.equals(lookupPackageVariantName(packageVariantNameIndex,
                            packageVariantNameKey ^ packageVariantNameKeyMask))) {
                        variant = packageVariantCase;
                    }
                    break;
                case 109808:
                    if (name.equals(lookupServerPackageName(serverPackageNameIndex & serverPackageNameIndexMask,
                            serverPackageNameKey))) {
                        variant = serverPackageCase;
                    }
                    break;
                case 351608024:
                    if (name.equals(lookupCombinedPackageVariantName(
                            combinedPackageVariantNameIndex & combinedPackageVariantNameIndexMask,
                            combinedPackageVariantNameKey))) {
                        variant = combinedPackageVariantCase;
                    }
                    break;
                default:
                    break;
            }
            String replacement;
            // variant is 0 to 3 only when a name matched above; otherwise it is still -1 and
            // reaches default.
            switch (variant) {
                case 0:
                    replacement = packageVariant;
                    break;
                case 1:
                    replacement = otherPackageVariant;
                    break;
                case 2:
                    replacement = serverPackage;
                    break;
                case 3:
                    replacement = combinedPackageVariant;
                    break;
                default:
                    // Message text from table entry 5 followed by the raw placeholder name, so the
                    // caller sees which name was rejected.
                    throw new IllegalArgumentException(lookupInvalidPlaceholderMessage(invalidPlaceholderIndex,
                            invalidPlaceholderKey ^ invalidPlaceholderKeyMask) + placeholder);
            }
            // Append a separator unless the input already continues with one
            if (!replacement.isEmpty() && matcher.end() < input.length()
                    && input.charAt(matcher.end()) != separatorChar) {
                // No separator is added for an empty replacement, for a match that ends the input,
                // or when the next input character already equals separatorChar, so none is ever
                // doubled.
                replacement = replacement + lookupSeparator(separatorIndex, separatorKey);
            }
            // quoteReplacement escapes $ and backslash, so the package text is inserted literally
            // rather than read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last match, or the whole input when nothing matched.
        matcher.appendTail(result);
        return result.toString();
    }

    // Fills the encrypted string table with the DES cipher prepared from the key seed.
    private static void decryptStrings() {
        try {
            // Stored in a static field as well as used locally, so the value stays readable after
            // this method returns.
            keySeed = 4151367964381254174L;
            long key = keySeed ^ 0xcdc2c43b64bd87f4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Bounds the loop over the switch; case 0 fills entries 0 to 15 of the sixteen-slot
            // table.
            int tableCount = 1;
            for (int table = 0; table < tableCount; table++) {
                switch (table) {
                    case 0:
                        encrypted[0] = TableStrings.resolve("",
                                (byte) 80, 70);
                        encrypted[1] = PoolStrings.reveal("",
                                (byte) 80, 68);
                        encrypted[2] = ChunkStrings.unmask("",
                                (byte) 80, 67);
                        encrypted[3] = SegmentStrings.restore("",
                                (byte) 80, 69);
                        encrypted[4] = BlockStrings.restore("",
                                (byte) 80, 69);
                        encrypted[5] = EntryStrings.resolve("",
                                (byte) 80, 70);
                        encrypted[6] = RecordStrings.reveal("",
                                (byte) 80, 68);
                        encrypted[7] = SliceStrings.unmask("",
                                (byte) 80, 67);
                        encrypted[8] = CryptoStrings.restore("",
                                (byte) 80, 69);
                        encrypted[9] = PoolStrings.unpack("",
                                (byte) 80, 66);
                        encrypted[10] = FragmentStrings.reveal("",
                                (byte) 80, 68);
                        encrypted[11] = PieceStrings.decode("",
                                (byte) 80, 65);
                        encrypted[12] = FragmentStrings.resolve("",
                                (byte) 80, 70);
                        encrypted[13] = LinkStrings.resolve("",
                                (byte) 80, 70);
                        encrypted[14] = PartStrings.resolve("",
                                (byte) 80, 70);
                        encrypted[15] = PieceStrings.unmask("",
                                (byte) 80, 67);
                        break;
                    case 1:
                        encrypted[0] = SegmentStrings.reveal("",
                                (byte) 80, 68);
                        encrypted[1] = ShardStrings.resolve("",
                                (byte) 80, 70);
                        encrypted[2] = TableStrings.reveal("",
                                (byte) 80, 68);
                        encrypted[3] = ElementStrings.restore("",
                                (byte) 80, 69);
                        encrypted[4] = FailureStrings.resolve("",
                                (byte) 80, 70);
                        encrypted[5] = ItemStrings.resolve("",
                                (byte) 80, 70);
                        encrypted[6] = BlockStrings.unpack("",
                                (byte) 80, 66);
                        encrypted[7] = UnitStrings.restore("",
                                (byte) 80, 69);
                        encrypted[8] = BlockStrings.restore("",
                                (byte) 80, 69);
                        encrypted[9] = ItemStrings.decode("",
                                (byte) 80, 65);
                        encrypted[10] = ElementStrings.resolve("",
                                (byte) 80, 70);
                        encrypted[11] = RecordStrings.reveal("",
                                (byte) 80, 68);
                        encrypted[12] = LinkStrings.restore("",
                                (byte) 80, 69);
                        encrypted[13] = ItemStrings.reveal("",
                                (byte) 80, 68);
                        encrypted[14] = BlockStrings.unpack("",
                                (byte) 80, 66);
                        encrypted[15] = ItemStrings.unpack("",
                                (byte) 80, 66);
                        break;
                    case 2:
                        encrypted[0] = ItemStrings.resolve("",
                                (byte) 80, 70);
                        break;
                    case 4:
                        encrypted[0] = PartStrings.unmask("",
                                (byte) 80, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves unchanged and fails class initialization, since
            // this runs in the static block.
            throw rethrow(thrown);
        }
    }

    /**
     * Generic erasure makes the cast to T unchecked, so checked exceptions escape without a throws
     * clause; the RuntimeException return type lets callers write throw rethrow(...) for flow
     * analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Like every lookup method below, links once into its own Linkage cell, here 0, then calls the
     * call site's target with (index, seed) and returns the decrypted table entry.
     */
    private static String lookupPattern(int p0, long p1) {
        // A non-null cell means an earlier call already linked this site or recorded why it could
        // not.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // bootstrapHandle is resolved before MethodHandles.lookup(), so a failure to find
                // the bootstrap surfaces here as its stored LinkageError.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                // The failure is stored, so later calls rethrow the same error instead of trying
                // to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type (int, long)String exactly; the String cast and the
            // int and long arguments supply it, and Linkage.site has already checked that the
            // target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Rethrows what the target threw, checked exceptions from the decryptor included,
            // without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once and caches the handle in cell 1; the other sixteen cells
     * are used by the lookups.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PlaceholderReplacer.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError, so the cell
                // only ever records LinkageErrors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored error if resolution failed, on this and on every later call.
        return (MethodHandle) linked.get();
    }

    /**
     * Type (Lookup, String, MethodType)Object, the shape of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type (int, long)String that each call site's target must have; it is passed both to
     * bootstrap and to the check in Linkage.site.
     */
    private static MethodType lookupType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; yields the search text from entry 8 for packageVariant.
     */
    private static String lookupSearch(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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
     * Cell 3; yields the replacement text from entry 9 for packageVariant.
     */
    private static String lookupReplacement(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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
     * Cell 4; search text from entry 10 for otherPackageVariant.
     */
    private static String lookupOtherSearch(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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
     * Cell 5; replacement text from entry 11 for otherPackageVariant.
     */
    private static String lookupOtherReplacement(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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
     * Cell 6; search text from entry 14, applied second when building combinedPackageVariant.
     */
    private static String lookupInnerSearch(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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
     * Cell 7; replacement text from entry 15 for that second step.
     */
    private static String lookupInnerReplacement(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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
     * Cell 8; search text from entry 12, applied first when building combinedPackageVariant.
     */
    private static String lookupOuterSearch(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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
     * Cell 9; replacement text from entry 13 for that first step.
     */
    private static String lookupOuterReplacement(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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
     * Cell 10; reads entry 0 and is called once per placeholder match.
     */
    private static String lookupProbe(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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
     * Cell 11; the placeholder name from entry 2 that selects variant 1.
     */
    private static String lookupOtherPackageVariantName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12; the placeholder name from entry 1 that selects variant 0.
     */
    private static String lookupPackageVariantName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13; the placeholder name from entry 3 that selects variant 2.
     */
    private static String lookupServerPackageName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14; the placeholder name from entry 4 that selects variant 3.
     */
    private static String lookupCombinedPackageVariantName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15; the message prefix from entry 5 used when a placeholder is unknown.
     */
    private static String lookupInvalidPlaceholderMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16; the separator text from entry 6 appended after a replacement.
     */
    private static String lookupSeparator(int p0, long p1) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds each lazily linked call site or the error its linking raised.
    private static final class Linkage {
        /**
         * Seventeen slots: cell 1 for the bootstrap handle and cells 0 and 2 to 16 for one lookup
         * each.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored result; a thread that loses the race gets the
         * winner's Linkage, so all callers share one call site or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the recorded linking error on every call; otherwise returns the call site or
         * the handle.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals arguments[2]; Errors pass through and other throwables
         * become BootstrapMethodError.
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

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, calls it,
         * and passes the result through an identity handle of the class in arguments[2], so a
         * value of the wrong type fails with an exception that becomes BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError of the same kind: a LinkageError cause
         * is returned as is, IllegalAccess, NoSuchMethod and NoSuchField map to their Error forms,
         * and anything else becomes IncompatibleClassChangeError.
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
            // The cause is the original's cause when it has one, or else the original exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used to pass on what a call site target
         * throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
