/*
 * Matches addresses against a range held as a base address plus an optional prefix length, and
 * keeps three shared matchers built during class initialization. The constructor splits the range
 * text on a separator, resolves the address part through InetAddress, chooses between exact
 * equality and prefix comparison, and precomputes how many whole bytes to compare. matches rejects
 * a different address class, compares those whole bytes, then checks the partly covered byte under
 * a mask. The separator and error text come from a string table that is decrypted on first use
 * through cached method-handle call sites, so the static block runs initEncodedStrings before any
 * matcher is built.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The base address of the range, resolved once in the constructor and compared against in matches.
 */
public class IpRangeMatcher { private final InetAddress address;

    // Parses an address, optionally followed by a prefix length.
    public IpRangeMatcher(String range) throws UnknownHostException {
        // The separator is read from the string table through call-site cell 4, so range text can
        // only be split once the static table setup has run.
        String[] parts = range.split(stringSite3(separatorKeyInt, separatorKeyLong));
        String rawIp;
        // With the expected piece count, the address and prefix come from fixed indexes, and
        // Integer.parseInt throws NumberFormatException for a non-numeric prefix. Any other count
        // passes the whole text, separators included, to InetAddress with the default prefix.
        if (parts.length == splitCountValue) {
            rawIp = parts[addressIndex];
            prefixLength = Integer.parseInt(parts[prefixIndex]);
        } else {
            rawIp = range;
            prefixLength = defaultPrefixValue;
        }

        // InetAddress.getByName also accepts host names and resolves them through the system
        // resolver, throwing UnknownHostException when resolution fails.
        this.address = InetAddress.getByName(rawIp);
        if (address instanceof Inet4Address) {
            // For IPv4, one flag applies when a prefix was split off and differs from the family's
            // no-prefix value, and the default flag applies otherwise. Only the lowest bit of the
            // chosen flag decides exactMatch.
            this.exactMatch = parts.length == ipv4SplitCount && prefixLength != ipv4NoPrefixValue ? (ipv4ShortFlag & 1) != 0 : (ipv4DefaultFlag & 1) != 0;
        } else if (address instanceof Inet6Address) {
            // IPv6 follows the same rule with its own piece count, prefix value and flags.
            this.exactMatch = parts.length == ipv6SplitCount && prefixLength != ipv6DefaultPrefix ? (ipv6ExactFlag & 1) != 0 : (ipv6DefaultFlag & 1) != 0;
        } else {
            // Any other InetAddress subclass is refused, and the message ends with that class's
            // canonical name.
            throw new IllegalArgumentException(stringSite4(errorMaskOperand & maskOperand, errorKeyLong) + address.getClass().getCanonicalName());
        }

        // Exact matchers take a fixed byte count. Otherwise integer division of the prefix length
        // gives the number of fully covered bytes, and the remainder bits are left to the mask in
        // matches.
        this.compareByteCount = this.exactMatch ? fullPrefixBytes : (prefixLength / defaultPrefixLength);
    }

    /**
     * A null argument throws NullPointerException, because getClass is called on it first.
     */
    public boolean matches(InetAddress address) {
        // Families are compared by runtime class, so addresses of different InetAddress subclasses
        // never match.
        if (!this.address.getClass().equals(address.getClass())) {
            return nonMatchResult != 0;
        }

        // Exact matchers skip the byte walk and rely on InetAddress.equals.
        if (this.exactMatch) {
            return address.equals(this.address);
        }

        // getAddress returns bytes in network order. Both arrays come from the same subclass after
        // the class check, so they have equal length.
        byte[] remoteByteAddr = address.getAddress();
        byte[] expectByteAddr = this.address.getAddress();
        // Mask for the remaining bits of the prefix inside the partially covered byte
        byte mask = (byte) (prefixShiftBase >> (prefixLength & prefixShiftMask));
        // Each fully covered byte must be identical, and the first difference ends the match as
        // unmatched.
        for (int i = startIndex; i < compareByteCount; i++) {
            if (remoteByteAddr.length < i || expectByteAddr.length < i)
                return unmatchedFlag != 0;

            if (remoteByteAddr[i] != expectByteAddr[i])
                return unmatchedFlag != 0;
        }

        // A non-zero mask means the prefix ends inside the byte at index compareByteCount, so only
        // its masked bits are compared. A zero mask means the whole-byte loop has already decided.
        if (mask != 0) {
            return (remoteByteAddr[compareByteCount] & mask) == (expectByteAddr[compareByteCount] & mask) ? (ipv4ExactFlag & 1) != 0 : (mismatchBitFlag & 1) != 0;
        }
        // Reached when every whole byte agreed and no partial byte remains.
        return nonNullFlag != 0;
    }

