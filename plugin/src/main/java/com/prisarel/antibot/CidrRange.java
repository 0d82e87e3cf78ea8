/*
 * Parses a CIDR string into a network address plus prefix length and tests whether an InetAddress
 * falls inside that range. It compares whole leading bytes, then the masked bits of one further
 * byte. Some text it needs is fetched by index from a string table: the split delimiter, an
 * error-message prefix and the three preset ranges. The table is filled during class
 * initialization and decrypted on demand through method-handle call sites. Each call site is
 * linked once and kept in a shared atomic array. Static initialization must allocate both arrays
 * and fill the encoded table before the presets are built.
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

public class CidrRange {

    /**
     * The index is masked and paired with delimSeed to pick the table entry the constructor uses
     * as the split pattern.
     */
    static int delimIndex = (0 >>> 30 | 0 << -30) & ~0;
    static int delimMask = -1 >>> 130 | -1 << ~130 + 1;
    static long delimSeed;
    static int splitPartCount;
    static int addressPartIndex;
    static int prefixPartIndex;
    static int defaultPrefix;
    static int ipv4PartCount;
    static int ipv4DefaultPrefix;
    static int ipv4SingleBit;
    static int ipv4MultiBit;
    static int ipv6PartCount;
    static int ipv6DefaultPrefix;
    static int ipv6SingleBit;
    static int ipv6MultiBit;
    /**
     * errIndex, errMask and errSeed select the text that prefixes the exception message for an
     * address that is neither IPv4 nor IPv6.
     */
    static int errIndex;
    static int errMask;
    static long errSeed;
    static int allBytes;
    static int bitsPerByte;
    /**
     * matches() turns each of these result fields into a boolean by testing them against zero, or
     * their low bit, so its outcome for every branch depends on these values.
     */
    static int typeMismatchResult;
    static int maskBase;
    static int maskShiftMask;
    static int firstByte;
    static int bytesDifferResult;
    static int partialMatchResult;
    static int partialMismatchResult;
    static int zeroMaskResult;
    static int decodedSize;
    static int encodedSize;
    /**
     * The index and seed pairs below select the table entries for the three preset ranges; some
     * seeds are combined by XOR before decoding.
     */
    static int indexA;
    static long seedA;
    static long seedAMask;
    static int indexB;
    static int indexBMask;
    static long seedB;
    static int indexC;
    static long seedCMask;
    static long seedCMaskTwo;
    /**
     * decodedStrings caches plaintext by index and starts all null; encodedStrings holds the
     * Base64 input for the same indexes.
     */
    static String[] decodedStrings;
    static String[] encodedStrings;
    static long keySeed;

    /**
     * Built during class loading; resolving any of them can fail, which aborts class
     * initialization.
     */
    public static final CidrRange rangeA;
    public static final CidrRange rangeB;
    public static final CidrRange rangeC;

    static {
        delimSeed = Long.reverse(5801656819270198495L);
        splitPartCount = 512 >>> 40 | 512 << -40;
        addressPartIndex = 0 >>> 106 | 0 << ~106 + 1;
        prefixPartIndex = Integer.reverse(Integer.MIN_VALUE);
        defaultPrefix = (-1 >>> 6 | -1 << -6) & ~0;
        ipv4PartCount = Integer.reverse(1073741824);
        ipv4DefaultPrefix = (4194304 >>> 17 | 4194304 << -17) & ~0;
        ipv4SingleBit = 4 >>> 226 | 4 << ~226 + 1;
        ipv4MultiBit = Integer.reverse(0);
        ipv6PartCount = 1 >>> 127 | 1 << -127;
        ipv6DefaultPrefix = 33554432 >>> 242 | 33554432 << -242;
        ipv6SingleBit = Integer.reverse(Integer.MIN_VALUE);
        ipv6MultiBit = Integer.reverse(0);
        errIndex = Integer.reverse(Integer.MIN_VALUE);
        errMask = (-1 >>> 80 | -1 << ~80 + 1) & ~0;
        errSeed = Long.reverse(5801656819270198495L);
        allBytes = (-1 >>> 39 | -1 << ~39 + 1) & ~0;
        bitsPerByte = (2048 >>> 200 | 2048 << -200) & ~0;
        typeMismatchResult = 0 >>> 69 | 0 << ~69 + 1;
        maskBase = (33423360 >>> 201 | 33423360 << -201) & ~0;
        maskShiftMask = (117440512 >>> 120 | 117440512 << -120) & ~0;
        firstByte = (0 >>> 246 | 0 << -246) & ~0;
        bytesDifferResult = Integer.reverse(0);
        partialMatchResult = (128 >>> 7 | 128 << -7) & ~0;
        partialMismatchResult = (0 >>> 247 | 0 << ~247 + 1) & ~0;
        zeroMaskResult = Integer.reverse(Integer.MIN_VALUE);
        decodedSize = 655360 >>> 177 | 655360 << ~177 + 1;
        encodedSize = Integer.reverse(-1610612736);
        indexA = (1 >>> 95 | 1 << -95) & ~0;
        seedA = Long.reverse(-2557024089129442081L);
        seedAMask = Long.reverse(-8358680908399640576L);
        indexB = 201326592 >>> 250 | 201326592 << -250;
        indexBMask = (-1 >>> 138 | -1 << -138) & ~0;
        seedB = Long.reverse(5801656819270198495L);
        indexC = Integer.reverse(536870912);
        seedCMask = Long.reverse(-2557024089129442081L);
        seedCMaskTwo = Long.reverse(-8358680908399640576L);
        // The arrays must exist before loadEncodedStrings writes into encodedStrings, and that
        // table must be filled before the presets below are decoded.
        decodedStrings = new String[decodedSize];
        encodedStrings = new String[encodedSize];
        loadEncodedStrings();
        try {
            // Each preset goes through its own decodeLinked method, so each one links and caches a
            // separate call site cell.
            rangeA = new CidrRange(decodeLinked0(indexA, seedA ^ seedAMask));
            rangeB = new CidrRange(decodeLinked1(indexB & indexBMask, seedB));
            rangeC = new CidrRange(decodeLinked2(indexC, seedCMask ^ seedCMaskTwo));
        } catch (UnknownHostException t) {
            // Wrapping in an unchecked exception makes the failure surface as an
            // ExceptionInInitializerError on first use of the class.
            throw new RuntimeException(t);
        }
    }

    /**
     * The four fields are set once in the constructor; fullBytes is the count of leading bytes
     * that must match exactly.
     */
    final InetAddress network;
    final int prefixLength;
    final int fullBytes;
    final boolean singleHost;

    /**
     * String.split treats the decoded delimiter as a regular expression. If the split does not
     * give exactly splitPartCount pieces, the whole input is taken as the address with the default
     * prefix. A non-numeric prefix throws NumberFormatException. InetAddress.getByName may resolve
     * a host name as well as parse a literal, and throws UnknownHostException on failure.
     */
    public CidrRange(String cidrRange) throws UnknownHostException {
        // split into the address and an optional prefix length
        String[] split = cidrRange.split(decodeLinked3(delimIndex & delimMask, delimSeed));
        String address;
        if (split.length == splitPartCount) {
            address = split[addressPartIndex];
            prefixLength = Integer.parseInt(split[prefixPartIndex]);
        } else {
            address = cidrRange;
            prefixLength = defaultPrefix;
        }

        // get ip network address
        network = InetAddress.getByName(address);

        // decide whether only the exact address is matched
        if (network instanceof Inet4Address) {
            // The flag's low bit is chosen by whether the split count and prefix take the
            // given-prefix branch, so a missing prefix or the family's default prefix yields
            // ipv4SingleBit's answer.
            singleHost = split.length == ipv4PartCount
                    && prefixLength != ipv4DefaultPrefix
                    ? (ipv4MultiBit & 1) != 0 : (ipv4SingleBit & 1) != 0;
        } else if (network instanceof Inet6Address) {
            singleHost = split.length == ipv6PartCount
                    && prefixLength != ipv6DefaultPrefix
                    ? (ipv6MultiBit & 1) != 0 : (ipv6SingleBit & 1) != 0;
        } else {
            // Reached only for an InetAddress subclass other than the two families; the message
            // gets the concrete class name.
            throw new IllegalArgumentException(decodeLinked4(errIndex & errMask, errSeed) + network.getClass().getCanonicalName());
        }
        // Integer division drops leftover prefix bits; matches() checks those through the
        // partial-byte mask at index fullBytes.
        fullBytes = singleHost ? allBytes : prefixLength / bitsPerByte;
    }

    // bootstrap that links the call sites to the string decoder
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static decoder in this class by a one-byte name and a descriptor from
        // DescriptorText, then adapts it with asType to the requested call type. Any lookup or
        // adaptation error becomes a RuntimeException whose message includes the site name and
        // type.
        try {
            return new MutableCallSite(lookup.findStatic(CidrRange.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.resolve("",
                    (byte) 71, 68), CidrRange.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkFailureText.unwrap("",
                    (byte) 71, 66) + name + LinkTypeText.decode("", (byte) 71, 65)
                    + type.toString(), e);
        }
    }

    // decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the seed, so every index decoded with the same seed uses the
        // same key.
        long key = seed ^ 0x31L ^ 0x941e3efb38674ea4L;
        // Decryption happens only on a cache miss; later calls for that index return the stored
        // string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherFailureText.restore("",
                        (byte) 25, 70));
            }
            // The 64-bit key is split into eight bytes, most significant first. For i = 1,
            // shifting left by 8 drops the top byte, and >>> 56 leaves the next one.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, and read as UTF-8 before caching.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Addresses of a different family never reach the byte comparison; the answer then comes from
     * typeMismatchResult.
     */
    public boolean matches(InetAddress address) {
        // check if the same ip type
        if (!network.getClass().equals(address.getClass())) {
            return typeMismatchResult != 0;
        }

        // a single host only matches itself
        if (singleHost) {
            // Single-host ranges skip masking and rely on InetAddress equality.
            return address.equals(network);
        }

        // get address bytes
        byte[] a = address.getAddress();
        byte[] b = network.getAddress();

        // Masking with maskShiftMask keeps only the low bits of the prefix length, so the shift
        // reflects the bits left after the full bytes. The byte cast keeps the low eight bits of
        // the shifted value.
        byte mask = (byte) (maskBase >> (prefixLength & maskShiftMask));

        // check full bytes.
        for (int i = firstByte; i < fullBytes; i++) {
            // The first differing byte ends the check at once.
            if (a[i] != b[i]) {
                return bytesDifferResult != 0;
            }
        }

        // check partial byte.
        if (mask != 0) {
            // Only the bits selected by mask are compared in the byte just past the full bytes.
            return (a[fullBytes] & mask) == (b[fullBytes] & mask) ? (partialMatchResult & 1) != 0 : (partialMismatchResult & 1) != 0;
        }
        // A zero mask means no bits remain after the full bytes, so the result is decided here.
        return zeroMaskResult != 0;
    }

    static void loadEncodedStrings() {
        try {
            // The key is this seed XORed with the same constant that a() also mixes in.
            keySeed = -349791212858392261L;
            long key = keySeed ^ 0x941e3efb38674ea4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count set to 1, the loop runs only step 0, which fills entries 0 to 4 from the
            // pool text helpers.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = FirstPoolText.restore("",
                                (byte) 90, 70);
                        encodedStrings[1] = SecondPoolText.decode("",
                                (byte) 90, 65);
                        encodedStrings[2] = ThirdPoolText.decode("",
                                (byte) 90, 65);
                        encodedStrings[3] = FourthPoolText.resolve("",
                                (byte) 90, 68);
                        encodedStrings[4] = FifthPoolText.expand("",
                                (byte) 90, 69);
                        break;
                    case 1:
                        encodedStrings[0] = AltFirstPoolText.decode("",
                                (byte) 90, 65);
                        encodedStrings[1] = AltSecondPoolText.expand("",
                                (byte) 90, 69);
                        encodedStrings[2] = AltThirdPoolText.resolve("",
                                (byte) 90, 68);
                        encodedStrings[3] = LinkTypeText.restore("",
                                (byte) 90, 70);
                        encodedStrings[4] = AltFifthPoolText.resolve("",
                                (byte) 90, 68);
                        break;
                    case 2:
                        encodedStrings[0] = AltFifthPoolText.restore("",
                                (byte) 90, 70);
                        break;
                    case 4:
                        encodedStrings[0] = FifthPoolText.expand("",
                                (byte) 90, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Anything thrown, checked or not, is rethrown unchanged through rethrow rather than
            // wrapped.
            throw rethrow(undeclared);
        }
    }

    /**
     * The unchecked cast to T is erased at runtime, so the original throwable propagates as is.
     * The RuntimeException return type lets callers write throw so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // each decodeLinked method links its call site once, then invokes the decoder through it
    private static String decodeLinked0(int index, long seed) {
        // Cell 0 holds this method's call site. The first call bootstraps it with an empty name
        // and the (int, long) to String type. A LinkageError is stored instead, so later calls
        // rethrow that same error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape; the cast and argument types
            // here supply it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all five decodeLinked methods; the other cells
     * each hold one call site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CidrRange.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup errors are turned into the matching LinkageError so they can
                // be stored and rethrown like any other link failure.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking scheme as decodeLinked0, kept in cell 2.
     */
    private static String decodeLinked1(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, kept in cell 3.
     */
    private static String decodeLinked2(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, kept in cell 4; the constructor uses this one for the split delimiter.
     */
    private static String decodeLinked3(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, kept in cell 5; used only for the unknown-family error message.
     */
    private static String decodeLinked4(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Each entry holds either a linked value or the LinkageError from linking it, never replaced
     * once stored.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            // Six cells: one for the bootstrap handle and one per decodeLinked method.
            cells = new AtomicReferenceArray(6);
        }

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell. Reading the cell back means a thread
         * that loses a race gets the winner's entry, not its own.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again on every access instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Errors from the bootstrap pass through unchanged; other throwables become
         * BootstrapMethodError. The result must be a CallSite whose target type equals
         * arguments[2], the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. Its result is
         * passed through an identity handle for the class in arguments[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError
         * by default. The original cause, or the exception itself, is attached.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrow in the outer class, so the invoked target's
         * exceptions reach callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
