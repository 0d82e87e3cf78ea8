/*
 * Parses an address or address/prefix text into a network address and prefix length, then tests
 * other addresses against it, either by full equality or by comparing whole prefix bytes and one
 * masked partial byte. Every separator, default, flag and result value it uses is read from static
 * fields set in the static initializer. Text literals come from linkedString0 to linkedString4,
 * each of which resolves a call site once through CallSiteCache and then invokes it with an int
 * and a long. Separately, a() turns Base64 entries of encryptedStrings into text with a DES
 * decrypt and caches each result by index. The static initializer must finish setting fields and
 * strings before it builds the three shared ranges, because the constructor reads them.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances do not change once built: all four instance fields are final and are set only in the
 * constructor.
 */
public class IpRange {

    /**
     * Parsed address of the range; its concrete class picks the IPv4 or IPv6 branch in the
     * constructor and must equal the class of any address passed to matches.
     */
    private final InetAddress network;
    private final int prefixLength;
    /**
     * Number of leading bytes compared whole in matches, and also the index of the byte the mask
     * is applied to; it is prefixLength divided by bitsPerByte, or exactPrefixIndex when
     * singleHost is set.
     */
    private final int prefixByteIndex;
    /**
     * When true, matches skips all byte work and decides with InetAddress.equals on the whole
     * address.
     */
    private final boolean singleHost;

    /**
     * Throws UnknownHostException when getByName cannot resolve the address text, and
     * NumberFormatException when the part after the separator is not an integer.
     */
    public IpRange(String cidrOrIp) throws UnknownHostException {
        // String.split treats the separator returned by linkedString3 as a regular expression;
        // input without it yields a one-element array.
        String[] parts = cidrOrIp.split(linkedString3(splitSeed, splitKey));
        String ip;
        // Only a part count equal to splitCountFlag is read as address plus prefix; any other
        // count falls back to the whole input and defaultPrefix, so text with extra separators
        // reaches getByName unchanged.
        if (parts.length == splitCountFlag) {
            ip = parts[zeroIndex];
            prefixLength = Integer.parseInt(parts[oneIndex]);
        } else {
            ip = cidrOrIp;
            prefixLength = defaultPrefix;
        }

        // getByName accepts literal addresses and also host names, which may cause a name lookup;
        // the class of the result, not the input syntax, selects the branch below.
        network = InetAddress.getByName(ip);

        // Each flag field is reduced to its lowest bit, so only that bit decides singleHost.
        if (network instanceof Inet4Address) {
            // sem prefixo ou com /32 o endereço é comparado por inteiro
            singleHost = parts.length == ipv4SplitLength && prefixLength != ipv4MaxPrefix
                    ? (ipv4RangeFlag & 1) != 0
                    : (ipv4ExactFlag & 1) != 0;
        } else if (network instanceof Inet6Address) {
            // sem prefixo ou com /128 o endereço é comparado por inteiro
            singleHost = parts.length == ipv6SplitLength && prefixLength != ipv6FlagBase
                    ? (ipv6RangeFlag & 1) != 0
                    : (ipv6ExactFlag & 1) != 0;
        } else {
            // Any other InetAddress subclass is rejected, with its class name appended to a
            // message from linkedString4.
            throw new IllegalArgumentException(linkedString4(ipv6Shift, ipv6KeyA ^ ipv6KeyB) + network.getClass().getCanonicalName());
        }
        // Integer division drops the leftover prefix bits; those bits are checked later through
        // the byte mask in matches.
        prefixByteIndex = singleHost ? exactPrefixIndex : prefixLength / bitsPerByte;
    }

