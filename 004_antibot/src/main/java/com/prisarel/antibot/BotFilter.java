/*
 * Holds the plugin's static anti-bot settings and per-tag rate state. update reads the current
 * check settings, falls back to a default threshold and builds, reloads or shuts down two
 * BotAddressFilter instances, one for the blocking entries and one for the listing entries, which
 * isAllowedAddress and isBlockedAddress then consult. checkRate keeps a counter, limit and
 * last-trip time for each public tag byte. Warning texts are stored encrypted: the static
 * initializer fills the ciphertext table through initStrings, and each stringSiteN call links once
 * through a cached call site to the decrypting method a, which caches each plaintext by index.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BotFilter {

    /**
     * Copied from Logger2.isFilterEnabled() on each update; while false, checkRate answers false
     * without touching any counter.
     */
    private static boolean enabled;
    private static boolean verboseFlag;
    private static int groupSize;
    private static int chunkCount;
    /**
     * Base64 ciphertexts indexed like decryptedCache; the static initializer gives it six slots
     * and initStrings fills them before any string is decrypted.
     */
    private static String[] encryptedStrings;
    /**
     * One counter per tag value 0 to 3; checkRate bumps it and resets it to zero when it reaches
     * the matching entry of limits.
     */
    private static final AtomicInteger[] counters;
    private static boolean blockingFlag;
    private static boolean ipListingFlag;
    private static boolean listingEnabled;
    private static int checkCount;
    private static int counterSize;
    /**
     * Per-tag trip limits set in the static initializer as {4, 2, 2, 1} for tags 0 to 3, so
     * primaryTag trips after four counted calls and extraTag after one.
     */
    private static final int[] limits;
    /**
     * Time in milliseconds at which each tag last tripped; starts at 0, so the window check passes
     * on the first calls.
     */
    private static final long[] lastHits;
    /**
     * Quiet period after a trip, 400 ms as set in the static initializer, during which checkRate
     * returns false for that tag.
     */
    private static long windowMs;
    /**
     * Matcher for the blocking entries; null when blocking is off or the list is empty, which
     * isAllowedAddress treats like a match for any non-exempt address.
     */
    private static BotAddressFilter addressMatcher;
    private static int stringCount;
    /**
     * Matcher for the listing entries; null when listing is off or its list is empty, in which
     * case isBlockedAddress returns false.
     */
    private static BotAddressFilter ipMatcher;
    private static int threshold;
    /**
     * Tags passed to checkRate as array indexes; the static initializer sets primary 0, secondary
     * 1, host 2 and extra 3, matching the four counter, limit and hit slots.
     */
    public static final byte primaryTag;
    public static final byte secondaryTag;
    public static final byte extraTag;
    public static final byte hostTag;
    /**
     * Plaintext cache used by a; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static long keyCipher;
    /**
     * A 32-bit rotation of 2048 right by 22 bits (118 & 31), which gives 2097152; update uses it
     * when the configured threshold is negative.
     */
    private static int defaultThreshold = 2048 >>> 118 | 2048 << -118;
    private static int requiredClassIndex = (0 >>> 242 | 0 << -242) & 0xFFFFFFFF;
    private static long requiredClassKey;
    private static int classCheckArgCount;
    private static int missingClassPrefixIndex;
    private static long missingClassPrefixKey;
    private static int missingClassSuffixIndex;
    private static int missingClassSuffixMask;
    private static long missingClassSuffixKey;
    private static int missingClassBlocking;
    private static int blockingListArgCount;
    private static int emptyBlockingListIndex;
    private static long emptyBlockingListKey;
    private static long emptyBlockingListKeyMask;
    private static int emptyBlockingHintIndex;
    private static long emptyBlockingHintKey;
    private static long emptyBlockingHintKeyMask;
    private static int listingArgCount;
    private static int emptyListingIndex;
    private static long emptyListingKey;
    private static long emptyListingKeyMask;
    private static int allowBit;
    private static int blockBit;
    private static int matchBit;
    private static int denyBit;
    private static int resetValue;
    private static int denyAll;
    private static int denyResult;
    private static int secondaryTagValue;
    private static int hostTagValue;
    private static int primaryTagValue;
    private static int extraTagValue;
    private static int firstCounterIndex;
    private static int secondCounterIndex;
    private static int thirdCounterIndex;
    private static int fourthCounterIndex;
    private static int firstLimitIndex;
    private static int firstLimit;
    private static int secondLimitIndex;
    private static int secondLimit;
    private static int thirdLimitIndex;
    private static int thirdLimit;
    private static int fourthLimitIndex;
    private static int fourthLimit;
    private static int firstHitIndex;
    private static int secondHitIndex;
    private static int thirdHitIndex;
    private static int fourthHitIndex;

    public static boolean isActive() {
        return enabled;
    }

    public static boolean isVerbose() {
        return verboseFlag;
    }

    /**
     * Returns false while disabled or while the tag is inside its quiet window; otherwise it
     * counts the call and returns true. The call that finds the counter already at the limit still
     * returns true, but it records the time and resets the counter, so later calls within windowMs
     * return false. For primaryTag (limit 4), calls one to four move the counter from 0 to 4, the
     * fifth sees 4, trips and resets, and a sixth call 100 ms later returns false. feature must be
     * 0 to 3, or the array reads throw.
     */
    public static boolean checkRate(byte feature) {
        // denyResult is 0, so a disabled filter answers false for every tag.
        if (!enabled) return denyResult != 0;
        long now = System.currentTimeMillis();
        if (now - lastHits[feature] < windowMs) return denyResult != 0;
        if (counters[feature].getAndIncrement() >= limits[feature]) {
            lastHits[feature] = now;
            counters[feature].set(resetValue);
        }
        // denyAll is 1, so every call that gets past the window check returns true, including the
        // one that trips.
        return denyAll != 0;
    }

    public static boolean isListingEnabled() {
        return listingEnabled;
    }

    /**
     * Finds a static method of this class by a fixed name and by a descriptor that
     * SignatureStrings resolves, adapts it to the requested type with asType and wraps it in a
     * MutableCallSite. CallSiteCache.site calls it with (lookup, name, type). A failure in the
     * lookup or the adaptation becomes a RuntimeException whose message carries the call site's
     * name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotFilter.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SignatureStrings.resolve("", (byte)113, 69), BotFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageStrings.decode("", (byte)113, 66) + name + DescriptorDecryptor.resolve("", (byte)113, 69) + type.toString(), e);
        }
    }

    /**
     * Re-reads every setting and is meant to run after the configuration changes. Blocking is
     * switched off when the class named by string 0 is missing. Each matcher is built on first
     * use, reloaded in place while its list has entries, and shut down and cleared when its
     * feature is off or its list is empty, so no stale matcher keeps answering.
     */
    public static void update(AntiBotPlugin plugin, boolean suppressWarning) {
        enabled = Logger2.isFilterEnabled();
        verboseFlag = CheckState.VERBOSE.getBoolean();
        threshold = CheckState.THRESHOLD.getInt();
        // Only a negative setting selects defaultThreshold (2097152); zero and positive values are
        // kept as they are.
        if (threshold < 0) {
            threshold = defaultThreshold;
        }
        String className = stringSite0(requiredClassIndex, requiredClassKey);
        blockingFlag = CheckState.BLOCKING.getBoolean();
        ipListingFlag = CheckState.IP_LISTING.getBoolean();
        // classCheckArgCount is 0, so hasClass receives an empty array.
        if (blockingFlag && !ReflectionUtils.hasClass(className, new String[classCheckArgCount])) {
            // The warning is skipped only when the mode is LIMITED and suppressWarning is also
            // true.
            if (plugin.getSettings().getMode() != CheckMode.LIMITED || !suppressWarning) {
                Logger2.warn(stringSite1(missingClassPrefixIndex, missingClassPrefixKey) + className + stringSite2(missingClassSuffixIndex & missingClassSuffixMask, missingClassSuffixKey));
            }
            // missingClassBlocking is 0, so a missing class forces blocking off until the next
            // update, and the branch below then drops the blocking matcher.
            blockingFlag = missingClassBlocking != 0;
        }
        if (blockingFlag) {
            // blockingListArgCount is 0, so getList receives an empty argument array; nulls are
            // removed before the emptiness check, so a list holding only nulls counts as empty.
            List<String> entries = CheckState.BLOCKING_ENTRIES.getList(new Object[blockingListArgCount]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (entries.isEmpty()) {
                // Strings 3 and 4 are fetched here; each key is the XOR of its stored key and
                // mask, worked out before the call.
                Logger2.warn(stringSite3(emptyBlockingListIndex, emptyBlockingListKey ^ emptyBlockingListKeyMask));
                Logger2.warn(stringSite4(emptyBlockingHintIndex, emptyBlockingHintKey ^ emptyBlockingHintKeyMask));
                // The old matcher is shut down before the field is cleared, so it is stopped
                // rather than just dropped; a later non-empty list then builds a new one.
                if (addressMatcher != null) {
                    addressMatcher.shutdown();
                }
                addressMatcher = null;
            } else {
                if (addressMatcher == null) {
                    addressMatcher = new BotAddressFilter(plugin);
                }
                // An existing matcher is reused and reloaded, so only the first non-empty update
                // constructs one.
                addressMatcher.reload(entries);
            }
        } else {
            if (addressMatcher != null) {
                addressMatcher.shutdown();
            }
            addressMatcher = null;
        }
        listingEnabled = CheckState.LISTING.getBoolean();
        if (listingEnabled) {
            // Filtered the same way as the blocking entries; listingArgCount is also 0.
            List<String> entries = CheckState.LISTING_ENTRIES.getList(new Object[listingArgCount]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (entries.isEmpty()) {
                Logger2.warn(stringSite5(emptyListingIndex, emptyListingKey ^ emptyListingKeyMask));
                if (ipMatcher != null) {
                    ipMatcher.shutdown();
                }
                ipMatcher = null;
            } else {
                if (ipMatcher == null) {
                    ipMatcher = new BotAddressFilter(plugin);
                }
                ipMatcher.reload(entries);
            }
        } else {
            if (ipMatcher != null) {
                ipMatcher.shutdown();
            }
            ipMatcher = null;
        }
    }

    public static boolean isIpListing() {
        return ipListingFlag;
    }

    public static int getThreshold() {
        return threshold;
    }

    public static boolean isBlockedAddress(InetAddress address) {
        // True only when a listing matcher exists and reports the address: matchBit is 1 and
        // denyBit is 0.
        if (ipMatcher != null && ipMatcher.isBlocked(address)) return (matchBit & 1) != 0;
        return (denyBit & 1) != 0;
    }

    public static boolean isAllowedAddress(InetAddress address) {
        // address must be non-null because getHostAddress is called first. Exempt addresses fall
        // through to blockBit (0) and get false; for the rest, a missing blocking matcher or a
        // match returns true through allowBit (1), and a matcher that does not match returns
        // false.
        if (!CheckState.isExempt(address, address.getHostAddress())) {
            if (addressMatcher == null || addressMatcher.isBlocked(address)) {
                return (allowBit & 1) != 0;
            }
        }
        return (blockBit & 1) != 0;
    }

    public static boolean isBlocking() {
        return blockingFlag;
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int id, long keyAddition) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key handed in is mixed with 11 and with the same 64-bit mask that initStrings uses,
        // so only keys prepared for this exact mixing decrypt.
        long key = keyAddition ^ (long)11 ^ 0xae503eca0889cfa2L;
        // Only the first request for an index decrypts; later requests return the cached string.
        if (decryptedCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            byte[] keyBytes = new byte[8];
            try {
                // The cipher and key factory are obtained by name on each cache miss; a failure to
                // obtain either is rethrown as a RuntimeException whose message comes from
                // EncodedStrings01.
                cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStrings01.reveal("", (byte)79, 68));
            }
            // Splits the key into eight bytes, most significant first: shifting left by i*8 drops
            // the higher bytes and >>> 56 keeps the next one, so 0x0102030405060708 gives bytes 01
            // through 08.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // DESKeySpec takes the eight key bytes; a new eight-byte IV array is built for each
            // decryption.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; an id outside 0 to 5
            // throws ArrayIndexOutOfBoundsException.
            decryptedCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedCache[id];
    }

    static {
        // Each value below comes from Integer.reverse, Long.reverse or a rotation whose shift
        // counts are taken modulo 32 for int, so each line evaluates to a fixed constant.
        requiredClassKey = Long.reverse(-2939284088172116110L);
        classCheckArgCount = Integer.reverse(0);
        missingClassPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        missingClassPrefixKey = Long.reverse(-2939284088172116110L);
        // 524288 is 2^19; rotated right by 50 & 31 = 18 bits it becomes 2, the index of the
        // missing-class suffix string.
        missingClassSuffixIndex = (524288 >>> 50 | 524288 << -50) & 0xFFFFFFFF;
        missingClassSuffixMask = Integer.reverse(-1);
        missingClassSuffixKey = Long.reverse(-2939284088172116110L);
        missingClassBlocking = 0 >>> 229 | 0 << -229;
        blockingListArgCount = (0 >>> 77 | 0 << ~77+1) & 0xFFFFFFFF;
        emptyBlockingListIndex = Integer.reverse(-1073741824);
        emptyBlockingListKey = Long.reverse(519480425648424818L);
        emptyBlockingListKeyMask = Long.reverse(-3458764513820540928L);
        emptyBlockingHintIndex = 128 >>> 101 | 128 << -101;
        emptyBlockingHintKey = Long.reverse(519480425648424818L);
        emptyBlockingHintKeyMask = Long.reverse(-3458764513820540928L);
        listingArgCount = Integer.reverse(0);
        emptyListingIndex = (-2147483646 >>> 95 | -2147483646 << ~95+1) & 0xFFFFFFFF;
        emptyListingKey = Long.reverse(519480425648424818L);
        emptyListingKeyMask = Long.reverse(-3458764513820540928L);
        // allowBit and matchBit come out as 1 and blockBit and denyBit as 0; the address checks
        // test only their low bit.
        allowBit = (32 >>> 69 | 32 << ~69+1) & 0xFFFFFFFF;
        blockBit = Integer.reverse(0);
        matchBit = Integer.MIN_VALUE >>> 255 | Integer.MIN_VALUE << -255;
        denyBit = Integer.reverse(0);
        // Reversing 0x0980000000000000 sets bits 4, 7 and 8, so the window is 400 ms.
        windowMs = Long.reverse(684547143360315392L);
        resetValue = Integer.reverse(0);
        // denyAll is 1 and denyResult is 0, which fixes checkRate's true and false answers.
        denyAll = Integer.reverse(Integer.MIN_VALUE);
        denyResult = 0 >>> 131 | 0 << ~131+1;
        // Both string tables get six slots: the reverse of 0x60000000 is 6, and 3 rotated left by
        // one bit is also 6.
        stringCount = Integer.reverse(1610612736);
        chunkCount = (3 >>> 159 | 3 << ~159+1) & 0xFFFFFFFF;
        // The tags come out as secondary 1, host 2, primary 0 and extra 3; they must stay distinct
        // and below 4 because checkRate uses them as indexes.
        secondaryTagValue = (536870912 >>> 253 | 536870912 << -253) & 0xFFFFFFFF;
        hostTagValue = (16777216 >>> 119 | 16777216 << ~119+1) & 0xFFFFFFFF;
        primaryTagValue = Integer.reverse(0);
        extraTagValue = 24576 >>> 205 | 24576 << ~205+1;
        groupSize = Integer.reverse(536870912);
        firstCounterIndex = Integer.reverse(0);
        secondCounterIndex = Integer.reverse(Integer.MIN_VALUE);
        thirdCounterIndex = (2048 >>> 106 | 2048 << ~106+1) & 0xFFFFFFFF;
        fourthCounterIndex = (786432 >>> 242 | 786432 << ~242+1) & 0xFFFFFFFF;
        checkCount = (2 >>> 31 | 2 << -31) & 0xFFFFFFFF;
        firstLimitIndex = Integer.reverse(0);
        firstLimit = Integer.reverse(536870912);
        secondLimitIndex = (2048 >>> 235 | 2048 << -235) & 0xFFFFFFFF;
        secondLimit = Integer.reverse(1073741824);
        thirdLimitIndex = Integer.reverse(1073741824);
        thirdLimit = Integer.reverse(1073741824);
        fourthLimitIndex = 6 >>> 225 | 6 << ~225+1;
        fourthLimit = (1073741824 >>> 30 | 1073741824 << -30) & 0xFFFFFFFF;
        counterSize = Integer.reverse(536870912);
        firstHitIndex = 0 >>> 106 | 0 << -106;
        secondHitIndex = (134217728 >>> 219 | 134217728 << ~219+1) & 0xFFFFFFFF;
        thirdHitIndex = Integer.reverse(1073741824);
        fourthHitIndex = Integer.reverse(-1073741824);
        // Both tables must exist before initStrings writes into them, and initStrings must finish
        // before any stringSite call decrypts.
        decryptedCache = new String[stringCount];
        encryptedStrings = new String[chunkCount];
        initStrings();
        secondaryTag = (byte) secondaryTagValue;
        hostTag = (byte) hostTagValue;
        primaryTag = (byte) primaryTagValue;
        extraTag = (byte) extraTagValue;
        // groupSize, checkCount and counterSize each evaluate to 4, and each group of four index
        // fields evaluates to 0 through 3, so every slot of the three arrays is filled.
        AtomicInteger[] counterArray = new AtomicInteger[groupSize];
        counterArray[firstCounterIndex] = new AtomicInteger();
        counterArray[secondCounterIndex] = new AtomicInteger();
        counterArray[thirdCounterIndex] = new AtomicInteger();
        counterArray[fourthCounterIndex] = new AtomicInteger();
        counters = counterArray;
        int[] limitArray = new int[checkCount];
        limitArray[firstLimitIndex] = firstLimit;
        limitArray[secondLimitIndex] = secondLimit;
        limitArray[thirdLimitIndex] = thirdLimit;
        limitArray[fourthLimitIndex] = fourthLimit;
        limits = limitArray;
        long[] hitArray = new long[counterSize];
        hitArray[firstHitIndex] = 0L;
        hitArray[secondHitIndex] = 0L;
        hitArray[thirdHitIndex] = 0L;
        hitArray[fourthHitIndex] = 0L;
        lastHits = hitArray;
    }

    private static void initStrings() {
        try {
            // Derives the key from keyCipher with the same mask and byte split as a, but without
            // a's extra XOR with 11.
            keyCipher = 5683773058318970080L;
            long key = keyCipher ^ 0xae503eca0889cfa2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs once with i = 0 and fills ciphertext slots 0 to 5 from
            // the string helper classes.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = CipherTextStore.expand("", (byte)17, 70);
                        encryptedStrings[1] = PayloadStrings.unpack("", (byte)17, 67);
                        encryptedStrings[2] = ResourceStrings.decode("", (byte)17, 66);
                        encryptedStrings[3] = ConstantStrings.resolve("", (byte)17, 69);
                        encryptedStrings[4] = ConstantStrings.unpack("", (byte)17, 67);
                        encryptedStrings[5] = MessageStrings.expand("", (byte)17, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = LiteralStrings.reveal("", (byte)17, 68);
                        encryptedStrings[1] = TextStrings.expand("", (byte)17, 70);
                        encryptedStrings[2] = SealedStrings.expand("", (byte)17, 70);
                        encryptedStrings[3] = PackedStrings.reveal("", (byte)17, 68);
                        encryptedStrings[4] = LiteralStrings.unpack("", (byte)17, 67);
                        encryptedStrings[5] = HiddenStrings.decode("", (byte)17, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = MaskedStrings.restore("", (byte)17, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ScrambledStrings.expand("", (byte)17, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets any failure, checked or not, leave the static initializer as it was
            // thrown.
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is unchecked and erased at run time, so the original throwable is thrown
     * unchanged without being declared; the RuntimeException return type lets callers write throw
     * rethrow(t) so the statement ends the path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        //noinspection unchecked
        throw (T)t;
    }

    /**
     * Links cache slot 0 on first use by running the bootstrap handle through CallSiteCache.site
     * with the (int, long)String type, then invokes the call site's target with the index and key.
     * A LinkageError raised while linking is cached, so later calls rethrow the same error instead
     * of retrying; exceptions from the target pass through unwrapped.
     */
    private static String stringSite0(int a0, long a1) {
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static type to match (int, long)String exactly, including the
            // cast to String; site has already checked the target's type against stringSiteType.
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Caches in slot 1, shared by all six string sites, a handle to this class's static method
     * with the bootstrapType signature (Lookup, String, MethodType)Object. Reflection failures are
     * turned into a LinkageError by failure and cached, so a failed lookup is not repeated.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BotFilter.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as stringSite0 with cache slot 2; stringSite2 to stringSite5 use slots 3 to 6.
     * Slot numbers must stay unique per method because keep never replaces a filled slot.
     */
    private static String stringSite1(int a0, long a1) {
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String stringSite2(int a0, long a1) {
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String stringSite3(int a0, long a1) {
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(4);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String stringSite4(int a0, long a1) {
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(5);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 6 is the last of the seven cells that CallSiteCache allocates.
     */
    private static String stringSite5(int a0, long a1) {
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(6);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Holds a linked call site or method handle per slot, or the linkage error raised while linking it.
    private static final class CallSiteCache {
        /**
         * A CallSite for the string slots or a MethodHandle for slot 1; null when error is set.
         */
        final Object value;
        final LinkageError error;
        /**
         * Seven slots: 0 and 2 to 6 for the string sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet stores only into an empty slot, and the slot is read again afterwards, so
         * when threads race the first stored entry wins and every caller gets that same entry,
         * even one holding an error.
         */
        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return (CallSiteCache)cells.get(n);
        }

        /**
         * Throws the cached linkage error on every call, so a slot that failed to link keeps
         * failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * objectArray is (lookup, name, type), so index 2 is the expected MethodType; the result
         * must be a CallSite whose target has exactly that type. Errors pass unchanged, and other
         * throwables, including the ClassCastException and WrongMethodTypeException thrown here,
         * are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object target = methodHandle.invokeWithArguments(objectArray);
                if (!(target instanceof CallSite)) throw new ClassCastException();
                MethodType type = ((CallSite)target).getTarget().type();
                Object expectedType = objectArray[2];
                if (!type.equals(expectedType)) throw new WrongMethodTypeException();
                return target;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only a handle with at least two parameters and Lookup first, invokes it with
         * objectArray, and passes the result through an identity handle for the class in
         * objectArray[2], which casts it to that class; failures are handled as in site.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for anything else, and the cause is set to the original
         * cause or, when there is none, to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError2 = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError2 = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError2 = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError2 = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError2.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError2;
        }

        /**
         * Works like rethrow: throws the given throwable unchanged, so call sites can write throw
         * pass(t) and the statement ends the path.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            //noinspection unchecked
            throw (T)throwable;
        }
    }
}
