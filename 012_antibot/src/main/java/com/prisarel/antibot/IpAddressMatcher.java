/*
 * Matches IP addresses against either a single address or an address-plus-prefix network, and
 * keeps its literal strings as Base64 ciphertext that is decrypted on demand. The static
 * initializer sets the numeric constants, fills the encoded table through initStrings, then builds
 * three sample matchers whose address text comes from the decryptSite methods. Each decryptSite
 * method links a MutableCallSite once through bootstrap, which binds it to the static method a,
 * and caches either the site or the linkage error in a CallSiteLinker slot. The constructor parses
 * the text and decides between exact and prefix matching, and matches compares raw address bytes
 * accordingly. initStrings must run before any decryptSite call, because a reads encodedStrings.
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
 * Instances never change after construction: all four instance fields are final and are set only
 * in the constructor.
 */
public class IpAddressMatcher {

    /**
     * The parsed base address; its runtime class decides which address family matches will compare
     * against.
     */
    private final InetAddress address;
    /**
     * Prefix length in bits read after the separator, or defaultPrefix when the text does not
     * split into pairSplitCount parts.
     */
    private final int prefixLength;
    /**
     * When true, matches compares whole addresses with equals and ignores prefixLength and
     * prefixBytes.
     */
    private final boolean exactMatch;
    /**
     * Count of leading whole bytes that must be equal, computed as prefixLength / bitsPerByte;
     * with a divisor of 8, a prefix of 20 gives 2 whole bytes and leaves the rest to the mask
     * step.
     */
    private final int prefixBytes;

    /**
     * Built in the static initializer from decrypted address text; if the text cannot be resolved,
     * class initialization fails.
     */
    public static final IpAddressMatcher sampleMatcherA;
    public static final IpAddressMatcher sampleMatcherB;
    public static final IpAddressMatcher sampleMatcherC;

    /**
     * Base64 ciphertext per index, filled by initStrings and read by a.
     */
    private static final String[] encodedStrings;
    /**
     * Plaintext cache per index; a null entry means a has not decrypted that index yet.
     */
    private static final String[] decodedStrings;

    /**
     * Seed assigned in initStrings and XORed with the same fixed mask that a uses when it builds
     * its key.
     */
    private static long stringKey;

    /**
     * context & splitMask forms the index the constructor passes to decryptSite3 to obtain its
     * split separator.
     */
    private static int context = Integer.reverse(0);
    private static int splitMask = -1 >>> 119 | -1 << ~119 + 1;

    private static long splitSeed;
    /**
     * Part count that marks the text as address plus prefix; addressIndex and prefixIndex pick the
     * two parts.
     */
    private static int pairSplitCount;
    private static int addressIndex;
    private static int prefixIndex;
    private static int defaultPrefix;
    /**
     * IPv4 rules used by the constructor: part count, full-length prefix, and the flags whose
     * lowest bit becomes exactMatch.
     */
    private static int ipv4PartCount;
    private static int ipv4MaxPrefix;
    private static int ipv4ExactFlag;
    private static int ipv4PrefixFlag;
    /**
     * IPv6 counterparts of the IPv4 constants above, used the same way.
     */
    private static int ipv6PartCount;
    private static int ipv6PrefixLimit;
    private static int ipv6ExactFlag;
    private static int ipv6PrefixFlag;
    /**
     * Arguments for decryptSite4, which supplies the message prefix for an unsupported address
     * class.
     */
    private static int errorCode;
    private static int errorSeed;
    private static long errorPrefixSeed;
    private static int exactBytes;
    private static int bitsPerByte;
    /**
     * Result returned when the two addresses belong to different InetAddress subclasses.
     */
    private static int classMismatchFlag;
    /**
     * prefixMask is shifted by prefixLength & bitShift to build the partial-byte mask in matches.
     */
    private static int prefixMask;
    private static int bitShift;
    private static int startIndex;
    /**
     * Result flags for the outcomes of matches; some are reduced to their lowest bit before use.
     */
    private static int mismatchFlag;
    private static int sameNetworkFlag;
    private static int differentNetworkFlag;
    private static int unprefixedFlag;
    private static int decodedCapacity;
    private static int encodedCapacity;
    /**
     * Index and seed arguments for the three sample matchers, combined with XOR or AND at the call
     * sites below.
     */
    private static int sampleCodeA;
    private static long sampleSeedA;
    private static long sampleSeedB;
    private static int ipv4SeedCode;
    private static int ipv4SeedMask;
    private static long seedKey;
    private static int sampleCodeC;
    private static int sampleCodeB;
    private static long sampleSeedC;

