/*
 * Matches IP addresses against one stored address, either exactly or by a leading bit prefix. The
 * constructor splits a spec into host and optional prefix length, then resolves the host and
 * derives the exact flag and the whole-byte count. matches() reads those fields to compare raw
 * address bytes. Fixed strings such as the separator, an error message and the three preset specs
 * come from stringSite0 to stringSite4. Each of these links, on first use, a cached call site
 * whose target is a(), which decrypts stored Base64 text. The static block must therefore fill the
 * ciphertext table before it builds any matcher.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AddressMatcher {
    /**
     * These statics are set once in the static block and then only read: the part counts and
     * indexes steer how the constructor splits a spec, result values become booleans through a
     * non-zero or lowest-bit test, and the seed, mask and index values are the arguments passed to
     * the string call sites.
     */
    private static long separatorKeySeed;
    private static long separatorKeyMask;
    private static int separatorKeyIndex = Integer.reverse(0);
    private static int addressPartCount;
    private static int zeroPartIndex;
    private static int portPartIndex;
    private static int defaultPrefix;
    private static int ipv4PartCount;
    private static int ipv4SentinelPort;
    private static int ipv4MaskedResult;
    private static int ipv4ExactResult;
    private static int ipv6PartCount;
    private static int ipv6PortSentinel;
    private static int ipv6NoMaskResult;
    private static int ipv6MaskedResult;
    private static int messageKeyIndex;
    private static long messageKeySeed;
    private static int fullMaskBits;
    private static int prefixDivisor;
    private static int noMatchResult;
    private static int maskByteSource;
    private static int maskBitsMask;
    private static int startIndex;
    private static int mismatchResult;
    private static int ipv4MatchResult;
    private static int noMatchFlag;
    private static int noMaskMatch;
    private static int cacheSize;
    private static int encryptedCount;
    private static int keyIndexA;
    private static long keySeedB;
    private static int decryptKeyA;
    private static long keySeedA;
    private static long keySeedC2;
    private static int stringKeyMask;
    private static int keyMask;
    private static long keySeedC;
    private static long cipherKeySeed;
    /**
     * Decrypted text per index, filled lazily by a(); a hit skips decryption, so the slots line up
     * index for index with encryptedStrings.
     */
    private static String[] decryptedCache;
    /**
     * Base64 ciphertexts written by initEncryptedStrings; a() reads the entry at its index
     * argument, so this table must be filled before any string call site runs.
     */
    private static String[] encryptedStrings;

    /**
     * Built in the static block from specs fetched through string call sites; if any one fails to
     * resolve, class initialization fails.
     */
    public static final AddressMatcher anyMatcher;
    public static final AddressMatcher loopbackMatcher;
    public static final AddressMatcher fallbackMatcher;

    /**
     * The runtime class of this address, IPv4 or IPv6, also limits which addresses matches() can
     * accept.
     */
    private final InetAddress address;
    /**
     * The parsed second part of the spec, or defaultPrefix when there is none; in prefix mode its
     * low bits pick the partial-byte mask.
     */
    private final int prefixLength;
    /**
     * Count of leading bytes that must be equal in prefix mode; in exact mode it is set to
     * fullMaskBits, which matches() never reads.
     */
    private final int prefixBytes;
    /**
     * When true, matches() compares whole addresses with equals instead of byte by byte.
     */
    private final boolean exact;

    static {
        // Order matters: the constants come first because the array sizes and call-site arguments
        // read them, then the ciphertext table, and only then the matchers, whose constructors
        // call stringSite3 themselves.
        separatorKeySeed = Long.reverse(467530181525536641L);
        separatorKeyMask = Long.reverse(-4899916394579099648L);
        addressPartCount = 16 >>> 67 | 16 << ~67 + 1;
        zeroPartIndex = Integer.reverse(0);
        portPartIndex = Integer.reverse(-2147483648);
        defaultPrefix = Integer.reverse(-1);
        ipv4PartCount = 16384 >>> 237 | 16384 << ~237 + 1;
        ipv4SentinelPort = Integer.reverse(67108864);
        ipv4MaskedResult = (268435456 >>> 28 | 268435456 << -28) & ~0;
        ipv4ExactResult = (0 >>> 24 | 0 << -24) & ~0;
        ipv6PartCount = Integer.reverse(1073741824);
        ipv6PortSentinel = Integer.reverse(16777216);
        ipv6NoMaskResult = 67108864 >>> 26 | 67108864 << ~26 + 1;
        ipv6MaskedResult = (0 >>> 150 | 0 << -150) & ~0;
        messageKeyIndex = 1 >>> 32 | 1 << ~32 + 1;
        messageKeySeed = Long.reverse(-5008846965356986495L);
        fullMaskBits = (-1 >>> 235 | -1 << -235) & ~0;
        prefixDivisor = Integer.reverse(268435456);
        noMatchResult = 0 >>> 213 | 0 << -213;
        maskByteSource = Integer.reverse(16711680);
        maskBitsMask = Integer.reverse(-536870912);
        startIndex = 0 >>> 36 | 0 << -36;
        mismatchResult = (0 >>> 116 | 0 << ~116 + 1) & ~0;
        ipv4MatchResult = 32768 >>> 15 | 32768 << -15;
        noMatchFlag = Integer.reverse(0);
        noMaskMatch = (16384 >>> 14 | 16384 << ~14 + 1) & ~0;
        cacheSize = Integer.reverse(-1610612736);
        encryptedCount = Integer.reverse(-1610612736);
        keyIndexA = Integer.reverse(1073741824);
        keySeedB = Long.reverse(-5008846965356986495L);
        decryptKeyA = Integer.reverse(-1073741824);
        keySeedA = Long.reverse(467530181525536641L);
        keySeedC2 = Long.reverse(-4899916394579099648L);
        stringKeyMask = 33554432 >>> 151 | 33554432 << ~151 + 1;
        keyMask = Integer.reverse(-1);
        keySeedC = Long.reverse(-5008846965356986495L);
        // Both sizes come from the constants above, so those assignments must stay ahead of these
        // lines.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // Must run before any stringSite call, or a() would try to decode null entries.
        AddressMatcher.initEncryptedStrings();
        try {
            // Each preset spec is decrypted through its own call site and then parsed exactly like
            // a caller's spec.
            anyMatcher = new AddressMatcher(AddressMatcher.stringSite0(keyIndexA, keySeedB));
            loopbackMatcher = new AddressMatcher(AddressMatcher.stringSite1(decryptKeyA, keySeedA ^ keySeedC2));
            fallbackMatcher = new AddressMatcher(AddressMatcher.stringSite2(stringKeyMask & keyMask, keySeedC));
        } catch (UnknownHostException error) {
            // The RuntimeException escapes the static block, so the class fails to initialize and
            // later uses of it fail as well.
            throw new RuntimeException(error);
        }
    }

    /**
     * Parses an address that may carry a prefix length as its second part.
     */
    public AddressMatcher(String spec) throws UnknownHostException {
        // String.split treats the decrypted separator as a regular expression and drops trailing
        // empty parts, so a spec that ends in the separator gives fewer parts and falls to the
        // else branch.
        String[] parts = spec.split(stringSite3(separatorKeyIndex, separatorKeySeed ^ separatorKeyMask));
        String host;
        // Only a split into exactly addressPartCount parts is read as host plus prefix; any other
        // count makes the whole spec the host with defaultPrefix.
        if (parts.length == addressPartCount) {
            host = parts[zeroPartIndex];
            // A non-numeric or empty prefix part throws NumberFormatException out of the
            // constructor.
            prefixLength = Integer.parseInt(parts[portPartIndex]);
        } else {
            host = spec;
            prefixLength = defaultPrefix;
        }
        // Literal addresses are parsed without a lookup, while host names go through the system
        // resolver, which may block; failure raises UnknownHostException.
        address = InetAddress.getByName(host);
        if (address instanceof Inet4Address) {
            // The part count and a per-family sentinel prefix choose between two result constants,
            // and the lowest bit of the chosen one becomes the flag; IPv6 below uses its own set
            // of constants.
            exact = parts.length == ipv4PartCount && prefixLength != ipv4SentinelPort
                    ? (ipv4ExactResult & 1) != 0 : (ipv4MaskedResult & 1) != 0;
        } else {
            if (!(address instanceof Inet6Address)) {
                // Any InetAddress subclass other than the two standard ones is rejected, and the
                // message names its class.
                throw new IllegalArgumentException(stringSite4(messageKeyIndex, messageKeySeed)
                        + address.getClass().getCanonicalName());
            }
            exact = parts.length == ipv6PartCount && prefixLength != ipv6PortSentinel
                    ? (ipv6MaskedResult & 1) != 0 : (ipv6NoMaskResult & 1) != 0;
        }
        // Integer division keeps only the whole bytes the prefix covers; the leftover bits are
        // checked by matches() through the partial-byte mask.
        prefixBytes = exact ? fullMaskBits : prefixLength / prefixDivisor;
    }

    /**
     * Checks whether the given address lies within this address or prefix.
     */
    public boolean matches(InetAddress other) {
        // Requiring equal runtime classes means an IPv4 entry never matches an IPv6 address and an
        // IPv6 entry never matches an IPv4 one; the result is a non-zero test of noMatchResult.
        if (!address.getClass().equals(other.getClass())) {
            return noMatchResult != 0;
        }
        if (exact) {
            // InetAddress.equals compares raw address bytes, not host names.
            return other.equals(address);
        }
        // Raw bytes are in network order, 4 for IPv4 and 16 for IPv6; the class check above makes
        // both arrays the same length.
        byte[] otherBytes = other.getAddress();
        byte[] ownBytes = address.getAddress();
        // mask for the remaining bits of the partially covered byte
        byte mask = (byte) (maskByteSource >> (prefixLength & maskBitsMask));
        // Each of the first prefixBytes bytes must be equal; the first difference returns the
        // non-zero test of mismatchResult.
        for (int index = startIndex; index < prefixBytes; index++) {
            if (otherBytes.length < index || ownBytes.length < index || otherBytes[index] != ownBytes[index]) {
                return mismatchResult != 0;
            }
        }
        // Only a non-zero mask leads to a read at index prefixBytes, the byte just after the
        // whole-byte run, and only the masked bits of it are compared.
        if (mask != 0) {
            return (otherBytes[prefixBytes] & mask) == (ownBytes[prefixBytes] & mask)
                    ? (ipv4MatchResult & 1) != 0 : (noMatchFlag & 1) != 0;
        }
        // All whole bytes were equal and there is no partial byte left to check.
        return noMaskMatch != 0;
    }

    /**
     * Links call-site slot 0 on first use through bootstrapHandle() and CallSiteCache.site. A
     * linkage error is stored in the slot instead, so each later call throws the same error
     * without retrying. The site's target is then called with the index and key.
     */
    private static String stringSite0(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type here, (int, long) returning String, to equal
            // the target type exactly; site() has already checked this against stringSiteType.
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            // Rethrows whatever the target threw, including checked exceptions from a(), without
            // wrapping it.
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Finds the static method with bootstrapType's signature and caches it in slot 1. A
     * ReflectiveOperationException is turned by failure() into a matching LinkageError and cached
     * as well, so the lookup runs at most once per slot winner.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AddressMatcher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)cached.get();
    }

    /**
     * Fills encryptedStrings, the table a() decrypts from, during class initialization.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKeySeed = -9079720943147762080L;
            long key = cipherKeySeed;
            long mixedKey = key ^ 0x8d08f9ab7d96a94aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56);
            int byteIndex = 1;
            while (byteIndex < 8) {
                keyBytes[byteIndex] = (byte)(mixedKey << byteIndex * 8 >>> 56);
                ++byteIndex;
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            int total = 1;
            int step = 0;
            // The loop is bounded by total, and the switch on step chooses which fixed slots get
            // ciphertexts from the decoder helpers.
            while (step < total) {
                switch (step) {
                    case 0: {
                        encryptedStrings[0] = ChatStrings.decode("", (byte)54, 69);
                        encryptedStrings[1] = StringDecoderE2.decode("", (byte)54, 69);
                        encryptedStrings[2] = StringDecoderE3.decode("", (byte)54, 69);
                        encryptedStrings[3] = StringDecoderE2.decodeString("", (byte)54, 66);
                        encryptedStrings[4] = StringDecoder1.decodeEntry("", (byte)54, 68);
                        ++step;
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderE.decodeValue("", (byte)54, 67);
                        encryptedStrings[1] = ErrorStringDecoder.decodeValue("", (byte)54, 67);
                        encryptedStrings[2] = StringDecoderTwo.decodeData("", (byte)54, 70);
                        encryptedStrings[3] = StringDecoderH2.decodeData("", (byte)54, 70);
                        encryptedStrings[4] = ChatStrings.decodeEntry("", (byte)54, 68);
                        ++step;
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ErrorStringDecoder.decodeText("", (byte)54, 65);
                        ++step;
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderA3.decodeEntry("", (byte)54, 68);
                        ++step;
                        break;
                    }
                    default: {
                        ++step;
                    }
                }
            }
            return;
        } catch (Throwable throwable) {
            // Any failure, checked or not, leaves unwrapped through rethrow and so fails the
            // static block.
            throw AddressMatcher.rethrow(throwable);
        }
    }

    // Resolved by name in bootstrap(), so the name must stay "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // The caller's key is mixed with two constants here, so each call site's index and key
        // pair must stay matched to the ciphertext stored at that index.
        long mixedKey = key ^ 0x3dL ^ 0x8d08f9ab7d96a94aL;
        // Only an empty slot starts decryption; on a cache hit the key argument is not used at
        // all.
        if (decryptedCache[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderK.decode("", (byte)63, 69));
            }
            // Bytes are taken most significant first. Byte 0 is the top eight bits, and for
            // byteIndex 2 the left shift by 16 drops the top two bytes, so >>> 56 leaves the
            // third-highest byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56);
            int byteIndex = 1;
            while (byteIndex < 8) {
                keyBytes[byteIndex] = (byte)(mixedKey << byteIndex * 8 >>> 56);
                ++byteIndex;
            }
            // DESKeySpec uses the first eight bytes of the array; a rejected key surfaces as
            // InvalidKeySpecException, which a() declares.
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE; a fresh cipher is created on every miss, so no cipher
            // state is shared between indexes.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // Base64 decoding throws IllegalArgumentException on malformed text, and doFinal
            // throws BadPaddingException when the key does not fit the ciphertext.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Finds the static method named by the byte array, with a method type parsed from a decoded
     * descriptor, and adapts it with asType to the requested type. It then wraps the result in a
     * MutableCallSite. The name argument only appears in the error message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AddressMatcher.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decodeEntry("", (byte)100, 68),
                            AddressMatcher.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the cause kept.
            throw new RuntimeException(DescriptorStrings.decodeString("", (byte)100, 66) + name
                    + LinkErrorStrings.decodeString("", (byte)100, 66)
                    + type.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The (int, long) to String type that every string call site must have; site() compares each
     * linked target against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] clsArray = new Class<?>[] {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }

    /**
     * Same scheme as stringSite0, using slot 2; slot 1 is reserved for the bootstrap handle.
     */
    private static String stringSite1(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", AddressMatcher.stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Same scheme as stringSite0, using slot 3.
     */
    private static String stringSite2(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", AddressMatcher.stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Same scheme as stringSite0, using slot 4; the constructor uses it for its separator.
     */
    private static String stringSite3(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", AddressMatcher.stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Same scheme as stringSite0, using slot 5; it is reached only when the constructor rejects an
     * address class.
     */
    private static String stringSite4(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", AddressMatcher.stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * The signature bootstrap must have, (Lookup, String, MethodType) returning Object, used when
     * bootstrapHandle looks it up.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArray = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, clsArray);
    }

    /**
     * A thread-safe store where each slot holds either a linked value or the LinkageError from
     * linking it.
     */
    private static final class CallSiteCache {
        /**
         * Six slots: 0 and 2 to 5 hold string call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static CallSiteCache keep(int index, Object value, LinkageError linkageError) {
            // compareAndSet lets only the first entry stored in a slot win; a thread that loses
            // the race drops its own entry and returns the winner, so every caller sees one value.
            CallSiteCache.cells.compareAndSet(index, null, new CallSiteCache(value, linkageError));
            return CallSiteCache.cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every read, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
         * target type equals the requested type at objectArray[2]. Errors pass through unchanged,
         * and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Uses the cause directly when it is already a LinkageError; otherwise it picks the
         * LinkageError subtype matching the reflective exception, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the underlying cause when there is one, else the reflective exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Requires a handle whose first parameter is a Lookup and that takes at least two
         * parameters. It calls the handle, then passes the result through an identity handle for
         * the class at objectArray[2]; errors are treated as in site().
         */
        static Object constant(MethodHandle methodHandle, Object... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
    }

}