    /**
     * These constants are computed from shift, reverse and mask expressions when the class loads.
     * The long values are salts handed to the string call sites, and the int values serve as the
     * counts, indexes, flags and results read above.
     */
    private static int separatorKeyInt = 0 >>> ('Y' - 'C');
    private static long separatorKeyLong = Long.reverse(1916253247846375992L);
    private static int splitCountValue = Integer.reverse(1073741824);
    private static int addressIndex = 0 >>> Long.numberOfTrailingZeros(720575940379279360L);
    private static int prefixIndex = 33554432 >>> 57 | 33554432 << -57;
    private static int defaultPrefixValue = Integer.reverse(-1);
    private static int ipv4SplitCount = Integer.reverse(1073741824);
    private static int ipv4NoPrefixValue = Integer.reverse(67108864);
    private static int ipv4DefaultFlag = (256 >>> 72 | 256 << -72) & ~0;
    private static int ipv4ShortFlag = Integer.reverse(0);
    private static int ipv6SplitCount = Integer.reverse(1073741824);
    private static int ipv6DefaultPrefix = 268435456 >>> 21 | 268435456 << -21;
    private static int ipv6DefaultFlag = Integer.reverse(-2147483648);
    private static int ipv6ExactFlag = Integer.reverse(0);
    private static int errorMaskOperand = (1073741824 >>> 94 | 1073741824 << ~94 + 1) & ~0;
    /**
     * With all bits set, ANDing errorMaskOperand with this leaves errorMaskOperand unchanged.
     */
    private static int maskOperand = 0xFFFFFFFF;
    private static long errorKeyLong = Long.reverse(1916253247846375992L);
    private static int fullPrefixBytes = Integer.reverse(-1);
    private static int defaultPrefixLength = (4 >>> 223 | 4 << -223) & ~0;
    private static int nonMatchResult = Integer.reverse(0);
    private static int prefixShiftBase = 1069547520 >>> 238 | 1069547520 << -238;
    private static int prefixShiftMask = Integer.reverse(-536870912);
    private static int startIndex = Integer.reverse(0);
    private static int unmatchedFlag = 0 >>> 24 & ('p' >> 3);
    private static int ipv4ExactFlag = 32 >>> 197 | 32 << -197;
    private static int mismatchBitFlag = Integer.reverse(0);
    private static int nonNullFlag = Integer.reverse(-2147483648);
    /**
     * Sizes the two string arrays created in the static block, so every index handed to a string
     * call site must be below it.
     */
    private static int stringTableSize = 1310720 >>> 210 | 1310720 << -210;
    private static int encodedStringCount = (2621440 >>> 115 | 2621440 << ~115 + 1) & ~0;
    /**
     * Either parsed from the range text or the default. matches also uses its low bits to shift
     * the partial-byte mask.
     */
    private final int prefixLength;
    /**
     * The number of leading bytes compared one by one, which is also the index of the byte checked
     * under the mask.
     */
    private final int compareByteCount;
    private final boolean exactMatch;

    /**
     * A lazily filled cache of decrypted text, one slot per table index, where a null slot means
     * not yet decrypted.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts filled by initEncodedStrings and read by a when a slot is first
     * decrypted.
     */
    private static String[] encodedStrings;
    /**
     * Built in the static block from table strings, so a resolution failure there aborts class
     * initialization.
     */
    public static final IpRangeMatcher IPV4_RANGE;
    public static final IpRangeMatcher IPV6_RANGE;
    public static final IpRangeMatcher LOCAL_RANGE;
    /**
     * Assigned in initEncodedStrings and mixed into that method's key, while a derives its key
     * from its salt argument instead.
     */
    private static long cipherKeySeed;

    static {
        // Each id and salt pair below selects the table entry for one of the three shared
        // matchers.
        int linkKeyInt = 2 >>> 64;
        long linkKeyLong = Long.reverse(1916253247846375992L);
        int linkKeyMaskHigh = Integer.reverse(-1073741824);
        long linkKeyMid = Long.reverse(-7595349165160111560L);
        long linkKeyTail = Long.reverse(-8358680908399640576L);
        int linkKeyHigh = Integer.reverse(536870912);
        long linkKeyLow = Long.reverse(1916253247846375992L);
        decodedStrings = new String[stringTableSize];
        encodedStrings = new String[encodedStringCount];
        // Must run before the matchers are built, because decrypting an entry reads
        // encodedStrings.
        initEncodedStrings();
        try {
            IPV4_RANGE = new IpRangeMatcher(decodeSite0(linkKeyInt, linkKeyLong));
            IPV6_RANGE = new IpRangeMatcher(decodeSite1(linkKeyMaskHigh, linkKeyMid ^ linkKeyTail));
            LOCAL_RANGE = new IpRangeMatcher(decodeSite2(linkKeyHigh, linkKeyLow));
        } catch (UnknownHostException e) {
            // UnknownHostException is checked, so it is wrapped to leave the initializer. The
            // class then fails to load, and later uses see NoClassDefFoundError.
            throw new RuntimeException(e);
        }
    }