    static {
        // Assignments run in textual order, and each constant must be set before initStrings and
        // the sample constructors read it, because unset static ints read as zero.
        splitSeed = Long.reverse(-7599894203394757474L);
        pairSplitCount = 4 >>> 193 | 4 << -193;
        addressIndex = 0 >>> 199 | 0 << ~199 + 1;
        prefixIndex = Integer.reverse(Integer.MIN_VALUE);
        defaultPrefix = (-1 >>> 245 | -1 << ~245 + 1) & ~0;
        ipv4PartCount = Integer.reverse(1073741824);
        ipv4MaxPrefix = (4096 >>> 135 | 4096 << -135) & ~0;
        ipv4ExactFlag = Integer.reverse(Integer.MIN_VALUE);
        ipv4PrefixFlag = (0 >>> 231 | 0 << ~231 + 1) & ~0;
        ipv6PartCount = 8 >>> 98 | 8 << -98;
        ipv6PrefixLimit = Integer.reverse(16777216);
        ipv6ExactFlag = Integer.reverse(Integer.MIN_VALUE);
        ipv6PrefixFlag = 0 >>> 246 | 0 << -246;
        errorCode = 512 >>> 169 | 512 << ~169 + 1;
        errorSeed = Integer.reverse(-1);
        errorPrefixSeed = Long.reverse(-7599894203394757474L);
        exactBytes = -1 >>> 44 | -1 << ~44 + 1;
        bitsPerByte = (2 >>> 62 | 2 << ~62 + 1) & ~0;
        classMismatchFlag = (0 >>> 104 | 0 << -104) & ~0;
        prefixMask = (-268435441 >>> 52 | -268435441 << ~52 + 1) & ~0;
        bitShift = 14 >>> 1 | 14 << ~1 + 1;
        startIndex = (0 >>> 209 | 0 << ~209 + 1) & ~0;
        mismatchFlag = Integer.reverse(0);
        sameNetworkFlag = Integer.reverse(Integer.MIN_VALUE);
        differentNetworkFlag = Integer.reverse(0);
        unprefixedFlag = 268435456 >>> 124 | 268435456 << -124;
        decodedCapacity = Integer.reverse(-1610612736);
        encodedCapacity = (335544320 >>> 122 | 335544320 << -122) & ~0;
        sampleCodeA = Integer.reverse(1073741824);
        sampleSeedA = Long.reverse(6379279039963262110L);
        sampleSeedB = Long.reverse(-3602879701896396800L);
        ipv4SeedCode = Integer.reverse(-1073741824);
        ipv4SeedMask = -1 >>> 223 | -1 << ~223 + 1;
        seedKey = Long.reverse(-7599894203394757474L);
        sampleCodeC = Integer.reverse(536870912);
        sampleCodeB = -1 >>> 24 | -1 << ~24 + 1;
        sampleSeedC = Long.reverse(-7599894203394757474L);
        // Both arrays must exist before initStrings writes into them; it writes indices 0 to 4, so
        // encodedCapacity must be at least 5.
        decodedStrings = new String[decodedCapacity];
        encodedStrings = new String[encodedCapacity];
        // Must come before the sample matchers, because their constructors reach a through
        // decryptSite3, and a reads encodedStrings.
        initStrings();
        try {
            // Each int is used by a as a table index and each long as its key seed, after passing
            // through a linked call site.
            sampleMatcherA = new IpAddressMatcher(decryptSite0(sampleCodeA, sampleSeedA ^ sampleSeedB));
            sampleMatcherB = new IpAddressMatcher(decryptSite1(ipv4SeedCode & ipv4SeedMask, seedKey));
            sampleMatcherC = new IpAddressMatcher(decryptSite2(sampleCodeC & sampleCodeB, sampleSeedC));
        } catch (UnknownHostException e) {
            // UnknownHostException is checked, so it is wrapped to leave the initializer, which
            // leaves the class unusable.
            throw new RuntimeException(e);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap method finds it by the name "a"
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key for this index comes from the caller's seed XORed with two constants, so
        // different seeds give different keys.
        long key = seed ^ 0x73L ^ 0xa6cf3ac70681989eL;
        // Decryption runs only while the slot is empty; two threads on first use may both decrypt
        // and store the same text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any lookup failure becomes an unchecked RuntimeException whose message comes
                // from StringGuard.
                throw new RuntimeException(StringGuard.restore("", (byte) 4, 70));
            }
            DESKeySpec desKeySpec;
            // Unpacks the 64-bit key big-endian: byte i is the key shifted left by 8*i and then
            // right by 56, so a key 0x0102030405060708 yields bytes 01 through 08.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte) (key << i * 8 >>> 56);
            }
            desKeySpec = new DESKeySpec(keyData);
            // Mode 2 is Cipher.DECRYPT_MODE, with an 8-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and caches the UTF-8 text, so later
            // calls skip the cipher work.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public boolean matches(InetAddress address) {
        // Addresses of different classes, such as IPv4 against IPv6, are never compared byte by
        // byte.
        if (!this.address.getClass().equals(address.getClass())) {
            return classMismatchFlag != 0;
        }
        // InetAddress.equals compares the raw address, so an exact matcher returns here before any
        // prefix work.
        if (this.exactMatch) {
            return address.equals(this.address);
        }
        byte[] addressBytes = address.getAddress();
        byte[] thisAddressBytes = this.address.getAddress();
        // Mask for the byte that follows the whole prefix bytes, taken from prefixMask shifted by
        // prefixLength masked with bitShift and narrowed to a byte; zero means no partial byte is
        // checked.
        byte mask = (byte) (prefixMask >> (this.prefixLength & bitShift));
        // Each of the first prefixBytes bytes must be equal, and the first difference returns
        // mismatchFlag.
        for (int i = startIndex; i < this.prefixBytes; ++i) {
            if (addressBytes.length < i || thisAddressBytes.length < i || addressBytes[i] != thisAddressBytes[i]) {
                return mismatchFlag != 0;
            }
        }
        // Reached only when all whole bytes matched; it reads index prefixBytes, so that byte must
        // exist in both arrays.
        if (mask != 0) {
            return (addressBytes[this.prefixBytes] & mask) == (thisAddressBytes[this.prefixBytes] & mask) ? (sameNetworkFlag & 1) != 0 : (differentNetworkFlag & 1) != 0;
        }
        // The prefix ends on a byte boundary and every whole byte matched.
        return unprefixedFlag != 0;
    }

    public IpAddressMatcher(String address) throws UnknownHostException {
        // String.split treats the decrypted separator as a regular expression, not as literal
        // text.
        String[] split = address.split(decryptSite3(context & splitMask, splitSeed));
        String realAddress;
        // Only text that splits into exactly pairSplitCount parts is read as address plus prefix;
        // a non-numeric prefix makes parseInt throw NumberFormatException.
        if (split.length == pairSplitCount) {
            realAddress = split[addressIndex];
            this.prefixLength = Integer.parseInt(split[prefixIndex]);
        } else {
            // Otherwise the whole text is the address and defaultPrefix applies.
            realAddress = address;
            this.prefixLength = defaultPrefix;
        }
        // getByName parses numeric text directly but may do a DNS lookup for host names, and it
        // throws UnknownHostException when resolution fails.
        this.address = InetAddress.getByName(realAddress);
        if (this.address instanceof Inet4Address) {
            // Exactness is chosen from the part count and the family's full-length prefix
            // constant; only the lowest bit of the chosen flag is used.
            this.exactMatch = split.length == ipv4PartCount && this.prefixLength != ipv4MaxPrefix ? (ipv4PrefixFlag & 1) != 0 : (ipv4ExactFlag & 1) != 0;
        } else if (this.address instanceof Inet6Address) {
            this.exactMatch = split.length == ipv6PartCount && this.prefixLength != ipv6PrefixLimit ? (ipv6PrefixFlag & 1) != 0 : (ipv6ExactFlag & 1) != 0;
        } else {
            // Any other InetAddress subclass is rejected, and the message is the decrypted text
            // followed by the class name.
            throw new IllegalArgumentException(decryptSite4(errorCode & errorSeed, errorPrefixSeed) + this.address.getClass().getCanonicalName());
        }
        // For exact matchers, matches returns before it reads prefixBytes, so exactBytes only
        // fills the final field in that case.
        this.prefixBytes = this.exactMatch ? exactBytes : this.prefixLength / bitsPerByte;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested call-site type; a mismatch throws
            // here and is wrapped with name and type below.
            return new MutableCallSite(lookup.findStatic(IpAddressMatcher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringShield.reveal("", (byte) 55, 68), IpAddressMatcher.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringCloak.reveal("", (byte) 55, 68) + name + StringMask.decipher("", (byte) 55, 66) + type.toString(), e);
        }
    }

    // Fills the encoded string table used by the string decryption
    private static void initStrings() {
        try {
            // The seed is fixed here, so each run derives the same key material.
            stringKey = 8734546996595253530L;
            long key = stringKey ^ 0xa6cf3ac70681989eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] array = new byte[8];
            array[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec key2 = new DESKeySpec(array);
            cipher.init(2, secretKeyFactory.generateSecret(key2), new IvParameterSpec(new byte[8]));
            // count is 1, so only case 0 runs, and it fills encodedStrings indices 0 to 4.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringVault.restore("", (byte) 122, 70);
                        encodedStrings[1] = StringCloak.decipher("", (byte) 122, 66);
                        encodedStrings[2] = StringVault.reveal("", (byte) 122, 68);
                        encodedStrings[3] = StringSafe.unscramble("", (byte) 122, 69);
                        encodedStrings[4] = StringGuard.unscramble("", (byte) 122, 69);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringLock.reveal("", (byte) 122, 68);
                        encodedStrings[1] = StringVault.decipher("", (byte) 122, 66);
                        encodedStrings[2] = StringSeal.unmask("", (byte) 122, 67);
                        encodedStrings[3] = StringVeil.decode("", (byte) 122, 65);
                        encodedStrings[4] = StringWrap.restore("", (byte) 122, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringBox.unscramble("", (byte) 122, 69);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringBox.decipher("", (byte) 122, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets checked cipher exceptions leave this method without being declared.
            throw rethrow(t);
        }
    }

    /**
     * T erases to Throwable, so the cast is unchecked and the original exception propagates
     * unchanged; the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Slot 0 is linked on first use through bootstrapHandle, and a LinkageError is stored instead,
     * so later calls rethrow the same error; invokeExact needs the (int, long) to String types to
     * match the target exactly.
     */
    private static String decryptSite0(int a0, long k) {
        CallSiteLinker site = CallSiteLinker.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                site = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(a0, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle itself, shared by every decryptSite method.
        CallSiteLinker handle = CallSiteLinker.cells.get(1);
        if (handle == null) {
            try {
                handle = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(IpAddressMatcher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure converts reflective exceptions into a LinkageError, so the cached cell
                // only ever holds an Error.
                handle = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError linkageError) {
                handle = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // The call-site type (int, long) returning String, which site checks against the
        // bootstrapped target.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int a0, long k) {
        // Same linking pattern as decryptSite0, using slot 2.
        CallSiteLinker site = CallSiteLinker.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                site = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(a0, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite2(int a0, long k) {
        // Same linking pattern, using slot 3.
        CallSiteLinker site = CallSiteLinker.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                site = CallSiteLinker.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(a0, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite3(int a0, long k) {
        // Same linking pattern, using slot 4; the constructor relies on this site for its
        // separator.
        CallSiteLinker site = CallSiteLinker.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                site = CallSiteLinker.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(a0, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite4(int a0, long k) {
        // Same linking pattern, using slot 5, for the unsupported-class message.
        CallSiteLinker site = CallSiteLinker.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                site = CallSiteLinker.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(a0, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * One cached linking outcome per slot: either a value or the LinkageError raised while
     * producing it.
     */
    private static final class CallSiteLinker {

        /**
         * Six slots: 0 and 2 to 5 for the decrypt sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            // compareAndSet installs a cell only into an empty slot, so threads that race on first
            // use all get back whichever cell was stored first.
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is rethrown on every call, not only the first.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap receives lookup, name and type; its result must be a CallSite
                // whose target type equals args[2], the requested type.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup, then
                // passes its result through an identity handle for the class in args[2], which
                // casts it to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the type is chosen by exception
            // class, later checks override earlier ones, and IncompatibleClassChangeError is the
            // default.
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
            // The cause is the original exception's cause when present, or else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same unchecked-throw pattern as rethrow, used by the decryptSite methods to pass
            // invocation failures on unchanged.
            throw (T) t;
        }
    }
}
