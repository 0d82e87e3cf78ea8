/*
 * Matches IP addresses against a rule that is either a single address or an address with a
 * bit-prefix length. The constructor splits the rule text on a separator taken from a table of
 * Base64, DES-encrypted strings, then parses the address and the optional prefix. It decides
 * between exact matching and masked matching, and precomputes how many leading bytes must be
 * equal. matches then checks the address family, and either compares whole addresses or compares
 * leading bytes plus one masked partial byte. Text constants come from private accessors, each
 * reaching the decrypting method a through a call site that is built once and cached in a Linkage
 * cell; the static initializer must fill the table before building the three default matchers.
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

public class CidrMatcher {
    /**
     * The static int and long fields are assigned once in the static block and then read as
     * constants by the constructor and by matches; many of them are table indexes and keys handed
     * to the text accessors.
     */
    private static int byteMismatchResult;
    private static int secondAddressIndex;
    private static long thirdAddressKey;
    private static long unsupportedKeyMask;
    private static int noPrefix;
    private static int bitsPerByte;
    private static long separatorKey;
    public static final CidrMatcher DEFAULT_IPV4;
    public static final CidrMatcher DEFAULT_IPV6;
    private static int prefixPart;
    private static int byteMaskBase;
    private static int addressPart;
    /**
     * Count of leading address bytes that must be equal in masked mode; in exact mode it holds
     * exactByteCount, and matches returns before reading it.
     */
    private final int wholeBytes;
    private static long keySeed;
    private static int separatorIndexMask;
    private static int ipv4ExactFlag;
    private static int ipv6CidrFlag;
    /**
     * Parsed rule address; its concrete class, Inet4Address or Inet6Address, fixes which family a
     * candidate must share.
     */
    private final InetAddress address;
    private static int encryptedCapacity;
    private static int fullMatchResult;
    private static int ipv6FullPrefix;
    public static final CidrMatcher DEFAULT_ADDRESS;
    private static int firstByte;
    private static int ipv4PartCount;
    private static int ipv6ExactFlag;
    private static int firstAddressIndex;
    /**
     * Bit count parsed from the text after the separator, or noPrefix when the text did not split
     * into cidrPartCount pieces.
     */
    private final int prefixLength;
    private static int ipv4CidrFlag;
    private static int decodedCapacity;
    /**
     * Set at declaration, so it already holds its value before the static block runs; the
     * constructor masks it with separatorIndexMask.
     */
    private static int separatorIndex = Integer.reverse(0);
    private static int secondAddressMask;
    private static long unsupportedKey;
    private static int thirdAddressIndex;
    private static int ipv6PartCount;
    private static int thirdAddressMask;
    private static int familyMismatchResult;
    private static String[] encrypted;
    private static int ipv4FullPrefix;
    private static long secondAddressKey;
    private static int exactByteCount;
    private static long firstAddressKey;
    private static int maskedMatchFlag;
    private static int cidrPartCount;
    private static int unsupportedIndex;
    /**
     * When true, matches uses InetAddress.equals and skips byte masking.
     */
    private final boolean exactMatch;
    private static int maskedMismatchFlag;
    private static int bitIndexMask;
    private static String[] decoded;

    static {
        separatorIndexMask = Integer.reverse(-1);
        separatorKey = Long.reverse(-3350718419988484562L);
        cidrPartCount = Integer.reverse(1073741824);
        addressPart = 0 >>> 179 | 0 << ~179 + 1;
        prefixPart = (64 >>> 230 | 64 << ~230 + 1) & ~0;
        noPrefix = Integer.reverse(-1);
        ipv4PartCount = 134217728 >>> 186 | 134217728 << -186;
        ipv4FullPrefix = (262144 >>> 173 | 262144 << ~173 + 1) & ~0;
        ipv4ExactFlag = 8192 >>> 77 | 8192 << ~77 + 1;
        ipv4CidrFlag = Integer.reverse(0);
        ipv6PartCount = Integer.reverse(1073741824);
        ipv6FullPrefix = Integer.reverse(16777216);
        ipv6ExactFlag = Integer.reverse(Integer.MIN_VALUE);
        ipv6CidrFlag = 0 >>> 59 | 0 << ~59 + 1;
        unsupportedIndex = 2048 >>> 203 | 2048 << -203;
        unsupportedKey = Long.reverse(-8682980378795151826L);
        unsupportedKeyMask = Long.reverse(6196953087261802496L);
        exactByteCount = Integer.reverse(-1);
        bitsPerByte = Integer.reverse(268435456);
        familyMismatchResult = Integer.reverse(0);
        byteMaskBase = Integer.reverse(16711680);
        bitIndexMask = 3670016 >>> 19 | 3670016 << -19;
        firstByte = Integer.reverse(0);
        byteMismatchResult = 0 >>> 54 | 0 << -54;
        maskedMatchFlag = Integer.reverse(Integer.MIN_VALUE);
        maskedMismatchFlag = 0 >>> 138 | 0 << ~138 + 1;
        fullMatchResult = 128 >>> 167 | 128 << -167;
        decodedCapacity = (640 >>> 39 | 640 << ~39 + 1) & ~0;
        encryptedCapacity = Integer.reverse(-1610612736);
        firstAddressIndex = (64 >>> 197 | 64 << ~197 + 1) & ~0;
        firstAddressKey = Long.reverse(-3350718419988484562L);
        secondAddressIndex = (24576 >>> 13 | 24576 << ~13 + 1) & ~0;
        secondAddressMask = (-1 >>> 151 | -1 << -151) & ~0;
        secondAddressKey = Long.reverse(-3350718419988484562L);
        thirdAddressIndex = (8388608 >>> 117 | 8388608 << -117) & ~0;
        thirdAddressMask = Integer.reverse(-1);
        thirdAddressKey = Long.reverse(-3350718419988484562L);
        // Both tables must exist before loadEncrypted writes encrypted and before a caches into
        // decoded; a reads the same index from both, so every index passed to a must fit both
        // capacities.
        decoded = new String[decodedCapacity];
        encrypted = new String[encryptedCapacity];
        // Must run before the defaults below, because each constructor call decrypts the separator
        // text from this table.
        loadEncrypted();
        try {
            // Each default is built from decrypted rule text; an UnknownHostException is wrapped
            // unchecked, so class initialization fails instead of leaving these finals unset.
            DEFAULT_ADDRESS = new CidrMatcher(firstAddressText(firstAddressIndex, firstAddressKey));
            DEFAULT_IPV4 = new CidrMatcher(secondAddressText(secondAddressIndex & secondAddressMask, secondAddressKey));
            DEFAULT_IPV6 = new CidrMatcher(thirdAddressText(thirdAddressIndex & thirdAddressMask, thirdAddressKey));
        } catch (UnknownHostException exception) {
            throw new RuntimeException(exception);
        }
    }

    public CidrMatcher(String string) throws UnknownHostException {
        // String.split treats its argument as a regular expression, so the decrypted separator is
        // applied as a pattern, not as literal text.
        String[] rawParts = string.split(separatorText(separatorIndex & separatorIndexMask, separatorKey));
        String inetString;
        // The text is read as address plus prefix only when the split yields exactly cidrPartCount
        // pieces; otherwise the whole string is the address. parseInt throws NumberFormatException
        // on a non-numeric prefix.
        if (rawParts.length == cidrPartCount) {
            inetString = rawParts[addressPart];
            prefixLength = Integer.parseInt(rawParts[prefixPart]);
        } else {
            inetString = string;
            prefixLength = noPrefix;
        }
        // getByName accepts literal addresses and also host names, which it may resolve by lookup;
        // failure raises UnknownHostException.
        address = InetAddress.getByName(inetString);
        if (address instanceof Inet4Address) {
            // Masked mode is chosen only when the part count equals ipv4PartCount and the prefix
            // differs from ipv4FullPrefix; in every other case the exact flag is used. Only the
            // low bit of each flag is read.
            exactMatch = rawParts.length == ipv4PartCount && prefixLength != ipv4FullPrefix
                    ? (ipv4CidrFlag & 1) != 0
                    : (ipv4ExactFlag & 1) != 0;
        } else {
            // Any other InetAddress subclass is rejected, with a message made from decrypted text
            // plus the class's canonical name.
            if (!(address instanceof Inet6Address)) {
                throw new IllegalArgumentException(
                        unsupportedTypeText(unsupportedIndex, unsupportedKey ^ unsupportedKeyMask)
                                + address.getClass().getCanonicalName());
            }
            exactMatch = rawParts.length == ipv6PartCount && prefixLength != ipv6FullPrefix
                    ? (ipv6CidrFlag & 1) != 0
                    : (ipv6ExactFlag & 1) != 0;
        }
        // Integer division gives the whole bytes to compare; the leftover bits of the prefix are
        // handled by the mask built in matches.
        wholeBytes = exactMatch ? exactByteCount : prefixLength / bitsPerByte;
    }

    // Decrypts the string table entry at the given slot once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived by XOR on each call, even when the entry is already cached.
        long key = seed ^ 0x6aL ^ 0x956481df663dda42L;
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Any failure to obtain the cipher or the key factory becomes an unchecked
                // exception whose message is built by CipherErrorText.
                throw new RuntimeException(CipherErrorText.unmask("",
                        (byte) 31, 67));
            }
            // Packs the 64-bit key big-endian into eight bytes: shifting left by 8·p and then
            // unsigned right by 56 isolates byte p, so a key of 0x0102030405060708 yields bytes 01
            // through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key goes through DESKeySpec, with a fixed
            // eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8, then stored so later calls
            // with this index return the cached String without decrypting again.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    // Fills the table of encrypted strings.
    private static void loadEncrypted() {
        try {
            // Stores the seed in a static field; the local key is derived from it with the same
            // XOR constant used in a.
            keySeed = 8391996426851974881L;
            long key = keySeed ^ 0x956481df663dda42L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each round picks a switch case by its number; case 0 stores five table entries, each
            // produced by a helper class from its arguments.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encrypted[0] = FirstEntryText.decode("",
                                (byte) 107, 65);
                        encrypted[1] = SecondEntryText.decode("",
                                (byte) 107, 65);
                        encrypted[2] = ThirdEntryText.unscramble("",
                                (byte) 107, 66);
                        encrypted[3] = FourthEntryText.unmask("",
                                (byte) 107, 67);
                        encrypted[4] = FifthEntryText.decode("",
                                (byte) 107, 65);
                        break;
                    case 1:
                        encrypted[0] = SpareEntryText.unscramble("",
                                (byte) 107, 66);
                        encrypted[1] = SpareSecondEntryText.unshuffle("",
                                (byte) 107, 68);
                        encrypted[2] = SpareEntryText.unwrap("",
                                (byte) 107, 69);
                        encrypted[3] = SpareFourthEntryText.decode("",
                                (byte) 107, 65);
                        encrypted[4] = SpareFifthEntryText.unwrap("",
                                (byte) 107, 69);
                        break;
                    case 2:
                        encrypted[0] = CaseTwoEntryText.decode("",
                                (byte) 107, 65);
                        break;
                    case 4:
                        encrypted[0] = CaseFourEntryText.unmask("",
                                (byte) 107, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions escape unchanged; thrown from the static
            // initializer, they make class initialization fail.
            throw rethrow(thrown);
        }
    }

    // Bootstrap that links a call site to the string decoder.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class using the descriptor text built by
            // DescriptorText, adapts it to the requested type with asType, and wraps it in a
            // MutableCallSite.
            return new MutableCallSite(lookup.findStatic(CidrMatcher.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.unpack("",
                    (byte) 89, 70), CidrMatcher.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // The failure message includes the requested name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(BootstrapErrorPrefix.unshuffle("",
                    (byte) 89, 68) + name + BootstrapErrorInfix.decode("", (byte) 89, 65)
                    + type.toString(), exception);
        }
    }

    public boolean matches(InetAddress address) {
        // A different concrete class means a different address family, so no byte comparison is
        // attempted. A null argument throws NullPointerException here.
        if (!this.address.getClass().equals(address.getClass()))
            return familyMismatchResult != 0;
        // InetAddress.equals compares the raw address bytes, so exact mode ignores host names.
        if (exactMatch)
            return address.equals(this.address);
        byte[] otherBytes = address.getAddress();
        byte[] ownBytes = this.address.getAddress();
        // The low bits of prefixLength, selected by bitIndexMask, shift byteMaskBase right; the
        // byte cast keeps the low eight bits. A non-zero result means a partial byte remains after
        // the whole bytes.
        byte mask = (byte) (byteMaskBase >> (prefixLength & bitIndexMask));
        // Compares whole bytes from firstByte up to wholeBytes; the first difference returns
        // byteMismatchResult.
        for (int index = firstByte; index < wholeBytes; index++) {
            if (otherBytes.length < index ||
                    ownBytes.length < index ||
                    otherBytes[index] != ownBytes[index])
                return byteMismatchResult != 0;
        }
        // The partial byte at index wholeBytes is compared under the mask, which requires
        // wholeBytes to be below the array length.
        if (mask != 0)
            return (otherBytes[wholeBytes] & mask) == (ownBytes[wholeBytes] & mask)
                    ? (maskedMatchFlag & 1) != 0
                    : (maskedMismatchFlag & 1) != 0;
        // Reached when every whole byte matched and no partial byte remains.
        return fullMatchResult != 0;
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, is thrown unwrapped; the return
     * type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. The first call builds the call site through bootstrapHandle and Linkage.site; a
     * LinkageError is cached, so every later call rethrows the same error instead of retrying.
     */
    private static String firstAddressText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the (int, long)String shape from decodeType, including the String
            // cast; any mismatch raises WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to this class's bootstrap method; reflective lookup failures are
     * turned into a LinkageError by Linkage.failure and cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CidrMatcher.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every accessor's call site target must have exactly this type, which Linkage.site checks
     * against arguments[2].
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link-then-invoke pattern as firstAddressText, using cell 2.
     */
    private static String secondAddressText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 3.
     */
    private static String thirdAddressText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 4; the constructor calls it on every instance, but linking happens
     * once.
     */
    private static String separatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 5; called only when the constructor meets an unsupported address
     * class.
     */
    private static String unsupportedTypeText(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site.
    private static final class Linkage {
        /**
         * Six cells: 0 and 2 to 5 for the text accessors, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        /**
         * Holds either the linked object or, through error, the failure to replay; keep is called
         * with one of the two set.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, so when threads race, the first stored
         * Linkage wins and every caller gets that same instance back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached link failure is rethrown on every access.
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals arguments[2]; Errors pass through, while other throwables are
         * wrapped in BootstrapMethodError.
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
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters, then passes its result through an identity handle of the class in
         * arguments[2].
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
         * A LinkageError cause is returned directly; otherwise the reflective exception maps to
         * its matching error type, defaulting to IncompatibleClassChangeError, with the original
         * cause, or the exception itself, attached.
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
         * Same erased-cast trick as rethrow, so accessors rethrow whatever the invoked target
         * threw without wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
