/*
 * Formats raw IP address bytes as text: a four-byte array becomes four decimal octets and a
 * sixteen-byte array becomes hex groups, while any other length is rejected. The separators and
 * the error text are not literals: each comes from a Base64, encrypted table entry that a(int,
 * long) decrypts with a DES key spec and caches. The decodeLink methods reach a(int, long) through
 * a MutableCallSite that bootstrap builds, and CallSiteLinkage memoizes each link, or its failure,
 * in six atomic cells. The static initializer must set every index, mask and key field and fill
 * the encoded table before formatAddress runs, which class initialization guarantees.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AddressFormatter {

    /**
     * Index, mask, shift and key fields that formatAddress reads; most are assigned in the static
     * block, and nothing in the shown code reassigns them later.
     */
    private static int octet0Mask;
    private static int lowByteMask;
    private static int octet0Index;
    private static int separator0Index;
    private static int highByteShift;
    private static long separator2KeyMask;
    private static int lastGroup;
    private static int octet3Mask;
    /**
     * Only the starting capacity of the IPv6 StringBuilder; the builder grows if the text is
     * longer, so this value affects allocation, not output.
     */
    private static int hexBufferCapacity = 81788928 >>> 21 | 81788928 << -21;
    private static long groupSeparatorKeyMask;
    private static int groupIndexShift;
    private static int firstGroup = Integer.reverse(0);
    private static int errorMessageIndex;
    private static int octet1Mask;
    private static long cipherSeed;
    private static int separator2Index;
    private static int encodedCount;
    private static int lowByteOffset;
    private static int octet2Mask;
    private static int lowByteGroupShift;
    private static long separator1Key;
    private static int highByteMask;
    /**
     * Base64 text of each encrypted entry, filled by initEncodedStrings; a(int, long) reads the
     * slot named by its index argument.
     */
    private static String[] encodedStrings;
    private static long separator2Key;
    private static int octet1Index;
    /**
     * Per-index cache of decrypted text, parallel to encodedStrings; a null slot means that entry
     * has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static long errorMessageKey;
    private static int octet3Index;
    private static long groupSeparatorKey;
    private static int decodedCount;
    private static int groupCount = (8388608 >>> 84 | 8388608 << ~84 + 1) & ~0;
    private static int separator0Mask;
    private static int groupSeparatorIndex;
    private static int separator1Index;
    private static int octet2Index;
    private static long errorMessageKeyMask;
    private static long separator0Key;

    static {
        groupIndexShift = 2 >>> 97 | 2 << ~97 + 1;
        highByteShift = (33554432 >>> 246 | 33554432 << -246) & ~0;
        highByteMask = (-134217721 >>> 179 | -134217721 << ~179 + 1) & ~0;
        lowByteGroupShift = 8192 >>> 237 | 8192 << -237;
        lowByteOffset = Integer.reverse(Integer.MIN_VALUE);
        lowByteMask = Integer.reverse(-16777216);
        lastGroup = (114688 >>> 142 | 114688 << -142) & ~0;
        groupSeparatorIndex = (0 >>> 254 | 0 << -254) & ~0;
        // Each key that has a paired mask field is XORed with that mask at its call in
        // formatAddress, so a(int, long) receives the XOR of the two, not either stored value.
        groupSeparatorKey = Long.reverse(3711380286507380401L);
        groupSeparatorKeyMask = Long.reverse(8070450532247928832L);
        octet0Index = Integer.reverse(0);
        octet0Mask = Integer.reverse(-16777216);
        separator0Index = 8388608 >>> 119 | 8388608 << ~119 + 1;
        separator0Mask = Integer.reverse(-1);
        separator0Key = Long.reverse(4864301791114227377L);
        octet1Index = Integer.reverse(Integer.MIN_VALUE);
        octet1Mask = Integer.reverse(-16777216);
        separator1Index = (4096 >>> 43 | 4096 << -43) & ~0;
        separator1Key = Long.reverse(4864301791114227377L);
        octet2Index = 8388608 >>> 22 | 8388608 << ~22 + 1;
        octet2Mask = (2040 >>> 3 | 2040 << -3) & ~0;
        separator2Index = 192 >>> 38 | 192 << ~38 + 1;
        separator2Key = Long.reverse(3711380286507380401L);
        separator2KeyMask = Long.reverse(8070450532247928832L);
        octet3Index = Integer.reverse(-1073741824);
        octet3Mask = Integer.reverse(-16777216);
        errorMessageIndex = Integer.reverse(536870912);
        errorMessageKey = Long.reverse(3711380286507380401L);
        errorMessageKeyMask = Long.reverse(8070450532247928832L);
        // These counts size the cache and the encoded table, so any index passed to a(int, long)
        // must be below both or the array access throws ArrayIndexOutOfBoundsException.
        decodedCount = 160 >>> 229 | 160 << -229;
        encodedCount = 320 >>> 6 | 320 << -6;
        // Both arrays are allocated before initEncodedStrings runs because it writes into
        // encodedStrings directly; reversing the order would throw NullPointerException during
        // class initialization.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle; the first caller to store through keep wins, and
        // later callers reuse that result, including a stored failure.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // The handle is looked up with the three-argument type from bootstrapType, which
                // is the argument list that CallSiteLinkage.site passes.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AddressFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure turns reflective lookup exceptions into a LinkageError so the error can
                // be stored and thrown again by get on every later call.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }

        return (MethodHandle) linked.get();
    }

    // Links each call site to the string decoder a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The target is found by name and descriptor, then adapted with asType to the requested
        // type, so site's type check compares against exactly what the caller asked for.
        try {
            return new MutableCallSite(lookup.findStatic(AddressFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.unmask("", (byte)124, 67), AddressFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped with the call name and type in the
            // message, with the original exception kept as the cause.
            throw new RuntimeException(BootstrapStrings.unscramble("", (byte)124, 69) + name + ErrorStrings.unwrap("", (byte)124, 68) + type.toString(), e);
        }
    }

    public static String toAddressString(InetAddress address) {
        // A null address throws NullPointerException here, and the length of the returned byte
        // array decides which format is used.
        return formatAddress(address.getAddress());
    }

    // Decrypts and caches the table entry at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two constants before use, so the same argument always
        // yields the same DES key.
        key ^= 14L;
        key = key ^ 0x8951891f9ec86c8cL;
        // Decryption runs once per index, and every later call returns the cached string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorStrings.unseal("", (byte)84, 66));
            }
            // Key bytes are taken big-endian: byte 0 is the top 8 bits, and byte pos comes from
            // shifting left by pos*8 and keeping the top 8, so 0x0102030405060708 gives bytes 01
            // through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int pos = 1; pos < keyBytes.length; ++pos) {
                keyBytes[pos] = (byte)((int)(key << pos * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so one index and key
            // always decrypt to the same text.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8 before it is stored
            // in the cache slot.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    private static void initEncodedStrings() {
        // Runs during class initialization; any throwable, checked or not, leaves through rethrow
        // unchanged and fails initialization of the class.
        try {
            cipherSeed = -8253103812573756980L;
            long seed = cipherSeed ^ 0x8951891f9ec86c8cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(seed >>> 56));

            for(int pos = 1; pos < keyBytes.length; ++pos) {
                keyBytes[pos] = (byte)((int)(seed << pos * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The loop runs with step 0 alone, so slots 0 to 4 are filled by the case 0 branch.
            for(int step = 0; step < 1; ++step) {
                switch(step) {
                    case 0:
                        encodedStrings[0] = TableStrings.unseal("", (byte)49, 66);
                        encodedStrings[1] = EntryStrings.unwrap("", (byte)49, 68);
                        encodedStrings[2] = SlotStrings.unseal("", (byte)49, 66);
                        encodedStrings[3] = EntryStrings.unseal("", (byte)49, 66);
                        encodedStrings[4] = PoolStrings.unseal("", (byte)49, 66);
                        break;
                    case 1:
                        encodedStrings[0] = BootstrapStrings.unpack("", (byte)49, 65);
                        encodedStrings[1] = StoreStrings.unwrap("", (byte)49, 68);
                        encodedStrings[2] = TableStrings.unmask("", (byte)49, 67);
                        encodedStrings[3] = BankStrings.unmask("", (byte)49, 67);
                        encodedStrings[4] = VaultStrings.unmask("", (byte)49, 67);
                        break;
                    case 2:
                        encodedStrings[0] = CacheStrings.unmask("", (byte)49, 67);
                        break;
                    case 4:
                        encodedStrings[0] = ArchiveStrings.unpack("", (byte)49, 65);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static String formatAddress(byte[] address) {
        // The array length picks the format: 4 for IPv4, 16 for IPv6, and anything else throws.
        switch (address.length) {
            case 4:
                // Four octets, each read at its index field and masked, are concatenated as
                // decimal ints; each separator call uses its own index and key fields and its own
                // linkage cell.
                return (address[octet0Index] & octet0Mask) + decodeLink0(separator0Index & separator0Mask, separator0Key) + (address[octet1Index] & octet1Mask) + decodeLink1(separator1Index, separator1Key) + (address[octet2Index] & octet2Mask) + decodeLink2(separator2Index, separator2Key ^ separator2KeyMask) + (address[octet3Index] & octet3Mask);
            case 16:
                StringBuilder builder = new StringBuilder(hexBufferCapacity);
                for (int group = firstGroup; group < groupCount; group++) {
                    // Each group joins two bytes, the first shifted into the high bits and the
                    // second masked into the low bits, then printed as hex; Integer.toHexString
                    // drops leading zeros, so a group value of 0x00ab prints as ab.
                    builder.append(Integer.toHexString(address[group << groupIndexShift] << highByteShift & highByteMask | address[(group << lowByteGroupShift) + lowByteOffset] & lowByteMask));
                    // A separator follows each group below lastGroup, so no separator is added
                    // after the group at lastGroup.
                    if (group < lastGroup) {
                        builder.append(decodeLink3(groupSeparatorIndex, groupSeparatorKey ^ groupSeparatorKeyMask));
                    }
                }
                return builder.toString();
            default:
                // The message is a decoded prefix followed by the bad length, so a 5-byte array
                // ends the message with 5.
                throw new IllegalArgumentException(decodeLink4(errorMessageIndex, errorMessageKey ^ errorMessageKeyMask) + address.length);
        }
    }

    /**
     * Erasure lets this throw any Throwable, checked ones included, without declaring it; the
     * RuntimeException return type lets callers write throw rethrow(t) so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeLink0(int index, long key) {
        // Cell 0 memoizes the call site for the first separator; a LinkageError from linking is
        // stored so that every later call fails the same way.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String shape; site has already checked
            // that the target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever a(int, long) threw, checked crypto exceptions included,
            // without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The (Lookup, String, MethodType) to Object shape is the parameter list of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    /**
     * Type of every decode call site, which is the signature of a(int, long); site compares the
     * linked target's type against it.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    private static String decodeLink1(int index, long key) {
        // Works like decodeLink0 but uses cell 2, so this separator is linked and memoized on its
        // own.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeLink2(int index, long key) {
        // Works like decodeLink0 but uses cell 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeLink3(int index, long key) {
        // Works like decodeLink0 but uses cell 4; formatAddress calls it between IPv6 groups.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeLink4(int index, long key) {
        // Works like decodeLink0 but uses cell 5 and supplies the prefix of the length error
        // message.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * A write-once holder for either a linked value or the LinkageError that linking raised; of
     * its six cells, 0 and 2 to 5 serve the decodeLink methods and 1 holds the bootstrap handle.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry, so if two threads link at once, both
            // return the same winner and the other result is dropped.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));

            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on each get, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            Object out;
            try {
                // The args are lookup, name and type in that order, and args[2] is the MethodType
                // that the call site's target must match exactly.
                out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) out).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }

            return out;
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            Object out;
            try {
                // The bootstrap must take a Lookup first and at least two parameters; the result
                // then passes through an identity handle for the class in args[2], which casts it
                // to that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                out = MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }

            return out;
        }

        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError be;
            // A LinkageError cause is reused as it is; otherwise later checks override the
            // IncompatibleClassChangeError default, so for example NoSuchMethodException becomes
            // NoSuchMethodError.
            if (e.getCause() instanceof LinkageError) {
                be = (LinkageError) e.getCause();
            } else {
                be = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) be = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException) be = new NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException) be = new NoSuchFieldError(e.getMessage());
                be.initCause(e.getCause() == null ? e : e.getCause());
            }

            return be;
        }

        /**
         * Uses the same erasure step as rethrow, letting the decodeLink methods rethrow a target's
         * failure unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