    /**
     * Returns whether address lies in this range; address must be non-null because its class is
     * read first.
     */
    public boolean matches(InetAddress address) {
        // Addresses of a different family never reach the byte comparison, so arrays of different
        // lengths are not compared below.
        if (!network.getClass().equals(address.getClass())) return mismatchResult != 0;
        if (singleHost) return address.equals(network);
        // getAddress gives bytes in network order, most significant first, so prefix bits start at
        // index 0.
        byte[] addr = address.getAddress();
        byte[] net = network.getAddress();
        // máscara dos bits do prefixo que caem no byte parcial
        byte mask = (byte) (prefixMaskBase >> (prefixLength & maskShiftMask));
        // Compares whole bytes before prefixByteIndex; the first differing byte ends the test with
        // shortAddressResult.
        for (int i = startIndex; i < prefixByteIndex; i++) {
            if (addr.length < i || net.length < i || addr[i] != net[i]) return shortAddressResult != 0;
        }
        // A zero mask means no bits of the partial byte are checked, and emptyPrefixResult is
        // returned instead.
        if (mask != 0) {
            // Only the bits selected by mask are compared, so host bits in either address do not
            // affect the outcome.
            return (addr[prefixByteIndex] & mask) == (net[prefixByteIndex] & mask) ? (matchTrueResult & 1) != 0 : (matchFalseResult & 1) != 0;
        }
        return emptyPrefixResult != 0;
    }

    /**
     * Three ranges shared by all callers, built once during class initialization from texts
     * returned by linkedString0 to linkedString2.
     */
    public static final IpRange firstRange;
    public static final IpRange secondRange;
    public static final IpRange thirdRange;

