/*
 * Checks whether an InetAddress lies in a network given as an address with an optional prefix
 * length. The constructor splits its text on a separator returned by linkedString2, resolves the
 * address part and chooses between plain equality and prefix matching; matches then compares whole
 * bytes and, where the prefix ends inside a byte, the masked bits of that byte. Strings come from
 * the targets of call sites that bootstrap builds once per slot and Linkage caches, while a
 * decrypts Base64 entries from encodedStrings into decodedStrings. The static initializer fills
 * both tables before it builds the three presets, because each preset runs the constructor and
 * needs a string lookup.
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

public class CidrAddressMatcher {
    private static int DEFAULT_PREFIX;
    private static int ipv4MaskFlag;
    private static int PREFIX_INDEX;
    private static long PREFIX_KEY;
    private static int ipv6MaskFlag;
    private static int ipv6PrefixIndex;
    private static int prefixMatchFlag;
    private static int ADDRESS_PART_COUNT;
    private static int cacheSlotMask;
    /**
     * Cache of decrypted text, one slot per encodedStrings entry; a fills a slot on first request
     * and returns the stored value after that.
     */
    private static String[] decodedStrings;
    private static int ipv6DefaultFlag;
    private static int secondaryPresetIndex;
    private static long stringKey;
    public static final CidrAddressMatcher FIRST_PRESET;
    private static int classMismatchFlag;
    private static int exactPrefixBytes;
    /**
     * Number of leading address bytes that must be equal, which is prefixLength / 8 in prefix
     * mode; in exact mode it is -1 and matches never reads it.
     */
    private final int prefixByteCount;
    private static int firstByteIndex;
    private static String[] encodedStrings;
    private static int partialMaskBase;
    private static int ipv4KeyFlag;
    private static int decodedCacheSize;
    private static int ipv6FlagA;
    /**
     * 0 rotated by any amount stays 0, so the constructor always asks linkedString2 for slot 0.
     */
    private static int separatorIndex = (0 >>> 207 | 0 << ~207 + 1) & ~0;
    private static int ipv6FlagB;
    /**
     * Prefix length in bits taken from the second split part, or -1 when the text has no prefix
     * part.
     */
    private final int prefixLength;
    private static int ADDRESS_INDEX;
    public static final CidrAddressMatcher SECOND_PRESET;
    /**
     * True when the text has no prefix or its prefix covers the whole address, 32 bits for IPv4 or
     * 128 for IPv6; matches then uses equals instead of byte comparison.
     */
    private final boolean exactMatch;
    private static int bitsPerByte;
    private static long SEPARATOR_KEY = Long.reverse(5716248855810788951L);
    private static int byteMismatchFlag;
    private static long primaryPresetKey;
    private static int ipv6PartCount;
    private static int encodedTableSize;
    /**
     * Resolved network address; its runtime class also decides whether a candidate can be compared
     * at all.
     */
    private final InetAddress address;
    private static int partialMismatchFlag;
    private static int partialMatchFlag;
    private static long ipv6KeyB;
    public static final CidrAddressMatcher THIRD_PRESET;
    private static int ipv4PartFlag;
    private static int partialBitsMask;
    private static int primaryPresetIndex;
    private static int ipv4DefaultMask;
    private static long initKey;
    private static long primaryPresetMask;
    private static long ipv6Key;
    private static long SEPARATOR_MASK = Long.reverse(-5620492334958379008L);
    private static int ipv4FlagB;

    static {
        // 8192 rotated right by 12 (44 & 31) is 2, and the left-shifted part overflows to 0, so a
        // prefixed value must split into exactly 2 parts.
        CidrAddressMatcher.ADDRESS_PART_COUNT = 8192 >>> 44 | 8192 << ~44 + 1;
        ADDRESS_INDEX = Integer.reverse(0);
        // 64 rotated right by 6 is 1, so the prefix comes from the second part; ADDRESS_INDEX
        // above is 0, so the address comes from the first.
        PREFIX_INDEX = 64 >>> 70 | 64 << -70;
        DEFAULT_PREFIX = Integer.reverse(-1);
        ipv4PartFlag = Integer.reverse(1073741824);
        ipv4FlagB = Integer.reverse(67108864);
        // 2048 rotated right by 11 is 1, so the IPv4 fallback branch sets exactMatch to true,
        // while ipv4KeyFlag below is 0 and makes the prefixed branch false.
        ipv4DefaultMask = (2048 >>> 11 | 2048 << -11) & ~0;
        ipv4KeyFlag = 0 >>> 127 | 0 << ~127 + 1;
        ipv6PartCount = Integer.reverse(1073741824);
        // Integer.reverse of 1 << 24 is 128, the IPv6 length treated as a whole-address match;
        // ipv4FlagB above is reverse of 1 << 26, which is 32.
        ipv6PrefixIndex = Integer.reverse(16777216);
        ipv6DefaultFlag = Integer.reverse(Integer.MIN_VALUE);
        ipv6FlagB = Integer.reverse(0);
        ipv6FlagA = Integer.reverse(Integer.MIN_VALUE);
        PREFIX_KEY = Long.reverse(5716248855810788951L);
        ipv6Key = Long.reverse(-5620492334958379008L);
        exactPrefixBytes = -1 >>> 115 | -1 << ~115 + 1;
        // Integer.reverse of 1 << 28 is 8, the divisor that turns a prefix length into a count of
        // whole bytes.
        bitsPerByte = Integer.reverse(268435456);
        classMismatchFlag = Integer.reverse(0);
        // 4177920 is 0x3FC000, and rotated right by 6 it becomes 0xFF00, the value matches shifts
        // right by the low three prefix bits to build its byte mask.
        partialMaskBase = 4177920 >>> 6 | 4177920 << ~6 + 1;
        // 112 rotated right by 4 is 7, so prefixLength & 7 gives the number of prefix bits that
        // fall inside the partial byte.
        partialBitsMask = 112 >>> 164 | 112 << -164;
        firstByteIndex = Integer.reverse(0);
        byteMismatchFlag = Integer.reverse(0);
        partialMatchFlag = 4 >>> 162 | 4 << ~162 + 1;
        partialMismatchFlag = Integer.reverse(0);
        prefixMatchFlag = Integer.reverse(Integer.MIN_VALUE);
        // Integer.reverse of 0xA0000000 sets bits 0 and 2, giving 5; both string tables have five
        // slots.
        decodedCacheSize = Integer.reverse(-1610612736);
        encodedTableSize = Integer.reverse(-1610612736);
        // 1 << 20 rotated right by 19 is 2; the second preset uses slot 3 (0xC0000 rotated right
        // by 18, masked with -1) and the third uses 4 & -1, which is 4.
        primaryPresetIndex = 1048576 >>> 147 | 1048576 << -147;
        primaryPresetKey = Long.reverse(5716248855810788951L);
        primaryPresetMask = Long.reverse(-5620492334958379008L);
        secondaryPresetIndex = (786432 >>> 146 | 786432 << -146) & ~0;
        cacheSlotMask = Integer.reverse(-1);
        stringKey = Long.reverse(-192473855299301801L);
        ipv4MaskFlag = Integer.reverse(536870912);
        ipv6MaskFlag = Integer.reverse(-1);
        ipv6KeyB = Long.reverse(-192473855299301801L);
        // Both arrays must exist before initEncodedStrings fills them and before any preset
        // requests a string.
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedTableSize];
        initEncodedStrings();
        try {
            // The presets are built last because the constructor itself fetches its separator
            // through linkedString2, which needs everything above in place.
            FIRST_PRESET = new CidrAddressMatcher(linkedString(primaryPresetIndex, primaryPresetKey ^ primaryPresetMask));
            SECOND_PRESET = new CidrAddressMatcher(linkedString0(secondaryPresetIndex & cacheSlotMask, stringKey));
            THIRD_PRESET = new CidrAddressMatcher(linkedString1(ipv4MaskFlag & ipv6MaskFlag, ipv6KeyB));
        } catch (UnknownHostException exception) {
            // UnknownHostException is checked and cannot leave a static initializer, so it is
            // wrapped and class initialization fails.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Returns false when the candidate's InetAddress class differs from the stored one, because
     * classMismatchFlag is 0, so an IPv4 network never matches an IPv6 address; a null candidate
     * throws NullPointerException from getClass.
     */
    public boolean matches(InetAddress other) {
        if (!this.address.getClass().equals(other.getClass())) {
            return classMismatchFlag != 0;
        }

        if (exactMatch) {
            return other.equals(address);
        }

        byte[] b1 = other.getAddress();
        byte[] b2 = address.getAddress();
        // mask for the leading bits of the first partially covered byte
        byte bitOffset = (byte) (partialMaskBase >> (prefixLength & partialBitsMask));

        // Compares bytes 0 through prefixByteCount - 1; the first difference returns false because
        // byteMismatchFlag is 0.
        for (int idx = firstByteIndex; idx < prefixByteCount; idx++) {
            if (b1.length < idx || b2.length < idx || b1[idx] != b2[idx]) {
                return byteMismatchFlag != 0;
            }
        }

        // A non-zero mask means the prefix ends inside byte prefixByteCount. For prefix 20, 20 & 7
        // is 4, 0xFF00 >> 4 is 0x0FF0, and the byte cast keeps 0xF0, so only the top four bits of
        // byte 2 are compared; for prefix 24 the cast gives 0 and this step is skipped.
        if (bitOffset != 0) {
            byte masked1 = (byte) (b1[prefixByteCount] & bitOffset);
            byte masked2 = (byte) (b2[prefixByteCount] & bitOffset);
            // partialMatchFlag is 1 and partialMismatchFlag is 0, so equal masked bits give true
            // and different bits give false.
            return masked1 == masked2
                    ? (partialMatchFlag & 1) != 0
                    : (partialMismatchFlag & 1) != 0;
        }

        // prefixMatchFlag is Integer.reverse(MIN_VALUE), which is 1, so a prefix made only of
        // whole bytes that all matched gives true.
        return prefixMatchFlag != 0;
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, found by name with a
     * descriptor from ByteStringHelper and adapted by asType to the requested type. Linkage.site
     * rejects the site unless that type equals what the caller asked for; any lookup or adaptation
     * failure becomes a RuntimeException whose message carries the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    caller.findStatic(
                                    CidrAddressMatcher.class,
                                    new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType
                                            .fromMethodDescriptorString(
                                                    ByteStringHelper.decode("", (byte) 45, 70),
                                                    CidrAddressMatcher.class.getClassLoader())
                            )
                            .asType(type)
            );
        } catch (Exception exception) {
            throw new RuntimeException(MessageStrings.resolve("", (byte) 45, 69)
                    + name + MessageFragments.read("", (byte) 45, 65) + type.toString(), exception);
        }
    }

    // Decrypts the encoded table entry on first use and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key mixes the caller's key with two fixed constants. The cache is keyed by index
        // only, so whichever key first decrypts a slot decides the text every later caller gets
        // for it.
        long t = key ^ 0x4dL ^ 0x122c416168a5a9c3L;
        // The slot is stored only after decryption succeeds, so a call that throws leaves it null
        // and the next call tries again.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(DecryptionErrors.load("", (byte) 31, 66));
            }

            // The 64-bit value is split big-endian into eight key bytes: the first is the top
            // byte, and each later one shifts the used bytes out on the left and keeps the top 8
            // bits. If t were 0x0102030405060708, idx 1 would shift it to 0x0203040506070800 and
            // >>> 56 would give 0x02.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (t >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (t << (idx * 8) >>> 56);
            }

            // The IV is eight zero bytes, the DES block size; the Base64-decoded entry is then
            // decrypted and the result read as UTF-8.
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );

            decodedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Parses an address, a separator from linkedString2 and a prefix; String.split treats that
     * separator as a regular expression. A non-numeric prefix throws NumberFormatException, and
     * InetAddress.getByName throws UnknownHostException when the address part cannot be resolved.
     */
    public CidrAddressMatcher(String value) throws UnknownHostException {
        String[] parts = value.split(linkedString2(separatorIndex, SEPARATOR_KEY ^ SEPARATOR_MASK));

        String addressPart;
        // Exactly two parts means address plus prefix; any other count treats the whole text as
        // the address with prefix -1.
        if (parts.length == ADDRESS_PART_COUNT) {
            this.prefixLength = Integer.parseInt(parts[PREFIX_INDEX]);
            addressPart = parts[ADDRESS_INDEX];
        } else {
            this.prefixLength = DEFAULT_PREFIX;
            addressPart = value;
        }

        this.address = InetAddress.getByName(addressPart);

        // For IPv4, a prefixed value whose prefix is not 32 gets prefix mode because ipv4KeyFlag
        // is 0; a value with no prefix or with prefix 32 gets equality because ipv4DefaultMask is
        // 1. A prefix of 16 therefore gives prefix mode with prefixByteCount 2.
        if (this.address instanceof Inet4Address) {
            if (parts.length == ipv4PartFlag && prefixLength != ipv4FlagB) {
                exactMatch = (ipv4KeyFlag & 1) != 0;
            } else {
                exactMatch = (ipv4DefaultMask & 1) != 0;
            }
        } else if (this.address instanceof Inet6Address) {
            // Mirrors the IPv4 branch with 128 as the full length: ipv6FlagB is 0 and
            // ipv6DefaultFlag is 1.
            if (parts.length == ipv6PartCount && prefixLength != ipv6PrefixIndex) {
                exactMatch = (ipv6FlagB & 1) != 0;
            } else {
                exactMatch = (ipv6DefaultFlag & 1) != 0;
            }
        } else {
            // Any other InetAddress subclass is rejected with text from linkedString3 followed by
            // the class's canonical name.
            String ipMessage = linkedString3(ipv6FlagA, PREFIX_KEY ^ ipv6Key);
            throw new IllegalArgumentException(ipMessage + address.getClass().getCanonicalName());
        }

        if (exactMatch) {
            // exactPrefixBytes is -1 rotated, which stays -1.
            this.prefixByteCount = exactPrefixBytes;
        } else {
            // Integer division drops the partial byte: prefix 20 gives 2, and matches covers the
            // remaining 4 bits with its mask.
            this.prefixByteCount = prefixLength / bitsPerByte;
        }
    }

    /**
     * Fills encodedStrings with Base64 text from helper classes; it must run before a reads any
     * slot. Failures are rethrown unchanged through rethrow, so even a checked exception escapes
     * the static initializer as it is.
     */
    private static void initEncodedStrings() {
        try {
            initKey = -1552710228077958414L;
            long keyValue = initKey ^ 0x122c416168a5a9c3L;

            Cipher encryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);

            int index = 1;
            while (index < 8) {
                keyBytes[index] = (byte) (keyValue << (index * 8) >>> 56);
                index++;
            }

            encryptCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // totalStringCount is 1, so the loop runs once with phase 0, which stores slots 0 to
            // 4, all five slots of encodedStrings.
            int phase = 0;
            int totalStringCount = 1;
            while (phase < totalStringCount) {
                switch (phase) {
                    case 0:
                        encodedStrings[0] = EncodedStringPool.read("", (byte) 124, 65);
                        encodedStrings[1] = CipherTextStore.resolve("", (byte) 124, 69);
                        encodedStrings[2] = PackedStrings.lookup("", (byte) 124, 68);
                        encodedStrings[3] = DecryptionErrors.resolve("", (byte) 124, 69);
                        encodedStrings[4] = StringVault.fetch("", (byte) 124, 67);
                        break;
                    case 1:
                        encodedStrings[0] = CipherTextStore.lookup("", (byte) 124, 68);
                        encodedStrings[1] = CipherTextStore.fetch("", (byte) 124, 67);
                        encodedStrings[2] = HiddenLiterals.lookup("", (byte) 124, 68);
                        encodedStrings[3] = SealedStrings.read("", (byte) 124, 65);
                        encodedStrings[4] = DecryptionErrors.resolve("", (byte) 124, 69);
                        break;
                    case 2:
                        encodedStrings[0] = ObscuredText.read("", (byte) 124, 65);
                        break;
                    case 4:
                        encodedStrings[0] = MaskedStrings.decode("", (byte) 124, 70);
                        break;
                    default:
                        break;
                }
                phase++;
            }
        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    /**
     * Throws the Throwable unchecked: the cast to T is erased, so checked exceptions need no
     * declaration. The RuntimeException return type lets callers write throw rethrow(e), so the
     * compiler sees that branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Immutable result of one linking attempt, holding either a value or the LinkageError that
     * prevented it. Cells shares these results so each slot is resolved once and every caller then
     * sees the same outcome, including the same error.
     */
    private static final class Linkage {
        Linkage(Object projectedValue, LinkageError linkageFailure) {
            this.value = projectedValue;
            this.error = linkageFailure;
        }

        /**
         * Throws the stored error on every call rather than retrying, so a failed link stays
         * failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Returns a LinkageError cause as it is; otherwise maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts and anything
         * else to IncompatibleClassChangeError, keeping the underlying cause.
         */
        static LinkageError failure(ReflectiveOperationException problem) {
            if (problem.getCause() instanceof LinkageError) {
                return (LinkageError) problem.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(problem.getMessage());
            if (problem instanceof IllegalAccessException) {
                result = new IllegalAccessError(problem.getMessage());
            }
            if (problem instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(problem.getMessage());
            }
            if (problem instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(problem.getMessage());
            }
            result.initCause(problem.getCause() == null ? problem : problem.getCause());
            return result;
        }

        /**
         * Slot 1 holds the bootstrap handle; slots 0, 2, 3, 4 and 5 hold the call sites of
         * linkedString through linkedString3.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(6);

        static Linkage keep(int index, Object projectedValue, LinkageError linkageFailure) {
            // compareAndSet keeps the first result stored when threads race; a losing thread drops
            // its own and returns the winner's, so all callers share one Linkage per slot.
            cells.compareAndSet(index, null, new Linkage(projectedValue, linkageFailure));
            return cells.get(index);
        }

        /**
         * Requires at least two parameters with a Lookup first, invokes the bootstrap with
         * details, and passes the result through an identity handle typed by the class in
         * details[2], so a value of another type fails. Errors pass through; other throwables
         * become BootstrapMethodError.
         */
        static Object constant(MethodHandle constantBootstrap, Object ... details) {
            try {
                if (constantBootstrap.type().parameterCount() < 2
                        || constantBootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object resolved = constantBootstrap.invokeWithArguments(details);
                return MethodHandles.identity((Class<?>) details[2]).invoke(resolved);
            } catch (Error error) {
                throw error;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals details[2], so the
         * later invokeExact with int and long returning String cannot hit a type mismatch.
         */
        static Object site(MethodHandle siteBootstrap, Object ... details) {
            try {
                Object candidate = siteBootstrap.invokeWithArguments(details);
                if (!(candidate instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite resolved = (CallSite) candidate;
                if (!resolved.getTarget().type().equals(details[2])) {
                    throw new WrongMethodTypeException();
                }
                return resolved;
            } catch (Error error) {
                throw error;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        /**
         * Same unchecked rethrow as rethrow, so failures inside a call-site target, checked ones
         * included, reach the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
            throw (T) problem;
        }

        final Object value;
        final LinkageError error;
    }

    /**
     * Looks up a static method of this class with the bootstrapType signature once and caches the
     * handle in slot 1; a lookup failure is cached too, so every later call throws that same
     * LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage holder = Linkage.cells.get(1);
        if (holder == null) {
            try {
                holder = Linkage.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(
                                        CidrAddressMatcher.class,
                                        "",
                                        bootstrapType()
                                ),
                        null
                );
            } catch (ReflectiveOperationException problem) {
                holder = Linkage.keep(1, null, Linkage.failure(problem));
            } catch (LinkageError error) {
                holder = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) holder.get();
    }

    /**
     * Lookup, String and MethodType returning Object, the shape bootstrap declares and
     * Linkage.constant checks for.
     */
    private static MethodType bootstrapType() {
        Class<?>[] argumentTypes = new Class[3];
        argumentTypes[0] = MethodHandles.Lookup.class;
        argumentTypes[1] = String.class;
        argumentTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, argumentTypes);
    }

    /**
     * int and long returning String, the exact type the linkedString methods invoke and
     * Linkage.site compares against the target.
     */
    private static MethodType callSiteType() {
        Class<?>[] argumentTypes = new Class[2];
        argumentTypes[0] = int.class;
        argumentTypes[1] = long.class;
        return MethodType.methodType(String.class, argumentTypes);
    }

    /**
     * Fetches a string through the call site cached in slot 0, building it with the bootstrap
     * handle on first use; a link failure is stored and thrown on each call.
     */
    private static String linkedString(int idx, long key)  {
        Linkage holder = Linkage.cells.get(0);
        if (holder == null) {
            try {
                holder = Linkage.keep(
                        0,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                callSiteType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                holder = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact type match, which the int and long arguments together
            // with the String cast provide.
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable problem) {
            throw Linkage.pass(problem);
        }
    }

    /**
     * Works like linkedString with its own site in slot 2; the static initializer uses it for the
     * second preset.
     */
    private static String linkedString0(int idx, long key) {
        Linkage holder = Linkage.cells.get(2);
        if (holder == null) {
            try {
                holder = Linkage.keep(
                        2,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                callSiteType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                holder = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable problem) {
            throw Linkage.pass(problem);
        }
    }

    /**
     * Same pattern with slot 3; used for the third preset.
     */
    private static String linkedString1(int idx, long key) {
        Linkage holder = Linkage.cells.get(3);
        if (holder == null) {
            try {
                holder = Linkage.keep(
                        3,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                callSiteType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                holder = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable problem) {
            throw Linkage.pass(problem);
        }
    }

    /**
     * Same pattern with slot 4; every construction calls it to get the separator.
     */
    private static String linkedString2(int idx, long key) {
        Linkage holder = Linkage.cells.get(4);
        if (holder == null) {
            try {
                holder = Linkage.keep(
                        4,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                callSiteType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                holder = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable problem) {
            throw Linkage.pass(problem);
        }
    }

    /**
     * Same pattern with slot 5; supplies the message for unsupported address types.
     */
    private static String linkedString3(int idx, long key) {
        Linkage holder = Linkage.cells.get(5);
        if (holder == null) {
            try {
                holder = Linkage.keep(
                        5,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                callSiteType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                holder = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable problem) {
            throw Linkage.pass(problem);
        }
    }
}