    private static void initEncodedStrings() {
        try {
            cipherKeySeed = 2037396801642293609L;
            // The key is the seed XORed with a fixed long, split into eight bytes most significant
            // first, and the IV is eight zero bytes.
            long keyValue = cipherKeySeed ^ 0xc5f38bce3a7f5bfcL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (keyValue >>> 56);
            // Shifting left by i*8 and then unsigned right by 56 isolates byte i counted from the
            // high end. For example, i equal to 1 keeps bits 48 to 55.
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With rounds set to one, the loop runs only round 0, so only the case 0 assignments
            // take effect.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecoderA3.decrypt("", (byte) 41, 66);
                        encodedStrings[1] = StringDecoderH.decode("", (byte) 41, 65);
                        encodedStrings[2] = ChatMessageTable.decipher("", (byte) 41, 67);
                        encodedStrings[3] = StringDecoderH.unscramble("", (byte) 41, 68);
                        encodedStrings[4] = StringDecoder1.decode("", (byte) 41, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder16.unpack("", (byte) 41, 69);
                        encodedStrings[1] = StringDecryptorD.unpack("", (byte) 41, 69);
                        encodedStrings[2] = TextDecoderC.decrypt("", (byte) 41, 66);
                        encodedStrings[3] = StringDecoder12.unscramble("", (byte) 41, 68);
                        encodedStrings[4] = StringDecoder8.reveal("", (byte) 41, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder11.unpack("", (byte) 41, 69);
                        break;
                    case 4:
                        encodedStrings[0] = LookupStringDecoder.unscramble("", (byte) 41, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow throws the original throwable unchanged, checked or not, and its
            // RuntimeException return type only lets the caller write throw.
            throw rethrow(throwable);
        }
    }

    /**
     * Finds a static method on this class whose descriptor is read from the table, adapts it to
     * the requested type and wraps it in a MutableCallSite, which the call-site helpers then
     * invoke.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String callSite, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(
                    IpRangeMatcher.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder8.decode("", (byte) 126, 65), IpRangeMatcher.class.getClassLoader())
            );
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // A lookup or adaptation failure becomes a RuntimeException whose message carries the
            // call-site name and type.
            throw new RuntimeException(StringDecoder8.unpack("", (byte) 126, 69) + callSite + StringDecoderD.decrypt("", (byte) 126, 66) + type.toString(), e);
        }
    }

    // Decrypts and caches a string table entry; looked up by name from the bootstrap method.
    private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The salt is XORed with 49 and a fixed long to form the key, so each caller's salt
        // selects the DES key for its entry.
        long keyBytes = (salt ^ 49L) ^ 0xc5f38bce3a7f5bfcL;
        // Decryption happens only when the slot is empty, and later calls return the cached text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder12.unpack("", (byte) 85, 69));
            }

            byte[] key = new byte[8];
            key[0] = (byte) (keyBytes >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (keyBytes << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to ciphertext, decrypted, and read as UTF-8 into the
            // slot.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Relies on unchecked generic casting so a checked throwable can escape without being declared
     * or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * On first use, links cell 0 through the bootstrap handle and caches either the call site or
     * the LinkageError, so later calls skip linking. decodeSite1, decodeSite2, stringSite3 and
     * stringSite4 repeat this with cells 2 to 5.
     */
    private static String decodeSite0(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the static argument and return types to equal siteType exactly,
            // which is why the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Any throwable from the target propagates unchanged through pass.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap-shaped static method. A reflective failure is
     * turned into the matching LinkageError, so every later call rethrows that same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                        .findStatic(IpRangeMatcher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature of a Lookup, a name and a MethodType, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Every string call site takes an int and a long and returns String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSite1(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeSite2(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String stringSite3(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String stringSite4(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Each cell is immutable and holds either a linked value or the LinkageError from linking.
     * Slot 0 is site 0, slot 1 the bootstrap handle, and slots 2 to 5 the remaining sites.
     */
    private static final class CallSiteCache {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        private CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int id, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored cell when threads race, and reading the
            // slot back makes every racer use the winning cell.
            cells.compareAndSet(id, null, new CallSiteCache(value, error));
            return cells.get(id);
        }

        Object get() {
            // A cached linking failure is rethrown on every access rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, and the produced target must have exactly
                // that type.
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

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires the handle to take a Lookup first and at least two parameters, then
                // runs it and converts the result to the class given in args[2].
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // Prefers an existing LinkageError cause. Otherwise the last matching instanceof check
            // picks the error type, with IncompatibleClassChangeError as the fallback.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The cause chain keeps the underlying cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