    /**
     * Static initializers and the static block run in textual order, so splitSeed is already set
     * when the block below runs; the other parameters are assigned there before any range is
     * built.
     */
    private static int splitSeed = Integer.reverse(0);
    private static long splitKey;
    private static int splitCountFlag;
    private static int zeroIndex;
    private static int oneIndex;
    private static int defaultPrefix;
    private static int ipv4SplitLength;
    private static int ipv4MaxPrefix;
    private static int ipv4ExactFlag;
    private static int ipv4RangeFlag;
    private static int ipv6SplitLength;
    private static int ipv6FlagBase;
    private static int ipv6ExactFlag;
    private static int ipv6RangeFlag;
    private static int ipv6Shift;
    private static long ipv6KeyA;
    private static long ipv6KeyB;
    private static int exactPrefixIndex;
    private static int bitsPerByte;
    private static int mismatchResult;
    private static int prefixMaskBase;
    private static int maskShiftMask;
    private static int startIndex;
    private static int shortAddressResult;
    private static int matchTrueResult;
    private static int matchFalseResult;
    private static int emptyPrefixResult;
    /**
     * Sizes of decryptedCache and encryptedStrings; any index passed to a() must be below them.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static int maskConstant;
    private static long keyHigh;
    private static long keyLow;
    private static int maskBits;
    private static int maskOnes;
    private static long seedHigh;
    private static int flagBitsUnused;
    private static long seedLow;
    private static long desKeyBits;
    /**
     * One slot per index; a null slot means the text has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    static {
        // Order matters here: numeric fields first, then the string arrays are sized and filled,
        // and only then are the shared ranges built, since the constructor reads these fields.
        splitKey = Long.reverse(-831535829472561795L);
        splitCountFlag = Integer.reverse(1073741824);
        zeroIndex = Integer.reverse(0);
        oneIndex = (Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << -223) & ~0;
        defaultPrefix = Integer.reverse(-1);
        ipv4SplitLength = (16384 >>> 45 | 16384 << -45) & ~0;
        ipv4MaxPrefix = Integer.reverse(67108864);
        ipv4ExactFlag = 512 >>> 73 | 512 << ~73 + 1;
        ipv4RangeFlag = Integer.reverse(0);
        ipv6SplitLength = 16777216 >>> 55 | 16777216 << ~55 + 1;
        ipv6FlagBase = (8 >>> 60 | 8 << -60) & ~0;
        ipv6ExactFlag = Integer.reverse(Integer.MIN_VALUE);
        ipv6RangeFlag = Integer.reverse(0);
        ipv6Shift = 8388608 >>> 215 | 8388608 << -215;
        ipv6KeyA = Long.reverse(-8325525609417067139L);
        ipv6KeyB = Long.reverse(8646911284551352320L);
        exactPrefixIndex = (-1 >>> 164 | -1 << ~164 + 1) & ~0;
        bitsPerByte = 8 >>> 192 | 8 << -192;
        mismatchResult = (0 >>> 72 | 0 << -72) & ~0;
        prefixMaskBase = 33423360 >>> 9 | 33423360 << ~9 + 1;
        maskShiftMask = Integer.reverse(-536870912);
        startIndex = Integer.reverse(0);
        shortAddressResult = 0 >>> 228 | 0 << ~228 + 1;
        matchTrueResult = Integer.reverse(Integer.MIN_VALUE);
        matchFalseResult = (0 >>> 146 | 0 << ~146 + 1) & ~0;
        emptyPrefixResult = 524288 >>> 243 | 524288 << -243;
        decryptedCount = Integer.reverse(-1610612736);
        encryptedCount = Integer.reverse(-1610612736);
        maskConstant = (1048576 >>> 19 | 1048576 << ~19 + 1) & ~0;
        keyHigh = Long.reverse(-8325525609417067139L);
        keyLow = Long.reverse(8646911284551352320L);
        maskBits = Integer.reverse(-1073741824);
        maskOnes = Integer.reverse(-1);
        seedHigh = Long.reverse(-831535829472561795L);
        flagBitsUnused = Integer.reverse(536870912);
        seedLow = Long.reverse(-831535829472561795L);
        // Both arrays are allocated from the counts just computed, before initEncryptedStrings
        // writes into encryptedStrings.
        decryptedCache = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        try {
            // secondRange is built before firstRange; each linkedString call resolves its own
            // call-site slot on first use.
            secondRange = new IpRange(linkedString0(maskConstant, keyHigh ^ keyLow));
            firstRange = new IpRange(linkedString1(maskBits & maskOnes, seedHigh));
            thirdRange = new IpRange(linkedString2(flagBitsUnused, seedLow));
        } catch (UnknownHostException e) {
            // Turning the failure into an unchecked exception aborts class initialization, so any
            // later use of IpRange fails as well.
            throw new RuntimeException(e);
        }
    }

    /**
     * Prepares a DES decrypt cipher with a zero IV, then fills encryptedStrings slot by slot from
     * the values returned by the listed helper calls; any failure is rethrown unchanged through
     * rethrow.
     */
    private static void initEncryptedStrings() {
        Cipher cipher;
        try {
            desKeyBits = -4707138636325081551L;
            // The stored long is XORed with a fixed mask to get the 64-bit key material.
            long key = desKeyBits ^ 0x7f81c39041c28d57L;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are laid out big-endian: byte j comes from shifting left j*8 bits and then
            // right 56, so j = 1 yields bits 48 to 55 of the long.
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << (j * 8) >>> 56);
            }
            // An all-zero 8-byte IV is used, so the output depends only on key and input.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int partCount = 1;
            // part counts up to partCount, and the switch fills slots for the matching case.
            for (int part = 0; part < partCount; part++) {
                switch (part) {
                    case 0: {
                        encryptedStrings[0] = ArrayDecoder.E("", (byte) 0, 69);
                        encryptedStrings[1] = EncodedStrings06.E("", (byte) 0, 69);
                        encryptedStrings[2] = BootstrapTextsD.C("", (byte) 0, 67);
                        encryptedStrings[3] = ByteStringReader.B("", (byte) 0, 66);
                        encryptedStrings[4] = ByteStringReader.A("", (byte) 0, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = BootstrapTextsC.F("", (byte) 0, 70);
                        encryptedStrings[1] = CipherStringDecryptor.F("", (byte) 0, 70);
                        encryptedStrings[2] = BootstrapTextsA.C("", (byte) 0, 67);
                        encryptedStrings[3] = DescriptorText.A("", (byte) 0, 65);
                        encryptedStrings[4] = DescriptorTexts.F("", (byte) 0, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = DescriptorTexts.D("", (byte) 0, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = BootstrapTextsF.B("", (byte) 0, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets checked exceptions leave this method without being declared or wrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * Finds a static method of this class by a name built from bytes and a descriptor from
     * MethodDescriptors, adapts it with asType to the requested type and wraps it in a
     * MutableCallSite; a lookup failure becomes a RuntimeException that names the requested name
     * and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(IpRange.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptors.A("", (byte) 91, 65), IpRange.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ChecksumDecoder.C("", (byte) 91, 67) + name + ChecksumDecoder.E("", (byte) 91, 69) + type.toString(), e);
        }
    }

    /**
     * Returns the text for index, decrypting encryptedStrings[index] on first use: key is XORed
     * with two fixed values to form the DES key, the Base64 text is decoded and decrypted, and the
     * UTF-8 result is kept in decryptedCache.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        long key2 = key ^ 0x1eL ^ 0x7f81c39041c28d57L;
        // Only a null slot leads to decryption; later calls return the stored string directly.
        if (decryptedCache[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageStringDC.B("", (byte) 15, 66));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian byte extraction as in initEncryptedStrings, applied to key2.
            keyBytes[0] = (byte) (key2 >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key2 << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The cipher works on raw bytes, so the Base64 text is decoded first; padding or block
            // errors surface as the declared checked exceptions.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Throws throwable unchanged; the unchecked cast to T lets checked exceptions escape
     * undeclared, and the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Resolves slot 0 once, then invokes the call-site target with (seed, nonce); invokeExact
     * needs a target of exactly (int, long) returning String, which site() has checked against
     * stringType.
     */
    private static String linkedString0(int seed, long nonce) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(linkedBootstrap(), MethodHandles.lookup(), "", stringType());
                // keep stores only the first result for a slot, so a failed link is cached and
                // rethrown by get on every later call.
                cache = CallSiteCache.keep(0, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(seed, nonce);
        } catch (Throwable throwable) {
            // pass rethrows whatever the target threw, checked or not, without wrapping.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Finds the bootstrap handle once and keeps it in slot 1; reflective failures are turned into
     * matching LinkageError types by failure so they are cached like other link errors.
     */
    private static MethodHandle linkedBootstrap() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(IpRange.class, "", bootstrapType());
                cache = CallSiteCache.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Type (Lookup, String, MethodType) returning Object, matching the three arguments that each
     * linkedString passes to CallSiteCache.site.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type (int, long) returning String, used both as the requested call-site type and for the
     * exact-type check in site().
     */
    private static MethodType stringType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as linkedString0, using slot 2.
     */
    private static String linkedString1(int seed, long nonce) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(linkedBootstrap(), MethodHandles.lookup(), "", stringType());
                cache = CallSiteCache.keep(2, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(seed, nonce);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps as linkedString0, using slot 3.
     */
    private static String linkedString2(int seed, long nonce) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(linkedBootstrap(), MethodHandles.lookup(), "", stringType());
                cache = CallSiteCache.keep(3, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(seed, nonce);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps as linkedString0, using slot 4; the constructor gets its separator text here.
     */
    private static String linkedString3(int seed, long nonce) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(linkedBootstrap(), MethodHandles.lookup(), "", stringType());
                cache = CallSiteCache.keep(4, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(seed, nonce);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps as linkedString0, using slot 5; the constructor's error message starts with this
     * text.
     */
    private static String linkedString4(int seed, long nonce) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(linkedBootstrap(), MethodHandles.lookup(), "", stringType());
                cache = CallSiteCache.keep(5, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(seed, nonce);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, one cell per slot; the six
     * slots cover the five string sites and the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry, so a thread that loses the race returns
            // the winner's entry.
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows a stored link error on each call, so a failed slot never retries linking.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes bootstrap with (lookup, name, type); args[2] must be the MethodType, and the
         * returned CallSite's target must have exactly that type or the call fails. Errors pass
         * through and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals((MethodType) args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup; the bootstrap
         * result then goes through an identity handle of the class in args[2], which converts it
         * to that type.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)((Class) args[2])).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception kind picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other kind, and the cause, or the exception itself
         * if there is none, is attached.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError failure;
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                failure = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(error.getMessage());
            }
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the linkedString methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
