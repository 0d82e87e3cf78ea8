/*
 * Builds address matchers that test whether an InetAddress equals one address or shares a leading
 * run of bits with it. The constructor splits its input with a pattern string, resolves the
 * address part, and picks either an exact comparison or a byte-plus-mask comparison, which matches
 * then applies. The strings the class needs are stored encoded: the static initializer fills
 * encryptedStrings, and each linkSite method links a call site, once, through bootstrap to the
 * decoding method a. CallSiteLinker keeps each linked handle, or the LinkageError that linking
 * raised, in its own cell, so later calls reuse it. The static initializer must run these steps in
 * order before LOCAL_RANGE, ANY_ADDRESS and PRIVATE_RANGE can be built.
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

public class IpSubnetMatcher {

    private static long splitKeyB;
    private static int stringCellCount;
    private static int byteMaskShift;
    private static int localCellCount;
    private static int fullPrefixBits;
    private static long splitKeyC;
    private static int privateSeedB;
    private static int prefixIndex;
    private static int bitMismatchFlag;
    private static int defaultPrefix;
    private static int byteMaskTable;
    /**
     * Encoded, Base64 text for each string cell, filled by initDecryptedStrings and read by a.
     */
    private static String[] encryptedStrings;
    private static int ipv4ExactFlag;
    private static int startByteIndex;
    private static long ipv4KeyA;

    private static int ipv6PartCount;
    private static int lengthMismatchResult;
    private static int ipv6ExactFlag;
    private static long splitKeyA;
    private static int partialMatchFlag;
    private static int ipv4ExcludedPrefix;
    private static long decryptKey;
    private static int localSeedA;
    private static int bitsPerByte;
    private static int ipv6ExcludedPrefix;
    private static int ipv6SeedA;
    private static int privateSeedA;
    private static long ipv4KeyB;

    private static int localSeedB;
    private static int mismatchResult;
    private static long ipv4KeyC;
    private static int ipv6TypeCode;
    private static int ipv4PartCount;
    private static int ipv6ExactMask;

    private static int ipv4ExactMask;
    private static long ipv6KeyA;
    private static int ipv4PartCountAlt;
    /**
     * Decoded strings by cell index, filled lazily by a; a null slot means that cell has not been
     * decoded yet.
     */
    private static String[] decryptedCache;

    private static int addressIndex;
    private static int zeroMaskResult;
    private static long splitPatternSeed;
    private static int splitPatternKey;
    /**
     * Built at class initialization from decoded strings; if building any of the three fails, the
     * class fails to initialize.
     */
    public static final IpSubnetMatcher LOCAL_RANGE;
    public static final IpSubnetMatcher ANY_ADDRESS;
    public static final IpSubnetMatcher PRIVATE_RANGE;
    /**
     * Number of leading whole bytes that matches compares, or fullPrefixBits when exactMatch is
     * set.
     */
    private final int compareLength;
    private final InetAddress address;
    /**
     * When set, matches uses InetAddress.equals and ignores the prefix.
     */
    private final boolean exactMatch;
    private final int prefixLength;

    public IpSubnetMatcher(final String input) throws UnknownHostException {
        // String.split treats the decoded pattern as a regular expression, and a null input fails
        // here with a NullPointerException. The part count then decides whether the input carries
        // a prefix length.
        final String[] parts = input.split(linkSite3(splitPatternKey, splitPatternSeed ^ splitKeyA));

        final String ipAddress;
        if (parts.length == ipv4PartCount) {
            ipAddress = parts[addressIndex];
            // Integer.parseInt throws NumberFormatException when the prefix part is not a plain
            // decimal integer.
            this.prefixLength = Integer.parseInt(parts[prefixIndex]);
        } else {
            ipAddress = input;
            this.prefixLength = defaultPrefix;
        }
        // InetAddress.getByName also accepts host names, which it resolves and which may need a
        // lookup; UnknownHostException propagates to the caller.
        this.address = InetAddress.getByName(ipAddress);
        if (this.address instanceof Inet4Address) {
            // The exact flag depends on both the part count and the prefix value, with a separate
            // excluded prefix for each address family.
            this.exactMatch = parts.length == ipv4PartCountAlt && this.prefixLength != ipv4ExcludedPrefix ? (ipv4ExactMask & 1) != 0 : (ipv4ExactFlag & 1) != 0;
        } else if (this.address instanceof Inet6Address) {
            this.exactMatch = parts.length == ipv6PartCount && this.prefixLength != ipv6ExcludedPrefix ? (ipv6ExactMask & 1) != 0 : (ipv6ExactFlag & 1) != 0;
        } else {
            // Only the two standard address families are handled; any other InetAddress subclass
            // is rejected with its class name in the message.
            throw new IllegalArgumentException(linkSite4(ipv6TypeCode, splitKeyB ^ splitKeyC) + this.address.getClass().getCanonicalName());
        }
        // Integer division drops the leftover bits of the prefix; matches checks those bits
        // through the mask on the byte that follows.
        this.compareLength = this.exactMatch ? fullPrefixBits : this.prefixLength / bitsPerByte;
    }

    /**
     * Calling this with a null argument throws NullPointerException at getClass.
     */
    public boolean matches(InetAddress other) {
        // An IPv4 address never matches an IPv6 one, or the reverse, because the concrete classes
        // differ; such calls return mismatchResult without comparing bytes.
        if (!this.address.getClass().equals(other.getClass())) {
            return mismatchResult != 0;
        }
        if (this.exactMatch) {
            return other.equals(this.address);
        }
        byte[] otherAddress = other.getAddress();
        byte[] addressBytes = this.address.getAddress();
        // The shift amount is prefixLength masked with byteMaskShift, and the byte cast keeps only
        // the low eight bits of the shifted table value.
        byte mask = (byte) (byteMaskTable >> (this.prefixLength & byteMaskShift));
        // Compares the whole bytes from startByteIndex up to compareLength; the first differing
        // byte ends the call with lengthMismatchResult.
        for (int i = startByteIndex; i < this.compareLength; i++) {
            if (otherAddress.length < i || addressBytes.length < i || otherAddress[i] != addressBytes[i]) {
                return lengthMismatchResult != 0;
            }
        }
        // A non-zero mask means the prefix ends inside a byte, so only the masked bits of the byte
        // at compareLength are compared.
        if (mask != 0) {
            return (otherAddress[this.compareLength] & mask) == (addressBytes[this.compareLength] & mask)
                    ? (partialMatchFlag & 1) != 0
                    : (bitMismatchFlag & 1) != 0;
        }
        return zeroMaskResult != 0;
    }

    /**
     * Invoked through bootstrapHandle to make each linkSite call site. It finds a static method of
     * this class by name and descriptor, adapts it with asType to the type requested, and wraps it
     * in a MutableCallSite. Any lookup or adaptation failure becomes a RuntimeException whose
     * message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String signature, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(IpSubnetMatcher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ReflectionNames.decodeF("", (byte)40, 70), IpSubnetMatcher.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(LookupMessages.decodeD("", (byte)40, 68) + signature + FieldNameStrings.decodeE("", (byte)40, 69) + type.toString(), e);
        }
    }

    // Looked up by name from bootstrap, so it keeps the name "a".
    private static String a(int cellIndex, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each caller combines two static seeds into seed, and this mix turns it into the 64-bit
        // value that supplies the key bytes.
        long key = seed ^ 0x59L ^ 0x5bac4c8521c5213fL;
        // Decoding happens only on the first request for a cell; later calls return the cached
        // string, so each cell's cipher work is done at most once.
        if (decryptedCache[cellIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(StringDecoderK.decodeE("", (byte)1, 69));
            }
            // Splits key into eight bytes, most significant first; for key 0x0102030405060708 the
            // bytes are 01, 02, ..., 08. Shifting left by k*8 and then right by 56 isolates byte
            // k.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k += 1) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero eight-byte IV. The encrypted text is
            // Base64-decoded before decryption, and the result is read as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[cellIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[cellIndex])), StandardCharsets.UTF_8);
        }
        return decryptedCache[cellIndex];
    }

    /**
     * Runs once from the static initializer and fills encryptedStrings before any call site can
     * ask for a cell. Any failure, checked or not, is rethrown unchanged through rethrow and so
     * aborts class initialization.
     */
    private static void initDecryptedStrings() {
        try {
            decryptKey = -8923080282775192909L;
            long key = decryptKey ^ 0x5bac4c8521c5213fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k += 1) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passCount at 1 the loop makes a single pass, which runs case 0 and stores five
            // encoded strings in slots 0 to 4.
            int passCount = 1;
            for (int pass = 0; pass < passCount; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = EncodedStrings.decodeB("", (byte)4, 66);
                        encryptedStrings[1] = StringTable.decodeC("", (byte)4, 67);
                        encryptedStrings[2] = CipherText.decodeD("", (byte)4, 68);
                        encryptedStrings[3] = ReflectionNames.decodeE("", (byte)4, 69);
                        encryptedStrings[4] = ConstantStrings.decodeE("", (byte)4, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = ConstantStrings.decodeC("", (byte)4, 67);
                        encryptedStrings[1] = StringPool.decodeE("", (byte)4, 69);
                        encryptedStrings[2] = TextResources.decodeA("", (byte)4, 65);
                        encryptedStrings[3] = StringPool.decodeC("", (byte)4, 67);
                        encryptedStrings[4] = StringLiterals.decodeF("", (byte)4, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = LookupMessages.decodeB("", (byte)4, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = EmbeddedStrings.decodeD("", (byte)4, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The cast to the type parameter is erased at run time, so the original throwable, checked or
     * not, leaves the method as is; the declared return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cell 0. On first use it links a call site via bootstrapHandle and stores either the
     * site or the LinkageError raised, and compareAndSet keeps only the first stored result. Each
     * call then invokes the current target with the cell key and seed.
     */
    private static String linkSite0(final int cellKey, final long seed) {
        CallSiteLinker linked = CallSiteLinker.linkCells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which siteType
            // supplies, so both the cast and the argument types must stay as written. Throwables
            // from the target pass through unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cellKey, seed);
        } catch (final Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the bootstrap method handle shared by every linkSite method. Reflective lookup
     * failures are mapped to matching LinkageErrors and cached, so each later call throws the same
     * error again.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.linkCells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(IpSubnetMatcher.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (final LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameters of bootstrap: lookup, name and requested type, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type of every linked site: a cell key and a seed in, a decoded string out.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses cell 2 and otherwise works as linkSite0.
     */
    private static String linkSite1(final int cellKey, final long seed) {
        CallSiteLinker linked = CallSiteLinker.linkCells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cellKey, seed);
        } catch (final Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Uses cell 3 and otherwise works as linkSite0.
     */
    private static String linkSite2(final int cellKey, final long seed) {
        CallSiteLinker linked = CallSiteLinker.linkCells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cellKey, seed);
        } catch (final Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Uses cell 4; the constructor calls it for the split pattern.
     */
    private static String linkSite3(final int cellKey, final long seed) {
        CallSiteLinker linked = CallSiteLinker.linkCells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cellKey, seed);
        } catch (final Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Uses cell 5; the constructor calls it for the text of the unsupported-address message.
     */
    private static String linkSite4(final int cellKey, final long seed) {
        CallSiteLinker linked = CallSiteLinker.linkCells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cellKey, seed);
        } catch (final Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    static {
        // Expressions of the form x >>> n | x << -n are Integer.rotateRight(x, n), and
        // Long.reverse and Integer.reverse reverse the bit order. These values set the split
        // pattern seeds, part counts, flags and masks used elsewhere in the class.
        splitPatternSeed = Long.reverse(-3648435465388075999L);
        splitKeyA = Long.reverse(-7349874591868649472L);
        ipv4PartCount = 524288 >>> 178 | 524288 << -178;
        addressIndex = (0 >>> 41 | 0 << -41) & ~0;
        prefixIndex = Integer.reverse(Integer.MIN_VALUE);
        defaultPrefix = -1 >>> 226 | -1 << -226;
        ipv4PartCountAlt = 524288 >>> 178 | 524288 << ~178 + 1;
        ipv4ExcludedPrefix = Integer.reverse(67108864);
        ipv4ExactFlag = Integer.reverse(Integer.MIN_VALUE);
        ipv4ExactMask = 0 >>> 179 | 0 << ~179 + 1;

        ipv6PartCount = (134217728 >>> 218 | 134217728 << -218) & ~0;
        ipv6ExcludedPrefix = 536870912 >>> 118 | 536870912 << ~118 + 1;
        ipv6ExactFlag = Integer.reverse(Integer.MIN_VALUE);
        ipv6ExactMask = Integer.reverse(0);
        ipv6TypeCode = Integer.reverse(Integer.MIN_VALUE);

        splitPatternKey = 0 >>> 64 | 0 << ~64 + 1;
        splitKeyB = Long.reverse(-3648435465388075999L);
        splitKeyC = Long.reverse(-7349874591868649472L);
        fullPrefixBits = (-1 >>> 108 | -1 << -108) & ~0;

        bitsPerByte = 2097152 >>> 146 | 2097152 << -146;
        mismatchResult = 0 >>> 134 | 0 << -134;
        byteMaskTable = Integer.reverse(16711680);
        byteMaskShift = Integer.reverse(-536870912);
        startByteIndex = Integer.reverse(0);
        lengthMismatchResult = 0 >>> 170 | 0 << -170;
        partialMatchFlag = Integer.reverse(Integer.MIN_VALUE);
        bitMismatchFlag = (0 >>> 99 | 0 << ~99 + 1) & ~0;
        zeroMaskResult = Integer.reverse(Integer.MIN_VALUE);

        localCellCount = Integer.reverse(-1610612736);
        stringCellCount = (5120 >>> 234 | 5120 << ~234 + 1) & ~0;
        localSeedA = Integer.reverse(1073741824);
        localSeedB = Integer.reverse(-1);

        ipv4KeyA = Long.reverse(6295512511845979169L);
        ipv6SeedA = 6 >>> 225 | 6 << ~225 + 1;
        ipv4KeyB = Long.reverse(-3648435465388075999L);
        ipv4KeyC = Long.reverse(-7349874591868649472L);

        privateSeedA = Integer.reverse(536870912);
        privateSeedB = -1 >>> 100 | -1 << ~100 + 1;

        ipv6KeyA = Long.reverse(6295512511845979169L);

        // Both arrays must exist before initDecryptedStrings fills encryptedStrings and before any
        // linkSite call reaches a, which indexes both.
        decryptedCache = new String[localCellCount];
        encryptedStrings = new String[stringCellCount];
        initDecryptedStrings();

        try {
            // Each matcher is built from a string decoded through its own call site, so the
            // constructor runs only after string and link setup is done. An UnknownHostException
            // is wrapped so the class fails to initialize.
            LOCAL_RANGE = new IpSubnetMatcher(linkSite0(localSeedA & localSeedB, ipv4KeyA));
            ANY_ADDRESS = new IpSubnetMatcher(linkSite1(ipv6SeedA, ipv4KeyB ^ ipv4KeyC));
            PRIVATE_RANGE = new IpSubnetMatcher(linkSite2(privateSeedA & privateSeedB, ipv6KeyA));
        }
        catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds the result of one linking attempt: a linked value, or the LinkageError to throw on
     * every later use.
     */
    private static final class CallSiteLinker {

        /**
         * Cells 0 and 2 to 5 hold the five call sites, and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> linkCells = new AtomicReferenceArray<>(6);

        final Object linkValue;

        final LinkageError linkError;

        CallSiteLinker(final Object linkValue, final LinkageError linkError) {
            this.linkValue = linkValue;
            this.linkError = linkError;
        }

        /**
         * compareAndSet stores only if the cell is still empty, so when threads race, each gets
         * back the entry that was stored first, not the one it built.
         */
        static CallSiteLinker keep(final int cell, final Object linkValue, final LinkageError linkError) {
            linkCells.compareAndSet(cell, null, new CallSiteLinker(linkValue, linkError));
            return linkCells.get(cell);
        }

        Object get() {
            if (this.linkError != null) {
                throw this.linkError;
            }
            return this.linkValue;
        }

        /**
         * args is lookup, name and type, and the returned site's target must have exactly that
         * type. A mismatch raises WrongMethodTypeException and a non-CallSite raises
         * ClassCastException. Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object createSite(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    if (!((CallSite) result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                }
                throw new ClassCastException();
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects a bootstrap handle with fewer than two parameters or whose first parameter is
         * not Lookup, then passes its result through an identity handle for the class in args[2].
         * That identity handle checks the result against that class.
         */
        static Object createConstant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Reuses a LinkageError cause when one exists. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching Error type, falls back to
         * IncompatibleClassChangeError for any other exception, and keeps the exception or its
         * cause as the cause.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Like rethrow, throws the given throwable unchanged, bypassing checked-exception rules
         * through an erased generic cast.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
