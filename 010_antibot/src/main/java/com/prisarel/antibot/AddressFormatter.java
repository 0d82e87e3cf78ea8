/*
 * Turns raw address bytes into text. A 16-byte array becomes hexadecimal groups, each built from a
 * pair of bytes, with a separator between groups. A 4-byte array becomes four decimal octets
 * joined by separators, and any other length raises an IllegalArgumentException. Loop bounds,
 * shifts and masks come from static fields set in the static initializer, and the separator and
 * error texts come from lazily linked call sites. Each call site and the bootstrap handle behind
 * it are linked once and cached, with any linkage error, in a shared atomic array, and the texts
 * come from an encrypted table that is decrypted and cached per entry on first request.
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
    private static int initialCapacity;
    private static long cipherKey;
    private static int ipv6LoopStart;
    private static int ipv6LoopEnd;
    private static int pairStride;
    private static int highShift;
    private static int highMask;
    private static int pairShift;
    private static int pairOffset;
    private static int lowMask;
    private static int lastSeparatorGroup;
    private static int site3Int;
    private static int site3Mask;
    private static long site3Long;
    private static int octet0Index;
    private static int octet0Mask;
    private static int site0Int;
    private static long site0Long;
    private static int octet1Index;
    private static int octet1Mask;
    private static int site1Int;
    private static long site1Long;
    private static int octet2Index;
    private static int octet2Mask;
    private static int site2Int;
    private static long site2Long;
    private static long site2Mask;
    private static int octet3Index;
    private static int octet3Mask;
    private static int site4Int;
    private static int site4Mask;
    private static long site4Long;
    /**
     * decodedStrings caches plain text by index and starts all null; encodedStrings holds the
     * Base64 ciphertext for the same indices, so both arrays must be sized to cover every index
     * passed to a(int, long).
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int decodedCount;
    private static int encodedCount;
    static {
        // Each expression of the form x >>> n | x << -n rotates x right by n bits (shift counts
        // are taken mod 32 for int), ~n + 1 equals -n, and & ~0 leaves a value unchanged. The
        // remaining values come from Integer.reverse or Long.reverse.
        initialCapacity = 319488 >>> 13 | 319488 << ~13 + 1;
        ipv6LoopStart = Integer.reverse(0);
        ipv6LoopEnd = (268435456 >>> 121 | 268435456 << -121) & ~0;
        pairStride = Integer.reverse(Integer.MIN_VALUE);
        highShift = 64 >>> 3 | 64 << -3;
        highMask = 534773760 >>> 141 | 534773760 << ~141 + 1;
        pairShift = 524288 >>> 19 | 524288 << ~19 + 1;
        pairOffset = 512 >>> 201 | 512 << -201;
        lowMask = 4177920 >>> 206 | 4177920 << -206;
        lastSeparatorGroup = Integer.reverse(-536870912);
        site3Int = (0 >>> 227 | 0 << -227) & ~0;
        site3Mask = (-1 >>> 90 | -1 << -90) & ~0;
        site3Long = Long.reverse(-2838087248246016869L);
        octet0Index = Integer.reverse(0);
        octet0Mask = Integer.reverse(-16777216);
        site0Int = Integer.reverse(Integer.MIN_VALUE);
        site0Long = Long.reverse(-2838087248246016869L);
        octet1Index = 1048576 >>> 116 | 1048576 << ~116 + 1;
        octet1Mask = Integer.reverse(-16777216);
        site1Int = 512 >>> 232 | 512 << ~232 + 1;
        site1Long = Long.reverse(-2838087248246016869L);
        octet2Index = Integer.reverse(1073741824);
        octet2Mask = (-2147483521 >>> 95 | -2147483521 << ~95 + 1) & ~0;
        site2Int = (-1073741824 >>> 222 | -1073741824 << -222) & ~0;
        site2Long = Long.reverse(44216513271100571L);
        site2Mask = Long.reverse(-2882303761517117440L);
        octet3Index = Integer.reverse(-1073741824);
        octet3Mask = Integer.reverse(-16777216);
        site4Int = Integer.reverse(536870912);
        site4Mask = -1 >>> 1 | -1 << -1;
        site4Long = Long.reverse(-2838087248246016869L);
        // The counts must be assigned before the arrays are allocated, and the arrays before
        // initStrings runs, because initStrings writes into encodedStrings by index.
        decodedCount = Integer.reverse(-1610612736);
        encodedCount = Integer.reverse(-1610612736);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * Formats an InetAddress to a string.
     * @param address to format.
     * @return string representation of the address.
     */
    public static String format(InetAddress address) {
        // InetAddress.getAddress returns 4 bytes for an IPv4 address and 16 for an IPv6 address,
        // so both cases in formatBytes are reachable from here. A null address throws
        // NullPointerException.
        return formatBytes(address.getAddress());
    }

    /**
     * Formats an IP address to a string.
     * @param address to format.
     * @return string representation of the address.
     */
    public static String formatBytes(byte[] address) {
        // Dispatch is on array length only. The byte contents are not checked, so any 4-byte or
        // 16-byte array is accepted.
        switch (address.length) {
            //IPv6 16 bytes
            case 16:
                StringBuilder out = new StringBuilder(initialCapacity);

                // Each pass reads two bytes at indices derived from the loop counter and combines
                // them into one group. The group is printed with Integer.toHexString, which gives
                // lowercase digits without leading zeros.
                for (int hextets = ipv6LoopStart; hextets < ipv6LoopEnd; hextets++) {
                    int high = address[hextets << pairStride];
                    int low = address[(hextets << pairShift) + pairOffset];
                    out.append(Integer.toHexString(((high << highShift) & highMask) | (low & lowMask)));
                    // No separator is appended for counter values from lastSeparatorGroup upward,
                    // which keeps a separator from trailing the final group.
                    if (hextets < lastSeparatorGroup) {
                        out.append(groupSeparator(site3Int & site3Mask, site3Long));
                    }
                }

                return out.toString();

            // IPv4 4 bytes
            case 4:

                // Each line concatenates an int with a String, so the masked octet is printed in
                // decimal before its separator text.
                String ip = (address[octet0Index] & octet0Mask) + separator0(site0Int, site0Long);
                ip += (address[octet1Index] & octet1Mask) + separator1(site1Int, site1Long);
                // The tag passed here is site2Long XORed with site2Mask rather than a plain field,
                // and that is the value a(int, long) receives for key derivation.
                ip += (address[octet2Index] & octet2Mask) + separator2(site2Int, site2Long ^ site2Mask);
                ip += address[octet3Index] & octet3Mask;
                return ip;

            default:
                // The array length is appended to the message, so a 5-byte array produces the
                // fetched prefix followed by 5.
                throw new IllegalArgumentException(errorPrefix(site4Int & site4Mask, site4Long) + address.length);
        }
    }

    // Fills the encrypted string table that a(int, long) decrypts on demand.
    private static void initStrings() {
        // Any failure while setting up the cipher or filling the table escapes through rethrow$
        // unchanged, and because this runs from the static initializer it surfaces as an
        // ExceptionInInitializerError.
        try {
            cipherKey = -2796914052299179776L;
            long key = cipherKey ^ 0xe782476dde71e77bL;
            Cipher c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory s = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            // The eight key bytes are taken from the long in big-endian order. For i = 1 the left
            // shift by 8 drops the top byte, and >>> 56 keeps the next one.
            byte[] b = new byte[8];
            b[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                b[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            c.init(2, s.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            int count = 1;

            for(int round = 0; round < count; ++round) {
                switch(round) {
                    case 0:
                        // Table entries are produced by helper methods called with constant
                        // arguments, and the slot each result lands in is the index a(int, long)
                        // later decrypts.
                        encodedStrings[0] = ByteStringDecoder.F("", (byte) 14, 70);
                        encodedStrings[1] = BootstrapErrorPrefix.D("", (byte) 14, 68);
                        encodedStrings[2] = FieldNameStrings.A("", (byte) 14, 65);
                        encodedStrings[3] = ByteStringDecoder.A("", (byte) 14, 65);
                        encodedStrings[4] = ErrorMessageDecoder.F("", (byte) 14, 70);
                        break;
                    case 1:
                        encodedStrings[0] = BootstrapErrorPrefix.B("", (byte) 14, 66);
                        encodedStrings[1] = FailureTextDecoder.B("", (byte) 14, 66);
                        encodedStrings[2] = HintStringDecoder.F("", (byte) 14, 70);
                        encodedStrings[3] = HintStringDecoder.A("", (byte) 14, 65);
                        encodedStrings[4] = StringDecoder14.C("", (byte) 14, 67);
                        break;
                    case 2:
                        encodedStrings[0] = MessageDecoder.F("", (byte) 14, 70);
                        break;
                    case 4:
                        encodedStrings[0] = ByteStringDecoder.C("", (byte) 14, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }

    }

    /**
     * The unchecked cast to a type variable lets a checked Throwable leave the method without
     * being declared. The RuntimeException return type lets callers write throw rethrow$(...) so
     * the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decrypts and caches the string at the given index; resolved by name from bootstrap.
    private static String a(int index, long tag) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key depends on the caller's tag, so every site passes the tag that matches its
        // table entry. A wrong tag yields a wrong key and doFinal then fails or returns garbage.
        long key = tag ^ 27L ^ 0xe782476dde71e77bL;
        // The check before decryption means each index is decrypted on its first request, and
        // later calls return the cached string.
        if (decodedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory s;
            try {
                c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                s = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder04.F("", (byte) 74, 70));
            }

            byte[] b = new byte[8];
            b[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                b[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            c.init(2, s.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded first, then decrypted, and the plaintext bytes
            // are read as UTF-8.
            decodedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            // The static method is found by a name built from a byte array and a descriptor
            // fetched at run time. asType adapts its handle to the exact type the call site asked
            // for, and it is wrapped in a MutableCallSite.
            return new MutableCallSite(caller.findStatic(AddressFormatter.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LookupMessages.F("", (byte) 6, 70), AddressFormatter.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            // Lookup failures are rethrown with the requested name and type added to the message,
            // and the original exception is kept as the cause.
            throw new RuntimeException(LookupMessages.C("", (byte) 6, 67) + invokedName + CipherErrorMessages.F("", (byte) 6, 70) + invokedType.toString(), e);
        }
    }

    private static String separator0(int id, long tag) {
        // Slot 0 of the shared array belongs to this method. On first use the call site is built
        // and stored, and later calls reuse it.
        BootstrapLinkage linked = BootstrapLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored instead of thrown, so this and every later call rethrow
                // the same error from linked.get() rather than retry linking.
                linked = BootstrapLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the static types to match exactly: the arguments must be int and
            // long, and the cast to String is needed for the return type to match
            // stringSiteType().
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, tag);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by all five text sites, so the method lookup
        // happens once.
        BootstrapLinkage linked = BootstrapLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(AddressFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted into the matching LinkageError, so they are
                // cached and rethrown the same way as direct linkage errors.
                linked = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // The parameter list (Lookup, String, MethodType) matches the order in which the text
        // sites pass their arguments to BootstrapLinkage.site.
        Class<?>[] params = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType stringSiteType() {
        Class<?>[] params = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String separator1(int id, long tag) {
        // Same linking pattern as separator0, using slot 2. Slots must stay distinct per method,
        // or one site would pick up another's cached call site.
        BootstrapLinkage linked = BootstrapLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, tag);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    private static String separator2(int id, long tag) {
        // Same linking pattern, using slot 3.
        BootstrapLinkage linked = BootstrapLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(3, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, tag);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    private static String groupSeparator(int id, long tag) {
        // Same linking pattern, using slot 4. This site supplies the text placed between IPv6
        // groups.
        BootstrapLinkage linked = BootstrapLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(4, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, tag);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    private static String errorPrefix(int id, long tag) {
        // Same linking pattern, using slot 5, which is the last slot of the six-slot array.
        BootstrapLinkage linked = BootstrapLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(5, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, tag);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    private static final class BootstrapLinkage {
        /**
         * Six slots: 0 and 2 to 5 for the text call sites, 1 for the bootstrap handle. Each holds
         * either a linked value or the error that linking produced.
         */
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when threads race the first result
            // wins. Reading the slot back gives every thread that same result, even one whose own
            // value was discarded.
            cells.compareAndSet(slot, null, new BootstrapLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is rethrown on every access, so a site that failed once keeps
                // failing the same way.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // arguments are (lookup, name, type), so arguments[2] is the requested MethodType.
                // The result must be a CallSite whose target has exactly that type.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with Lookup first. The identity
                // handle for the Class at arguments[2] then converts the bootstrap's result to
                // that type, and a mismatch throws.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is returned as is. Otherwise the checks below run in order, and
            // a later match replaces an earlier one, with IncompatibleClassChangeError as the
            // default.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
                if (failure instanceof IllegalAccessException) {
                    error = new IllegalAccessError(failure.getMessage());
                }

                if (failure instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(failure.getMessage());
                }

                if (failure instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(failure.getMessage());
                }

                // The new error's cause is the original cause when one exists, else the reflective
                // exception itself, so the underlying failure stays reachable.
                error.initCause(failure.getCause() == null ? failure : failure.getCause());
                return error;
            }
        }

        /**
         * Works like rethrow$: it lets a caught Throwable from invokeExact leave a method that
         * declares no checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
