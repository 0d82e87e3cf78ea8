/*
 * Parses textual IP ranges of the form address plus optional separator and prefix length, and
 * tests whether a given InetAddress falls inside one. The constructor splits the text, resolves
 * the address with InetAddress.getByName, and derives how many leading bytes must match exactly,
 * while contains compares those bytes and then a masked partial byte. Literal strings such as the
 * separator, an error message and the three preset ranges are DES-decrypted at class
 * initialisation and fetched through lazily linked method-handle call sites cached in
 * CallSiteCell. Because the presets are built in the static block, everything they need must be
 * set up earlier in that block.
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

public class IpRange {
    /**
     * Built in the static initializer from decrypted range strings, so reading any preset triggers
     * decryption and address resolution first.
     */
    public static final IpRange secondPreset;
    public static final IpRange firstPreset;
    public static final IpRange thirdPreset;

    /**
     * Resolved base address; its concrete class, Inet4Address or Inet6Address, decides which
     * family a tested address must belong to.
     */
    private final InetAddress address;

    /**
     * Number of leading bytes that must be equal; either a fixed count for whole-address ranges or
     * prefixBits divided by the bits-per-byte constant.
     */
    private final int prefixBytes;
    /**
     * Prefix length as parsed from the text, or the default prefix when the text had no separator;
     * its low bits also select the partial-byte mask in contains.
     */
    private final int prefixBits;
    /**
     * When set, contains skips byte-wise matching and compares the whole address with equals.
     */
    private final boolean wholeAddress;

    /**
     * Membership test; a null argument fails with NullPointerException at the getClass call below.
     */
    public boolean contains(InetAddress that) {
        // Addresses of a different class, such as an IPv6 address tested against an IPv4 range,
        // are never compared byte-wise and get a fixed answer.
        if (!address.getClass().equals(that.getClass())) return IpRange.typeMismatchResult != 0;

        // Exact-match ranges need no masking, so InetAddress.equals decides directly.
        if (wholeAddress) return that.equals(address);

        // Both arrays come in network byte order, so index 0 holds the most significant byte and
        // the prefix is compared from the front.
        byte[] other = that.getAddress();
        byte[] parsed = address.getAddress();

        // mask for the bits of the last, partially covered byte
        byte mask = (byte) (IpRange.prefixMaskBits >> (prefixBits & IpRange.bitOffsetMask));

        // Any difference among the fully covered leading bytes ends the test immediately with the
        // fixed mismatch value.
        for (int i = IpRange.startIndex; i < prefixBytes; i++) {
            if (other.length < i || parsed.length < i || other[i] != parsed[i]) return IpRange.zeroFlag != 0;
        }

        // A zero mask means the prefix ends on a byte boundary, so the loop above already decided
        // the match and no partial byte is read.
        if (mask != 0) {
            // Only the bits selected by the mask are compared in the first byte past the full-byte
            // prefix; the remaining low bits of that byte are ignored.
            return ((other[prefixBytes] & mask) == (parsed[prefixBytes] & mask)) ? (IpRange.matchFlag & 1) != 0
                    : (IpRange.mismatchFlag & 1) != 0;
        } else {
            return IpRange.alignedPrefixResult != 0;
        }
    }

    /**
     * Accepts either an address alone or an address and prefix joined by the decrypted separator;
     * a non-numeric prefix part makes Integer.parseInt throw NumberFormatException.
     */
    public IpRange(String range) throws UnknownHostException {
        // The separator is decrypted on every construction through the cached call site, so this
        // works only after the static tables have been filled.
        String[] args = range.split(decryptSplitSeparator(IpRange.splitIndex & IpRange.splitMask, IpRange.splitSeed));

        String addr;
        // Only a split yielding exactly the pair length is treated as address plus prefix; any
        // other count falls back to parsing the entire input as an address.
        if (args.length == IpRange.pairLength) {
            addr = args[IpRange.addressPartIndex];
            this.prefixBits = Integer.parseInt(args[IpRange.prefixPartIndex]);
        } else {
            addr = range;
            this.prefixBits = IpRange.defaultPrefix;
        }

        // getByName accepts literals and host names; a host name triggers a lookup, and failure
        // surfaces as UnknownHostException to the caller.
        this.address = InetAddress.getByName(addr);

        // The whole-address decision uses family-specific part counts and sentinel prefix values,
        // so IPv4 and IPv6 ranges are judged by separate constants.
        if (address instanceof Inet4Address) {
            this.wholeAddress = args.length == IpRange.ipv4PartCount && prefixBits != IpRange.ipv4Sentinel ? (IpRange.ipv4TrueFlag & 1) != 0
                    : (IpRange.ipv4DefaultFlag & 1) != 0;
        } else if (address instanceof Inet6Address) {
            this.wholeAddress = args.length == IpRange.ipv6PartCount && prefixBits != IpRange.ipv6Sentinel ? (IpRange.ipv6TrueFlag & 1) != 0
                    : (IpRange.ipv6DefaultFlag & 1) != 0;
        } else {
            // Any address class other than the two IP families is rejected, with the decrypted
            // message prefix followed by the class name.
            throw new IllegalArgumentException(
                    decryptErrorPrefix(IpRange.errorPrefixIndex & IpRange.errorPrefixMask, IpRange.errorPrefixSeed) + address.getClass().getCanonicalName());
        }

        // Integer division drops the partial byte, which contains handles separately through its
        // mask; for example a prefix of 20 gives 2 full bytes plus 4 masked bits.
        this.prefixBytes = (wholeAddress) ? IpRange.wholeAddressBytes : prefixBits / IpRange.bitsPerByte;
    }

    /**
     * Bootstrap used by CallSiteCell.site: it resolves a static method of this class by a name
     * built from bytes and a descriptor decoded elsewhere, then wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle mh = lookup.findStatic(IpRange.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB5.decodeThird("", (byte) 14, 67), IpRange.class.getClassLoader()));
            // asType adapts the found handle to the type the caller asked for, so site's later
            // exact-type check passes only when the two are compatible.
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes an unchecked exception carrying the
            // requested name and type, which site then passes on as it is a RuntimeException
            // wrapped in BootstrapMethodError.
            throw new RuntimeException(Cipher8.decodeSixth("", (byte) 14, 70) + name
                    + Cipher6.decodeThird("", (byte) 14, 67) + type.toString(), e);
        }
    }

    // looked up by name from bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call seed is folded into the DES key, so every index must be requested with the
        // seed its ciphertext was made for.
        long key = seed ^ 0xc ^ 0x7006fdd2dbdbfa13L;
        // Decrypted text is cached per index; only the first request for an index pays for cipher
        // setup and decryption.
        if (IpRange.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Cipher3.decodeSixth("", (byte) 4, 70));
            }
            // The 64-bit key is split big-endian into eight bytes; for example a key of
            // 0x0102030405060708 yields bytes 01, 02, through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Shifting left by byteIndex*8 and then right by 56 isolates byte byteIndex counted
            // from the most significant end.
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                long shifted = key << byteIndex * 8;
                keyBytes[byteIndex] = (byte) (shifted >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the ciphertext is stored Base64-encoded, so it is
            // decoded before doFinal.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            IpRange.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(IpRange.encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return IpRange.decryptedStrings[index];
    }

    /**
     * Throws any Throwable without declaring it, because the cast to the erased type parameter T
     * is not checked at run time.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Each decrypt helper owns one slot of CallSiteCell.cells; this one uses slot 0 and links on
     * first use, caching either the call site or the linkage error.
     */
    private static String decryptSecondPreset(int index, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        new String(new byte[] {}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError e) {
                // A failed link is cached as well, so later calls rethrow the same error instead
                // of retrying the bootstrap.
                linked = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the target type to be exactly (int, long)String, which
            // decryptType supplies when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 1 holds the bootstrap method handle shared by all five decrypt helpers, so it is looked
     * up at most once per class load.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(IpRange.class,
                        "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup exceptions are converted into the matching LinkageError so
                // they fit the cell's error field.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the standard invokedynamic bootstrap shape: Lookup, name and MethodType in, call
     * site returned as Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decryptType() {
        Class<?>[] types = { int.class, long.class };
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same linking pattern as decryptSecondPreset, using slot 2.
     */
    private static String decryptFirstPreset(int index, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        new String(new byte[] {}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decryptThirdPreset(int index, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        new String(new byte[] {}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Uses slot 4; called from the constructor, so every IpRange creation passes through this call
     * site.
     */
    private static String decryptSplitSeparator(int index, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        new String(new byte[] {}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Uses slot 5; only reached when the constructor meets an address that is neither IPv4 nor
     * IPv6.
     */
    private static String decryptErrorPrefix(int index, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        new String(new byte[] {}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    // caches a linked call site or method handle, or the error raised while linking it
    private final static class CallSiteCell {
        /**
         * Six slots, one per cached entry: slots 0, 2, 3, 4 and 5 hold call sites and slot 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(6);

        final Object value;

        /**
         * Non-null only when linking failed; get rethrows it on every access.
         */
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored cell, so when threads race the loser discards its
         * own result and all callers share one winner.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then insists on a CallSite whose
         * target type equals the requested type in args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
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

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then casts its
         * result to the class given in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError already present as cause is returned as is; otherwise the exception type
         * picks the error, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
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
            // The original cause is kept when present, else the reflective exception itself, so
            // the stack trace still shows where the lookup failed.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used so callers can write throw pass(t) and
         * satisfy the compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Static tuning values computed in the static block; each index, mask and seed group is passed
     * to a decrypt helper as index & mask together with the seed.
     */
    private static int splitIndex;

    private static int splitMask;

    private static long splitSeed;

    private static int pairLength;

    private static int addressPartIndex;

    private static int prefixPartIndex;

    private static int defaultPrefix;

    private static int ipv4PartCount;

    private static int ipv4Sentinel;

    private static int ipv4DefaultFlag;

    private static int ipv4TrueFlag;

    private static int ipv6PartCount;

    private static int ipv6Sentinel;

    private static int ipv6DefaultFlag;

    private static int ipv6TrueFlag;

    private static int errorPrefixIndex;

    private static int errorPrefixMask;

    private static long errorPrefixSeed;

    private static int wholeAddressBytes;

    private static int bitsPerByte;

    private static int typeMismatchResult;

    private static int prefixMaskBits;

    private static int bitOffsetMask;

    private static int startIndex;

    private static int zeroFlag;

    private static int matchFlag;

    private static int mismatchFlag;

    private static int alignedPrefixResult;

    /**
     * Cache of plaintexts filled lazily by a, indexed like encryptedStrings.
     */
    private static String[] decryptedStrings;

    /**
     * Base64 ciphertexts filled by initStrings; a reads them at the same index it caches into
     * decryptedStrings.
     */
    private static String[] encryptedStrings;

    private static int decryptedCount;

    private static int encryptedCount;

    private static int secondPresetIndex;

    private static int secondPresetMask;

    private static long secondPresetSeed;

    private static int firstPresetIndex;

    private static int firstPresetMask;

    private static long firstPresetSeed;

    private static int thirdPresetIndex;

    private static int thirdPresetMask;

    private static long thirdPresetSeed;

    private static long desKeySeed;

    static {
        // Every constant is assigned before the arrays, initStrings and the presets below, because
        // those steps read them.
        splitIndex = Integer.reverse(0);
        splitMask = (-1 >>> 52 | -1 << -52) & ~0;
        splitSeed = Long.reverse(-6363545469883484770L);
        pairLength = Integer.reverse(1073741824);
        addressPartIndex = Integer.reverse(0);
        prefixPartIndex = (131072 >>> 113 | 131072 << ~113 + 1) & ~0;
        defaultPrefix = Integer.reverse(-1);
        ipv4PartCount = (268435456 >>> 155 | 268435456 << ~155 + 1) & ~0;
        ipv4Sentinel = Integer.reverse(67108864);
        ipv4DefaultFlag = (256 >>> 8 | 256 << -8) & ~0;
        ipv4TrueFlag = Integer.reverse(0);
        ipv6PartCount = Integer.reverse(1073741824);
        ipv6Sentinel = Integer.reverse(16777216);
        ipv6DefaultFlag = Integer.reverse(Integer.MIN_VALUE);
        ipv6TrueFlag = 0 >>> 183 | 0 << -183;
        errorPrefixIndex = (16777216 >>> 24 | 16777216 << -24) & ~0;
        errorPrefixMask = -1 >>> 162 | -1 << ~162 + 1;
        errorPrefixSeed = Long.reverse(-6363545469883484770L);
        wholeAddressBytes = Integer.reverse(-1);
        bitsPerByte = (16 >>> 1 | 16 << -1) & ~0;
        typeMismatchResult = (0 >>> 179 | 0 << ~179 + 1) & ~0;
        prefixMaskBits = (-1073741761 >>> 182 | -1073741761 << ~182 + 1) & ~0;
        bitOffsetMask = Integer.reverse(-536870912);
        startIndex = Integer.reverse(0);
        zeroFlag = (0 >>> 147 | 0 << -147) & ~0;
        matchFlag = 512 >>> 9 | 512 << ~9 + 1;
        mismatchFlag = (0 >>> 235 | 0 << ~235 + 1) & ~0;
        alignedPrefixResult = Integer.reverse(Integer.MIN_VALUE);
        decryptedCount = (1310720 >>> 242 | 1310720 << -242) & ~0;
        encryptedCount = 20971520 >>> 214 | 20971520 << ~214 + 1;
        secondPresetIndex = 2097152 >>> 244 | 2097152 << ~244 + 1;
        secondPresetMask = (-1 >>> 121 | -1 << -121) & ~0;
        secondPresetSeed = Long.reverse(-6363545469883484770L);
        firstPresetIndex = (-1073741824 >>> 222 | -1073741824 << -222) & ~0;
        firstPresetMask = (-1 >>> 150 | -1 << ~150 + 1) & ~0;
        firstPresetSeed = Long.reverse(-6363545469883484770L);
        thirdPresetIndex = Integer.reverse(536870912);
        thirdPresetMask = Integer.reverse(-1);
        thirdPresetSeed = Long.reverse(-6363545469883484770L);
        // The arrays must exist before initStrings writes into encryptedStrings and before any
        // decrypt helper caches into decryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        // The presets come last since each construction decrypts its own text and the separator
        // through the call sites.
        try {
            secondPreset = new IpRange(decryptSecondPreset(IpRange.secondPresetIndex & IpRange.secondPresetMask, IpRange.secondPresetSeed));
            firstPreset = new IpRange(decryptFirstPreset(IpRange.firstPresetIndex & IpRange.firstPresetMask, IpRange.firstPresetSeed));
            thirdPreset = new IpRange(decryptThirdPreset(IpRange.thirdPresetIndex & IpRange.thirdPresetMask, IpRange.thirdPresetSeed));
        } catch (UnknownHostException e) {
            // Wrapping the UnknownHostException makes class initialization fail with
            // ExceptionInInitializerError, leaving the class unusable.
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills encryptedStrings from other decoder classes; the cipher built here is initialized but
     * its result is not used by the loop.
     */
    private static void initStrings() {
        try {
            desKeySeed = 8768000269140364777L;
            // Same key derivation as in a, with the stored seed in place of the per-call one.
            long key = desKeySeed ^ 0x7006fdd2dbdbfa13L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                long shifted = key << byteIndex * 8;
                keyBytes[byteIndex] = (byte) (shifted >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With a single pass only case 0 runs, so slots 0 to 4 of encryptedStrings are filled
            // from the first group of decoders.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = StringDecoderK.decodeSecond("", (byte) 100, 66);
                        encryptedStrings[1] = Cipher20.decodeFirst("", (byte) 100, 65);
                        encryptedStrings[2] = ErrorTextDecoder.decodeSecond("", (byte) 100, 66);
                        encryptedStrings[3] = StringDecoderB5.decodeFirst("", (byte) 100, 65);
                        encryptedStrings[4] = StringDecoderF.decodeFirst("", (byte) 100, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ProtocolStrings.decodeSecond("", (byte) 100, 66);
                        encryptedStrings[1] = Cipher22.decodeFourth("", (byte) 100, 68);
                        encryptedStrings[2] = Cipher16.decodeSecond("", (byte) 100, 66);
                        encryptedStrings[3] = Cipher7.decodeThird("", (byte) 100, 67);
                        encryptedStrings[4] = DebugMessages.decodeFourth("", (byte) 100, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC.decodeFourth("", (byte) 100, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = Cipher1.decodeFourth("", (byte) 100, 68);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, escapes unchanged and aborts class initialization.
            throw rethrow(throwable);
        }
    }

}
